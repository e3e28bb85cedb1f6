/*
 * Exercises Component end to end. Each test starts the listening side through listen, which
 * returns once that thread sits in ServerSocket.accept, then drives the client from the test's
 * thread. FutureTask carries the listener's result or exception back to the test. Ports come from
 * freePort, and the class timeout turns a blocked accept or read into a failure instead of a hang.
 */
package rm.requestResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import other.OutsideMessage;

/**
 * Two Components on localhost: the listener runs in a thread of its own, since receive blocks in
 * accept, and the test's thread is the client.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ComponentTest {

	/**
	 * Lives under rm and has a field of its own, so a test can show an admitted subclass arrives
	 * with its content intact.
	 */
	static class TextMessage extends Message {
		String text;
		
		TextMessage(String hostname, int port, String text) {
			super(hostname, port);
			this.text = text;
		}
	}

	private Component listener = new Component();
	private Component client = new Component();
	/**
	 * Set only by listen, so it always names the most recently started listener thread.
	 */
	private Thread listenerThread = null;

	@Test
	public void requestAndReply() throws Exception {
		int port = freePort();
		FutureTask<Message> request = listen(() -> {
			Message received = listener.receive(port, true, false);
			listener.send(new Message("localhost", port), true);
			return received;
		});
		client.send(new Message("localhost", port), false);
		assertAddressed(client.receive(port, true, false), port);
		// The listener's complete closes the connection it accepted, so the client reads its end.
		assertThrows(EOFException.class, () -> client.receive(port, true, false));
		assertAddressed(request.get(), port);
	}

	@Test
	public void pollingGivesNullUntilTheReplyArrives() throws Exception {
		int port = freePort();
		// Holds the listener between the request and the reply, so the client's first poll is sure
		// to find nothing.
		CountDownLatch polled = new CountDownLatch(1);
		listen(() -> {
			listener.receive(port, true, false);
			polled.await();
			listener.send(new Message("localhost", port), true);
			return null;
		});
		client.send(new Message("localhost", port), false);
		assertNull(client.receive(port, false, true));
		polled.countDown();
		Message reply;
		// Polls every 10 ms until the reply arrives; the class timeout bounds this loop.
		while((reply = client.receive(port, false, true)) == null) {
			Thread.sleep(10);
		}
		assertAddressed(reply, port);
	}

	@Test
	public void callbackToAnotherPortOpensANewConnection() throws Exception {
		int port = freePort();
		int callbackPort = freePort();
		Thread clientThread = Thread.currentThread();
		listen(() -> {
			listener.receive(port, true, false);
			// Waits until the client thread blocks accepting on callbackPort, so the listener's
			// new connection to that port finds a bound socket.
			awaitAccept(clientThread);
			listener.send(new Message("localhost", callbackPort), true);
			return null;
		});
		client.send(new Message("localhost", port), false);
		assertAddressed(client.receive(callbackPort, true, true), callbackPort);
	}

	@Test
	public void completeLetsBothComponentsRunAnotherExchangeOnAnotherPort() throws Exception {
		int[] ports = { freePort(), freePort() };
		listen(() -> {
			for(int port : ports) {
				listener.receive(port, true, false);
				listener.send(new Message("localhost", port), true);
			}
			return null;
		});
		for(int port : ports) {
			// The listener reaches accept on the next port only after finishing the previous
			// exchange, so each send waits for that first.
			awaitAccept(listenerThread);
			client.send(new Message("localhost", port), false);
			assertAddressed(client.receive(port, true, true), port);
		}
	}

	@Test
	public void filterRefusesClassesOutsideRmAndAdmitsThoseUnder() throws Exception {
		int port = freePort();
		FutureTask<Message> refused = listen(() -> listener.receive(port, true, false));
		client.send(new OutsideMessage("localhost", port), false);
		// get wraps the listener's exception in ExecutionException; the cause is the filter's
		// InvalidClassException.
		ExecutionException failure = assertThrows(ExecutionException.class, refused::get);
		assertInstanceOf(InvalidClassException.class, failure.getCause());

		// A polling receive reports the refusal instead of giving null for ever.
		int pollPort = freePort();
		Component pollingListener = new Component();
		FutureTask<Message> polled = listen(() -> {
			// Loops while the polling receive gives null; if the refusal were reported as null
			// instead of thrown, only the class timeout would end this loop.
			while(pollingListener.receive(pollPort, false, false) == null) {
				Thread.sleep(10);
			}
			return null;
		});
		new Component().send(new OutsideMessage("localhost", pollPort), false);
		failure = assertThrows(ExecutionException.class, polled::get);
		assertInstanceOf(InvalidClassException.class, failure.getCause());

		int textPort = freePort();
		Component textListener = new Component();
		FutureTask<Message> admitted = listen(() -> textListener.receive(textPort, true, false));
		new Component().send(new TextMessage("localhost", textPort, "hello"), false);
		assertAddressed(admitted.get(), textPort);
		// The text field shows the subclass's own content came through, not just its Message
		// fields.
		assertEquals("hello", ((TextMessage)admitted.get()).text);
	}

	/**
	 * Starts the listener's side in a daemon thread and returns once it listens.
	 */
	private FutureTask<Message> listen(Callable<Message> side) throws InterruptedException {
		// FutureTask keeps the listener's return value or thrown exception for get in the test's
		// thread.
		FutureTask<Message> task = new FutureTask<>(side);
		listenerThread = new Thread(task);
		// Daemon, so a listener left blocked after a failed test does not keep the JVM running.
		listenerThread.setDaemon(true);
		listenerThread.start();
		awaitAccept(listenerThread);
		return task;
	}

	/**
	 * Waits until the thread is in ServerSocket.accept, so its port is bound and a connect succeeds.
	 */
	private static void awaitAccept(Thread thread) throws InterruptedException {
		// Checks the stack every 10 ms for a ServerSocket.accept frame, and stops too if the
		// thread has died, so a listener that fails before accepting does not leave the caller
		// waiting.
		while(thread.isAlive() && Arrays.stream(thread.getStackTrace()).noneMatch(frame -> frame.getClassName().equals("java.net.ServerSocket") && frame.getMethodName().equals("accept"))) {
			Thread.sleep(10);
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes at once, so another process
		// could still take that port before the test binds it.
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void assertAddressed(Message message, int port) {
		assertEquals("localhost", message.getHostname());
		assertEquals(port, message.getPort());
	}

}
