package com.pelvara.instaframe4u.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.pelvara.instaframe4u.data.PhotoFM;

/**
 * One free-mode photo. It fills its container and draws the photo cropped to cover a w x h box
 * centred at (centerX, centerY), turned by angle degrees and zoomed by scale. The container moves,
 * turns and zooms it by changing these values.
 */
public class STapImageView extends View {
	private Bitmap photo;
	float centerX;
	float centerY;
	float boxWidth;
	float boxHeight;
	float angle;
	float scale = 1f;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public STapImageView(Context context, PhotoFM fm) {
		super(context);
		photo = fm.getPhoto();
		RectF rect = fm.getRect();
		centerX = rect.centerX();
		centerY = rect.centerY();
		boxWidth = rect.width();
		boxHeight = rect.height();
		angle = fm.getAngle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawPhoto(canvas);
	}

	private void drawPhoto(Canvas canvas) {
		if (photo == null || photo.isRecycled()) {
			return;
		}
		int bw = photo.getWidth();
		int bh = photo.getHeight();
		// The part of the photo with the box's aspect ratio, centred, so the photo covers the box.
		Rect src;
		if (bw * boxHeight > bh * boxWidth) {
			int sw = (int) (bh * boxWidth / boxHeight);
			src = new Rect((bw - sw) / 2, 0, (bw + sw) / 2, bh);
		} else {
			int sh = (int) (bw * boxHeight / boxWidth);
			src = new Rect(0, (bh - sh) / 2, bw, (bh + sh) / 2);
		}
		canvas.save();
		canvas.translate(centerX, centerY);
		canvas.rotate(angle);
		canvas.scale(scale, scale);
		canvas.drawBitmap(photo, src, new RectF(-boxWidth / 2, -boxHeight / 2, boxWidth / 2, boxHeight / 2), paint);
		canvas.restore();
	}

	/**
	 * Draws the photo into the export canvas at f times its on-screen geometry.
	 */
	public void createResultPic(float f, Canvas cv) {
		cv.save();
		cv.scale(f, f);
		drawPhoto(cv);
		cv.restore();
	}

	/**
	 * Whether the container point (x, y) falls on the turned and zoomed photo.
	 */
	boolean containsPoint(float x, float y) {
		double rad = Math.toRadians(-angle);
		float dx = x - centerX;
		float dy = y - centerY;
		float lx = (float) (dx * Math.cos(rad) - dy * Math.sin(rad)) / scale;
		float ly = (float) (dx * Math.sin(rad) + dy * Math.cos(rad)) / scale;
		return Math.abs(lx) <= boxWidth / 2 && Math.abs(ly) <= boxHeight / 2;
	}

	/**
	 * The photo's bottom-right corner in container coordinates.
	 */
	PointF getCornerPoint() {
		double rad = Math.toRadians(angle);
		float hx = boxWidth / 2 * scale;
		float hy = boxHeight / 2 * scale;
		return new PointF((float) (centerX + hx * Math.cos(rad) - hy * Math.sin(rad)),
				(float) (centerY + hx * Math.sin(rad) + hy * Math.cos(rad)));
	}

}
