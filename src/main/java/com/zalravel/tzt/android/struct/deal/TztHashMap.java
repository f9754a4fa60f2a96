/*
 * Gives the ini sections as public string maps, which nothing in this class assigns, and reads
 * single values from the system-setting or URL section through a numeric selector.
 */
package com.zalravel.tzt.android.struct.deal;

import java.util.Map;

/**
 * The sections of the settings ini, one map each.
 */
public class TztHashMap {
	public Map<String, String> m_MapSysSetting;
	public Map<String, String> m_MapGridOrList;
	public Map<String, String> m_MapToolBarFundTrade;
	public Map<String, String> m_MapToolBarOther;
	public Map<String, String> m_MapToolBarMoreMenu;
	public Map<String, String> m_MapToolBarRzrqTrade;
	public Map<String, String> m_MapToolBarStockTrade;
	public Map<String, String> m_MapTrendOrTech;
	public Map<String, String> m_MapUrl;
	public Map<String, String> m_MapToolBarFuturesTrade;

	/**
	 * nType 0 reads [systemsetting], 1 [sys_hrefurl]. A missing key gives "", never null.
	 */
	public String get(String strKey, int nType) {
		// Every nType other than 1 reads m_MapSysSetting, so nType 2 or -1 also reads the system
		// settings.
		Map<String, String> map = nType == 1 ? m_MapUrl : m_MapSysSetting;
		// An unset section map counts as a missing key.
		String s = map == null ? null : map.get(strKey);
		return s == null ? "" : s;
	}
}
