/*
 * Runs the whole program from its loaded resources: a fresh Controller starts in the menu, each
 * key code gets one Screen.tick, and the tests follow the program's states through menu
 * navigation, state changes that load and release images, the text reader, SMS sending with its
 * popups, the exit popup and music and sound. Static state persists across tests in this class, so
 * resources load only once and any settings a test changes are set back at its end. Messages sent
 * go to System.out, which send captures.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.Injected;

/**
 * The program's jobs, driven by event codes through the loaded resources, Screen, Engine and the
 * Controller, tick by tick.
 */
@RunWith(Midlet.class)
public class ProgramTest {
	/**
	 * The class shares static state between tests, so loading once is enough.
	 */
	private static boolean loaded;

	/** A fresh menu, as after the program's start. */
	private static void start() {
		if (!loaded) {
			new Screen().load();
			loaded = true;
		}
		StateMachine.mode = 0;
		Screen.stateMachine = new Controller();
		// One tick lets the Controller enter its first state, the menu, state 1.
		Screen.tick();
		assertEquals(1, Screen.stateMachine.state);
	}

	private static void press(int... codes) {
		for (int code : codes) {
			// Each code gets its own tick, so a sequence of presses acts as separate key presses.
			Game.setFlag(code);
			Screen.tick();
		}
	}

