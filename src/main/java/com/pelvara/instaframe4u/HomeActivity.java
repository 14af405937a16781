package com.pelvara.instaframe4u;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.photoselector.activity.PhotoSelectorActivity;

/**
 * Launcher screen: one button per mode, each opening the photo selector in that mode.
 */
public class HomeActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Item 0 of styletypes is the grid label and item 1 the free label.
		String[] labels = getResources().getStringArray(R.array.styletypes);
		final int[] modes = { Constant.EXTRA_MODE_GRID_INDEX, Constant.EXTRA_MODE_FREE_INDEX };
		for (int i = 0; i < modes.length; i++) {
			final int mode = modes[i];
			Button button = new Button(this);
			button.setText(labels[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, PhotoSelectorActivity.class);
					intent.putExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, mode);
					startActivity(intent);
				}
			});
			layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setContentView(layout);
	}

}
