/*
 * Finds the camera's Wi-Fi hotspot, joins it, then opens WFDisplayActivity. onCreate reads the
 * saved SSID and password, makes the save folder, builds a 60 s timeout timer and turns Wi-Fi on.
 * onResume then posts HANDLE_WIFI, which starts a repeating scan through connectRunnable, shows
 * the search dialog and registers mReceiver. When a scan result's SSID contains CamRouter, the
 * search dialog closes, and its dismiss listener stores that result in scanRet and calls
 * NetWorkSelect to add or enable a network configuration. A CONNECTED broadcast naming the camera,
 * or the scan loop running out, calls changeToWFDisplayActivity; if the timeout fires first, a
 * prompt offers WFSSIDChangeActivity or exit.
 */
package com.dorratra.wCAM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.List;

public class  WFCameraActivity extends Activity {
	private static final String TAG="WFCameraActivity";
	
	/**
	 * The only message the handler acts on. An arg1 of 1 marks the delayed retry sent after Wi-Fi
	 * was switched on.
	 */
	private static final int HANDLE_WIFI = 1;
	/**
	 * Filled by ReadSharedPreferencesIP. Being static, it is shared by every instance. Scan
	 * results and the connected SSID are matched by containing this text, not by equality.
	 */
	private static String CamRouter ="";
	private static String CamRouterPwd ="";
	/**
	 * Index in mWifiList of the first SSID containing CamRouter, or -1. Each scan-results
	 * broadcast overwrites it, and the search dialog's dismiss listener reads it.
	 */
	private int position;
	/**
	 * Seconds counted by connectRunnable, which adds 3 on each pass. HANDLE_WIFI resets it to 0
	 * when a search starts.
	 */
	private int connectTime;
	private List<ScanResult>  mWifiList = null;
	private Handler mHandler;
	private ProgressDialog dialog,directModeDialog;
	
	/**
	 * Set true only by the Cancel button of directModeDialog. This lets its dismiss listener tell
	 * a cancel apart from the dismiss done in changeToWFDisplayActivity or directConnectWIFI.
	 */
	private boolean bisClickTouch = false;
	/**
	 * Guards the hand-off. CONNECTED broadcasts, directConnectWIFI and connectRunnable can each
	 * call changeToWFDisplayActivity, but only the first call starts the display screen.
	 */
	private boolean bIsEnterAnotherActivity = false;
	/**
	 * connectRunnable reschedules itself only while this is true. The search dialog's Cancel
	 * button and its dismiss listener both clear it.
	 */
	boolean bisConnectedTimeRun = false;
	
	/**
	 * Built once in onCreate by setTimer. showRouterModeDialog and showDirectModeDialog each start
	 * it, so it must exist before either runs.
	 */
	private CountDownTimer m_timer_checkCamLink;//检测是否能连上wifi-cam热点
	private WifiManager mWifiManager = null;
	private IntentFilter mIntentFilter;
	
