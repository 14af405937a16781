// Stands in for android-viewflow's TitleProvider: gives the title of each page.
package org.taptwo.android.widget;

public interface TitleProvider {

	String getTitle(int position);
}
