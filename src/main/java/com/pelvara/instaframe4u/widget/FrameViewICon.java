package com.pelvara.instaframe4u.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.pelvara.instaframe4u.data.Boundaries;
import com.pelvara.instaframe4u.data.FrameData;
import com.pelvara.instaframe4u.data.FrameRects;

import java.util.List;

/**
 * Icon of a frame: each cell drawn as a filled rectangle at its boundary positions, with a small
 * gap between cells.
 */
public class FrameViewICon extends ImageView {
	private FrameData frame;
	private Paint paint = new Paint();

	public FrameViewICon(Context context, FrameData data) {
		super(context);
		frame = data;
		paint.setColor(Color.LTGRAY);
		paint.setAntiAlias(true);
	}

	public void setFrame(FrameData data) {
		frame = data;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// Half the gap on each side of every cell, so neighbouring cells sit one gap apart.
		float gap = Math.max(1f, w / 40f);
		List<Boundaries> bounds = frame.getBoundarList();
		for (FrameRects rect : frame.getRectList()) {
			canvas.drawRect(new RectF(w * bounds.get(rect.leftId).splitPercent + gap,
					h * bounds.get(rect.topId).splitPercent + gap,
					w * bounds.get(rect.rightId).splitPercent - gap,
					h * bounds.get(rect.bottomId).splitPercent - gap), paint);
		}
	}

}
