/*
 * Mutable holder pairing a Bitmap with the values kept alongside it: mOritation, stapIndex, file
 * path, matixValues and file id. The constructor and setters store the references as given,
 * without copies.
 */
package com.pelvara.instaframe4u.data;

import android.graphics.Bitmap;

public class CustomBitmap {
	Bitmap mBitmap;

	int mOritation;

	int stapIndex;
	/*
	 * file path
	 */
	String filePath;
	float[] matixValues;
	
	/*
	 * file id
	 */ 
	Long  fileId;

	public CustomBitmap(Bitmap bitmap, int oritation, int stapIndex,String filePath,float []matixValues,Long fileId) {
		this.mBitmap = bitmap;
		this.mOritation = oritation;
		this.stapIndex = stapIndex;
		this.filePath = filePath;
		this.matixValues = matixValues;
		this.fileId =fileId;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public int getmOritation() {
		return mOritation;
	}

	public void setmOritation(int mOritation) {
		this.mOritation = mOritation;
	}

	public void dispose() {
		// Frees the pixel memory and leaves mBitmap null, so getBitmap then returns null and a
		// second dispose throws NullPointerException.
		mBitmap.recycle();
		mBitmap = null;
	}

	public int getStapIndex() {
		return stapIndex;
	}

	public void setStapIndex(int stapIndex) {
		this.stapIndex = stapIndex;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public float[] getMatixValues() {
		return matixValues;
	}
	public void setMatixValues(float[] matixValues) { 
		this.matixValues = matixValues;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}
	

}