	/**
	 * The matched scan result, set in the search dialog's dismiss listener. NetWorkSelect,
	 * connectWIFI and directConnectWIFI read its SSID and capabilities, so they depend on it being
	 * set first.
	 */
	private ScanResult scanRet ;
	/**
	 * One configuration object reused by every connectWIFI call. The bit sets are cleared at the
	 * start of each call; other fields keep their last value unless the chosen branch writes them.
	 */
	private WifiConfiguration wc;
	/**
	 * Created in a field initializer on the main thread. Its messages, the receiver and the
	 * dialogs therefore all run on that one thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
	    @SuppressLint("HandlerLeak")
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HANDLE_WIFI:
					// 查看是否打开飞行模式，如果打开则关闭飞行模式
					if(IsAirModeOn(WFCameraActivity.this)){
						setAirplaneMode(WFCameraActivity.this,false);
					}
					// The message from onResume carries arg1 0 and the retry carries 1. Wi-Fi is
					// therefore switched on at most once here, and the retry goes ahead even if
					// the radio is still off.
					if(msg.arg1 == 0 && !mWifiManager.isWifiEnabled()){
						mWifiManager.setWifiEnabled(true);
						// Gives the radio 6 s to come up before scanning starts, then runs again
						// without holding the main thread.
						sendMessageDelayed(obtainMessage(HANDLE_WIFI, 1, 0), 6000);
						break;
					}
					connectTime=0;
					bisConnectedTimeRun=true;
					// A fresh Handler for each search. The dismiss and cancel paths null it, but
					// they clear bisConnectedTimeRun at the same moment, so connectRunnable stops
					// posting on it.
					mHandler = new Handler();
					mHandler.post(connectRunnable);
					showRouterModeDialog();
					// Scan results can only arrive after dialog has been set, so the receiver
					// always has a dialog to close once the camera is found.
					registerReceiver(mReceiver, mIntentFilter);
					
					break;
				default:
					break;
			}
		};
	};
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				//网络扫描结果广播
				mWifiList = mWifiManager.getScanResults();
				// Only a found camera (position not -1) closes the dialog. Its dismiss listener
				// then connects to the camera, so the search keeps running until the SSID appears.
				position = getNewDevice(mWifiList);
				if(dialog!=null)
				{
					if(position!=-1){
						dialog.dismiss();
					}
				}
			}else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				//wifi可用状态改变
				int iTemp = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				Log.d("WFCameraActivity", "+++++++wifiStateReceiver+++++++");
				checkState(iTemp);
			}else if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				//wifi连接状态改变
				DetailedState detailedState = WifiInfo.getDetailedStateOf((SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
				Log.d("WFCameraActivity", "--->>>>SUPPLICANT_STATE_CHANGED_ACTION<<<<<<---");
				changeState(detailedState);
			}else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				//wifi网络状态改变
				NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				DetailedState detailedState = info.getDetailedState();
				changeState(detailedState);
				}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		wc = new WifiConfiguration();
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		
		// Makes the save folder, the storage root plus the save_path string resource, only when
		// external storage is mounted.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
			String strPath = Environment.getExternalStorageDirectory().getPath()+getResources().getString(R.string.save_path);
			File f = new File(strPath);
			if(!f.exists()){
				f.mkdirs();
			}
		}
		//从SharePrefrences中读取Wi-Fi Cam的相关信息，如SSID、密码
		ReadSharedPreferencesIP();
		Log.d(TAG, "onCreate, CamRouter = " + CamRouter);
		Log.d(TAG, "onCreate, CamRouterPwd = ******");
		// Only builds the timer; it starts counting when the first dialog is shown.
		setTimer(60000,1000);//设置60秒的连接超时定时器
		// Blocks this thread, polling every 100 ms, while the radio reports ENABLING.
		OpenWifi();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Message msg = new Message();
		msg.what = HANDLE_WIFI;
		// HANDLE_WIFI runs 500 ms after the first resume, shows the search dialog and registers
		// mReceiver. A later resume finds the search already started.
		if(dialog == null && !handler.hasMessages(HANDLE_WIFI))
			handler.sendMessageDelayed(msg, 500);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.w(TAG, "onDestroy()");
		handler.removeMessages(HANDLE_WIFI);
		// mReceiver is registered only once HANDLE_WIFI has shown the search dialog.
		if(dialog != null)
			unregisterReceiver(mReceiver);
		m_timer_checkCamLink.cancel();
	}
	
	/* #############################################*
	 * 																		   wifi相关的处理																									  										*
	 * #############################################*/
	
