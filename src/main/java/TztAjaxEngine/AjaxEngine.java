package TztAjaxEngine;

import TztNetWork.HS2013;
import TztNetWork.Link;
import TztNetWork.NameValue;
import TztNetWork.Request;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's local web server on 127.0.0.1: plugins by path, /reqxml forwarded to the account
 * server over the link as JSON, the map store (/reqsavemap, /reqreadmap, kept in the root folder)
 * and the static pages of the root folder.
 */
public class AjaxEngine extends NanoHTTPD {
	private static final String MAPFILE = "tztmapvalue.json";
	private static final String VERSIONFILE = "tztversion.dat";
	private static final String[] MIMES = { "htm", "text/html; charset=utf-8", "html", "text/html; charset=utf-8",
			"js", "application/javascript", "css", "text/css", "png", "image/png", "jpg", "image/jpeg",
			"jpeg", "image/jpeg", "gif", "image/gif", "json", "application/json; charset=utf-8" };

	private Context m_pContext;
	private Link m_pDefaultLink;
	private File m_pRoot;
	private boolean m_bCanCache;
	private String m_s404Message = "404 Not Found";
	private Map<String, IAjaxPlugin> m_AyPlugin = new HashMap<String, IAjaxPlugin>();
	private JSONObject m_pMapValue;

	public AjaxEngine(Context context, Link link, int port, File root, boolean canCache) {
		super("127.0.0.1", port);
		m_pContext = context;
		m_pDefaultLink = link;
		m_pRoot = root;
		m_bCanCache = canCache;
	}

	public void AddAjaxPlugin(String path, IAjaxPlugin plugin) {
		m_AyPlugin.put(path, plugin);
	}

	public void set404Message(String msg) {
		m_s404Message = msg;
	}

	public static int getSkinType() {
		return 0;
	}

	/** Hook: rewrites the parameters of a /reqxml call before the request is built. */
	public void resetLocalParms(Parms parms) {
	}

	/** Hook: the request is built; it may still change its fields and link. */
	public void BeginReqxml(Request request) {
	}

	/** Hook: the answer came (ans null when the exchange failed). */
	public void EndReqxml(Request request, HS2013 ans) {
	}

