/*
 * Provides a multi-tap phone-keypad text field that stores entered characters as bytes in a
 * fixed-capacity buffer and draws them centred in its bounds. setActive binds the keys and creates
 * two timers: one blinks the cursor, and the other ends the current multi-tap cycle. Key and timer
 * events arrive through onKey. A digit key is resolved by readKeyIndex, and getKeyChars filters
 * that key's characters by the inputMode bits. The key then either inserts a new character at the
 * cursor or cycles the character just typed. lastKey, keyChars, charIndex and firstPress carry the
 * cycle state between presses, and restartInput clears it.
 */
import javax.microedition.lcdui.Graphics;

public final class T9TextField extends Panel
{
	/**
	 * Timer handle, where -1 means none exists. setActive creates it, and release cancels it and
	 * resets it to -1.
	 */
	public int commitTimer = -1;
	public int cursorTimer = -1;

	/**
	 * Each entry lists the characters one key cycles through, indexed by readKeyIndex. Entries 0,
	 * 9 and 11 are never reached, because that method returns only 1 to 8, 10 or -1.
	 */
	private static final String[] keyTable = 
	{
		"1",
		"abc2",
		"def3",
		"ghi4",
		"jkl5",
		"mno6",
		"pqrs7",
		"tuv8",
		"wxyz9",
		"*",
		" .0",
		"#"
	};

	/**
	 * Count of used bytes in buffer; cursor stays within 0..length.
	 */
	public int length;
	/**
	 * Bit mask tested in this class: 1 allows letters, 2 digits, 4 space and 8 period. Bit 0x10
	 * stops a '0' from becoming the first character.
	 */
	private int inputMode = 1;

	public byte font;
	private byte[] buffer;
	public boolean active = false;

	private int lastKey = -1;
	private int keyIndex = -1;
	private String keyChars = "";
	private boolean showCursor = false;

	public int cursor = 0;
	private int charIndex = 0;
	/**
	 * While this is false, pressing the same key again rewrites the last character instead of
	 * inserting another.
	 */
	private boolean firstPress = true;

	public boolean capsLock = false;

	public T9TextField(Bounds bounds, byte fontId, int maxLength, int inputMode)
	{
		super(bounds);
		type = 6;
		this.inputMode = inputMode;
		length = 0;
		font = fontId;
		buffer = new byte[maxLength];
	}

	private final void attachKeys()
	{
		for(int i = 0; i <= 9; i++)
			Engine.bindKey(this, (byte)i);
		Engine.bindKey(this, (byte)19);
		Engine.bindKey(this, (byte)14);
		Engine.bindKey(this, (byte)15);
		Engine.bindKey(this, (byte)49);
		Engine.bindKey(this, (byte)68);
		Engine.bindKey(this, (byte)48);
	}

	private final void detachKeys()
	{
		for(int i = 0; i <= 9; i++)
			Engine.unbindKey(this, (byte)i);
		Engine.unbindKey(this, (byte)19);
		Engine.unbindKey(this, (byte)14);
		Engine.unbindKey(this, (byte)15);
		Engine.unbindKey(this, (byte)49);
		Engine.unbindKey(this, (byte)68);
		Engine.unbindKey(this, (byte)48);
	}

	public final byte[] getBytes()
	{
		byte[] state = new byte[length];
		if(length > 0)
			System.arraycopy(buffer, 0, state, 0, length);
		return state;
	}

	/**
	 * Reads the buffer as decimal digits and weights the i-th byte from the end by 10^i. For "42",
	 * i=0 gives 2 and i=1 gives 4*10, so the result is 42.
	 */
	public final int getValue()
	{
		int val = 0;
		for(int i = 0; i < length; i++)
		{
			int n = buffer[(length-i-1)]-'0';
			for(int j = 0; j < i; j++)
				n *= 10;
			val += n;
		}
		return val;
	}

