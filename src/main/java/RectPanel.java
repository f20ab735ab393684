import javax.microedition.lcdui.Graphics;

/**
 * A rectangle in one colour. The transparency key 0xFF00FF paints nothing: such a panel only
 * marks an area.
 */
public final class RectPanel extends Panel {
	public int colour;

	public RectPanel(short x, short y, short width, short height, int colour) {
		// Far edges are exclusive: x + width and y + height.
		super(new Bounds(x, y, x + width, y + height));
		this.type = 4;
		this.colour = colour;
	}

	public final void onKey(byte key) {
	}

	public final void paint(Graphics g, Bounds area) {
		if (colour == 0xFF00FF)
			return;
		// The fill covers the whole rectangle, and the clip limits it to area.
		area.applyClip(g);
		g.setColor(colour);
		g.fillRect(bounds.x, bounds.y, bounds.width(), bounds.height());
	}
}
