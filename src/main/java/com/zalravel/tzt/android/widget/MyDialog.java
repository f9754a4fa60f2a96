/*
 * Builds dialogs in code and shows them at once, in two forms. The first is a vertical list of
 * option buttons with a cancel button below it, and it reports the chosen index to the host
 * activity. The second is a message box with a fixed title and confirm, cancel or close buttons,
 * and it calls the yes or no listener it was given. The list form and onDialogClick reach the
 * activity through BaseActivity.DealDialogAction, passing the m_nAction given at construction. The
 * list form stores only pActivity, and the message form stores only context.
 */
package com.zalravel.tzt.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalravel.tzt.android.app.BaseActivity;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;

public class MyDialog {

	public int m_nBtnType;
	public String m_sErrorStockCode;
	public int m_sErrorType;
	public String m_sErrorTitle;
	public String m_sErrorContent;
	/**
	 * Action codes passed to onDialogClick.
	 */
	public static final int ActionDlg_Yes = 0;
	public static final int ActionDlg_No = 1;	
	public static final int ActionDlg_Cancel = 2;// 取消	
	/**
	 * Button-layout codes for the message constructor. Codes 4 and 5 match no case in its switch,
	 * so that dialog has no buttons.
	 */
	public static final int Dialog_Type_YesNo = 0;
	public static final int Dialog_Type_Yes = 1;
	public static final int Dialog_Type_No = 2;
    public static final int Dialog_Type_Close = 3;
    public static final int Dialog_Type_AgreeOrDisAgree = 4;
    public static final int Dialog_Type_CancelOrSwitchAccount = 5;//取消或切换帐号
	
	/**
	 * The dialog each constructor creates. Every button handler dismisses it after its own work.
	 */
	Dialog Dialog;
	View view;
	Context context;
	/**
	 * Once true, onDialogClick ignores further calls, so an action is handled at most once.
	 */
	boolean m_bDismissed = false;
	Activity pActivity;
	/**
	 * Passed back to the activity so it can tell which dialog answered.
	 */
	int m_nAction;
	/**
	 * Dismissed, when non-null, before the activity is told of a choice.
	 */
	AlertDialog alertDialog;

