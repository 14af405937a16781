/*
 * Holds a folder's name and path together with the photos added to it.
 */
package com.pelvara.instaframe4u.data;

import java.util.ArrayList;
import java.util.List;

public class SysFolder {
	String folderName;
	String fplderPath;
	/**
	 * Stays null until the first addPhotos call, so getPhotos returns null for a folder with no
	 * photos.
	 */
	List<PhotoInfo> photos;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public List<PhotoInfo> getPhotos() {
		return photos;
	}

	public void addPhotos(PhotoInfo item) {
		if (photos == null) {
			photos = new ArrayList<PhotoInfo>();
		}
		this.photos.add(item);
	}

	public String getFplderPath() {
		return fplderPath;
	}

	public void setFplderPath(String fplderPath) {
		this.fplderPath = fplderPath;
	}
}
