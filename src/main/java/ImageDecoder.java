import javax.microedition.lcdui.Image;

/**
 * Decodes one gfx.res chunk: u8 flags (bit 0 keeps RGB data for the engine), u16 little-endian
 * frame-info length, the frame info, then the PNG bytes. The results of the last decode stay
 * until release.
 */
public final class ImageDecoder {
	private static int[] auxData;
	private static byte[] frameInfo;
	private static byte[] rgbData;

	public static final Image decode(byte[] data, int offset, int alphaBits, boolean keepPixels) {
		// Cleared first, so the getters return only what this decode produced; frame info stays
		// null when its length is 0.
		release();
		int flags = data[offset] & 255;
		// Little-endian: the bytes 0x10 0x02 give a length of 0x0210, which is 528.
		int infoLength = (data[offset + 1] & 255) | ((data[offset + 2] & 255) << 8);
		int png = offset + 3 + infoLength;
		if (infoLength > 0) {
			frameInfo = new byte[infoLength];
			System.arraycopy(data, offset + 3, frameInfo, 0, infoLength);
		}
		// The PNG runs from after the frame info to the end of data.
		Image image = Image.createImage(data, png, data.length - png);
		if (keepPixels || (flags & 1) != 0) {
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			if ((flags & 1) != 0) {
				// Three bytes per pixel, with alpha dropped. It is taken before transparent pixels
				// are rewritten, so it keeps their colours.
				rgbData = new byte[3 * pixels.length];
				for (int i = 0; i < pixels.length; i++) {
					rgbData[3 * i] = (byte) (pixels[i] >> 16);
					rgbData[3 * i + 1] = (byte) (pixels[i] >> 8);
					rgbData[3 * i + 2] = (byte) pixels[i];
				}
			}
			if (keepPixels) {
				// A fully transparent pixel becomes the key that setOpacity leaves alone.
				for (int i = 0; i < pixels.length; i++) {
					// With alphaBits below 8, every other pixel becomes fully opaque.
					if ((pixels[i] >>> 24) == 0)
						pixels[i] = 0x00FF00FF;
					else if (alphaBits < 8)
						pixels[i] |= 0xFF000000;
				}
				auxData = pixels;
			}
		}
		return image;
	}

	public static final int[] getAuxData() {
		return auxData;
	}

	public static final byte[] getFrameInfo() {
		return frameInfo;
	}

	public static final byte[] getRgbData() {
		return rgbData;
	}

	public static final void release() {
		auxData = null;
		frameInfo = null;
		rgbData = null;
	}
}
