// Stands in for the muxixi common library's DragController: runs one drag at a time and reports
// its start, each move and its end (in raw screen coordinates) to the drag listener.
package com.muxixi.android.commonandroid.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;

	private DragListener listener;
	private boolean dragable;
	private boolean dragging;
	private View dragView;

	public interface DragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		void onDragMove(View v, float x, float y);

		void onDragEnd(View v, float x, float y);
	}

	public DragController(Context context) {
	}

	public void setDragListener(DragListener l) {
		listener = l;
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	// The drop is reported to the drag listener's onDragEnd, which decides what the target does.
	public void addDropTarget(DropTarget target) {
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (!dragable) {
			return;
		}
		dragging = true;
		dragView = v;
		listener.onDragStart(source, dragInfo, dragAction);
	}

	/**
	 * Handles a touch of the running drag; false when no drag runs.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			listener.onDragMove(dragView, ev.getRawX(), ev.getRawY());
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			listener.onDragEnd(dragView, ev.getRawX(), ev.getRawY());
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return true;
	}
}
