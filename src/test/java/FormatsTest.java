/*
 * Builds resource streams byte by byte, hands them to ImageStore through its streams slots and
 * checks what loadSection leaves behind: the panels a composition yields, the sorted image load
 * queue, and the strings of a chunked file. Images that compositions refer to are placed in the
 * store first, so panels can take their sizes from them. The remaining tests pin BitReader's bit
 * order, MidiWriter's volume rewrite and SmsSender's message count.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The packed formats that ImageStore reads, built here as bytes, and the bit, MIDI and SMS rules
 * beside them.
 */
@RunWith(Midlet.class)
public class FormatsTest {

	/**
	 * Puts a blank w by h image and a w*h pixel array into slot id, so panels that name that id
	 * get their size from it.
	 */
	private static void image(int id, int w, int h) {
		ImageStore.images[id] = Image.createImage(w, h);
		ImageStore.imageAux[id] = new int[w * h];
	}

	@Test
	public void compositionsBecomePanels() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 2, 6, 0x67, 0x67, 0x68 });
		Pack.single(out, Pack.sprite(1, 2, 10, 255, 3), Pack.faded(4, 5, 11, 128, 6), Pack.area(7, 8, 90, 40, 9),
				Pack.label(10, 11, 100, 50, 2, 1, 12), Pack.bits(6, 4, 4, 10, 13, 10, 14, 10, 10, 8, 255, 6, 15),
				Pack.item(16, 17, 120, 30, 1, 2, 18));
		// two sequences that share the first control of row 0 by reference, on their own layers
		out.write(new byte[] { 1 });
		out.write(Pack.sprite(20, 21, 10, 255, 1));
		out.write(new byte[] { 0, 2, 0, 0, 1, (byte) 0x80, 7, 0, 0, 2, (byte) 0x80, 8 });
		out.write(Pack.area(0, 0, 5, 5, 9));
		ImageStore.streams[0] = new ByteArrayInputStream(out.toByteArray());
		image(10, 30, 20);
		image(11, 40, 10);
		ImageStore.loadSection((byte) 0);
		assertFalse(ImageStore.hasMore(0));
		// Only image 11 is flagged, and its faded sprite below gets 400 pixels of rgbData, 40 by
		// 10, while the unfaded sprite on image 10 has none.
		assertTrue("a type-1 image is decoded with its pixels", ImageStore.isFlagSet(11));
		assertFalse(ImageStore.isFlagSet(10));

		assertEquals(1, ImageStore.getCtrlCount(0));
		assertEquals(6, ImageStore.getCtrlValue(0, 0));
		// Bounds print as left, top, right, bottom: the sprite at 1,2 over image 10, which is 30
		// by 20, reaches 31,22. The third argument picks the entries in the order Pack.single
		// wrote them.
		SpriteFrame sprite = (SpriteFrame) ImageStore.createSprite(0, 0, 0);
		assertEquals("[1, 2, 31, 22]", sprite.bounds.toString());
		assertEquals(3, sprite.layer);
		assertNull(sprite.rgbData);
		SpriteFrame faded = (SpriteFrame) ImageStore.createSprite(0, 0, 1);
		assertEquals(128, faded.opacity & 255);
		assertEquals(400, faded.rgbData.length);
		RectPanel area = (RectPanel) ImageStore.createSprite(0, 0, 2);
		assertEquals("[7, 8, 97, 48]", area.bounds.toString());
		assertEquals(0xFF00FF, area.colour);
		TextLabel label = (TextLabel) ImageStore.createSprite(0, 0, 3);
		assertEquals(2, label.font);
		assertEquals(1, label.alignment);
		assertEquals(12, label.layer);
		FocusableItem imageItem = (FocusableItem) ImageStore.createSprite(0, 0, 4);
		assertEquals(10, imageItem.imageId);
		assertEquals(-1, imageItem.spriteIndex);
		// The image item also sizes itself from image 10: 13+30 by 14+20.
		assertEquals("[13, 14, 43, 34]", imageItem.bounds.toString());
		FocusableItem textItem = (FocusableItem) ImageStore.createSprite(0, 0, 5);
		assertEquals(1, textItem.focusFont);
		assertEquals(2, textItem.normalFont);
		assertEquals(18, textItem.layer);

		assertEquals(2, ImageStore.getCtrlCount(1));
		assertEquals(1, ImageStore.getCtrlValue(1, 0));
		assertEquals(2, ImageStore.getCtrlValue(1, 1));
		// Both sequences reach the same packed sprite, yet each copy takes the layer of its own
		// sequence, 7 and 8.
		Panel shared = ImageStore.createSprite(1, 0, 0);
		assertEquals("[20, 21, 50, 41]", shared.bounds.toString());
		assertEquals(7, shared.layer);
		assertEquals(8, ImageStore.createSprite(1, 1, 0).layer);
		assertTrue(ImageStore.createSprite(1, 1, 1) instanceof RectPanel);
	}

	/**
	 * Sets bit id%8 of byte id/8 in a 14-byte bitmap, so ids 0 to 111 fit; id 20 sets bit 4 of
	 * byte 2.
	 */
	private static byte[] row(int... ids) {
		byte[] bitmap = new byte[14];
		for (int id : ids)
			bitmap[id / 8] |= 1 << (id % 8);
		return bitmap;
	}

	@Test
	public void theLoadQueueIsSortedAndMergedWithoutRepeats() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(row(20, 3, 9));
		for (int s = 0; s < 110; s++) {
			if (s == 1 || s == 5) {
				out.write(new byte[] { 0, 0 });
				out.write(s == 1 ? row(9, 1, 30) : row(2, 3));
			} else {
				out.write(new byte[] { 2, 0 }); // names state 1's row
			}
		}
		ImageStore.streams[1] = new ByteArrayInputStream(out.toByteArray());
		ImageStore.loadSection((byte) 1);
		assertFalse(ImageStore.hasMore(1));
		// The leading row merged with state 1's row, sorted and with 9 only once; loadQueue[0]
		// holds the count.
		assertQueue(new int[] { 1, 3, 9, 20, 30 });
		assertEquals(1, ImageStore.queueIndex);

		// State 7 refers to state 1's row, already queued, so nothing is added; state 5 adds only
		// id 2. buildQueue instead replaces the queue with the state's own row of three ids.
		assertEquals("nothing new", 0, ImageStore.mergeQueue(7));
		assertEquals(1, ImageStore.mergeQueue(5));
		assertQueue(new int[] { 1, 2, 3, 9, 20, 30 });
		assertEquals(3, ImageStore.buildQueue(7));
		assertQueue(new int[] { 1, 9, 30 });
	}

	private static void assertQueue(int[] ids) {
		assertEquals(ids.length, ImageStore.loadQueue[0]);
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], ImageStore.loadQueue[i + 1]);
	}

	@Test
	public void chunkedFilesReadBackEveryChunk() throws Exception {
		byte[][] texts = new byte[697][];
		for (int i = 0; i < texts.length; i++)
			texts[i] = ("text " + i).getBytes("ISO-8859-1");
		// Each loadSection call reads one chunk, so the loop runs until hasMore reports the stream
		// spent; 697 strings take 14 calls.
		ImageStore.streams[4] = new ByteArrayInputStream(Pack.chunked(texts));
		int calls = 0;
		while (ImageStore.hasMore(4)) {
			ImageStore.loadSection((byte) 4);
			calls++;
		}
		assertEquals(14, calls);
		assertEquals(697, ImageStore.counters[4]);
		assertEquals("text 0", ImageStore.getString(0));
		assertEquals("text 696", ImageStore.getString(696));
		assertEquals('t', ImageStore.getFirstByte(345));
	}

	@Test
	public void bitsAreReadAcrossByteEdges() {
		byte[] data = { (byte) 0xA5, 0x3C, (byte) 0xFF };
		short[] shorts = { 0xA5, 0x3C, 0xFF };
		// Bits are taken from the high end of each element: bits 5 to 10 of A5 3C are 101 and 001,
		// which is 41; a short array holding one byte per element gives the same.
		assertEquals(41, BitReader.readBits(6, data, 5));
		assertEquals(41, BitReader.readBits(6, shorts, 5));
		// Ten bits from bit 10 span two bytes: 111100 from 3C and 1111 from FF make 0x3CF.
		assertEquals(0x3CF, BitReader.readBits(10, data, 10));
		assertEquals(0xA, BitReader.readBits(4, shorts, 0));
		// With false the four bytes from the offset are read low byte first, with true high byte
		// first.
		assertEquals(0x04030201, BitReader.readInt(new byte[] { 9, 1, 2, 3, 4 }, 1, false));
		assertEquals(0x01020304, BitReader.readInt(new byte[] { 1, 2, 3, 4 }, 0, true));
	}

	@Test
	public void channelVolumesAreShiftedAndClampedToDataBytes() {
		byte[] midi = { (byte) 0x90, 60, 100, (byte) 0xB3, 7, 100, (byte) 0xB0, 7, 5, (byte) 0xB0, 10, 50, 0 };
		MidiWriter writer = new MidiWriter(midi);
		// Only controller 7 values change: 100-10 is 90 and 5-10 is clamped to 0, while the note
		// and controller 10 are left alone.
		assertTrue(writer.rewriteControllers(-10));
		byte[] expected = { (byte) 0x90, 60, 100, (byte) 0xB3, 7, 90, (byte) 0xB0, 7, 0, (byte) 0xB0, 10, 50, 0 };
		assertArrayEquals(expected, writer.output);
		// The second call starts again from the input, not the last output: 100+30 is 130, clamped
		// to 127, where 90+30 would give only 120.
		assertTrue(writer.rewriteControllers(30));
		assertEquals("a value stays a data byte", 127, writer.output[5]);
		assertFalse(new MidiWriter(null).rewriteControllers(0));
	}

	@Test
	public void aTextOverOneMessageNeedsTwo() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 160; i++)
			text.append('x');
		// The count comes back as a digit character: 160 characters fit one message, a 161st needs
		// a second, and empty text counts as zero.
		assertEquals('1', SmsSender.getSegmentCount(text.toString()));
		assertEquals('2', SmsSender.getSegmentCount(text.append('x').toString()));
		assertEquals('0', SmsSender.getSegmentCount(""));
	}
}
