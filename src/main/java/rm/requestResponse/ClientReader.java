package rm.requestResponse;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads exactly one Message and then exits; getMessage returns null until that read finishes, and
 * throws the read's error if it fails.
 */
public class ClientReader extends Thread{

	private Message message = null;
	private volatile Exception exception = null;
	private ObjectInputStream objectInputStream;
	
	public ClientReader(ObjectInputStream objectInputStream) {
		this.objectInputStream = objectInputStream;
	}
	
	public void run() {
		Message message = null;
		try {
			message = (Message)objectInputStream.readObject();
		} catch (ClassNotFoundException | IOException e) {
			exception = e;
		}
		setMessage(message);
	}
	
	public synchronized void setMessage(Message message) {
		this.message = message;
	}
	
	public synchronized Message getMessage() throws IOException, ClassNotFoundException {
		if(exception instanceof ClassNotFoundException) {
			throw (ClassNotFoundException)exception;
		}else if(exception != null) {
			throw (IOException)exception;
		}
		return this.message;
	}
	
}