	private DialogInterface.OnClickListener mYesClick = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			onDialogClick(dialog, ActionDlg_Yes);
		}

	};
	private DialogInterface.OnClickListener mNoClick = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			onDialogClick(dialog, ActionDlg_No);
		}
	};
	private DialogInterface.OnClickListener mCancelClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			onDialogClick(dialog, ActionDlg_Cancel);
		}
	};
	
	/**
	 * Only dismisses the dialog. It bypasses onDialogClick, so m_bDismissed stays false and the
	 * activity is not told.
	 */
	private DialogInterface.OnClickListener mSwitchAccountClk = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Leaves every field at its default, with no dialog created.
	 */
	public MyDialog() {

	}

	public MyDialog(final Activity pActivity, int nAction, String sTitle,
			final String[] pItems, int nDefSel) {
		this.pActivity = pActivity;
		// A null or empty item array returns before any dialog exists, so Dialog stays null and
		// nothing is shown.
		if (pItems == null || pItems.length <= 0)
			return;

		Dialog = new Dialog(pActivity, TztDealSystemView.getStyleID(pActivity,
				"edit_AlertDialog_style"));
		Dialog.setCanceledOnTouchOutside(true);
		Dialog.setTitle(sTitle);

		m_nAction = nAction;
		DisplayMetrics dm = pActivity.getApplicationContext().getResources()
				.getDisplayMetrics();
		// The dialog is 4/5 of the screen width, with a 10dp pad. For example, 1080px at density 3
		// gives w=864 and padd=30.
		int w = dm.widthPixels * 4 / 5;
		int padd = (int) (10 * dm.density);
		LayoutParams lp = new LayoutParams(w, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = padd;
		lp.topMargin = padd;
		LinearLayout layout = new LinearLayout(pActivity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(w,
				LayoutParams.WRAP_CONTENT));
		layout.setPadding(padd, padd, padd, padd);
		layout.setBackgroundColor(0xFFD4D4D4);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < pItems.length; i++) {
			// Each listener captures its own final copy of the index, so it reports its own
			// position.
			final int index = i;
			Button btn = new Button(pActivity);
			btn.setLayoutParams(lp);
			btn.setText(pItems[i]);
			btn.setPadding(padd, padd, padd, padd);
			btn.setTextSize(18);
			btn.setTextColor(0xFFFFFFFF);
			btn.setBackgroundResource(TztDealSystemView.getDrawableID(pActivity, "tzt_commbtndown"));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null) {
						// The activity is told the index before the dialog closes. The cancel
						// button below only dismisses and reports nothing.
						DealSelectDialog(index);
						Dialog.dismiss();
					}
				}
			});
			layout.addView(btn);
		}
		LinearLayout btnlayout = new LinearLayout(pActivity);
		btnlayout.setLayoutParams(new ViewGroup.LayoutParams(w,
				LayoutParams.WRAP_CONTENT));

		btnlayout.setGravity(Gravity.CENTER);
		btnlayout.setOrientation(LinearLayout.HORIZONTAL);

		Button btn = new Button(pActivity);
		btn.setLayoutParams(lp);
		btn.setBackgroundResource(TztDealSystemView.getDrawableID(pActivity, "tztdialogbtn_sel"));
		btn.setText("取消");
		btn.setTextSize(18);
		btn.setTextColor(0xFF000000);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog.dismiss();
			}
		});
		btnlayout.addView(btn);
		layout.addView(btnlayout);
		Dialog.setContentView(layout);
		Dialog.show();
	}

	/**
	 * Stores context and not pActivity, because newButton builds its buttons from context.
	 * DealSelectDialog and onDialogClick therefore skip the activity for this form.
	 */
	public MyDialog(Context context, int nAction, String sTitle,
			String sMessage, final int m_nBtnType,
			final OnClickYesListener listenerYes,final OnClickNoListener listenerNo) {
		this.context = context;
		Dialog = new Dialog(context, TztDealSystemView.getStyleID(context,
				"edit_AlertDialog_style"));
		Dialog.setCanceledOnTouchOutside(true);
		String s = "宝宝提醒";
		Dialog.setTitle(s);

		m_nAction = nAction;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = dm.widthPixels * 4 / 5;
		int padd = (int)( 10 * dm.density);
		// With two buttons side by side, each is w/2-4*padd wide. For example, w=864 and padd=30
		// give 312px, or 372px with the side margins, for 744 in all. A single button is w-2*padd,
		// which is 804px, or 864 with its margins.
		final int div = m_nBtnType == Dialog_Type_YesNo ? 2 : 1;
		LayoutParams lp = new LayoutParams(w/div-padd*div*2, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = padd;
		lp.topMargin = padd;
		lp.leftMargin = padd;
		lp.rightMargin = padd;

		LinearLayout outerlayout = new LinearLayout(context);
		outerlayout.setLayoutParams(new ViewGroup.LayoutParams(w,
				LayoutParams.FILL_PARENT));
		outerlayout.setGravity(Gravity.CENTER);
		outerlayout.setPadding(padd, 0, padd, 0);
		outerlayout.setBackgroundColor(0xFFD4D4D4);
		
		LinearLayout innerlayout = new LinearLayout(context);
		innerlayout.setLayoutParams(new ViewGroup.LayoutParams(w,
				LayoutParams.FILL_PARENT));
		innerlayout.setGravity(Gravity.CENTER);
		innerlayout.setOrientation(LinearLayout.VERTICAL);
		innerlayout.setBackgroundColor(0xFFCDCDCD);
		
		if (s != null && s.length() > 0) {
			LinearLayout titlelayout = new LinearLayout(context);
			LinearLayout.LayoutParams lptitle = new LinearLayout.LayoutParams(w,
					TztDealSystemView.castToDip(context, 50));
			// A one-dp bottom gap lets the darker inner background show through as a divider line.
			lptitle.bottomMargin = (int)dm.density;
			titlelayout.setLayoutParams(lptitle);
			titlelayout.setPadding(padd, padd, padd, padd);
			titlelayout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			titlelayout.setBackgroundColor(0xFFD4D4D4);
			TextView titletv = new TextView(context);
			titletv.setText(s);
			titletv.setTextColor(0xFF000000);
			titletv.setTextSize(22);
			titletv.setSingleLine();
			titlelayout.addView(titletv);
			
			innerlayout.addView(titlelayout);
		}
		
		LinearLayout textlayout = new LinearLayout(context);
		LinearLayout.LayoutParams lptext = new LinearLayout.LayoutParams(w,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lptext.bottomMargin = (int)dm.density;
		textlayout.setLayoutParams(lptext);
		textlayout.setMinimumHeight(TztDealSystemView.castToDip(context, 50));
		textlayout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		textlayout.setPadding(padd, padd, padd, padd);
		textlayout.setBackgroundColor(0xFFD4D4D4);
		TextView texttv = new TextView(context);
		texttv.setText(sMessage);
		texttv.setTextColor(0xFF000000);
		texttv.setTextSize(18);
		textlayout.addView(texttv);
		
		innerlayout.addView(textlayout);
		
		LinearLayout btnlayout = new LinearLayout(context);
		LinearLayout.LayoutParams lpbtn = new LinearLayout.LayoutParams(w,
				LayoutParams.WRAP_CONTENT);
		btnlayout.setLayoutParams(lpbtn);
		btnlayout.setGravity(Gravity.CENTER);
		btnlayout.setOrientation(LinearLayout.HORIZONTAL);
		btnlayout.setBackgroundColor(0xFFD4D4D4);
		
		Button btnYes = null;
		Button btnNo = null;
		// The first two arguments of newButton pick the look and the listener. true,true gives the
		// highlighted confirm button, and false,false gives the plain one that calls the no
		// listener.
		switch (m_nBtnType) {
		case Dialog_Type_YesNo:
			btnYes = newButton(lp,listenerYes,listenerNo, "确定", true, true);
			btnlayout.addView(btnYes);
			btnNo = newButton(lp,listenerYes,listenerNo, "取消", false, false);
			btnlayout.addView(btnNo);
			break;
		case Dialog_Type_Yes:
			btnYes = newButton(lp,listenerYes,listenerNo, "确定", true, true);
			btnlayout.addView(btnYes);
			break;
		case Dialog_Type_No:
			btnNo = newButton(lp,listenerYes,listenerNo, "取消",false, false);
		    btnlayout.addView(btnNo);
		    break;
		case Dialog_Type_Close:
			btnNo = newButton(lp,listenerYes,listenerNo, "关闭",false, false);
		    btnlayout.addView(btnNo);
		    break;
		}
		innerlayout.addView(btnlayout);
		outerlayout.addView(innerlayout);
		Dialog.setContentView(outerlayout);
		Dialog.show();
	}
	/**
	 * Uses the context field, so it relies on the message constructor having set it. The click
	 * runs the yes or no listener, chosen by bYes and skipped when null, and then always dismisses
	 * Dialog.
	 */
	public Button newButton(ViewGroup.LayoutParams lp, final OnClickYesListener YesListener, final OnClickNoListener pNoListener, String text, 
			final boolean bSelected, final boolean bYes) {
		Button btn = new Button(context);
		btn.setLayoutParams(lp);
		// Selected buttons get the highlighted drawable with white text. The others get the plain
		// drawable with black text.
		btn.setBackgroundResource(TztDealSystemView.getDrawableID(context, bSelected ? "tztdialogbtn_sel" : "tztdialogbtn_comm"));
		btn.setText(text);
		btn.setTextSize(18);
		if(bSelected)
			btn.setTextColor(0xFFFFFFFF);
		else
			btn.setTextColor(0xFF000000); 
			
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bYes) {
					if(YesListener!=null)
					YesListener.onClickYes();
				}else {
				if(pNoListener!=null)
				pNoListener.onClickNo(); 
				}
				Dialog.dismiss();
			}
		});
		return btn;
	}
	/**
	 * Casts pActivity to BaseActivity, so a list dialog must be hosted by one. nSel is the
	 * zero-based position of the button that was pressed.
	 */
	protected void DealSelectDialog(int nSel) {
		if (alertDialog != null)
			alertDialog.dismiss();
		if (pActivity != null) {
			((BaseActivity) pActivity).DealDialogAction(m_nAction, nSel);
		}
	}

	/**
	 * A yes action forwards -1 as the selection, which keeps it apart from list indices, which
	 * start at 0.
	 */
	protected void onDialogClick(DialogInterface dialog, int DlgAction) {
		if (!m_bDismissed) {
			if (alertDialog != null)
				alertDialog.dismiss();
			m_bDismissed = true;
			// only the yes action is passed on to the activity
			if (DlgAction == ActionDlg_Yes) {
				if (pActivity != null) {
					((BaseActivity) pActivity).DealDialogAction(m_nAction, -1);
				}
			}
		}
	}

	/**
	 * Called by a confirm button built by newButton, just before the dialog is dismissed.
	 */
	public interface OnClickYesListener {
		public void onClickYes();
	}
	/**
	 * Called by a cancel or close button built by newButton, just before the dialog is dismissed.
	 */
	public interface OnClickNoListener {
		public void onClickNo();
	}
}
