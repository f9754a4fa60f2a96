/*
 * Runs the video-witness step of account opening: it polls the server for the user's witness
 * state, requests a video room, connects the AnyChat SDK, shows the witness and local cameras, and
 * ends by returning a result intent. One static Timer runs at most one 10-second polling task, and
 * the step given to OnCheckUserProgress (0, 1, 3 or 10) picks what each tick does. To change step,
 * the timer must be cancelled and both the timer and task fields nulled. SDK callbacks chain
 * connect, login, room entry and remote-user display, while boolean flags record how far that
 * chain has got. onIntentResultSuccess, onIntentResultError and onIntentResultBackToIndexPage
 * release the SDK and hand CHECKSTATUS plus a URL back to the caller.
 */
package com.zalravel.lxsckh.android.app;

import TztNetWork.CallBackInterface;
import TztNetWork.HS2013;
import TztNetWork.NameValue;
import TztNetWork.Request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravel.anychat.TztAnyChatEventListener;
import com.zalravel.anychat.TztAnyChatSDK;
import com.zalravel.tzt.android.app.BaseActivity;
import com.zalravel.tzt.android.app.TztVideoBaseActivity;
import com.zalravel.tzt.android.base.TztResourceInitData;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TztAnyChatVideoActivity extends TztVideoBaseActivity implements TztAnyChatEventListener
{

	
	/**
	 * Set true only by dealDefaultHandle case 1, once the status check allows video, and cleared
	 * by doReleaseAnyChat; while false, StartVideo and the lifecycle hooks leave the SDK alone.
	 */
	private boolean bIsCanInitAnyChat = false;
	/**
	 * Mirrors the visible view: onSwitchView sets it true for the video layout and false for the
	 * wait layout.
	 */
	private boolean bIsStartVideo = false;
	/**
	 * Tells onDestroy that an SDK instance still needs ending; doReleaseAnyChat clears it so the
	 * instance is not ended a second time.
	 */
	private boolean bNeedRelease = false;
	/**
	 * Set by StartVideoChat so the remote video is bound only once; OnVideoConnectDis also uses it
	 * to pick its message.
	 */
	private boolean bIsOpenVideo = false;
	private String urlfalse = "";
	private String urltrue = "";
	private String address = "";
	private int port = 8906;
	/**
	 * Re-apply countdown value; -1 means no countdown is running, so the first tap on the
	 * cancel-wait button is accepted.
	 */
	private int nMaxWait = -1;
	private String m_sUserID = "";

	
	/**
	 * 等待视频
	 * */
	private RelativeLayout m_vLayoutWaitVideoView;		//等待开户视图
	private FrameLayout m_vLayoutShowVideoView;			//视频视图
	private Button m_vBtnLeaveVideo;					//退出按键
	private Button m_vBtnStartVideo;					//跳过视频
	private Button m_vBtnCancelWait;					//等待取消键
	private ImageView m_vImgStatusIcon;					//视频见证等待状态的图片
	private ProgressBar m_vVolumeProgressBarSelf;		//用户音量
	private ProgressBar m_vVolumeProgressBarUser;		//见证人音量
	private TextView  m_vTextStatusValue;				//视频见证等待状态的文字
	private SurfaceView m_vVideoViewSelf;				//视频见证本地摄像头
	private SurfaceView m_vVideoViewUser;				//视频摄像头见证人

	private TextView m_vTextTitle;						//标题
	private  String m_sUserVideoID;
	/**
	 * Queue length from the room answer's waitcount; above zero it switches the case 6 prompt to
	 * the queue-count wording.
	 */
	private int tmpPersonWait = 0;
	private String m_sCardID;								//身份ID
	private String m_sUserName;
	
	/**
	 * Static, so all instances of this activity share one daemon polling timer. A cancelled
	 * java.util.Timer rejects new tasks, which is why every cancel below also nulls this field so
	 * OnCheckUserProgress can build a fresh one.
	 */
	private static Timer mUserProcessTimer = new Timer(true); // 视频流程检查
	/**
	 * Non-null while a polling task is scheduled; OnCheckUserProgress schedules nothing while it
	 * is set.
	 */
	private static TimerTask mUserProcessTimerTask = null;
	public TztAnyChatSDK anychat;												//视频见证
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The caller supplies the result URLs and identity as intent extras; if the card ID or the
		// name is missing, only the card ID is blanked.
		urltrue = getIntent().getStringExtra("urltrue");
		urlfalse = getIntent().getStringExtra("urlfalse");
		m_sCardID = getIntent().getStringExtra("CardId");
		m_sUserName = getIntent().getStringExtra("fullname");
		m_sUserID = getIntent().getStringExtra("userid");
		if(m_sCardID == null || m_sUserName== null)
		{
			m_sCardID = "";
		}
		InitialLayout();
		// Step 0 starts polling the witness status at once and then every 10 s.
		OnCheckUserProgress(0);
	}
	
	/**
	 * 初始化视频
	 * */
	private void InitialSDK()
	{
		if(anychat == null)
		{
			// Builds an SDK only when none exists; StartVideo releases and nulls any old instance
			// first, so each connection attempt gets a new one.
			anychat = new TztAnyChatSDK(this);
			anychat.OnVideoInit(this);
			bNeedRelease = true;
			anychat.setAdjustReSizeVideoView(false);
		}	

	}
	
	/**
	 * 初始化视频界面
	 * */
	private void InitialLayout()
	{

		// Inflates the layout and rebinds every view field, so calling it again, as the click
		// handler does, resets the screen to the wait view.
		setContentView(TztDealSystemView.getLayoutID(this,"tztvideo_wait"));
		m_vLayoutShowVideoView  = (FrameLayout)findViewById(TztDealSystemView.getViewID(this,"tztvideoviewshow_layout"));
		m_vLayoutWaitVideoView  = (RelativeLayout)findViewById(TztDealSystemView.getViewID(this,"tztvideoviewwait_layout"));
		m_vBtnLeaveVideo        = (Button)findViewById(TztDealSystemView.getViewID(this,"tztvideoview_top_returnback"));
		m_vBtnStartVideo        = (Button)findViewById(TztDealSystemView.getViewID(this,"tztvideoviewwait_startvideo_btn"));
		m_vBtnCancelWait		= (Button)findViewById(TztDealSystemView.getViewID(this,"tztvideoviewwait_closewait_btn"));
		m_vImgStatusIcon		= (ImageView)findViewById(TztDealSystemView.getViewID(this,"tztvideoviewwait_icon_img"));
		m_vTextTitle			= (TextView)findViewById(TztDealSystemView.getViewID(this,"tztvideoview_top_titleview"));
		m_vTextStatusValue		= (TextView)findViewById(TztDealSystemView.getViewID(this,"tztvideoviewwait_waitstatus_text"));
		m_vTextStatusValue.setText("正在等待视频见证，请稍候......");
		m_vVideoViewSelf		= (SurfaceView)findViewById(TztDealSystemView.getViewID(this,"tztvideoview_surface_local"));
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();  
		// The local preview takes two fifths of the screen width and one third of its height, e.g.
		// 432 x 640 px on a 1080 x 1920 screen.
		m_vVideoViewSelf.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels * 2 / 5, dm.heightPixels / 3));
		m_vVideoViewUser		= (SurfaceView)findViewById(TztDealSystemView.getViewID(this,"tztvideoview_surface_remote"));

		m_vBtnLeaveVideo.setOnClickListener(mViewClkListener);
		m_vBtnStartVideo.setOnClickListener(mViewClkListener);
		m_vBtnCancelWait.setOnClickListener(mViewClkListener);
		onSwitchView(true);

	}
	
	/**
	 * 取消申请 CANCEL --- 6 状态
	 * */
	@Override
	protected void OnRequestCancelWait(CallBackInterface callBackInterface)
	{
		// Sends function 43014 with state 6 for the current room ID, so callers must invoke it
		// before doReleaseAnyChat empties m_sUserVideoID.
		Request jRequest = new Request(record.getLink(), 43014, callBackInterface);
		jRequest.SetString("MobileCode", _sMobileCode);
		jRequest.SetString("IphoneKey", hashCode() + "");
		jRequest.SetString("homeid", m_sUserVideoID);
		jRequest.SetString("state", "6");
		setReqCommData(jRequest);
		jRequest.SendReq();
	}
	
	protected void onCancel()
	{
		// The answer is only logged and errors are ignored, so callers carry on without waiting
		// for it.
		OnRequestCancelWait(new CallBackInterface()
		{

			@Override
			public void OnError(Object Owner, HS2013 Req, String ErrorMsg)
			{

			}

			@Override
			public void OnAns(Object Owner, HS2013 Req, HS2013 Ans)
			{
				for (Iterator<Map.Entry<String, NameValue>> it = Ans.mHS2013.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String,NameValue> entry = it.next();
					NameValue nv = entry.getValue();
					Log.e("DealData",nv.Name+ "=" + new String(nv.Value));
				}
			}
		});
		
	}
	
	/**
	 * 获取视频见证的原因
	 * */
	@Override
	protected String getWitnessReason(int nWitnessState, String sWitnessReason, int witnessNumber)
	{
		// Appends a verdict for states 3 and 4; e.g. state 4 yields the reason followed by
		// 视频见证不通过！, and any other state returns the reason unchanged.
		String msg = sWitnessReason;
		switch(nWitnessState)
		{
			case 3:
				msg+="视频见证通过！";
				break;
			case 4:
				msg+="视频见证不通过！";
				break;
		}
			
		return msg;
		
	}
	
	/**
	 * 释放视频见证
	 * */
	@Override
	protected void onDestroy()
	{
		if(bNeedRelease)
		{
			anychat.OnVideoEnd(_nVideoID);
					
			anychat.Release();
			anychat = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 窗口重启时调用，显示视频
	 * */
	@Override
	protected void onRestart()
	{

		super.onRestart();
		// The SDK is resumed only when video is allowed and the video view was showing.
		if(bIsCanInitAnyChat && bIsStartVideo)
		{
			anychat.OnRestart();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// When video is allowed but the wait view is up, coming back to the foreground reconnects
		// from scratch.
		if(bIsCanInitAnyChat && !bIsStartVideo)
		{
			StartVideo();
		}
	}
	
	@Override
	protected void onPause()
	{
		if(bIsCanInitAnyChat)
		{
			if(bIsStartVideo)
			{
				anychat.OnPause();
			}
			else
			{
				// Leaving while on the wait view clears bIsOpenVideo so StartVideoChat can bind
				// the remote video again later.
				bIsOpenVideo = false;
			}
			
		}
		super.onPause();
	}
	
	/**
	 * 0为检查 入队与否 check
	 * 1为检查 进行前特殊状态 check
	 * 3为视频联机
	 * 10为准备，视频开始 Start
	 **/
	public void OnCheckUserProgress(final int nStep)
	{
		// Does nothing while a task exists, so a caller that changes step must first cancel and
		// null the timer and task, as dealDefaultHandle, runStartVideo, StartVideoChat and
		// onCheckEnd do.
		if (mUserProcessTimerTask == null)
		{
			if (mUserProcessTimer == null)
			{
				mUserProcessTimer = new Timer(true);
			}
			mUserProcessTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// When handler is null the timer is cancelled instead of running the step.
					if (handler != null)
					{
						if (nStep == 0 || nStep == 1)
						{
							OnCheckUserStatus(nStep, false);
						}
					
						else if (nStep == 10)
						{
							// Step 10 requests a room every 10 s until an answer supplies a
							// homeid; runStartVideo then stops this timer.
							if(m_sUserVideoID == null || m_sUserVideoID.length() <= 0)
								OnRequestToVideo();
						}
						else if(nStep == 3)
						{
							// Step 3 posts type 3, which dealDefaultHandle turns into
							// OnVideoOnLine, so each tick looks for a witness in the room until
							// StartVideoChat replaces the task.
							setDefaultHandler("",3);
						}
					}
					else
					{
						if (mUserProcessTimer != null)
						{
							mUserProcessTimer.cancel();
						}
					}
				}
			};
			// First run immediately, then every 10 000 ms on the timer's own thread, not the UI
			// thread.
			mUserProcessTimer.schedule(mUserProcessTimerTask, 0, 10000);
		}
	}
	
	/**
	 * 检查入队与否
	 * */
	public void OnCheckUserStatus(final int nStep, boolean bRetry)
	{
		// Queries function 40810 for the witness state; nStep picks how the state is handled: 0
		// for the queue check, 1 while in video, 2 after the witness has left.
		Request jRequest = new Request(record.getLink(), 40810, new CallBackInterface()
		{
			@Override
			public void OnError(Object Owner, HS2013 req, String ErrorMsg)
			{
				setDefaultHandler(ErrorMsg,0);
				// Only step 2 runs outside the timer. On an error it sends the same query again
				// after the 10 s polling period.
				if(nStep == 2 && handler != null)
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							OnCheckUserStatus(nStep,false);
						}
					}, 10000);
			}

			@Override
			public void OnAns(Object Owner, HS2013 Req, HS2013 Ans)
			{
				for (Iterator<Map.Entry<String, NameValue>> it = Ans.mHS2013.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String,NameValue> entry = it.next();
					NameValue nv = entry.getValue();
					Log.e("DealData",nv.Name+ "=" + new String(nv.Value));
				}
				// A negative ErrorNo shows the server message and leaves any polling as it is.
				int errorno = Ans.GetInt("ErrorNo");
				if (errorno < 0)
				{
					setDefaultHandler(Ans.GetString("ErrorMessage"), 0);
				}
				else
				{
					int nState = Ans.GetInt("state");
					Log.i("1", "----nStep ==" + nStep + "---nState===" + nState);
					// Step 0: state 3 finishes with success, state 7 keeps polling, and any other
					// state posts type 1, which enables video and moves polling to step 10.
					if (nStep == 0)		//check
					{
						if (nState == 3 ) // 视频确认通过
						{
							onIntentResultSuccess();
						}
						else if(nState == 7 )
						{
							Log.i("1", " 继续循环---------");
						}
						else
						{
							setDefaultHandler("",1);
						}
					}
					else if (nStep == 1)	//视频状态检查
					{
						// Step 1: states 2 and 7 keep waiting, and 7 also hides both buttons;
						// state 4 shows the reason and returns to the wait view.
						if (nState == 2 || nState == 7)
						{
							if (nState == 7)
							{
								m_vBtnCancelWait.setVisibility(View.GONE);
								m_vBtnStartVideo.setVisibility(View.GONE);
							}

						}
						else if (nState == 3) // 视频确认通过
						{
							onIntentResultSuccess();
						}
						else if (nState == 4) // 视频确认没有通过
						{
							setDefaultHandler(Ans.GetString("reason"), 0);
							onSwitchView(true);
						}

					}
					else if (nStep == 2)
					{
						// Step 2: state 7 restarts step-1 polling on a new timer, because
						// doReleaseAnyChat has already nulled the old one; states 3 and 4 finish
						// with success or failure.
						if (nState == 7)
						{
							OnCheckUserProgress(1);
							if (nState == 7)
							{
								m_vBtnCancelWait.setVisibility(View.GONE);
								m_vBtnStartVideo.setVisibility(View.GONE);
							}
						}
						else if(nState == 3) // 见证通过
						{
							onIntentResultSuccess();
						}
						else if(nState == 4) // 见证不通过
						{
							onIntentResultError();
						}
					}
					Log.i("1", "----reason ----" + Ans.GetString("reason"));
				}
			}
		});
		jRequest.SetString("MobileCode", _sMobileCode);
		jRequest.SetString("IphoneKey", hashCode() + "");
		jRequest.SetString("CardId", m_sCardID);
		jRequest.SetString("userid", m_sUserID);
		Log.i("1", "user_id = " + m_sUserID);
		setReqCommData(jRequest);
		jRequest.SendReq();
	}
	
	/**
	 * 处理 内部分发
	 * */
	@Override
	public void dealDefaultHandle(int nAction, BaseActivity.dialogstruct pDialogStruct)
	{
		// pDialogStruct.type selects the action posted through setDefaultHandler.
		switch (pDialogStruct.type)
		{
			case 0: // 显示文字信息
				// Only non-empty text replaces the status line, so calls that pass "" leave the
				// current message in place.
				if (pDialogStruct.content != null && pDialogStruct.content.length() > 0)
				{
					m_vTextStatusValue.setText(pDialogStruct.content);
					m_vTextStatusValue.postInvalidate();
				}
				break;
			case 1: // 启动视频检查 状态
			{
				// Stops status polling before switching to step 10; without nulling both fields,
				// OnCheckUserProgress would see the old task and schedule nothing.
				if (mUserProcessTimer != null)
				{
					mUserProcessTimer.cancel();
				}
				mUserProcessTimer = null;
				mUserProcessTimerTask = null;
				bIsCanInitAnyChat = true;
				if (!bIsStartVideo)
				{
					OnCheckUserProgress(10); // 开始视频
				}
			}
				break;

			case 2: // 启动视频
				if (mUserProcessTimer != null)
				{
					mUserProcessTimer.cancel();
				}
				mUserProcessTimer = null;
				mUserProcessTimerTask = null;
				StartVideo();
				break;
			case 3:
				// Passes an empty user list; OnVideoOnLine reads the room's users from the SDK
				// instead.
				OnVideoOnLine(new int[0],_nVideoID);
				break;
			case 6:
				/**
				 * 预约客服——等待见证的提示
				 * */
				onSwitchView(true);
				// LinkMovementMethod lets the ClickableSpan on the booking phrase receive taps.
				m_vTextStatusValue.setMovementMethod(LinkMovementMethod.getInstance());  
				String str = "请求视频见证中，请等待......";
				// With tmpPersonWait 4 the prompt starts 当前共有4人排队等候，请等待......, and str2 switches
				// to the longer wording about long queues.
				if(tmpPersonWait>0)
					str = "当前共有" + tmpPersonWait + "人排队等候，请等待......";
				str += "\r\n";
				String str1 = "";
				String str2 = "当非工作时间申请视频见证时";
				if(tmpPersonWait > 0)
					str2 = "当排队人数过多或非工作时间申请视频见证时"; 
				str2+=",您可以";
				String str3 = "预约客服";
				String str4 = "通过QQ号联系您完成视频见证！";
				SpannableStringBuilder style=new SpannableStringBuilder(str+str1+str2+str3+str4);  
				  
				//设置文字的前景色  
				style.setSpan(new ForegroundColorSpan(Color.rgb(139, 48, 140)),str.length(),(str+str1).length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
				// The clickable span covers exactly str3: it starts after str, str1 and str2 and
				// runs for str3's four characters.
				style.setSpan(new MyURLSpan("3"),(str+str1+str2).length(),(str+str1+str2+str3).length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				m_vTextStatusValue.setText(style);
				break;
			case 10:	//重新申请按钮倒计时
			{
				String btnStr = getString(TztDealSystemView.getStringID(this, "tztkh_video_restart"));
				// Trace: setWait sets 5, so ticks show the label with (5), (4), (3), (2), (1)
				// while disabled; at 0 the button is enabled without a count, then the decrement
				// to -1 makes the timer stop.
				if(nMaxWait == 0)
				{
					m_vBtnCancelWait.setClickable(true);
					m_vBtnCancelWait.setBackgroundResource(TztDealSystemView.getDrawableID(this, "tztvideoviewwait_btn_on"));
				}
				else
				{
					m_vBtnCancelWait.setClickable(false);
					m_vBtnCancelWait.setBackgroundResource(TztDealSystemView.getDrawableID(this, "tztvideoviewwait_btn_disable"));
					btnStr += ("(" + nMaxWait + ")");
				}
				nMaxWait--;
				m_vBtnCancelWait.setText(btnStr);
			}
				break;
		}
	}
	
	//预约客服链接的点击处理
			private class MyURLSpan extends ClickableSpan  
			{  
			    private String mUrl;  
			      
			    MyURLSpan(String url)   
			    {  
			        mUrl = url;  
			    }  
			  
			    @Override  
			    public void onClick(View widget)   
			    {
			    	// mUrl must parse as an int; only 3 acts: urlfalse becomes the configured
			    	// booking URL, and onYuYueKeHu returns it through onIntentResultError.
			    	int state = Integer.parseInt(mUrl);
			    	switch(state)
			    	{
			    		case 3:
			    			urlfalse = record.getSystemSettingValue("tztyuyueurl", 1);
			    			onYuYueKeHu();
			    			break;
			    	}
			    }  
			}

	@Override
	protected void OnRequestVideoCheck(String strCardID, String custId, CallBackInterface callBackInterface)
	{
		// Requests a room via function 43011 with card ID, name and user ID; the given callback
		// handles the answer.
		Request request = new Request(record.getLink(), 43011, callBackInterface);
		request.SetString("iPhoneKey", hashCode() + "");
		request.SetString("CardId", strCardID);
		request.SetString("fullname", m_sUserName);
		request.SetString("userid", m_sUserID);
		request.SetString("MobileCode", _sMobileCode);
		setReqCommData(request);
		request.SendReq();
	}

	/**
	 * 申请视频,正式开始申请的
	 * 
	 */
	public void OnRequestToVideo()
	{	
		OnRequestVideoCheck(m_sCardID, "", new CallBackInterface()
		{


			@Override
			public void OnError(Object Owner, HS2013 Req, String ErrorMsg)
			{
				Log.e("DealData", "ErrorMessage=" + ErrorMsg);
			}

			@Override
			public void OnAns(Object Owner, HS2013 Req, HS2013 Ans)
			{
				for (Iterator<Map.Entry<String, NameValue>> it = Ans.mHS2013.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String,NameValue> entry = it.next();
					NameValue nv = entry.getValue();
					Log.e("DealData",nv.Name+ "=" + new String(nv.Value));
				}
				int nErrorNo = Ans.GetInt("ErrorNo");
				final String strErrorMsg = Ans.GetString("ErrorMessage");
				// waitcount defaults to 0 when absent.
				tmpPersonWait = Ans.GetInt("waitcount", 0);
				runOnUiThread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						// Case 6 ignores the text and rebuilds the queue prompt, so any non-null
						// ErrorMessage just refreshes it with the new waitcount.
						if(strErrorMsg !=null)	
						{
							setDefaultHandler(strErrorMsg, 6);
						}
							
					}
				});
				
				if(nErrorNo>=0)
				{
					String homeid = Ans.GetString("homeid");
					Log.i("1", "home_Id = " + homeid);
					// Without a homeid the step-10 timer keeps asking; with one, the endpoint,
					// room ID and numeric _nVideoID are stored before connecting, and Port falls
					// back to 8906.
					if(homeid != null && !homeid.equals(""))
					{
						address = Ans.GetString("videoIp");
						port = Ans.GetInt("Port",8906);
						m_sUserVideoID = homeid;
						_nVideoID		= TztDealSystemView.parseInt(homeid);
						runStartVideo();
					}
				}
			}
		});
	}
	
	private void runStartVideo() {
		// Runs on the UI thread; stopping the step-10 timer first keeps it from requesting another
		// room while the connection starts.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.e("1", "-----runStartVideo------------");
				if (mUserProcessTimer != null) {
					mUserProcessTimer.cancel();
				}
				mUserProcessTimer = null;
				mUserProcessTimerTask = null;
				StartVideo();
			}
		});
	}
	
	/**
	 * 连接视频服务器
	 * */ 
	private void StartVideo()
	{
		if(bIsCanInitAnyChat)
		{
			// With no server endpoint from the room answer, the host and port configured in record
			// are used.
			if(address == null || address.length() <= 0)
			{
				// 使用配置的视频地址
				address = record.getHashMap().get("tztVideoHost", 0);
				port = TztDealSystemView.parseInt(record.getHashMap().get("tztVideoPort", 0));
			}
			setDefaultHandler("正在连接视频服务器，请稍候.....", 0);
			if(anychat != null)
			{
				// Any earlier instance is released so each attempt starts on a new SDK; the
				// outcome arrives in OnVideoConnect.
				anychat.Release();
			}
			
			anychat = null;
			
			InitialSDK();
			bNeedRelease = true;
			anychat.OnVideoConnect(address,port);
		
		}
	}
	/**
	 * 视频连接 断开
	 * */
	@Override
	public void OnVideoConnectDis(int nErrorCode)
	{
		// Once the remote video had opened, a disconnect is reported as the session being stopped
		// rather than as a connection failure.
		if(bIsOpenVideo)
		{
			setDefaultHandler("您的视频见证已经被中止，请您根据客服提示准备好相关材料后重新登录开户系统完成视频见证。", 0);
		}
		else
		{
			setDefaultHandler("连接视频服务器失败,请确保网络正常，重新视频见证！", 0);
			
		}
	}

	/**
	 * 视频 连接 状态值
	 * */
	@Override
	public void OnVideoConnect(boolean bSuccess)
	{
		if(!bSuccess)
		{
			setDefaultHandler("连接视频服务器失败,请确保网络正常，重新视频见证！", 0);
		}
		else
		{
			setDefaultHandler("连接视频服务器成功!",0);
			//连接成功后 登录sdk
			Random random = new Random();
			// The random suffix gives each login its own name, e.g. android-123456789 when the
			// draw is negative; the password is empty.
			int n = random.nextInt();
			anychat.OnVideoLogin("android" + n, "");
		}
	}

	/**
	 * 视频 登陆 
	 * */
	@Override
	public void OnVideoLogin(int nUserID, boolean bSuccess)
	{
		if(bSuccess)
		{
			setDefaultHandler("连接视频服务器成功!", 0);
			// Enters the room whose ID came from homeid; the SDK answers through OnVideoBegin.
			anychat.OnVideoBegin(_nVideoID);
		}
		else
		{
			setDefaultHandler("连接视频服务器失败,请确保网络正常，重新视频见证！", 0);
		}
	}

	/**
	 * 视频 唯一ID
	 * */
	@Override
	public void OnVideoBegin(int nVideoID, int nErrorNo)
	{
		// Starts step-3 polling, which looks for the witness every 10 s; it runs because
		// runStartVideo already nulled the previous task.
		OnCheckUserProgress(3);
	}

	/**
	 * 视频检查
	 * */
	@Override
	public void OnVideoCheck(int nCheckUserID)
	{
		// Binds the checking user's video only while the local camera is not yet open.
		if(!anychat.IsOpenLocalVideo())
		{					
			StartVideoChat(nCheckUserID);
		}
	}

	/**
	 * 视频联机
	 * */
	@Override
	public void OnVideoOnLine(int[] nUserID, int nVideoID)
	{
		// Ignores its arguments and uses the first user the SDK reports; while that list is empty
		// nothing happens and the step-3 timer tries again.
		if(bIsCanInitAnyChat)
		{
			setDefaultHandler("等待视频见证人开启视频，请稍候......", 0);
			if(anychat != null)
			{
				int[] userID = anychat.getCheckUserID();
				if(userID != null && userID.length > 0)
				{
					StartVideoChat(userID[0]);
				
					String userinfo = "userID.length=" + userID.length;
					for(int id: userID )
					{
						userinfo+=(";" + id);
					}
					Log.e("userID",userinfo);
				}
			}
		}
	}

	/**
	 * 根据用户显示视频
	 * */
	public void StartVideoChat(int userID)
	{
		if(!bIsOpenVideo)
		{
			// Setting the flag first makes repeated calls from the step-3 timer or OnVideoCheck do
			// nothing.
			bIsOpenVideo = true;
			onSwitchView(false);
			anychat.OnInitVideoControl(userID,m_vVideoViewUser, -1, m_vVideoViewSelf);
			if(mUserProcessTimer!=null)
				mUserProcessTimer.cancel();
			mUserProcessTimer = null;
			mUserProcessTimerTask = null;
			// Replaces step-3 polling with step-1 status polling for the verdict while the video
			// runs.
			OnCheckUserProgress(1);
		}
		
	}

	/**
	 * 视频检查离开
	 * */
	@Override
	public void OnVideoCheckLeave(int nCheckLeaveUserID)
	{

		// Releasing first clears the flags and stops polling, so the one-shot step-2 query below
		// decides what happens next.
		doReleaseAnyChat();

		onSwitchView(true);
		setDefaultHandler("您的视频见证已经终止，正在查询视频见证状态，请稍候......", 0);
		OnCheckUserStatus(2,true);
	}
	

	/**
	 * 页面切换
	 * */
	private void onSwitchView(boolean bIsShowWaitView)
	{
		bIsStartVideo = !bIsShowWaitView;
		if(bIsShowWaitView)
		{
			m_vLayoutWaitVideoView.setVisibility(View.VISIBLE);
			m_vLayoutShowVideoView.setVisibility(View.GONE);
			m_vBtnStartVideo.setVisibility(View.INVISIBLE);
			
			if(bIsCanInitAnyChat && anychat!=null)
			{
				// Switching back to the wait view drops the SDK's video streams while keeping the
				// instance.
				anychat.ReleaseVideo();
			}
		}
		else
		{
			m_vLayoutWaitVideoView.setVisibility(View.GONE);
			m_vLayoutShowVideoView.setVisibility(View.VISIBLE);
			m_vBtnStartVideo.setVisibility(View.VISIBLE);
		}
	}
	
	private View.OnClickListener mViewClkListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if(v == m_vBtnCancelWait || v == m_vBtnStartVideo){
				if(v == m_vBtnCancelWait)
				{
					// While a countdown runs (nMaxWait 0 to 5) taps are ignored; otherwise a new
					// 5-second countdown starts before re-applying.
					if(nMaxWait>=0)
						return;
					else
						setWait();
				}
				// Order matters: the cancel request needs the room ID that doReleaseAnyChat then
				// clears, and the layout is rebuilt before a fresh step-0 query.
				onCancel();
				doReleaseAnyChat();
				InitialLayout();	// 重新设置界面
				OnCheckUserStatus(0,false);
			}
			else if(v == m_vBtnLeaveVideo)
			{
				onCancelActivity();
			}
		}
	};
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction()== KeyEvent.ACTION_DOWN)
		{
			onCancelActivity();
		}
        return super.onKeyDown(keyCode, event);
	}
	 
	 @Override
	 public void onCancelActivity()
	 {
		 new AlertDialog.Builder(this)  
		    .setTitle("温馨提示")  
		    .setMessage("确定要返回到开户首页吗?")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		      
		     @Override  
		     public void onClick(DialogInterface dialog, int whichButton) 
		     {  
		    	 onCancel();
		    	 onIntentResultBackToIndexPage();
		     }  
		    })  
		    .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		      
		     @Override  
		     public void onClick(DialogInterface dialog, int whichButton) {  
		      
		     }  
		    })  
		    .show();
	 }
	   
	   /**
	    * 返回首页
	    * 
	    */
	   protected void onIntentResultBackToIndexPage()
	   {
		   doReleaseAnyChat();
		   
			// Clears the shared mobile code before returning to the start page with CHECKSTATUS 1
			// and the configured start URL.
			TztResourceInitData.MOBILECODE = "";
		    final Intent intent = new Intent(); 
		    Bundle bundle = new Bundle();
		    bundle.putString("CHECKSTATUS", "1");
			bundle.putString("url",record.getSystemSettingValue("tztiniturlhtsc", 1));
		    intent.putExtras(bundle);
		    setResult(RESULT_OK, intent);
		    finish();
	   }
	   
	   /**
	    * 预约客服
	    * 
	    */
	   public void onYuYueKeHu()
	   {
		   doReleaseAnyChat();
		   onIntentResultError();
	   }
	   
	   /**
		 * 释放 AnyChat 资源
		 * */
		public void doReleaseAnyChat()
		{
			// Resets every flag and the room ID, stops polling, then ends and releases the SDK;
			// each SDK call is wrapped on its own so an exception, including one from anychat
			// already being null, does not skip later steps.
			bIsCanInitAnyChat = false;
			bIsStartVideo = false;
			bNeedRelease = false;
			bIsOpenVideo = false;
			m_sUserVideoID="";
			onCheckEnd();
			try 
			{
				anychat.OnVideoEnd(_nVideoID);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			_nVideoID = 4;
			try 
			{
				anychat.ReleaseVideo();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			try 
			{
				anychat.Release();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			anychat = null;
		}
		
		@Override
		protected void onCheckEnd()
		{
			// Cancels and nulls the shared polling timer so a later OnCheckUserProgress can start
			// a new one.
			if (mUserProcessTimer != null)
			{
				mUserProcessTimer.cancel();
			}
			mUserProcessTimer = null;
			mUserProcessTimerTask = null;
			super.onCheckEnd();
		}
		
		  /**
		    * 见证结果回调
		    * 
		    */
		   @Override
		   protected void OnCheckResult(int nCheckResult,String strMsg)
		   {
			   super.OnCheckResult(nCheckResult,strMsg);
			   setDefaultHandler(strMsg, 0);
			   // State 3 finishes with success; state 4 returns to the wait view after the message
			   // is shown.
			   switch(nCheckResult)
			   {
			   		case 3:		//通过 
			   			onIntentResultSuccess();
			   			break;
			   		case 4:		//不通过
			   			onSwitchView(true);
			   			break;
			   }
		   }
		   
		   /**
		    * 视频见证不通过
		    * 
		    */
		   @Override
		   protected void onIntentResultError()
		   {
			   doReleaseAnyChat();
			   Intent intent = new Intent(); 
			    Bundle bundle = new Bundle();
			    bundle.putString("CHECKSTATUS", "1");
				// Failure reports CHECKSTATUS 1 with urlfalse, which holds the booking URL if the
				// booking link was tapped.
				bundle.putString("url",urlfalse);
			    intent.putExtras(bundle);
			    setResult(RESULT_OK, intent);
			    finish();
		   }
		   
		   /**
		    * 视频见证成功
		    * 
		    */
		   @Override
		   protected void onIntentResultSuccess()
		   {
			   doReleaseAnyChat();
			    
				Intent intent = new Intent(); 
			    Bundle bundle = new Bundle();
			    // Success is the only path that reports CHECKSTATUS 0, together with urltrue.
			    bundle.putString("CHECKSTATUS", "0");
				bundle.putString("url",urltrue);
			    intent.putExtras(bundle);
			    setResult(RESULT_OK, intent);
			    finish();
		   }

		@Override
		protected void setWait() 
		{
			nMaxWait = 5;
			// Each call creates its own daemon timer, which cancels itself once nMaxWait drops
			// below 0.
			final Timer mTimer = new Timer(true); //倒计时
			TimerTask mTimerTask = new TimerTask()
			{

				@Override
				public void run()
				{	
					// Ticks every second post type 10 while nMaxWait is 0 or more;
					// dealDefaultHandle decrements it.
					if(nMaxWait>=0)
					{
						setDefaultHandler("", 10);
					}
					else
					{
						mTimer.cancel();
					}
				}
				
			};
			mTimer.schedule(mTimerTask, 0, 1000);
		}
		
}
