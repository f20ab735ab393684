import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static services of the program: the five fonts, key and timer bindings, the log and the RGB data
 * kept for the huge images.
 */
public final class Engine {
	/**
	 * Fonts 0-4; compositions hold 4-bit font ids, where 5 to 15 mean none.
	 */
	public static final Font[] fonts = {
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
	/**
	 * The colour of each font, by the same index as fonts.
	 */
	public static final int[] fontColours = { 0xFFFFFF, 0xFFD040, 0xC0C0C0, 0xFFFFFF, 0x202020 };
	public static final int[] fontHeights = new int[fonts.length];
	/**
	 * Extra pixels after each character.
	 */
	public static final byte[] fontScales = new byte[fonts.length];

	/**
	 * The panels bound to each event code.
	 */
	public static Vector[] bindings = new Vector[128];

	/**
	 * Timer ids index these parallel arrays; a slot is free while timerUsed is false.
	 */
	private static final int TIMERS = 32;
	private static final boolean[] timerUsed = new boolean[TIMERS];
	private static final boolean[] timerRunning = new boolean[TIMERS];
	private static final boolean[] timerRepeat = new boolean[TIMERS];
	private static final int[] timerPeriod = new int[TIMERS];
	private static final int[] timerCode = new int[TIMERS];
	private static final long[] timerDue = new long[TIMERS];

	/**
	 * The gfx ids of the five full-screen images whose RGB data is kept.
	 */
	public static final int[] hugeImageIds = { 1, 2, 3, 7, 8 };
	/**
	 * Slots 0-4 hold the huge images, slot 5 any other image.
	 */
	public static final byte[][] imageData = new byte[6][];

	static {
		for (int i = 0; i < fonts.length; i++)
			fontHeights[i] = fonts[i].getHeight();
	}

	public static final int lineHeight(int font) {
		return fontHeights[font];
	}

	public static final int measureText(byte[] text, int start, int end, int font) {
		int width = 0;
		for (int i = start; i < end; i++)
			width += fonts[font].charWidth((char) (text[i] & 255)) + fontScales[font];
		return width;
	}

	public static final void drawText(byte[] text, int start, int end, int x, int y, Graphics g, int font) {
		g.setFont(fonts[font]);
		g.setColor(fontColours[font]);
		for (int i = start; i < end; i++) {
			char c = (char) (text[i] & 255);
			g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
			x += fonts[font].charWidth(c) + fontScales[font];
		}
	}

	public static final void drawText(byte[] text, int x, int y, Graphics g, int font) {
		drawText(text, 0, text.length, x, y, g, font);
	}

	/**
	 * Word wrap: returns the start of each line followed by the end of the text. A line stays
	 * narrower than width, so justifying it always widens it. A line breaks
	 * before the last space that fits, or inside a word wider than the line.
	 */
	public static final int[] layoutText(byte[] text, int width, int font) {
		Vector starts = new Vector();
		int start = 0;
		while (start < text.length) {
			starts.addElement(new Integer(start));
			// A line takes at least one byte even when that byte alone is wider than width, so the
			// outer loop always advances.
			int end = start + 1;
			int space = -1;
			while (end < text.length && measureText(text, start, end + 1, font) < width) {
				if (text[end] == ' ')
					space = end;
				end++;
			}
			// Breaking at a space starts the next line with that space. With 5-pixel characters
			// and width 22, ab cd gives {0, 2, 5}.
			if (end < text.length && space > start && text[end] != ' ')
				end = space;
			start = end;
		}
		// Empty text gives {0}: no line starts, only the end.
		int[] offsets = new int[starts.size() + 1];
		for (int i = 0; i < starts.size(); i++)
			offsets[i] = ((Integer) starts.elementAt(i)).intValue();
		offsets[starts.size()] = text.length;
		return offsets;
	}

	public static final void writeChar(byte[] buffer, char c, int index) {
		// Only the low 8 bits of c are kept.
		buffer[index] = (byte) c;
	}

	public static final void bindKey(Panel panel, byte code) {
		if (bindings[code] == null)
			bindings[code] = new Vector();
		// A panel is held at most once per code, so it gets each code once per tick.
		if (!bindings[code].contains(panel))
			bindings[code].addElement(panel);
	}

	public static final void unbindKey(Panel panel, byte code) {
		if (bindings[code] != null)
			bindings[code].removeElement(panel);
	}

	/**
	 * Hands every code raised in this tick to the panels bound to it. The panels are taken before
	 * the calls, so a panel that binds itself while handling a code gets it on the next press.
	 */
	public static final void dispatchKeys() {
		for (int code = 0; code < bindings.length; code++) {
			// Only codes set in this tick reach their panels, and the codes go out in ascending
			// order.
			if (bindings[code] == null || bindings[code].isEmpty() || !Game.isFlagSet(code))
				continue;
			Panel[] panels = new Panel[bindings[code].size()];
			bindings[code].copyInto(panels);
			for (int i = 0; i < panels.length; i++)
				panels[i].onKey((byte) code);
		}
	}

	/**
	 * Returns the id of a stopped timer that raises code every ms milliseconds once started, or -1
	 * when every slot is taken.
	 */
	public static final int createTimer(int ms, int code, boolean repeat) {
		for (int id = 0; id < TIMERS; id++) {
			if (!timerUsed[id]) {
				timerUsed[id] = true;
				timerRunning[id] = false;
				timerPeriod[id] = ms;
				timerCode[id] = code;
				timerRepeat[id] = repeat;
				return id;
			}
		}
		warn("no free timer");
		return -1;
	}

	/**
	 * (Re)starts the countdown from now.
	 */
	public static final void startTimer(int id) {
		if (id < 0 || !timerUsed[id])
			return;
		timerRunning[id] = true;
		// On a running timer this pushes the due time back to now plus the period.
		timerDue[id] = System.currentTimeMillis() + timerPeriod[id];
	}

	public static final void cancelTimer(int id) {
		if (id < 0)
			return;
		// The slot is free again, so createTimer may hand the same id to another timer.
		timerUsed[id] = false;
		timerRunning[id] = false;
	}

	/**
	 * Raises the code of every timer that is due; a repeating timer runs again, a one-shot stops.
	 */
	public static final void updateTimers() {
		long now = System.currentTimeMillis();
		for (int id = 0; id < TIMERS; id++) {
			if (!timerRunning[id] || timerDue[id] > now)
				continue;
			// This runs on the loop thread inside a tick, so the code counts in this same tick.
			Game.setFlag(timerCode[id]);
			if (timerRepeat[id])
				timerDue[id] = now + timerPeriod[id];
			else
				timerRunning[id] = false;
		}
	}

	public static final void storeImageData(byte[] rgb, int slot, int from) {
		// Keeps the bytes from index from to the end; a from equal to the length keeps an empty
		// array.
		imageData[slot] = new byte[rgb.length - from];
		System.arraycopy(rgb, from, imageData[slot], 0, imageData[slot].length);
	}

	public static final void log(String message) {
		System.out.println(message);
	}

	public static final void logError(String message) {
		System.err.println("ERROR: " + message);
	}

	public static final void warn(String message) {
		System.out.println("WARNING: " + message);
	}
}
