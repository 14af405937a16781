/*
 * Fills a list with one row per folder, each row showing the folder name with its photo count, its
 * path, and a thumbnail taken from the folder's first photo. Rows are recycled: the row layout is
 * inflated only when no convert view is passed in. The thumbnail reloads only when its
 * "path,imageId" string differs from the one the view already holds. getItem and getItemId return
 * null and 0 for every position, so callers read folders from the list they passed in.
 */
package com.pelvara.instaframe4u.photoselector.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.data.SysFolder;

import java.util.List;

public class PicFolderAdapter extends BaseAdapter {
	Context context;
	/**
	 * Read directly by position in getView; a null list is treated as empty by getCount.
	 */
	List<SysFolder> folderlist;
	public PicFolderAdapter(Context ctx, List<SysFolder> flist){
		this.context = ctx;
		this.folderlist = flist;
	}
	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is never asked for a position.
		return folderlist!= null ? folderlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// Inflated only when the list has no view to recycle; a reused view keeps its old
			// texts and image until they are overwritten below.
			convertView = LinearLayout.inflate(context, R.layout.photo_folder_select_item, null);
		}
		TextView tvDName = (TextView) convertView.findViewById(R.id.textView1);
		TextView tvPath = (TextView) convertView.findViewById(R.id.textView2);
		SysFolder folder = folderlist.get(position);
    	// When the folder or its photo list is null the texts are not set, so a recycled row still
    	// shows whatever it held before.
    	if(folder!= null && folder.getPhotos() != null){
    		tvDName.setText(folder.getFolderName() + "(" + folder.getPhotos().size() + ")");
    		tvPath.setText(folder.getFplderPath());
    	}
    	WebImageView imageview = (WebImageView) convertView.findViewById(R.id.imageView1);
    	if(folder != null && folder.getPhotos() != null && folder.getPhotos().size() > 0){
    		// The first photo of the folder is used as its thumbnail
    		String url = folder.getPhotos().get(0).getPicPath() + "," + folder.getPhotos().get(0).getImgId();
    		// The key joins path and id with a comma, e.g. path p and id 42 give "p,42"; if the
    		// recycled view already holds that key, reset and reload are skipped.
    		if(null == imageview.getImageUrl() || !imageview.getImageUrl().equals(url)) {
				imageview.reset();
				imageview.setImageUrl(url);
				imageview.loadImage();
    		}
    	}
    	
		return convertView;
	}

}
