// Stand-in for the dispatch centre, the server that commands the taxis: not the real centre.
// It listens on 127.0.0.1 (port 12000 unless given), prints when the app connects and all
// that the app sends, and sends each line typed on its input to the app as one message,
// with '|' standing for a line break inside it:
//   goto Calle 72 # 10-20|Pedro Perez|1234|||3001234567   (a service offer)
//   msg|Central|Hola                                         (a message)
// Run: java stubs/Centre.java [port]
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class Centre {

	static volatile Socket app;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 12000;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Centre listening on 127.0.0.1:" + port);
		Thread typing = new Thread(Centre::type);
		typing.setDaemon(true);
		typing.start();
		while (true) {
			Socket s = server.accept();
			app = s;
			System.out.println("App connected from " + s.getRemoteSocketAddress());
			new Thread(() -> listen(s)).start();
		}
	}

	/**
	 * Prints all that one connection of the app sends, until it closes. The app sends its
	 * messages with no separator, byte by byte, one byte a character (Latin-1): a pause of
	 * 200 ms ends one.
	 */
	static void listen(Socket s) {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		try (InputStream in = s.getInputStream()) {
			s.setSoTimeout(200);
			byte[] buf = new byte[1024];
			while (true) {
				try {
					int n = in.read(buf);
					if (n < 0) break;
					message.write(buf, 0, n);
				} catch (SocketTimeoutException pause) {
					print(message);
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
		print(message);
		System.out.println("App disconnected");
	}

	static void print(ByteArrayOutputStream message) {
		if (message.size() > 0) {
			System.out.println("App: " + message.toString(StandardCharsets.ISO_8859_1));
			message.reset();
		}
	}

	/** Sends each typed line to the app's newest connection. */
	static void type() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				Socket s = app;
				if (s == null) {
					System.out.println("No app connected");
					continue;
				}
				try {
					OutputStream out = s.getOutputStream();
					out.write(line.replace('|', '\n').getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (IOException e) {
					System.out.println("Could not send: " + e.getMessage());
				}
			}
		} catch (IOException e) {
			// the input ended
		}
	}
}
