package com.pelvara.instaframe4u.photoselector.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.R;

import org.taptwo.android.widget.TitleProvider;

/**
 * The two pages of the selector's ViewFlow: the folder list and the photo grid. Both views are
 * made once, so every getView call returns the same instance for its page.
 */
public class SwitchAdapter extends BaseAdapter implements TitleProvider {
	private static final String[] titles = { "Folders", "Photos" };
	private View[] pages;

	public SwitchAdapter(Context context) {
		ListView folderList = new ListView(context);
		folderList.setId(R.id.listview_picfolders);
		GridView photoGrid = new GridView(context);
		photoGrid.setId(R.id.gridview_picpicker);
		// The activity sizes its three columns for two 3dp gaps.
		photoGrid.setHorizontalSpacing(DisplaySupport.dipToPx(context, 3));
		photoGrid.setVerticalSpacing(DisplaySupport.dipToPx(context, 3));
		pages = new View[] { folderList, photoGrid };
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object getItem(int position) {
		return pages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return pages[position];
	}

	@Override
	public String getTitle(int position) {
		return titles[position];
	}

}
