/*
 * Tests the photo link, action 10051, from the camera choice to the saved file and the next page,
 * and also the query helper getValueByUrl. The camera is played by writing a small JPEG to the
 * EXTRA_OUTPUT file the app asked for and handing back RESULT_OK. The app must copy that file to
 * the val path under getFilesDir and load the given url with val added. FakeMedia answers the
 * media provider call that follows.
 */
package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	/** startActivityForResult hands a file: EXTRA_OUTPUT to MediaStore.scanFile, which calls the "media" provider. */
	public static class FakeMedia extends ContentProvider {
		/**
		 * Every call answers with a file: uri of arg under EXTRA_STREAM; method and extras are
		 * ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		/**
		 * The remaining provider methods do nothing and return null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoLinkSavesCameraPictureAsValAndLoadsNextStep() throws Exception {
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		MainActivity main = AppRunner.start();
		WebView wv = main.m_vTztWebView.getCurWebView();
		// url is encoded so its own query stays one value: /sjkh/next.htm%3Ftype%3D1 gives
		// /sjkh/next.htm?type=1.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://action:10051?url=/sjkh/next.htm%3Ftype%3D1&val=sjkh/sfz1.jpg");
		// The choice dialog's content holds a list whose first button is the camera.
		ViewGroup list = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		Button camera = (Button) list.getChildAt(0);
		assertEquals("拍照", camera.getText().toString());
		camera.performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(101, req.requestCode);
		File shot = new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(shot);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Data is null: the picture comes from the EXTRA_OUTPUT file, not from the result intent.
		shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, null);
		AppRunner.idleUntil(() -> true);
		assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(new File(main.getFilesDir(), "sjkh/sfz1.jpg").toPath()));
		// The loaded url is the decoded one with &val=sjkh/sfz1.jpg appended.
		assertEquals(TztWebHttpServer.getServerAddrPort() + "/sjkh/next.htm?type=1&val=sjkh/sfz1.jpg", main.m_vTztWebView.getUrl());
	}

	@Test
	public void valueByUrl() {
		BaseActivity a = new BaseActivity();
		assertEquals("3", a.getValueByUrl("/sjkh/next.htm?type=3", "type"));
		assertEquals("sjkh/a.jpg", a.getValueByUrl("/sjkh/next.htm?type=1&val=sjkh/a.jpg", "val"));
		// A missing key, a url with no query and a null url all give an empty string, not null.
		assertEquals("", a.getValueByUrl("/sjkh/next.htm?type=1", "val"));
		assertEquals("", a.getValueByUrl("/sjkh/next.htm", "type"));
		assertEquals("", a.getValueByUrl(null, "type"));
	}
}
