/*
 * Exercises the PhotoPickManager singleton through four areas. It covers the picked-photo list
 * (add, remove, release, clear) and free-layout placement from the PhotoPositionLoader templates.
 * It also covers the geometry helpers computeRect and resizeRectByImageWH, and the pick limit,
 * which depends on available memory. The manager is process-wide, so it is cleared before each
 * test.
 */
package com.pelvara.instaframe4u.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickManagerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final PhotoPickManager pm = PhotoPickManager.getInstance();
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	@Before
	public void reset() {
		// The singleton keeps its list across tests, so each test starts from an empty one.
		pm.clear();
	}

	@Test
	public void addRemoveFirstMatchReleaseClear() {
		// b is a separate copy of a1, so recycling one bitmap does not affect the other.
		Bitmap a1 = Bitmap.createBitmap(4, 4, Bitmap.Config.ALPHA_8), b = a1.copy(Bitmap.Config.ALPHA_8, false);
		pm.addPickedPhoto("a", a1, activity);
		pm.addPickedPhoto("b", b, activity);
		// Adds "a" a second time without a bitmap. removePickedPhoto then removes only the first
		// match, the one holding a1, and recycles a1. That leaves b followed by the second "a".
		pm.addPickedPhoto("a", activity);
		pm.removePickedPhoto("a");
		assertEquals(2, pm.size());
		assertEquals("b", pm.getPickedPhotos().get(0).getPath());
		assertEquals("a", pm.getPickedPhotos().get(1).getPath());
		assertTrue(a1.isRecycled());
		// Empties the list and recycles the bitmaps still held, here b.
		pm.releasePickedPhoto();
		assertEquals(0, pm.size());
		assertTrue(b.isRecycled());
	}

	@Test
	public void freeLayoutPlacesPhotosAtTemplateCellsAndReappliesIt() throws Exception {
		// Three 60x40 JPEGs in the cache folder, so the three-photo templates apply.
		for (int i = 0; i < 3; i++) {
			File f = new File(ctx.getCacheDir(), "p" + i + ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			pm.addPickedPhoto(f.getAbsolutePath(), activity);
		}
		// Builds one PhotoFM per picked photo in pick order, each with a decoded bitmap and its
		// path.
		List<PhotoFM> photos = pm.createFreeMakePhotos(null, ctx);
		List<FreePositionDO> templates = PhotoPositionLoader.getInstance().getFreePosData(ctx).get(3);
		assertEquals(3, photos.size());
		assertNotNull(photos.get(2).getPhoto());
		assertEquals(pm.getPickedPhotos().get(2).getPath(), photos.get(2).getFilePath());
		// The first layout uses one of the two three-photo templates, and it is not fixed which.
		assertTrue(placedAt(photos, templates.get(0)) || placedAt(photos, templates.get(1)));

		// Returns the index of the template it applied, which the next checks use.
		int index = pm.randomFreePosition(photos, ctx);
		assertTrue(placedAt(photos, templates.get(index)));
		for (PhotoFM p : photos) {
			// Scrambles each rect and angle so that reapplying the template can be seen.
			p.setRect(new RectF(), true);
			p.setAngle(99);
		}
		pm.setFreePosition(photos, ctx, index);
		assertTrue(placedAt(photos, templates.get(index)));
		// The photo's rect must not be the template's own RectF object, otherwise editing a photo
		// would change the template.
		assertNotSame(templates.get(index).getCells().get(0).getFrame(), photos.get(0).getRect());

		pm.clear();
		// clear empties both the picked list and freePhotos.
		assertTrue(pm.size() == 0 && pm.freePhotos.isEmpty());
	}

	private static boolean placedAt(List<PhotoFM> photos, FreePositionDO template) {
		for (int i = 0; i < photos.size(); i++) {
			FreePositionDO.FreePosCell cell = template.getCells().get(i);
			// The 60x40 photos keep the cell's width and take their own shape.
			RectF frame = cell.getFrame();
			// Worked example: a cell 166 wide gives 166*40/60 = 110.67, cut to 110, so the
			// expected rect is 166x110 from the cell's top-left.
			RectF fitted = new RectF(frame.left, frame.top, frame.right, frame.top + (int) (frame.width() * 40 / 60));
			// Angles are compared exactly, so the template's angle must be copied unchanged.
			if (!fitted.equals(photos.get(i).getRect()) || cell.getAngle() != photos.get(i).getAngle()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void computeRectIsBoundingBox() {
		List<PointF> points = Arrays.asList(new PointF(10, 20), new PointF(30, 5), new PointF(20, 40));
		// The bounding box takes the minimum x 10 and minimum y 5 and the maximum x 30 and maximum
		// y 40.
		assertEquals(new RectF(10, 5, 30, 40), pm.computeRect(ctx, points));
		// An empty list gives -1 on every side.
		assertEquals(new RectF(-1, -1, -1, -1), pm.computeRect(ctx, Collections.<PointF>emptyList()));
	}

	@Test
	public void resizeRectCoversMinRectKeepingAspectCentred() {
		Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Bitmap tall = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		// The image is scaled to cover the rect and centred. For a 100x100 rect and a 200x100
		// image, height 100 means width 200, so the sides are 50 past each edge. For 300x100 the
		// width of 300 needs height 150, giving -25 to 125.
		assertEquals(new RectF(-50, 0, 150, 100), pm.resizeRectByImageWH(new RectF(0, 0, 100, 100), wide));
		assertEquals(new RectF(0, -25, 300, 125), pm.resizeRectByImageWH(new RectF(0, 0, 300, 100), wide));
		assertEquals(new RectF(0, -50, 100, 150), pm.resizeRectByImageWH(new RectF(0, 0, 100, 100), tall));
		assertEquals(new RectF(-25, 0, 125, 300), pm.resizeRectByImageWH(new RectF(0, 0, 100, 300), tall));
	}

	@Test
	public void maxPickSizeFollowsFreeMemory() {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// 60M and 50M allow 10 photos, 45M and 40M allow 8, and 30M allows 6. Values between these
		// points are not pinned.
		long[] mem = {60000000L, 50000000L, 45000000L, 40000000L, 30000000L};
		int[] expected = {10, 10, 8, 8, 6};
		for (int i = 0; i < mem.length; i++) {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			info.availMem = mem[i];
			// The shadow hands this MemoryInfo to getMemoryInfo, which the limit reads from.
			shadowOf(am).setMemoryInfo(info);
			assertEquals(expected[i], pm.MAX_PICK_PHOTO_SIZE(activity));
		}
	}
}