	/** Ticks until the condition holds, for at most ten seconds. */
	private static void await(Condition condition) throws Exception {
		// Ticks every 10 ms for at most ten seconds, then asserts, so a condition that never holds
		// fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			Screen.tick();
			Thread.sleep(10);
		}
		assertTrue(condition.holds());
	}

	private interface Condition {
		boolean holds();
	}

	private static FocusableItem item(int i) {
		// The menu items sit on layer 2 from index 2 onward.
		return (FocusableItem) Screen.layers[2][2 + i];
	}

	private static String text(Panel label) {
		return new String(((TextLabel) label).text);
	}

	@Test
	public void theMenuShowsItsItemsAndScrollsToTheFocus() {
		start();
		assertEquals(1, Screen.layerCounts[0]);
		assertEquals(2, Screen.layerCounts[1]);
		assertEquals(7, Screen.layerCounts[2]);
		assertEquals(3, Game.layerCount);
		assertEquals("Menu", text(Screen.layers[2][1]));
		assertEquals("Read", new String(item(0).text));
		assertTrue(item(0).focused);
		assertEquals(6, Screen.topPanel.leftText);
		assertEquals(5, Screen.topPanel.rightText);
		Bounds viewport = Screen.layers[1][1].bounds;
		// The fifth item starts outside the viewport; four presses of 13 bring it to the
		// viewport's bottom edge and push the first item out.
		assertTrue(item(4).isClipped());
		press(13, 13, 13, 13);
		assertTrue(item(4).focused);
		assertEquals(viewport.bottom, item(4).bounds.bottom);
		assertTrue("the first item scrolled out", item(0).isClipped());
		press(12);
		assertTrue(item(3).focused);
	}

	@Test
	public void aNewStateLoadsItsImagesAndReleasesTheRest() {
		start();
		// Entering state 3 loads image 2 and releases images outside row 0, such as image 4 and
		// the pixels of image 5; going back to the menu reverses this.
		press(16);
		assertEquals(3, Screen.stateMachine.state);
		assertNotNull(ImageStore.images[2]);
		assertNull(ImageStore.images[4]);
		assertNull(ImageStore.imageAux[5]);
		assertNotNull("row 0 stays", ImageStore.images[0]);
		assertEquals(240 * 320 * 3, Engine.imageData[1].length);
		press(18);
		assertEquals(1, Screen.stateMachine.state);
		assertNotNull(ImageStore.imageAux[5]);
		assertNull(ImageStore.images[2]);
	}

	@Test
	public void theReaderRollsToTheEndThenScrollsByHand() throws Exception {
		start();
		press(16);
		final TextLabel reader = (TextLabel) Screen.layers[1][1];
		final int line = Engine.lineHeight(reader.font);
		final int bottom = reader.bounds.height() - reader.getLength() * line;
		assertTrue("longer than its box", bottom < -3 * line);
		press(13);
		// Code 13 starts a roll rather than a three-line jump, so the offset stays above three
		// lines down.
		assertTrue(reader.scrollOffset <= 0 && reader.scrollOffset > -3 * line);
		await(new Condition() {
			public boolean holds() {
				return reader.scrollOffset == bottom;
			}
		});
		assertFalse(Screen.overlays[1].visible);
		assertTrue(Screen.overlays[0].visible);
		press(12);
		// Once the roll has reached the end, code 12 scrolls three lines up by hand and the down
		// arrow shows again.
		assertEquals(bottom + 3 * line, reader.scrollOffset);
		assertTrue(Screen.overlays[1].visible);
		press(18);
		assertEquals(1, Screen.stateMachine.state);
	}

	private static String send(String number, int messageKeys) throws Exception {
		start();
		// 13 focuses the second menu item and 16 opens the editor, state 4.
		press(13, 16);
		assertEquals(4, Screen.stateMachine.state);
		for (int i = 0; i < number.length(); i++)
			press(number.charAt(i) - '0');
		press(13);
		for (int i = 0; i < messageKeys; i++)
			press(4, 49);
		// read by reflection: MicroEmulator rewrites System.out in MIDlet classes to its logger
		PrintStream console = (PrintStream) System.class.getField("out").get(null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// 17 sends and opens state 12; rightText 25 on the top panel marks the result as
			// shown.
			press(17);
			assertEquals(12, Screen.stateMachine.state);
			await(new Condition() {
				public boolean holds() {
					return Screen.topPanel.rightText == 25;
				}
			});
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	public void aTypedMessageIsSentAndTheResultShown() throws Exception {
		String sent = send("123", 2);
		assertTrue(sent, sent.contains("SMS to 123: gg\n"));
		assertEquals("Message sent", text(Screen.layers[14][0]));
		// The result popup reuses the bounds of the sending popup's box.
		assertEquals("the sending popup's box, shared by the result", Screen.layers[11][0].bounds.toString(),
				Screen.layers[13][0].bounds.toString());
		press(18);
		assertEquals(4, Screen.stateMachine.state);
		assertEquals(3, Game.layerCount);
		T9TextField number = (T9TextField) Screen.layers[2][0];
		assertEquals("123", new String(number.getBytes()));
		// Returning to the editor keeps the number and shows the count of messages sent.
		assertEquals("Messages: 1", text(Screen.layers[1][5]));
		assertTrue(((T9TextField) Screen.layers[2][1]).active);
		press(18);
		assertEquals(1, Screen.stateMachine.state);
	}

	@Test
	public void anEmptyNumberIsRefusedWithAHint() {
		start();
		// Sending with an empty number keeps the editor in state 4 and shows a hint; once a digit
		// is entered, the missing message gets its own hint.
		press(13, 16, 17);
		assertEquals(4, Screen.stateMachine.state);
		assertEquals("Enter a number", text(Screen.layers[1][6]));
		press(5, 17);
		assertEquals(4, Screen.stateMachine.state);
		assertEquals("Enter a message", text(Screen.layers[1][6]));
		press(18);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aLongTextGoesOutInTwoMessagesOnSomeHandsets() throws Exception {
		// System.getProperty in MIDlet classes reads the device's properties, held by the class
		// that MicroEmulator's own loader gives
		Field field = Injected.class.getClassLoader().loadClass("org.microemu.app.util.MIDletSystemProperties")
				.getDeclaredField("props");
		field.setAccessible(true);
		Map<String, String> properties = (Map<String, String>) field.get(null);
		String platform = System.getProperty("microedition.platform");
		// The device property is read through MicroEmulator's table, so it is set there and put
		// back in the finally block.
		properties.put("microedition.platform", "Nokia6630");
		try {
			String sent = send("4477", 170);
			// With this platform value, 170 characters go out as two messages, one of 160 and one
			// of 10.
			assertEquals(sent, 2, sent.split("SMS to 4477: ").length - 1);
			assertTrue(sent.contains(": " + repeat('g', 160) + "\n"));
			assertTrue(sent.contains(": " + repeat('g', 10) + "\n"));
			assertEquals("Messages: 2", text(Screen.layers[1][5]));
		} finally {
			properties.put("microedition.platform", platform);
		}
		press(18, 18);
	}

	private static String repeat(char c, int n) {
		StringBuffer s = new StringBuffer();
		while (n-- > 0)
			s.append(c);
		return s.toString();
	}

	@Test
	public void aMalformedNumberFails() throws Exception {
		// A two-digit number sends nothing and the result popup reports the failure.
		String sent = send("12", 1);
		assertFalse(sent.contains("SMS to"));
		assertEquals("Sending failed", text(Screen.layers[14][0]));
		press(18, 18);
	}

	@Test
	public void theExitPopupGivesTheMenuBackAsItWas() {
		start();
		// 18 in the menu opens the exit popup, state 11, which adds ten layers and changes the
		// left soft key.
		press(13, 13, 18);
		assertEquals(11, Screen.stateMachine.state);
		assertEquals(13, Game.layerCount);
		assertEquals("Exit the program?", text(Screen.layers[12][0]));
		assertEquals(9, Screen.topPanel.leftText);
		press(13);
		// Leaving the popup removes its layers and restores the menu's focus, soft keys and key
		// bindings.
		press(18);
		assertEquals(1, Screen.stateMachine.state);
		assertEquals(3, Game.layerCount);
		assertEquals(0, Screen.layerCounts[12]);
		assertTrue("the same focus", item(2).focused);
		assertEquals(6, Screen.topPanel.leftText);
		assertEquals(5, Screen.topPanel.rightText);
		press(13);
		assertTrue("its keys are bound again", item(3).focused);
	}

	@Test
	public void musicPlaysAtTheChosenVolume() throws Exception {
		start();
		// Focusing item 2 and pressing 14 four times lowers the volume by 10 each time, to -40.
		press(13, 13, 14, 14, 14, 14);
		assertEquals(-40, Settings.volume);
		assertEquals("Music: off -40", new String(item(2).text));
		press(16);
		assertTrue(Settings.musicOn);
		assertEquals(Player.STARTED, Game.music.getState());
		Field field = Game.music.getClass().getDeclaredField("sequence");
		field.setAccessible(true);
		int volumes = 0;
		// The player's MIDI sequence holds a single volume controller, 100 shifted by -40, as
		// MidiWriter rewrites it.
		for (Track track : ((Sequence) field.get(Game.music)).getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				MidiEvent event = track.get(i);
				if (event.getMessage() instanceof ShortMessage
						&& ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.CONTROL_CHANGE
						&& ((ShortMessage) event.getMessage()).getData1() == 7) {
					assertEquals(100 - 40, ((ShortMessage) event.getMessage()).getData2());
					volumes++;
				}
			}
		}
		assertEquals(1, volumes);
		press(16);
		assertFalse(Settings.musicOn);
		assertNull(Game.music);
		// Volume is static, so it is reset for the following tests.
		Settings.volume = 0;
	}

	@Test
	public void aStateChangeSoundsOnlyWithSoundOn() {
		start();
		press(16, 18);
		// Entering state 3 with sound off creates no player.
		assertNull(Game.sound);
		press(13, 13, 13, 16);
		assertTrue(Settings.soundOn);
		press(12, 12, 12, 16);
		assertEquals(3, Screen.stateMachine.state);
		assertEquals(Player.STARTED, Game.sound.getState());
		press(18);
		// The sound setting is static, so it is switched off again for later tests.
		Settings.soundOn = false;
	}
}
