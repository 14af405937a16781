// Stands in for the muxixi common library's DragLayer: an absolute layout that, while its
// DragController runs a drag, takes the touches from its children and hands them to the
// controller.
package com.muxixi.android.commonandroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DragLayer extends MyAbsoluteLayout implements DragSource, DropTarget {
	private DragController dragController;

	public DragLayer(Context context) {
		super(context);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		dragController = controller;
	}

	// An event taken here does not reach onTouchEvent (the child gets a cancel instead), so the
	// controller handles it now; that way a lift right after the drag starts still ends it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragController.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return dragController.onTouchEvent(ev);
	}
}
