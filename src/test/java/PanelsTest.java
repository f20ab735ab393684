/*
 * Drives single panels the way the program does: panels are added to Screen's layers, key codes
 * are raised between Game.beginTick and endTick and handed out by Engine.dispatchKeys, and images
 * are painted onto an all-black 240x320 image whose non-black columns are then measured. Static
 * state carries from one test to the next within the class, so a test that needs a clean panel
 * clears its dirty state first. Covered are dirty-rectangle tracking, focus and viewport
 * scrolling, text layout and the three scroll modes, multi-tap entry, soft keys, the loading bar,
 * opacity, framed sprites, timers and cross-thread codes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The panels as the program joins them: on Screen's layers, with keys and timers through Engine
 * and the event codes of Game.
 */
@RunWith(Midlet.class)
public class PanelsTest {

	/** One tick's key dispatch with the given codes raised. */
	private static void key(int... codes) {
		// The codes are raised inside the tick, so dispatchKeys sees them and endTick clears them
		// before the next call.
		Game.beginTick();
		for (int code : codes)
			Game.setFlag(code);
		Engine.dispatchKeys();
		Game.endTick();
	}

	private static void clean(Panel panel) {
		// Drops any redraw and dirty rectangles left from construction, so later asserts count
		// only what the test itself causes.
		panel.needsRedraw = false;
		panel.dirtyCount = 0;
	}

	private static Image black() {
		Image image = Image.createImage(240, 320);
		// A new Graphics draws in black, so the fill leaves every pixel black and any other colour
		// is ink.
		image.getGraphics().fillRect(0, 0, 240, 320);
		return image;
	}

	private static Image paint(Panel panel) {
		Image image = black();
		// A panel that is not marked for redraw paints only its dirty rectangles, as the first
		// test shows, so it is marked here to be painted whole.
		panel.needsRedraw = true;
		panel.paint(image.getGraphics());
		return image;
	}

