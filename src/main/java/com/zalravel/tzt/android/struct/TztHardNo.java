/*
 * Gathers device identifiers when constructed: subscriber and device IDs from the telephony
 * service, model and OS release from Build, the first non-loopback IP and the Wi-Fi MAC. Each is
 * read in its own try block, so one failure only leaves that field at its initial empty string.
 * getHardGjscNo reformats the IP and MAC and sets the static prefix, which every instance shares;
 * get_HardNo then joins the values with semicolons and caches the result. Call getHardGjscNo
 * before the first get_HardNo that returns non-empty, because the cached string keeps whatever
 * values were present when it was built.
 */
package com.zalravel.tzt.android.struct;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalravel.tzt.android.base.TztResourceInitData;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class TztHardNo {
	private static String m_prefix = "";
	private String m_imsi="";
	private String m_imei="";
	private String m_phonekind="";
	private String m_phoneve="";
	private String m_ipadd="";
	private String m_macadd="";
	private String m_HardNo="";
	public TztHardNo(Context context) {
		super();
		final TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			m_imsi=telManager.getSubscriberId();
		}
		catch(Exception e)
		{
			Log.e("m_imsi", e.toString());
		}
		try
		{ 
			m_imei=telManager.getDeviceId();
		}
		catch(Exception e)
		{
			Log.e("m_imei", e.toString());
		}
		try
		{
			m_phonekind=android.os.Build.MODEL;
		}
		catch(Exception e)
		{
			Log.e("m_phonekind", e.toString());
		}
		try
		{
			m_phoneve=android.os.Build.VERSION.RELEASE;
		}
		catch(Exception e)
		{
			Log.e("m_phoneve", e.toString());
		}
		try
		{
			m_ipadd= getLocalIpAddress(context);
		}
		catch(Exception e)
		{
			Log.e("m_ipadd", e.toString());
		}
		try
		{
			m_macadd= getLocalMacAddress(context);
		}
		catch(Exception e)
		{
			Log.e("m_macadd", e.toString());
		}
	}

	/**
	 * @return the _imsi
	 */
	public String get_imsi() {
		return m_imsi;
	}

	/**
	 * @return the _imei
	 */
	public String get_imei() {
		return m_imei;
	}

	/**
	 * @return the _phonekind
	 */
	public String get_phonekind() {
		return m_phonekind;
	}

	/**
	 * @return the _phoneve
	 */
	public String get_phoneve() {
		return m_phoneve;
	}

	/**
	 * @return the _ipadd
	 */
	public String get_ipadd() {
		return m_ipadd;
	}

	/**
	 * @return the _macadd
	 */
	public String get_macadd() {
		return m_macadd;
	}
	public String get_HardNo() {
		// Returns "" without caching while MOBILECODE is unset, so a later call can still build
		// the string once it is set.
		if(TztResourceInitData.MOBILECODE==null ||TztResourceInitData.MOBILECODE.length()<=0)
		{
			return "";
		}
		else
		{
			// The string is built once, so later changes to fields or the prefix don't change it;
			// a null field appears as the text "null".
			if(m_HardNo==null || m_HardNo.length()<=0)
			{
				m_HardNo=m_prefix+";"+TztResourceInitData.MOBILECODE+";"+m_ipadd+";"+m_macadd+";"+m_imsi;
			}

			return m_HardNo;
		}
	}
	public void getHardGjscNo()
	{
		String strip="";
		String str=get_ipadd();
		if(str==null)
		{
			str="";
		}
		String sipdot="";
		int npos=0;
		// Pad each numeric IP segment to three digits and concatenate them
		while(str.length()>0)
		{
			npos=str.indexOf(".");
			if(npos>=0)
			{
				strip =str.substring(0, npos);
				str=str.substring(npos+1, str.length());
			}
			else
			{
				strip=str;
				str="";
			}
			try
			{
				// Any non-numeric segment, such as an IPv6 address with colons, clears the result
				// and stops, leaving m_ipadd empty.
				Integer.parseInt(strip);
			}
			catch(NumberFormatException ex)
			{
				sipdot="";
				break;
			}
			if(strip.length()==1)
			{
				strip="00"+strip;
			}
			else if(strip.length()==2)
			{
				strip="0"+strip;
			}
			sipdot+=strip;
		}
		m_ipadd=sipdot;
		if(m_macadd==null)
		{
			m_macadd="";
		}
		m_macadd=m_macadd.replaceAll(":", "");
		if(m_imsi==null)
		{
			m_imsi="";
		}
		// m_prefix is static, so this changes the prefix for every instance built later.
		m_prefix="ZAA";
	}
	public static void setPreFix(String str)
	{
		m_prefix=str;
	}
	public String getLocalIpAddress(Context inContext)  
	{  
	    try 
	    {  
	        // Returns the first non-loopback address in enumeration order, which may be IPv6, or
	        // null if there is none or a SocketException occurs.
	        for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
	        {  
	            NetworkInterface intf = en.nextElement();  
	            for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
	            {     
	                InetAddress inetAddress = enumIpAddr.nextElement();  
	                if(!inetAddress.isLoopbackAddress())
	                {  
	                    return inetAddress.getHostAddress();  
	                }  
	            }  
	        }  
	    }
	    catch (SocketException ex)
	    {  
	        Log.e("WifiPreference IpAddress", ex.toString());  
	    }  
	    return null;  
	}
	
	public String getLocalMacAddress(Context inContext)
	{    
        WifiInfo info = null;
        String macAddress=null;
        // Any exception, including a missing Wi-Fi service or connection info, is swallowed and
        // null is returned.
        try 
        {
        	WifiManager wifi = (WifiManager) inContext.getSystemService(Context.WIFI_SERVICE);    
        	info = wifi.getConnectionInfo();
            macAddress= info.getMacAddress();
        } 
        catch (Exception e) 
        {
		}
        return macAddress;
    } 
}
