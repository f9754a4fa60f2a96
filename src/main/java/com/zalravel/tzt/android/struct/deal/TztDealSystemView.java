package com.zalravel.tzt.android.struct.deal;

import android.content.Context;

import com.zalravel.tzt.android.struct.TztFileBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resources looked up by name, and small text helpers.
 */
public class TztDealSystemView {

	public static int getLayoutID(Context context, String strName) {
		return getID(context, strName, "layout");
	}

	public static int getViewID(Context context, String strName) {
		return getID(context, strName, "id");
	}

	public static int getDrawableID(Context context, String strName) {
		return getID(context, strName, "drawable");
	}

	public static int getStringID(Context context, String strName) {
		return getID(context, strName, "string");
	}

	public static int getStyleID(Context context, String strName) {
		return getID(context, strName, "style");
	}

	// 0 when the resource does not exist
	private static int getID(Context context, String strName, String strType) {
		return context.getResources().getIdentifier(strName, strType, context.getPackageName());
	}

	public static String getStringByName(Context context, String strName) {
		int id = getStringID(context, strName);
		return id == 0 ? "" : context.getString(id);
	}

	public static int castToDip(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 0 for null or non-numeric text.
	 */
	public static int parseInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Splits "a=1&&b=2" at strSplit (here "&&") into pMap: a=1, b=2. strEqual is the key/value mark
	 * ("=" when null); a piece without it is skipped and the value keeps any later mark.
	 */
	public static void GetMapValue(String strText, String strEqual, Map<String, String> pMap,
			String strSplit, boolean nouse) {
		if (strText == null || pMap == null)
			return;
		if (strEqual == null)
			strEqual = "=";
		for (String s : strText.split(Pattern.quote(strSplit))) {
			int nPos = s.indexOf(strEqual);
			if (nPos > 0)
				pMap.put(s.substring(0, nPos), s.substring(nPos + strEqual.length()));
		}
	}

	/**
	 * @return the asset's bytes, or null when it is missing
	 */
	public static byte[] getAssetsBytes(Context context, String strName) {
		try {
			InputStream in = context.getAssets().open(strName);
			try {
				return TztFileBase.ReadStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
