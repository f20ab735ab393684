/*
 * Draws a cell panel with up to three parts: a left text, a centered image and a right text. Each
 * part is an index into ImageStore, and a negative index leaves that part out. setContent,
 * restoreState and setContentVisible change what is shown and then call refreshRegion so the
 * change is painted. saveState copies the six content values into an array created on first use,
 * and restoreState reads them back but does nothing before a first save. paint clears the cell to
 * black and draws the parts only while contentVisible is set.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemCell extends Panel {
	public ItemCell(short x, short y, short width, short height, byte font) {
		super(new Bounds(x, y, x + width, y + height));
		this.type = 0;
		this.textFont = font;
	}

	public final void setContent(int left, byte leftAlign, int center,
			byte centerAlign, int right, byte rightAlign) {
		leftText = left;
		this.leftAlign = leftAlign;
		centerIcon = center;
		this.centerAlign = centerAlign;
		rightText = right;
		this.rightAlign = rightAlign;
		refreshRegion((byte) 50);
	}

	public final void saveState() {
		if (savedState == null)
			savedState = new int[6];
		savedState[0] = leftText;
		savedState[1] = leftAlign;
		savedState[2] = centerIcon;
		savedState[3] = centerAlign;
		savedState[4] = rightText;
		savedState[5] = rightAlign;
	}

	public final void restoreState() {
		if (savedState == null)
			return;

		leftText = savedState[0];
		leftAlign = (byte) savedState[1];
		centerIcon = savedState[2];
		centerAlign = (byte) savedState[3];
		rightText = savedState[4];
		rightAlign = (byte) savedState[5];
		refreshRegion((byte) 50);
	}

	public final void onKey(byte key) {
		refreshRegion((byte) 50);
	}

	public final void paint(Graphics g, Bounds area) {
		if (area == null)
			g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
		else {
			g.setClip(bounds.x, bounds.y, bounds.width(), bounds.height());
			// Setting the clip to the cell first and then intersecting it with area keeps drawing
			// inside both the cell and the requested region.
			g.clipRect(area.x, area.y, area.width(), area.height());
		}

		g.setColor(0);
		g.fillRect(bounds.x, bounds.y, bounds.width(), bounds.height());

		if (!contentVisible)
			return;

		if (leftText >= 0)
			Engine.drawText(ImageStore.getBytes(leftText), bounds.x, bounds.y,
					g, textFont);
		if (rightText >= 0) {
			byte[] text = ImageStore.getBytes(rightText);
			// Subtracting the measured text width from bounds.right makes the text end flush with
			// the right edge.
			Engine.drawText(text, bounds.right - Engine.measureText(text, 0, text.length, textFont), bounds.y, g, textFont);
		}
		// Centers the image horizontally: with a cell width of 100 and an image width of 20,
		// drawing starts at bounds.x + 40.
		if (centerIcon >= 0)
			g.drawImage(ImageStore.images[centerIcon],
					bounds.x + (bounds.width() - ImageStore.getImageWidth(centerIcon)) / 2,
					bounds.y, Graphics.LEFT | Graphics.TOP);
	}

	public final void setContentVisible(boolean visible) {
		contentVisible = visible;
		refreshRegion((byte) 50);
	}

	public final String toString() {
		return "adr: " + hashCode() + "; type: " + getClass() + "; bounds: "
				+ bounds;
	}

	public int leftText;
	public int rightText;
	public int centerIcon;
	public byte leftAlign;
	public byte rightAlign;
	public byte centerAlign;
	public byte textFont;
	private int[] savedState;
	public boolean contentVisible = true;
}
