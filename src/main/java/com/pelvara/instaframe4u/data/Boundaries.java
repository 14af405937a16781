package com.pelvara.instaframe4u.data;

import java.io.Serializable;

/**
 * One boundary line of a frame, read from a boundaries entry. splitPercent is the line's position
 * as a fraction of the width or height.
 */
public class Boundaries implements Serializable {
	private static final long serialVersionUID = 1L;

	int index;

	int direction;

	public float splitPercent;

	int movable;

	public void setIndex(int index) {
		this.index = index;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setSplitPercent(float splitPercent) {
		this.splitPercent = splitPercent;
	}

	public void setMovable(int movable) {
		this.movable = movable;
	}
}
