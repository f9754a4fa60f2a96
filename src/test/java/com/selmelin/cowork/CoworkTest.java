/*
 * Drives the co-work MainActivity under Robolectric with a back and a front camera registered. The
 * test starts the agent, starts it again while in service, cycles capture capabilities with the
 * render button, and stops. Console output is captured to check the login and end messages, and
 * private fields are read by reflection.
 */
package com.selmelin.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.zalravel.lxsckh.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.videoengine.CaptureCapabilityAndroid;

@RunWith(RobolectricTestRunner.class)
public class CoworkTest {
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// Looks only at fields declared on the object's own class, not inherited ones.
		return f.get(o);
	}

	@Test
	public void startBusyCycleCapabilitiesStop() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		act.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is replaced by a buffer and restored in finally, so later tests keep the
		// console.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			act.findViewById(R.id.button_startAgent).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AxIMAndroidAPI api = (AxIMAndroidAPI) field(act, "aximApi");
			assertTrue(api.IsInService());
			// Expects the first listed camera to be the one in use after the start.
			assertEquals(api.GetCameraDeviceList().get(0).deviceUniqueName, field(api, "m_sCameraName"));
			assertTrue(out.toString("UTF-8").contains("登录成功"));

			act.findViewById(R.id.button_startAgent).performClick();
			// A second start while in service shows an alert instead of starting again.
			assertEquals("当前正在服务中...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

			CaptureCapabilityAndroid[] caps = api.GetCaptureCapabilities();
			assertTrue(caps.length > 1);
			// Makes caps.length + 1 clicks so the last one wraps around: with 3 capabilities the
			// clicks pick 0, 1, 2 and 0, each expected at 8 fps.
			for (int i = 0; i <= caps.length; i++) {
				act.findViewById(R.id.button_showRemoteRender).performClick();
				CaptureCapabilityAndroid c = (CaptureCapabilityAndroid) field(api, "m_pCapability");
				assertEquals(caps[i % caps.length].width + "x" + caps[i % caps.length].height + "@8", c.width + "x" + c.height + "@" + c.maxFPS);
			}

			act.findViewById(R.id.button_stopAgent).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(api.IsInService());
			assertTrue(out.toString("UTF-8").contains("视频连接结束"));
		} finally {
			System.setOut(old);
		}
	}
}
