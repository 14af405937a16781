/*
 * Feeds a small picker of aspect ratios, each cell a RatioImageViewICon preview above a "w:h"
 * label. The ratio table is the only data: getCount, getView and getRatio all index into it by
 * position.
 */
package com.pelvara.instaframe4u.photoeditor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.widget.RatioImageViewICon;

public class FreeRatioSelectAdapter extends BaseAdapter {
    /**
     * Each entry is {width, height}. Position 0 is portrait 2:3 and position 1 is square.
     */
    Integer ratioArr[][]={ {2, 3}, {1, 1}};
	
	/**
	 * Returns the table's own row, so a caller that writes into it changes what later cells show.
	 */
	public Integer[] getRatio(int pos){
		return ratioArr[pos];
	}
	
	private Context mContext;

	public FreeRatioSelectAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return ratioArr.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		RatioImageViewICon imageView = null;
		LinearLayout lly = null;
		if (convertView == null) {
			lly = new LinearLayout(mContext);
			lly.setOrientation(LinearLayout.VERTICAL);
			lly.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(mContext, 65), DisplaySupport.dipToPx(mContext, 72)));
			// The preview shape is set from the pair at construction time; reused cells get the
			// new pair through setAttr.
			imageView = new RatioImageViewICon(mContext, ratioArr[position][0], ratioArr[position][1]);
			imageView.setAdjustViewBounds(false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 30),DisplaySupport.dipToPx(mContext, 30));
			params.setMargins(0, DisplaySupport.dipToPx(mContext, 7), 0, 0);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			lly.addView(imageView, params);
			
			TextView textView = new TextView(mContext);
			// Integer plus a String concatenates, so {2, 3} shows as "2:3".
			textView.setText(ratioArr[position][0] + ":" + ratioArr[position][1]);
			textView.setGravity(Gravity.CENTER);
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
			params = new LinearLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 65),DisplaySupport.dipToPx(mContext, 20));
			params.gravity = Gravity.CENTER_HORIZONTAL;
			lly.addView(textView, params);
		} else {
			lly = (LinearLayout)convertView;
			// A reused cell holds the preview at child 0 and the label at child 1, matching the
			// build order above.
			imageView = (RatioImageViewICon)lly.getChildAt(0);
			imageView.setAttr(ratioArr[position][0], ratioArr[position][1]);
			TextView textView = (TextView)lly.getChildAt(1);
			textView.setText(ratioArr[position][0] + ":" + ratioArr[position][1]);
		}
		convertView=lly;
		convertView.setBackgroundColor(0);
		convertView.setTag(position+20000);
		return convertView;
	}

}
