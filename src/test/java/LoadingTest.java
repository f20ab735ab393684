/*
 * Runs the program's whole load through Screen.load and checks what it leaves: all five streams
 * read to their end, the string counts, a full loading bar, the images of the rows the start
 * needs, pixels kept only for the flagged image, and the RGB copy of the menu background.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Midlet.class)
public class LoadingTest {

	@Test
	public void theFiveFilesLoadWhileTheBarFills() {
		new Screen().load();
		for (int s = 0; s < 5; s++)
			assertFalse(ImageStore.hasMore(s));
		assertEquals(111, ImageStore.counters[3]);
		assertEquals(697, ImageStore.counters[4]);
		SegmentedBar bar = (SegmentedBar) Screen.layers[0][0];
		assertEquals(15, bar.shownSlots);
		// The bar counts every item loaded from the five files, while its shown slots stop at 15.
		assertEquals(61 + 2 + 5 + 111 + 697, bar.loadedItems);
		// need rows 0 and 2: the popup box, and the menu's background, ornament and faded band
		for (int id : new int[] { 0, 1, 4, 5 })
			assertNotNull(ImageStore.images[id]);
		assertNull(ImageStore.images[2]);
		assertNotNull("a flagged image keeps its pixels", ImageStore.imageAux[5]);
		assertNull(ImageStore.imageAux[1]);
		assertEquals("the menu background is kept in RGB", 240 * 320 * 3, Engine.imageData[0].length);
		assertEquals(1, ImageStore.imageFrameInfo[4].length);
		assertEquals("Send SMS", ImageStore.getString(2));
		assertTrue(Game.transitionHookEnabled);
	}
}
