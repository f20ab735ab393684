// Stand-in for the JSR-120 Wireless Messaging API, which no registry serves: only the members
// that the program calls. Not part of the program.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	/**
	 * JSR-120 also declares receive, listener and segment methods.
	 */
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
