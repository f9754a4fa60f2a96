/*
 * Loads a GBK-encoded settings asset into a TztHashMap when getInstance() first runs, then builds
 * a network link, a hardware number, view-flow ids and a saved count from that data. One lazily
 * created instance is shared, along with static state: the context, the three tokens and the HTTP
 * server. setContext must run before the first getInstance(), because the constructor reads
 * pContext. The request hooks add device fields and the matching token to every outgoing request,
 * and keep any token a reply returns. Static helpers parse "name=value" lines and strings
 * separated by '|' and ','.
 */
package com.zalravel.tzt.android.base;

import TztNetWork.HS2013;
import TztNetWork.Link;
import TztNetWork.Request;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalravel.tzt.android.struct.TztFileBase;
import com.zalravel.tzt.android.struct.TztHardNo;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;
import com.zalravel.tzt.android.struct.deal.TztHashMap;
import com.zalravel.tzt.android.struct.deal.TztReadFileData;
import com.zalravel.tzt.android.widget.webserver.TztNewProxySetting;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpReqXmlFunction;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.util.ArrayList;
import java.util.Vector;

public class TztResourceInitData {
	/**
	 * Set only through setContext; every method that reads assets, preferences or files uses it.
	 */
	private static Context pContext = null;
	private static TztWebHttpServer httpServer = null;
	private static TztResourceInitData instance = null;
	public static boolean SELF_DIALOG=false;
	protected static int LinkTypeHQ=0;
	protected static int LinkTypeTrade=1;
	protected static int LinkTypeInfo=2;
	protected static int LinkTypeBalance=3;
	protected static int LinkTypeAll=-1;
    public static TztHardNo HARDNO;
	public static String m_nGPSX = null;
	public static String m_nGPSY = null;
	/**
	 * One token per tokentype group; type 3 and unknown types share Stock_Token in both request
	 * hooks.
	 */
	private static String Stock_Token = "";
	private static String Rzrq_Token = "";
	private static String Qh_Token = "";
	/**
	 * When non-empty, this replaces the "mobilecode" setting in BeginReqXml.
	 */
	public static String MOBILECODE = "";
	public static int PICSIZE = 1024;
	public static int PICVOLUME = 100;
	private Link link;
	private Link JunHenglink;
	public int[] pViewFlowViews;
	public boolean bNeedJunHeng;
	/**
	 * Read from the "maxcount" entry by onGetConfig and written back by onSaveConfig.
	 */
	public int  m_nCount;
	protected static final int TOKENTYPE_STOCK = 0;
	protected static final int TOKENTYPE_RZRQ = 1;
	protected static final int TOKENTYPE_QH = 2;
	protected static final int TOKENTYPE_HK = 3;
	public String mUpVersion="";
	public boolean bNotKillProcess;


	private TztHashMap m_AyHashMap = null;
	public TztResourceInitData() {
        // This must run first, because each later step reads m_AyHashMap.
        onInitSystemSetting(pContext);
		// For example, tztNeedJunHeng=1 creates only the balance link at startup, and 0 creates
		// only the trade link.
		bNeedJunHeng = TztDealSystemView.parseInt(m_AyHashMap.get("tztNeedJunHeng", 0)) > 0;
		mUpVersion = m_AyHashMap.get("tztUpVersion", 0);
		if(bNeedJunHeng)
			getJunHenglink();
		else
			getLink();
		onGetConfig(pContext);
		HARDNO = new TztHardNo(pContext);
		initViewFlowViews();
		// Only the exact string "1" sets the flag.
		bNotKillProcess = "1".equals(getSystemSettingValue("tztNokillProcess", 0));
		Log.e("record", "bKillProcess="+bNotKillProcess);

        // If the class cannot be loaded by its original name, the package was obfuscated
        try {
            // If the class loads under this literal name the flag is false; any exception sets it
            // true. HS2013 and the HTTP server both receive the flag.
            TztNewProxySetting cls = (TztNewProxySetting)Class.forName("com.zalravel.tzt.android.widget.webserver.TztNewProxySetting").newInstance();
            if(null == cls) {
                m_bPackageWithProguard = true;
            } else {
                m_bPackageWithProguard = false;
            }
        }catch (Exception ex) {
            m_bPackageWithProguard = true;
        }

        HS2013.setProguard(m_bPackageWithProguard);
        Log.e("record", "m_bPackageWithProguard="+m_bPackageWithProguard);
	}