	@Override
	public Response serve(IHTTPSession session) {
		// An exception escaping a serving thread would end the process (CrashHandler)
		try {
			String body = "";
			if (session.getMethod() == Method.POST) {
				Map<String, String> files = new HashMap<String, String>();
				session.parseBody(files);
				if (files.get("postData") != null)
					body = files.get("postData");
			}
			// The query first, in its order (a placeholder may use a value set before it)
			Parms parms = new Parms();
			String q = session.getQueryParameterString();
			if (q != null) {
				for (String s : q.split("&")) {
					int n = s.indexOf('=');
					if (n > 0)
						parms.put(decodePercent(s.substring(0, n)).trim(), decodePercent(s.substring(n + 1)));
				}
			}
			for (Map.Entry<String, String> e : session.getParms().entrySet()) {
				if (parms.getName(e.getKey()) == null)
					parms.put(e.getKey(), e.getValue());
			}
			Parms header = new Parms();
			for (Map.Entry<String, String> e : session.getHeaders().entrySet())
				header.put(e.getKey(), e.getValue());

			String uri = session.getUri();
			IAjaxPlugin plugin = m_AyPlugin.get(uri);
			if (plugin != null)
				return plugin.GetResponse(session, parms, header, body);
			if (uri.equals("/reqxml"))
				return getJsonResponse(onReqxml(parms));
			if (uri.equals("/reqsavemap")) {
				saveMapValue(parms);
				return getJsonResponse("{\"ERRORNO\":\"0\"}");
			}
			if (uri.equals("/reqreadmap"))
				return getJsonResponse(readMapJson(parms));
			return getFileResponse(uri);
		} catch (Exception e) {
			Log.e("AjaxEngine", Log.getStackTraceString(e));
			return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "500 " + e);
		}
	}

	private String onReqxml(Parms parms) throws Exception {
		resetLocalParms(parms);
		int nAction = 0;
		try {
			nAction = Integer.parseInt(parms.get("action").trim());
		} catch (Exception e) {
		}
		Request request = new Request(m_pDefaultLink, nAction, null);
		for (String key : parms.keySet()) {
			if (!key.equals("action"))
				request.SetString(parms.getName(key), parms.get(key));
		}
		BeginReqxml(request);
		JSONObject json = new JSONObject();
		HS2013 ans;
		try {
			ans = request.SendReqSync();
		} catch (Exception e) {
			EndReqxml(request, null);
			json.put("ERRORNO", "-1");
			json.put("ERRORMESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			return json.toString();
		}
		EndReqxml(request, ans);
		for (NameValue nv : ans.mHS2013.values())
			json.put(nv.Name.toUpperCase(Locale.ENGLISH), nv.Value == null ? "" : new String(nv.Value, StandardCharsets.UTF_8));
		return json.toString();
	}

	private Response getJsonResponse(String text) {
		Response ret = new Response(Response.Status.OK, "application/json; charset=utf-8", text);
		ret.addHeader("Cache-Control", "no-cache");
		return ret;
	}

	private Response getFileResponse(String uri) throws Exception {
		File file = new File(m_pRoot, uri);
		Response ret;
		if (file.isFile() && file.getCanonicalPath().startsWith(m_pRoot.getCanonicalPath() + File.separator)) {
			String ext = uri.substring(uri.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
			String mime = "application/octet-stream";
			for (int i = 0; i < MIMES.length; i += 2) {
				if (MIMES[i].equals(ext))
					mime = MIMES[i + 1];
			}
			ret = new Response(Response.Status.OK, mime, new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		} else {
			ret = new Response(Response.Status.NOT_FOUND, "text/html; charset=utf-8", m_s404Message);
		}
		if (!m_bCanCache)
			ret.addHeader("Cache-Control", "no-cache");
		return ret;
	}

	// The map store: lower-case name -> value, loaded on first use
	private JSONObject getMapValue() {
		if (m_pMapValue == null) {
			try {
				m_pMapValue = new JSONObject(new String(Files.readAllBytes(new File(m_pRoot, MAPFILE).toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				m_pMapValue = new JSONObject();
			}
		}
		return m_pMapValue;
	}

	public synchronized void saveMapValue(Parms parms) {
		try {
			JSONObject map = getMapValue();
			for (String key : parms.keySet())
				map.put(key, parms.get(key) == null ? "" : parms.get(key));
			Files.write(new File(m_pRoot, MAPFILE).toPath(), map.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Log.e("AjaxEngine", "saveMapValue: " + e);
		}
	}

	/** The asked names that are stored, keyed by the name as asked. */
	public synchronized String readMapJson(Parms parms) {
		JSONObject map = getMapValue(), ret = new JSONObject();
		try {
			for (String key : parms.keySet()) {
				if (map.has(key))
					ret.put(parms.getName(key), map.getString(key));
			}
		} catch (Exception e) {
			Log.e("AjaxEngine", "readMapJson: " + e);
		}
		return ret.toString();
	}

	/**
	 * When the app's version differs from the one recorded in the root folder, drops the pages
	 * copied from the assets' "files" and CrcMap.dat, so that they are copied afresh. Nothing else
	 * in the root folder is touched.
	 */
	public void checkUpdate() {
		try {
			String sVersion = String.valueOf(m_pContext.getPackageManager()
					.getPackageInfo(m_pContext.getPackageName(), 0).versionName);
			File file = new File(m_pRoot, VERSIONFILE);
			if (file.isFile() && sVersion.equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))
				return;
			for (String name : m_pContext.getAssets().list("files"))
				deleteFile(new File(m_pRoot, name));
			new File(m_pRoot, "CrcMap.dat").delete();
			Files.write(file.toPath(), sVersion.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Log.e("AjaxEngine", "checkUpdate: " + e);
		}
	}

	private static void deleteFile(File file) {
		File[] ayFile = file.listFiles();
		if (ayFile != null) {
			for (File f : ayFile)
				deleteFile(f);
		}
		file.delete();
	}
}
