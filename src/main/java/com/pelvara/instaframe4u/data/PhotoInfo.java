package com.pelvara.instaframe4u.data;

/**
 * A picture: its media store id and its file path.
 */
public class PhotoInfo {
	Long imgId;
	String picPath;

	public PhotoInfo(Long imgId, String picPath) {
		this.imgId = imgId;
		this.picPath = picPath;
	}

	public Long getImgId() {
		return imgId;
	}

	public void setImgId(Long imgId) {
		this.imgId = imgId;
	}

	public String getPicPath() {
		return picPath;
	}
}
