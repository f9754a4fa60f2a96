/*
 * Base activity for a video witness flow that sends an application request, polls the witness
 * state on a shared daemon timer and can cancel the wait, all through the app's Request layer. The
 * mobile code, timer, task and checked ID are static, so every instance of this class shares them.
 * Each poll reply is turned into a message by getWitnessReason and handed to OnCheckResult on the
 * UI thread, which subclasses override. onCheckEnd must run before a later OnCheckBegin can start
 * a new poll, and onIntentResultSuccess or onIntentResultError report the outcome to the caller.
 */
package com.zalravel.tzt.android.app;

import TztNetWork.CallBackInterface;
import TztNetWork.HS2013;
import TztNetWork.NameValue;
import TztNetWork.Request;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zalravel.tzt.android.struct.deal.TztDealSystemView;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TztVideoBaseActivity extends BaseActivity {

	/**
	 * Daemon timer shared by all instances; onCheckEnd cancels it and sets it to null.
	 */
	private static Timer mTimer = new Timer(true);

	private static TimerTask mTimerTask;

	protected int _nVideoID = 4;

	/**
	 * Static, so only the first onCreate that finds it null reads the "MobileCode" extra; a
	 * missing extra leaves it as an empty string.
	 */
	protected static String _sMobileCode;

	/**
	 * ID sent as Idno by the poll and cancel requests: empty until the first poll run, and null
	 * again after onCheckEnd.
	 */
	private static String m_sCurrCheckUserID = "";

	protected int nMaxWait = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (_sMobileCode == null) {
			// 获取登录手机号
			_sMobileCode = getIntent().getStringExtra("MobileCode");
			if (_sMobileCode == null)
				_sMobileCode = "";
		}
	}

	/**
	 * 发送视频见证申请
	 */
	protected void OnRequestVideoCheck(String strCardID, String custId,
			CallBackInterface callBackInterface) {
		Request request = new Request(record.getLink(), 26818,
				callBackInterface);
		request.SetString("iPhoneKey", hashCode() + "");
		request.SetString("Spjz_type", "1");// 视频见证的类型
		request.SetString("clientType", "2");
		request.SetString("witness_type", "1");// 视频见证的类型
		request.SetString("Idno", strCardID);
		request.SetString("MobileCode", _sMobileCode);
		request.SetString("calltype", "itdep");

		setReqCommData(request);
		request.SendReq();

	}

	/**
	 * 停止视频见证
	 */
	protected void OnRequestCancelWait(CallBackInterface callBackInterface) {
		Request jRequest = new Request(record.getLink(), 26816,
				callBackInterface);
		jRequest.SetString("MobileCode", _sMobileCode);
		jRequest.SetString("IphoneKey", this.hashCode() + "");
		// Idno here is the ID adopted by the poll, not a card ID, so it is empty if no poll has
		// run yet.
		jRequest.SetString("Idno", m_sCurrCheckUserID);
		jRequest.SetString("Operate_state", "01");
		jRequest.SetString("ClientType", "2");
		jRequest.SetString("calltype", "itdep");
		setReqCommData(jRequest);
		jRequest.SendReq();
	}

	/**
	 * Starts polling the witness state. Because mTimerTask is static, only one poll runs at a time
	 * until onCheckEnd clears it.
	 */
	protected void OnCheckBegin(final String strCheckID) {

		// 如果当前已经正在进行检查
		if (handler == null || mTimerTask != null)
			return;

		// onCheckEnd cancels and nulls the timer, and a cancelled Timer cannot schedule again, so
		// a new one is made here.
		if (mTimer == null) {
			mTimer = new Timer(true);
		}

		// 每5秒查询一次见证状态
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; once the activity's handler is gone it stops the
				// shared timer instead of sending.
				if (handler == null) {
					if (mTimer != null)
						mTimer.cancel();
					return;
				}

				// Only the first run adopts strCheckID. An ID already stored is kept until
				// onCheckEnd clears it.
				if (m_sCurrCheckUserID == null
						|| m_sCurrCheckUserID.length() <= 0)
					m_sCurrCheckUserID = strCheckID;

				Request jRequest = new Request(record.getLink(), 26817,
						new CallBackInterface() {
							public void OnError(Object Owner, HS2013 Req,
									String ErrorMsg) {
								showToast(ErrorMsg, Toast.LENGTH_SHORT);
							}

							public void OnAns(Object Owner, HS2013 Req, HS2013 Ans) {

								// Logs the name of each field in the request that was sent.
								for (Map.Entry<String, NameValue> entry : Req.mHS2013
										.entrySet()) {
									NameValue nv = entry.getValue();
									Log.e("DealData",
											"SendData:" + nv.Name);
								}

								int errorno = Ans.GetInt("ErrorNo");
								String strMsg = Ans.GetString("ErrorMessage");

								int nWitnessState = -1;

								// A negative ErrorNo keeps the state at -1 and the server's
								// ErrorMessage, and getWitnessReason is skipped.
								if (errorno >= 0) {
									nWitnessState = Ans.GetInt("WitnessState");
									int witnessNumber = Ans.GetInt("witnessNumber");
									String sWitnessReason = Ans.GetString(
											"WITNESSREASON", "");
									// 根据Code 解析返回值 赋予strMsg
									strMsg = getWitnessReason(nWitnessState,
											sWitnessReason, witnessNumber);

									Log.e("WitnessState", "Action;nWitnessState="
											+ nWitnessState);

								}

								// Passes the result on through onCheckResult, which posts it to
								// the UI thread. Errors reported through OnError only show a
								// toast.
								onCheckResult(nWitnessState, strMsg);

							}
						});

				// The last nine characters of the ID become _nVideoID, so "ABC123456789" gives
				// 123456789. A shorter ID leaves the previous value, which starts at 4.
				if (m_sCurrCheckUserID != null
						&& m_sCurrCheckUserID.length() >= 9)
					_nVideoID = TztDealSystemView.parseInt(m_sCurrCheckUserID
							.substring(m_sCurrCheckUserID.length() - 9));

				jRequest.SetString("MobileCode", _sMobileCode);
				jRequest.SetString("IphoneKey", TztVideoBaseActivity.this.hashCode() + "");
				jRequest.SetString("Idno", m_sCurrCheckUserID);
				jRequest.SetString("ClientType", "2");
				jRequest.SetString("If_wait", "0");
				jRequest.SetString("calltype", "itdep");

				setReqCommData(jRequest);
				jRequest.SendReq();

			}
		};
		// First run fires immediately, then once every 5000 ms.
		mTimer.schedule(mTimerTask, 0, 5000);
	}

	/**
	 * Maps states 1 to 10 to user messages; any other state, including -1, gives an empty string.
	 * For states 1 and 5 the text depends on witnessNumber: state 1 with 0 witnesses gives the
	 * no-witness-online message.
	 */
	protected String getWitnessReason(int nWitnessState,
			String sWitnessReason, int witnessNumber) {

		String strMsg = "";

		switch (nWitnessState) {
		case 1:
			// 当前没有见证人在线，您的见证申请我们已经收到，见证人员在线时会通过短信通知您！
			if (witnessNumber <= 0) {
				strMsg = "当前没有见证人在线，您的见证申请我们已经收到，见证人员在线时会通过短信通知您！";
			} else {
				// 等待见证中！
				strMsg = "等待见证中！";
			}

			break;
		case 2:
			// 视频见证中！
			strMsg = "视频见证中！";

			break;
		case 3:
			// 见证通过！
			strMsg = "见证通过！";

			break;
		case 4:
			// 视频见证不通过！
			strMsg = "视频见证不通过！ %s";
			// The reason is put in place of %s and defaults to empty when the reply has no
			// WITNESSREASON.
			strMsg = String.format(strMsg, sWitnessReason);

			break;
		case 5:
			if (witnessNumber < 1) {
				// 见证人离线中！
				strMsg = "见证人离线中！";
			} else {
				// 待联系.....！
				strMsg = "待联系.....！";
			}
			break;
		case 6:
			// 您的视频见证已通过，正在复核。我们将以短信方式通知您复核结果！
			strMsg = "您的视频见证已通过，正在复核。我们将以短信方式通知您复核结果！";
			break;
		case 7:
			// 视频复核成功！
			strMsg = "视频复核成功！";
			break;
		case 8:
			// 视频复核失败，请重新进行视频见证！
			strMsg = "视频复核失败，请重新进行视频见证！";
			break;
		case 9:
			// 对不起，您已经掉线或者被放弃，请重新申请视频见证！
			strMsg = "对不起，您已经掉线或者被放弃，请重新申请视频见证！";
			break;
		case 10:
			// 您的视频见证已通过，正在复核。我们将以短信方式通知您复核结果！
			strMsg = "您的视频见证已通过，正在复核。我们将以短信方式通知您复核结果！";
			break;
		
		}

		return strMsg;
	}

	/**
	 * Clears all the shared poll state, so the next OnCheckBegin builds a new timer and adopts a
	 * new ID.
	 */
	protected void onCheckEnd() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		mTimerTask = null;
		m_sCurrCheckUserID = null;
	}

	private void onCheckResult(final int nCheckResult, final String strMsg) {
		runOnUiThread(new Runnable() {
			public void run() {
				OnCheckResult(nCheckResult, strMsg);
			}
		});
	}

	/**
	 * Empty hook for subclasses; it receives -1 and the server message when ErrorNo is negative.
	 */
	protected void OnCheckResult(int nCheckResult, String strMsg) {

	}

	/**
	 * 视频进度状态变化的时候，调用的回调方法
	 */
	public void OnGetJianZhengStatus(String status) {

	}

	/**
	 * Both result methods return RESULT_OK, so the caller must read CHECKSTATUS: "1" here and "0"
	 * on success.
	 */
	protected void onIntentResultError() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 设置返回值
		bundle.putString("CHECKSTATUS", "1");
		intent.putExtras(bundle);
		// 当操作完后，需要将这Intent中传递回去
		setResult(RESULT_OK, intent);
		finish();
	}

	protected void onIntentResultSuccess() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 设置返回值
		bundle.putString("CHECKSTATUS", "0");
		intent.putExtras(bundle);
		// 当操作完后，需要将这Intent中传递回去
		setResult(RESULT_OK, intent);
		finish();
	}

	protected void setWait() {
		nMaxWait = 5;
		// Local timer and task that shadow the static fields, so onCheckEnd does not stop this
		// one. It cancels itself only once nMaxWait drops below zero.
		Timer mTimer = new Timer(true);
		TimerTask mTimerTask = new TimerTask() {
			public void run() {
				if (nMaxWait >= 0) {
					setDefaultHandler("", 10);
				} else {
					mTimer.cancel();
				}
			}
		};
		mTimer.schedule(mTimerTask, 0, 1000);
	}

}
