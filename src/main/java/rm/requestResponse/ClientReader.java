package rm.requestResponse;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads exactly one Message and then exits; getMessage returns null until that read finishes, and
 * stays null if it fails.
 */
public class ClientReader extends Thread{

	private Message message = null;
	private ObjectInputStream objectInputStream;
	
	public ClientReader(ObjectInputStream objectInputStream) {
		this.objectInputStream = objectInputStream;
	}
	
	public void run() {
		Message message = null;
		try {
			message = (Message)objectInputStream.readObject();
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
		setMessage(message);
	}
	
	public synchronized void setMessage(Message message) {
		this.message = message;
	}
	
	public synchronized Message getMessage() {
		return this.message;
	}
	
}