	public final void paint(Graphics g, Bounds clipRect) // put entered text in centre of panel bounds
	{
		if(clipRect == null)
			g.setClip(super.bounds.x, super.bounds.y, super.bounds.width(), super.bounds.height());
		else
		{
			g.setClip(super.bounds.x, super.bounds.y, super.bounds.width(), super.bounds.height());
			g.clipRect(clipRect.x, clipRect.y, clipRect.width(), clipRect.height());
		}

		// Centres the text: in bounds 100 wide, text 40 wide starts 30 in.
		int x = super.bounds.x + ((super.bounds.width() - Engine.measureText(buffer, 0, length, font)) >> 1);
		// Places the cursor after the measured width of the bytes before it.
		int cursorX = x + Engine.measureText(buffer, 0, cursor, font);

		Engine.drawText(buffer, 0, length, x, super.bounds.y, g, font);
		if(showCursor)
		{
			g.setColor(0x00000000);
			g.fillRect(cursorX, super.bounds.y, 1, Engine.lineHeight(font));
		}
	}

	private final int readKeyIndex() // find out which key is being pressed
	{
		keyIndex = -1;

		// The first flag found set wins. Flags 1 to 9 give indices 0 to 8, flag 0 gives 10, and *
		// and # give no key.
		if(Game.isFlagSet(1))
			keyIndex = 0;
		else if(Game.isFlagSet(2))
			keyIndex = 1;
		else if(Game.isFlagSet(3))
			keyIndex = 2;
		else if(Game.isFlagSet(4))
			keyIndex = 3;
		else if(Game.isFlagSet(5))
			keyIndex = 4;
		else if(Game.isFlagSet(6))
			keyIndex = 5;
		else if(Game.isFlagSet(7))
			keyIndex = 6;
		else if(Game.isFlagSet(8))
			keyIndex = 7;
		else if(Game.isFlagSet(9))
			keyIndex = 8;
		else if(Game.isFlagSet(10)) // *
			keyIndex = -1;
		else if(Game.isFlagSet(0))
			keyIndex = 10;
		else if(Game.isFlagSet(11)) // #
			keyIndex = -1;

		if(keyIndex >= keyTable.length)
			keyIndex = -1;

		return keyIndex;
	}

	private final String getKeyChars(int keyIndex)
	{
		String keyChars = "";
		if(keyIndex == -1)
			return "";

		int l = keyTable[keyIndex].length();
		if(l == 0)
			return "";

		// Keeps only the characters the inputMode bits allow. For example, "abc2" gives "abc2"
		// with mode 3, but only "2" with mode 2.
		for(int n = 0; n < l; ++n)
		{
			char c = keyTable[keyIndex].charAt(n);
			if((inputMode & 1) != 0 && (c >= 'a' && c <= 'z'))
				keyChars += c;
			if(c == ' ' && (inputMode & 4) != 0)
				keyChars += c;
			if((inputMode & 2) != 0 && (c >= '0' && c <= '9'))
				keyChars += c;
			if((inputMode & 8) != 0 && c == '.')
				keyChars += c;
		}

		return keyChars;
	}

	public final void release()
	{
		if(commitTimer >= 0)
		{
			Engine.cancelTimer(commitTimer);
			commitTimer = -1;
		}
		if(cursorTimer >= 0)
		{
			Engine.cancelTimer(cursorTimer);
			cursorTimer = -1;
		}
	}

	/**
	 * Resetting lastKey makes the next press of any key start a new character. It runs when the
	 * commit timer fires and after every editing key.
	 */
	private final void restartInput()
	{
		firstPress = true;
		lastKey = -1;
		keyIndex = -1;
		showCursor = true;
		Engine.startTimer(cursorTimer);
		refreshRegion((byte)50);
	}

