/*
 * Feeds a picker of image effects, each cell an icon above a bold name. The constructor picks a
 * five-name or eight-name list depending on the app's package name and stores it in a static
 * field. The count, the labels and the icon lookup all come from that list, and callers map a
 * picked position back to a name with getEffect.
 */
package com.pelvara.instaframe4u.photoeditor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;

public class EffectSelectAdapter extends BaseAdapter {
	/**
	 * The list used when the package name matches PhotoEditorActivity.NORMAL.
	 */
	public final static String[] effectArr = new String[] {
		"Normal",
		"Relief", 
		"Gray",
		"Sketch", 
		"Invert"
	};
	
	/**
	 * The longer list used for any other package name, adding Blur, BlackWhite and Cartoon.
	 */
	public final static String[] effectArrForPro = new String[] {
		"Normal",
		"Relief", 
		"Gray",
		"Sketch", 
		"Blur",
		"Invert",
		"BlackWhite",
		"Cartoon"
	};
	
	/**
	 * Static, so every construction overwrites it for all instances. getEffect and getView read
	 * whichever list was set last.
	 */
	public static String[] effectArrCur;
	
	private Context mContext;


	/**
	 * Returns the effect name shown at the given position in the list chosen last.
	 */
	public String getEffect(int pos){
		return effectArrCur[pos];
	}
	
	public EffectSelectAdapter(Context context) {
		mContext = context;
		// The choice depends only on the running package name, so every adapter created in the
		// same app picks the same list.
		if(mContext.getApplicationInfo().packageName.equals(PhotoEditorActivity.NORMAL)){
			effectArrCur = effectArr;
		}else{
			effectArrCur = effectArrForPro;
		}
	}

	public int getCount() {
		return effectArrCur.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageView = null;
		LinearLayout lly = null;
		if (convertView == null) {
			lly = new LinearLayout(mContext);
			lly.setOrientation(LinearLayout.VERTICAL);
			lly.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(mContext, 65), DisplaySupport.dipToPx(mContext, 72)));
			imageView = new ImageView(mContext);
			imageView.setAdjustViewBounds(false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 35),DisplaySupport.dipToPx(mContext, 35));
			params.setMargins(0, DisplaySupport.dipToPx(mContext, 7), 0, 0);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			lly.addView(imageView, params);
			
			TextView textView = new TextView(mContext);
			// The label is set here only for new cells; reused cells update it in the else branch.
			textView.setText(effectArrCur[position]);
			textView.setGravity(Gravity.CENTER);
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
			params = new LinearLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 65),DisplaySupport.dipToPx(mContext, 20));
			params.gravity = Gravity.CENTER_HORIZONTAL;
			lly.addView(textView, params);
		} else {
			
			lly = (LinearLayout)convertView;
			// A reused cell holds the icon at child 0 and the label at child 1, in the order they
			// were added above.
			imageView = (ImageView)lly.getChildAt(0);
			TextView textView = (TextView)lly.getChildAt(1);
			textView.setText(effectArrCur[position]);
		}
		// Icons are chosen by comparing the effect name against fixed strings, so a renamed entry
		// in either list changes which icon it gets.
		if(effectArrCur[position].equals("Normal")){
			imageView.setBackgroundResource(R.drawable.effect_icon_normal);
		} else if(effectArrCur[position].equals("Relief")){
			imageView.setBackgroundResource(R.drawable.effect_icon_relief);
		} else if(effectArrCur[position].equals("FishEye")){
			imageView.setBackgroundResource(R.drawable.effect_icon_fisheye);
		} else if(effectArrCur[position].equals("Gray")){
			imageView.setBackgroundResource(R.drawable.effect_icon_gray);
		} else if(effectArrCur[position].equals("Sketch")){
			imageView.setBackgroundResource(R.drawable.effect_icon_sketch);
		} else if(effectArrCur[position].equals("Blur")){
			imageView.setBackgroundResource(R.drawable.effect_icon_blur);
		} else if(effectArrCur[position].equals("Invert")){
			imageView.setBackgroundResource(R.drawable.effect_icon_invert);
		} else if(effectArrCur[position].equals("BlackWhite")){
			imageView.setBackgroundResource(R.drawable.effect_icon_blackwhite);
		} else {
			// Any name not matched above falls through to the cartoon icon, which is how the
			// "Cartoon" entry gets its icon.
			imageView.setBackgroundResource(R.drawable.effect_icon_cartoon);
		}
		convertView=lly;
		convertView.setBackgroundColor(0);
		convertView.setTag(position+20000);
		
		return convertView;
	}
	
}
