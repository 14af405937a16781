/*
 * Serializable record of one rect in a frame layout, holding the integer left, top, right and
 * bottom values read from the matching keys of a rects JSON entry. Fields are public alongside
 * their accessors.
 */
package com.pelvara.instaframe4u.data;

import java.io.Serializable;

public class FrameRects implements Serializable {
	  private static final long serialVersionUID = 1L;
	public int leftId ;
	
	public int topId ;
	
	public int rightId;
	
	public int bottomId;

	public int getLeftId() {
		return leftId;
	}

	public void setLeftId(int leftId) {
		this.leftId = leftId;
	}

	public int getTopId() {
		return topId;
	}

	public void setTopId(int topId) {
		this.topId = topId;
	}

	public int getRightId() {
		return rightId;
	}

	public void setRightId(int rightId) {
		this.rightId = rightId;
	}

	public int getBottomId() {
		return bottomId;
	}

	public void setBottomId(int bottomId) {
		this.bottomId = bottomId;
	}
	
	
	
}
