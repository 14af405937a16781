// Stands in for android-viewflow's ViewFlow: the adapter's pages side by side, each the size of
// this view, with the current page shown by scrolling to it.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class ViewFlow extends ViewGroup {
	private int currentScreen;
	private FlowIndicator indicator;
	private ViewSwitchListener viewSwitchListener;

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every page is built up front, where viewflow keeps only a few around the current
			// one.
			addView(adapter.getView(i, null, this));
		}
		currentScreen = 0;
		scrollTo(0, 0);
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		indicator = flowIndicator;
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		viewSwitchListener = listener;
	}

	public void snapToScreen(int whichScreen) {
		currentScreen = whichScreen;
		// Jumps at once with no scroll animation, and no swipe gesture changes pages here, unlike
		// viewflow.
		scrollTo(whichScreen * getWidth(), 0);
		View page = getChildAt(whichScreen);
		if (viewSwitchListener != null) {
			viewSwitchListener.onSwitched(page, whichScreen);
		}
		if (indicator != null) {
			indicator.onSwitched(page, whichScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(currentScreen * width, 0);
	}
}
