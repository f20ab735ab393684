import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private static String message = "";
	private static String address = "";
	private static Thread thread = null;
	private static SmsSender instance = null;
	public static boolean waiting = false;

	public SmsSender() {
		instance = this;
	}

	/**
	 * Needs an SmsSender to have been constructed first. waiting is set before start so the new
	 * thread cannot send before the flag is cleared.
	 */
	public static final void send(String text, String number) {
		message = text;
		address = number;
		thread = new Thread(instance);
		waiting = true;
		thread.start();
	}

	public final void run() {
		// sending starts once another part of the program clears the flag
		while (waiting) {
			Thread.yield();
		}
		String url = "sms://" + address;
		MessageConnection connection = null;

		try {
			TextMessage textMessage;
			String platform;
			textMessage = (TextMessage) (connection = (MessageConnection) Connector.open(url)).newMessage("text");
			// these handsets need long texts sent as separate 160-character messages
			if ((platform = System.getProperty("microedition.platform")) != null
					&& (platform.indexOf("Nokia6630") != -1 || platform.indexOf("NokiaN70") != -1)
					&& message.length() > 160) {
				String remaining = message;

				// A 350-character text goes out as 160, then 160, then the last 30 below.
				for (; remaining.length() > 160; remaining = remaining.substring(160)) {
					textMessage.setPayloadText(remaining.substring(0, 160));
					connection.send(textMessage);
				}

				textMessage.setPayloadText(remaining);
				connection.send(textMessage);
			} else {
				textMessage.setPayloadText(message);
				connection.send(textMessage);
			}

			Game.setFlag((byte) 78);
		} catch (Throwable e) {
			Engine.logError("1-" + e.toString());
			Game.setFlag((byte) 79);
		}
		// Runs after success and failure alike, so a failed close reports 79 even after a
		// successful send.
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				Engine.logError("2-" + e.toString());
				Game.setFlag((byte) 79);
			}
		}
	}

	/**
	 * Returns the number of 160-character messages, rounded up, as a digit character: 161
	 * characters give 1 + 1 + 48, which is '2'.
	 */
	public static final char getSegmentCount(String text) {
		return (char) (text.length() / 160 + (text.length() % 160 != 0 ? 1 : 0) + 48);
	}
}
