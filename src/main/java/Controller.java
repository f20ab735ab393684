/**
 * The program's state machine. Each used state builds its screen from its composition (composition
 * N for state N), then sets the texts and wires the widgets that compositions cannot hold.
 */
public final class Controller extends StateMachine {
	private FocusableItem[] items;
	/**
	 * The scrolling text label of state 3, kept so onEntry3 can reset it before leaving.
	 */
	private TextLabel reader;
	/**
	 * The two input fields of state 4: index 0 takes up to 15 characters, index 1 up to 320, and
	 * only index 1 is counted in segments.
	 */
	private T9TextField[] fields;
	/**
	 * Index into fields of the field that takes keys, always 0 or 1, flipped with 1 - activeField.
	 */
	private int activeField;
	private TextLabel segments;
	private TextLabel hint;
	/**
	 * Length of fields[1] when the segment count was last built, so onEntry4 can tell when to
	 * rebuild it.
	 */
	private int messageLength;
	/**
	 * Set once the send result has been put on screen, so the result panels are built only once
	 * per send.
	 */
	private boolean resultShown;

	/**
	 * The SmsSender instance is not kept; the class is reached through static members below (send,
	 * getSegmentCount, waiting).
	 */
	public Controller() {
		new SmsSender();
	}

	/**
	 * Puts sequence seq of the state's composition on screen, with the images the state needs
	 * loaded and the others released.
	 */
	private final Panel[] build(int state, int seq) {
		// Repeats until prepareImages(state) returns false, calling loadNextN(111) after each true
		// result, so every image the state needs is loaded before any panel is created.
		while (ImageStore.prepareImages(state))
			ImageStore.loadNextN(111);
		// Panels are created and added in composition order, so callers rely on fixed indexes such
		// as panels[3] being the same panel each time.
		Panel[] panels = new Panel[ImageStore.getCtrlValue(state, seq)];
		for (int i = 0; i < panels.length; i++) {
			panels[i] = ImageStore.createSprite(state, seq, i);
			Screen.add(panels[i]);
		}
		return panels;
	}

	private static final void softKeys(int left, int right) {
		// Only the left and right ids change; -1 is passed where a state shows no key on that
		// side.
		Screen.topPanel.setContent(left, (byte) 0, -1, (byte) 0, right, (byte) 0);
	}

	// 1: the menu

	public void onState1() {
		if (previousState == 11) {
			// back from the exit popup: the menu's panels were restored as they were
			ImageStore.prepareImages(1);
			// Undoes the saveState in onState11, bringing back the menu's soft keys (6 and 5) that
			// the popup replaced.
			Screen.topPanel.restoreState();
			return;
		}
		Panel[] panels = build(1, 0);
		((TextLabel) panels[3]).setText(8);
		items = new FocusableItem[5];
		for (int i = 0; i < items.length; i++) {
			items[i] = (FocusableItem) panels[5 + i];
			// Each item gets its own copy of panel 4's bounds, so clipping one item's rectangle
			// cannot move panel 4 or the other items.
			items[i].clipRect = new Bounds(panels[4].bounds);
			items[i].navMask = 2;
			// Texts 1 to 5 in item order; items 2 and 3 are overwritten right after by
			// showSettings.
			items[i].setText(1 + i);
			if (i > 0) {
				// The five items form a chain that is open at both ends: items[0] has no left
				// neighbour and items[4] has no right one.
				items[i].leftItem = items[i - 1];
				items[i - 1].rightItem = items[i];
			}
		}
		showSettings();
		items[0].setFocused(true);
		softKeys(6, 5);
	}

	public void onEntry1() {
		// Fire (16) and the left soft key (17) select, the right soft key (18) opens the exit
		// popup, and left or right (14, 15) on the music item change the volume; the first match
		// wins when several codes are set in one tick.
		if (Game.isFlagSet(16) || Game.isFlagSet(17)) {
			for (int i = 0; i < items.length; i++)
				if (items[i].focused)
					select(i);
		} else if (Game.isFlagSet(18)) {
			setState((byte) 11);
		} else if (items[2].focused && (Game.isFlagSet(14) || Game.isFlagSet(15))) {
			// Steps of 10 held to -100..0: at -100 a left press gives -110, clamped back to -100;
			// at 0 a right press gives 10, clamped to 0.
			Settings.volume += Game.isFlagSet(14) ? -10 : 10;
			if (Settings.volume < -100)
				Settings.volume = -100;
			if (Settings.volume > 0)
				Settings.volume = 0;
			// updateMusic stops the player and, if music is on, starts a new one at the new
			// volume.
			Game.updateMusic();
			showSettings();
		}
	}

