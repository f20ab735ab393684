/*
 * Draws a progress bar of up to 15 segments that fill in as a running item count passes fixed
 * thresholds. addItems adds to loadedItems and shows the next segment once the total reaches the
 * threshold for the current segment count. paint then draws an outline and the shown segments in
 * mirrored pairs around the bar's middle.
 */
import javax.microedition.lcdui.Graphics;

public final class SegmentedBar extends Panel {
	public SegmentedBar(short x, short y, short width, short height, int maxItems, int reserved,
			byte layer) {
		super(new Bounds(x, y, x + width, y + height));
		this.type = 1;
		// Fits 15 slots with 2-pixel gaps into the width less a margin: a width of 200 gives (200
		// - 32) / 15 = 11.
		this.slotWidth = (width - 30 - 2) / 15;
		this.bounds.setSize(15 * (this.slotWidth + 2) + 2, -1);
		// Resizes the bar to exactly 15 slots plus gaps and centers it in a 240-pixel span: a
		// width of 197 gives x = (240 - 197) >> 1 = 21.
		this.bounds.setOrigin(240 - this.bounds.width() >> 1, this.bounds.y);

		this.maxItems = maxItems;
		thresholds = new int[] { 0, 36, 46, 56, 66, 96, 116, 126, 136, 146,
				156, 166, 174, 755, 800 };
		this.layer = layer;
	}

	public final void addItems(int items) {
		loadedItems += items;
		// advances at most one slot per call
		if (shownSlots < thresholds.length && loadedItems >= thresholds[shownSlots]) {
			shownSlots++;
		}
		refreshRegion((byte) 50);
	}

	public final void onKey(byte key) {
		needsRedraw = true;
	}

	public final void paint(Graphics g, Bounds area) {
		if (area == null)
			g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
		else {
			g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
			g.clipRect(area.x, area.y, area.width(), area.height());
		}

		g.setColor(0x36B8D0);
		g.drawRect(bounds.x, bounds.y, bounds.width() - 1, bounds.height() - 1);

		int x = bounds.x + (bounds.width() >> 1) - 2;
		for (int slot = 0; slot < shownSlots; slot++) {
			// Slots share offsets in pairs of (slot >> 1) steps, so slot 3 draws one step to the
			// right of the middle and one step to the left.
			g.fillRect((x + (slot >> 1) * (slotWidth + 2)), bounds.y + 2,
					slotWidth, bounds.height() - 4);
			g.fillRect((x - (slot >> 1) * (slotWidth + 2)), bounds.y + 2,
					slotWidth, bounds.height() - 4);
		}
	}

	public final String toString() {
		return "adr: " + hashCode() + "; type: " + getClass()
				+ "; loadedItems: " + loadedItems + "; maxItems: " + maxItems
				+ "; bounds: " + bounds;
	}

	public int maxItems;
	public int loadedItems;
	public int[] thresholds = new int[15];
	public int slotWidth;
	public int shownSlots;
}
