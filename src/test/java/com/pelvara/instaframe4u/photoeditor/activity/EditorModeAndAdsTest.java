/*
 * Covers the editor's mode switch and its ad bookkeeping. The action bar's two-entry navigation
 * list relaunches PhotoEditorActivity in the other mode and finishes the current one. An edit
 * counter kept through InstaFrameSpreadUtil counts creates, resumes and saves. On every third
 * count it wraps to "0" and the editor builds a new interstitial.
 */
package com.pelvara.instaframe4u.photoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.pelvara.instaframe4u.AppTestBase;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.util.InstaFrameSpreadUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EditorModeAndAdsTest extends AppTestBase {

	@Test
	public void spinnerSwitchesBetweenGridAndFree() {
		PhotoEditorActivity grid = openEditor(Constant.EXTRA_MODE_GRID_INDEX, "c1.jpg", "t1.jpg");
		assertEquals(2, grid.getSupportActionBar().getNavigationItemCount());
		// In grid mode, choosing entry 1 starts free mode.
		grid.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
		Intent free = shadowOf(grid).getNextStartedActivity();
		assertEquals(Constant.EXTRA_MODE_FREE_INDEX.intValue(), free.getIntExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, -1));
		assertTrue(grid.isFinishing());

		// Relaunches with the recorded intent; the selection lives in the application, so the same
		// two photos appear.
		PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, free).setup().get();
		waitFor(() -> freeView(editor) != null);
		// The free view's first child holds both photos.
		assertEquals(2, ((com.pelvara.instaframe4u.widget.STapViewContainer) freeView(editor).getChildAt(0)).getChildNum());
		assertNull(frameView(editor));
		// Entry 1 here leads back to grid, just as it led to free from grid.
		editor.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		assertEquals(Constant.EXTRA_MODE_GRID_INDEX.intValue(),
				shadowOf(editor).getNextStartedActivity().getIntExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, -1));
	}

	@Test
	public void bannerShownAndEveryThirdResumeOrSaveAsksForAnInterstitial() {
		ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class,
				new Intent(app, PhotoEditorActivity.class));
		app.addSelectedImg(photo("t1.jpg"));
		// setup runs onCreate after the photo was added, so the selection is in place despite the
		// controller being built first.
		PhotoEditorActivity editor = controller.setup().get();
		assertTrue(((ViewGroup) editor.findViewById(R.id.layout_ads)).getChildAt(0) instanceof AdView);
		assertNotNull(PhotoEditorActivity.getMetaData(editor, "ADMOB_PUBLISHER_ID"));
		assertNotNull(PhotoEditorActivity.getMetaData(editor, PhotoEditorActivity.ADMOB_PUBLISHER_INTERSTITIALAD_ID));
		// The count is kept as a string; the first create makes it "1".
		assertEquals("1", InstaFrameSpreadUtil.getEditTimes(editor));
		assertNull(editor.interstitial);
		// Each pause and resume adds one; the third count wraps to "0" and creates the
		// interstitial.
		controller.pause().resume();
		assertEquals("2", InstaFrameSpreadUtil.getEditTimes(editor));
		controller.pause().resume();
		InterstitialAd third = editor.interstitial;
		assertNotNull(third);
		assertEquals("0", InstaFrameSpreadUtil.getEditTimes(editor));
		// Two saves take the count to 1 and then 2 and keep the same interstitial; the third save
		// wraps the count and replaces it.
		editor.onOptionsItemSelected(menuItem(editor, "Save"));
		editor.onOptionsItemSelected(menuItem(editor, "Save"));
		assertSame(third, editor.interstitial);
		assertEquals("2", InstaFrameSpreadUtil.getEditTimes(editor));
		editor.onOptionsItemSelected(menuItem(editor, "Save"));
		assertNotSame(third, editor.interstitial);
		assertEquals("0", InstaFrameSpreadUtil.getEditTimes(editor));
	}
}
