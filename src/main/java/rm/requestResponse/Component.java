/*
 * Moves serialized Message objects over TCP, acting either as a client that connects to each
 * message's hostname and port or as a server that listens on a port and accepts one connection.
 * The first call fixes the mode: send with no server socket becomes a client, and receive with no
 * outgoing socket becomes a server. Sockets, streams, ports and the two mode flags are shared by
 * send and receive, and reset clears the flags and ports after an exchange. Non-blocking receives
 * hand the read to a ClientReader thread that later calls poll until a message is ready.
 */
package rm.requestResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Component {

	/**
	 * Accepts only classes in the rm packages and the java.base module and rejects every other
	 * class during deserialization.
	 */
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter("rm.**;java.base/*;!*");

	private ServerSocket serverSocket = null;
	private Socket socket = null;
	private Socket incomingConnection = null;
	
	private ClientReader clientReader = null;
	
	private ObjectInputStream objectInputStream = null;
	private ObjectOutputStream objectOutputStream = null;

	private ObjectInputStream serverSocketObjectInputStream = null;
	private ObjectOutputStream serverSocketObjectOutputStream = null;

	private int serverPort = 0;
	private int clientPort = 0;
	
	private String serverHostname = "";
	private String clientHostname = "";
	
	/**
	 * Once set, these flags keep send and receive on the same branch until reset clears them.
	 */
	boolean server = false;
	boolean client = false;

	public void send(Message message, boolean complete) throws IOException {
		
		if(serverSocket == null || client) {
			client = true;
			if(socket == null) {
				//Socket to hostname:port needs to be created
				createSocket(message.getPort(), message.getHostname(), false);
			}else {
				// Reconnects only when the destination changes; for example, sending to port 6000
				// after port 5000 closes the old socket and opens a new one.
				if(serverPort != message.getPort() || !serverHostname.equals(message.getHostname())) {
					socket.close();
					createSocket(message.getPort(), message.getHostname(), false);
				}
			}
			objectOutputStream.writeObject(message);
			objectOutputStream.flush();
		}else {
			//SERVER SOCKET IS NOT NULL AND ITS NOT CLIENT
			if(serverPort != message.getPort()) {
				// A destination port other than the listening port goes over a separate outgoing
				// socket; a matching port is a reply over the accepted connection instead.
				if(socket == null) {
					//Socket to hostname:port needs to be created
					createSocket(message.getPort(), message.getHostname(), true);
				}else {
					if(clientPort != message.getPort() || !clientHostname.equals(message.getHostname())) {
						socket.close();
						createSocket(message.getPort(), message.getHostname(), true);
					}
				}
				objectOutputStream.writeObject(message);
				objectOutputStream.flush();
				if(complete) {
					reset();
				}
			}else {
				serverSocketObjectOutputStream.writeObject(message);
				serverSocketObjectOutputStream.flush();
				if(complete) {
					reset();
				}
			}
		}

	}

	public Message receive(int port, boolean blocking, boolean complete) throws IOException, ClassNotFoundException {
		Message message = null;
		
		if(socket == null || server) {
			server = true;
			if(serverSocket == null) {
				//CREATES SERVER SOCKET
				serverPort = port;
				// serverPort is set first so later receive calls on the same port reuse this
				// socket instead of reopening it.
				serverSocket = new ServerSocket(port);
				// Blocks until one peer connects; only that single connection is served.
				incomingConnection = serverSocket.accept();
				
				//IN THIS THE ORDER IS NB
				serverSocketObjectOutputStream = new ObjectOutputStream(incomingConnection.getOutputStream());
				// The output stream is built first because the ObjectInputStream constructor
				// blocks until it reads the peer's stream header, so building the input first on
				// both sides would wait forever.
				serverSocketObjectInputStream = openObjectInputStream(incomingConnection.getInputStream());
			}else {
				if(serverPort != port) {
					serverSocket.close();
					if(incomingConnection != null) { incomingConnection.close(); }
					serverPort = port;
					serverSocket = new ServerSocket(port);
					incomingConnection = serverSocket.accept();
					
					//IN THIS THE ORDER IS NB
					serverSocketObjectOutputStream = new ObjectOutputStream(incomingConnection.getOutputStream());
					serverSocketObjectInputStream = openObjectInputStream(incomingConnection.getInputStream());
				}
			}
			if(blocking) {
				message = (Message)serverSocketObjectInputStream.readObject();
			}else {
				// One reader thread is kept across calls, and each call returns null until that
				// thread has read a message.
				if(clientReader == null) {
					clientReader = new ClientReader(serverSocketObjectInputStream);
					clientReader.start();
				}
				// Locks the same monitor as ClientReader's synchronized methods. On a read error
				// getMessage throws and the reader is not cleared, so every later call throws the
				// same error.
				synchronized (clientReader) {
					message = clientReader.getMessage();
					if(message != null) {
						// Clearing the reader makes the next call start a fresh read.
						clientReader = null;
					}
				}
			}
		}else {
			//SOCKET EXISTS AND IN CLIENT STATE
			if(serverPort != port) {
				// In client state serverPort holds the remote port, so receiving on a different
				// port means listening locally for the reply.
				if(serverSocket == null) {
					clientPort = port;
					serverSocket = new ServerSocket(port);
					incomingConnection = serverSocket.accept();
					
					//IN THIS THE ORDER IS NB
					serverSocketObjectOutputStream = new ObjectOutputStream(incomingConnection.getOutputStream());
					serverSocketObjectInputStream = openObjectInputStream(incomingConnection.getInputStream());
				}else {
					if(clientPort != port) {
						serverSocket.close();
						if(incomingConnection != null) { incomingConnection.close(); }
						clientPort = port;
						serverSocket = new ServerSocket(port);
						incomingConnection = serverSocket.accept();
						
						//IN THIS THE ORDER IS NB
						serverSocketObjectOutputStream = new ObjectOutputStream(incomingConnection.getOutputStream());
						serverSocketObjectInputStream = openObjectInputStream(incomingConnection.getInputStream());
					}
				}
				if(blocking) {
					message = (Message)serverSocketObjectInputStream.readObject();
					if(complete) {
						reset();
					}
				}else {
					if(clientReader == null) {
						clientReader = new ClientReader(serverSocketObjectInputStream);
						clientReader.start();
					}
					synchronized (clientReader) {
						message = clientReader.getMessage();
						if(message != null) {
							clientReader = null;
							if(complete) {
								reset();
							}
						}
					}
				}
			}else {
				//Reply comes back over the outgoing socket
				if(blocking) {
					// A port equal to the remote port means the peer answers over the connection
					// this side opened.
					message = (Message)objectInputStream.readObject();
					if(complete) {
						reset();
					}
				}else {
					if(clientReader == null) {
						clientReader = new ClientReader(objectInputStream);
						clientReader.start();
					}
					synchronized (clientReader) {
						message = clientReader.getMessage();
						if(message != null) {
							clientReader = null;
							if(complete) {
								reset();
							}
						}
					}
				}
			}
		}
		
		return message;
	}

	/**
	 * Saves the destination in the client or server fields, matching the pair that send compares
	 * on its next call.
	 */
	private void createSocket(int port, String hostname, boolean toClient) throws IOException {
		if(toClient) {
			clientPort = port;
			clientHostname = hostname;
		}else {
			serverPort = port;
			serverHostname = hostname;
		}
		socket = new Socket();
		socket.connect(new InetSocketAddress(hostname,port));
		// The input stream is opened first here, which relies on the peer having already written
		// its header; the server branches do that.
		objectInputStream = openObjectInputStream(socket.getInputStream());
		objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
	}

	private static ObjectInputStream openObjectInputStream(InputStream in) throws IOException {
		ObjectInputStream stream = new ObjectInputStream(in);
		stream.setObjectInputFilter(MESSAGE_FILTER);
		return stream;
	}
	
	/**
	 * Ends an exchange: closes both sockets and the accepted connection and clears the mode flags and
	 * ports, while stream references stay set.
	 */
	private void reset() throws IOException {
		// Hostnames are not cleared.
		if(serverSocket != null) { serverSocket.close(); } if(socket != null) { socket.close(); }
		if(incomingConnection != null) { incomingConnection.close(); }
		client = false;
		server = false;

		// With ports at zero, any later nonzero port fails the equality checks: a receive on port
		// 5000 finds serverPort 0 and reopens the server socket.
		clientPort = 0;
		serverPort = 0;
	}

}
