/*
 * Serializable description of one frame layout, filled by FrameDataLoader from a JSON asset: its
 * id, photo count, boundary and rect lists, store item id and locked flag.
 */
package com.pelvara.instaframe4u.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FrameData  implements Serializable{
	private static final long serialVersionUID = 1L;

	String  id;
	
	int  photos;
	
	/**
	 * Both lists start empty so the loader can append parsed entries directly through the getters.
	 */
	List<Boundaries>  boundarList = new ArrayList<Boundaries>();
	
	List<FrameRects> rectList = new ArrayList<FrameRects>();
	
	String  storeItemId;
	
	/**
	 * FrameDataLoader sets this to true when the id appears in its locked id array.
	 */
	boolean bLocked;
	
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPhotos() {
		return photos;
	}

	public void setPhotos(int photos) {
		this.photos = photos;
	}

	public List<Boundaries> getBoundarList() {
		return boundarList;
	}

	public void setBoundarList(List<Boundaries> boundarList) {
		this.boundarList = boundarList;
	}

	public List<FrameRects> getRectList() {
		return rectList;
	}

	public void setRectList(List<FrameRects> rectList) {
		this.rectList = rectList;
	}

	public boolean isbLocked() {
		return bLocked;
	}

	public void setbLocked(boolean bLocked) {
		this.bLocked = bLocked;
	}

	public String getStoreItemId() {
		return storeItemId;
	}

	public void setStoreItemId(String storeItemId) {
		this.storeItemId = storeItemId;
	}
	
	
}
