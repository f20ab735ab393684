/**
 * The scrolled world: panels that live in a viewport (have a clipRect), and four arrows that show
 * what lies outside it.
 */
public final class World {

	static {
		// up, down, left, right
		int[][] places = { { 116, 2 }, { 116, 290 }, { 2, 146 }, { 230, 146 } };
		// Slot order is up, down, left, right. setVerticalArrows uses slots 0 and 1, and
		// setHorizontalArrows uses slots 2 and 3, so this order has to stay.
		for (int i = 0; i < 4; i++) {
			Screen.overlays[i] = new RectPanel((short) places[i][0], (short) places[i][1], (short) 8, (short) 8, 0xFFFFFF);
			Screen.overlays[i].visible = false;
		}
		Screen.overlayCount = 4;
	}

	/**
	 * Only panels with a clipRect move. Panels outside any viewport keep their place.
	 */
	public static final void translate(int dx, int dy) {
		for (int l = 0; l < Game.layerCount; l++)
			for (int i = 0; i < Screen.layerCounts[l]; i++)
				if (Screen.layers[l][i] != null && Screen.layers[l][i].hasClipRect())
					Screen.layers[l][i].translate(dx, dy);
	}

	public static final void setVerticalArrows(boolean up, boolean down) {
		Screen.overlays[0].setVisible(up);
		Screen.overlays[1].setVisible(down);
	}

	public static final void setHorizontalArrows(boolean left, boolean right) {
		Screen.overlays[2].setVisible(left);
		Screen.overlays[3].setVisible(right);
	}
}
