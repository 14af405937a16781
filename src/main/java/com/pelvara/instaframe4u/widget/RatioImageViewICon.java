package com.pelvara.instaframe4u.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Icon of an aspect ratio: a filled w:h rectangle, as large as fits, centred in the view.
 */
public class RatioImageViewICon extends ImageView {
	private int ratioW;
	private int ratioH;
	private Paint paint = new Paint();

	public RatioImageViewICon(Context context, int w, int h) {
		super(context);
		ratioW = w;
		ratioH = h;
		paint.setColor(Color.LTGRAY);
		paint.setAntiAlias(true);
	}

	public void setAttr(int w, int h) {
		ratioW = w;
		ratioH = h;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = Math.min(getWidth() / (float) ratioW, getHeight() / (float) ratioH);
		float rw = ratioW * scale;
		float rh = ratioH * scale;
		float left = (getWidth() - rw) / 2;
		float top = (getHeight() - rh) / 2;
		canvas.drawRect(new RectF(left, top, left + rw, top + rh), paint);
	}

}
