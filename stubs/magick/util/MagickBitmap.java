// Small pure-Java stand-in for the ImageMagick Java binding's MagickBitmap: copies pixels between
// an Android Bitmap and a MagickImage.
package magick.util;

import android.graphics.Bitmap;

import magick.MagickException;
import magick.MagickImage;

public class MagickBitmap {
	public static MagickImage fromBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		return new MagickImage(w, h, argb);
	}

	public static Bitmap ToBitmap(MagickImage image) throws MagickException {
		return Bitmap.createBitmap(image.getPixels(), image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
	}
}