	/* 判断是否打开了飞行模式*/
	public boolean IsAirModeOn(Context context)
	{ 
		// Reads the global setting with a default of 0, so a missing value counts as off.
		return Settings.System.getInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		} 
	/**关闭飞行模式*/
	public static void setAirplaneMode(Context context,boolean enabling)
	{ 
		Settings.System.putString(context.getContentResolver(),   Settings.System.AIRPLANE_MODE_ON, "0"); 
	
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED); 
		try {
			context.sendBroadcast(intent);
		} catch (SecurityException e) {
			// Only the system may send this broadcast on later platform versions.
			e.printStackTrace();
		}
		}
	
	/********在扫描结果中查找摄像头热点的位置，未找到返回-1*******/
	public int getNewDevice(  List<ScanResult> mWifiList  )
	{
		// Linear search for the first match. If nothing matches, i ends equal to the size and
		// becomes -1. With three results and a match at index 1, it returns 1; an empty list
		// returns -1 because i stays 0, which equals the size.
		int i = 0;
		for(i=0;i<mWifiList.size();i++)
		{
		if(mWifiList.get(i).SSID.contains(CamRouter))
			{
			break;
			}
		}
		if(i==mWifiList.size())
		{
			i=-1;
		}
		return i;
	}
	/**
	 * Only logs the Wi-Fi enable state; it changes nothing.
	 */
	public void checkState(int aInt)
	{
		Log.d(TAG, "==>>>>>>>>checkState<<<<<<<<"+aInt );
		//wifi可用状态
		if(aInt == WifiManager.WIFI_STATE_ENABLING){
			Log.d(TAG, "WIFI_STATE_ENABLING");
		}else if(aInt == WifiManager.WIFI_STATE_ENABLED){
			Log.d(TAG, "WIFI_STATE_ENABLED");
		}else if(aInt == WifiManager.WIFI_STATE_DISABLING){
			Log.d(TAG, "WIFI_STATE_DISABLING");
		}else if(aInt == WifiManager.WIFI_STATE_DISABLED){
			Log.d(TAG, "WIFI_STATE_DISABLED");
		}
	}
	
	/******DetailedState 代表当前WIFI连接的状态*******/
	private void changeState(DetailedState aState){
		//DetailedState 代表当前WIFI连接的状态
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>changeState<<<<<<<<<<<<<<<<   "+aState);
		// Only CONNECTED leads to any action; the other states are logged.
		if(aState == DetailedState.SCANNING){
			//scanning 扫描状态
			Log.d(TAG, "SCANNING");
		}else if(aState == DetailedState.CONNECTING){
			//connecting中间状态
			Log.d(TAG, "CONNECTING");
		}else if(aState == DetailedState.OBTAINING_IPADDR){
			//obtaining ipaddr中间状态
			Log.d(TAG, "OBTAINING_IPADDR");
		}else if(aState == DetailedState.CONNECTED){
			//connected 已连接状态
			Log.d(TAG, "CONNECTED");
			// The platform reports the SSID in double quotes when it is plain text. The quotes are
			// stripped before comparing, e.g. "\"CAM_12\"" becomes "CAM_12".
			String mgetSSID = mWifiManager.getConnectionInfo().getSSID();
				if(mgetSSID.startsWith("\"")&&mgetSSID.endsWith("\""))
				{ 
						mgetSSID = mgetSSID.substring(1, mgetSSID.length()-1); 

				}
				// The contains test also covers equality. With CamRouter "CAM", a connected SSID
				// of "CAM_12" starts the hand-off.
				if(mgetSSID.equals(CamRouter)||mgetSSID.contains(CamRouter))
				{
					changeToWFDisplayActivity();

				}

		}else if(aState == DetailedState.DISCONNECTING){
			//disconnecting中间状态
			Log.d(TAG, "DISCONNECTING");
		}else if(aState == DetailedState.DISCONNECTED){
			//disconnected 已断开状态
			Log.d(TAG, "DISCONNECTTED");
		}else if(aState == DetailedState.SUSPENDED){
			//suspended 暂停状态
			Log.d(TAG, "SUSPENDED");
		}
	}
	/**进行连接*/
	// 已配置的网络中不含有该SSID时新建配置并连接，返回false；否则直接连接
	public boolean NetWorkSelect( String SSID ){
		// With no saved configuration for this SSID, a new one is built from scanRet.
		if( !(SSIDIsExsits(SSID)) )
		{
			Log.d(TAG, "no Information");
			// 不提示是否加入该未知无线网络，直接连接
			// 如果进行了加密，则使用保存的密码连接，否则使用空密码
			if(scanRet.capabilities.contains("WPA") || scanRet.capabilities.contains("WPA2") || scanRet.capabilities.contains("WEP") ){
				connectWIFI(CamRouterPwd);
			}
			else{
				connectWIFI("");
			}
			// The false result makes the search dialog's dismiss listener show directModeDialog.
			// It then waits for broadcasts to report the connection.
			return false;
		}else{
			// Returns true only when the device is already on the camera network.
			return directConnectWIFI();
		}
	}
	/**判断是否有SSID这个网络*/
	private boolean SSIDIsExsits(String ssid){
		WifiManager Wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> item ; 
		item = Wifi.getConfiguredNetworks();
		int i = item.size();
		for (int j = 0; j < i; j++)
		{ 
			WifiConfiguration config = item.get(j);
			// Saved configurations store the SSID in double quotes, so the plain SSID is wrapped
			// before comparing.
			if(config.SSID != null && config.SSID.equals("\"" + ssid + "\""))
			{

				return true;
			}
		} 
		return false;
	}
	/**根据不同的加密方式连接到指定的wifi-cam热点*/
	public void connectWIFI(String Password)
	{
		Log.d(TAG, "connectWIFI()");
		int res;
		// Clears every allowed-flag set so that flags from a previous call don't mix with this
		// network's.
		wc.allowedAuthAlgorithms.clear();
        wc.allowedGroupCiphers.clear();
        wc.allowedKeyManagement.clear();
        wc.allowedPairwiseCiphers.clear();
        wc.allowedProtocols.clear();
		if(scanRet.capabilities.contains("WPA"))
		{
			Log.d(TAG, "WPA");
			// Quoting the SSID and pre-shared key marks them as plain text rather than hex.
			wc.SSID = "\"" + scanRet.SSID + "\"";
			wc.preSharedKey = "\"" + Password + "\"";
			wc.hiddenSSID = false;
			wc.status = WifiConfiguration.Status.ENABLED;
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);            
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);                 
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA); 
		} else if (scanRet.capabilities.contains("WPA2"))
		{
			Log.d(TAG, "WPA2");
			wc.SSID = "\"" + scanRet.SSID + "\"";
			wc.preSharedKey = "\"" +Password +"\"";
			wc.hiddenSSID = true;
			wc.status = WifiConfiguration.Status.ENABLED;
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);                 
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		} 
		else
		if (scanRet.capabilities.contains("WEP"))
		{
			Log.d(TAG, "WEP");
			wc.SSID = "\"" + scanRet.SSID + "\"";
			wc.hiddenSSID = true;
			wc.status = WifiConfiguration.Status.DISABLED;
			wc.priority = 40;
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		 	wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
	        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
	        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            // A 10- or 26-character key is taken as hex and stored bare. Other lengths are quoted
            // as text, so a 5-character key "abcde" becomes "\"abcde\"".
            if( (Password.length() == 10) || (Password.length() == 26) ){
            	wc.wepKeys[0] = Password;
            }else{
            	wc.wepKeys[0] = "\"" + Password + "\"";
            }
            wc.wepTxKeyIndex = 0;
         
        } 
        else 
        {
            // Treats the network as open: no pre-shared key and no WEP key.
            Log.d(TAG, "null");
			wc.SSID = "\"" +scanRet.SSID + "\"";
            wc.preSharedKey = null;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedPairwiseCiphers.set(3);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.wepKeys[0] = null;
            wc.wepTxKeyIndex = 0;
        }
		
		// addNetwork returns the new network id, or -1 on failure. Passing true to enableNetwork
		// disables the other networks so the device joins this one. The outcome arrives later as
		// broadcasts to changeState.
		res = mWifiManager.addNetwork(wc);
		Log.d(TAG, "add Network returned " + res );
		boolean b = mWifiManager.enableNetwork(res, true);
		Log.d(TAG, "enableNetwork returned " + b );
		
	}
	
	/**判断wifi-cam是否直接连上*/
	public boolean directConnectWIFI()
	{
		WifiConfiguration tempConfig ;
		
		Log.d(TAG, "directConnectWIFI()");
		
		// Looks up the saved configuration for the scanned SSID; null means nothing is done and
		// false is returned.
		tempConfig = IsExsits( scanRet.SSID );
		Log.d(TAG, "directConnectWIFI() step  1");
		if(tempConfig != null)
		{
			if(mWifiManager.getConnectionInfo().getSSID() != null) 
			{ 
				String mgetSSID = mWifiManager.getConnectionInfo().getSSID();
	
				if(mgetSSID.startsWith("\"")&&mgetSSID.endsWith("\"")) 
				{ 
						mgetSSID=mgetSSID.substring(1, mgetSSID.length()-1); 
	
				}
				Log.d(TAG, "directConnectWIFI() step 2 get SSID =  "+ mgetSSID); 
				// Requires the current SSID to equal CamRouter exactly, unlike the substring test
				// in changeState.
				if( mgetSSID.equals(CamRouter)&&mgetSSID.contains(CamRouter) )
				{

					Log.d(TAG, "directConnectWIFI() step  4");
					if(directModeDialog!=null)
					{
						directModeDialog.dismiss();
					}
					changeToWFDisplayActivity();
					return true;
				}else
				{
					Log.d(TAG, "directConnectWIFI() step  5  (true or false)");
					//想连哪个SSID，就启用哪个SSID
					boolean b = mWifiManager.enableNetwork(tempConfig.networkId, true);
					Log.d(TAG, "enableNetwork returned = " +b);
					// False leads the caller to show directModeDialog while the switch happens.
					return false;
				}
				 
			}else
			{
					//getSSID为null时无连接，启用指定的热点
					Log.d(TAG, "directConnectWIFI() step 3 ");
					boolean b = mWifiManager.enableNetwork(tempConfig.networkId, true);
					Log.d(TAG, "enableNetwork returned = " +b);
			}
		}
		return false;
	}
	
	/**判断是否存在相同的SSID网络*/
	private WifiConfiguration IsExsits(String ssid){
		List<WifiConfiguration> item ; 
		item = mWifiManager.getConfiguredNetworks();
		int i = item.size();
		for (int j = 0; j < i; j++){ 
			WifiConfiguration config = item.get(j);
			if((config.SSID != null) && (config.SSID.equals("\"" + ssid + "\"")))
			{
				return config;
			}
		} 
		return null;
	}
	
	//显示搜索摄像头热点的对话框，扫到热点后在关闭时进行连接
	public void showRouterModeDialog()
	{
			// Starts the 60 s timeout for the search.
			m_timer_checkCamLink.start();
			
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage( getText(R.string.dialog_searchcam_router) );
			// Cancel ends the activity and kills the whole process, not just this screen.
			dialog.setButton( getString(R.string.cancel) , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which){
						bisConnectedTimeRun = false;// 点击了Cancel按钮，停止扫描
						mHandler = null;
						WFCameraActivity.this.finish();
						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
						
					}
				});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					bisConnectedTimeRun = false;// 停止扫描
					mHandler = null;
					
					if(mWifiList!=null)
					{
						// The size check keeps position inside mWifiList. Both come from the same
						// scan broadcast.
						if( (position!=-1) && (mWifiList.size() > position) )
						{
							Log.d(TAG, "scan over....."+mWifiList.get(position).SSID+" ... " + mWifiList.get(position).BSSID +"  frequency: "+mWifiList.get(position).frequency); 
							scanRet = mWifiList.get(position);
							if( !NetWorkSelect(scanRet.SSID) ){
								// Cancels, then restarts the timer in showDirectModeDialog, so the
								// connection wait gets a full new 60 s.
								m_timer_checkCamLink.cancel();
								showDirectModeDialog();
							}
						}
					}
				}
			});
			// Not cancelable, so the back key can't dismiss it and trigger the connection logic
			// without a match.
			dialog.setCancelable(false);
			dialog.show();
	}
	
	public void showDirectModeDialog()
	{
		// Restarts the timeout from its full length for the connection wait.
		m_timer_checkCamLink.start();
		
		bisClickTouch = false;
		directModeDialog = new ProgressDialog(this);
		directModeDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		directModeDialog.setMessage( getString(R.string.dialog_connectcamera_router) );
		directModeDialog.setButton( getText(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(TAG, "=== onClick");
				bisClickTouch = true;
			}
		});
		
		directModeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				
				Log.d(TAG, "=== onDismiss");
				// Only a Cancel press exits. The dismisses from changeToWFDisplayActivity and
				// directConnectWIFI leave the flag false, so the process keeps running.
				if(bisClickTouch == true)
				{
					WFCameraActivity.this.finish();
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
					m_timer_checkCamLink.cancel();
					
				}
				
			}
		});
		directModeDialog.setCancelable(false);
		directModeDialog.show();
	}
	private Runnable connectRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(bisConnectedTimeRun)
			{
				// Starting at 0 and adding 3 every 3 s, the loop scans at 0, 3 and 6. On the
				// fourth pass, about 9 s in, it hands off to the display screen even if no camera
				// was matched.
				if(connectTime >= 9)
				{
					Log.d(TAG, "connectTime >= 9   "+connectTime);
					changeToWFDisplayActivity() ;
				}else
				{
					Log.d(TAG, "connectTime = "+connectTime);
					scanWifi();
					connectTime = connectTime + 3;
					mHandler.postDelayed(connectRunnable, 3000);
				}
			}
		}
		
	};
	
	private void scanWifi()
	{
		// Results come back asynchronously as SCAN_RESULTS_AVAILABLE_ACTION broadcasts to
		// mReceiver.
		mWifiManager.startScan();
	}
	
	public void changeToWFDisplayActivity()
	{
		// Cancels the timeout on every call, including repeat calls that the flag below then
		// ignores.
		m_timer_checkCamLink.cancel();
		//防止多次进入
		if(bIsEnterAnotherActivity == false){
			bIsEnterAnotherActivity = true;
			// Waits 1 s before switching screens; the 1 ms ticks do nothing.
			new CountDownTimer( 1000, 1 )
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					
				}
				
				@Override
				public void onFinish()
				{
					// This dismiss leaves bisClickTouch false, so the direct-mode listener does
					// not kill the process.
					if(directModeDialog != null)
						directModeDialog.dismiss();
					Intent intent = new Intent();
					intent.setClass(WFCameraActivity.this, WFDisplayActivity.class);
					startActivity( intent );
					WFCameraActivity.this.finish();
				}
				
			}.start();
		}
	}
	
	// 从本地取出Wifi Cam 相关的信息，如SSID,密码
	public void ReadSharedPreferencesIP(){
	    // Mode 0 is private to this app. The defaults apply when nothing was saved, so the
	    // password is empty unless one was stored.
	    SharedPreferences user = getSharedPreferences("user_info", 0);
	    CamRouter = user.getString("LinkSSID", "wifi-cam-p2p");
		CamRouterPwd = user.getString("LinkPwd", "");
	}
	
	// 连接摄像头设备超时，出现提示框
	public void showAlertDialog(String hintContent){
		
		new AlertDialog.Builder(this)
			.setMessage(("\n\n"+hintContent+"\n\n"))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Reuses the launching intent retargeted to WFSSIDChangeActivity, so
							// its extras pass along.
							Intent intent = getIntent();
							intent.setClass(WFCameraActivity.this, WFSSIDChangeActivity.class);
							startActivity(intent);
							WFCameraActivity.this.finish();
						}
			}).setNegativeButton( getString(R.string.exit), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Exit finishes the screen and then kills the process.
					WFCameraActivity.this.finish();
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
					
				}
			}).show();
	}
	// 设置连接超时定时器，到时后弹出提示框
	protected void setTimer(int delay,int tick){
		// Calls onFinish once, delay ms after start(); the tick value only paces the unused
		// onTick. setTimer(60000, 1000) fires after 60 s.
		m_timer_checkCamLink = new CountDownTimer(delay,tick){
			@Override
			public void onTick(long millisUntilFinished) {
				
			}

			@Override
			public void onFinish() {
				m_timer_checkCamLink.cancel();
				showAlertDialog("Link time out, change SSID to link or exit?");
			}
		};
	}
	
	/**
	 * Returns at once if Wi-Fi is already on. Otherwise it switches Wi-Fi on and polls the state
	 * every 100 ms while it reads ENABLING.
	 */
	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			while(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING){
				try {
				     Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
			}
		}

	}
	
	/**
	 * Turns Wi-Fi off only when it is currently on.
	 */
	public void CloseWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}
    
	
	
}
