/*
 * Tests the INI reader that fills TztHashMap and the pair splitter GetMapValue.
 */
package com.zalravel.tzt.android.struct.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DealRulesTest {
	@Test
	public void iniWithGbkTextSectionsAndComments() {
		// The text has a key before any section, ; and # comment lines, a value with spaces around
		// it, a blank line and a section with LF endings; only tztapp may land in systemsetting.
		byte[] data = "x=0\r\n[SystemSetting]\r\n;note=1\r\n#old=2\r\ntztapp = 手机开户 \r\n\r\n[sys_hrefurl]\nstart=/a.htm?x=1\n"
				.getBytes(Charset.forName("GBK"));
		TztReadFileData ini = new TztReadFileData(data, 0, data.length, "GBK");
		TztHashMap map = new TztHashMap();
		map.m_MapSysSetting = ini.GetValueMap("systemsetting");
		map.m_MapUrl = ini.GetValueMap("sys_hrefurl");
		assertEquals(1, map.m_MapSysSetting.size());
		assertEquals("手机开户", map.get("tztapp", 0));
		assertEquals("/a.htm?x=1", map.get("start", 1));
		assertEquals("", map.get("start", 0));
		assertTrue(ini.GetValueMap("sys_gridorlist").isEmpty());
	}

	@Test
	public void mapValueSplitsPairsAndKeepsLaterEquals() {
		Map<String, String> map = new HashMap<String, String>();
		// Pairs split on the first = only, so url keeps /n.htm?t=1; bad, with no =, is dropped.
		TztDealSystemView.GetMapValue("a=1&&b=2&&url=/n.htm?t=1&&bad", null, map, "&&", false);
		assertEquals(3, map.size());
		assertEquals("1", map.get("a"));
		assertEquals("2", map.get("b"));
		assertEquals("/n.htm?t=1", map.get("url"));
	}
}
