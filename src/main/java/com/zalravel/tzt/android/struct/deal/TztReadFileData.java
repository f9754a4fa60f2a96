/*
 * Parses a byte range of ini text, in the named charset, into a table of sections, all in the
 * constructor, so GetValueMap only looks up the result. Each trimmed line either opens a section,
 * which becomes the current map, or adds a key=value pair to the current map.
 */
package com.zalravel.tzt.android.struct.deal;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Ini text: "[section]" headers and "key=value" lines; blank lines and lines starting with ';' or
 * '#' are skipped. Section names are case-insensitive.
 */
public class TztReadFileData {
	private Map<String, Map<String, String>> m_MapSection = new HashMap<String, Map<String, String>>();

	public TztReadFileData(byte[] pData, int nOff, int nLen, String strCharset) {
		String strText = new String(pData, nOff, nLen, Charset.forName(strCharset));
		Map<String, String> pCurMap = null;
		// Splits on CRLF, CR or LF, so text with any line ending parses the same way.
		for (String strLine : strText.split("\r\n|\r|\n")) {
			strLine = strLine.trim();
			if (strLine.length() == 0 || strLine.startsWith(";") || strLine.startsWith("#"))
				continue;
			if (strLine.startsWith("[") && strLine.endsWith("]")) {
				String strName = strLine.substring(1, strLine.length() - 1).trim().toLowerCase();
				// A header that appears again reuses its map, so both parts merge and a later
				// value for the same key wins.
				pCurMap = m_MapSection.get(strName);
				if (pCurMap == null) {
					pCurMap = new HashMap<String, String>();
					m_MapSection.put(strName, pCurMap);
				}
			} else if (pCurMap != null) {
				// Lines before the first header are dropped, because pCurMap is still null; nPos >
				// 0 also drops lines with no '=' or an empty key, such as "=x".
				int nPos = strLine.indexOf('=');
				if (nPos > 0)
					pCurMap.put(strLine.substring(0, nPos).trim(), strLine.substring(nPos + 1).trim());
			}
		}
	}

	/**
	 * @return the section's values; an empty map when the section is missing
	 */
	public Map<String, String> GetValueMap(String strSection) {
		// Lower-casing matches how the names were stored; the empty map for a missing section is
		// new on each call and is not kept.
		Map<String, String> map = m_MapSection.get(strSection.toLowerCase());
		return map == null ? new HashMap<String, String>() : map;
	}
}