	private final void select(int item) {
		switch (item) {
		case 0:
			setState((byte) 3);
			break;
		case 1:
			setState((byte) 4);
			break;
		case 2:
			// updateMusic follows the toggle: it stops the music and starts it again only when
			// musicOn is now true.
			Settings.musicOn = !Settings.musicOn;
			Game.updateMusic();
			showSettings();
			break;
		case 3:
			// Only Game.onTransition reads soundOn, so no player is started or stopped here.
			Settings.soundOn = !Settings.soundOn;
			showSettings();
			break;
		case 4:
			setState((byte) 11);
			break;
		}
	}

	private final void showSettings() {
		// The volume is appended only when nonzero: at -30 the text ends in " -30", at 0 it shows
		// just on or off.
		items[2].setText(ImageStore.getString(3) + ": " + ImageStore.getString(Settings.musicOn ? 22 : 23)
				+ (Settings.volume != 0 ? " " + Settings.volume : ""));
		items[3].setText(ImageStore.getString(4) + ": " + ImageStore.getString(Settings.soundOn ? 22 : 23));
	}

	// 3: the reader

	public void onState3() {
		Panel[] panels = build(3, 0);
		((TextLabel) panels[1]).setText(20);
		reader = (TextLabel) panels[2];
		reader.setText(21);
		// rolls up to its last line, then scrolls by hand
		reader.configure(1, 1, (byte) 0);
		reader.setMode((byte) 3);
		// No left key; only the right soft key (code 18) leaves this state.
		softKeys(-1, 7);
	}

	public void onEntry3() {
		if (Game.isFlagSet(18)) {
			reader.resetToDefault();
			setState((byte) 1);
		}
	}

	// 4: the SMS form

	public void onState4() {
		// Set before the early return, because state 12 replaced the soft keys and the restored
		// form must get its own back.
		softKeys(15, 7);
		if (previousState == 12) {
			// back from the sending popup: the form's panels were restored as they were
			ImageStore.prepareImages(4);
			return;
		}
		Panel[] panels = build(4, 0);
		((TextLabel) panels[1]).setText(2);
		((TextLabel) panels[2]).setText(16);
		((TextLabel) panels[4]).setText(17);
		segments = (TextLabel) panels[6];
		hint = (TextLabel) panels[7];
		hint.setText(0);
		// digits with no leading zero; letters, space and period
		fields = new T9TextField[] { new T9TextField(panels[3].bounds, (byte) 4, 15, 0x12),
				new T9TextField(panels[5].bounds, (byte) 4, 320, 1 | 4 | 8) };
		for (int i = 0; i < fields.length; i++) {
			// Layer 2 puts the fields above panels on layers 0 and 1, since Screen paints layers
			// in ascending order.
			fields[i].layer = 2;
			Screen.add(fields[i]);
		}
		activeField = 0;
		fields[0].setActive(true);
		// Also sets messageLength for the first time.
		showSegments();
	}

	public void onEntry4() {
		// Up or down moves input to the other field; the old one is turned off before the new one
		// is turned on.
		if (Game.isFlagSet(12) || Game.isFlagSet(13)) {
			fields[activeField].setActive(false);
			activeField = 1 - activeField;
			fields[activeField].setActive(true);
		}
		// Rebuilds the count only on ticks where fields[1]'s length moved, e.g. after one typed
		// character the stored length is one less than fields[1].length.
		if (fields[1].length != messageLength)
			showSegments();
		// The left soft key checks fields[0] first: if both are empty only hint 18 shows; the
		// popup opens only when both hold text.
		if (Game.isFlagSet(17)) {
			if (fields[0].length == 0)
				hint.setText(18);
			else if (fields[1].length == 0)
				hint.setText(19);
			else
				setState((byte) 12);
		} else if (Game.isFlagSet(18)) {
			// Both fields are turned off before the menu is built.
			fields[0].setActive(false);
			fields[1].setActive(false);
			setState((byte) 1);
		}
	}

	private final void showSegments() {
		messageLength = fields[1].length;
		// The bytes of fields[1] become a String with the platform's default encoding before the
		// count.
		segments.setText(ImageStore.getString(24) + SmsSender.getSegmentCount(new String(fields[1].getBytes())));
	}

