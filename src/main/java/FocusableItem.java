/*
 * A panel that shows either an image (whole, or one frame built from packed parts) or a block of
 * text whose font can change with focus. The image is drawn only while the item is focused. Items
 * are chained through leftItem and rightItem: setFocused binds the arrow keys chosen by navMask,
 * and onKey moves focus by unfocusing this item and then focusing its neighbour. Text is split
 * into lines in charOffsets by Engine.layoutText, updateBounds sets the height from the line
 * count, and paint clips to the bounds before drawing parts and lines.
 */
import javax.microedition.lcdui.Graphics;

final public class FocusableItem extends Panel {

    /**
     * -1 means no image; the text constructor always sets it so.
     */
    public short imageId = -1;
    /**
     * -1 draws the whole image; any other value indexes a frame in
     * ImageStore.imageFrameInfo[imageId].
     */
    public short spriteIndex;
    public byte[] text;
    /**
     * Line i spans bytes charOffsets[i] up to charOffsets[i + 1], so n lines give n + 1 entries.
     */
    public int[] charOffsets;
    /**
     * A negative font index means no text is drawn in that focus state.
     */
    public byte normalFont;
    public byte focusFont;
    public boolean focused;
    public boolean truncate = false;
    /**
     * 1 centres each line and 2 right-aligns it; any other value draws lines at the left edge.
     */
    public byte alignment;
    public FocusableItem leftItem;
    public FocusableItem rightItem;
    /**
     * When both bits are set, only the vertical arrow indicators are shown, though both key pairs
     * are bound.
     */
    public byte navMask;
    /**
     * Count of text bytes drawn before the three dots when truncate is set; computed by setText.
     */
    public int truncatedLength;

    /**
     * imageIdSpriteId packs the image id in its low word and the frame number plus one in its high
     * word, so a high word of 0 selects the whole image and a high word of 3 gives spriteIndex 2;
     * the bounds start at the full image size.
     */
    public FocusableItem(short x, short y, int imageIdSpriteId, byte layer) {
        super(new Bounds(x, y, x + ImageStore.getImageWidth(ImageStore.getLowWord(imageIdSpriteId)), y
                + ImageStore.getImageHeight(ImageStore.getLowWord(imageIdSpriteId))));
        type = 2;
        this.layer = layer;
        imageId = (short) ImageStore.getLowWord(imageIdSpriteId);
        spriteIndex = (short) ImageStore.getHighWord(imageIdSpriteId);
        if (spriteIndex == 0) {
            spriteIndex = -1;
        } else {
            spriteIndex--;
            // The bounds take the part's size.
            bounds.setSize(ImageStore.getFrameWidth(imageId, spriteIndex),
                    ImageStore.getFrameHeight(imageId, spriteIndex));
        }
        focused = false;
    }

    /**
     * textId -1 leaves text null, so no layout runs and paint draws no text until a setText call.
     */
    public FocusableItem(short x, short y, short w, short h, int textId,
            byte normalFont, byte focusFont, byte layer, boolean truncate) {
        super(new Bounds(x, y, x + w, y + h));
        type = 2;
        this.layer = layer;
        imageId = -1;
        spriteIndex = -1;
        focused = false;
        this.normalFont = normalFont;
        this.focusFont = focusFont;
        this.truncate = truncate;
        if (textId != -1) {
            setText(textId);
        }
    }

