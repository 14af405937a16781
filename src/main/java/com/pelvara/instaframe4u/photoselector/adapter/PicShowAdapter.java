/*
 * Shows one folder's photos as square grid cells, each a WebImageView whose image source is the
 * photo's path and image id joined by a comma. The photo list is taken from the folder once, at
 * construction, and read by position in getCount, getItem and getView. clearData swaps in an empty
 * list. Cells are recycled: a new view is built only without a convert view. A cell's image is
 * reset and reloaded only when its computed key differs from the one the view holds.
 */
package com.pelvara.instaframe4u.photoselector.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.github.droidfu.widgets.WebImageView;
import com.pelvara.instaframe4u.data.PhotoInfo;
import com.pelvara.instaframe4u.data.SysFolder;

import java.util.ArrayList;
import java.util.List;

public class PicShowAdapter extends BaseAdapter {
	private Context mContext;
	private List<PhotoInfo> photos;
	/**
	 * Used as both width and height of every cell, in pixels, so cells are square.
	 */
	private int columWidth;
	private PicSelectedInter mInter;
	public PicShowAdapter(Context context, SysFolder folder, int width, PicSelectedInter inter){
		this.mContext = context;
		// Keeps the folder's own list reference, so later changes to that list show up here.
		this.photos = folder.getPhotos();
		this.columWidth = width;
		this.mInter = inter;
	}

	@Override
	public int getCount() {
		return photos != null ? photos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View covertview, ViewGroup parent) {
			WebImageView imageview;
			if (covertview == null) {
				// The new view is created already holding this photo's key, so the comparison
				// below finds it equal and skips a second reset and load.
				imageview = new WebImageView(mContext, photos.get(position).getPicPath() + "," + photos.get(position).getImgId(),true);
			}else {
				imageview = (WebImageView) covertview;
			}
			// Applied on every call, so recycled cells also take the current column width.
			imageview.setLayoutParams(new AbsListView.LayoutParams(columWidth, columWidth));
	    	String url = photos.get(position).getPicPath() + "," + photos.get(position).getImgId();
			if(null == imageview.getImageUrl() || !imageview.getImageUrl().equals(url)) {
				imageview.reset();
				imageview.setImageUrl(url);
				imageview.loadImage();
			}
			// Even positions get light gray and odd ones gray, e.g. position 0 is LTGRAY and
			// position 3 is GRAY.
			if (position % 2 ==0 ) {
				imageview.setBackgroundColor(Color.LTGRAY);
			} else {
				imageview.setBackgroundColor(Color.GRAY);
			}
			// The tag is overwritten each time the view is reused, so it always holds the position
			// it currently shows.
			imageview.setTag(position);
			return imageview;
	}
	
	/**
	 * Callback type that receives the position of a selected photo.
	 */
	public interface PicSelectedInter{
		void picSelected(int position);
	}
	
	public void clearData(){
		// Replaces only this adapter's reference; the folder's list is left as it was, and
		// getCount returns 0 from here on.
		this.photos = new ArrayList<PhotoInfo>();
	}

}
