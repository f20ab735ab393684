// Stand-in for the JSR-120 Wireless Messaging API, which no registry serves: only the members
// that the program calls. Not part of the program.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	/**
	 * JSR-120 also has getPayloadText, absent here.
	 */
	void setPayloadText(String data);
}
