// Small pure-Java stand-in for the ImageMagick Java binding's MagickException: the checked
// exception its image operations throw.
package magick;

public class MagickException extends Exception {
	public MagickException(String message) {
		super(message);
	}
}
