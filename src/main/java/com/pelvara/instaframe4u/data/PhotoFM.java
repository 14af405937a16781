/*
 * Mutable model of one photo placed in a frame: its bitmap, target rectangle, angle, parent view,
 * file path, clip path and point lists. Setting the photo or the rect can reshape the rect in
 * place to the photo's aspect ratio. Whichever of the two is set second triggers it, and setRect
 * does so only when asked.
 */
package com.pelvara.instaframe4u.data;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PhotoFM {

	protected Bitmap photo;
	protected RectF rect;
	protected float angle;
	protected View parentView;

	protected String filePath;

	protected Path path;

	private List<PointF> points;
	protected List<PointF> controlPoints = new ArrayList<PointF>();

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
		if (rect != null && photo != null) {
			checkFrame();
		}
	}

	public RectF getRect() {
		return rect;
	}

	public void setRect(RectF rect, boolean checkFrame) {

		this.rect = rect;
		if (checkFrame && photo != null) {
			checkFrame();
		}
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public View getParentView() {
		return parentView;
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	// Shrinks the frame so it keeps the photo's aspect ratio
	private void checkFrame() {
		// For a landscape photo the height follows the width: a 300x300 rect with a 400x200 photo
		// gets height 300*200/400 = 150. For a portrait photo the width follows the height, and a
		// square photo leaves the rect unchanged. The caller's RectF itself is changed, and
		// results are truncated to whole pixels.
		if (photo.getWidth() > photo.getHeight()) {
			int h = (int) (rect.width() * photo.getHeight() / photo.getWidth());
			rect.set(rect.left, rect.top, rect.right, rect.top + h);
		} else if (photo.getWidth() < photo.getHeight()) {
			int w = (int) (photo.getWidth() * rect.height() / photo.getHeight());
			rect.set(rect.left, rect.top, rect.left + w, rect.bottom);
		}
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String path) {
		this.filePath = path;
	}

	public List<PointF> getControlPoints() {
		return controlPoints;
	}

	public void setControlPoints(List<PointF> controlPoints) {
		this.controlPoints = controlPoints;
	}

	public List<PointF> getPoints() {
		return points;
	}

	public void setPoints(List<PointF> points) {
		this.points = points;
	}

	public void addControlPoints(PointF point) {
		// A null list set through setControlPoints is replaced by a new one before adding.
		if (controlPoints == null) {
			controlPoints = new ArrayList<PointF>();
		}
		controlPoints.add(point);
	}

}
