/*
 * Starts the app as a runnable test and also supplies shared media store setup. registerMediaStore
 * installs MediaStoreProvider under the "media" authority and, given a folder, inserts one image
 * row per JPEG or PNG found by walking that folder recursively. AppTestBase and GridEditorJobsTest
 * reuse registerMediaStore and addImages. start reads the photos property, sets up HomeActivity
 * and draws its window into a PNG.
 */
package com.pelvara.instaframe4u;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, with Robolectric as its host: the media store stand-in is
 * registered and filled from the image files under -Dphotos=DIR (none given: an empty store), the
 * launcher activity is created, and a PNG of its window is written to target/screens/home.png.
 * Run it with: mvn -B test -Dtest=StartApp -Dphotos=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws IOException {
		String photos = System.getProperty("photos");
		// A missing or empty property gives null, so the provider is registered with no rows.
		registerMediaStore(photos == null || photos.isEmpty() ? null : new File(photos));
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		File png = screenshot(home, "home");
		System.out.println("home screen: " + png.getAbsolutePath());
	}

	/** Registers the media store stand-in and adds every image file under dir as one row. */
	public static void registerMediaStore(File dir) {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		if (dir != null) {
			addImages(RuntimeEnvironment.getApplication(), dir);
		}
	}

	public static void addImages(Context context, File dir) {
		File[] files = dir.listFiles();
		// listFiles is null when dir is not a readable directory, so the recursion quietly stops
		// there.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Lower-cased so that ".JPG" and ".PNG" also count.
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				addImages(context, file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
				// DATE_TAKEN is copied from lastModified, which is why callers set the file time
				// before registering.
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
				context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Needs a laid-out decor view, which setup() provides; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory the tests run in.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
