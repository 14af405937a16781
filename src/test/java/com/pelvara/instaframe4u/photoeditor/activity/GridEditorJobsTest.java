/*
 * Drives the grid-mode editor through user tasks on the AppTestBase fixture. It opens with the
 * frame that matches the photo count and covers every cell, then works the frame, ratio,
 * background, border and effect pickers. It checks touch gestures on cells and the photo dialog's
 * gallery, camera and move items. It also covers save, share, back and up. Each test acts through
 * views, menu items or intents recorded by the shadows, then waits with waitFor for background
 * decoding or saving. Only then does it check FrameView's fields and the cells' matrices and
 * bitmaps.
 */
package com.pelvara.instaframe4u.photoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pelvara.instaframe4u.AppTestBase;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.StartApp;
import com.pelvara.instaframe4u.constant.AppFilePath;
import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.data.FrameData;
import com.pelvara.instaframe4u.data.FrameDataLoader;
import com.pelvara.instaframe4u.photoeditor.adapter.CollageSelectAdapter;
import com.pelvara.instaframe4u.widget.FrameView;
import com.pelvara.instaframe4u.widget.HorizontalListView;
import com.pelvara.instaframe4u.widget.STapViewForPro;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GridEditorJobsTest extends AppTestBase {

	private static final int GRID = Constant.EXTRA_MODE_GRID_INDEX;

	private static float[] values(Matrix matrix) {
		float[] values = new float[9];
		// Fills the nine matrix entries, read by the Matrix index constants.
		matrix.getValues(values);
		return values;
	}

	/** Where the cell's photo lies in the cell, after its matrix. */
	private static RectF photoRect(STapViewForPro cell) {
		RectF rect = new RectF(0, 0, cell.getOriBitmap().getWidth(), cell.getOriBitmap().getHeight());
		// Maps the bitmap bounds through the cell's matrix into cell coordinates. A photo that
		// covers its cell has left and top of at most 0 and right and bottom of at least the cell
		// size.
		cell.matrix.mapRect(rect);
		return rect;
	}

	/** Taps the cell twice (select, then the photo dialog) and picks the dialog's item. */
	private static void photoDialog(STapViewForPro cell, int item) {
		// The first tap selects the cell and the second opens the dialog. In these tests item 0 is
		// the gallery, 1 the camera and 2 move mode.
		tap(cell);
		tap(cell);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private void replaceFromGallery(PhotoEditorActivity editor, int cell, String name) {
		photoDialog(frameView(editor).getChild(cell), 0);
		// The gallery item starts ACTION_PICK for a result, and the reply carries the photo's
		// media store row URI.
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo(name).getImgId());
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
		// Waits until the cell's bitmapList entry points at the new file.
		waitFor(() -> frameView(editor).bitmapList.get(cell) != null
				&& frameView(editor).bitmapList.get(cell).getFilePath().endsWith(name));
	}

	@Test
	public void opensWithTheFrameForTheCountAndEachCellCovered() throws Exception {
		// Orientations 3 and 8 go in a folder beside Trip. These files are written after the
		// fixture registered the media store, so they are added directly.
		File folder = new File(tripDir.getParentFile(), "Turned");
		writeJpeg(new File(folder, "o3.jpg"), 400, 300, Color.BLUE, 3, 3000);
		writeJpeg(new File(folder, "o8.jpg"), 400, 300, Color.BLUE, 8, 4000);
		StartApp.addImages(app, folder);
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg", "o3.jpg", "o8.jpg");
		FrameView frame = frameView(editor);
		FrameData expected = null;
		// The expected frame is the first four-photo frame in loader order.
		for (FrameData data : FrameDataLoader.getInstance().getFrameData(editor)) {
			if (expected == null && data.getPhotos() == 4) {
				expected = data;
			}
		}
		assertEquals(expected.getId(), frame.getFrameData().getId());
		for (int i = 0; i < 4; i++) {
			STapViewForPro cell = frame.getChild(i);
			RectF photo = photoRect(cell);
			// The half-pixel margin allows for float rounding in the matrix.
			assertTrue(photo.left <= 0.5f && photo.top <= 0.5f);
			assertTrue(photo.right >= cell.getWidth() - 0.5f && photo.bottom >= cell.getHeight() - 0.5f);
		}
		// c1 carries EXIF orientation 6: its landscape pixels are turned a quarter to portrait.
		float[] turned = values(frame.getChild(0).matrix);
		// A quarter turn moves the scale into the skew entries, so MSCALE_X is 0 and MSKEW_X is
		// negative. t1, with no EXIF tag, keeps a positive scale.
		assertEquals(0f, turned[Matrix.MSCALE_X], 0.001f);
		assertTrue(turned[Matrix.MSKEW_X] < 0);
		assertTrue(values(frame.getChild(1).matrix)[Matrix.MSCALE_X] > 0);
	}

	@Test
	public void framePickerSegmentsAndChangesTheLayoutKeepingPhotos() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		FrameView frame = frameView(editor);
		Bitmap first = frame.getChild(0).getOriBitmap();
		View picker = openPicker(editor, R.id.imgbutton_frame);
		HorizontalListView list = (HorizontalListView) picker.findViewById(R.id.hlistview_collage_select);
		CollageSelectAdapter adapter = (CollageSelectAdapter) list.getAdapter();
		List<FrameData> all = FrameDataLoader.getInstance().getFrameData(editor);
		assertEquals(all.size(), adapter.getCount());
		// The three segments list frames with 1-3, 4-6 and 7-9 photos; for example s=1 allows 4 to
		// 6.
		int[] segments = { R.id.button_seg_first, R.id.button_seg_second, R.id.button_seg_third };
		int listed = 0;
		for (int s = 0; s < 3; s++) {
			picker.findViewById(segments[s]).performClick();
			assertTrue(picker.findViewById(segments[s]).isSelected());
			for (int i = 0; i < adapter.getCount(); i++) {
				int photos = adapter.getCurrentFrameData(i).getPhotos();
				assertTrue(photos >= s * 3 + 1 && photos <= s * 3 + 3);
			}
			listed += adapter.getCount();
		}
		// The segments split the full list with nothing left out and nothing repeated.
		assertEquals(all.size(), listed);
		// Lays the list out so that pick finds its children.
		idle();
		FrameData chosen = adapter.getCurrentFrameData(0);
		// This picks the first frame of the third segment, which has 7 to 9 cells. The two
		// existing photos keep cells 0 and 1.
		pick(picker, R.id.hlistview_collage_select, 0);
		assertEquals(chosen.getId(), frame.getFrameData().getId());
		assertEquals(chosen.getRectList().size(), frame.getElementCount());
		assertEquals(first, frame.getChild(0).getOriBitmap());
		assertTrue(frame.bitmapList.get(1).getFilePath().endsWith("t1.jpg"));
	}

	@Test
	public void ratioPickerResizesTheCollage() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg");
		FrameView frame = frameView(editor);
		// The width before any ratio is picked is taken as the long side.
		int side = frame.getWidth();
		View picker = openPicker(editor, R.id.imgbutton_ratio);
		int[][] ratios = { { 1, 1 }, { 2, 3 }, { 3, 2 }, { 4, 3 }, { 3, 4 } };
		assertEquals(ratios.length, ((HorizontalListView) picker.findViewById(R.id.hlistview_ratio_select)).getAdapter().getCount());
		for (int i = 0; i < ratios.length; i++) {
			pick(picker, R.id.hlistview_ratio_select, i);
			// The long side stays the same. For 2:3 the height is side and the width is two thirds
			// of it.
			assertEquals(side, Math.max(frame.getWidth(), frame.getHeight()));
			assertEquals((float) ratios[i][0] / ratios[i][1], (float) frame.getWidth() / frame.getHeight(), 0.01f);
		}
	}

	@Test
	public void backgroundPickerRimsColoursAndPatterns() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg");
		FrameView frame = frameView(editor);
		View picker = openPicker(editor, R.id.imgbutton_style);
		HorizontalListView list = (HorizontalListView) picker.findViewById(R.id.hlistview_bg_select);
		// The first list has 22 entries. Entry 4 gives a rim bitmap that is transparent at the
		// middle of its left edge and opaque in its centre.
		assertEquals(22, list.getAdapter().getCount());
		pick(picker, R.id.hlistview_bg_select, 4);
		Bitmap rim = ((BitmapDrawable) frame.getBackground()).getBitmap();
		assertEquals(0, Color.alpha(rim.getPixel(0, rim.getHeight() / 2)));
		assertEquals(255, Color.alpha(rim.getPixel(rim.getWidth() / 2, rim.getHeight() / 2)));

		picker.findViewById(R.id.button_bg_firstpackage).performClick();
		// The first package lists six entries, and entry 1 is solid (97,0,0).
		assertEquals(6, list.getAdapter().getCount());
		idle();
		pick(picker, R.id.hlistview_bg_select, 1);
		Bitmap colour = ((BitmapDrawable) frame.getBackground()).getBitmap();
		assertEquals(Color.argb(255, 97, 0, 0), colour.getPixel(colour.getWidth() / 2, colour.getHeight() / 2));

		picker.findViewById(R.id.button_bg_secondpackage).performClick();
		idle();
		assertEquals(8, list.getAdapter().getCount());
		pick(picker, R.id.hlistview_bg_select, 5);
		// A package2 entry stores its asset path in cacheBackPictures and draws a pattern whose
		// centre is not the earlier colour.
		assertTrue(frame.cacheBackPictures.startsWith("background/package2/"));
		Bitmap pattern = ((BitmapDrawable) frame.getBackground()).getBitmap();
		assertNotEquals(Color.argb(255, 97, 0, 0), pattern.getPixel(pattern.getWidth() / 2, pattern.getHeight() / 2));
	}

	@Test
	public void borderBarsSetTheGapsAndCorners() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		FrameView frame = frameView(editor);
		View picker = openPicker(editor, R.id.imgbutton_border);
		SeekBar width = (SeekBar) picker.findViewById(R.id.seekbar_width_controller);
		// The width bar starts at 50, and 100 sets the gap to maxPaintWidth.
		assertEquals(50, width.getProgress());
		width.setProgress(100);
		idle();
		int gap = frame.maxPaintWidth;
		Rect left = frame.getChild(0).borderRect;
		Rect right = frame.getChild(1).borderRect;
		// Outer edges are inset by the whole width, and neighbours are one width apart.
		assertEquals(gap, left.left);
		assertEquals(gap, left.top);
		// A 1-pixel margin allows for rounding of the right-hand edges.
		assertEquals(frame.getWidth() - gap, right.right, 1);
		assertEquals(gap, right.left - left.right, 1);
		((SeekBar) picker.findViewById(R.id.seekbar_corner_controller)).setProgress(50);
		// A corner setting of 50 gives half of maxPaintCorner, within 1.
		assertEquals(frame.maxPaintCorner / 2, frame.getCorner(), 1);
	}

	@Test
	public void effectsChangeTheSelectedCell() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		FrameView frame = frameView(editor);
		View picker = openPicker(editor, R.id.imgbutton_effect);
		HorizontalListView list = (HorizontalListView) picker.findViewById(R.id.hlistview_ratio_select);
		// Five effects; choosing one with no cell selected only shows a toast.
		assertEquals(5, list.getAdapter().getCount());
		pick(picker, R.id.hlistview_ratio_select, 2);
		assertEquals(editor.getString(R.string.select_the_effect_part), ShadowToast.getTextOfLatestToast());

		STapViewForPro cell = frame.getChild(1);
		tap(cell);
		pick(picker, R.id.hlistview_ratio_select, 2);
		// Effect 2 leaves the pixel grey, with equal channels. Effect 4 then lifts red above 200
		// and keeps blue below 100 on t1, which started at red 20 and blue 200.
		waitFor(() -> {
			int pixel = cell.getOriBitmap().getPixel(10, 10);
			return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
		});
		pick(picker, R.id.hlistview_ratio_select, 4);
		waitFor(() -> Color.red(cell.getOriBitmap().getPixel(10, 10)) > 200);
		assertTrue(Color.blue(cell.getOriBitmap().getPixel(10, 10)) < 100);

		// The photo's file is gone: the cell keeps what it shows.
		Bitmap shown = cell.getOriBitmap();
		assertTrue(new File(tripDir, "t1.jpg").delete());
		pick(picker, R.id.hlistview_ratio_select, 2);
		// The progress dialog closes and the cell still holds the same bitmap object.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(shown, cell.getOriBitmap());
	}

	@Test
	public void cellTappedIsSelectedDraggedPansAndRotateButtonTurnsAndZooms() {
		PhotoEditorActivity editor = openEditor(GRID, "t1.jpg", "t2.jpg");
		STapViewForPro cell = frameView(editor).getChild(0);
		// The tap selects this cell, shows its rotate button and leaves the other cell unselected.
		tap(cell);
		assertTrue(cell.getSelecte());
		assertEquals(View.VISIBLE, cell.rotateBtn.getVisibility());
		assertNotEquals(true, frameView(editor).getChild(1).getSelecte());

		float cx = cell.getWidth() / 2f;
		float cy = cell.getHeight() / 2f;
		float[] before = values(cell.matrix);
		// The last point repeats the move, so the UP lands where the drag ended. A pan of 20,10
		// shifts the translation by exactly that amount.
		drag(cell, cx, cy, cx + 20, cy + 10, cx + 20, cy + 10);
		float[] moved = values(cell.matrix);
		assertEquals(before[Matrix.MTRANS_X] + 20, moved[Matrix.MTRANS_X], 0.01f);
		assertEquals(before[Matrix.MTRANS_Y] + 10, moved[Matrix.MTRANS_Y], 0.01f);

		float bx = cell.rotateBtn.getLeft() + cell.rotateBtn.getWidth() / 2f;
		float by = cell.rotateBtn.getTop() + cell.rotateBtn.getHeight() / 2f;
		// Drags the rotate button from its centre to an offset with x and y swapped and 1.5 times
		// as long. The distance ratio gives a scale of 1.5, and the swap turns the photo unless
		// the two offsets happen to be equal.
		drag(cell, bx, by, cx + (by - cy) * 1.5f, cy + (bx - cx) * 1.5f, cx + (by - cy) * 1.5f, cy + (bx - cx) * 1.5f);
		float[] turned = values(cell.matrix);
		float scaleBefore = (float) Math.hypot(moved[Matrix.MSCALE_X], moved[Matrix.MSKEW_Y]);
		// hypot(MSCALE_X, MSKEW_Y) is the matrix's scale whatever the rotation.
		float scaleAfter = (float) Math.hypot(turned[Matrix.MSCALE_X], turned[Matrix.MSKEW_Y]);
		assertEquals(1.5f, scaleAfter / scaleBefore, 0.05f);
		// A skew of more than 0.1 of the scale means a turn of more than about 5.7 degrees.
		assertTrue(Math.abs(turned[Matrix.MSKEW_Y]) > 0.1f * scaleAfter);
	}

	@Test
	public void photoDialogLoadsFromGalleryAndCamera() throws Exception {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		replaceFromGallery(editor, 0, "t5.jpg");
		waitFor(() -> Color.red(frameView(editor).getChild(0).getOriBitmap().getPixel(5, 5)) > 80);

		photoDialog(frameView(editor).getChild(1), 1);
		ShadowActivity.IntentForResult capture = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The capture path is chosen under CAMERA_PATH before the camera runs. The test writes a
		// yellow JPEG there in its place.
		String output = frameView(editor).imagePathArr[1];
		assertTrue(output.startsWith(FrameView.CAMERA_PATH));
		writeJpeg(new File(output), 200, 100, Color.YELLOW, 0, 9000);
		shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// After the result, the editor broadcasts a media scanner scan for that file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(output, sent.get(sent.size() - 1).getData().getPath());
		waitFor(() -> output.equals(frameView(editor).bitmapList.get(1).getFilePath()));
		int pixel = frameView(editor).getChild(1).getOriBitmap().getPixel(5, 5);
		// Yellow: red and green are high and blue is low.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60);
	}

	@Test
	public void emptyCellTouchedWhileItsPhotoLoads() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg");
		View picker = openPicker(editor, R.id.imgbutton_frame);
		CollageSelectAdapter adapter = (CollageSelectAdapter) ((HorizontalListView) picker.findViewById(R.id.hlistview_collage_select)).getAdapter();
		int two = 0;
		// Finds the first two-photo frame in the list as it opens.
		while (adapter.getCurrentFrameData(two).getPhotos() != 2) {
			two++;
		}
		pick(picker, R.id.hlistview_collage_select, two);
		STapViewForPro cell = frameView(editor).getChild(1);
		// The second cell is empty because only one photo was chosen.
		assertEquals(null, cell.getOriBitmap());
		photoDialog(cell, 0);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("t5.jpg").getImgId());
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
		// The photo is decoded and its message waits for the main thread; the cell is touched
		// before that message runs.
		long end = System.currentTimeMillis() + 20000;
		StringBuilder queue = new StringBuilder();
		// Dumps the main looper's queue until it shows a message whose class name starts with
		// STapViewForPro's inner-class prefix. After 20 seconds it stops waiting without failing
		// and taps anyway.
		while (queue.indexOf(STapViewForPro.class.getName() + "$") < 0 && System.currentTimeMillis() < end) {
			SystemClock.sleep(10);
			queue.setLength(0);
			Looper.getMainLooper().dump(queue::append, "");
		}
		tap(cell);
		waitFor(() -> cell.getOriBitmap() != null);
		RectF photo = photoRect(cell);
		// Once loaded, the photo still covers the full width of the cell.
		assertTrue(photo.left <= 0.5f && photo.right >= cell.getWidth() - 0.5f);
	}

	@Test
	public void moveModeSwapsTwoPhotosAndEndingItShowsTheBar() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		FrameView frame = frameView(editor);
		// Item 2 switches the frame to TYPE_EDIT and hides the frame and border buttons.
		photoDialog(frame.getChild(0), 2);
		assertEquals(FrameView.TYPE_EDIT, frame.type);
		assertEquals(View.GONE, editor.findViewById(R.id.imgbutton_frame).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.imgbutton_border).getVisibility());
		// The bar shows only what can be tapped: no word is left behind by a hidden button.
		ViewGroup bar = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.viewswitcher_bottombar)).getChildAt(0);
		for (int i = 0; i < bar.getChildCount(); i++) {
			assertTrue(bar.getChildAt(i).getVisibility() != View.VISIBLE || bar.getChildAt(i).isClickable());
		}

		int[] from = new int[2];
		int[] to = new int[2];
		frame.getChild(0).getLocationInWindow(from);
		frame.getChild(1).getLocationInWindow(to);
		View window = editor.getWindow().getDecorView();
		float x0 = from[0] + frame.getChild(0).getWidth() / 2f;
		float y0 = from[1] + frame.getChild(0).getHeight() / 2f;
		float x1 = to[0] + frame.getChild(1).getWidth() / 2f;
		float y1 = to[1] + frame.getChild(1).getHeight() / 2f;
		// The drag goes in window coordinates from cell 0's centre through the midpoint to cell
		// 1's centre, with the UP at the target. It is sent to the decor view because it crosses
		// cells.
		drag(window, x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1, x1, y1);
		assertTrue(frame.bitmapList.get(0).getFilePath().endsWith("t1.jpg"));
		assertTrue(frame.bitmapList.get(1).getFilePath().endsWith("c1.jpg"));

		// Closing the action mode returns the type to TYPE_MOVE and shows the frame button again.
		window.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
		idle();
		assertEquals(FrameView.TYPE_MOVE, frame.type);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.imgbutton_frame).getVisibility());
	}

	@Test
	public void saveWritesA640JpegIntoTheMediaStore() throws Exception {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		// A file stands where the app's folder goes, so nothing can be written there.
		File folder = new File(AppFilePath.APP_PATH(editor));
		new FileOutputStream(folder).close();
		editor.onOptionsItemSelected(menuItem(editor, "Save"));
		// The failed save shows the not-saved toast and dismisses its progress dialog.
		waitFor(() -> editor.getString(R.string.picture_not_saved).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Deleting the file lets the second save create the folder.
		assertTrue(folder.delete());

		editor.onOptionsItemSelected(menuItem(editor, "Save"));
		String prefix = editor.getString(R.string.picture_has_saved_to);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
		// The saved path follows the toast's prefix.
		String path = ShadowToast.getTextOfLatestToast().substring(prefix.length());
		assertTrue(path.startsWith(AppFilePath.APP_PATH(editor) + "/"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(640, Math.max(saved.getWidth(), saved.getHeight()));
		STapViewForPro cell = frameView(editor).getChild(0);
		// Scales a point 20 pixels inside cell 0, which shows red c1, from view pixels to the
		// 640-pixel export. For a 720-wide frame the scale is 0.889.
		float scale = 640f / frameView(editor).getWidth();
		int pixel = saved.getPixel((int) ((cell.getLeft() + 20) * scale), (int) ((cell.getTop() + 20) * scale));
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
		try (Cursor row = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null)) {
			// Exactly one media store row has the saved path as its DATA.
			assertEquals(1, row.getCount());
		}
	}

	@Test
	public void shareAsksToInstallOrSendsTheExport() throws Exception {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		editor.onOptionsItemSelected(menuItem(editor, "Instagram"));
		// With no activity to handle the share, the editor asks to install the app.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("install Instagram"));

		ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Share");
		shadowOf(editor.getPackageManager()).addActivityIfNotPresent(instagram);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/jpeg");
		// Registers an activity that accepts ACTION_SEND for image/jpeg, so the editor finds a
		// handler.
		shadowOf(editor.getPackageManager()).addIntentFilterForActivity(instagram, filter);
		// Ratio entry 1 is 2:3, so the square export pads the sides. A 640-high picture is about
		// 427 wide, leaving about 107 pixels on each side, so x=3 is padding.
		pick(openPicker(editor, R.id.imgbutton_ratio), R.id.hlistview_ratio_select, 1);
		editor.onOptionsItemSelected(menuItem(editor, "Instagram"));
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		// The chooser wraps the send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.instagram.android", send.getPackage());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(editor), stream.getPath());
		Bitmap square = BitmapFactory.decodeFile(stream.getPath());
		assertEquals(640, square.getWidth());
		assertEquals(640, square.getHeight());
		assertTrue(Color.red(square.getPixel(3, 320)) > 245 && Color.blue(square.getPixel(3, 320)) > 245);

		// "Other" sends the exported file through a plain ACTION_SEND chooser.
		editor.onOptionsItemSelected(menuItem(editor, "Other"));
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent other = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, other.getAction());
		Uri exported = other.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(BitmapFactory.decodeFile(exported.getPath()));
	}

	@Test
	public void backKeepsTheCurrentPhotosAsTheSelection() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg", "t1.jpg");
		replaceFromGallery(editor, 1, "t7.jpg");
		// Back finishes the editor and writes the cells' current photos back as the selection: c1
		// stays and t7 replaces t1 in slot 1.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
		assertEquals(2, app.getSelectedImgIds().size());
		assertTrue(app.getSelectedImgIds().get(0).getPicPath().endsWith("c1.jpg"));
		assertEquals(photo("t7.jpg").getImgId(), app.getSelectedImgIds().get(1).getImgId());
	}

	@Test
	public void upArrowClosesTheEditor() {
		PhotoEditorActivity editor = openEditor(GRID, "c1.jpg");
		ViewGroup bar = (ViewGroup) editor.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// Clicks every ImageButton in the action bar, which includes the up arrow.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton) {
				bar.getChildAt(i).performClick();
			}
		}
		assertTrue(editor.isFinishing());
	}
}
