// Small pure-Java stand-in for the ImageMagick Java binding's MagickImage: an ARGB pixel buffer
// with the image operations the photo effects use. Operations on a destroyed image throw.
package magick;

public class MagickImage {
	private final int width, height;
	private int[] pixels;
	private PixelPacket background;

	public MagickImage(int width, int height, int[] argb) {
		this.width = width;
		this.height = height;
		this.pixels = argb;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] getPixels() throws MagickException {
		if (pixels == null) throw new MagickException("image destroyed");
		return pixels;
	}

	/** A copy; columns or rows 0 keep that side, otherwise the top-left part is copied. */
	public MagickImage cloneImage(int columns, int rows, boolean exact) throws MagickException {
		int[] p = getPixels();
		int w = columns == 0 ? width : columns, h = rows == 0 ? height : rows;
		int[] c = new int[w * h];
		for (int y = 0; y < Math.min(h, height); y++)
			System.arraycopy(p, y * width, c, y * w, Math.min(w, width));
		return new MagickImage(w, h, c);
	}

	/** Colorspace 2 turns the image to gray; each channel is then cut to numberColors levels. */
	public void quantizeImage(QuantizeInfo info) throws MagickException {
		int[] p = getPixels();
		// Levels are cut per channel rather than into a palette: numberColors 4 gives n = 3, so
		// 100 becomes round(100 * 3 / 255) = 1, then 1 * 85 = 85, and up to 64 colours can remain,
		// where ImageMagick keeps at most numberColors in all; treeDepth is not read.
		int n = info.numberColors - 1;
		for (int i = 0; i < p.length; i++) {
			int r = (p[i] >> 16) & 255, g = (p[i] >> 8) & 255, b = p[i] & 255;
			if (info.colorspace == 2) r = g = b = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
			if (n < 255) {
				r = (int) Math.round(Math.round(r * n / 255.0) * 255.0 / n);
				g = (int) Math.round(Math.round(g * n / 255.0) * 255.0 / n);
				b = (int) Math.round(Math.round(b * n / 255.0) * 255.0 / n);
			}
			p[i] = (p[i] & 0xff000000) | (r << 16) | (g << 8) | b;
		}
	}