	public final void onKey(byte id)
	{
		if(!active)
		{
			showCursor = false;
			needsRedraw = false;
			return;
		}
	
		// There is no return here, so id 68 goes on through the code below and ends at
		// readKeyIndex.
		if(id == 68) // toggle caps
		{
			capsLock = !capsLock;
			Engine.log("CAPS changed");
		}
		if(id == 48) // cursor blink timer
		{
			showCursor = !showCursor;
			refreshRegion((byte)50);
			return;
		}
		if(id == 49) // commit timer
		{
			restartInput();
			return;
		}

		if(id == 19) // Backspace
		{
			if(cursor > 0)
			{
				// With bit 0x10 set, this refuses a delete that would leave '0' as the first
				// character.
				if((inputMode & 0x10) != 0 && cursor == 1 && buffer[1] == '0' && length > 1)
					return;

				// Shifts the bytes after the cursor one place left, over the deleted byte.
				int n = cursor;
				while(n != length)
				{
					buffer[(n - 1)] = buffer[n];
					n++;
				}

				length--;
				cursor--;
			}
			
			restartInput();
			return;
		}

		if(id == 14) // cursor left
		{
			if(cursor == 0) return;
			cursor--;

			restartInput();
			return;
		}

		if(id == 15) // cursor right
		{
			if(cursor == length) return;
			cursor++;
			
			restartInput();
			return;
		}
		
		keyIndex = readKeyIndex();
		if(keyIndex == -1)
			return;
		if(keyIndex == lastKey)
		{
			if(keyChars.length() > 1)
			{
				if(!firstPress) // not first press
				{
					if(cursor > 0)
					{
						// Advances cyclically: with "abc2" and charIndex 3 it wraps to 0, then
						// overwrites the byte before the cursor.
						charIndex = (charIndex + 1) % keyChars.length();
						char c = keyChars.charAt(charIndex);
						if(capsLock && (c >= 'a' && c <= 'z'))
							c = (char)(c + ('A' - 'a'));
						Engine.writeChar(buffer, c, cursor - 1);
						showCursor = false;
						Engine.startTimer(commitTimer);
						refreshRegion((byte)50);
						return;
					}
				}
				else
					charIndex = 0;
			}
		}
		else
		{
			// A different key starts a new character, so a full buffer stops it before keyChars
			// changes.
			if(length == buffer.length)
				return;
			keyChars = getKeyChars(keyIndex);
			lastKey = keyIndex;
			charIndex = 0;
		}

		// Also reached by a same-key press after restartInput, which then inserts a fresh first
		// character.
		if(length == buffer.length || keyChars.length() <= 0)
			return;

		if((inputMode & 0x10) != 0 && cursor == 0 && keyChars.charAt(0) == '0')
			return;

		// Copies the prefix, writes the new character, then shifts the suffix right by one. The
		// old last slot is unused, because length was below capacity.
		byte[] newBuffer = new byte[buffer.length];
		System.arraycopy(buffer, 0, newBuffer, 0, cursor);
		char c = keyChars.charAt(0);
		if(capsLock && (c >= 'a' && c <= 'z'))
			c = (char)(c + ('A' - 'a'));
		Engine.writeChar(newBuffer, c, cursor);
		System.arraycopy(buffer, cursor, newBuffer, cursor + 1, buffer.length - (cursor + 1));
		length++;
		buffer = newBuffer;

		// Restarting the commit timer lets further presses of this key within its period cycle the
		// character.
		Engine.startTimer(commitTimer);
		firstPress = false;
		Engine.startTimer(cursorTimer);
		showCursor = false;
		cursor++;
		refreshRegion((byte)50);
	}

	/**
	 * Timers are created only when missing, so toggling the field reuses them until release
	 * discards them.
	 */
	public final void setActive(boolean active)
	{
		this.active = active;
		if(active)
		{
			attachKeys();
			showCursor = true;
			if(cursorTimer < 0)
				cursorTimer = Engine.createTimer(512, 48, true); // cursor blink timer
			if(commitTimer < 0)
				commitTimer = Engine.createTimer(1000, 49, false); // commit timer
			Engine.startTimer(cursorTimer);
			Engine.startTimer(commitTimer);
		}
		else
		{
			showCursor = false;
			detachKeys();
			release();
		}
		refreshRegion((byte)50); // update cursor
	}
}
