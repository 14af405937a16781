// Small pure-Java stand-in for the ImageMagick Java binding's QuantizeInfo: the settings of
// MagickImage.quantizeImage (colorspace 2 is gray).
package magick;

public class QuantizeInfo {
	int colorspace, numberColors = 256, treeDepth;

	public void setColorspace(int colorspace) {
		this.colorspace = colorspace;
	}

	public void setNumberColors(int numberColors) {
		this.numberColors = numberColors;
	}

	public void setTreeDepth(int treeDepth) {
		// quantizeImage ignores it, unlike ImageMagick.
		this.treeDepth = treeDepth;
	}
}
