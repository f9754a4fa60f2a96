// Stand-in for the co-work agent SDK (an agent commanded by a co-work server, plus its camera; not the
// vendor's code). It connects nowhere: StartAgent only enters service, shows a local preview placeholder
// and reports code 2 (logged in); StopAgent reports 691 (video connection ended). Cameras and capture
// capabilities come from the device's camera API.
package com.selmelin.cowork;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.videoengine.CaptureCapabilityAndroid;

public class AxIMAndroidAPI {
	private final Context m_pContext;
	private final Handler m_pHandler = new Handler(Looper.getMainLooper());
	private AxIMMessageListener m_pListener = null;
	private boolean m_bInService = false;
	private String m_sCameraName = null;
	private CaptureCapabilityAndroid m_pCapability = null;
	private SurfaceView m_vPreview = null;

	public AxIMAndroidAPI(Context context) {
		m_pContext = context;
	}

	public void RegisterMessageListener(AxIMMessageListener listener) {
		m_pListener = listener;
	}

	public boolean IsInService() {
		return m_bInService;
	}

	public List<AxIMCameraDeviceInfo> GetCameraDeviceList() {
		List<AxIMCameraDeviceInfo> list = new ArrayList<AxIMCameraDeviceInfo>();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			AxIMCameraDeviceInfo info = new AxIMCameraDeviceInfo();
			info.deviceUniqueName = getCameraName(i);
			list.add(info);
		}
		return list;
	}

	public void SetCameraDeviceName(String name) {
		m_sCameraName = name;
	}

	/** The server address and the agent's details are not used: the stand-in connects nowhere. */
	public void StartAgent(String ip, int port, String group, String nick, String user, String userInfo,
			String domain, String company, String ad, LinearLayout localSurface) {
		m_bInService = true;
		if (localSurface != null && m_vPreview == null) {
			m_vPreview = new SurfaceView(m_pContext);
			localSurface.addView(m_vPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		report("", 2);
	}

	public void StopAgent() {
		if (m_vPreview != null && m_vPreview.getParent() != null)
			((ViewGroup) m_vPreview.getParent()).removeView(m_vPreview);
		m_vPreview = null;
		if (m_bInService) {
			m_bInService = false;
			report("", 691);
		}
	}

	/** Preview sizes of the selected camera (the first when none is set), each with its highest frame rate. */
	public CaptureCapabilityAndroid[] GetCaptureCapabilities() {
		if (Camera.getNumberOfCameras() == 0)
			return new CaptureCapabilityAndroid[0];
		Camera camera = null;
		try {
			int index = 0;
			for (int i = 0; i < Camera.getNumberOfCameras(); i++)
				if (getCameraName(i).equals(m_sCameraName))
					index = i;
			camera = Camera.open(index);
			Camera.Parameters params = camera.getParameters();
			int maxFps = 0;
			List<int[]> ranges = params.getSupportedPreviewFpsRange();
			if (ranges != null)
				for (int[] r : ranges)
					maxFps = Math.max(maxFps, r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			CaptureCapabilityAndroid[] caps = new CaptureCapabilityAndroid[sizes == null ? 0 : sizes.size()];
			for (int i = 0; i < caps.length; i++) {
				caps[i] = new CaptureCapabilityAndroid();
				caps[i].width = sizes.get(i).width;
				caps[i].height = sizes.get(i).height;
				caps[i].maxFPS = maxFps;
			}
			return caps;
		} catch (RuntimeException e) {
			return new CaptureCapabilityAndroid[0];
		} finally {
			if (camera != null)
				camera.release();
		}
	}

	/** The capability capture would use from now on. */
	public void SetCaptureCapability(CaptureCapabilityAndroid capability, boolean bRestart) {
		m_pCapability = capability;
	}

	private static String getCameraName(int index) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(index, info);
		return "Camera " + index + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
				+ ", Orientation " + info.orientation;
	}

	private void report(final String msg, final int code) {
		m_pHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_pListener != null)
					m_pListener.HandleMessage(msg, code, 0);
			}
		});
	}
}
