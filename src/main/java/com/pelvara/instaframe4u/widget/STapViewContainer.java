package com.pelvara.instaframe4u.widget;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.data.PhotoFM;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the free-mode photos and handles their touches: a photo touched is selected and brought
 * to the front and follows the finger; the rotate button on the selected photo's corner turns and
 * zooms it about its centre. It may be built off the UI thread, so nothing here needs a Looper.
 */
public class STapViewContainer extends FrameLayout {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ROTATE = 2;

	/**
	 * The photos in drawing order, the last one on top.
	 */
	private List<STapImageView> photoViews = new ArrayList<STapImageView>();
	private ImageView rotateBtn;
	private STapImageView selected;
	private int mode = NONE;
	private float lastX;
	private float lastY;
	private double startAngle;
	private double startDist;
	private float startRotation;
	private float startScale;

	public STapViewContainer(Context context) {
		super(context);
	}

	public void addStapView(PhotoFM fm, int w, int h) {
		STapImageView view = new STapImageView(getContext(), fm);
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		photoViews.add(view);
	}

	public void addRotateBtn(int drawableId) {
		rotateBtn = new ImageView(getContext());
		rotateBtn.setImageResource(drawableId);
		rotateBtn.setVisibility(View.GONE);
		int size = DisplaySupport.dipToPx(getContext(), 35);
		addView(rotateBtn, new LayoutParams(size, size));
	}

	public void clearAllElements() {
		removeAllViews();
		photoViews.clear();
		rotateBtn = null;
		selected = null;
		mode = NONE;
	}

	public int getChildNum() {
		return photoViews.size();
	}

	public STapImageView getChild(int index) {
		return photoViews.get(index);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeRotateBtn();
	}

	/**
	 * Centres the rotate button on the selected photo's bottom-right corner.
	 */
	private void placeRotateBtn() {
		if (rotateBtn != null && selected != null) {
			PointF p = selected.getCornerPoint();
			int half = rotateBtn.getMeasuredWidth() / 2;
			rotateBtn.layout((int) p.x - half, (int) p.y - half, (int) p.x + half, (int) p.y + half);
		}
	}

	private void select(STapImageView view) {
		selected = view;
		photoViews.remove(view);
		photoViews.add(view);
		bringChildToFront(view);
		if (rotateBtn != null) {
			rotateBtn.setVisibility(View.VISIBLE);
			bringChildToFront(rotateBtn);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// All touches are resolved here against the photos' own geometry.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = NONE;
			if (selected != null && rotateBtn != null && rotateBtn.getVisibility() == View.VISIBLE
					&& x >= rotateBtn.getLeft() && x <= rotateBtn.getRight() && y >= rotateBtn.getTop() && y <= rotateBtn.getBottom()) {
				mode = ROTATE;
				startAngle = Math.atan2(y - selected.centerY, x - selected.centerX);
				startDist = Math.hypot(x - selected.centerX, y - selected.centerY);
				startRotation = selected.angle;
				startScale = selected.scale;
			} else {
				for (int i = photoViews.size() - 1; i >= 0; i--) {
					if (photoViews.get(i).containsPoint(x, y)) {
						select(photoViews.get(i));
						mode = DRAG;
						break;
					}
				}
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				selected.centerX += x - lastX;
				selected.centerY += y - lastY;
			} else if (mode == ROTATE) {
				double angle = Math.atan2(y - selected.centerY, x - selected.centerX);
				selected.angle = startRotation + (float) Math.toDegrees(angle - startAngle);
				selected.scale = startScale * (float) (Math.hypot(x - selected.centerX, y - selected.centerY) / startDist);
			}
			lastX = x;
			lastY = y;
			if (mode != NONE) {
				selected.invalidate();
				placeRotateBtn();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		return true;
	}

}
