// Stand-in for the phone's SMS network, which this machine lacks: MicroEmulator opens sms://
// addresses through this class name. A send refuses a malformed number and prints each message
// with its number. Not part of the program.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		number = name.substring(name.indexOf("//") + 2);
		return this;
	}

	/**
	 * Type ignored: always text, unlike JSR-120, which also offers binary.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		if (!number.matches("\\+?[0-9]{3,20}"))
			throw new IOException("malformed number: " + number);
		System.out.println("SMS to " + number + ": " + ((Text) message).text);
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
