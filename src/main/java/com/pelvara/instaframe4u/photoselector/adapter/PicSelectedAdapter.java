package com.pelvara.instaframe4u.photoselector.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView.ScaleType;

import com.github.droidfu.support.DisplaySupport;
import com.github.droidfu.widgets.WebImageView;
import com.pelvara.instaframe4u.data.PhotoInfo;

import java.util.List;

/**
 * Strip of the selected photos, one square thumbnail each. It reads the caller's list directly,
 * so changes to that list show after notifyDataSetChanged.
 */
public class PicSelectedAdapter extends BaseAdapter {
	private Context mContext;
	private List<PhotoInfo> photos;

	public PicSelectedAdapter(Context context, List<PhotoInfo> list) {
		this.mContext = context;
		this.photos = list;
	}

	@Override
	public int getCount() {
		return photos.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		String url = photos.get(position).getPicPath() + "," + photos.get(position).getImgId();
		WebImageView imageview;
		if (convertView == null) {
			imageview = new WebImageView(mContext, url, true);
			int size = DisplaySupport.dipToPx(mContext, 60);
			imageview.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageview.setScaleType(ScaleType.CENTER_CROP);
		} else {
			imageview = (WebImageView) convertView;
			if (!url.equals(imageview.getImageUrl())) {
				imageview.reset();
				imageview.setImageUrl(url);
				imageview.loadImage();
			}
		}
		return imageview;
	}

}