	public static void setContext(Context context) {
		pContext = context;
	}

	public static TztResourceInitData getInstance() {
		if (instance == null) {
			instance = new TztResourceInitData();
		}
		return instance;
	}

	public Link createJunHenglink() {
		// A non-empty host in shared preferences overrides the INI host, but the port always comes
		// from the INI.
		String tztJHHost = getDataFromSharedPreferences("tztJHHost");
		
		if(tztJHHost==null||tztJHHost.length()<=0)
			tztJHHost = m_AyHashMap.get("tztJHHost", 0);
		
		Link pLink = new Link(pContext, tztJHHost, 
				TztDealSystemView.parseInt(m_AyHashMap.get("tztJHPort", 0)), 0);
		return pLink;
	}

	public Link createLink() {
		String tztJyHost = getDataFromSharedPreferences("tztJyHost");
		
		if(tztJyHost==null||tztJyHost.length()<=0) {
			tztJyHost = m_AyHashMap.get("tztJyHost", 0);
		}

		Link pLink = new Link(pContext, tztJyHost, 
				TztDealSystemView.parseInt(m_AyHashMap.get("tztJyPort", 0)), 0);
		return pLink;
	}

	/**
	 * getLink() must already have created the link.
	 */
	public void UpdateLinkAddr(String AddrList){
		link.SetAddrList(AddrList);
	}
	
	/**
	 * Created once and cached, so later calls share the same Link.
	 */
	public Link getLink() {
		if (this.link == null)
			this.link = this.createLink();
		return this.link;
	}

	public Link getJunHenglink() {
		if (this.JunHenglink == null) {
			this.JunHenglink = this.createJunHenglink();
		}
		return this.JunHenglink;
	}
	
	public void closeJunHenglink()
	{
		// Clearing the field makes the next getJunHenglink() build a new link.
		JunHenglink.QuitLink(pContext);
		JunHenglink=null;
	}

	public String getSystemSettingValue(String strKey,int nHashMapType) {
		return m_AyHashMap.get(strKey, nHashMapType);
	}

	public void onInitHttpServer() {
		Log.i("Ajax","onInitHttpServer");

		try {
			httpServer = new TztWebHttpServer(pContext,null,m_bPackageWithProguard);
			// Order matters: check for updates, install the request hooks, then start, so the
			// first request already goes through pFunction.
			httpServer.checkUpdate();
			httpServer.setHttpReqXmlFunction(pFunction);
			httpServer.start();
		} catch (Exception e) {
			System.out.println(Log.getStackTraceString(e));
		}
	}

	public TztWebHttpServer getHttpServer() {
		return httpServer;
	}

	// Every link type currently uses the same trade link
	private Link getLinkWithType(int nLinkType)
	{
		return	link;
	}
	/**
	 * Hooks the server calls around each XML request: BeginReqXml fills in fields before sending
	 * and EndReqXml reads the reply.
	 */
	private TztWebHttpReqXmlFunction pFunction = new TztWebHttpReqXmlFunction() {
		@Override
		public void EndReqXml(Request pReq, HS2013 ansData) {
			if(ansData != null) {
				// The request's own tokentype chooses which token to store; for example, type 1
				// updates Rzrq_Token. Passing the old token as the default keeps it when the reply
				// has no "Token".
				int m_nTokenType = pReq.GetInt("tokentype");
				switch(m_nTokenType) {
				case TOKENTYPE_RZRQ:
					Rzrq_Token = ansData.GetString("Token", Rzrq_Token);
					break;
				case TOKENTYPE_QH:
					Qh_Token = ansData.GetString("Token", Qh_Token);
					break;
				default:
					Stock_Token = ansData.GetString("Token", Stock_Token);
					break;
				}
			}
		}

		@Override
		public void BeginReqXml(Request pReq) {
			if(MOBILECODE != null && MOBILECODE.length() > 0) {
				pReq.SetString("MobileCode", MOBILECODE);
			} else {
				pReq.SetString("MobileCode", getHashMap().get("mobilecode",0));
			}
			pReq.SetString("MobileType", m_AyHashMap.get("mobiletype",0));
			pReq.SetString("cfrom", m_AyHashMap.get("tztcfrom",0));
			pReq.SetString("tfrom", m_AyHashMap.get("tzttfrom",0));
			pReq.SetString("op_station", HARDNO.get_HardNo());
			String tempToken = "";
			switch(pReq.GetInt("tokentype")) {
			case TOKENTYPE_RZRQ:
				tempToken = Rzrq_Token;
				break;
			case TOKENTYPE_QH:
				tempToken = Qh_Token;
				break;
			default:
				tempToken = Stock_Token;
				break;
			}
			pReq.SetString("Token", tempToken);
			// The request type defaults to trade, and getLinkWithType returns the trade link
			// whatever the type.
			int nReqlinktype=pReq.GetInt("reqlinktype",LinkTypeTrade);
			pReq.link = getLinkWithType(nReqlinktype);
		}
	};

