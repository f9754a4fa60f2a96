/*
 * An Activity that drives an agent session through AxIMAndroidAPI using three buttons. The start
 * button creates the API object on its first press and registers this activity as its message
 * listener. It then picks the first camera, if there is one, and starts the agent with the local
 * preview layout. The stop button and the capability button do nothing until start has created
 * that shared object. Status codes come back through HandleMessage, which turns each known code
 * into a text line and prints it.
 */
package com.selmelin.cowork;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalravel.lxsckh.R;

import java.util.List;

import org.webrtc.videoengine.CaptureCapabilityAndroid;

public class MainActivity extends Activity implements AxIMMessageListener  {
	private AxIMAndroidAPI aximApi = null;
	private int captureCapabilityIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.tzt_initmain);
		
		//启动协同代理
		Button button_startAgent = (Button) findViewById(R.id.button_startAgent);
		button_startAgent.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//本地用户视频显示
				LinearLayout llLocalSurface = (LinearLayout) findViewById(R.id.ll_localSurface);
				
				// The object is built only once and kept in the field, so later presses and the
				// other two buttons all share it; the listener is registered only at creation,
				// never twice.
				if (aximApi == null)
				{		
					aximApi = new AxIMAndroidAPI(getApplicationContext());	
					aximApi.RegisterMessageListener(MainActivity.this);
				}
				// While a session is running, a dialog is shown and StartAgent is not called
				// again.
				if (aximApi.IsInService() == true)
				{
					AlertDialog alertDialog=new AlertDialog.Builder(MainActivity.this)
			        .setTitle("当前正在服务中...")
			        .create();
					alertDialog.show();
				}
				else
				{
					List<AxIMCameraDeviceInfo> listDevice = aximApi.GetCameraDeviceList();
					// With an empty camera list, no device name is set before the agent starts.
					if (listDevice.size() > 0) {
				
						aximApi.SetCameraDeviceName(listDevice.get(0).deviceUniqueName);					
						Log.d("MainActivity", listDevice.get(0).deviceUniqueName);
					}
					//IP、服务器端口、座位组号、昵称、用户名、UserInfo、DomainName 操作员所在的域名、Company 公司名称、广告语、....
						aximApi.StartAgent("192.168.0.32", 5222, "2012", "中国人", "userid", "<b>中国人信息</b>",  "", "", "0", llLocalSurface);	
				}
			}
		});
		
		//停止协同代理
		Button button_stopAgent = (Button) findViewById(R.id.button_stopAgent);
		button_stopAgent.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (aximApi != null)
				{
					aximApi.StopAgent();
				}
			}
		});
		
		//依次切换视频采集能力（帧率固定为8）
		Button button_showRemoteRender = (Button) findViewById(R.id.button_showRemoteRender);
		button_showRemoteRender.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (aximApi != null)
				{
					Log.d("MainActivity", "GetCaptureCapability");
					CaptureCapabilityAndroid[] listCaptureCapability = aximApi.GetCaptureCapabilities();					
					
					for (int i = 0; i < listCaptureCapability.length; i++)
					{
						Log.d("MainActivity", "capabilities " + i + ":  width-" + listCaptureCapability[i].width + "  height-" + listCaptureCapability[i].height + "  maxFPS-" + listCaptureCapability[i].maxFPS);
					}
			
					if (listCaptureCapability.length > 0) {
						// The modulo makes repeated presses cycle through the list: with 3
						// capabilities, presses use indices 0, 1, 2, 0, and so on.
						int index = captureCapabilityIndex % listCaptureCapability.length;
						CaptureCapabilityAndroid ccc = listCaptureCapability[index];
						captureCapabilityIndex++;						
						// The chosen entry's frame rate is overwritten before it is applied,
						// whatever maxFPS the device reported.
						ccc.maxFPS = 8;
						aximApi.SetCaptureCapability(ccc, true);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public void HandleMessage(String msg, int code, int sub_code) {
		String strMessage = "";
		if (code == 2)
		{
			strMessage = "登录成功";
		}
		else if (code == 689)
		{
			strMessage = "视频连接初始化";
		}
		else if (code == 691)
		{
			strMessage = "视频连接结束";
		}
		else if (code == 8 || code == 669)//现在请求离开视频队列，或者请求关闭当前视频。
		{
			strMessage = "请求关闭视频";
		}
		else if (code == 673)
		{
			strMessage = "座席等待超时";
		}
		else if (code == 690)
		{
			strMessage = "视频连接完成（session层连接完成，此时音视频数据通讯层存在不通的可能）";
		}
		else if (code == 670)
		{
			strMessage = "视频见证服务开始（从座席房间会话建立起，此时视频可能尚未连接）, msg为房间号";
			System.out.println(msg);
		}
		else if (code == 671)
		{
			strMessage = "视频见证服务结束（座席房间会话结束，视频连接可能先于会话结束）, msg为房间号";
		}
		else if (code == 672)
		{
			strMessage = "视频见证结果（XML格式结果，可能在视频连接时、也可能在视频连接结束后发送）, 由应用层自身解析XML内容";
			System.out.println(msg);
		}
		else if (code == 662)
		{
			strMessage = "当前无座席，要求离开请求队列,同时关闭视频";
		}
		else if (code == 663)
		{
			// The text says sub_code packs two values: for example 0x0305 means queue position 3
			// and about 5 minutes of waiting.
			strMessage = "加入座席请求队列成功，sub_code值高八位表示在队列中的位置，低八位表示所要等待的大概时间（分钟），msg表示提示文本";
		}
		else if (code == 664)
		{
			strMessage = "加入座席请求队列失败，可能当前无座席或工作组不存在";
		}
		// Any code not matched above leaves strMessage empty, so an empty line is printed.
		System.out.println(strMessage);
	}

}
