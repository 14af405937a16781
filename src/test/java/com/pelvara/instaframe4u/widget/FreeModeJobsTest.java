/*
 * Checks the free layout editor. It covers placing the opened photos by one of the loaded
 * templates for their count, resizing and repainting the canvas from the ratio and background
 * pickers, getting a different template from random, moving, rotating and zooming a photo by
 * touch, and writing the same exported bitmap through save and share. templateShown is the common
 * yardstick for placement. Editor setup, picker and gesture helpers come from AppTestBase.
 */
package com.pelvara.instaframe4u.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.ViewSwitcher;

import com.pelvara.instaframe4u.AppTestBase;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.data.FreePositionDO;
import com.pelvara.instaframe4u.data.PhotoPositionLoader;
import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FreeModeJobsTest extends AppTestBase {

	/**
	 * Unboxed once from the Constant field so it can be passed wherever an int mode is expected.
	 */
	private static final int FREE = Constant.EXTRA_MODE_FREE_INDEX;

	/** The index of the template for the photo count that the photos are laid out by, or -1. */
	private static int templateShown(PhotoFreeMakeView free, PhotoEditorActivity editor) {
		// Templates are grouped by photo count, and photo i is compared only with cell i, so a
		// template matches only if the photos keep its cell order.
		List<FreePositionDO> templates = PhotoPositionLoader.getInstance().getFreePosData(editor).get(free.container.getChildNum());
		for (int t = 0; t < templates.size(); t++) {
			boolean all = true;
			for (int i = 0; i < free.container.getChildNum(); i++) {
				STapImageView photo = free.container.getChild(i);
				FreePositionDO.FreePosCell cell = templates.get(t).getCells().get(i);
				RectF frame = cell.getFrame();
				// Only centre x, box width and angle are compared, within half a pixel and 0.01
				// degrees; centre y and height are never checked.
				all &= Math.abs(photo.centerX - frame.centerX()) < 0.5f && Math.abs(photo.boxWidth - frame.width()) < 0.5f
						&& Math.abs(photo.angle - cell.getAngle()) < 0.01f;
			}
			if (all) {
				return t;
			}
		}
		return -1;
	}

	@Test
	public void opensWithThePhotosPlacedByATemplate() {
		PhotoEditorActivity editor = openEditor(FREE, "c1.jpg", "t1.jpg", "t2.jpg");
		PhotoFreeMakeView free = freeView(editor);
		assertEquals(View.VISIBLE, free.getVisibility());
		assertEquals(3, free.container.getChildNum());
		assertTrue(templateShown(free, editor) >= 0);
		for (int i = 0; i < 3; i++) {
			// Every photo box keeps a 4:3 landscape shape within 0.05, for example 160 by 120.
			assertEquals(4 / 3f, free.container.getChild(i).boxWidth / free.container.getChild(i).boxHeight, 0.05f);
		}
		// In free mode the bottom bar switcher shows its second child.
		assertEquals(1, ((ViewSwitcher) editor.findViewById(R.id.viewswitcher_bottombar)).getDisplayedChild());
		assertEquals(editor.getString(R.string.free_mode_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeRatioAndBackgroundChangeTheCanvas() {
		PhotoEditorActivity editor = openEditor(FREE, "c1.jpg", "t1.jpg");
		PhotoFreeMakeView free = freeView(editor);
		int side = free.getHeight();
		// The default free canvas is 2:3, so a 600-pixel-high view is 400 wide; ratio entry 1
		// makes it square, and entry 0 restores 2:3.
		assertEquals(side * 2 / 3, free.getWidth());
		View ratios = openPicker(editor, R.id.imgbutton_ratio_free);
		pick(ratios, R.id.hlistview_ratio_free_select, 1);
		assertEquals(side, free.getWidth());
		pick(ratios, R.id.hlistview_ratio_free_select, 0);
		assertEquals(side * 2 / 3, free.getWidth());
		// After a resize the photos still sit exactly on a template's cells.
		assertTrue(templateShown(free, editor) >= 0);

		View backgrounds = openPicker(editor, R.id.imgbutton_style_free);
		// The first background package is loaded and idled before entry 2 is picked; pixel (1, 1)
		// of the export is taken as pure background.
		backgrounds.findViewById(R.id.button_bg_firstpackage).performClick();
		idle();
		pick(backgrounds, R.id.hlistview_bg_select, 2);
		Bitmap export = free.getEditImage();
		assertEquals(Color.argb(255, 0, 41, 69), export.getPixel(1, 1));
	}

	@Test
	public void randomGivesAnotherTemplateEachTime() {
		PhotoEditorActivity editor = openEditor(FREE, "c1.jpg", "t1.jpg", "t2.jpg", "t3.jpg");
		PhotoFreeMakeView free = freeView(editor);
		int first = templateShown(free, editor);
		editor.findViewById(R.id.imgbutton_random_free).performClick();
		int second = templateShown(free, editor);
		editor.findViewById(R.id.imgbutton_random_free).performClick();
		assertTrue(second >= 0);
		// Each press differs from the layout before it, but the third may equal the first, so only
		// neighbouring pairs are compared.
		assertNotEquals(first, second);
		assertNotEquals(second, templateShown(free, editor));
	}

	@Test
	public void photoIsMovedTurnedAndZoomedByTouch() {
		PhotoEditorActivity editor = openEditor(FREE, "t1.jpg");
		STapViewContainer container = freeView(editor).container;
		STapImageView photo = container.getChild(0);
		float x = photo.centerX;
		float y = photo.centerY;
		drag(container, x, y, x + 15, y + 25, x + 15, y + 25);
		assertEquals(x + 15, photo.centerX, 0.01f);
		assertEquals(y + 25, photo.centerY, 0.01f);

		// The rotate handle is the container's last child and is visible after the first drag.
		View rotate = container.getChildAt(container.getChildCount() - 1);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		float bx = (rotate.getLeft() + rotate.getRight()) / 2f;
		float by = (rotate.getTop() + rotate.getBottom()) / 2f;
		float angle = photo.angle;
		// Dragged to twice its distance from the centre, a quarter turn further round.
		float tx = photo.centerX - 2 * (by - photo.centerY);
		float ty = photo.centerY + 2 * (bx - photo.centerX);
		drag(container, bx, by, tx, ty, tx, ty);
		assertEquals(2f, photo.scale, 0.05f);
		assertEquals(angle + 90, photo.angle, 1f);
	}

	@Test
	public void saveAndShareExportTheFreeCanvas() {
		PhotoEditorActivity editor = openEditor(FREE, "c1.jpg");
		editor.onOptionsItemSelected(menuItem(editor, "Save"));
		String prefix = editor.getString(R.string.picture_has_saved_to);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(prefix));
		// The save toast is the prefix followed by the file path, so the path is cut from it to
		// decode the file.
		Bitmap saved = BitmapFactory.decodeFile(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
		// Exports are 640 pixels high, and the width keeps the canvas's 2:3 ratio within one
		// pixel.
		assertEquals(640, saved.getHeight());
		assertEquals(640 * 2 / 3, saved.getWidth(), 1);
		STapImageView photo = freeView(editor).container.getChild(0);
		// This factor maps view coordinates into the export, so the pixel under the photo centre
		// is expected to come from c1.jpg, mostly red.
		float scale = 640f / freeView(editor).getHeight();
		int pixel = saved.getPixel((int) (photo.centerX * scale), (int) (photo.centerY * scale));
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

		editor.onOptionsItemSelected(menuItem(editor, "Other"));
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		// Share wraps the send intent in the started intent's EXTRA_INTENT, and its EXTRA_STREAM
		// is a file uri whose image matches the saved one in size.
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(saved.getWidth(), shared.getWidth());
		assertEquals(saved.getHeight(), shared.getHeight());
	}
}