	public static boolean m_bPackageWithProguard;

	public boolean onInitSystemSetting(Context context) {
		try {
			boolean	rtn = false;

			// Returns false only when the asset is missing or empty. Each named section fills its
			// own map, and a later reload replaces the sections in the existing map.
			byte[] pInitData=TztDealSystemView.getAssetsBytes(context,"tzt_SystermSetting_kh.ini");
			if(pInitData==null || pInitData.length<=0)
				return rtn;
			TztReadFileData inifile = new TztReadFileData(pInitData, 0, pInitData.length, "GBK");
			if(m_AyHashMap == null) {
				m_AyHashMap = new TztHashMap();
			}
			m_AyHashMap.m_MapSysSetting=inifile.GetValueMap("systemsetting");
			m_AyHashMap.m_MapGridOrList = inifile.GetValueMap("sys_gridorlist");
			m_AyHashMap.m_MapToolBarFundTrade = inifile.GetValueMap("sys_toolbar_menu_fundtrade");
			m_AyHashMap.m_MapToolBarOther = inifile.GetValueMap("sys_toolbar_menu_other");
			m_AyHashMap.m_MapToolBarMoreMenu = inifile.GetValueMap("sys_toolbar_menu_more");
			m_AyHashMap.m_MapToolBarRzrqTrade = inifile.GetValueMap("sys_toolbar_menu_rzrqtrade");
			m_AyHashMap.m_MapToolBarStockTrade = inifile.GetValueMap("sys_toolbar_menu_stocktrade");
			m_AyHashMap.m_MapTrendOrTech = inifile.GetValueMap("sys_trendortech");
			m_AyHashMap.m_MapUrl = inifile.GetValueMap("sys_hrefurl");
			m_AyHashMap.m_MapToolBarFuturesTrade = inifile.GetValueMap("sys_toolbar_menu_futures");
		} catch (Exception e) {

		}
		return true;

	}
	public TztHashMap getHashMap() {
		return m_AyHashMap;
	}

	public void onGetConfig(Context context) {
		try {
			// Uses file id 8 in read mode, the same file onSaveConfig writes. A missing "maxcount"
			// key sets the count to -1, and an empty file leaves it unchanged.
			TztFileBase InitInfoFile = new TztFileBase(context, 8, false);
			byte[] buffer = InitInfoFile.readBytes();
			InitInfoFile.close();
		
		  if(buffer!=null && buffer.length>0) {
			  String Config = new String(buffer);
			  if(Config!=null && !Config.equals("")){
				  m_nCount=GetIntValueByName(Config,"maxcount",-1);
			  }
		  }
		} catch (Exception ex) {

		}
	}

