// Stand-in for the broker's account server and its witness video room, used by the start and the tests.
package accountserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Account server on one TCP port. Each frame is a 4-byte LE body length, then the body: repeated
 * [2-byte LE name length][name UTF-8][4-byte LE value length][value]; the request's "Action" pair
 * picks the job. Names are case-insensitive. Operator commands come from the console or command().
 */
public class AccountServer {
	private static final String HELP = "join [homeid] | pass [homeid] | fail [homeid] <reason> | review [homeid] | leave [homeid]"
			+ " | list | version [v [force]] | help | quit   (homeid omitted = latest application)";
	private static AccountServer s_Instance;
	private final int m_nLinkPort, m_nVideoPort;
	private final ServerSocket m_Listen;
	private final List<Socket> m_Conns = new CopyOnWriteArrayList<Socket>();
	private final CertAuthority m_Ca;
	private final VideoRoom m_Room;
	private String m_sVersion = System.getProperty("accountserver.version");
	private boolean m_bForce = Boolean.getBoolean("accountserver.force");
	/** witness applications by homeid */
	private final Map<String, Apply> m_Applies = new LinkedHashMap<String, Apply>();
	private int m_nHomeId = 1000, m_nWitness = 9000, m_nSeq;
	private final Map<String, byte[]> m_Files = new ConcurrentHashMap<String, byte[]>();

	private static class Apply {
		String key, homeid, reason = "";
		int state, witness, seq;
	}

	private AccountServer(int linkPort, int videoPort) throws Exception {
		m_nLinkPort = linkPort;
		m_nVideoPort = videoPort;
		m_Ca = new CertAuthority();
		m_Listen = new ServerSocket(linkPort, 50, InetAddress.getLoopbackAddress());
		try {
			m_Room = new VideoRoom(this, videoPort);
		} catch (IOException e) {
			m_Listen.close();
			throw e;
		}
		daemon(new Runnable() {
			public void run() {
				while (!m_Listen.isClosed()) {
					try {
						final Socket so = m_Listen.accept();
						m_Conns.add(so);
						daemon(new Runnable() {
							public void run() {
								serve(so);
							}
						});
					} catch (IOException e) {
					}
				}
			}
		});
	}

	public static synchronized AccountServer start(int linkPort, int videoPort) {
		if (s_Instance == null) {
			try {
				s_Instance = new AccountServer(linkPort, videoPort);
			} catch (Exception e) {
				throw new IllegalStateException("account server: " + e, e);
			}
		}
		return s_Instance;
	}

