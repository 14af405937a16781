// Stands in for droid-fu's WebImageView: an ImageView whose url is "<file path>,<media id>" and
// which loads a small thumbnail of that file off the UI thread.
package com.github.droidfu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WebImageView extends ImageView {
	private static final int THUMBNAIL_SIZE = 150;

	private String imageUrl;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebImageView(Context context, String imageUrl, boolean autoLoad) {
		super(context);
		this.imageUrl = imageUrl;
		if (autoLoad) {
			loadImage();
		}
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void reset() {
		setImageDrawable(null);
	}

	public void loadImage() {
		final String url = imageUrl;
		// Everything before the last comma is read as a local file, where droid-fu's WebImageView
		// downloads its url over the network.
		final String path = url.substring(0, url.lastIndexOf(','));
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
					sample *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
				final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				// The main looper's handler delivers it whether or not this view is attached.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A recycled view may have been given another url meanwhile.
						if (url.equals(imageUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
