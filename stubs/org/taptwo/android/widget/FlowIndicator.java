// Stands in for android-viewflow's FlowIndicator: told by a ViewFlow which page it switched to.
package org.taptwo.android.widget;

import android.view.View;

public interface FlowIndicator {

	void onSwitched(View view, int position);
}
