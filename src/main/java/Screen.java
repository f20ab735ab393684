import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and the main loop. Panels live in layers by their layer field; each paints its dirty
 * regions into an off-screen image kept between frames.
 */
public final class Screen extends Canvas implements Runnable {
	/**
	 * 64 layers start with 8 slots each; add doubles a layer when it is full.
	 */
	public static Panel[][] layers = new Panel[64][8];
	public static int[] layerCounts = new int[64];
	/**
	 * World's four arrows: up, down, left, right.
	 */
	public static Panel[] overlays = new Panel[4];
	public static int overlayCount;
	/**
	 * The soft-key bar across the bottom.
	 */
	public static ItemCell topPanel = new ItemCell((short) 0, (short) 300, (short) 240, (short) 20, (byte) 0);
	public static boolean dirty;
	public static StateMachine stateMachine;
	public static boolean running = true;

	private static Panel[][] savedLayers;
	private static int[] savedCounts;
	private static int savedLayerCount;
	private static Vector[] savedBindings;

	private Image buffer;

	static {
		// -1 means nothing is in that slot of the bar until a state sets it.
		topPanel.leftText = topPanel.centerIcon = topPanel.rightText = -1;
	}

	public Screen() {
		setFullScreenMode(true);
	}

	public final void run() {
		load();
		stateMachine = new Controller();
		while (running) {
			long start = System.currentTimeMillis();
			tick();
			show();
			// A frame takes about 40 ms. The sleep is at least 5 ms, so a 38 ms frame still sleeps
			// 5.
			long rest = 40 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Loads the five resource files in order while a bar shows the progress. Sections 0 and 1 build
	 * the startup image queue that section 3 decodes. The bar stays until the first state.
	 */
	public final void load() {
		SegmentedBar bar = new SegmentedBar((short) 20, (short) 150, (short) 200, (short) 20, 874, 0, (byte) 0);
		add(bar);
		for (byte section = 0; section < 5; section++) {
			ImageStore.openStream(section);
			while (ImageStore.hasMore(section)) {
				int before = ImageStore.counters[section];
				ImageStore.loadSection(section);
				bar.addItems(ImageStore.counters[section] - before);
				show();
			}
			ImageStore.closeStream(section);
		}
		// Set only once every section is loaded.
		Game.transitionHookEnabled = true;
	}

	/**
	 * One tick: due timers, key dispatch, the state machine; the tick's codes are then cleared.
	 */
	public static final void tick() {
		Game.beginTick();
		// Timers run before key dispatch, so a timer's code reaches its bound panels in the same
		// tick.
		Engine.updateTimers();
		Engine.dispatchKeys();
		stateMachine.tick();
		// This comes last, so no code outlives its tick.
		Game.endTick();
	}

	private final void show() {
		if (dirty || Game.stateChanged) {
			dirty = false;
			// serviceRepaints waits for paint to return, so the next tick never changes panels
			// mid-paint.
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Puts a panel on its layer and records its place in it.
	 */
	public static final void add(Panel panel) {
		int layer = panel.layer;
		if (layerCounts[layer] == layers[layer].length) {
			// A full layer doubles, from 8 to 16 for example, and keeps its panels in order.
			Panel[] grown = new Panel[2 * layers[layer].length];
			System.arraycopy(layers[layer], 0, grown, 0, layerCounts[layer]);
			layers[layer] = grown;
		}
		layers[layer][layerCounts[layer]] = panel;
		if (layer >= Game.layerCount)
			Game.layerCount = layer + 1;
		// The panel's place is its index in the layer before the count grows.
		panel.setPlace(layerCounts[layer]++, layer);
	}

	/**
	 * Empties the layers; the panels' key bindings go with them.
	 */
	public static final void resetPanels() {
		for (int l = 0; l < layers.length; l++) {
			for (int i = 0; i < layerCounts[l]; i++)
				layers[l][i] = null;
			layerCounts[l] = 0;
		}
		Game.layerCount = 0;
		// A new table drops every binding at once.
		Engine.bindings = new Vector[128];
		World.setVerticalArrows(false, false);
		World.setHorizontalArrows(false, false);
	}

	/**
	 * Keeps a copy of the panels, of their key bindings and of Game.layerCount; the bindings stay
	 * with the copy until restorePanels.
	 */
	public static final void backupPanels() {
		savedLayers = new Panel[layers.length][];
		for (int l = 0; l < layers.length; l++) {
			savedLayers[l] = new Panel[layers[l].length];
			// The arrays are copied but the panels are shared, so changes made to a panel survive
			// a restore.
			System.arraycopy(layers[l], 0, savedLayers[l], 0, layers[l].length);
		}
		savedCounts = new int[layerCounts.length];
		System.arraycopy(layerCounts, 0, savedCounts, 0, layerCounts.length);
		savedLayerCount = Game.layerCount;
		savedBindings = Engine.bindings;
		// The popup starts with no bindings; the old ones wait in savedBindings.
		Engine.bindings = new Vector[128];
	}

	/**
	 * Puts the copy of backupPanels back: the panels added since are gone.
	 */
	public static final void restorePanels() {
		if (savedLayers == null)
			return;
		layers = savedLayers;
		layerCounts = savedCounts;
		Game.layerCount = savedLayerCount;
		Engine.bindings = savedBindings;
		savedLayers = null;
		// The whole screen repaints so nothing of the popup stays.
		Game.stateChanged = true;
	}

	protected final void paint(Graphics g) {
		if (buffer == null)
			buffer = Image.createImage(getWidth(), getHeight());
		Graphics bg = buffer.getGraphics();
		if (Game.stateChanged) {
			Game.stateChanged = false;
			// A new screen starts from black, with every panel marked for redrawing.
			bg.setColor(0);
			bg.fillRect(0, 0, getWidth(), getHeight());
			for (int l = 0; l < Game.layerCount; l++)
				for (int i = 0; i < layerCounts[l]; i++)
					if (layers[l][i] != null)
						layers[l][i].needsRedraw = true;
			for (int i = 0; i < overlayCount; i++)
				overlays[i].needsRedraw = true;
			topPanel.needsRedraw = true;
		}
		// Lower layers paint first. Overlays and the bar paint last, over every layer.
		for (int l = 0; l < Game.layerCount; l++) {
			// A hidden layer keeps its panels but paints none of them.
			if (Game.isLayerHidden(l))
				continue;
			for (int i = 0; i < layerCounts[l]; i++)
				if (layers[l][i] != null)
					layers[l][i].paint(bg);
		}
		for (int i = 0; i < overlayCount; i++)
			overlays[i].paint(bg);
		topPanel.paint(bg);
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * MIDP key codes to event codes: digits 0-9, * 10, # 11 and 68, up 12, down 13, left 14,
	 * right 15, fire 16, soft keys 17 and 18, clear 19.
	 */
	protected final void keyPressed(int keyCode) {
		// MIDP digit key codes are contiguous, so key n raises code n.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			Game.setFlag(keyCode - KEY_NUM0);
		else if (keyCode == KEY_STAR)
			Game.setFlag(10);
		else if (keyCode == KEY_POUND) {
			// # raises two codes, 11 and 68.
			Game.setFlag(11);
			Game.setFlag(68);
		} else if (keyCode == -6)
			Game.setFlag(17);
		else if (keyCode == -7)
			Game.setFlag(18);
		else if (keyCode == -8)
			Game.setFlag(19);
		else {
			// Only keys not matched above are mapped through game actions.
			switch (getGameAction(keyCode)) {
			case UP:
				Game.setFlag(12);
				break;
			case DOWN:
				Game.setFlag(13);
				break;
			case LEFT:
				Game.setFlag(14);
				break;
			case RIGHT:
				Game.setFlag(15);
				break;
			case FIRE:
				Game.setFlag(16);
				break;
			}
		}
	}
}