	/** The columns that hold a pixel other than black in the image's rows top..bottom. */
	private static int[] inkColumns(Image image, int top, int bottom) {
		// Reads rows top up to but not including bottom across the full width; i%240 is the column
		// of each pixel. With no ink the result stays {240, -1}.
		int[] pixels = new int[240 * (bottom - top)];
		image.getRGB(pixels, 0, 240, 0, top, 240, bottom - top);
		int first = 240, last = -1;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				first = Math.min(first, i % 240);
				last = Math.max(last, i % 240);
			}
		}
		return new int[] { first, last };
	}

	@Test
	public void aRefreshedPanelDirtiesTheOverlappingPanels() {
		RectPanel under = new RectPanel((short) 0, (short) 0, (short) 100, (short) 100, 0x123456);
		RectPanel apart = new RectPanel((short) 150, (short) 150, (short) 20, (short) 20, 0x123456);
		RectPanel over = new RectPanel((short) 50, (short) 50, (short) 20, (short) 20, 0x654321);
		over.layer = 1;
		Screen.add(under);
		Screen.add(apart);
		Screen.add(over);
		// Adding a panel on layer 1 raises the layer count to two.
		assertEquals(2, Game.layerCount);
		assertEquals(1, over.placeLayer);
		clean(under);
		clean(apart);
		Screen.dirty = false;
		// Over covers 50..70 in both axes, which lies inside under and misses apart at 150..170.
		over.refreshRegion((byte) 50);
		assertEquals(4, under.dirtyCount);
		// Each rectangle is four ints, left, top, right, bottom, so dirtyCount 4 is one rectangle:
		// 50,50 to 70,70.
		assertEquals(50, under.dirtyRects[0]);
		assertEquals(70, under.dirtyRects[3]);
		assertEquals(0, apart.dirtyCount);
		assertTrue(Screen.dirty);

		Image image = black();
		under.paint(image.getGraphics());
		assertEquals("painting consumes the rectangles", 0, under.dirtyCount);
		int[] pixel = new int[1];
		// 60,60 lies in the dirty rectangle and takes under's colour; 10,10 lies outside it and
		// stays black.
		image.getRGB(pixel, 0, 1, 60, 60, 1, 1);
		assertEquals(0x123456, pixel[0] & 0xFFFFFF);
		image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		assertEquals("only the dirty region is painted", 0, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void dirtyRectanglesKeepTheOuterOneAndOverwriteTheLastWhenFull() {
		RectPanel panel = new RectPanel((short) 0, (short) 0, (short) 240, (short) 320, 0);
		clean(panel);
		panel.addDirtyRect(new Bounds(10, 10, 20, 20));
		// A rectangle inside one already held is dropped, so the count stays at one rectangle.
		panel.addDirtyRect(new Bounds(12, 12, 18, 18));
		assertEquals(4, panel.dirtyCount);
		// A rectangle that contains the held one replaces it, so the count is still 4 and the
		// right edge becomes 30.
		panel.addDirtyRect(new Bounds(0, 0, 30, 30));
		assertEquals(4, panel.dirtyCount);
		assertEquals(30, panel.dirtyRects[2]);
		// Thirty-nine disjoint rectangles would make forty in all, but the count stops at 116,
		// twenty-nine rectangles, and the last one added, x 195, overwrites the final slot at
		// index 112.
		for (int i = 1; i < 40; i++)
			panel.addDirtyRect(new Bounds(5 * i, 40, 5 * i + 3, 43));
		assertEquals(116, panel.dirtyCount);
		assertEquals(5 * 39, panel.dirtyRects[112]);
	}

	private static FocusableItem[] list() {
		// The viewport spans y 100 to 160, so of the items at 100, 130, 160 and 190 only the first
		// two start inside it.
		Bounds viewport = new Bounds(0, 100, 240, 160);
		FocusableItem[] items = new FocusableItem[4];
		for (int i = 0; i < items.length; i++) {
			items[i] = new FocusableItem((short) 0, (short) (100 + 30 * i), (short) 200, (short) 20, -1, (byte) 2,
					(byte) 1, (byte) 1, false);
			items[i].clipRect = viewport;
			items[i].navMask = 2;
			items[i].setText("item " + i);
			Screen.add(items[i]);
			if (i > 0) {
				// Code 13 moves focus along rightItem and code 12 back along leftItem, as the test
				// below shows.
				items[i].leftItem = items[i - 1];
				items[i - 1].rightItem = items[i];
			}
		}
		return items;
	}

	@Test
	public void focusMovesAlongTheLinkedItemsAndScrollsTheViewport() {
		FocusableItem[] items = list();
		items[0].setFocused(true);
		key(13);
		assertFalse(items[0].focused);
		assertTrue(items[1].focused);
		// The key binding follows the focus: only the focused item stays bound to code 13.
		assertFalse(Engine.bindings[13].contains(items[0]));
		assertTrue(Engine.bindings[13].contains(items[1]));
		// Overlay 1 is World's down arrow, shown while items lie below the viewport.
		assertTrue("more items below", Screen.overlays[1].visible);

		key(13);
		assertTrue(items[2].focused);
		assertEquals("the item is scrolled into the viewport", 160, items[2].bounds.bottom);
		// After setText an item is one line of font 1 high, so item 2 spans 160 to 160 plus a line
		// and must move up by one line height to end at 160; every item in the viewport moves with
		// it.
		int shift = 160 - (160 + Engine.lineHeight(1));
		assertEquals(100 + shift, items[0].bounds.y);
		assertFalse(items[2].isClipped());
		key(12);
		key(12);
		assertTrue(items[0].focused);
		// Focusing item 0 again scrolls the list back to its start, and overlay 0, the up arrow,
		// hides.
		assertEquals(100, items[0].bounds.y);
		assertFalse("nothing above", Screen.overlays[0].visible);
	}

	@Test
	public void aTruncatedTextEndsInThreeDots() {
		FocusableItem item = new FocusableItem((short) 0, (short) 0, (short) 60, (short) 20, -1, (byte) 0, (byte) 0,
				(byte) 0, true);
		byte[] text = "a text far too long for its item".getBytes();
		item.setText(text);
		// The kept characters plus three dots must measure narrower than the 60-pixel item.
		byte[] shown = (new String(text, 0, item.truncatedLength) + "...").getBytes();
		assertTrue(item.truncatedLength > 0 && item.truncatedLength < text.length);
		assertTrue(Engine.measureText(shown, 0, shown.length, 0) < 60);
		assertEquals(Engine.lineHeight(0), item.bounds.height());
		item.setText("ab".getBytes());
		// Text that fits leaves truncatedLength 0, meaning the whole text is shown.
		assertEquals("a text that fits is not read past its end", 0, item.truncatedLength);
		FocusableItem narrow = new FocusableItem((short) 0, (short) 0, (short) 8, (short) 20, -1, (byte) 0, (byte) 0,
				(byte) 0, true);
		narrow.setText(text);
		// An 8-pixel item leaves no room for any kept characters; painting it must still run
		// without an exception.
		assertEquals(0, narrow.truncatedLength);
		paint(narrow);
	}

	@Test
	public void textIsWrappedAtSpacesAndAligned() {
		byte[] text = "one two three four five six seven eight nine ten".getBytes();
		// layoutText returns the offset where each line starts, ending with the text length; every
		// line between two offsets must be narrower than 60 and start at 0 or a space.
		int[] lines = Engine.layoutText(text, 60, 0);
		assertTrue(lines.length > 2);
		assertEquals(text.length, lines[lines.length - 1]);
		for (int i = 0; i + 1 < lines.length; i++) {
			assertTrue(Engine.measureText(text, lines[i], lines[i + 1], 0) < 60);
			assertTrue("breaks at a space", lines[i] == 0 || text[lines[i]] == ' ');
		}
		TextLabel right = new TextLabel((short) 100, (short) 0, (short) 100, (short) 40, -1, (byte) 0, (byte) 2,
				(byte) 0);
		right.setText("ab");
		int[] ink = inkColumns(paint(right), 0, 40);
		// Alignment 2 pushes the ink to the label's right edge: the label spans 100 to 200, and
		// two letters end near 200.
		assertTrue(ink[0] > 170 && ink[1] < 200);
		TextLabel justified = new TextLabel((short) 0, (short) 0, (short) 200, (short) (2 * Engine.lineHeight(0)), -1, (byte) 0, (byte) 3,
				(byte) 0);
		justified.setText("a line of words that is wide enough to be stretched to the whole width and more");
		ink = inkColumns(paint(justified), 0, Engine.lineHeight(0));
		// Alignment 3 stretches the first line of a long text to nearly the whole 200 pixels.
		assertTrue("the first line reaches the right edge", ink[1] > 190);
		assertEquals(0, Engine.fontScales[0]);
	}

	private static TextLabel longLabel() {
		// Sixty numbered words in a 200 by 100 box give many more lines than fit, so scrolling has
		// room to move.
		TextLabel label = new TextLabel((short) 0, (short) 0, (short) 200, (short) 100, -1, (byte) 0, (byte) 0,
				(byte) 0);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 60; i++)
			text.append("word ").append(i).append(' ');
		label.setText(text.toString());
		return label;
	}

	@Test
	public void manualScrollMovesThreeLinesAndClamps() {
		TextLabel label = longLabel();
		// bottom is the most negative scrollOffset: the box height minus the height of all the
		// lines.
		int line = Engine.lineHeight(0), bottom = label.bounds.height() - label.getLength() * line;
		assertEquals(0, label.bounds.height() % line);
		key(13);
		// One code 13 scrolls three lines down, shown as a negative offset, and the up arrow
		// appears.
		assertEquals(-3 * line, label.scrollOffset);
		assertTrue(Screen.overlays[0].visible);
		for (int i = 0; i < 20; i++)
			key(13);
		// Twenty more presses would go far past the end, so the offset clamps at bottom and the
		// down arrow hides.
		assertEquals(bottom, label.scrollOffset);
		assertFalse(Screen.overlays[1].visible);
		for (int i = 0; i < 20; i++)
			key(12);
		assertEquals(0, label.scrollOffset);
		assertFalse(Screen.overlays[0].visible);
		assertTrue(Screen.overlays[1].visible);
		label.setMode((byte) 1);
		// Mode 1 sets the height to the lines' total height and keeps the width.
		assertEquals("mode 1 fits the box to the text", label.getLength() * line, label.bounds.height());
		assertEquals(200, label.bounds.width());
	}

	@Test
	public void aRollMovesByItsStepAndEndsInTheDefaultMode() {
		TextLabel label = longLabel();
		int line = Engine.lineHeight(0), bottom = label.bounds.height() - label.getLength() * line;
		label.configure(2, 1, (byte) 0);
		label.setMode((byte) 3);
		key(13);
		// In mode 3 the label ignores the scroll keys and moves only on code 80, here by 5 pixels
		// per tick.
		assertEquals("keys do not scroll a roll", 0, label.scrollOffset);
		key(80);
		assertEquals(-5, label.scrollOffset);
		for (int i = 0; i < 200; i++)
			key(80);
		assertEquals(bottom, label.scrollOffset);
		key(12);
		// Code 12 at the end puts the label back in manual mode, where it scrolls three lines up
		// from bottom.
		assertEquals("back in manual mode", bottom + 3 * line, label.scrollOffset);
	}

	@Test
	public void aTickerPausesOn81AndWraps() {
		TextLabel label = longLabel();
		int line = Engine.lineHeight(0), bottom = label.bounds.height() - label.getLength() * line;
		label.setMode((byte) 2);
		key(80);
		// In mode 2, code 80 moves nothing until code 81 ends the pause; after that each 80 moves
		// one pixel.
		assertEquals("waits for the pause to end", 0, label.scrollOffset);
		key(81);
		key(80);
		assertEquals(-1, label.scrollOffset);
		// The caps on the loops let a failure end in the assertion instead of looping for ever.
		for (int i = 0; i < 2000 && label.scrollOffset != bottom; i++)
			key(80);
		assertEquals(bottom, label.scrollOffset);
		key(80);
		assertEquals("paused at the end", bottom, label.scrollOffset);
		// At the end the ticker pauses again; after code 81 it runs on and wraps back to offset 0.
		key(81);
		for (int i = 0; i < 4000 && label.scrollOffset != 0; i++)
			key(80);
		assertEquals("wrapped round to the start", 0, label.scrollOffset);
	}

	private static String text(T9TextField field) {
		return new String(field.getBytes());
	}

	@Test
	public void multiTapCyclesLettersUntilCommitted() {
		// The fourth argument caps the text at 4 characters, which the full-buffer check below
		// relies on.
		T9TextField field = new T9TextField(new Bounds(0, 0, 200, 20), (byte) 0, 4, 1 | 4 | 8);
		field.setActive(true);
		key(2);
		key(2);
		key(2);
		// Three taps of key 2 cycle through the letters to c; code 49 commits it so the next key
		// starts a new character.
		assertEquals("c", text(field));
		key(49);
		key(2);
		assertEquals("ca", text(field));
		key(0);
		key(0);
		assertEquals("ca.", text(field));
		// After codes 11 and 68 in one tick, key 3 enters an upper-case D.
		key(11, 68);
		key(49);
		key(3);
		assertEquals("ca.D", text(field));
		key(49);
		key(4);
		assertEquals("a full buffer refuses a new key", "ca.D", text(field));
		key(14);
		key(14);
		key(19);
		// Two presses of 14 move the cursor from 4 to 2, and 19 deletes the character before it,
		// the a, leaving the cursor at 1; code 15 then moves it to 2.
		assertEquals("c.D", text(field));
		key(15);
		assertEquals(2, field.cursor);
		field.setActive(false);
		// An inactive field ignores its keys.
		key(5);
		assertEquals("c.D", text(field));
	}

	@Test
	public void aNumberCannotStartWithZero() {
		T9TextField field = new T9TextField(new Bounds(0, 0, 200, 20), (byte) 0, 15, 0x12);
		field.setActive(true);
		key(0);
		// A leading 0 is refused, so the field stays empty.
		assertEquals(0, field.length);
		key(2);
		key(49);
		key(0);
		assertEquals("20", text(field));
		key(14);
		key(19);
		// With the cursor moved before the 0, deleting the 2 would leave "0" first, so the delete
		// is refused.
		assertEquals("deleting would leave a leading 0", "20", text(field));
		assertEquals(20, field.getValue());
	}

	@Test
	public void softKeysAreSavedAndRestored() {
		ItemCell cell = Screen.topPanel;
		// Restoring with nothing saved leaves the content unchanged.
		cell.restoreState();
		assertEquals("nothing saved, nothing changed", -1, cell.leftText);
		cell.setContent(6, (byte) 0, -1, (byte) 0, 5, (byte) 0);
		cell.saveState();
		cell.setContent(9, (byte) 1, -1, (byte) 0, 10, (byte) 2);
		cell.restoreState();
		assertEquals(6, cell.leftText);
		assertEquals(5, cell.rightText);
		assertEquals(0, cell.rightAlign);
		cell.setContentVisible(false);
		// Rows 300 to 319 of the hidden cell show no ink, so ink[1] stays -1.
		int[] ink = inkColumns(paint(cell), 300, 320);
		assertEquals("a hidden cell is a black box", -1, ink[1]);
		int[] white = new int[100];
		java.util.Arrays.fill(white, 0xFFFFFF);
		ImageStore.images[9] = Image.createRGBImage(white, 10, 10, false);
		ItemCell placed = new ItemCell((short) 100, (short) 0, (short) 100, (short) 20, (byte) 0);
		placed.setContent(-1, (byte) 0, 9, (byte) 0, -1, (byte) 0);
		// A 10-pixel image in a cell from x 100 to 200 starts at 100 + (100 - 10) / 2 = 145 and
		// ends at 154.
		assertArrayEquals("the image is centred in the cell", new int[] { 145, 154 }, inkColumns(paint(placed), 0, 20));
	}

	@Test
	public void theBarFillsOneSlotPerCallAtMost() {
		SegmentedBar bar = new SegmentedBar((short) 20, (short) 150, (short) 200, (short) 20, 800, 0, (byte) 0);
		// The bar ignores its x of 20 and centres its width on the 240-pixel screen.
		assertEquals("centred", (240 - bar.bounds.width()) / 2, bar.bounds.x);
		// Adding all 800 items at once still shows only one slot, and each later call adds one
		// more, up to 15.
		bar.addItems(800);
		assertEquals(1, bar.shownSlots);
		bar.addItems(0);
		bar.addItems(0);
		assertEquals(3, bar.shownSlots);
		for (int i = 0; i < 20; i++)
			bar.addItems(0);
		assertEquals(15, bar.shownSlots);
	}

	@Test
	public void opacityLeavesTheKeyPixelsAlone() {
		ImageStore.images[7] = Image.createImage(2, 1);
		ImageStore.imageAux[7] = new int[] { 0x00FF00FF, 0xFF123456 };
		SpriteFrame frame = new SpriteFrame((short) 0, (short) 0, 7, (byte) 100, (byte) 0);
		// A pixel with zero alpha keeps its value; the other gets alpha 100, 0x64, with its colour
		// unchanged.
		assertEquals(0x00FF00FF, frame.rgbData[0]);
		assertEquals(0x64123456, frame.rgbData[1]);
		// The store's own pixels stay as they were, since the frame works on its own rgbData.
		assertEquals(0xFF123456, ImageStore.imageAux[7][1]);
		frame.setOpacity((byte) -1);
		// A byte of -1 is opacity 255, and the frame then drops its rgbData.
		assertNull(frame.rgbData);
	}

	@Test
	public void aFrameIsDrawnFromItsParts() throws Exception {
		ImageStore.images[8] = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false);
		// one frame of 4x1: the image, then the image mirrored beside it
		byte[] info = new byte[] { 1, 2, 0, 0x41, 0 };
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(info, 0, 3);
		out.write(0x40);
		out.write(0x01);
		out.write(Pack.bits(8, 10, 0, 10, 0, 10, 1, 10, 0, 10, 0, 10, 0, 4, 3));
		out.write(Pack.bits(8, 10, 0, 10, 0, 10, 1, 10, 0, 10, 2, 10, 0, 4, 11));
		ImageStore.imageFrameInfo[8] = ImageStore.splitChunks(out.toByteArray());
		SpriteFrame frame = new SpriteFrame((short) 10, (short) 10, 8 | (1 << 16), (byte) 0);
		// The frame's 4 by 1 size comes from the frame info, placed at 10,10.
		assertEquals("[10, 10, 14, 11]", frame.bounds.toString());
		Image image = paint(frame);
		int[] row = new int[4];
		image.getRGB(row, 0, 4, 10, 10, 4, 1);
		// Red and blue from the image, then blue and red from the mirrored copy.
		int[] expected = { 0xFF0000, 0x0000FF, 0x0000FF, 0xFF0000 };
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], row[i] & 0xFFFFFF);
		ImageStore.imageAux[8] = new int[] { 0xFFFF0000, 0xFF0000FF };
		frame.setOpacity((byte) 100);
		paint(frame).getRGB(row, 0, 4, 10, 10, 4, 1);
		// With an opacity the frame is drawn from rgbData, and the right half must still come out
		// mirrored: blue before red.
		assertTrue("the mirrored part stays mirrored with an opacity", (row[2] & 0xFF) > (row[2] >> 16 & 0xFF)
				&& (row[3] & 0xFF) < (row[3] >> 16 & 0xFF));
	}

	@Test
	public void timersRaiseTheirCodes() throws Exception {
		// Both timers fire every 20 ms; the second is not repeating.
		int repeating = Engine.createTimer(20, 70, true);
		int once = Engine.createTimer(20, 71, false);
		Engine.startTimer(repeating);
		Engine.startTimer(once);
		int raised70 = 0, raised71 = 0;
		long end = System.currentTimeMillis() + 150;
		while (System.currentTimeMillis() < end) {
			Game.beginTick();
			Engine.updateTimers();
			raised70 += Game.isFlagSet(70) ? 1 : 0;
			raised71 += Game.isFlagSet(71) ? 1 : 0;
			Game.endTick();
			Thread.sleep(5);
		}
		// In 150 ms the repeating timer raises its code at least three times, the other exactly
		// once.
		assertTrue(raised70 >= 3);
		assertEquals(1, raised71);
		Engine.cancelTimer(repeating);
		Game.beginTick();
		// After cancelling, waiting past the 20 ms interval raises nothing.
		Thread.sleep(30);
		Engine.updateTimers();
		assertFalse(Game.isFlagSet(70));
		Game.endTick();
	}

	@Test
	public void aCodeFromAnotherThreadReachesTheNextTick() throws Exception {
		Game.beginTick();
		Thread sender = new Thread() {
			public void run() {
				Game.setFlag(78);
			}
		};
		sender.start();
		sender.join();
		// A code raised from another thread during a tick is not seen until the next tick begins,
		// and it is cleared when that tick ends.
		assertFalse(Game.isFlagSet(78));
		Game.endTick();
		Game.beginTick();
		assertTrue(Game.isFlagSet(78));
		Game.endTick();
		Game.beginTick();
		assertFalse("cleared with its tick", Game.isFlagSet(78));
		Game.endTick();
	}
}