	/** Relief: a gaussian-weighted diagonal derivative around mid gray, lit from the top left. */
	public MagickImage embossImage(double radius, double sigma) throws MagickException {
		int[] p = getPixels(), out = new int[p.length];
		int r = kernelRadius(radius, sigma), side = 2 * r + 1;
		float[] k = new float[side * side];
		float positive = 0;
		for (int v = -r; v <= r; v++)
			for (int u = -r; u <= r; u++) {
				float w = (float) ((u + v) * Math.exp(-(u * u + v * v) / (2 * sigma * sigma)));
				k[(v + r) * side + u + r] = w;
				if (w > 0) positive += w;
			}
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				float sr = 0, sg = 0, sb = 0;
				for (int v = -r; v <= r; v++)
					for (int u = -r; u <= r; u++) {
						float w = k[(v + r) * side + u + r];
						int q = p[clamp(y + v, height) * width + clamp(x + u, width)];
						sr += w * ((q >> 16) & 255);
						sg += w * ((q >> 8) & 255);
						sb += w * (q & 255);
					}
				int i = y * width + x;
				out[i] = (p[i] & 0xff000000) | (channel(128 + sr / positive) << 16)
						| (channel(128 + sg / positive) << 8) | channel(128 + sb / positive);
			}
		return new MagickImage(width, height, out);
	}

	/** Inverts the colours; with grayscale not 0 only the gray pixels. */
	public void negateImage(int grayscale) throws MagickException {
		int[] p = getPixels();
		for (int i = 0; i < p.length; i++) {
			int r = (p[i] >> 16) & 255, g = (p[i] >> 8) & 255, b = p[i] & 255;
			if (grayscale == 0 || (r == g && g == b)) p[i] ^= 0x00ffffff;
		}
	}

	/** Gaussian blur, a horizontal then a vertical pass; radius 0 takes 3 sigma. */
	public MagickImage blurImage(double radius, double sigma) throws MagickException {
		int r = kernelRadius(radius, sigma);
		float[] k = new float[2 * r + 1];
		float sum = 0;
		for (int i = -r; i <= r; i++) sum += k[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
		for (int i = 0; i < k.length; i++) k[i] /= sum;
		return new MagickImage(width, height, blurPass(blurPass(getPixels(), k, 1, width), k, width, height));
	}

	private int[] blurPass(int[] src, float[] k, int step, int length) {
		int r = k.length / 2;
		int[] out = new int[src.length];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int i = y * width + x, pos = step == 1 ? x : y;
				float a = 0, rr = 0, g = 0, b = 0;
				for (int j = -r; j <= r; j++) {
					int q = src[i + (clamp(pos + j, length) - pos) * step];
					float w = k[j + r];
					a += w * (q >>> 24);
					rr += w * ((q >> 16) & 255);
					g += w * ((q >> 8) & 255);
					b += w * (q & 255);
				}
				out[i] = (channel(a) << 24) | (channel(rr) << 16) | (channel(g) << 8) | channel(b);
			}
		return out;
	}

	/** Stretches the colours away from mid gray when sharpen, pulls them towards it when not. */
	public void contrastImage(boolean sharpen) throws MagickException {
		int[] p = getPixels();
		// A straight factor around 128, so 200 becomes 128 + 72 * 1.25 = 218 when sharpening,
		// rather than ImageMagick's curved contrast.
		float f = sharpen ? 1.25f : 0.8f;
		for (int i = 0; i < p.length; i++) {
			int c = p[i] & 0xff000000;
			for (int sh = 16; sh >= 0; sh -= 8)
				c |= channel(128 + (((p[i] >> sh) & 255) - 128) * f) << sh;
			p[i] = c;
		}
	}

	/** Draws src over this image at (x, y) with operator 9 colour dodge, 38 multiply or 45 screen. */
	public void compositeImage(int operator, MagickImage src, int x, int y) throws MagickException {
		// Only these three operators are drawn, where ImageMagick composites with its whole
		// operator set; any other throws MagickException.
		if (operator != 9 && operator != 38 && operator != 45)
			throw new MagickException("composite operator " + operator + " not supported");
		int[] d = getPixels(), s = src.getPixels();
		for (int sy = Math.max(0, -y); sy < src.height && sy + y < height; sy++)
			for (int sx = Math.max(0, -x); sx < src.width && sx + x < width; sx++) {
				int i = (sy + y) * width + sx + x, sp = s[sy * src.width + sx], dp = d[i];
				float sa = (sp >>> 24) / 255f, da = (dp >>> 24) / 255f, oa = sa + da - sa * da;
				if (oa == 0) continue;
				int c = channel(oa * 255) << 24;
				for (int sh = 16; sh >= 0; sh -= 8) {
					float sc = ((sp >> sh) & 255) / 255f, dc = ((dp >> sh) & 255) / 255f, f;
					if (operator == 38) f = sc * dc;
					else if (operator == 45) f = sc + dc - sc * dc;
					else f = dc == 0 ? 0 : sc >= 1 ? 1 : Math.min(1, dc / (1 - sc));
					c |= channel((sa * da * f + sa * (1 - da) * sc + da * (1 - sa) * dc) / oa * 255) << sh;
				}
				d[i] = c;
			}
	}

	public void setBackgroundColor(PixelPacket color) throws MagickException {
		getPixels();
		background = color;
	}

	/** Pixels of exactly that colour get the given opacity (65535 fully transparent). */
	public void transparentImage(PixelPacket color, int opacity) throws MagickException {
		int[] p = getPixels();
		int rgb = (to8(color.red) << 16) | (to8(color.green) << 8) | to8(color.blue);
		int alpha = (255 - to8(opacity)) << 24;
		for (int i = 0; i < p.length; i++)
			if ((p[i] & 0xffffff) == rgb) p[i] = alpha | rgb;
	}

	/** "brightness,saturation,hue" in percent, 100 unchanged; hue 0 or 200 turns it half round. */
	public void modulateImage(String modulate) throws MagickException {
		int[] p = getPixels();
		String[] f = modulate.split(",");
		double[] m = new double[] {1, 1, 1};
		for (int j = 0; j < Math.min(3, f.length); j++) m[j] = Double.parseDouble(f[j].trim()) / 100;
		for (int i = 0; i < p.length; i++) {
			double r = ((p[i] >> 16) & 255) / 255.0, g = ((p[i] >> 8) & 255) / 255.0, b = (p[i] & 255) / 255.0;
			double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
			double l = (max + min) / 2, s = d == 0 ? 0 : d / (1 - Math.abs(2 * l - 1));
			double h = d == 0 ? 0 : max == r ? (g - b) / d : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
			h = ((h / 6 + (m[2] - 1) / 2) % 1 + 1) % 1;
			l = Math.min(1, l * m[0]);
			s = Math.min(1, s * m[1]);
			double a = s * Math.min(l, 1 - l);
			int c = p[i] & 0xff000000;
			for (int sh = 16; sh >= 0; sh -= 8) {
				double t = ((sh == 16 ? 0 : sh == 8 ? 8 : 4) + h * 12) % 12;
				c |= channel((float) ((l - a * Math.max(-1, Math.min(Math.min(t - 3, 9 - t), 1))) * 255)) << sh;
			}
			p[i] = c;
		}
	}

	public void destroyImages() {
		pixels = null;
	}

	private static int kernelRadius(double radius, double sigma) {
		return radius > 0 ? (int) Math.ceil(radius) : Math.max(1, (int) Math.ceil(3 * sigma));
	}

	private static int clamp(int v, int size) {
		return v < 0 ? 0 : v >= size ? size - 1 : v;
	}

	private static int channel(float v) {
		return v <= 0 ? 0 : v >= 255 ? 255 : Math.round(v);
	}

	private static int to8(int v16) {
		return (v16 + 128) / 257;
	}
}
