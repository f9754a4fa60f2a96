/*
 * Shows the web page named by the "url" intent extra, with a title bar built in code above a web
 * view, both placed in the layout's "tztinfoview" container. onCreate either relaunches itself
 * (when the container is tagged "dealwithselfclass") or calls onInitTitle and then onInitWebView
 * to build the two views. The back key and the web view's OnReturnBack callback share the same
 * rule: go back in page history, or finish the screen when there is none. The progress listener
 * ties page loading to the title bar's spinner through the shared m_vTitleBarView field.
 */
package com.zalravel.tzt.android.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalravel.tzt.android.struct.deal.TztDealSystemView;
import com.zalravel.tzt.android.widget.title.TztTitleBarLayoutView;
import com.zalravel.tzt.android.widget.title.TztTitleBarLeftViewClickListener;
import com.zalravel.tzt.android.widget.webview.TztWebView;
import com.zalravel.tzt.android.widget.webview.TztWebViewClientUrlDealListener;
import com.zalravel.tzt.android.widget.webview.TztWebViewProgressListener;

import java.util.Map;

public class Activity10061 extends BaseActivity {
	/**
	 * Read from the "url" extra in onCreate; it is loaded by onInitWebView, or passed on unchanged
	 * when the screen relaunches itself.
	 */
	private String m_sNextStepUrl;
	/**
	 * Only the return-back action does anything, and it closes the screen; clicks and back-page
	 * events on the left view are ignored.
	 */
	public TztTitleBarLeftViewClickListener pTitleBarLeftViewClickListener = new TztTitleBarLeftViewClickListener() {
		@Override
		public void onViewReturnBack(View v, int nViewType) {
			finish();
		}

		@Override
		public void onViewClick(View v, int nViewType) {

		}

		@Override
		public void onViewBackPage(View v, int nViewType) {

		}
	};

	/**
	 * Of these callbacks, only OnReturnBack acts, and every callback returns false.
	 */
	private TztWebViewClientUrlDealListener pTztWebViewClientUrlDealListener = new TztWebViewClientUrlDealListener() {

		@Override
		public boolean OnReturnBack() {
			// Works the same way as the back key in onKeyDown: it steps back in history and shows
			// that page's title, or finishes when there is no history.
			if (m_vTztWebView.canGoBack()) {
				m_vTztWebView.goBack();
				SetTitle(m_vTztWebView.getTitle());
			} else {
				finish();

			}
			return false;
		}

		@Override
		public boolean OnFinishCurrentView() {
			return false;
		}

		@Override
		public boolean OnLoad10061(String url) {
			return false;
		}

		@Override
		public boolean OnLoadingUrl(String urlString, Map<String, String> mapExtra) {
			return false;
		}

		@Override
		public boolean OnActionPageType(int nAction, String returnData, Map<String, String> mapExtra) {
			return false;
		}

		@Override
		public boolean OnActionStock(String code, String xmlData) {
			return false;
		}

		@Override
		public boolean OnActionCall(String sPage, Map<String, String> mapData) {
			return false;
		}
	};

