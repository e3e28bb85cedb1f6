/*
 * Runs one request-reply exchange between two processes through Component. The listener blocks in
 * receive on the given port, prints the request's address and sends a reply. The sender sends a
 * Message to the given host and port, then receives on that same port and prints the reply's
 * address.
 */
package rm.example;

import rm.requestResponse.Component;
import rm.requestResponse.Message;

/**
 * Run in two terminals: "listen PORT" waits for one request and answers it, "send HOSTNAME PORT"
 * sends a request there and prints the reply.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Component component = new Component();
		// Arguments are checked only by count and first word; a non-numeric port makes parseInt
		// throw NumberFormatException out of main.
		if(args.length == 2 && args[0].equals("listen")) {
			int port = Integer.parseInt(args[1]);
			Message request = component.receive(port, true, false);
			System.out.println("Request for " + request.getHostname() + ":" + request.getPort());
			// The reply names the listening port, so it goes back over the accepted connection.
			component.send(new Message(request.getHostname(), port), true);
		}else if(args.length == 3 && args[0].equals("send")) {
			int port = Integer.parseInt(args[2]);
			component.send(new Message(args[1], port), false);
			Message reply = component.receive(port, true, true);
			System.out.println("Reply for " + reply.getHostname() + ":" + reply.getPort());
		}else {
			System.out.println("Usage: listen PORT | send HOSTNAME PORT");
		}
	}
	
}
