package com.pelvara.instaframe4u.data;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A free-layout template: its id, photo count and one cell (frame and angle) per photo.
 */
public class FreePositionDO {
	String id;
	int photoCount;
	List<FreePosCell> cells = new ArrayList<FreePosCell>();

	public void setId(String id) {
		this.id = id;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public void addCell(FreePosCell cell) {
		cells.add(cell);
	}

	public List<FreePosCell> getCells() {
		return cells;
	}

	public static class FreePosCell {
		double angle;
		RectF frame;

		public double getAngle() {
			return angle;
		}

		public void setAngle(double angle) {
			this.angle = angle;
		}

		public RectF getFrame() {
			return frame;
		}

		public void setFrame(RectF frame) {
			this.frame = frame;
		}
	}
}
