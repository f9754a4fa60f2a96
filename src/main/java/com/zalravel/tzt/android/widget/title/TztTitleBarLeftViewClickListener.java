/*
 * Callback interface for a title bar's left view: each method gets the view and an int view type.
 */
package com.zalravel.tzt.android.widget.title;

import android.view.View;

public interface TztTitleBarLeftViewClickListener {

	public void onViewReturnBack(View v, int nViewType);

	public void onViewClick(View v, int nViewType);

	public void onViewBackPage(View v, int nViewType);
}
