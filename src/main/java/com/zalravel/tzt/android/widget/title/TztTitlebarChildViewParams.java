/*
 * Holds the display settings for one title-bar child view: text, colour, size, gravity,
 * single-line flag, background resource and view type. Only text, background and view type have
 * setters, so colour, size, gravity and single-line always keep their defaults.
 */
package com.zalravel.tzt.android.widget.title;

import android.graphics.Color;
import android.view.Gravity;

public class TztTitlebarChildViewParams {
	private String m_sTextValue = "";
	// white text on the dark title bar background
	private int m_nTextColor = Color.WHITE;
	private float m_fTextSize = 18;
	private int m_nGravity = Gravity.CENTER;
	private boolean m_bSingleLine = true;
	/**
	 * 0 is never a valid Android resource id, so it marks that no background was set.
	 */
	private int m_nViewBackGroundID = 0;
	// -1 until a type is set: the title bar hides a button of unknown type
	private int m_nViewType = -1;

	public String getTextValue() {
		return m_sTextValue;
	}

	public void setTextValue(String sTextValue) {
		m_sTextValue = sTextValue;
	}

	public int getTextColor() {
		return m_nTextColor;
	}

	public float getTextSize() {
		return m_fTextSize;
	}

	public int getGravity() {
		return m_nGravity;
	}

	public boolean IsSingleLine() {
		return m_bSingleLine;
	}

	public int getViewBackGroundID() {
		return m_nViewBackGroundID;
	}

	public void setViewBackGroundID(int nViewBackGroundID) {
		m_nViewBackGroundID = nViewBackGroundID;
	}

	public int getViewType() {
		return m_nViewType;
	}

	public void setViewType(int nViewType) {
		m_nViewType = nViewType;
	}
}
