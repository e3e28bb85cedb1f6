/*
 * Adds nothing to Message but its package, so a test can show the filter refusing it.
 */
package other;

import rm.requestResponse.Message;

/**
 * A Message declared outside rm, which the deserialization filter of Component refuses.
 */
public class OutsideMessage extends Message {

	public OutsideMessage(String hostname, int port) {
		super(hostname, port);
	}
	
}
