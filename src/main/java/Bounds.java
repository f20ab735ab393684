import javax.microedition.lcdui.Graphics;

/**
 * A rectangle: x and y are the top left corner, right and bottom the exclusive far edges.
 */
public final class Bounds {
	public int x;
	public int y;
	public int right;
	public int bottom;

	public Bounds(int left, int top, int right, int bottom) {
		this.x = left;
		this.y = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * The four fields are copied, so later changes to either rectangle leave the other alone.
	 */
	public Bounds(Bounds other) {
		copyFrom(other);
	}

	/**
	 * The current clip of the graphics.
	 */
	public Bounds(Graphics g) {
		this(g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
	}

	public final int width() {
		return right - x;
	}

	public final int height() {
		return bottom - y;
	}

	/**
	 * A side given as -1 keeps its size.
	 */
	public final void setSize(int width, int height) {
		if (width != -1)
			right = x + width;
		if (height != -1)
			bottom = y + height;
	}

	public final void setOrigin(int left, int top) {
		// Moves the corner to left, top and keeps the size.
		translate(left - x, top - y);
	}

	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
		right += dx;
		bottom += dy;
	}

	public final void copyFrom(Bounds other) {
		x = other.x;
		y = other.y;
		right = other.right;
		bottom = other.bottom;
	}

	public final boolean intersects(Bounds other) {
		// Far edges are exclusive: [0, 0, 10, 10] and [10, 0, 20, 10] share an edge but do not
		// intersect.
		return x < other.right && other.x < right && y < other.bottom && other.y < bottom;
	}

	/**
	 * Shrinks this rectangle to its intersection with the other; an empty result has a zero or
	 * negative size.
	 */
	public final void clip(Bounds other) {
		if (other.x > x)
			x = other.x;
		if (other.y > y)
			y = other.y;
		if (other.right < right)
			right = other.right;
		if (other.bottom < bottom)
			bottom = other.bottom;
	}

	public final void applyClip(Graphics g) {
		g.setClip(x, y, width(), height());
	}

	/**
	 * True when the first rectangle holds the second.
	 */
	public static final boolean contains(int l, int t, int r, int b, int l2, int t2, int r2, int b2) {
		// Far edges compare with >=, so a rectangle holds itself.
		return l <= l2 && t <= t2 && r >= r2 && b >= b2;
	}

	public final String toString() {
		return "[" + x + ", " + y + ", " + right + ", " + bottom + "]";
	}
}
