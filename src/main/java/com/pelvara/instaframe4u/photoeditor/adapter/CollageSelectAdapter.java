/*
 * Feeds a picker of collage frame layouts, each cell drawn as a FrameViewICon for one FrameData.
 * The full list passed in stays untouched. setSegFrameDataList chooses either that list or a
 * filtered copy limited to a band of photo counts, and getCount, getView and getCurrentFrameData
 * all read whichever list was chosen last.
 */
package com.pelvara.instaframe4u.photoeditor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.common.DebugInfo;
import com.pelvara.instaframe4u.data.FrameData;
import com.pelvara.instaframe4u.widget.FrameViewICon;

import java.util.ArrayList;
import java.util.List;

public class CollageSelectAdapter extends BaseAdapter {
	
    private static final String TAG = "collage-select";
    
	private Context mContext;
	private List<FrameData> frameDataList;
	/**
	 * Refers either to the same list as frameDataList or to a new filtered list; it is never
	 * copied when showing all frames.
	 */
	private List<FrameData> segFrameDataList;

	public CollageSelectAdapter(Context context, List<FrameData> framelist) {
		mContext = context;
		this.frameDataList = framelist;
		segFrameDataList = frameDataList;
	}
	
	/**
	 * The index is a position in the current segment, not in the full frame list. The method
	 * returns null only if the adapter was built with a null list.
	 */
	public FrameData getCurrentFrameData(int index) {
		if (segFrameDataList != null) {
			return segFrameDataList.get(index);
		} else {
			return null;
		}
	}
	
	public void setSegFrameDataList(int pickPhotoCount){
		// 0 shows all frames; otherwise each segment covers three photo counts
		if (pickPhotoCount == 0) {
			segFrameDataList = frameDataList;
		} else {
			segFrameDataList = new ArrayList<FrameData>();
			// For pickPhotoCount 2, start is 4 and end is 6, so only frames needing 4, 5 or 6
			// photos are kept.
			int start = (pickPhotoCount - 1) * 3 + 1;
			int end = pickPhotoCount * 3;
            DebugInfo.debug(TAG, "left:"+ start +" right:"+end);

			for (int i = 0; i < frameDataList.size(); i++) {
				if (frameDataList.get(i).getPhotos() >= start && frameDataList.get(i).getPhotos() <= end) {
					segFrameDataList.add(frameDataList.get(i));
				}
			}
		}
		
		notifyDataSetInvalidated();
	}

	public int getCount() {
		// A null frame list gives an empty picker instead of an exception.
		return segFrameDataList==null?0:segFrameDataList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		FrameViewICon imageView = null;
		RelativeLayout lly=null;
		if (convertView == null) {
			lly=new RelativeLayout(mContext);
			imageView = new FrameViewICon(mContext, segFrameDataList.get(position));
			lly.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(mContext, 65), DisplaySupport.dipToPx(mContext, 72)));
			imageView.setAdjustViewBounds(false);
			RelativeLayout.LayoutParams layoutParamsImg = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 46), DisplaySupport.dipToPx(mContext, 46));
			layoutParamsImg.addRule(RelativeLayout.CENTER_IN_PARENT);
			lly.addView(imageView, layoutParamsImg);
		} else {
			lly=(RelativeLayout)convertView;
			// A reused cell is assumed to hold the FrameViewICon as its last child, as built in
			// the branch above.
			imageView = (FrameViewICon)lly.getChildAt(lly.getChildCount() - 1);
			imageView.setFrame(segFrameDataList.get(position));
			
		}
		convertView=lly;
		convertView.setTag(position+20000);
		convertView.setBackgroundColor(0);
		return convertView;
	}

}
