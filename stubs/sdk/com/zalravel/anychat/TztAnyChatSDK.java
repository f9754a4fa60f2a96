// Stand-in for the video engine SDK (camera, renderer, media server; not the vendor's code). It talks the
// account-server stand-in's video room protocol: text lines over TCP (LOGIN, ENTER, EXIT out; LOGIN, ENTER,
// JOIN, LEAVE in). No media flows: binding the surfaces only colours them. Events come on the main looper.
package com.zalravel.anychat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TztAnyChatSDK
{
	private final Handler m_pHandler = new Handler(Looper.getMainLooper());
	// Writes and the final close run in order on one daemon thread, off the main thread.
	private final ExecutorService m_pWriter = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "TztAnyChatWriter");
		t.setDaemon(true);
		return t;
	});
	private final List<Integer> m_ayCheckUser = new ArrayList<Integer>();
	private TztAnyChatEventListener m_pListener;
	private volatile Socket m_pSocket;
	private volatile boolean m_bReleased = false;
	private SurfaceView m_vRemote, m_vLocal;

	public TztAnyChatSDK(Context context)
	{
	}

	public void OnVideoInit(TztAnyChatEventListener listener)
	{
		m_pListener = listener;
	}

	/** Video views keep their layout size in this stand-in. */
	public void setAdjustReSizeVideoView(boolean bAdjust)
	{
	}

	/** Connects to the video room on a worker thread, then reads the room's lines until the socket ends. */
	public void OnVideoConnect(final String address, final int port)
	{
		Thread t = new Thread(() -> {
			Socket s = new Socket();
			m_pSocket = s;	// so that Release can abort the connect
			try
			{
				s.connect(new InetSocketAddress(address, port), 10000);
			}
			catch (Throwable e)
			{
				post(() -> m_pListener.OnVideoConnect(false));
				return;
			}
			if (m_bReleased)
			{
				close();
				return;
			}
			post(() -> m_pListener.OnVideoConnect(true));
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
					onLine(line.trim().split("\\s+"));
			}
			catch (Throwable e)
			{
			}
			if (!m_bReleased)
				post(() -> m_pListener.OnVideoConnectDis(0));
		}, "TztAnyChatReader");
		t.setDaemon(true);
		t.start();
	}

	private void onLine(String[] ay)
	{
		final int n = ay.length > 1 ? toInt(ay[1]) : 0;
		if (ay[0].equals("LOGIN"))
			post(() -> m_pListener.OnVideoLogin(Math.max(n, 0), n > 0));
		else if (ay[0].equals("ENTER"))
			post(() -> m_pListener.OnVideoBegin(n, 0));
		else if (ay[0].equals("JOIN"))
		{
			synchronized (m_ayCheckUser)
			{
				if (!m_ayCheckUser.contains(n))
					m_ayCheckUser.add(n);
			}
			post(() -> m_pListener.OnVideoCheck(n));
		}
		else if (ay[0].equals("LEAVE"))
		{
			synchronized (m_ayCheckUser)
			{
				m_ayCheckUser.remove(Integer.valueOf(n));
			}
			post(() -> m_pListener.OnVideoCheckLeave(n));
		}
	}

	public void OnVideoLogin(String name, String pwd)
	{
		send("LOGIN " + name, () -> m_pListener.OnVideoLogin(0, false));
	}

	public void OnVideoBegin(int nRoomID)
	{
		send("ENTER " + nRoomID, null);
	}

	public void OnVideoEnd(int nRoomID)
	{
		send("EXIT", null);
	}

	/** The witnesses now in the room. */
	public int[] getCheckUserID()
	{
		synchronized (m_ayCheckUser)
		{
			int[] ay = new int[m_ayCheckUser.size()];
			for (int i = 0; i < ay.length; i++)
				ay[i] = m_ayCheckUser.get(i);
			return ay;
		}
	}

	public boolean IsOpenLocalVideo()
	{
		return m_vLocal != null;
	}

	/** Binds the witness's video to remote and the camera to local; here both only get a solid colour. */
	public void OnInitVideoControl(int nUserID, SurfaceView remote, int nStream, SurfaceView local)
	{
		ReleaseVideo();
		m_vRemote = remote;
		m_vLocal = local;
		if (remote != null)
			remote.setBackgroundColor(Color.DKGRAY);
		if (local != null)
			local.setBackgroundColor(Color.GRAY);
	}

	public void ReleaseVideo()
	{
		if (m_vRemote != null)
			m_vRemote.setBackgroundColor(Color.TRANSPARENT);
		if (m_vLocal != null)
			m_vLocal.setBackgroundColor(Color.TRANSPARENT);
		m_vRemote = m_vLocal = null;
	}

	/** Capture and rendering resume / pause with the activity; nothing to do without media. */
	public void OnRestart()
	{
	}

	public void OnPause()
	{
	}

	/** Closes the connection quietly: no further events. */
	public void Release()
	{
		if (m_bReleased)
			return;
		m_bReleased = true;
		ReleaseVideo();
		m_pWriter.execute(this::close);
		m_pWriter.shutdown();
	}

	private void close()
	{
		try
		{
			if (m_pSocket != null)
				m_pSocket.close();
		}
		catch (Throwable e)
		{
		}
	}

	private void send(final String line, final Runnable onFail)
	{
		if (m_pWriter.isShutdown())
			return;
		m_pWriter.execute(() -> {
			try
			{
				OutputStream out = m_pSocket.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			catch (Throwable e)
			{
				if (onFail != null)
					post(onFail);
			}
		});
	}

	// Events reach the listener on the main looper, and none after Release.
	private void post(final Runnable r)
	{
		m_pHandler.post(() -> {
			if (!m_bReleased && m_pListener != null)
				r.run();
		});
	}

	private static int toInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
