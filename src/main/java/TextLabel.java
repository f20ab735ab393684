/*
 * A panel that draws wrapped text split into line offsets by Engine.layoutText and moved
 * vertically by scrollOffset. The mode decides what happens to text taller than the box: it is
 * scrolled three lines at a time by keys 12/13, the box grows to fit, or engine timers move it,
 * with their ticks arriving through onKey as keys 80 and 81. Each text or mode change goes through
 * updateScroll, which drops all key and timer bindings, sets up only those the mode needs, and
 * then updates the arrow indicators. paint draws only the lines that can fall inside the box.
 */
import javax.microedition.lcdui.Graphics;

final public class TextLabel extends Panel {

    public byte[] text;
    public byte alignment;
    public byte font;
    /**
     * Pixel offset added to every line; negative values move the text up. In manual mode, with
     * overflowing text, it stays between bounds.height() minus the text height and 0.
     */
    public short scrollOffset;
    // 0 manual, 1 bounds fit the text, 2 pause then scroll and wrap, 3/4 roll the text up/down
    private byte mode;
    /**
     * Tick period of the timer used in modes 3 and 4; set by configure.
     */
    private short delay;
    private int timerId = -1;
    /**
     * Pixels moved per tick in modes 3 and 4.
     */
    private byte step;
    /**
     * For modes 3/4: 0 ends the roll at offset 0, 1 ends it with the last line at the bottom, 2
     * ends it once the text has left the box.
     */
    private int direction;
    /**
     * Mode restored by resetToDefault when a roll finishes.
     */
    private byte defaultMode;
    /**
     * Mode-2 cycle: 0 scrolls to the end, 1 scrolls the text off the top while a wrapped copy
     * follows, 2 brings the copy up to offset 0.
     */
    private byte phase;
    private int[] charOffsets;

    /**
     * text is a resource id; -1 leaves the label without text, which paint reports and skips.
     */
    public TextLabel(short x, short y, short w, short h, int text, byte font,
            byte alignment, byte layer) {
        super(new Bounds(x, y, x + w, y + h));
        type = 5;
        mode = 0;
        this.font = font;
        this.alignment = alignment;
        if (text != -1) {
            setText(text);
        }
        this.layer = layer;
    }

    public final void setText(int resId) {
        applyText(ImageStore.getBytes(resId), resId);
    }

    public final void setText(String value) {
        applyText(value.getBytes(), -1);
    }

    public final void setText(byte[] text) {
        applyText(text, -1);
    }

    /**
     * Laying the text out again resets scrollOffset to 0, and updateScroll then rebuilds bounds
     * and bindings for the new length.
     */
    private final void applyText(byte[] text, int resId) {
        this.text = text;
        charOffsets = Engine.layoutText(text, bounds.width(), font);
        scrollOffset = 0;
        updateScroll();
    }

    private final void updateScroll() {
        // 12/13 scroll manually, 80 is the scroll tick, 81 the pause timer
        Engine.unbindKey(this, (byte) 12);
        Engine.unbindKey(this, (byte) 13);
        Engine.unbindKey(this, (byte) 80);
        Engine.unbindKey(this, (byte) 81);
        if (timerId != -1) {
            Engine.cancelTimer(timerId);
            timerId = -1;
        }
        if (getLength() * Engine.lineHeight(font) > bounds.height()) {
            if (mode != 1) {
                // The box shrinks to a whole number of lines, centred in the old space: 50 high
                // with 12-pixel lines keeps 48 and moves down by 1.
                final int visibleLines = bounds.height() / Engine.lineHeight(font);
                final int visibleHeight = visibleLines * Engine.lineHeight(font);
                final int dy = bounds.height() - visibleHeight;
                bounds.translate(0, dy >> 1);
                bounds.setSize(-1, visibleHeight);
            }
            switch (mode) {
                case 0:
                    Engine.bindKey(this, (byte) 12);
                    Engine.bindKey(this, (byte) 13);
                    // Snaps the offset to a whole line; with 12-pixel lines, -30 becomes -24
                    // because the remainder is negative.
                    if (scrollOffset % Engine.lineHeight(font) != 0) {
                        scrollOffset -= scrollOffset
                                % Engine.lineHeight(font);
                    }
                    break;
                case 1:
                    scrollOffset = 0;
                    // The bottom edge is set from y plus the text height.
                    bounds.bottom = bounds.y
                            + getLength()
                            * Engine.lineHeight(font);
                    break;
                case 2:
                    if (timerId != -1) {
                        Engine.cancelTimer(timerId);
                        timerId = -1;
                    }
                    // Mode 2 first waits 2000 on key 81, and onKey then switches to ticks of 124
                    // on key 80.
                    timerId = Engine.createTimer(2000, 81,
                            false);
                    Engine.startTimer(timerId);
                    Engine.bindKey(this, (byte) 81);
                    phase = 0;
                    break;
                case 3:
                case 4:
                    if (timerId != -1) {
                        Engine.cancelTimer(timerId);
                        timerId = -1;
                    }
                    timerId = Engine.createTimer(delay, 80, false);
                    Engine.startTimer(timerId);
                    Engine.bindKey(this, (byte) 80);
                    break;
            }
            updateRange();
        } else {
            // Short text still rolls in modes 3/4, while manual mode centres it vertically: 2
            // lines of 12 in a box 40 high give an offset of 8.
            if (mode == 3 || mode == 4) {
                if (timerId != -1) {
                    Engine.cancelTimer(timerId);
                    timerId = -1;
                }
                timerId = Engine.createTimer(delay, 80, false);
                Engine.startTimer(timerId);
                Engine.bindKey(this, (byte) 80);
                updateRange();
            } else if (mode == 0) {
                scrollOffset = (short) ((bounds.height() - getLength()
                        * Engine.lineHeight(font)) / 2);
            }
        }
        refreshRegion((byte) 50);
    }