	/**
	 * Page loading shows or hides the title bar spinner; when loading stops, the title is set to
	 * an empty string.
	 */
	private TztWebViewProgressListener pTztWebViewProgressListener = new TztWebViewProgressListener() {

		@Override
		public void StopProgress() {
			// Any exception thrown here is swallowed, so a stop callback never propagates an error
			// to its caller.
			try {
				m_vTitleBarView.stopProgressBar();
				SetTitle("");
			} catch (Exception e) {
			}
		}

		@Override
		public void StopPageProgress() {
			try {
				m_vTitleBarView.stopProgressBar();
				SetTitle("");
			} catch (Exception e) {
			}
		}

		@Override
		public void StartProgress() {
			m_vTitleBarView.startProgressBar();
		}

		@Override
		public void StartPageProgress() {
			m_vTitleBarView.startProgressBar();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name at run time through TztDealSystemView rather than
		// through a compiled resource constant.
		int rsid = TztDealSystemView.getLayoutID(this, "tztinfo10061");
		setContentView(rsid);
		Intent receivedIntent = getIntent();
		m_sNextStepUrl = receivedIntent.getStringExtra("url");
		boolean bTag = receivedIntent.getBooleanExtra("showwithcommclass", false);
		// Views are built only when no title bar exists yet and the "tztinfoview" id resolves to a
		// value above 0; otherwise the screen stays as inflated.
		if (m_vTitleBarView == null) {
			int infoviewid = TztDealSystemView.getViewID(this, "tztinfoview");
			if (infoviewid > 0) {
				LinearLayout layout = (LinearLayout) findViewById(TztDealSystemView.getViewID(this, "tztinfoview"));
				// When the layout is tagged "dealwithselfclass", this screen relaunches
				// Activity10061 with the "url" extra and "showwithcommclass" set, and finishes
				// itself; the relaunched screen builds its own views.
				if (!bTag && layout.getTag() != null && "dealwithselfclass".equals(layout.getTag().toString())) {
					Intent intent = new Intent();
					intent.putExtra("url", m_sNextStepUrl);
					// Setting this flag to true makes bTag true in the new instance, so that
					// instance builds its views instead of relaunching again.
					intent.putExtra("showwithcommclass", true);
					intent.setClassName(getPackageName(), "com.zalravel.tzt.android.app.Activity10061");
					startActivity(intent);
					finish();
				} else {
					// The title bar is inserted at index 0 first, so the web view added next at
					// index 1 lands directly below it.
					onInitTitle(layout);
					onInitWebView(layout);
					// A toolbar from the inflated layout, when one exists, is hidden so only the
					// title bar and page show.
					if (TztDealSystemView.getViewID(this, "tzt_toolbar_view") > 0) {
						findViewById(TztDealSystemView.getViewID(this, "tzt_toolbar_view")).setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Only the back key is consumed and returns true; other keys return false without calling
		// super.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 拦截后退键
			if (m_vTztWebView.canGoBack()) {
				m_vTztWebView.goBack();
				SetTitle(m_vTztWebView.getTitle());
			} else {
				finish();

			}
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 初始化网页视图
	 */
	private void onInitWebView(LinearLayout layout) {
		m_vTztWebView = new TztWebView(layout.getContext());
		// Width fills the parent, and weight 1 lets the web view take whatever space the title bar
		// leaves.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		// Both listeners are attached before loadUrl, so the first page load already drives the
		// spinner and back handling.
		m_vTztWebView.setTztWebViewProgressListener(pTztWebViewProgressListener);
		m_vTztWebView.setTztWebViewClientUrlDealListener(pTztWebViewClientUrlDealListener);
		m_vTztWebView.setLayoutParams(layoutParams);
		m_vTztWebView.loadUrl(m_sNextStepUrl);
		layout.addView(m_vTztWebView, 1);
	}

	@Override
	public void onInitTitle(LinearLayout layout) {
		// Anonymous subclass that supplies its own left-button styling and builds its child views
		// in code.
		m_vTitleBarView = new TztTitleBarLayoutView(layout.getContext()) {
			@Override
			public void setLeftViewType(int nViewType) {
				switch (nViewType) {
				// Only type 11 changes the left-view parameters. The call setLeftViewType(11)
				// below gives the short button background and the text "返回"; any other type leaves
				// the parameters untouched.
				case 11:
					int nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackgroundshort");
					String strText = "返回";
					getLeftViewParams().setViewType(nViewType);
					getLeftViewParams().setViewBackGroundID(nViewBackGroundID);
					getLeftViewParams().setTextValue(strText);
					break;
				default:
					break;
				}
			}

			@Override
			protected void onInitView(Context context) {
				setGravity(Gravity.CENTER_VERTICAL);
				int id = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbackground");
				setBackgroundResource(id);
				// Widths are in dp and converted by castToDip, so both side buttons keep the same
				// physical size on any screen density.
				int nLeftViewWidth = 69;
				int nRightViewWidth = 69;
				// 标题栏左边的Button
				m_vTitleLeftView = new Button(getContext());
				LinearLayout.LayoutParams leftView = new LinearLayout.LayoutParams(TztDealSystemView.castToDip(getContext(), nLeftViewWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
				m_vTitleLeftView.setBackgroundColor(Color.WHITE);
				m_vTitleLeftView.setLayoutParams(leftView);
				m_vTitleLeftView.setGravity(Gravity.CENTER);
				int nPadding = TztDealSystemView.castToDip(getContext(), 10);
				m_vTitleLeftView.setPadding(nPadding, 0, 0, 0);
				m_vTitleLeftView.setBackgroundResource(0);
				m_vTitleLeftView.setOnClickListener(mViewClkLis);
				// 右边
				m_vTitleRightView = new Button(getContext());
				LinearLayout.LayoutParams rightView = new LinearLayout.LayoutParams(TztDealSystemView.castToDip(getContext(), nRightViewWidth),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				m_vTitleRightView.setLayoutParams(rightView);
				m_vTitleRightView.setGravity(Gravity.CENTER);
				m_vTitleRightView.setBackgroundResource(0);
				m_vTitleRightView.setOnClickListener(mViewClkLis);
				// 中间
				m_vTitleCenterView = new TextView(getContext());
				LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				centerLayoutParams.weight = 1;
				centerLayoutParams.gravity = Gravity.CENTER;
				m_vTitleCenterView.setLayoutParams(centerLayoutParams);
				// 初始化滚动框
				m_vProgressBar = new ProgressBar(getContext());
				m_vProgressBar.setLayoutParams(new LinearLayout.LayoutParams(TztDealSystemView.castToDip(getContext(), 25), TztDealSystemView.castToDip(getContext(), 25)));
				m_vProgressBar.setVisibility(View.INVISIBLE);

				// Stored parameters are applied only after all four views exist. Children are then
				// added left to right: left button, centre title, spinner, right button.
				setRightViewType(getRightViewParams().getViewType());
				setLeftViewType(getLeftViewParams().getViewType());
				setRightViewParam(getRightViewParams());
				setLeftViewParam(getLeftViewParams());
				setTitleViewParam(getTitleViewParam());
				addView(m_vTitleLeftView);
				addView(m_vTitleCenterView);
				addView(m_vProgressBar);
				addView(m_vTitleRightView);

			}
		};
		m_vTitleBarView.setLeftViewType(11);
		m_vTitleBarView.show();
		m_vTitleBarView.setTztTitleBarLeftViewClickListener(pTitleBarLeftViewClickListener);
		m_vTitleBarView.setTztTitleBarRightViewClickListener(pTitleBarRightViewClickListener);
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		float m_nDensity = dm.density;
		// Height is 50 dp converted by hand; for example, a density of 2.0 gives (int)(50 * 2.0) =
		// 100 pixels.
		m_vTitleBarView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (50 * m_nDensity)));
		layout.addView(m_vTitleBarView, 0);

	}

}
