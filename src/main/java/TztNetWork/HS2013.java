package TztNetWork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A set of name/value pairs, the body of one frame: repeated [2-byte LE name length][name UTF-8]
 * [4-byte LE value length][value]. Names match case-insensitively (key = lower-case name).
 */
public class HS2013 {
	private static boolean m_bProguard;
	public Map<String, NameValue> mHS2013 = new LinkedHashMap<String, NameValue>();

	public static void setProguard(boolean bProguard) {
		m_bProguard = bProguard;
	}

	void SetValue(String name, byte[] value) {
		mHS2013.put(name.toLowerCase(Locale.ROOT), new NameValue(name, value));
	}

	public String GetString(String name) {
		return GetString(name, null);
	}

	public String GetString(String name, String def) {
		NameValue nv = mHS2013.get(name.toLowerCase(Locale.ROOT));
		return nv == null ? def : new String(nv.Value, StandardCharsets.UTF_8);
	}

	public int GetInt(String name) {
		return GetInt(name, 0);
	}

	public int GetInt(String name, int def) {
		try {
			return Integer.parseInt(GetString(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	byte[] toBody() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (NameValue nv : mHS2013.values()) {
			byte[] n = nv.Name.getBytes(StandardCharsets.UTF_8);
			Link.putInt(os, n.length, 2);
			os.write(n, 0, n.length);
			Link.putInt(os, nv.Value.length, 4);
			os.write(nv.Value, 0, nv.Value.length);
		}
		return os.toByteArray();
	}

	static HS2013 fromBody(byte[] b) throws IOException {
		HS2013 ans = new HS2013();
		try {
			for (int i = 0; i < b.length;) {
				int n = Link.getInt(b, i, 2) & 0xFFFF;
				String name = new String(b, i + 2, n, StandardCharsets.UTF_8);
				i += 2 + n;
				int v = Link.getInt(b, i, 4);
				byte[] value = new byte[v];
				System.arraycopy(b, i + 4, value, 0, v);
				i += 4 + v;
				ans.SetValue(name, value);
			}
		} catch (RuntimeException e) {
			throw new IOException("bad answer frame");
		}
		return ans;
	}
}