	public void stop() {
		synchronized (AccountServer.class) {
			if (s_Instance == this)
				s_Instance = null;
		}
		try {
			m_Listen.close();
		} catch (IOException e) {
		}
		for (Socket so : m_Conns)
			close(so);
		m_Room.stop();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "accountserver");
		t.setDaemon(true);
		t.start();
	}

	private void close(Socket so) {
		try {
			so.close();
		} catch (IOException e) {
		}
		m_Conns.remove(so);
	}

	/** One thread per connection, any number of request frames on it. */
	private void serve(Socket so) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
			OutputStream os = so.getOutputStream();
			byte[] head = new byte[4];
			while (true) {
				try {
					in.readFully(head);
				} catch (EOFException e) {
					break;
				}
				int n = le(head, 0, 4);
				if (n < 0 || n > 1 << 24)
					break; // not a frame (e.g. a browser's request)
				byte[] body = new byte[n];
				in.readFully(body);
				os.write(frame(answer(parse(body))));
				os.flush();
			}
		} catch (Throwable e) {
		} finally {
			close(so);
		}
	}

	static int le(byte[] b, int off, int len) {
		int n = 0;
		for (int i = len - 1; i >= 0; i--)
			n = (n << 8) | (b[off + i] & 0xFF);
		return n;
	}

	private static void le(ByteArrayOutputStream os, int n, int len) {
		for (int i = 0; i < len; i++)
			os.write(n >> (8 * i));
	}

	/** request pairs, keys lower-case */
	static Map<String, String> parse(byte[] b) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < b.length;) {
			int n = le(b, i, 2) & 0xFFFF;
			String name = new String(b, i + 2, n, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
			i += 2 + n;
			n = le(b, i, 4);
			m.put(name, new String(b, i + 4, n, StandardCharsets.UTF_8));
			i += 4 + n;
		}
		return m;
	}

	static byte[] frame(Map<String, String> ans) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : ans.entrySet()) {
			byte[] n = e.getKey().getBytes(StandardCharsets.UTF_8), v = e.getValue().getBytes(StandardCharsets.UTF_8);
			le(body, n.length, 2);
			body.write(n, 0, n.length);
			le(body, v.length, 4);
			body.write(v, 0, v.length);
		}
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		le(f, body.size(), 4);
		f.write(body.toByteArray(), 0, body.size());
		return f.toByteArray();
	}

	synchronized Map<String, String> answer(Map<String, String> req) {
		Map<String, String> ans = new LinkedHashMap<String, String>();
		ans.put("ErrorNo", "0");
		String action = req.getOrDefault("action", "");
		try {
			switch (action) {
			case "2":
				balance(req, ans);
				break;
			case "40901":
				m_Ca.issue(req, ans);
				break;
			case "40810":
				status(req, ans);
				break;
			case "43011":
				apply(req, ans);
				break;
			case "43014":
				cancel(req, ans);
				break;
			case "40905":
				upload(req, ans);
				break;
			case "40906":
				String r = m_Ca.verify(req.getOrDefault("signature", ""), req.getOrDefault("original", ""), req.get("cert_sn"));
				if (r != null)
					throw new IllegalArgumentException(r);
				ans.put("ErrorMessage", "签名验证通过");
				break;
			default:
				throw new IllegalArgumentException("不支持的功能号 " + action);
			}
		} catch (Exception e) {
			ans.clear();
			ans.put("ErrorNo", "-1");
			ans.put("ErrorMessage", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		ans.putIfAbsent("ErrorMessage", "");
		return ans;
	}

	private void balance(Map<String, String> req, Map<String, String> ans) {
		String addr = "127.0.0.1:" + m_nLinkPort, v = req.getOrDefault("version", "");
		ans.put("Server", addr);
		ans.put("ServerMR", addr);
		if (v.length() > 0 && m_sVersion != null && compare(v, m_sVersion) < 0) {
			ans.put("UpdateSign", m_bForce ? "2" : "1");
			ans.put("UpdateAddr", "http://" + addr + "/update");
			ans.put("ErrorMessage", "发现新版本 " + m_sVersion);
		}
	}

	/** numeric compare of dotted versions */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.compare(num(x, i), num(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static long num(String[] ay, int i) {
		try {
			return Long.parseLong(ay[i].replaceAll("\\D", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	private static String key(Map<String, String> req) {
		String key = req.getOrDefault("cardid", "");
		return key.length() > 0 ? key : req.getOrDefault("userid", "");
	}

	private Apply byKey(String key) {
		for (Apply a : m_Applies.values())
			if (a.key.equals(key))
				return a;
		return null;
	}

	private int waitcount(Apply a) {
		int n = 0;
		for (Apply b : m_Applies.values())
			if (b.state == 0 && b.seq < a.seq)
				n++;
		return n;
	}

	private void status(Map<String, String> req, Map<String, String> ans) {
		Apply a = byKey(key(req));
		ans.put("state", a == null ? "0" : "" + a.state);
		if (a != null && a.reason.length() > 0)
			ans.put("reason", a.reason);
		ans.put("ErrorMessage", a == null ? "未申请视频见证" : a.state == 0 ? "您前面还有" + waitcount(a) + "人排队" : "见证状态 " + a.state);
	}

	private void apply(Map<String, String> req, Map<String, String> ans) {
		String key = key(req);
		if (key.length() <= 0)
			throw new IllegalArgumentException("身份证号不能为空");
		Apply a = byKey(key);
		if (a == null) {
			a = new Apply();
			a.key = key;
			a.homeid = "" + ++m_nHomeId;
			m_Applies.put(a.homeid, a);
		}
		a.state = a.witness > 0 ? 2 : 0;
		a.reason = "";
		a.seq = ++m_nSeq;
		int n = waitcount(a);
		ans.put("homeid", a.homeid);
		ans.put("videoIp", "127.0.0.1");
		ans.put("Port", "" + m_nVideoPort);
		ans.put("waitcount", "" + n);
		ans.put("ErrorMessage", n > 0 ? "您前面还有" + n + "人排队" : "请求视频见证中");
		System.out.println("application " + a.homeid + " from " + key + " " + req.getOrDefault("fullname", "") + ", " + n + " before it");
	}

	private void cancel(Map<String, String> req, Map<String, String> ans) {
		String homeid = req.getOrDefault("homeid", "");
		if (!"6".equals(req.get("state")))
			throw new IllegalArgumentException("不支持的状态 " + req.get("state"));
		if (m_Applies.remove(homeid) == null)
			throw new IllegalArgumentException("没有视频见证申请 " + homeid);
		ans.put("state", "0");
		ans.put("ErrorMessage", "已取消视频见证申请");
		System.out.println("application " + homeid + " cancelled");
	}

	private void upload(Map<String, String> req, Map<String, String> ans) {
		String fd = req.getOrDefault("tztfiledata", "");
		int i = fd.indexOf('|');
		if (i <= 0)
			throw new IllegalArgumentException("缺少 tztfiledata");
		String name = fd.substring(0, i).toLowerCase(Locale.ROOT);
		byte[] b = Base64.getMimeDecoder().decode(req.getOrDefault(name, ""));
		if (b.length <= 0)
			throw new IllegalArgumentException("没有文件数据 " + name);
		if (!("" + b.length).equals(req.get("volume")))
			throw new IllegalArgumentException("文件长度不符");
		CRC32 crc = new CRC32();
		crc.update(b);
		if (!("" + crc.getValue()).equals(req.get("contactid")))
			throw new IllegalArgumentException("文件校验不符");
		m_Files.put(fd.substring(i + 1), b);
		ans.put("ErrorMessage", "上传成功 " + b.length + "字节");
	}

	/** witness user in the room, 0 if none */
	synchronized int witnessIn(String homeid) {
		Apply a = m_Applies.get(homeid);
		return a == null ? 0 : a.witness;
	}

	/** Runs an operator command, prints and returns its output. */
	public String command(String line) {
		String out;
		try {
			out = exec(line.trim());
		} catch (Exception e) {
			out = "error: " + e;
		}
		System.out.println(out);
		return out;
	}

	private synchronized String exec(String line) {
		String[] ay = line.split("\\s+", 2);
		String cmd = ay[0].toLowerCase(Locale.ROOT), rest = ay.length > 1 ? ay[1].trim() : "";
		switch (cmd) {
		case "":
			return "";
		case "help":
			return HELP;
		case "quit":
			stop();
			return "stopped";
		case "version":
			if (rest.length() > 0) {
				String[] v = rest.split("\\s+");
				m_sVersion = v[0];
				m_bForce = v.length > 1 && v[1].equalsIgnoreCase("force");
			}
			return "version " + m_sVersion + (m_bForce ? " force" : "");
		case "list":
			StringBuilder sb = new StringBuilder("homeid\tapplicant\tstate\twitness\twaitcount\treason");
			for (Apply a : m_Applies.values())
				sb.append('\n').append(a.homeid).append('\t').append(a.key).append('\t').append(a.state).append('\t')
						.append(a.witness).append('\t').append(a.state == 0 ? waitcount(a) : 0).append('\t').append(a.reason);
			return sb.append("\ncertificates ").append(m_Ca.m_Issued.size()).append(", uploads ").append(m_Files.size()).toString();
		case "join":
		case "pass":
		case "fail":
		case "review":
		case "leave":
			String[] p = rest.split("\\s+", 2);
			Apply a = null;
			if (p[0].matches("\\d+")) {
				a = m_Applies.get(p[0]);
				rest = p.length > 1 ? p[1] : "";
			} else {
				for (Apply b : m_Applies.values())
					if (a == null || b.seq > a.seq)
						a = b;
			}
			if (a == null)
				return p[0].length() > 0 ? "no application " + p[0] : "no application yet";
			switch (cmd) {
			case "join":
				if (a.witness <= 0)
					a.witness = ++m_nWitness;
				a.state = 2;
				return "witness " + a.witness + " joined room " + a.homeid + " (" + m_Room.send(a.homeid, "JOIN " + a.witness) + " client(s) there)";
			case "pass":
				a.state = 3;
				return "application " + a.homeid + " passed";
			case "fail":
				a.state = 4;
				a.reason = rest.length() > 0 ? rest : "视频见证未通过";
				return "application " + a.homeid + " failed: " + a.reason;
			case "review":
				a.state = 7;
				return "application " + a.homeid + " in review";
			default:
				if (a.witness <= 0)
					return "no witness in room " + a.homeid;
				int n = m_Room.send(a.homeid, "LEAVE " + a.witness);
				a.witness = 0;
				return "witness left room " + a.homeid + " (" + n + " client(s) told)";
			}
		default:
			return "unknown command " + cmd + "; " + HELP;
		}
	}

	public static void main(String[] args) throws Exception {
		AccountServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 17788, args.length > 1 ? Integer.parseInt(args[1]) : 17789);
		System.out.println("account server on 127.0.0.1:" + s.m_nLinkPort + ", video room on " + s.m_nVideoPort + "; " + HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			s.command(line);
			if (s_Instance != s)
				return;
		}
		Thread.currentThread().join(); // no console: serve until killed
	}
}