    private final void updateRange() {
        // The up arrow is shown while text is hidden above the box, and the down arrow while the
        // text bottom lies below it.
        final boolean up = scrollOffset < 0;
        final boolean down = scrollOffset + getLength()
                * Engine.lineHeight(font)
                > bounds.height();
        World.setVerticalArrows(up, down);
    }

    /**
     * Speeds 0, 1 and 2 give steps of 1, 3 and 5 pixels and delays of 124, 87 and 50; other values
     * leave both unchanged. The delay takes effect when updateScroll next creates the timer.
     */
    public final void configure(int scrollSpeed, int direction, byte defMode) {
        switch (scrollSpeed) {
            case 0:
                step = 1;
                delay = 124;
                break;
            case 1:
                step = 3;
                delay = 87;
                break;
            case 2:
                step = 5;
                delay = 50;
                break;
        }
        this.direction = direction;
        defaultMode = defMode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        updateScroll();
    }

    /**
     * Ends a finished roll in mode 3/4 by switching back to the configured default mode.
     */
    public final void resetToDefault() {
        if (timerId != -1) {
            Engine.cancelTimer(timerId);
            timerId = -1;
        }
        setMode(defaultMode);
    }

    public final int getLength() {
        // Returns 0 before any text is set, so the height checks see an empty label.
        if (charOffsets == null) {
            return 0;
        }
        return charOffsets.length - 1;
    }

