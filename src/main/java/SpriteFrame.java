/*
 * A panel of type 3 that shows either a supplied Image or an ImageStore image, optionally one
 * packed sprite frame of it, at its bounds. A per-instance pixel copy in rgbData carries the
 * opacity: setOpacity rewrites its alpha bytes, and while rgbData exists drawFrame draws those
 * pixels instead of the stored image. paint clips to the bounds, decodes the frame's bit-packed
 * parts and hands each part to drawFrame. setOpacity and setFrame call refreshRegion so the
 * changed area repaints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame extends Panel {
	/**
	 * Zero-based frame of imageIndex, or -1 to draw the whole image.
	 */
	public short spriteIndex;
	/**
	 * Index into ImageStore, or -1 when the image field supplies the pixels.
	 */
	public short imageIndex = -1;
	public Image image;
	public int[] rgbData = null;
	/**
	 * -1 means no alpha is applied; any other value is written into the pixels' alpha byte, read
	 * as 0 to 255.
	 */
	public byte opacity = -1;

	public SpriteFrame(short x, short y, Image image, byte opacity, byte layer) {
		super(new Bounds(x, y, x + image.getWidth(), y + image.getHeight()));
		this.type = 3;
		this.layer = layer;
		this.imageIndex = -1;
		this.spriteIndex = -1;
		this.image = image;
		if (opacity != -1) {
			this.loadRgbData();
		}

		this.setOpacity(opacity);
	}

	/**
	 * frameId packs the ImageStore index in its low word and the frame number plus one in its high
	 * word, with 0 meaning the whole image. A high word of 3 selects frame 2 and resizes the
	 * bounds to that frame. Pixels are always copied here, so even with opacity -1 drawing goes
	 * through rgbData.
	 */
	public SpriteFrame(short x, short y, int frameId, byte opacity, byte layer) {
		super(new Bounds(x, y, x + ImageStore.getImageWidth(ImageStore.getLowWord(frameId)),
				y + ImageStore.getImageHeight(ImageStore.getLowWord(frameId))));
		this.type = 3;
		this.layer = layer;
		this.imageIndex = (short) ImageStore.getLowWord(frameId);
		this.spriteIndex = (short) ImageStore.getHighWord(frameId);
		if (this.spriteIndex == 0) {
			this.spriteIndex = -1;
		} else {
			--this.spriteIndex;
			this.bounds.setSize(ImageStore.getFrameWidth(this.imageIndex, this.spriteIndex), ImageStore.getFrameHeight(this.imageIndex, this.spriteIndex));
		}

		this.loadRgbData();
		this.setOpacity(opacity);
	}

	/**
	 * Keeps no pixel copy, so drawing uses drawRegion on the stored image until an opacity is set.
	 */
	public SpriteFrame(short x, short y, int frameId, byte layer) {
		super(new Bounds(x, y, x + ImageStore.getImageWidth(ImageStore.getLowWord(frameId)),
				y + ImageStore.getImageHeight(ImageStore.getLowWord(frameId))));
		this.type = 3;
		this.layer = layer;
		this.imageIndex = (short) ImageStore.getLowWord(frameId);
		this.spriteIndex = (short) ImageStore.getHighWord(frameId);
		if (this.spriteIndex == 0) {
			this.spriteIndex = -1;
		} else {
			--this.spriteIndex;
			this.bounds.setSize(ImageStore.getFrameWidth(this.imageIndex, this.spriteIndex), ImageStore.getFrameHeight(this.imageIndex, this.spriteIndex));
		}

		this.opacity = -1;
	}

	public final void setOpacity(byte opacity) {
		if (this.opacity == opacity) {
			return;
		}
		if (this.rgbData == null && opacity != -1) {
			this.loadRgbData();
		}

		this.opacity = opacity;
		if (opacity == -1 && this.rgbData != null) {
			this.rgbData = null;
			this.refreshRegion((byte) 50);
		} else {
			// magenta pixels are the transparency key and keep their alpha
			for (int i = 0; i < this.rgbData.length; ++i) {
				if (this.rgbData[i] != 0xFF00FF) {
					// The old alpha is cleared first, so repeated calls replace it rather than
					// compound it. Opacity -56 becomes 200, which is alpha 0xC8.
					this.rgbData[i] = this.rgbData[i] & 0xFFFFFF | (opacity & 255) << 24;
				}
			}

			this.refreshRegion((byte) 50);
		}
	}

	/**
	 * Store images are copied from imageAux so that alpha changes stay with this instance. Opacity
	 * is reset to -1 so the next setOpacity is not skipped as unchanged.
	 */
	private final void loadRgbData() {
		if (this.imageIndex > -1) {
			this.rgbData = new int[ImageStore.imageAux[this.imageIndex].length];
			System.arraycopy(ImageStore.imageAux[this.imageIndex], 0, this.rgbData, 0, this.rgbData.length);
		} else {
			this.rgbData = new int[this.image.getWidth() * this.image.getHeight()];
			this.image.getRGB(this.rgbData, 0, this.image.getWidth(), 0, 0, this.image.getWidth(),this.image.getHeight());
		}

		this.opacity = -1;
	}

	public final void onKey(byte value) {
	}

	/**
	 * Unlike the constructors' frameId, spriteIndex here is already zero-based. Dropping the pixel
	 * copy returns drawing to the stored image. The region is refreshed before and after resizing
	 * so that both the old and the new area repaint.
	 */
	public final void setFrame(short imageIndex, short spriteIndex) {
		if (this.imageIndex == imageIndex && this.spriteIndex == spriteIndex) {
			return;
		}

		this.imageIndex = imageIndex;
		this.spriteIndex = spriteIndex;
		this.opacity = -1;
		this.rgbData = null;
		this.refreshRegion((byte) 50);
		if (this.spriteIndex != -1) {
			this.bounds.setSize(ImageStore.getFrameWidth(this.imageIndex, this.spriteIndex), ImageStore.getFrameHeight(this.imageIndex, this.spriteIndex));
		} else {
			this.bounds.setSize(ImageStore.getImageWidth(this.imageIndex), ImageStore.getImageHeight(this.imageIndex));
		}

		this.refreshRegion((byte) 50);
	}

	public final void paint(Graphics graphics, Bounds clip) {
		if (clip == null) {
			graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width(), this.bounds.height());
		} else {
			graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width(), this.bounds.height());
			graphics.clipRect(clip.x, clip.y, clip.width(), clip.height());
		}

		if (this.spriteIndex == -1) {
			this.drawFrame(graphics, this.bounds.x, this.bounds.y, 0);
		} else {
			byte[] data;
			// The first byte holds the part count, and parts start after a 32-bit header. Each
			// part takes 64 bits: six 10-bit fields and a 4-bit transform.
			int partCount = (data = ImageStore.imageFrameInfo[this.imageIndex][this.spriteIndex])[0];
			int bitOffset = 32;
			Bounds savedClip = new Bounds(graphics);

			// each part: source rectangle, destination offset and a 4-bit transform
			for (int part = 0; part < partCount; ++part) {
				int srcLeft = BitReader.readBits(10, data, bitOffset);
				int srcTop = BitReader.readBits(10, data, bitOffset += 10);
				int srcRight = BitReader.readBits(10, data, bitOffset += 10);
				int srcBottom = BitReader.readBits(10, data, bitOffset += 10);
				int destX = BitReader.readBits(10, data, bitOffset += 10);
				int destY = BitReader.readBits(10, data, bitOffset += 10);
				int transform = BitReader.readBits(4, data, bitOffset += 10);
				bitOffset += 4;
				// Restoring the sprite's clip for each part keeps one part's clip from narrowing
				// the next. Source edges are inclusive, so srcLeft 4 and srcRight 11 give a width
				// of 8.
				savedClip.applyClip(graphics);
				graphics.clipRect(this.bounds.x + destX, this.bounds.y + destY, srcRight - srcLeft + 1, srcBottom - srcTop + 1);
				switch (ImageStore.mapType(transform)) {
				case 0:
					// The whole image is offset so the source rectangle lands on the destination:
					// srcLeft 20 at destX 5 draws the image at bounds.x - 15.
					this.drawFrame(graphics, this.bounds.x + destX - srcLeft, this.bounds.y + destY - srcTop, transform);
					break;
				case 1:
					// When mirrored, the offset is the distance from the rectangle's far edge to
					// the image edge. With image height 64, srcTop 10 and srcBottom 19, that is 64
					// - 10 - 10 = 44.
					destY = this.bounds.y + destY - (ImageStore.getImageHeight(this.imageIndex) - srcTop - (srcBottom - srcTop + 1));
					this.drawFrame(graphics, this.bounds.x + destX - srcLeft, destY, transform);
					break;
				case 2:
					destX = this.bounds.x + destX - (ImageStore.getImageWidth(this.imageIndex) - srcLeft - (srcRight - srcLeft + 1));
					this.drawFrame(graphics, destX, this.bounds.y + destY - srcTop, transform);
					break;
				case 3:
					destY = this.bounds.y + destY - (ImageStore.getImageHeight(this.imageIndex) - srcTop - (srcBottom - srcTop + 1));
					destX = this.bounds.x + destX - (ImageStore.getImageWidth(this.imageIndex) - srcLeft - (srcRight - srcLeft + 1));
					this.drawFrame(graphics, destX, destY, transform);
					break;
				default:
					this.drawFrame(graphics, this.bounds.x + destX - srcLeft, this.bounds.y + destY - srcTop, transform);
				}
			}
		}
	}

	private final void drawFrame(Graphics graphics, int x, int y, int transform) {
		// Nothing to draw when the part's clip is empty.
		if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
			return;
		}
		if (this.rgbData == null) {
			if (this.image == null) {
				graphics.drawRegion(ImageStore.images[this.imageIndex],
						0,
						0,
						ImageStore.getImageWidth(this.imageIndex),
						ImageStore.getImageHeight(this.imageIndex),
						ImageStore.mapType(transform),
						x,
						y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				graphics.drawRegion(this.image,
						0,
						0,
						this.image.getWidth(),
						this.image.getHeight(),
						ImageStore.mapType(transform),
						x,
						y,
						Graphics.LEFT | Graphics.TOP);
			}
		} else {
			// With opacity 0 nothing is drawn, since every rewritten pixel has alpha 0.
			if (this.opacity != 0) {
				if (ImageStore.mapType(transform) != 0) {
					// drawRGB takes no transform, so a flipped part is drawn from an image of the pixels.
					graphics.drawRegion(Image.createRGBImage(this.rgbData, ImageStore.getImageWidth(this.imageIndex), ImageStore.getImageHeight(this.imageIndex), true),
							0, 0, ImageStore.getImageWidth(this.imageIndex), ImageStore.getImageHeight(this.imageIndex), ImageStore.mapType(transform), x, y, Graphics.LEFT | Graphics.TOP);
				} else if (this.imageIndex > -1) {
					// The scan length equals the image width because rgbData holds whole rows of
					// the image.
					graphics.drawRGB(this.rgbData,
							0,
							ImageStore.getImageWidth(this.imageIndex),
							x,
							y,
							ImageStore.getImageWidth(this.imageIndex),
							ImageStore.getImageHeight(this.imageIndex),
							true);
				} else {
					graphics.drawRGB(this.rgbData,
							0,
							this.image.getWidth(),
							x,
							y,
							this.image.getWidth(),
							this.image.getHeight(),
							true);
				}

				return;
			}
		}
	}

	public final String toString() {
		return "adr: " + this.hashCode() + "; type: " + this.getClass() + "; img: " + this.imageIndex
				+ "; sprite: " + this.spriteIndex + "; opacity: " + this.opacity + "; rgbData: " + this.rgbData
				+ "; bounds: " + this.bounds;
	}
}
