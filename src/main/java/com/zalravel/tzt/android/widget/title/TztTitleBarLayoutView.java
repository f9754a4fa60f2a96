/*
 * Builds a horizontal title bar with a left button, a stretching center title, a small progress
 * spinner and a right button, each styled from its own TztTitlebarChildViewParams object. The
 * constructor only fixes the bar's size. The child widgets are created when show() runs
 * onInitView, which turns each button's numeric view type into a background and label, copies the
 * params onto the widgets and adds them from left to right. Taps on either button go through one
 * shared listener that picks a left or right callback method by the stored view type.
 * startProgressBar and stopProgressBar show and hide the spinner by posting Handler messages.
 */
package com.zalravel.tzt.android.widget.title;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalravel.tzt.android.struct.deal.TztDealSystemView;

public class TztTitleBarLayoutView extends LinearLayout {
	
	/**
	 * Params objects start as fresh instances, so the getters return non-null until a caller
	 * passes null to a setter. onInitView reads its initial view types from these objects.
	 */
	private TztTitlebarChildViewParams _pTitleCenterViewParams =  new TztTitlebarChildViewParams();
	private TztTitlebarChildViewParams _pTitleLeftViewParams =  new TztTitlebarChildViewParams();
	private TztTitlebarChildViewParams _pTitleRightViewParams =  new TztTitlebarChildViewParams();
	/**
	 * These widgets stay null until show() calls onInitView. Every method that touches them
	 * directly needs show() to have run first, except the handler, which checks the progress bar
	 * for null.
	 */
	protected TextView m_vTitleCenterView;
	protected Button m_vTitleLeftView;
	public Button m_vTitleRightView;
	/**
	 * A null listener means taps on that side do nothing, because the click handler checks for it
	 * before dispatching.
	 */
	private TztTitleBarLeftViewClickListener _pTitleBarLeftViewClickListener = null;
	private TztTitleBarRightViewClickListener _pTitleBarRightViewClickListener = null;
	public ProgressBar m_vProgressBar;
	
	
	public TztTitleBarLayoutView(Context context) {
		this(context, null);
	}

