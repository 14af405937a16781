/*
 * Drives the photo selector end to end under Robolectric. Each test starts it the way the home
 * screen does, then checks the folder list, the photo grid, the nine-photo limit, removal from the
 * strip, reset, create and back handling. openFromHome must run first, because it fills the
 * controller and selector fields that every view-lookup helper here reads. Selection state is
 * always read from the shared app object, not from the activity. The fixture folders cameraDir and
 * tripDir supply the counts asserted below: two camera photos and nine trip photos.
 */
package com.pelvara.instaframe4u.photoselector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;
import com.pelvara.instaframe4u.AppTestBase;
import com.pelvara.instaframe4u.HomeActivity;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;
import com.pelvara.instaframe4u.widget.HorizontalListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoSelectorJobsTest extends AppTestBase {

	/**
	 * Kept beside the activity so a test can pause and resume the selector around another
	 * activity, as the create test does.
	 */
	private ActivityController<PhotoSelectorActivity> controller;
	private PhotoSelectorActivity selector;

	/** Starts the selector from the launcher's button for the mode and waits for the folders. */
	private void openFromHome(int button) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The mode buttons are taken as direct children of the first view under the content root,
		// so index 0 and 1 must stay the grid and free buttons that homeOffersBothModes checks.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(button).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PhotoSelectorActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the very intent home produced, so the mode extra reaches the selector
		// unchanged.
		controller = Robolectric.buildActivity(PhotoSelectorActivity.class, intent).setup();
		selector = controller.get();
		// Tests after this rely on the folder adapter already being filled, with the enabled
		// create button used as the signal.
		waitFor(() -> selector.findViewById(R.id.button_create).isEnabled());
	}

	private ListView folders() {
		return (ListView) selector.findViewById(R.id.listview_picfolders);
	}

	private GridView grid() {
		return (GridView) selector.findViewById(R.id.gridview_picpicker);
	}

	private String tip() {
		return ((TextView) selector.findViewById(R.id.textview_tip)).getText().toString();
	}

	private void openFolder(int position) {
		// performItemClick is given the laid-out row, so the folder must already be a visible
		// child; position 0 is Camera and 1 is Trip, as the listing test shows.
		folders().performItemClick(folders().getChildAt(position), position, 0);
		waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getCount() > 0);
	}

	private void pickPhoto(int position) {
		// No view is passed and the position doubles as the id, so this works only while the
		// grid's click handling needs neither the view nor a real id.
		grid().performItemClick(null, position, position);
	}

	@Test
	public void homeOffersBothModes() {
		openFromHome(0);
		assertEquals(Constant.EXTRA_MODE_GRID_INDEX.intValue(),
				selector.getIntent().getIntExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, -1));
		openFromHome(1);
		assertEquals(Constant.EXTRA_MODE_FREE_INDEX.intValue(),
				selector.getIntent().getIntExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, -1));
	}

	@Test
	public void foldersListedCameraFirstWithCountPathAndThumbnail() {
		openFromHome(0);
		// Camera comes first and Trip second, whatever order the folders sit in on disk.
		assertEquals(2, folders().getAdapter().getCount());
		View camera = folders().getChildAt(0);
		assertEquals("Camera(2)", ((TextView) camera.findViewById(R.id.textView1)).getText().toString());
		assertEquals(cameraDir.getAbsolutePath(), ((TextView) camera.findViewById(R.id.textView2)).getText().toString());
		assertEquals("Trip(9)", ((TextView) folders().getChildAt(1).findViewById(R.id.textView1)).getText().toString());
		WebImageView thumbnail = (WebImageView) camera.findViewById(R.id.imageView1);
		// Thumbnails load asynchronously, so the test waits rather than asserting at once.
		waitFor(() -> thumbnail.getDrawable() != null);
	}

	@Test
	public void folderTappedShowsItsPhotosInThreeColumns() {
		openFromHome(0);
		openFolder(1);
		assertEquals(9, grid().getAdapter().getCount());
		assertEquals(3, grid().getNumColumns());
		WebImageView first = (WebImageView) grid().getChildAt(0);
		waitFor(() -> first.getDrawable() != null);
		View viewFlow = selector.findViewById(R.id.viewflow);
		// A scroll of exactly one width means the view flow has moved to its second page, the
		// photo grid.
		assertEquals(viewFlow.getWidth(), viewFlow.getScrollX());
		assertEquals("Photos", ((TextView) selector.findViewById(R.id.viewflowindic)).getText().toString());
	}

	@Test
	public void photoTappedIsAddedUntilNine() {
		openFromHome(0);
		openFolder(1);
		pickPhoto(0);
		assertEquals("1 of 9 photos selected", tip());
		// Grid position 0 of Trip is t9.jpg, so this pins the grid's ordering as well as the
		// selection.
		assertEquals(new java.io.File(tripDir, "t9.jpg").getAbsolutePath(), app.getSelectedImgIds().get(0).getPicPath());
		// After the first pick, positions 1 to 8 bring the total to nine; the tenth tap (i = 9, so
		// 9 % 9 = 0) is refused with the exceed_maximum toast and the count stays at nine.
		for (int i = 1; i < 10; i++) {
			pickPhoto(i % 9);
		}
		assertEquals(9, app.getSelectedImgIds().size());
		assertEquals("9 of 9 photos selected", tip());
		assertEquals(selector.getString(R.string.exceed_maximum), ShadowToast.getTextOfLatestToast());
		HorizontalListView strip = (HorizontalListView) selector.findViewById(R.id.hlistview_selected_image);
		// The strip lays out its children only after the main looper runs, so its child count is
		// read after idling.
		idle();
		assertEquals(9, strip.getChildCount());
	}

	@Test
	public void photoTappedInStripIsRemoved() {
		openFromHome(0);
		openFolder(0);
		pickPhoto(0);
		pickPhoto(1);
		HorizontalListView strip = (HorizontalListView) selector.findViewById(R.id.hlistview_selected_image);
		idle();
		View first = strip.getChildAt(0);
		// The centre of the first strip item is tapped with a raw down/up pair 50 ms apart,
		// because the strip reacts to touch rather than performClick.
		float x = first.getLeft() + first.getWidth() / 2f;
		float y = first.getTop() + first.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(1, app.getSelectedImgIds().size());
		// Only c1.jpg remains, so the removed first strip item was the photo from grid position 0,
		// which is not c1.jpg.
		assertEquals(new java.io.File(cameraDir, "c1.jpg").getAbsolutePath(), app.getSelectedImgIds().get(0).getPicPath());
		assertEquals("1 of 9 photos selected", tip());
	}

	@Test
	public void resetAsksThenClears() {
		openFromHome(0);
		openFolder(0);
		pickPhoto(0);
		// Here the positive button leaves the selection as it was (still one photo), and only the
		// negative button clears it.
		selector.findViewById(R.id.imagebutton_reset).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, app.getSelectedImgIds().size());
		selector.findViewById(R.id.imagebutton_reset).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(app.getSelectedImgIds().isEmpty());
		assertEquals("0 of 9 photos selected", tip());
	}

	@Test
	public void createNeedsAPhotoThenOpensTheEditorInTheMode() {
		openFromHome(1);
		ImageButton create = (ImageButton) selector.findViewById(R.id.button_create);
		// With nothing selected, create shows the atleast_onepicture toast and starts no activity.
		create.performClick();
		assertEquals(selector.getString(R.string.atleast_onepicture), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(selector).getNextStartedActivity());
		openFolder(0);
		pickPhoto(0);
		create.performClick();
		Intent editor = shadowOf(selector).getNextStartedActivity();
		assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(Constant.EXTRA_MODE_FREE_INDEX.intValue(), editor.getIntExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, -1));

		// The editor's back rebuilds the selection; back on the selector the tip follows it.
		controller.pause();
		PhotoEditorActivity free = Robolectric.buildActivity(PhotoEditorActivity.class, editor).setup().get();
		waitFor(() -> freeView(free) != null);
		free.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.resume();
		// The expected count is taken from app after the editor's back, so the test holds for
		// whatever selection the editor leaves behind.
		assertEquals(app.getSelectedImgIds().size() + " of 9 photos selected", tip());
	}

	@Test
	public void backGoesToFoldersThenClearsAndCloses() {
		openFromHome(0);
		openFolder(0);
		pickPhoto(0);
		// The first back while the photo page shows only scrolls to the folders, and the selection
		// is kept.
		selector.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, selector.findViewById(R.id.viewflow).getScrollX());
		assertEquals("Folders", ((TextView) selector.findViewById(R.id.viewflowindic)).getText().toString());
		// Keys other than back neither finish the selector nor touch the selection.
		selector.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(selector.isFinishing());
		assertEquals(1, app.getSelectedImgIds().size());
		// A back press from the folder page clears the selection and finishes the activity.
		selector.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(selector.isFinishing());
		assertTrue(app.getSelectedImgIds().isEmpty());
		assertNotNull(folders());
	}
}