	// 11: the exit popup over the menu

	public void onState11() {
		Panel[] panels = build(11, 0);
		((TextLabel) panels[2]).setText(11);
		// Saved before softKeys replaces the bar, so returning to state 1 can restore the menu's
		// soft keys.
		Screen.topPanel.saveState();
		softKeys(9, 10);
	}

	public void onEntry11() {
		if (Game.isFlagSet(17)) {
			// destroyApp sets Screen.running to false and stops the music, which ends the main
			// loop after this tick.
			Game.instance.destroyApp(true);
			Game.instance.notifyDestroyed();
		} else if (Game.isFlagSet(18)) {
			// State 1 then takes its early-return path, keeping the menu as it was.
			setState((byte) 1);
		}
	}

	// 12: the sending popup over the SMS form

	public void onState12() {
		Panel[] panels = build(12, 0);
		((TextLabel) panels[2]).setText(12);
		// Cleared so the result of this send can be shown once.
		resultShown = false;
		softKeys(-1, 7);
		// Passes the text of fields[1] first and of fields[0] second, both through the default
		// encoding.
		SmsSender.send(new String(fields[1].getBytes()), new String(fields[0].getBytes()));
	}

	public void onEntry12() {
		// the popup has been shown: the message may go
		SmsSender.waiting = false;
		// Codes 78 and 79 raised by another thread reach the flags at the next tick's start, so
		// the result appears one tick after they are raised.
		if (!resultShown && (Game.isFlagSet(78) || Game.isFlagSet(79))) {
			Panel[] panels = build(12, 1);
			((TextLabel) panels[1]).setText(Game.isFlagSet(78) ? 13 : 14);
			resultShown = true;
			softKeys(-1, 25);
		} else if (Game.isFlagSet(17) || Game.isFlagSet(18)) {
			setState((byte) 4);
		}
	}

	// the states that no screen uses
	public void onState5() {
	}

	public void onState6() {
	}

	public void onState7() {
	}

	public void onState8() {
	}

	public void onState9() {
	}

	public void onState10() {
	}

	public void onState13() {
	}

	public void onState14() {
	}

	public void onState15() {
	}

	public void onState16() {
	}

	public void onState17() {
	}

	public void onState18() {
	}

	public void onState19() {
	}

	public void onState20() {
	}

	public void onState21() {
	}

	public void onState22() {
	}

	public void onState23() {
	}

	public void onState24() {
	}

	public void onState25() {
	}

	public void onState26() {
	}

	public void onState27() {
	}

	public void onState28() {
	}

	public void onState29() {
	}

	public void onState30() {
	}

	public void onState31() {
	}

	public void onState32() {
	}

	public void onState33() {
	}

	public void onState34() {
	}

	public void onState35() {
	}

	public void onState36() {
	}

	public void onState37() {
	}

	public void onState38() {
	}

	public void onState39() {
	}

	public void onState40() {
	}

	public void onState41() {
	}

	public void onState42() {
	}

	public void onState43() {
	}

	public void onState44() {
	}

	public void onState45() {
	}

	public void onState46() {
	}

	public void onState47() {
	}

	public void onState48() {
	}

	public void onState49() {
	}

	public void onState50() {
	}

	public void onState51() {
	}

	public void onState52() {
	}

	public void onState53() {
	}

	public void onState54() {
	}

	public void onState55() {
	}

	public void onState56() {
	}

	public void onState57() {
	}

	public void onState58() {
	}

	public void onState59() {
	}

	public void onState60() {
	}

	public void onState61() {
	}

	public void onState62() {
	}

	public void onState63() {
	}

	public void onState64() {
	}

	public void onState65() {
	}

	public void onState66() {
	}

	public void onState67() {
	}

	public void onState68() {
	}

	public void onState69() {
	}

	public void onState70() {
	}

	public void onState71() {
	}

	public void onState72() {
	}

	public void onState73() {
	}

	public void onState74() {
	}

	public void onState75() {
	}

	public void onState76() {
	}

	public void onState77() {
	}

	public void onState78() {
	}

	public void onState79() {
	}

	public void onState80() {
	}

	public void onState81() {
	}

	public void onState82() {
	}

	public void onState83() {
	}

	public void onState84() {
	}

	public void onState85() {
	}

	public void onState86() {
	}

	public void onState87() {
	}

	public void onState88() {
	}

	public void onState89() {
	}

	public void onState90() {
	}

	public void onState91() {
	}

