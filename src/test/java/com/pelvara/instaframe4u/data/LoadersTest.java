/*
 * Checks the three asset loaders against the packaged assets. FrameDataLoader must parse one
 * FrameData per file in the frame folder, with rects and boundaries that agree.
 * PhotoPositionLoader must group free templates by photo count and scale them to the screen width.
 * BackgroundLoader must list and decode background images.
 */
package com.pelvara.instaframe4u.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void everyFrameIsParsedAndOnly0101IsLocked() throws Exception {
		List<FrameData> frames = FrameDataLoader.getInstance().getFrameData(ctx);
		// One FrameData per frame asset, so a file that fails to parse shows up as a count
		// mismatch.
		assertEquals(ctx.getAssets().list("frame").length, frames.size());
		Set<Integer> counts = new HashSet<Integer>();
		for (FrameData f : frames) {
			counts.add(f.getPhotos());
			// Each frame has exactly one rect per photo.
			assertEquals(f.getId(), f.getPhotos(), f.getRectList().size());
			assertTrue(f.getId(), f.getBoundarList().size() >= 4);
			assertEquals(f.getId(), "01-01".equals(f.getId()), f.isbLocked());
			if ("02-01".equals(f.getId())) {
				Boundaries split = f.getBoundarList().get(4);
				// In 02-01, boundary 4 has direction 0 and movable 1 and splits at half. The
				// second rect uses boundary 4 as its left edge and boundaries 1, 2 and 3 for the
				// others.
				assertEquals(Arrays.asList(4, 0, 1), Arrays.asList(split.index, split.direction, split.movable));
				assertEquals(0.5f, split.splitPercent, 0f);
				FrameRects r = f.getRectList().get(1);
				assertEquals(Arrays.asList(4, 1, 2, 3), Arrays.asList(r.getLeftId(), r.getTopId(), r.getRightId(), r.getBottomId()));
			}
		}
		// Every count from 1 to 9 has at least one frame, and there is no other count.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9)), counts);
		// Reloading must give the same number of frames, not a doubled list.
		FrameDataLoader.getInstance().reloadFrameData(ctx);
		assertEquals(ctx.getAssets().list("frame").length, FrameDataLoader.getInstance().getFrameData(ctx).size());
	}

	@Test
	@Config(qualifiers = "w360dp-xhdpi")
	public void freeTemplatesAreGroupedByCountAndScaledToScreen() throws Exception {
		// The loader is a process-wide singleton that loads once: start it afresh for this screen.
		Field instance = PhotoPositionLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Cleared again in the finally block, so later tests build the loader for their own
		// screen.
		instance.set(null, null);
		try {
			Map<Integer, List<FreePositionDO>> data = PhotoPositionLoader.getInstance().getFreePosData(ctx);
			// Nine counts with two templates each; the second template of count n has n cells.
			assertEquals(9, data.size());
			for (int n = 1; n <= 9; n++) {
				assertEquals(2, data.get(n).size());
				assertEquals(n, data.get(n).get(1).getCells().size());
			}
			// 720 px wide / 320: scale 2.25 on free/02-1.xml's first cell (12,98 74x103).
			FreePositionDO t = "02-1".equals(data.get(2).get(0).id) ? data.get(2).get(0) : data.get(2).get(1);
			assertEquals("02-1", t.id);
			// The scaled values are cut to whole pixels: 98*2.25=220.5 gives 220, 74*2.25=166.5
			// gives 166 and 103*2.25=231.75 gives 231.
			assertEquals(new RectF(27, 220, 27 + 166, 220 + 231), t.getCells().get(0).getFrame());
			// The angle is taken as given and is not scaled.
			assertEquals(-6, t.getCells().get(0).getAngle(), 0);
		} finally {
			instance.set(null, null);
		}
	}

	@Test
	public void backgroundAssetsAreListedWithFolderAndDecoded() throws Exception {
		BackgroundLoader loader = BackgroundLoader.getInstance();
		List<String> names = loader.getAssets(ctx, "background/package1");
		// package1 holds four images, and each name comes back with its folder prefix.
		assertEquals(4, names.size());
		assertTrue(names.contains("background/package1/1.png"));
		Bitmap tile = loader.getBitmapFromAsset(ctx, names.get(0));
		assertTrue(tile.getWidth() > 0 && tile.getHeight() > 0);
		// A missing asset gives null rather than an exception.
		assertNull(loader.getBitmapFromAsset(ctx, "background/none.png"));
	}
}
