package TztAjaxEngine;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * The served NanoHTTPD (fi.iki.elonen) with the parameter map the engine hands to its plugins.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	public NanoHTTPD(String host, int port) {
		super(host, port);
	}

	/**
	 * Names match in any case: keySet() gives the lower-case keys, getName(key) the name as it was
	 * put. Insertion order is kept.
	 */
	public static class Parms {
		private final LinkedHashMap<String, String[]> m_Map = new LinkedHashMap<String, String[]>();

		private static String key(String name) {
			return name == null ? null : name.toLowerCase(Locale.ENGLISH);
		}

		public Set<String> keySet() {
			return m_Map.keySet();
		}

		public String getName(String key) {
			String[] p = m_Map.get(key(key));
			return p == null ? null : p[0];
		}

		public String get(String key) {
			String[] p = m_Map.get(key(key));
			return p == null ? null : p[1];
		}

		public void put(String name, String value) {
			m_Map.put(key(name), new String[] { name, value });
		}
	}
}