	public void onState92() {
	}

	public void onState93() {
	}

	public void onState94() {
	}

	public void onState95() {
	}

	public void onState96() {
	}

	public void onState97() {
	}

	public void onState98() {
	}

	public void onState99() {
	}

	public void onState100() {
	}

	public void onState101() {
	}

	public void onState102() {
	}

	public void onState103() {
	}

	public void onState104() {
	}

	public void onState105() {
	}

	public void onState106() {
	}

	public void onState107() {
	}

	public void onState108() {
	}

	public void onState109() {
	}

	/**
	 * The entry handlers of these states are empty as well, so no event code does anything while
	 * one of them is current, and Game.endTick clears the codes at the end of the tick.
	 */
	public void onEntry5() {
	}

	public void onEntry6() {
	}

	public void onEntry7() {
	}

	public void onEntry8() {
	}

	public void onEntry9() {
	}

	public void onEntry10() {
	}

	public void onEntry13() {
	}

	public void onEntry14() {
	}

	public void onEntry15() {
	}

	public void onEntry16() {
	}

	public void onEntry17() {
	}

	public void onEntry18() {
	}

	public void onEntry19() {
	}

	public void onEntry20() {
	}

	public void onEntry21() {
	}

	public void onEntry22() {
	}

	public void onEntry23() {
	}

	public void onEntry24() {
	}

	public void onEntry25() {
	}

	public void onEntry26() {
	}

	public void onEntry27() {
	}

	public void onEntry28() {
	}

	public void onEntry29() {
	}

	public void onEntry30() {
	}

	public void onEntry31() {
	}

	public void onEntry32() {
	}

	public void onEntry33() {
	}

	public void onEntry34() {
	}

	public void onEntry35() {
	}

	public void onEntry36() {
	}

	public void onEntry37() {
	}

	public void onEntry38() {
	}

	public void onEntry39() {
	}

	public void onEntry40() {
	}

	public void onEntry41() {
	}

	public void onEntry42() {
	}

	public void onEntry43() {
	}

	public void onEntry44() {
	}

	public void onEntry45() {
	}

	public void onEntry46() {
	}

	public void onEntry47() {
	}

	public void onEntry48() {
	}

	public void onEntry49() {
	}

	public void onEntry50() {
	}

	public void onEntry51() {
	}

	public void onEntry52() {
	}

	public void onEntry53() {
	}

	public void onEntry54() {
	}

	public void onEntry55() {
	}

	public void onEntry56() {
	}

	public void onEntry57() {
	}

	public void onEntry58() {
	}

	public void onEntry59() {
	}

	public void onEntry60() {
	}

	public void onEntry61() {
	}

	public void onEntry62() {
	}

	public void onEntry63() {
	}

	public void onEntry64() {
	}

	public void onEntry65() {
	}

	public void onEntry66() {
	}

	public void onEntry67() {
	}

	public void onEntry68() {
	}

	public void onEntry69() {
	}

	public void onEntry70() {
	}

	public void onEntry71() {
	}

	public void onEntry72() {
	}

	public void onEntry73() {
	}

	public void onEntry74() {
	}

	public void onEntry75() {
	}

	public void onEntry76() {
	}

	public void onEntry77() {
	}

	public void onEntry78() {
	}

	public void onEntry79() {
	}

	public void onEntry80() {
	}

	public void onEntry81() {
	}

	public void onEntry82() {
	}

	public void onEntry83() {
	}

	public void onEntry84() {
	}

	public void onEntry85() {
	}

	public void onEntry86() {
	}

	public void onEntry87() {
	}

	public void onEntry88() {
	}

	public void onEntry89() {
	}

	public void onEntry90() {
	}

	public void onEntry91() {
	}

	public void onEntry92() {
	}

	public void onEntry93() {
	}

	public void onEntry94() {
	}

	public void onEntry95() {
	}

	public void onEntry96() {
	}

	public void onEntry97() {
	}

	public void onEntry98() {
	}

	public void onEntry99() {
	}

	public void onEntry100() {
	}

	public void onEntry101() {
	}

	public void onEntry102() {
	}

	public void onEntry103() {
	}

	public void onEntry104() {
	}

	public void onEntry105() {
	}

	public void onEntry106() {
	}

	public void onEntry107() {
	}

	public void onEntry108() {
	}

	/**
	 * State 109 is the highest state number with a handler in this class.
	 */
	public void onEntry109() {
	}
}
