/*
 * Gives the editor tests a shared fixture and helpers. Before each test it writes eleven
 * solid-colour JPEGs with fixed modification times into DCIM/Camera and Pictures/Trip under
 * external storage. It then has StartApp.registerMediaStore walk the whole root, so each file
 * becomes a media store row. The helpers look photos up through ImageListLoader, add them to the
 * application's selection and open PhotoEditorActivity, running the main looper until the editor's
 * photos are decoded. The other helpers reach into the edit area, send touches, find menu items
 * and drive the bottom-bar picker popups. Each ends by idling the main looper so that posted work
 * has run before the test checks state.
 */
package com.pelvara.instaframe4u;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.data.ImageListLoader;
import com.pelvara.instaframe4u.data.PhotoInfo;
import com.pelvara.instaframe4u.data.SysFolder;
import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;
import com.pelvara.instaframe4u.widget.FrameView;
import com.pelvara.instaframe4u.widget.HorizontalListView;
import com.pelvara.instaframe4u.widget.PhotoFreeMakeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared start for the job tests: JPEGs in a camera folder (one of them turned by EXIF) and in a
 * second folder, registered with the media store stand-in the way StartApp does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected File cameraDir;
	protected File tripDir;
	protected InstaFrame4UApplication app;

	@Before
	public void createPhotos() throws IOException {
		File root = Environment.getExternalStorageDirectory();
		cameraDir = new File(root, "DCIM/Camera");
		tripDir = new File(root, "Pictures/Trip");
		// c1 is a 400x300 landscape photo carrying EXIF orientation 6, and c2 is portrait with no
		// tag. The times 1000 and 2000 become DATE_TAKEN, so their order by date is fixed.
		writeJpeg(new File(cameraDir, "c1.jpg"), 400, 300, Color.RED, 6, 1000);
		writeJpeg(new File(cameraDir, "c2.jpg"), 300, 400, Color.GREEN, 0, 2000);
		for (int i = 1; i <= 9; i++) {
			// Nine trip photos t1..t9 whose red channel is 20*i, so each decodes to a different
			// colour (t5 has red 100, t1 has red 20).
			writeJpeg(new File(tripDir, "t" + i + ".jpg"), 320, 240, Color.rgb(20 * i, 40, 200), 0, 5000 + i);
		}
		// Must come after all the writes, because addImages reads each file's name and
		// lastModified at the moment it inserts the row.
		StartApp.registerMediaStore(root);
		app = (InstaFrame4UApplication) RuntimeEnvironment.getApplication();
	}

	protected static void writeJpeg(File file, int w, int h, int color, int orientation, long time)
			throws IOException {
		// Creates the folder on the first write into it, so the FileOutputStream can open.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// With orientation 0 the EXIF tag is never written.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		// Set after the EXIF save, which rewrites the file and would otherwise replace the time.
		file.setLastModified(time);
	}

	/** Runs the main looper until the condition holds, letting background work finish. */
	protected static void waitFor(BooleanSupplier condition) {
		// A wall-clock limit of 20 seconds, because decoding and saving run on real background
		// threads rather than on the looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Each pass runs whatever the background threads have posted since the last pass, so
			// the condition can become true.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle runs anything posted by the same work that made the condition true.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The media store's photo of that file name, as the selector lists it. */
	protected PhotoInfo photo(String name) {
		// Walks every folder the loader returns; the first path ending in "/name" wins. The slash
		// keeps "1.jpg" from matching "t1.jpg".
		for (SysFolder folder : ImageListLoader.getInstance(app).loadAllImages(true)) {
			for (PhotoInfo info : folder.getPhotos()) {
				if (info.getPicPath().endsWith("/" + name)) {
					return info;
				}
			}
		}
		// Fails the test with the missing name when no row matches.
		throw new AssertionError(name);
	}

	/** Selects the photos and opens the editor in the mode, waiting until its photos show. */
	protected PhotoEditorActivity openEditor(int mode, String... names) {
		for (String name : names) {
			// Photos are added in the order the names are given. The tests rely on that order
			// becoming the order of the cells, so c1 lands in cell 0 and t1 in cell 1.
			app.addSelectedImg(photo(name));
		}
		Intent intent = new Intent(app, PhotoEditorActivity.class).putExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, mode);
		final PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
		// Grid mode waits until each of the first names.length cells holds a decoded bitmap. Free
		// mode only waits until the free view exists and has been laid out with a non-zero width.
		if (mode == Constant.EXTRA_MODE_GRID_INDEX) {
			waitFor(() -> {
				FrameView frame = frameView(editor);
				for (int i = 0; i < names.length; i++) {
					if (frame.getChild(i) == null || frame.getChild(i).getOriBitmap() == null) {
						return false;
					}
				}
				return true;
			});
		} else {
			waitFor(() -> freeView(editor) != null && freeView(editor).getWidth() > 0);
		}
		return editor;
	}

	protected static FrameView frameView(Activity editor) {
		return (FrameView) editArea(editor, FrameView.class);
	}

	protected static PhotoFreeMakeView freeView(Activity editor) {
		return (PhotoFreeMakeView) editArea(editor, PhotoFreeMakeView.class);
	}

	private static View editArea(Activity editor, Class<?> type) {
		// Returns the first child of the edit area that has the requested type, or null. A null
		// result is how the tests tell that the editor is not in that mode.
		ViewGroup area = (ViewGroup) editor.findViewById(R.id.rlayout_photo_edit_area);
		for (int i = 0; i < area.getChildCount(); i++) {
			if (type.isInstance(area.getChildAt(i))) {
				return area.getChildAt(i);
			}
		}
		return null;
	}

	/** A finger put down, moved through the points and lifted, in the view's coordinates. */
	protected static void drag(View view, float... xy) {
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The arguments are read in x,y pairs: the first pair is DOWN, the last is UP and any
			// between are MOVE. Event times step by the array index, so they are spaced 2 ms
			// apart. A single pair sends only a DOWN.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, action, xy[i], xy[i + 1], 0));
		}
		idle();
	}

	protected static void tap(View view) {
		// A DOWN and an UP at the view's centre with no move between them.
		drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** The editor's menu item of that title, from the menu resource the action bar shows. */
	protected static MenuItem menuItem(Activity editor, String title) {
		// Inflates menu_editor into a throwaway PopupMenu, so items can be found by title without
		// opening the action bar's overflow. The anchor view is only there because the constructor
		// needs one.
		PopupMenu popup = new PopupMenu(editor, editor.findViewById(R.id.rlayout_photo_edit_area));
		editor.getMenuInflater().inflate(R.menu.menu_editor, popup.getMenu());
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			Menu menu = item.hasSubMenu() ? item.getSubMenu() : null;
			// A top-level title is checked before the items of its submenu.
			if (title.contentEquals(item.getTitle())) {
				return item;
			}
			for (int j = 0; menu != null && j < menu.size(); j++) {
				if (title.contentEquals(menu.getItem(j).getTitle())) {
					return menu.getItem(j);
				}
			}
		}
		throw new AssertionError(title);
	}

	/** Taps the bottom-bar button and gives the picker popup's content. */
	protected static View openPicker(Activity editor, int buttonId) {
		editor.findViewById(buttonId).performClick();
		idle();
		// The picker is whatever PopupWindow Robolectric recorded last, so the button click must
		// open a new one or a stale popup is returned.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	protected static void pick(View picker, int listId, int position) {
		HorizontalListView list = (HorizontalListView) picker.findViewById(listId);
		// getChildAt counts laid-out children, so the position matches the adapter position only
		// while the list is laid out and scrolled to its start.
		list.performItemClick(list.getChildAt(position), position, 0);
		idle();
	}
}
