/*
 * Supplies the cells for a background picker that runs in one of three modes: numbered frame-rim
 * thumbnails from assets, a fixed set of solid colours, or every asset listed under two background
 * folders. setResourceList rebuilds one shared list of strings for the chosen mode and tells the
 * attached view to redraw. getView turns each string into a cell, decoding a bitmap for asset
 * paths and filling a plain colour for colour entries. Callers read the chosen string back through
 * getResource.
 */
package com.pelvara.instaframe4u.photoeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.data.BackgroundLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BgSelectAdapter extends BaseAdapter {
	/**
	 * A colour entry is this prefix followed by the decimal ARGB int of the colour, so opaque
	 * white, argb(255,255,255,255) = -1, becomes "CCOLOR_MY:-1". getView tells colours from asset
	 * paths by testing for this prefix with contains.
	 */
	public static final String COLOR_TYPE = "CCOLOR_MY:";
	public static final String RIM_TYPE = "rim";
	public static final String RIM_PATH = RIM_TYPE + "/";

    private static final String TAG = "BgSelectAdapter";
	
	private Context mContext;
	private List<String> resourceList;
	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	int colorArr[] = { Color.argb(255, 255, 255, 255), Color.argb(255, 97, 0, 0), Color.argb(255, 0, 41, 69),
			Color.argb(255, 63, 39, 17), Color.argb(255, 128, 128, 128), Color.argb(255, 50, 0, 75) };
	Integer rimArr[] = { 1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			12,
			13,
			14,
			15,
			16,
			17,
			18,
			19,
			20,
			21,
			22,
	};
	
	public BgSelectAdapter(Context context, int type) {
		mContext = context;
		setResourceList(type);
	}

	public String getResource(int pos) {
		return resourceList.get(pos);
	}
	
	/**
	 * Type 0 gives rims, 1 gives colours, and any other value gives the background assets. The
	 * same list object is cleared and refilled rather than replaced. If loading the second package
	 * throws, the first package's entries stay in the list and the error is only printed.
	 */
	public void setResourceList(int type){
		if(resourceList != null){
			resourceList.clear();
		}else{
			resourceList = new ArrayList<String>();
		}
		if (type == 0) {
			for (int i = 0; i < rimArr.length; i++) {
				String assetPath = RIM_PATH + rimArr[i] + "/thumbnail@2x.png";
				resourceList.add(assetPath);
			}
		} else if (type == 1) {
			for (int i = 0; i < colorArr.length; i++) {
				resourceList.add(COLOR_TYPE + String.valueOf(colorArr[i]));
			}
		} else {
			try {
				//list all background assets
				resourceList.addAll(BackgroundLoader.getInstance().getAssets(mContext, "background/package1"));
				resourceList.addAll(BackgroundLoader.getInstance().getAssets(mContext, "background/package2"));

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		// Invalidating, rather than just notifying a change, makes the attached view drop its
		// state and rebuild from the new count.
		notifyDataSetInvalidated();
		
	}

	public int getCount() {
		return resourceList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView colorView = null;
        String resource = resourceList.get(position);
		Bitmap resBitmap = null;

		// The asset bitmap is decoded again on every getView call, including calls that reuse a
		// cell.
		if (!resource.contains(COLOR_TYPE)) {
			resBitmap = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, resource);
		}

		if (convertView == null) {
			RelativeLayout lly=new RelativeLayout(mContext);
			colorView = new ImageView(mContext);
			lly.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(mContext, 65), DisplaySupport.dipToPx(mContext, 72)));
			RelativeLayout.LayoutParams layoutParamsImg = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 50), DisplaySupport.dipToPx(mContext, 50));
			layoutParamsImg.addRule(RelativeLayout.CENTER_IN_PARENT);
			lly.addView(colorView, layoutParamsImg);
			if (resource.contains(COLOR_TYPE)) {
				// Indexing colorArr by list position works because mode 1 adds the colours in
				// colorArr order and adds nothing else.
				colorView.setBackgroundColor(colorArr[position]);
			} else {
				colorView.setImageBitmap(resBitmap);
			}
			convertView=lly;
		} else {
			RelativeLayout lly=(RelativeLayout)convertView;
			colorView = (ImageView)lly.getChildAt(0);
			// A reused cell may last have shown a bitmap or a colour, so each branch also clears
			// whatever the other branch set.
			if (resource.contains(COLOR_TYPE)) {
				colorView.setBackgroundColor(colorArr[position]);
				colorView.setImageBitmap(null);
			} else {
				colorView.setImageBitmap(resBitmap);
				colorView.setBackgroundColor(0);
			}
		}

		convertView.setBackgroundColor(0);
		// Each cell is tagged with its position plus 20000, so position 3 carries the tag 20003.
		convertView.setTag(position+20000);
		return convertView;
	}

}
