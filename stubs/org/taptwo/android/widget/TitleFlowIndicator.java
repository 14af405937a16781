// Stands in for android-viewflow's TitleFlowIndicator: a text view showing the current page's
// title.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView implements FlowIndicator {
	private TitleProvider titleProvider;

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitleProvider(TitleProvider provider) {
		titleProvider = provider;
		setText(provider.getTitle(0));
	}

	@Override
	public void onSwitched(View view, int position) {
		// Only this title, without viewflow's neighbouring titles.
		setText(titleProvider.getTitle(position));
	}
}
