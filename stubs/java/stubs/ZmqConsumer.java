package stubs;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Stand-in for the consumer of the ZeroMQ result log store (--log-store zmq): a PULL or SUB socket
 * on loopback that prints every message it receives.
 *
 * stubs/run ZmqConsumer [pull|sub] [port] [bind|connect]
 *
 * pull (default) binds tcp://127.0.0.1:5556, where the recorder pushes by default. sub subscribes
 * to AR.RESULT and AMON. and connects, for a recorder started with --zmq-pattern pub (which binds).
 */
public class ZmqConsumer {

	public static void main(String[] args) {
		boolean sub = args.length > 0 && args[0].equalsIgnoreCase("sub");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 5556;
		boolean bind = args.length > 2 ? args[2].equalsIgnoreCase("bind") : !sub;
		try (ZContext context = new ZContext()) {
			ZMQ.Socket socket = context.createSocket(sub ? SocketType.SUB : SocketType.PULL);
			if (sub) {
				socket.subscribe("AR.RESULT");
				socket.subscribe("AMON.");
			}
			String address = "tcp://127.0.0.1:" + port;
			if (bind) {
				socket.bind(address);
			}
			else {
				socket.connect(address);
			}
			System.out.println((sub ? "SUB " : "PULL ") + (bind ? "bound to " : "connected to ") + address);
			while (!Thread.currentThread().isInterrupted()) {
				String message = socket.recvStr();
				if (message != null) {
					System.out.println(message);
				}
			}
		}
	}

}
