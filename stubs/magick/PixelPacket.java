// Small pure-Java stand-in for the ImageMagick Java binding's PixelPacket: one colour with 16-bit
// channels (0..65535); opacity 0 is opaque, 65535 fully transparent.
package magick;

public class PixelPacket {
	final int red, green, blue, opacity;

	public PixelPacket(int red, int green, int blue, int opacity) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.opacity = opacity;
	}
}