	public TztTitleBarLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Full width, and a height of 50 passed through castToDip; no children are created here.
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, TztDealSystemView.castToDip(getContext(), 50)));
	}

	protected void onInitView(Context context) {
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbackground"));

		m_vTitleLeftView = new Button(getContext());
		LayoutParams leftView = new LayoutParams(TztDealSystemView.castToDip(getContext(), 69), LayoutParams.WRAP_CONTENT);
		m_vTitleLeftView.setBackgroundColor(Color.WHITE);
		m_vTitleLeftView.setLayoutParams(leftView);
		m_vTitleLeftView.setGravity(Gravity.CENTER);
		// setBackgroundResource(0) removes any background, so the params' background id, applied
		// further down, decides how the button looks.
		m_vTitleLeftView.setBackgroundResource(0);
		// Both buttons share mViewClkLis, which tells them apart by comparing the clicked view
		// with each field.
		m_vTitleLeftView.setOnClickListener(mViewClkLis);

		m_vTitleRightView =  new Button(getContext());
		LayoutParams rightView = new LayoutParams(TztDealSystemView.castToDip(getContext(), 69), LayoutParams.WRAP_CONTENT);
		m_vTitleRightView.setLayoutParams(rightView);
		m_vTitleRightView.setGravity(Gravity.CENTER);
		m_vTitleRightView.setBackgroundResource(0);
		m_vTitleRightView.setOnClickListener(mViewClkLis);
		m_vTitleRightView.getPaint().setFakeBoldText(true);
		
		m_vTitleCenterView = new TextView(getContext());
		LayoutParams centerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the title take whatever width the two 69-wide buttons and the 25-wide
		// spinner leave free, which keeps the right button at the right edge.
		centerLayoutParams.weight = 1;
		centerLayoutParams.gravity = Gravity.CENTER;
		m_vTitleCenterView.setLayoutParams(centerLayoutParams);

		m_vProgressBar = new ProgressBar(getContext());
		m_vProgressBar.setLayoutParams(new LayoutParams(
				TztDealSystemView.castToDip(getContext(),25), 
				TztDealSystemView.castToDip(getContext(),25)));
		// INVISIBLE rather than GONE keeps the spinner's 25-wide slot, so the title does not shift
		// when the spinner starts or stops.
		m_vProgressBar.setVisibility(View.INVISIBLE);		
		
		// Order matters: the type setters only write background and label into the params, and the
		// setXViewParam calls below copy them onto the widgets. Swapping the two groups would
		// leave the buttons showing the params as they were before the types were applied.
		setRightViewType(getRightViewParams().getViewType());
		setLeftViewType(getLeftViewParams().getViewType());
		
		setRightViewParam(getRightViewParams());
		setLeftViewParam(getLeftViewParams());
		setTitleViewParam(getTitleViewParam());
		
		// The order of the addView calls is the left-to-right order on screen.
		addView(m_vTitleLeftView);
		addView(m_vTitleCenterView);
		addView(m_vProgressBar);
		addView(m_vTitleRightView);
		
	}
	
	/**
	 * Stores the params and copies text, color, size, gravity, the single-line flag and the
	 * background onto the title. A null argument is stored but leaves the widget as it was.
	 */
	public void setTitleViewParam(TztTitlebarChildViewParams pTitleViewParams) {
		_pTitleCenterViewParams = pTitleViewParams;
		if(pTitleViewParams != null) {
			m_vTitleCenterView.setText(pTitleViewParams.getTextValue());
			m_vTitleCenterView.setTextColor(pTitleViewParams.getTextColor());
			m_vTitleCenterView.setTextSize(pTitleViewParams.getTextSize());
			m_vTitleCenterView.setGravity(pTitleViewParams.getGravity());
			m_vTitleCenterView.setSingleLine(pTitleViewParams.IsSingleLine());			
			m_vTitleCenterView.setBackgroundResource(pTitleViewParams.getViewBackGroundID());
		}
	}
	
	public TztTitlebarChildViewParams getTitleViewParam() {
		return _pTitleCenterViewParams;
	}
	
	/**
	 * A null argument also makes left taps do nothing, because the click handler needs non-null
	 * params.
	 */
	public void setLeftViewParam(TztTitlebarChildViewParams pLeftViewParam) {
		_pTitleLeftViewParams = pLeftViewParam;
		if(pLeftViewParam != null) {
			m_vTitleLeftView.setText(pLeftViewParam.getTextValue());
			m_vTitleLeftView.setTextColor(pLeftViewParam.getTextColor());
			m_vTitleLeftView.setTextSize(pLeftViewParam.getTextSize());
			m_vTitleLeftView.setGravity(pLeftViewParam.getGravity());
			m_vTitleLeftView.setSingleLine(pLeftViewParam.IsSingleLine());		
			m_vTitleLeftView.setBackgroundResource(pLeftViewParam.getViewBackGroundID());			
		}		
	}
	
	public TztTitlebarChildViewParams getLeftViewParams() {
		return _pTitleLeftViewParams;
	}
	
	public void setRightViewParam(TztTitlebarChildViewParams pRightViewParam) {
		_pTitleRightViewParams = pRightViewParam;
		if(pRightViewParam != null) {
			m_vTitleRightView.setText(pRightViewParam.getTextValue());
			m_vTitleRightView.setTextColor(pRightViewParam.getTextColor());
			m_vTitleRightView.setTextSize(pRightViewParam.getTextSize());
			m_vTitleRightView.setGravity(pRightViewParam.getGravity());
			m_vTitleRightView.setSingleLine(pRightViewParam.IsSingleLine());	
			m_vTitleRightView.setBackgroundResource(pRightViewParam.getViewBackGroundID());				
		}		
	}
	
	/**
	 * Updates the params' text along with the button, so a later setRightViewParam call does not
	 * bring back an older label. The button must already exist.
	 */
	public void setRightViewText( String strText ) {
		if( getRightViewParams() != null )
			getRightViewParams().setTextValue(strText);
		m_vTitleRightView.setText(strText);
	}

	public void setLeftViewText( String strText ) {
		if( getLeftViewParams() != null )
			getLeftViewParams().setTextValue(strText);
		m_vTitleLeftView.setText(strText);
	}

	public TztTitlebarChildViewParams getRightViewParams() {
		return _pTitleRightViewParams;
	}
	
	public void setTztTitleBarLeftViewClickListener(TztTitleBarLeftViewClickListener pTitleBarLeftViewClickListener) {
		_pTitleBarLeftViewClickListener = pTitleBarLeftViewClickListener;
	}
	
	public TztTitleBarLeftViewClickListener getTztTitleBarLeftViewClickListener() {
		return _pTitleBarLeftViewClickListener;
	}

	public void setTztTitleBarRightViewClickListener(TztTitleBarRightViewClickListener pTitleBarRightViewClickListener) {
		_pTitleBarRightViewClickListener = pTitleBarRightViewClickListener;
	}
	
	public TztTitleBarRightViewClickListener getTztTitleBarRightViewClickListener() {
		return _pTitleBarRightViewClickListener;
	}
	
	/**
	 * Maps a view type to a background drawable and a label, then writes the type, background and
	 * text into the right params only. The button does not change until setRightViewParam applies
	 * them. For example, type 10 yields tzt_titlebarbtnbackground with a fixed label, and a later
	 * tap then calls onViewBackPage. Types 12 to 14 store background 0 and empty text.
	 */
	public void setRightViewType(int nViewType) {
		int nViewBackGroundID = 0;
		String strText = "";
		switch (nViewType) {						
		case 1:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarmodifytextsizebg");
			break;
		case 10:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "返回";
			break;
		case 0:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarsearchbackground");
			break;
		case 11:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "退出";
			break;
		case 2:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "订阅";			
			break;
		case 4:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "我要开户";	
			break;	
		case 5:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "在线客服";	
			break;	
		case 3:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebareditbackground");
			break;
		case 6:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "筛选";			
			break;	
		case 12:
		case 13:
		case 14:
			break;
		case 15:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "查看地图";
			break;			
		// An unlisted type hides the button and returns before touching the params. The stored
		// type, and so what a tap would dispatch, stays the previous one.
		default:
			m_vTitleRightView.setVisibility(View.INVISIBLE);
			return;
		}
		
		getRightViewParams().setViewType(nViewType);
		getRightViewParams().setViewBackGroundID(nViewBackGroundID);
		getRightViewParams().setTextValue(strText);
		
	}
	
	/**
	 * Uses the same type table as setRightViewType, applied to the left params and the left
	 * button.
	 */
	public void setLeftViewType(int nViewType) {
		int nViewBackGroundID = 0;
		String strText = "";
		switch (nViewType) {						
		case 1:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarmodifytextsizebg");
			break;
		case 10:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "返回";
			break;
		case 0:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarsearchbackground");
			break;
		case 11:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "退出";
			break;
		case 2:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "订阅";			
			break;
		case 4:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "我要开户";	
			break;	
		case 5:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "在线客服";	
			break;	
		case 3:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebareditbackground");
			break;
		case 6:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "筛选";			
			break;	
		case 12:
		case 13:
		case 14:
			break;
		case 15:
			nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackground");
			strText = "查看地图";
			break;				
		default:
			m_vTitleLeftView.setVisibility(View.INVISIBLE);
			return;
		}
		
		getLeftViewParams().setViewType(nViewType);
		getLeftViewParams().setViewBackGroundID(nViewBackGroundID);
		getLeftViewParams().setTextValue(strText);
		
	}
	
	// view type 10 goes back a page, 11 returns/exits, anything else is a plain click
	protected View.OnClickListener mViewClkLis = new View.OnClickListener() 
	{  
		// Dispatches only when both that side's params and its listener are non-null. Taps on any
		// other view are ignored.
		public void onClick(View v) {
			if(v == null) return ;
            if (v == m_vTitleLeftView) {
            	if( getLeftViewParams() != null && getTztTitleBarLeftViewClickListener() != null ) {
            		if( getLeftViewParams().getViewType() == 10 )
            			getTztTitleBarLeftViewClickListener().onViewBackPage(v , getLeftViewParams().getViewType());
            		else if( getLeftViewParams().getViewType() == 11 )
            			getTztTitleBarLeftViewClickListener().onViewReturnBack(v , getLeftViewParams().getViewType());
            		else
            			getTztTitleBarLeftViewClickListener().onViewClick(v , getLeftViewParams().getViewType());
            	}
            }else if(v == m_vTitleRightView) {
           	 	if( getRightViewParams() != null && getTztTitleBarRightViewClickListener() != null ) {
           	 		if( getRightViewParams().getViewType() == 10 )           	 		
           	 			getTztTitleBarRightViewClickListener().onViewBackPage(v , getRightViewParams().getViewType());
           	 		else if( getRightViewParams().getViewType() == 11 )
           	 			getTztTitleBarRightViewClickListener().onViewReturnBack(v , getRightViewParams().getViewType());
           	 		else
           	 			getTztTitleBarRightViewClickListener().onViewClick(v , getRightViewParams().getViewType());
           	 	}                
            }
        }  
	};    	
	
	/**
	 * Builds and adds the children. Until this has run, the setters that touch the widgets cannot
	 * be used.
	 */
	public void show() {
		onInitView(getContext());
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this view.
	 * Visibility changes therefore run on that thread even when start or stop is called from
	 * another one.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int action = msg.what;
			// The null check covers messages handled before show() has created the spinner. what 1
			// shows the spinner, 2 hides it, and any other value is ignored.
			if( m_vProgressBar != null ) {
				switch (action) {
				case 1:
					m_vProgressBar.setVisibility(View.VISIBLE);
					break;
				case 2:
					m_vProgressBar.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}    	
	    	}
	    }
	};
	/**
	 * Posts a message instead of changing visibility directly, so the change is queued behind any
	 * messages already pending on the handler.
	 */
	public void startProgressBar() {
		handler.sendMessage(Message.obtain(handler, 1));
	}
	
	public void stopProgressBar() {
		handler.sendMessage(Message.obtain(handler, 2));
	}

}