    /**
     * The text is laid out again only when the two fonts differ, so that the line breaks match the
     * font that paint will use for the new state.
     */
    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (text != null && normalFont != focusFont) {
            if (focused && focusFont >= 0) {
                charOffsets = Engine.layoutText(text, bounds.width(), focusFont);
            } else if (!focused && normalFont >= 0) {
                charOffsets = Engine.layoutText(text, bounds.width(),
                        normalFont);
            }
        }
        // A focused item that is partly clipped scrolls the world until it is in view.
        if (this.focused && isClipped()) {
            // If the top is 10 pixels above the clip top, the world moves down by 10; the top edge
            // is checked first, so an item taller than the clip is aligned by its top.
            if (bounds.y < clipRect.y) {
                World.translate(0, clipRect.y - bounds.y);
            } else if (bounds.bottom > clipRect.bottom) {
                World.translate(0, clipRect.bottom - bounds.bottom);
            }
        }
        // navMask bit 2 uses keys 12/13, bit 1 uses keys 14/15
        if (this.focused) {
            // isClipped is checked again after any scroll; arrows are shown only for a fully
            // visible item, each one only where a neighbour exists.
            if (!isClipped()) {
                if ((navMask & 2) != 0) {
                    World.setVerticalArrows(leftItem != null, rightItem != null);
                } else if ((navMask & 1) != 0) {
                    World.setHorizontalArrows(leftItem != null, rightItem != null);
                }
            }
            if ((navMask & 2) != 0) {
                Engine.bindKey(this, (byte) 12);
                Engine.bindKey(this, (byte) 13);
            }
            if ((navMask & 1) != 0) {
                Engine.bindKey(this, (byte) 14);
                Engine.bindKey(this, (byte) 15);
            }
        } else {
            // Unbinding matches the binding above, so an unfocused item stops receiving these
            // keys.
            if ((navMask & 2) != 0) {
                Engine.unbindKey(this, (byte) 12);
                Engine.unbindKey(this, (byte) 13);
            }
            if ((navMask & 1) != 0) {
                Engine.unbindKey(this, (byte) 14);
                Engine.unbindKey(this, (byte) 15);
            }
        }
        // Repaints so the new font or image state shows.
        refreshRegion((byte) 50);
    }

    /**
     * Requires charOffsets to have been set by setText.
     */
    public final int getLength() {
        return charOffsets.length - 1;
    }

    /**
     * The height comes from the taller of the usable fonts, so the box fits the text in either
     * focus state; repainting before and after the change refreshes both the old and the new area.
     * Example: 3 lines at line height 12 put the bottom 36 below y.
     */
    public final void updateBounds() {
        refreshRegion((byte) 50);
        byte font;
        // A negative font marks that state as unused, so the other font is taken.
        if (focusFont < 0) {
            font = normalFont;
        } else if (normalFont < 0) {
            font = focusFont;
        } else {
            if (Engine.lineHeight(focusFont) > Engine.lineHeight(normalFont)) {
                font = focusFont;
            } else {
                font = normalFont;
            }
        }
        // A truncated item always shows exactly one line.
        if (truncate) {
            bounds.bottom = bounds.y + Engine.lineHeight(font);
        } else {
            bounds.bottom = bounds.y + getLength() * Engine.lineHeight(font);
        }
        refreshRegion((byte) 50);
    }

    /**
     * Loads the text bytes from a resource and passes them to the shared setter.
     */
    public final void setText(int resId) {
        text = ImageStore.getBytes(resId);
        setText(text);
    }

    public final void setText(String value) {
        setText(value.getBytes());
    }

    /**
     * Truncation and layout use the font for the current focus state, falling back to whichever
     * font is non-negative.
     */
    public final void setText(byte[] text) {
        this.text = text;
        byte font;
        if (focusFont < 0) {
            font = normalFont;
        } else if (normalFont < 0) {
            font = focusFont;
        } else {
            font = focused ? focusFont : normalFont;
        }
        if (truncate) {
            truncatedLength = 0;
            // The loop finds how many bytes first reach the width (at most the whole text), then 4
            // are taken off, down to 0, to leave room for the three dots.
            while (truncatedLength < text.length && Engine.measureText(text, 0, truncatedLength, font)
                    < bounds.width()) {
                truncatedLength++;
            }
            // Example: if the text first reaches the width at 20 bytes, 16 are kept.
            truncatedLength = Math.max(truncatedLength - 4, 0);
        }
        // charOffsets is rebuilt in both modes before updateBounds resizes the box.
        charOffsets = Engine.layoutText(text, bounds.width(), font);
        updateBounds();
    }

    /**
     * Keys 14/15 and 12/13 both move to leftItem and rightItem respectively; with no neighbour in
     * that direction the key does nothing. This item is unfocused before the neighbour is focused,
     * so its keys are unbound before the neighbour binds the same ones.
     */
    public final void onKey(byte key) {
        switch (key) {
            case 15:
                if (rightItem != null) {
                    setFocused(false);
                    rightItem.setFocused(true);
                    return;
                }
                break;
            case 14:
                if (leftItem != null) {
                    setFocused(false);
                    leftItem.setFocused(true);
                    return;
                }
                break;
            case 12:
                if (leftItem != null) {
                    setFocused(false);
                    leftItem.setFocused(true);
                }
                break;
            case 13:
                if (rightItem != null) {
                    setFocused(false);
                    rightItem.setFocused(true);
                    return;
                }
                break;
        }
    }

    /**
     * Returns early when image and frame are unchanged, which avoids two repaints; spriteIndex -1
     * sizes the bounds to the whole image, any other value to that frame.
     */
    public final void setSprite(short imageId, short spriteIndex) {
        if (this.imageId == imageId && this.spriteIndex == spriteIndex) {
            return;
        }
        this.imageId = imageId;
        this.spriteIndex = spriteIndex;
        // The old area is repainted before the bounds change and the new area after.
        refreshRegion((byte) 50);
        if (this.spriteIndex != -1) {
            bounds.setSize(ImageStore.getFrameWidth(this.imageId, this.spriteIndex),
                    ImageStore.getFrameHeight(this.imageId, this.spriteIndex));
        } else {
            bounds.setSize(ImageStore.getImageWidth(this.imageId),
                    ImageStore.getImageHeight(this.imageId));
        }
        refreshRegion((byte) 50);
    }

    /**
     * The clip is the item's bounds, narrowed further by clip when one is passed.
     */
    public final void paint(Graphics g, Bounds clip) {
        if (clip == null) {
            g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
        } else {
            g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
            g.clipRect(clip.x, clip.y, clip.width(), clip.height());
        }
        if (focused && imageId != -1) {
            if (spriteIndex == -1) {
                drawSprite(g, bounds.x, bounds.y, 0);
            } else {
                // frameData[0] holds the part count; each part after the header takes 64 bits: six
                // 10-bit fields and a 4-bit transform.
                final byte[] frameData = ImageStore.imageFrameInfo[imageId][spriteIndex];
                final byte partCount = frameData[0];
                // packed parts start after a 32-bit header
                int bitOffset = 32;
                // Captures the item clip so each part starts from it, not from the previous part's
                // narrower clip.
                final Bounds clippingBounds = new Bounds(g);
                for (int i = 0; i < partCount; ++i) {
                    final int srcLeft = BitReader.readBits(10, frameData, bitOffset);
                    bitOffset += 10;
                    final int srcTop = BitReader.readBits(10, frameData, bitOffset);
                    bitOffset += 10;
                    final int srcRight = BitReader.readBits(10, frameData, bitOffset);
                    bitOffset += 10;
                    final int srcBottom = BitReader.readBits(10, frameData, bitOffset);
                    bitOffset += 10;
                    final int destX = BitReader.readBits(10, frameData, bitOffset);
                    bitOffset += 10;
                    final int destY = BitReader.readBits(10, frameData, bitOffset);
                    bitOffset += 10;
                    final int transform = BitReader.readBits(4, frameData, bitOffset);
                    bitOffset += 4;
                    clippingBounds.applyClip(g);
                    // Each part is clipped to its destination rectangle, and the whole image is
                    // drawn offset so only the source rectangle shows. Example: srcLeft 40 and
                    // destX 5 draw the image at bounds.x - 35, so source column 40 lands at
                    // bounds.x + 5.
                    g.clipRect(bounds.x + destX, bounds.y + destY, srcRight - srcLeft + 1,
                            srcBottom - srcTop + 1);
                    switch (ImageStore.mapType(transform)) {
                        case 0:
                            drawSprite(g, bounds.x + destX - srcLeft, bounds.y + destY - srcTop,
                                    transform);
                            break;
                        case 1: {
                            // For flipped transforms the draw position is mirrored, so the source
                            // rectangle still lands at destX, destY inside the clip.
                            final int drawY = bounds.y + destY - (ImageStore.getImageHeight(imageId) - srcTop - (srcBottom - srcTop + 1));
                            drawSprite(g, bounds.x + destX - srcLeft, drawY, transform);
                            break;
                        }
                        case 2:
                            // Horizontal mirroring: in an image 100 wide, source columns 10 to 29
                            // end up at columns 70 to 89, so the image is drawn 70 left of destX.
                            drawSprite(g, bounds.x + destX - (ImageStore.getImageWidth(imageId) - srcLeft - (srcRight - srcLeft + 1)),
                                    bounds.y + destY - srcTop, transform);
                            break;
                        case 3: {
                            final int drawY = bounds.y + destY - (ImageStore.getImageHeight(imageId) - srcTop - (srcBottom - srcTop + 1));
                            drawSprite(g, bounds.x + destX - (ImageStore.getImageWidth(imageId) - srcLeft - (srcRight - srcLeft + 1)),
                                    drawY, transform);
                            break;
                        }
                        default:
                            drawSprite(g, bounds.x + destX - srcLeft, bounds.y + destY - srcTop, transform);
                            break;
                    }
                }
            }
        }
        if (text != null) {
            if (!truncate) {
                byte font = -1;
                short yOffset = 0;
                short xOffset = 0;
                if (focused && focusFont >= 0) {
                    font = focusFont;
                } else if (!focused && normalFont >= 0) {
                    font = normalFont;
                    if (focusFont >= 0) {
                        // The shift is half of the normal font height minus the focus font height,
                        // since subtraction binds before the shift; heights 14 and 10 give 2,
                        // heights 10 and 14 give -2.
                        yOffset = xOffset = (short) (Engine.fontHeights[normalFont]
                                - Engine.fontHeights[focusFont] >> 1);
                    }
                }
                // No text is drawn when the current state's font is negative.
                if (font >= 0) {
                    for (int i = 0; i < getLength(); i++) {
                        short lineX = xOffset;
                        if (alignment == 1) {
                            // Half the spare width: a 60-wide line in a 100-wide box adds 20.
                            lineX += bounds.width()
                                    - Engine.measureText(text, charOffsets[i],
                                    charOffsets[i + 1], font) >> 1;
                        } else if (alignment == 2) {
                            lineX += bounds.width()
                                    - Engine.measureText(text, charOffsets[i],
                                    charOffsets[i + 1], font);
                        }
                        Engine.drawText(text, charOffsets[i], charOffsets[i + 1],
                                bounds.x + lineX, bounds.y + yOffset + Engine.lineHeight(font) * i, g, font);
                    }
                }
            } else {
                // The kept prefix plus three dots is rebuilt as bytes on each paint, using the
                // platform default charset.
                final byte[] newText = new String(text,
                        0, truncatedLength)
                        .concat("...").getBytes();
                if (focused && focusFont >= 0) {
                    Engine.drawText(newText, bounds.x, bounds.y, g, focusFont);
                } else if (!focused && normalFont >= 0) {
                    short offset = 0;
                    if (normalFont >= 0 && focusFont >= 0) {
                        offset = (short) (Engine.fontHeights[normalFont]
                                - Engine.fontHeights[focusFont] >> 1);
                    }
                    Engine.drawText(newText, bounds.x + offset,
                            bounds.y + offset, g, normalFont);
                }
            }
        }
    }

    /**
     * Draws the whole image with the mapped transform, anchored at its top-left; the clip set by
     * paint limits it to one part.
     */
    private final void drawSprite(Graphics g, int x, int y, int transformIndex) {
        g.drawRegion(ImageStore.images[imageId], 0, 0, ImageStore.getImageWidth(imageId),
                ImageStore.getImageHeight(imageId), ImageStore.mapType(transformIndex), x,
                y, Graphics.LEFT | Graphics.TOP);
    }

    public final String toString() {
        return "adr: " + hashCode() + "; type: " + getClass() + "; img: "
                + imageId + "; sprite: " + spriteIndex + "; isFocused: "
                + focused + "; bounds: " + bounds;
    }
} // class FocusableItem