	public void onSaveConfig() {
		TztFileBase InitInfoFile = null;
		try {
			InitInfoFile = new TztFileBase(pContext, 8, true);
		} catch (Exception ex) {

		}
		
		try {
			String str = "";
			// Writes one "name=value\r\n" line, the format GetValueByName reads back.
			str += "maxcount" + "=" + m_nCount + "\r\n";

			InitInfoFile.writeBytes((str).getBytes());
			InitInfoFile.close();
		} catch (Exception e) {
			Log.e("error",Log.getStackTraceString(e));
		} 
	}
	public void initViewFlowViews() {
		try {
			// For example, "3|5|7" becomes {3,5,7}; an empty setting or a non-numeric piece gives
			// the one-element array {0}.
			String[] tmpArr = StringToArray(m_AyHashMap.get("tztViewFlowKey", 0), '|');
			if(tmpArr != null && tmpArr.length > 0) {
				pViewFlowViews = new int[tmpArr.length];
				for(int i = 0; i < tmpArr.length; i++) {
					pViewFlowViews[i] = Integer.parseInt(tmpArr[i]);
				}
			} else {
				pViewFlowViews = new int[1];
			}
		} catch (NumberFormatException ex) {
			pViewFlowViews = new int[1];
		}
	}

	public int GetIntValueByName(String hsString, String sName, int value) {
		String rtn = GetValueByName(hsString, sName, true);
		try {
			// "-1" is the not-found marker, so on a miss or a parse failure the default is kept.
			if (!rtn.equals("-1"))
				value = TztDealSystemView.parseInt(rtn);

		} catch (Exception err) {
		}
		return value;
	}

	public  String GetStringValueByName(String hsString, String sName,
			String strDef) {
		String rtn = GetValueByName(hsString, sName, true);
		if (!rtn.equals("-1"))
			return rtn;
		else
			return strDef;
	}

	public boolean GetBooleanValueByName(String hsString, String sName) {
		boolean value = false;
		String rtn = GetValueByName(hsString, sName, true);
		if (!rtn.equals("-1"))
			value = rtn.endsWith("1");
		return value;
	}


	/**
	 * Searches a lower-cased copy but cuts the value from the original string, so the value keeps
	 * its case; sName has to be lowercase to match. A match must start the text or follow "\r\n"
	 * and be followed at once by '='. For example, "maxcount" in "a=1\r\nmaxcount=20" is found at
	 * 5 and returns "20".
	 */
	public static String GetValueByName(String hsString, String sName,
			boolean nouse) {
		String rtn = "-1";
		if (hsString != null) {
			String orgHsString = hsString;
			hsString = hsString.toLowerCase();
			int pos = hsString.indexOf(sName);
			int count = 0;
			while (true) {
				// Stops once the rest of the text cannot hold the name plus '='.
				if (sName.length() + count >= hsString.length()) {
					break;
				}
				int nPos = hsString.indexOf(sName, count);
				if (nPos < 0)
					break;
				// Moves past this occurrence so the next search skips it.
				count = sName.length() + nPos;
				if ((nPos == 0 || (nPos >= 2 && hsString.substring(nPos - 2, nPos).equals("\r\n")))
						&& (hsString.substring(sName.length() + nPos, sName.length() + nPos + 1).equals("="))) {
					pos = nPos;
					if (pos >= 0) {
						// The value runs to the next line break, or to the end of the text for the
						// last line.
						int nEnd = hsString.indexOf("\r\n", pos);
						if (nEnd < 0) {
							nEnd = hsString.length();
						}
						if (nEnd > 0) {
							try {
								rtn = orgHsString.substring(sName.length() + pos + 1, nEnd);
							} catch (Exception err) {

							}
						}
					}
					break;
				}
			}
		}
		return rtn;

	}
	/**
	 * Splits on a single char and keeps empty pieces in the middle: "1||2" gives {"1","","2"} and
	 * "1|2|" gives {"1","2"}. A final piece containing CR or LF is dropped.
	 */
	public static String[] StringToArray(String addr, char flag) {

		Vector<String> Vec = new Vector<String>();
		int y = 0;
		int x = addr.indexOf(flag, y);
		while (x >= 0) {
			String str = addr.substring(y, x);
			Vec.addElement(str);

			y = x + 1;
			x = addr.indexOf(flag, y);

		}

		if (y < addr.length()) {
			String str = addr.substring(y);

			if ((str.indexOf("\r") < 0) && (str.indexOf("\n") < 0)) // 避免多余换行符
			{
				Vec.addElement(str);
			}
		}

		String[] SelOrVol = new String[Vec.size()];
		Vec.copyInto(SelOrVol);
		return SelOrVol;
	}

	public static final String SPLIT_CHAR_VLINE = "|";
	public static final String SPLIT_CHAR_COMMA= ",";

