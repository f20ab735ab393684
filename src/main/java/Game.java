import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the start of the program, and its global state: the event codes raised by keys,
 * timers, the SMS thread and state requests, the layers in use and the sound.
 */
public final class Game extends MIDlet {
	public static Game instance;
	public static Screen screen;

	/**
	 * Layers in use: the highest layer of a panel on screen plus one.
	 */
	public static int layerCount;
	public static final boolean[] hiddenLayers = new boolean[64];
	public static boolean transitionHookEnabled;
	/**
	 * Raised on a new screen, which is then repainted whole.
	 */
	public static boolean stateChanged = true;

	/**
	 * The thread that runs the ticks. Codes it raises count in the current tick; codes raised by
	 * any other thread wait in raised for the next tick, so none is lost.
	 */
	public static Thread loopThread;
	private static final boolean[] flags = new boolean[128];
	private static final boolean[] raised = new boolean[128];

	public static Player music;
	public static Player sound;

	public Game() {
		instance = this;
	}

	protected void startApp() {
		// startApp may be called again after a pause. Only the first call builds the screen and
		// starts its loop thread.
		if (screen == null) {
			screen = new Screen();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The loop stops after its current pass.
		Screen.running = false;
		stopMusic();
	}

	public static final void setFlag(int code) {
		// Off the loop thread, the code goes to raised under its lock and counts from the next
		// tick.
		if (Thread.currentThread() == loopThread) {
			flags[code] = true;
		} else {
			synchronized (raised) {
				raised[code] = true;
			}
		}
	}

	public static final boolean isFlagSet(int code) {
		return flags[code];
	}

	public static final void clearFlag(int code) {
		flags[code] = false;
	}

	/**
	 * Starts a tick on the calling thread: the codes raised since the last tick become set.
	 */
	public static final void beginTick() {
		// Taken each tick, so the thread running the ticks is the one setFlag treats as the loop.
		loopThread = Thread.currentThread();
		synchronized (raised) {
			for (int code = 0; code < raised.length; code++) {
				if (raised[code]) {
					flags[code] = true;
					raised[code] = false;
				}
			}
		}
	}

	public static final void endTick() {
		// Every code lasts one tick.
		for (int code = 0; code < flags.length; code++)
			flags[code] = false;
	}

	public static final boolean isLayerHidden(int layer) {
		return hiddenLayers[layer];
	}

	/**
	 * The sound of a state change: snd.res chunk 1.
	 */
	public static final void onTransition() {
		if (!Settings.soundOn)
			return;
		// Only one transition sound plays, because the previous one is closed first.
		if (sound != null)
			sound.close();
		sound = play(1, 0, 1);
	}

	/**
	 * Plays snd.res chunk music (chunk 0) looped when Settings.musicOn, at Settings.volume;
	 * otherwise stops it.
	 */
	public static final void updateMusic() {
		// Stopped first, so turning the music on or changing the volume never leaves two players.
		stopMusic();
		if (Settings.musicOn)
			music = play(0, Settings.volume, -1);
	}

	public static final void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	/**
	 * Plays a MIDI chunk of snd.res with its channel volumes shifted by volume; loops -1 repeats it
	 * for ever.
	 */
	public static final Player play(int chunk, int volume, int loops) {
		MidiWriter writer = new MidiWriter(ImageStore.getChunk((byte) 2, chunk));
		// Null comes back when the chunk cannot be rewritten or the player fails; callers store it
		// as it is.
		if (!writer.rewriteControllers(volume))
			return null;
		try {
			Player player = Manager.createPlayer(writer.openStream(), "audio/midi");
			player.setLoopCount(loops);
			player.start();
			return player;
		} catch (Throwable e) {
			Engine.logError(e.toString());
			return null;
		}
	}
}
