/*
 * Carries only a destination hostname and port, set once in the constructor and read through
 * getters; subclasses add Serializable content that travels with them.
 */
package rm.requestResponse;

import java.io.Serializable;

/**
 * What a Component sends and receives, addressed to a hostname and port. Applications extend it
 * with their own content, in rm or its subpackages, which is what deserialization admits.
 */
public class Message implements Serializable {

	private String hostname;
	private int port;
	
	public Message(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}
	
	public String getHostname() {
		return this.hostname;
	}
	
	public int getPort() {
		return this.port;
	}
	
}
