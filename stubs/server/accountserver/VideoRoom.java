// Stand-in for the broker's account server and its witness video room, used by the start and the tests: the video room.
package accountserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Text lines over TCP: LOGIN name -> LOGIN userId; ENTER room -> ENTER room (then JOIN witness when one
 * is in); EXIT leaves the room. The server sends JOIN / LEAVE when the operator's witness comes or goes.
 */
class VideoRoom {
	private final AccountServer m_Server;
	private final ServerSocket m_Listen;
	private final List<Client> m_Clients = new CopyOnWriteArrayList<Client>();
	private final AtomicInteger m_nUserId = new AtomicInteger();

	private class Client {
		Socket so;
		volatile String room;

		synchronized void send(String line) {
			try {
				OutputStream os = so.getOutputStream();
				os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				os.flush();
			} catch (IOException e) {
			}
		}
	}

	VideoRoom(AccountServer server, int port) throws IOException {
		m_Server = server;
		m_Listen = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		AccountServer.daemon(new Runnable() {
			public void run() {
				while (!m_Listen.isClosed()) {
					try {
						final Client c = new Client();
						c.so = m_Listen.accept();
						m_Clients.add(c);
						AccountServer.daemon(new Runnable() {
							public void run() {
								serve(c);
							}
						});
					} catch (IOException e) {
					}
				}
			}
		});
	}

	private void serve(Client c) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.so.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				String[] ay = line.trim().split("\\s+", 2);
				String arg = ay.length > 1 ? ay[1] : "";
				if (ay[0].equals("LOGIN")) {
					c.send("LOGIN " + m_nUserId.incrementAndGet());
				} else if (ay[0].equals("ENTER")) {
					synchronized (m_Server) { // no operator join/leave in between
						c.room = arg;
						c.send("ENTER " + arg);
						int w = m_Server.witnessIn(arg);
						if (w > 0)
							c.send("JOIN " + w);
					}
				} else if (ay[0].equals("EXIT")) {
					c.room = null;
				}
			}
		} catch (Exception e) {
		} finally {
			m_Clients.remove(c);
			try {
				c.so.close();
			} catch (IOException e) {
			}
		}
	}

	/** Sends a line to every client in the room; returns how many got it. */
	int send(String room, String line) {
		int n = 0;
		for (Client c : m_Clients) {
			if (room.equals(c.room)) {
				c.send(line);
				n++;
			}
		}
		return n;
	}

	void stop() {
		try {
			m_Listen.close();
		} catch (IOException e) {
		}
		for (Client c : m_Clients) {
			try {
				c.so.close();
			} catch (IOException e) {
			}
		}
	}
}
