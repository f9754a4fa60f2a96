package TztNetWork;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Socket link to the account server. The host may be an address list ("host" or "host:port",
 * separated by ';', '|' or ','); on connect failure the next entry is tried. Each exchange sends
 * one frame (4-byte LE body length, then the body) and reads one frame back.
 */
public class Link {
	private String m_sAddrList;
	private int m_nPort;
	private Socket m_Socket;

	public Link(Context context, String host, int port, int type) {
		m_nPort = port;
		SetAddrList(host);
	}

	public synchronized void SetAddrList(String list) {
		m_sAddrList = list == null ? "" : list;
		close();
	}

	public synchronized void QuitLink(Context context) {
		close();
	}

	synchronized byte[] Exchange(byte[] body) throws IOException {
		if (m_Socket != null) {
			try {
				return transfer(body);
			} catch (SocketTimeoutException e) {
				close(); // the server got it but did not answer: no second send
				throw new IOException("no answer from the server");
			} catch (IOException e) {
				close(); // the kept connection dropped: once more on a fresh one
			}
		}
		connect();
		try {
			return transfer(body);
		} catch (IOException e) {
			close();
			throw e instanceof EOFException ? new IOException("no answer from the server") : e;
		}
	}

	private void connect() throws IOException {
		String sErr = "no server address";
		for (String s : m_sAddrList.split("[;|,]")) {
			s = s.trim();
			if (s.length() <= 0)
				continue;
			Socket so = new Socket();
			try {
				int i = s.lastIndexOf(':');
				int port = i > 0 ? Integer.parseInt(s.substring(i + 1).trim()) : m_nPort;
				so.connect(new InetSocketAddress(i > 0 ? s.substring(0, i) : s, port), 5000);
				so.setSoTimeout(20000);
				m_Socket = so;
				return;
			} catch (Exception e) {
				so.close();
				sErr = "connect " + s + " failed: " + e.getMessage();
			}
		}
		throw new IOException(sErr);
	}

	private byte[] transfer(byte[] body) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream(body.length + 4);
		putInt(frame, body.length, 4);
		frame.write(body, 0, body.length);
		OutputStream os = m_Socket.getOutputStream();
		frame.writeTo(os);
		os.flush();
		DataInputStream is = new DataInputStream(m_Socket.getInputStream());
		byte[] head = new byte[4];
		is.readFully(head);
		int n = getInt(head, 0, 4);
		if (n < 0 || n > 1 << 24)
			throw new IOException("bad answer frame");
		byte[] ans = new byte[n];
		is.readFully(ans);
		return ans;
	}

	private void close() {
		try {
			if (m_Socket != null)
				m_Socket.close();
		} catch (IOException e) {
		}
		m_Socket = null;
	}

	/** Little-endian integer of len bytes at off. */
	public static int getInt(byte[] b, int off, int len) {
		int n = 0;
		for (int i = len - 1; i >= 0; i--)
			n = (n << 8) | (b[off + i] & 0xFF);
		return n;
	}

	static void putInt(ByteArrayOutputStream os, int n, int len) {
		for (int i = 0; i < len; i++)
			os.write(n >> (8 * i));
	}
}
