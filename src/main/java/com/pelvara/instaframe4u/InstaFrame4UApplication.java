package com.pelvara.instaframe4u;

import android.app.Application;

import com.pelvara.instaframe4u.data.PhotoInfo;
import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one list of selected photos for the app's life. The list object never changes, so
 * adapters holding it see every change.
 */
public class InstaFrame4UApplication extends Application {
	private final List<PhotoInfo> selectedImgIds = new ArrayList<PhotoInfo>();

	public List<PhotoInfo> getSelectedImgIds() {
		return selectedImgIds;
	}

	public void addSelectedImg(PhotoInfo info) {
		selectedImgIds.add(info);
	}

	public void removeSelectedImgAtPosition(int position) {
		selectedImgIds.remove(position);
	}

	public void resetSelectedImg() {
		selectedImgIds.clear();
	}

	public boolean isAppPro() {
		return PhotoEditorActivity.PRO.equals(getPackageName());
	}
}