	/**
	 * Each '|' gets a line break after it, each row is cut at '|', and its first field is split on
	 * commas. For example, "a,b|c,d|" becomes {{"a","b"},{"c","d"}}.
	 */
	public static String[][] SplitStr2Array(String Str)
	{
		String[][] rtn=null;
		if (Str != null && Str.length() > 0)
		{
			String[][] tmp= parseStr2Array(btnStr2MenuStr(Str) ,SPLIT_CHAR_VLINE);
			if (tmp != null && tmp.length > 0)
			{
				rtn = new String[tmp.length][];
				for(int i=0;i<rtn.length ;i ++)
				{
					rtn[i] = split(tmp[i][0],SPLIT_CHAR_COMMA);
				}
			}
		}
		return rtn;
	}

	public static String[][] parseStr2Array(String s1 ,String split){
		String strGridData[] = null;
		if(null==s1)
        {
			return null;
        }
		// Without a line break the whole string is a single row. String.split drops trailing empty
		// rows, and empty rows in the middle stay null.
		if (s1.indexOf("\r\n")<0)
		{
			s1 += "\r\n";
		}

		strGridData = s1.split("\r\n");

		String[][] dealInfo = new String[strGridData.length][];
		for (int i = 0; i < strGridData.length; i++)
		{
			String strData = strGridData[i];
			if (null != strData &&	 strData.length() > 0)
			{
				String strRowData[] = split(strData,split);
				if(null!=strRowData && strRowData.length>0)
					dealInfo[i] = strRowData;
			}
		}
		return dealInfo;
	}



	/**
	 * Matches the separator literally, not as a regex. Null or empty input returns null, and a
	 * trailing empty piece is dropped: "a,b," gives {"a","b"}, while ",a" gives {"","a"}.
	 */
	public static String[] split(String original ,String regex)
	{

		String[] str=null;
		if(null==original ||original.length()<=0)
		{
			return null;
		}
		ArrayList<String> AyList = new ArrayList<String>();
		TztResourceInitData.split(original ,regex, AyList);
		str = new String[AyList.size()];

		for (int i = 0; i < AyList.size(); i++)
		{
			str[i] = AyList.get(i);
		}
		return str;

	}

	public static void split(String original ,String regex,ArrayList<String> AyList ){
		if (AyList == null)
		{
			AyList = new ArrayList<String>();
		}
		int startIndex = original.indexOf(regex);
		int index = 0;
		int cf = regex.length();

		while(startIndex < original.length() && startIndex != (-1) )     {
			String temp = original.substring(index, startIndex);

			AyList.add(temp);

			index = startIndex + cf;

			startIndex = original.indexOf(regex, index);
		}

		if(index < original.length() )
		{
			String temp1 = original.substring(index);

			AyList.add(temp1);

		}
	}


	public static String btnStr2MenuStr(String Str) {
		int m_nIcoCount = CharCount(Str, '|');
		 if (m_nIcoCount > 0) {
             int nPos = 0;
             for (int i = 0; i < m_nIcoCount; i++) {

            	 // nPos++ only steps past the '|', so the next search starts on the inserted
            	 // "\r\n", which holds no '|'. For example, "x|y" becomes "x|\r\ny".
            	 nPos=Str.indexOf("|",nPos);
            	 
            	 Str=Str.substring(0, nPos+1)+"\r\n"+Str.substring(nPos+1, Str.length());
        		 nPos++;
             }
         }
		 return Str;
	}
	
	public static int CharCount(String s, int ch) {
		int i = s.indexOf(ch);
		int j;

		// Counts every occurrence, for example 2 for "a|b|".
		for (j = 0; i >= 0; i = s.indexOf(ch, i + 1))
			j++;

		return j;

	}

	public void onSaveDataToSharedPreferences(String key, String value) {
        String PREFS_NAME = "config.cfg";
        // Writes and reads must use the same "config.cfg" file.
        SharedPreferences settings = pContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // Commit the edits!
        editor.commit();
    }
	
    public String getDataFromSharedPreferences(String key) {
        String PREFS_NAME = "config.cfg";
        SharedPreferences pre = pContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key returns "", which the link builders treat as unset.
        return pre.getString(key, "");
    }
    
}