    public final void onKey(byte key) {
        if (mode == 0) {
            // Key 12 moves the text down three lines, stopping at 0; key 13 moves it up three
            // lines, stopping with the last line at the box bottom. For example, 10 lines of 12 in
            // a 48-high box stop at -72.
            if (key == 12 && scrollOffset < 0) {
                scrollOffset += 3 * Engine.lineHeight(font);
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                updateRange();
                refreshRegion((byte) 50);
            } else if (key == 13
                    && scrollOffset > bounds.height() - getLength()
                    * Engine.lineHeight(font)) {
                scrollOffset -= 3 * Engine.lineHeight(font);
                if (scrollOffset + getLength() * Engine.lineHeight(font)
                        < bounds.height()) {
                    scrollOffset = (short) (bounds.height() - getLength()
                            * Engine.lineHeight(font));
                }
                updateRange();
                refreshRegion((byte) 50);
            }
        } else if (mode == 2) {
            if (key == 81) {
                // The pause is over: switch from the wait on key 81 to ticks of 124 on key 80.
                Engine.unbindKey(this, (byte) 81);
                Engine.bindKey(this, (byte) 80);
                Engine.cancelTimer(timerId);
                timerId = Engine.createTimer(124, 80, false);
                Engine.startTimer(timerId);
            }
            if (key == 80) {
                boolean changedPhase = false;
                // Each tick moves the text up one pixel.
                scrollOffset--;
                if (phase == 0
                        && scrollOffset + getLength() * Engine.lineHeight(font)
                        < bounds.height()) {
                    scrollOffset = (short) (bounds.height() - getLength()
                            * Engine.lineHeight(font));
                    changedPhase = true;
                    phase = 1;
                } else if (phase == 1 && scrollOffset + getLength()
                        * Engine.lineHeight(font) < 0) {
                    // Once the whole text is above the box, the offset moves to where paint has
                    // been drawing the wrapped lines, so the picture does not jump.
                    scrollOffset += (getLength() + 1) * Engine.lineHeight(font);
                    phase = 2;
                } else if (phase == 2 && scrollOffset < 0) {
                    scrollOffset = 0;
                    changedPhase = true;
                    phase = 0;
                }
                // Reaching the end or returning to 0 starts another 2000 pause on key 81;
                // otherwise the same timer is started again for the next tick.
                if (changedPhase) {
                    Engine.unbindKey(this, (byte) 80);
                    Engine.bindKey(this, (byte) 81);
                    Engine.cancelTimer(timerId);
                    timerId = Engine.createTimer(2000, 81,
                            false);
                    Engine.startTimer(timerId);
                } else {
                    Engine.startTimer(timerId);
                }
                refreshRegion((byte) 50);
            }
        } else if (mode == 3) {
            // Rolls the text up by step pixels each tick until the stop set by direction is
            // reached.
            scrollOffset -= step;
            if (direction == 0) {
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    resetToDefault();
                } else {
                    Engine.startTimer(timerId);
                }
            } else if (direction == 1) {
                if (scrollOffset < bounds.height() - getLength()
                        * Engine.lineHeight(font)) {
                    scrollOffset = (short) (bounds.height() - getLength()
                            * Engine.lineHeight(font));
                    resetToDefault();
                } else {
                    Engine.startTimer(timerId);
                }
            } else if (direction == 2) {
                if (scrollOffset + getLength() * Engine.lineHeight(font) < 0) {
                    resetToDefault();
                } else {
                    Engine.startTimer(timerId);
                }
            }
            updateRange();
            refreshRegion((byte) 50);
        } else if (mode == 4) {
            // Rolls the text down by step pixels each tick until the stop set by direction is
            // reached.
            scrollOffset += step;
            if (direction == 0) {
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                    resetToDefault();
                } else {
                    Engine.startTimer(timerId);
                }
            } else if (direction == 1) {
                if (scrollOffset > bounds.height() - getLength()
                        * Engine.lineHeight(font)) {
                    scrollOffset = (short) (bounds.height() - getLength()
                            * Engine.lineHeight(font));
                    resetToDefault();
                } else {
                    Engine.startTimer(timerId);
                }
            } else if (direction == 2) {
                if (scrollOffset > bounds.height()) {
                    resetToDefault();
                } else {
                    Engine.startTimer(timerId);
                }
            }
            updateRange();
            refreshRegion((byte) 50);
        }
    }

    public final void paint(Graphics g, Bounds clip) {
        if (text == null) {
            Engine.warn("Textul nu a fost setat! "
                    + "Accesati CController.extraModifications() si setati textul pentru state-ul curent");
            return;
        }
        if (clip == null) {
            g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
        } else {
            g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
            g.clipRect(clip.x, clip.y, clip.width(), clip.height());
        }
        int aditionalYOffset, aditionalXOffset = 0, startLine = 0, endLine = getLength();
        if (mode != 2) {
            if (scrollOffset < 0) {
                startLine = -scrollOffset / Engine.lineHeight(font);
            }
            endLine = (bounds.height() - scrollOffset) / Engine.lineHeight(font) + 1;
            if (endLine > getLength()) {
                endLine = getLength();
            }
        }
        for (int i = startLine; i < endLine; i++) {
            // In phase 1, a line already above the box is drawn again (length + 1) lines lower,
            // leaving a one-line gap below the text.
            if (mode == 2 && phase == 1
                    && scrollOffset + (i + 1) * Engine.lineHeight(font) < 0) {
                aditionalYOffset = scrollOffset + (getLength() + 1)
                        * Engine.lineHeight(font);
            } else {
                aditionalYOffset = scrollOffset;
            }
            // A line wider than three quarters of the box is stretched by raising the shared
            // Engine.fontScales entry until it reaches the box width, then lowered again so it
            // fits. The old scale is restored after drawing, because every user of that font reads
            // the same entry.
            if (alignment == 3) {
                final byte oldScale = Engine.fontScales[font];
                int lineWidth;
                if ((lineWidth = Engine.measureText(text, charOffsets[i],
                        charOffsets[i + 1], font)) > bounds.width() * 3 / 4) {
                    while (lineWidth < bounds.width()) {
                        lineWidth = Engine.measureText(text, charOffsets[i],
                                charOffsets[i + 1], font);
                        Engine.fontScales[font]++;
                    }
                    Engine.fontScales[font]--;
                    if (Engine.measureText(text, charOffsets[i],
                            charOffsets[i + 1], font)
                            > bounds.width()) {
                        Engine.fontScales[font]--;
                    }
                }
                // A leading space is skipped so the stretched line starts flush left.
                final boolean ignoreSpace = text[charOffsets[i]] == ' ';
                Engine.drawText(text, charOffsets[i] + (ignoreSpace ? 1 : 0),
                        charOffsets[i + 1], bounds.x + aditionalXOffset,
                        bounds.y + aditionalYOffset + Engine.lineHeight(font) * i,
                        g, font);
                Engine.fontScales[font] = oldScale;
            } else {
                if (alignment == 1) {
                    aditionalXOffset = (bounds.width() - Engine.measureText(text,
                            charOffsets[i], charOffsets[i + 1], font)) >> 1;
                } else if (alignment == 2) {
                    // Right alignment: a 60-wide line in a 100-wide box starts 40 pixels in.
                    aditionalXOffset = bounds.width()
                            - Engine.measureText(text, charOffsets[i],
                            charOffsets[i + 1], font);
                }
                Engine.drawText(text, charOffsets[i], charOffsets[i + 1], bounds.x
                        + aditionalXOffset, bounds.y + aditionalYOffset
                        + Engine.lineHeight(font) * i, g, font);
            }
        }
    }

    public final String toString() {
        return "adr: " + hashCode() + "; type: " + getClass() + "; txt: "
                + text + "; font: " + font + "; alignment: " + alignment
                + "; bounds: " + bounds;
    }
}
