/*
 * Shows a live stream from a Wi-Fi camera and lays floating top, bottom, motor-control and
 * record-time panels over it. The camera is reached over HTTP at an address kept in
 * SharedPreferences, and LED, motor, name and option queries go to it as "?action=..." requests.
 * onCreate works out the camera address, builds the panels, starts the player and gives it the
 * HTTP interface's frame and JPEG pipes before connecting; onRestart and reConnectFunc repeat that
 * connect path, and onStop disconnects and removes the top and bottom panels. checkCamOption sets
 * float_button_layout from the camera's reply, so it must run before onCreateFloatBottomLayout.
 * The connection state arrives through setHttpConnectStatus and gates recording, snapshot, LED,
 * settings and fling motor commands, and work from other threads reaches the UI through Runnables
 * posted on mainHandler.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratra.util.WifiLock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class WFDisplayActivity extends Activity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {
	private static final String TAG = "WFDisplayActivity";
	private boolean bIsRecodering;		// for update record status, when it in setting mode
	public static boolean isSnapShot =false;

	// for float layout setting //float_window support
	static final int FLOAT_WINDOW_HEIGHT = 40;
	static final int FLOAT_BUTTON_WIDTH = 40;
	static final int FLOAT_BUTTON_HEIGHT = 40;

	// for float layout setting //float_window support
	static final int DEFAULT_DISPLAY_WIDTH = 640;
	/**
	 * Vertical sizes are scaled by screen height over this value, so layouts sized against 480
	 * stretch to any screen; on a 1080-pixel-high screen the 40-unit bars become 1080*40/480 = 90
	 * px.
	 */
	static final int DEFAULT_DISPLAY_HEIGHT = 480;

	// for bkType setting
	static final int FLOAT_WINDOW_BOTTOM_SETTING_NO = 1;
	/**
	 * Values of float_button_layout besides 0, the full bottom bar: SETTING_NO picks a layout
	 * without the settings button, NOLED one without the LED button; checkCamOption only ever
	 * chooses 0 or NOLED.
	 */
	static final int FLOAT_WINDOW_BOTTOM_NOLED = 2;

	/**
	 * Its wfPlayer does playback, recording and snapshots; the field is looked up again in
	 * onRestart and reConnectFunc.
	 */
	private WFDisplayView cameraView = null;
	private LinearLayout llTop = null;
	private LinearLayout llBottom = null;
	private LinearLayout llSound = null;
	private LinearLayout llLight = null;
	/**
	 * Created once on the first recording, then only hidden and shown again.
	 */
	private LinearLayout llRecordTime = null;
	/**
	 * Created in onCreate; onStop does not remove it, so onRestart usually keeps the existing
	 * panel.
	 */
	private LinearLayout llMoterOperation = null;

	private ImageButton btnRecord, btnCamera, btnLED, btnVideo, btnSetting;
	private Button btnPower;
	
	/**
	 * Current camera address, kept in step with the IPADDRESS preference that the HTTP request
	 * methods read.
	 */
	private String strIP = "";

	private SeekBar sbSound = null;
	private Button butLight0Sub = null, butLight0Add = null;
	private Button butLight1Sub = null, butLight1Add = null;
	private EditText etLight0 = null, etLight1 = null;
	private TextView tvRecordTime = null;
	private Timer tmRecordTimer = null;
	/**
	 * Seconds recorded so far; the timer thread increments it and updateRecordTime reads it on the
	 * main thread.
	 */
	private int nTimeCount = 0;						/// Record is used
	/**
	 * Last value passed to setHttpConnectStatus; false until the first report.
	 */
	private boolean bConnected = false;
	private WFHTTPDataInterface dataHttpInterface = null;
	private String strUrl = "";

	private static final boolean Debug = true;

	/**
	 * Created during field initialisation, on the thread building the activity, so posted
	 * Runnables run there with the views.
	 */
	private Handler mainHandler = new Handler();

	private int float_button_layout = 0;

	private GestureDetector mDetector;

	/**
	 * In pixels, compared against raw MotionEvent coordinate differences in onFling.
	 */
	private static final int FLING_MIN_DISTANCE = 30;

	/**
	 * Gesture codes passed to setMoterStatus, which turns them into command names; Up and Down map
	 * to array slots 3 and 2.
	 */
	private static final int Set_MotorLeft1Step = 0x00000001;
	private static final int Set_MotorRight1Step = 0x00000002;
	private static final int Set_MotorUp1Step = 0x00000003;
	private static final int Set_MotorDown1Step = 0x00000004;

	private WifiManager mWifiManager = null;
	/**
	 * Acquired in onCreate and released in onDestroy, so it is held for the activity's whole life.
	 */
	private WifiLock wifiLock;

	/**
	 * Posted by setHttpConnectStatus when the link drops while recording. The icon is updated only
	 * while the bottom bar is shown, and the toast reports the recorder state after the stop.
	 */
	Runnable rRecordStop = new Runnable() {
		public void run() {
			cameraView.wfPlayer.onStopRecoder();
			onDestoryFloatRecordTimeLayout();
			if (llBottom!=null && llBottom.getVisibility()!=View.GONE && btnRecord!=null) {
				btnRecord.setImageResource(cameraView.wfPlayer.getRecoderStatus()? R.drawable.bottom_float_record_1 : R.drawable.bottom_float_record_0);
			}
			String strInfo = cameraView.wfPlayer.getRecoderStatus()? "Start Record" : "Stop Record"; 
			Toast.makeText(WFDisplayActivity.this, strInfo, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Posted so the blocking name request runs after the top bar is built; the title keeps showing
	 * the address when getCameraName returns its empty default.
	 */
	Runnable rSetCameraName = new Runnable() {
		public void run() {
			TextView tvIP;
			if (llTop != null && llTop.getVisibility()!=View.GONE) {
				tvIP = (TextView)llTop.findViewById(R.id.top_float_tv_title);
				String strName = getCameraName();
				if (strName != "") {
					tvIP.setText(getResources().getString(R.string.ver_show)+"_"+strName);
				}
			}
		}
	};
	
	/**
	 * Formats nTimeCount as minutes and seconds: 125 gives "02:05". Minutes are not wrapped, so
	 * 3725 gives "62:05".
	 */
	Runnable updateRecordTime = new Runnable() {
		public void run() {
			int nMin, nSec;
			nMin = nTimeCount/60;
			nSec = nTimeCount%60;

			tvRecordTime.setText(String.format("%02d:%02d", nMin, nSec));
		}
	};

	/**
	 * Queries the camera for the LED state and then sets the icon; both steps run on the main
	 * thread when posted.
	 */
	public Runnable rLedLight = new Runnable() {
		public void run() {
			setLedLightStatus(getLedLightStatus());
		}
	};

	/**
	 * Brings the record icon in line with the recorder after the bottom bar is rebuilt.
	 */
	public Runnable rRecode = new Runnable() {
		public void run() {
			if(btnRecord!=null) {
				btnRecord.setImageResource(cameraView.wfPlayer.getRecoderStatus()? R.drawable.bottom_float_record_1 : R.drawable.bottom_float_record_0);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything below depends on the display layout being set, because the view lookups
		// search it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display);
		Log.i(TAG, "onCreate(), " + this.getTaskId());

		// Sets float_button_layout before any bar is built. It queries the stored address, so on a
		// first run with nothing stored it leaves the full layout.
		checkCamOption();
		cameraView = (WFDisplayView)this.findViewById(R.id.mysurfaceview);
		
		// The activity is its own gesture listener; only touches on the motor panel's view are fed
		// to this detector.
		mDetector = new GestureDetector(this);
		
		// Read ip from settings
		String strTempIP = getLocalIpAddress();
		// The camera is taken to be host .1 on the phone's /24: a phone at a.b.c.d gives prefix
		// a.b.c and camera a.b.c.1.
		if(strTempIP != null) {
			int nIndex = strTempIP.lastIndexOf('.');
			if(nIndex > 0) {
				strTempIP = strTempIP.substring(0, nIndex);
			}
			strIP = ReadSharedPreferencesIP();
			// Nothing stored yet, so the derived address is saved.
			if (strIP == ""){
				strIP = strTempIP + ".1";
				WriteSharedPreferencesIP(strIP);
			}else{
				// A stored address on the same subnet, say a.b.c.7, is kept; one on another subnet
				// is replaced by the derived .1 address.
				int ipLastindex = strIP .lastIndexOf('.');
				String strSubIP = strIP.substring(0, ipLastindex);
				if (strSubIP.compareTo(strTempIP) != 0){
					strIP = strTempIP + ".1";
					WriteSharedPreferencesIP(strIP);
				}	
			}
		}else{
			//get SharedPreferencesIP
			strIP = ReadSharedPreferencesIP();
		}

		// Neither Wi-Fi nor preferences gave an address, so a fixed fallback is stored and the
		// connect below still has a URL.
		if (strIP.equals("")){
			strIP = "0.0.0.1";
			WriteSharedPreferencesIP(strIP);	
		}

		// Panels are built before streaming starts; the bottom bar relies on float_button_layout
		// set above.
		onCreateFloatTopLayout();
		onCreateFloatBottomLayout(float_button_layout);
		onCreateFloatMoterOperationLayout();
		// Start streaming
		strUrl = "http://"+strIP+"/?action=avstream";
		// The player is started and receives the interface's frame and JPEG pipes before
		// onConnection opens the stream URL.
		cameraView.wfPlayer.onPlay();
		dataHttpInterface = new WFHTTPDataInterface(this);
		cameraView.wfPlayer.setFramePipe(dataHttpInterface.getFrameDataPipe());
		cameraView.wfPlayer.setJpgPipe(dataHttpInterface.getJpgPipe());
		dataHttpInterface.onConnection(strUrl);
		wifiLock = new WifiLock(this,"wCam");
		wifiLock.acquire();
		
		/////////////////////////////////////////////
		/// save URI
		Intent intent = this.getIntent();
		// Kept so reStartActivity can rebuild an identical launch intent.
		WFDisplayActivityUri = intent.toURI();
	}

	protected void onStart() {
		Log.w(TAG, "onStart()");
		super.onStart();
	}

	public String ReadSharedPreferencesIP() {
		// Returns the empty string when no address has been stored; the two-argument writer below
		// uses the same file.
		SharedPreferences settings = getSharedPreferences("user_info", MODE_PRIVATE);
		String strName = settings.getString("IPADDRESS", "");
		return strName;
	}

	public void WriteSharedPreferencesIP(String strIPAddress) {
		SharedPreferences user = getSharedPreferences("user_info", MODE_PRIVATE);
		SharedPreferences.Editor editor =user.edit();
		editor.putString("IPADDRESS", strIPAddress);
		// commit writes synchronously, so a read right after this call sees the new value.
		editor.commit();
	}

	@Override
    protected void onRestart() {
        if(Debug) Log.w(TAG, "onRestart()");
		
		super.onRestart();
		
		// Repeats the onCreate connect path after onStop disconnected; the address is read again,
		// so a value written while stopped is used.
		checkCamOption();
		
    	cameraView = (WFDisplayView)this.findViewById(R.id.mysurfaceview);
		cameraView.wfPlayer.onPlay();
		strIP = ReadSharedPreferencesIP();
		strUrl = "http://" + strIP + "/?action=avstream";
		dataHttpInterface.reconnection(strUrl);
		// Re-enables the connection timer flag that onStop cleared.
		dataHttpInterface.bisConnectedTimeRun  = true;
		
		// After a normal onStop llTop is null, so this branch is skipped and the bar is rebuilt
		// below with the full title.
		if (llTop != null && llTop.getVisibility() == View.VISIBLE) {
			TextView tvIP = ((TextView)llTop.findViewById(R.id.top_float_tv_title));
			tvIP.setText(strIP);
		}
		
		// Rebuild whichever panels onStop removed; recreating all three unconditionally would
		// stack duplicates over the stream.
		if(llTop == null){
			onCreateFloatTopLayout();
		}
		
		if(llBottom == null) {
			onCreateFloatBottomLayout(float_button_layout);
		}
		
		if(llMoterOperation == null) {
			onCreateFloatMoterOperationLayout();
		}
    }

	@Override
    protected void onResume() {
		if(Debug) Log.w(TAG, "onResume()");
		super.onResume();
    }

	@Override
    protected void onPause() {
		if(Debug) Log.w(TAG, "onPause()");
		super.onPause();
    }

	@Override
    protected void onStop() {
		Log.w(TAG, "onStop()");
		super.onStop();

		// The stream is closed on every stop; onRestart reopens it.
		dataHttpInterface.onDisconnection();
		dataHttpInterface.bisConnectedTimeRun = false;
		// Only the top and bottom bars are removed; the motor and record-time panels stay
		// attached.
		if (llTop != null) {
			llTop.setVisibility(View.GONE);
			((ViewGroup)llTop.getParent()).removeView(llTop);
			llTop = null;
		}

		if(llBottom != null) {
			llBottom.setVisibility(View.GONE);
			((ViewGroup)llBottom.getParent()).removeView(llBottom);
			llBottom = null;
		}
		System.gc();
    }

	@Override
    protected void onDestroy() {
		Log.w(TAG, "onDestroy()");
		super.onDestroy();
		// onDisconnection also runs in onStop, so by now the stream is normally closed already.
		dataHttpInterface.onDisconnection();
		cameraView.onFinishedThread();
		wifiLock.release();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Only a single-pointer press toggles the bars; the return value claims the press so the
		// rest of the gesture comes here too.
		if(action == MotionEvent.ACTION_DOWN) {

			if(event.getPointerCount() != 1) {
				return false;
			}

			// Dismisses the sound and light panels before toggling the bars.
			if(llSound != null) {
				llSound.setVisibility(View.INVISIBLE);
				llSound = null;
				System.gc();
			}

			if(llLight != null) {
				llLight.setVisibility(View.INVISIBLE);
				llLight = null;
				System.gc();
			}

			// If either bar is gone, both are rebuilt; otherwise a visible bar means both are
			// removed.
			if (llTop == null || llBottom == null) {
				setFloatHide(false);
			} else {
				setFloatHide((llTop.getVisibility()==View.VISIBLE || llBottom.getVisibility()==View.VISIBLE)? true: false);
			}
			return true;
		}

		return false;
	}

	private void checkCamOption()
	{
		// Reset on every call so that a changed camera reply takes effect.
		float_button_layout = 0;
		String camOption = getCamOption();

		// A first character of '0' selects the layout without the LED button; any other character
		// or an empty reply keeps the full bar.
		if (!camOption.equals(""))
		{
			char[] Option = camOption.toCharArray();

			Log.d(TAG ,"+++++++ = " +Option[0]);

			if (Option[0] == '0'){
				float_button_layout = FLOAT_WINDOW_BOTTOM_NOLED; // set button layout
			}
		}			
	}


	public String getCamOption()
	{
		String sResult = "";
		// Blocking request to the stored address with 500 ms connect and read timeouts; any
		// network error gives the empty result.
		String ip = ReadSharedPreferencesIP();

		if (ip != null && !ip.equals("")){
			String cmdGetCamOption = String.format("http://%s/?action=GetCAMOPTION",ip);
			int len = 0;
			byte[] buf = new byte[50];
			String strName;
			HttpURLConnection ucon = null;

			try {
				ucon = 
						(HttpURLConnection)new URL(cmdGetCamOption).openConnection();

				ucon.setConnectTimeout(500);
				ucon.setRequestMethod("POST");
				ucon.setReadTimeout(500);
				ucon.setDoOutput(true);

				InputStream is = ucon.getInputStream();
				// A single read into the 50-byte buffer; any longer reply is cut off.
				len = is.read(buf);
				if (len != -1) {
					strName = new String(buf);
					// Text after the first '=' is used, and trim also strips the zero bytes
					// padding the buffer: a reply "x=0" gives "0". Without '=', indexOf gives -1
					// and the whole text is kept.
					int n = strName.indexOf('=');
					sResult = strName.substring(n + 1).trim();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (ucon != null)
					ucon.disconnect();
			}
		}
		return sResult;	
	}


	/**
	 * May report a lost connection while recording, from the stream's threads. The stop and its
	 * toast run through mainHandler so the recorder, buttons and toast are handled on the main
	 * thread.
	 */
	public void setHttpConnectStatus(boolean bConnected) {
		this.bConnected = bConnected;
		
		// Stop recording when the connection is lost
		if(!bConnected && cameraView.wfPlayer.getRecoderStatus()) {
			mainHandler.post(rRecordStop);
		}
	}

	public boolean getHttpConnectStatus() {
		return bConnected;
	}

	public LinearLayout onCreateLayout(int res, int w, int h, int gravity, Rect rtMargin) {
		// Inflated without a parent, so the params built here alone decide size and placement. The
		// Rect only carries four margins, and addContentView stacks each new panel above the
		// earlier ones.
		LinearLayout ll = (LinearLayout)LayoutInflater.from(this).inflate(res, null);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				w, h);
		params.gravity = gravity;
		params.bottomMargin = rtMargin.bottom;
		params.topMargin = rtMargin.top;
		params.leftMargin = rtMargin.left;
		params.rightMargin = rtMargin.right;
		addContentView(ll, params);

		return ll;
	}

	public void onCreateFloatMoterOperationLayout() {
		Display dp = getWindowManager().getDefaultDisplay();
		int width = dp.getWidth();
		// Full width, two thirds of the screen high, with a top margin of one sixth: a
		// 960-pixel-high screen gives height 640 and margin 160.
		int height = dp.getHeight() * 320 / DEFAULT_DISPLAY_HEIGHT;

		llMoterOperation = onCreateLayout(
				R.layout.motercontrol, width, height, Gravity.LEFT|Gravity.TOP, 
				new Rect(0, dp.getHeight() * 80 / DEFAULT_DISPLAY_HEIGHT, 0, 0));

		
		MyView  = llMoterOperation.findViewById(R.id.motercontrolview);
		// onDown returns false, so the detector does not claim ACTION_DOWN; being long-clickable
		// makes the view's own onTouchEvent claim it, so later moves still reach onTouch and a
		// fling can be detected.
		MyView.setLongClickable(true);
		MyView.setOnTouchListener(this);


	}

	public void onCreateFloatTopLayout() {
		TextView tvIP;
		String strIP;

		Display dp = getWindowManager().getDefaultDisplay();
		// Full width and 40/480 of the screen height, pinned top-left.
		int height = dp.getHeight() * FLOAT_WINDOW_HEIGHT / DEFAULT_DISPLAY_HEIGHT;

		llTop = onCreateLayout(
				R.layout.float_top_window, 
				dp.getWidth(), 
				height, 
				Gravity.LEFT | Gravity.TOP, 
				new Rect(0, 0, 0, 0));

		btnPower = ((Button)llTop.findViewById(R.id.top_float_button_left));		

		tvIP = ((TextView)llTop.findViewById(R.id.top_float_tv_title));

		strIP = ReadSharedPreferencesIP();
		// Shows a fallback address when none is stored.
		if(strIP == null || strIP == "") {
			strIP = "0.0.0.1";
		}
		tvIP.setText(getResources().getString(R.string.ver_show)+"_"+strIP);
		btnPower.setOnClickListener(this);

		// The name lookup is posted rather than called, so this method returns before that
		// blocking request runs.
		mainHandler.post(rSetCameraName);	

	}

	
	public String getCameraName(){	
		
		String sResult = "";
		String ip = ReadSharedPreferencesIP();

		if (ip != null && !ip.equals("")) {
			// Same request pattern as getCamOption but with a 20-byte buffer; a read of zero or
			// fewer bytes gives the empty result.
			String cmdGetNameOfCam = String.format("http://%s/?action=getnameofcam",ip);
			int len = 0;
			byte[] buf = new byte[20];
			String strName;
			HttpURLConnection ucon = null;

			try {
				ucon = 
						(HttpURLConnection)new URL(cmdGetNameOfCam).openConnection();

				ucon.setConnectTimeout(500);
				ucon.setRequestMethod("POST");
				ucon.setReadTimeout(500);
				ucon.setDoOutput(true);

				InputStream is = ucon.getInputStream();
				if(is != null) {
					len = is.read(buf);
				}
				if(len <= 0)	return "";

				strName = new String(buf);
				int n = strName.indexOf('=');
				// '=' is stripped only when it is after the first character; otherwise the raw
				// text becomes the name.
				if(n > 0) {
					strName = strName.substring(n + 1);
				}	
				sResult = strName;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (ucon != null)
					ucon.disconnect();
			}
		}
		return sResult;
	}
	
	
	/***
	 * Get ipAddress of WIFI
	 */

	public String getLocalIpAddress(){
		String ip = null; 
		WifiManager wifiManager =(WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Returns null when Wi-Fi is off or has no address yet. onCreate then relies on the stored
		// address alone.
		if (!wifiManager.isWifiEnabled()){
			ip = null;
		}else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// An address of 0 means Wi-Fi is on but not yet assigned one.
			ip = (ipAddress == 0) ? null : intToIp(ipAddress);
			Log.w(TAG, "getLocalIpAddress(), ip: " + ip);
		}

		return ip; 
	}

	/**
	 * The int holds the first octet in its low byte, so bytes go out low to high: 0x04030201
	 * yields octets 1, 2, 3, 4 in that order. Masking with 0xFF also drops the sign bits of the
	 * arithmetic shift.
	 */
	private String intToIp(int i) { 
		return ( i & 0xFF)+ "." + 
				((i >> 8 ) & 0xFF) + "." + 
				((i >> 16 ) & 0xFF) + "." + 
				( i >> 24 & 0xFF) ;
	}

	/**
	 * Get the status of the lights
	 * @return
	 */
	public boolean getLedLightStatus() {
		boolean isOn = false;
		byte[] buf = new byte[20];
		// With no stored address the light is reported as off without any request.
		String ip = ReadSharedPreferencesIP();
		if(ip == null || ip.equals("")) {
			return isOn;
		}

		String cmdGetLedStatus = String.format("http://%s/?action=command&command=Get_LEDStatus", ip);
		String strStatus;
		Log.d(TAG, "getLedLightStatus(), ip = "+ip);
		HttpURLConnection ucon = null;
		try {
			ucon = (HttpURLConnection)new URL(cmdGetLedStatus).openConnection();
			// Connect and read timeouts of 100 and 300 ms bound how long the calling thread
			// blocks.
			ucon.setConnectTimeout(100);
			ucon.setReadTimeout(300);
			ucon.connect();
			InputStream is = ucon.getInputStream();
			is.read(buf);
			strStatus = new String(buf);
			
			int nValue = 0;
			int nIndex;
			String strSub;
			
			// The number after the last ':' is the state, and trim removes the buffer's zero
			// padding; nonzero means on. A missing ':' or an unparsable value leaves the result
			// false.
			nIndex = strStatus.lastIndexOf(':');
			if(nIndex >= 0) {
				strSub = strStatus.substring(nIndex+1).trim();
				if(!strSub.equals("")) {
					nValue = Integer.parseInt(strSub);
					if(nValue != 0) {
						isOn = true;
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, e.toString());
		} finally {
			if (ucon != null)
				ucon.disconnect();
		}
		return isOn;
	}

	/**
	 * @param isOpen: set status for the light
	 */
	public void setLedLightStatus(boolean isOpen) {
		// Does nothing while the bar is missing, has no LED button, or is invisible; a bar removed
		// with GONE is already null here.
		if (llBottom == null || btnLED == null || llBottom.getVisibility() == View.INVISIBLE){
			return;
		}
		if (isOpen == true){
			btnLED.setImageResource(R.drawable.bottom_float_ledlight_1);
		} else {
			btnLED.setImageResource(R.drawable.bottom_float_ledlight_0);
		}
	}

	/**
	 * Switch the light on or off
	 * @param isOpen: true to switch the light on
	 */
	public void setLedStatus(boolean isOpen) {
		/***
		 *http://192.168.11.1/?action=command&command=Set_LEDON
		 */
		final String strConnectEvent[] = {
				"Set_LEDON", 
				"Set_LEDOFF"
		};

		String ip = ReadSharedPreferencesIP();

		int nValue = 0;
		String strStatus;
		// The command is chosen from isOpen, but the icon and toast below follow the state in the
		// camera's reply.
		String cmdSetLedStatus = String.format("http://%s/?action=command&command=%s", ip, 
				(isOpen == true) ? strConnectEvent[0] : strConnectEvent[1]);
		InputStream is;
		try {
			HttpURLConnection ucon = 
					(HttpURLConnection)new URL(cmdSetLedStatus).openConnection();
			// No timeouts are set here, so a silent camera blocks the caller for the platform's
			// default time.
			ucon.connect();
			is = ucon.getInputStream();
			byte[] buf = new byte[20];

			is.read(buf);
			is.close();
			ucon.disconnect();

			strStatus = new String(buf);
			Log.d(TAG, "setLedStatus, " + strStatus);

			int nIndex;
			String strSub;

			nIndex = strStatus.lastIndexOf(':');
			// Without a ':' lastIndexOf returns -1 and the whole reply is parsed; a parse failure
			// skips both the icon update and the toast.
			strSub = strStatus.substring(nIndex+1).trim();
			nValue = Integer.parseInt(strSub);
			if(nValue == 0) {
				setLedLightStatus(false);
			} else {
				setLedLightStatus(true);
			}
			Toast.makeText(this, "LED " + (nValue == 0 ? "OFF" : "ON"), Toast.LENGTH_SHORT).show();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "setLedStatus, " + e.toString());
		}
	}
	
	
	/**
	 * set Moter Status
	 * @param Motorstatus: set command for Moter
	 */	
	public void setMoterStatus(int Motorstatus){
		/***
		 *http://192.168.11.1/?action=command&command=Set_MotorRight1Step
		 */
		final String strConnectEvent[] ={
				"Set_MotorLeft1Step",
				"Set_MotorRight1Step",
				"Set_MotorDown1Step",
				"Set_MotorUp1Step"
		};
		
		String strMotorstatus = null;
		
		// Any code outside the four constants leaves the name null, which String.format writes as
		// the text "null".
		switch(Motorstatus){
		case Set_MotorLeft1Step:
			strMotorstatus = strConnectEvent[0];
			break;
		case Set_MotorRight1Step:
			strMotorstatus = strConnectEvent[1];
			break;
		case Set_MotorUp1Step:
			strMotorstatus = strConnectEvent[3];
			break;
		case Set_MotorDown1Step:
			strMotorstatus = strConnectEvent[2];
			break;
		}
		
		Log.d(TAG ,"setMoterStatus, strMotorstatus: " + strMotorstatus);
		
		String ip = ReadSharedPreferencesIP();
		String strStatus;
		String cmdSetMotor = String.format("http://%s/?action=command&command=%s", ip, strMotorstatus);
		
		InputStream is;
		try {
			// No timeouts; the reply is only logged, so this can block the fling callback that
			// calls it.
			HttpURLConnection ucon = (HttpURLConnection)new URL(cmdSetMotor).openConnection();
			ucon.connect();
			is = ucon.getInputStream();
			byte[] buf = new byte[20];

			is.read(buf);
			is.close();
			ucon.disconnect();

			strStatus = new String(buf);
			Log.d(TAG, "setMoterStatus, strStatus: " + strStatus);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}	
	

	public void onCreateFloatRecordTimeLayout() {
		Display dp = getWindowManager().getDefaultDisplay();

		// Setting record time box parameter
		int iWidth = (dp.getWidth() * 120 / 320);
		int iHeight = (dp.getHeight() * 40 / DEFAULT_DISPLAY_HEIGHT);

		// The panel is reused, with its last text, on every later recording.
		if(llRecordTime == null) {
			llRecordTime = onCreateLayout(R.layout.float_record_time, iWidth, iHeight, 
					Gravity.LEFT | Gravity.TOP, 
					new Rect(dp.getWidth() * 10 / 320, dp.getHeight() * 50 / DEFAULT_DISPLAY_HEIGHT, 0, 0));
			tvRecordTime = ((TextView)llRecordTime.findViewById(R.id.record_time_disp));
			tvRecordTime.setText("00:00");
		} else {
			llRecordTime.setVisibility(View.VISIBLE);
		}
		// setting record timer treat
		if(tmRecordTimer == null) {
			tmRecordTimer = new Timer();
		}
		// Fixed-delay ticks start after one second; each increment runs on the timer thread and
		// posts the display update.
		tmRecordTimer.schedule(new TimerTask() {
			public void run() {
				nTimeCount++;
				mainHandler.post(updateRecordTime);
			}
		}, 1000, 1000);

		// Reset the elapsed record time
		nTimeCount = 0;
		mainHandler.post(updateRecordTime);
	}

	public void onDestoryFloatRecordTimeLayout() {
		// Stop the record timer and hide the time box
		if(tmRecordTimer != null) {
			// cancel stops future ticks and purge drops the cancelled task.
			tmRecordTimer.cancel();
			tmRecordTimer.purge();
			tmRecordTimer = null;
		}
		// Hidden, not removed, so the next recording reuses it; it must already exist, so this
		// only follows onCreateFloatRecordTimeLayout.
		llRecordTime.setVisibility(View.INVISIBLE);
	}

	public void onCreateFloatBottomLayout(int floatbuttonlayout) {
		Display dp = getWindowManager().getDefaultDisplay();
		// Seven eighths of the screen width and 40/480 of the height, centred at the bottom.
		int width = dp.getWidth() * 280 / 320;
		int height = dp.getHeight() * FLOAT_WINDOW_HEIGHT / DEFAULT_DISPLAY_HEIGHT;

		// The layout follows the field float_button_layout; the argument does not affect the
		// choice.
		switch(float_button_layout) {
		case 0:											
			llBottom = onCreateLayout(R.layout.float_bottom_window, width, height, 
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 
					new Rect(0, 0, 0, 0));
			break;
		case FLOAT_WINDOW_BOTTOM_SETTING_NO:
			llBottom = onCreateLayout(R.layout.float_bottom_window_nosettting, width, height, 
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 
					new Rect(0, 0, 0, 0));
			break;
		case FLOAT_WINDOW_BOTTOM_NOLED:
			llBottom = onCreateLayout(R.layout.float_botton_window_noled, width, height, 
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 
					new Rect(0, 0, 0, 0));	
			break;
		}

		btnRecord = (ImageButton)llBottom.findViewById(R.id.bottom_float_record);
		btnCamera = (ImageButton)llBottom.findViewById(R.id.bottom_float_camera);
		// The LED and settings buttons are looked up and wired only when the chosen layout has
		// them.
		if(float_button_layout != FLOAT_WINDOW_BOTTOM_NOLED) {
			btnLED = (ImageButton)llBottom.findViewById(R.id.bottom_float_ledlight);
		}
		btnVideo = (ImageButton)llBottom.findViewById(R.id.bottom_float_video);
		if (float_button_layout != FLOAT_WINDOW_BOTTOM_SETTING_NO){
			btnSetting = (ImageButton)llBottom.findViewById(R.id.bottom_float_setting);
		}

		btnRecord.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		if(float_button_layout != FLOAT_WINDOW_BOTTOM_NOLED){
			btnLED.setOnClickListener(this);		
		}

		btnVideo.setOnClickListener(this);
		if (float_button_layout != FLOAT_WINDOW_BOTTOM_SETTING_NO){
			btnSetting.setOnClickListener(this);
		}

		if(float_button_layout != FLOAT_WINDOW_BOTTOM_NOLED) {
			// Posted so the blocking LED query runs after the bar is attached.
			mainHandler.post(rLedLight);
		}

		mainHandler.post(rRecode);
	}

	public int valueToBitLen(int value) {
		return value;
	}

	/**
	 * @param 
	 * hide == true, hide float window; hide == false, show float window.
	 */
	public void setFloatHide(boolean hide) {

		// Hiding detaches both bars and drops their references, so showing again builds new ones
		// instead of reusing them.
		if ( hide == true ) {
			if (llTop != null){
				llTop.setVisibility(View.GONE);
				((ViewGroup)llTop.getParent()).removeView(llTop);
				llTop = null;
			}

			if (llBottom != null){
				llBottom.setVisibility(View.GONE);
				((ViewGroup)llBottom.getParent()).removeView(llBottom);
				llBottom = null; 
			}
		} else {
			// Showing builds new bars without removing any existing ones, so callers reach here
			// only once the bars are gone.
			onCreateFloatTopLayout();
			onCreateFloatBottomLayout(float_button_layout);
		}
		System.gc();
	}

	/** Adjust the layout to position after changing direction **/
	public void onOrientationReloadFloat() {
		// Only visible bars are rebuilt, picking up the new display size; hidden or removed bars
		// stay as they are.
		if (llTop != null && llTop.getVisibility() == View.VISIBLE) {
			llTop.setVisibility(View.GONE);
			((ViewGroup)llTop.getParent()).removeView(llTop);
			llTop = null; 
			onCreateFloatTopLayout();
		}
		if (llBottom != null && llBottom.getVisibility() == View.VISIBLE) {
			llBottom.setVisibility(View.GONE);
			((ViewGroup)llBottom.getParent()).removeView(llBottom);
			llBottom = null; 
			onCreateFloatBottomLayout(float_button_layout);
		}
		System.gc();
	}

	/** Modified the position after you change direction **/
	public void processLayout() {
		if(cameraView!=null) {
			cameraView.updateViewDispPos();
		}
		onOrientationReloadFloat();
	}

	/** screen orientation change and hide/show float window **/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only for changes the activity declares it handles; for other changes
		// it recreates the activity instead.
		processLayout();
	}

	public void onClick(View v) {
		Toast toast = null;
		String strStatus;
		boolean bHasToast = false;
		
		if(Debug) Log.d(TAG, "Connect status : " + bConnected);

		// An exact class check: plain Buttons are only matched against the power button, and every
		// other view is cast to ImageButton.
		if(v.getClass() == android.widget.Button.class) {
			Button btnTmp = (Button)v;
			if(btnTmp == btnPower) {
				// The connection timer is paused while the dialog is open; "Later" turns it back
				// on.
				dataHttpInterface.bisConnectedTimeRun  = false;
				onPowerDialog();
			}
		} else {
			ImageButton ibTmp = (ImageButton)v;
			if(ibTmp == btnRecord) {
				if(!bConnected) {
					if(bHasToast==true) {
						toast.cancel();
					}
					Toast.makeText(this, "尚未連線至攝影機, 請退出重新連線", Toast.LENGTH_SHORT).show();
					return;
				}
				if(!cameraView.wfPlayer.getRecoderStatus()) {
					// If the recorder refuses to start, no timer, flag, icon or toast changes.
					if(!cameraView.wfPlayer.onStartRecode()) {
						return;
					}
					onCreateFloatRecordTimeLayout();
					bIsRecodering = true;
				} else {
					cameraView.wfPlayer.onStopRecoder();
					onDestoryFloatRecordTimeLayout();
					bIsRecodering = false;
				}
				if(btnRecord!=null) {
					btnRecord.setImageResource(cameraView.wfPlayer.getRecoderStatus()? R.drawable.bottom_float_record_1 : R.drawable.bottom_float_record_0);
				}
				strStatus = cameraView.wfPlayer.getRecoderStatus()? "Start Record" : "Stop Record";
				Toast.makeText(this, strStatus, Toast.LENGTH_SHORT).show();
			}

			if(ibTmp == btnCamera) {
				if(!bConnected) {
					if(bHasToast==true) {
						toast.cancel();
					}
					Toast.makeText(this, "尚未連線至攝影機, 請退出重新連線", Toast.LENGTH_SHORT).show();
					return;
				}
				if(cameraView.wfPlayer.getRecoderStatus()) {
					// Camera: can't take picture while recording
					return;
				}
				cameraView.wfPlayer.onCamera();
			}

			if(float_button_layout != FLOAT_WINDOW_BOTTOM_NOLED) {
				if(ibTmp == btnLED) {
					if(!bConnected) {
						if(bHasToast==true) {
							toast.cancel();
						}
						Toast.makeText(this, "尚未連線至攝影機, 請退出重新連線", Toast.LENGTH_SHORT).show();
						return;
					}
					// Toggles by first asking the camera for its current state and then sending
					// the opposite, two blocking requests on this thread.
					boolean bTmp = getLedLightStatus();
					Log.d(TAG, "isOpen =" + bTmp);
					if(bTmp) {
						setLedStatus(false);
					} else {
						setLedStatus(true);
					}
				}
			}

			if(float_button_layout != FLOAT_WINDOW_BOTTOM_SETTING_NO) {
				if(ibTmp == btnSetting) {
					if(!bConnected) {
						if(bHasToast==true) {
							toast.cancel();
						}
						Toast.makeText(this, "尚未連線至攝影機, 請退出重新連線", Toast.LENGTH_SHORT).show();
						return;
					}
					// An active recording is stopped before the settings screen opens.
					if(bIsRecodering) {
						// close record
						cameraView.wfPlayer.onStopRecoder();
						onDestoryFloatRecordTimeLayout();
						if(btnRecord!=null) {
							btnRecord.setImageResource(cameraView.wfPlayer.getRecoderStatus() ? R.drawable.bottom_float_record_1 : R.drawable.bottom_float_record_0);
						}
						strStatus = cameraView.wfPlayer.getRecoderStatus()? "Start Record" : "Stop Record"; 
						Toast.makeText(this, strStatus, Toast.LENGTH_SHORT).show();

						bIsRecodering = false;
					}
					Intent intent = new Intent();
					intent.setClass(this, WFNewSettingActivity.class);
					startActivity(intent);
				}
			}

			if(ibTmp == btnVideo) {
				// The video list opens only while not recording; no connection check is made.
				if(cameraView.wfPlayer.getRecoderStatus() == false) {
					Intent intent = new Intent();
					intent.setClass(this, WFVideoPlayListActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	private View MyView;

	public void onPowerDialog() {
		// "ShutDown" stops any recording, ends the view's thread, disconnects and finishes;
		// "Later" resumes the connection timer.
		new AlertDialog.Builder(this).setMessage("\n\nDo you want to close WIFI Camera?\n\n").
		setNegativeButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dataHttpInterface.bisConnectedTimeRun = true;
			}
		}).setPositiveButton("ShutDown", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (cameraView != null && cameraView.wfPlayer != null && cameraView.wfPlayer.wfRecoder != null && cameraView.wfPlayer.wfRecoder.getRecoderStatus()) {
					cameraView.wfPlayer.wfRecoder.onStopRecorde();
				}

				cameraView.onFinishedThread();
				dataHttpInterface.onDisconnection();
				
				finish();
			}
		}).show();
	}

	private AudioManager mAudioManager;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.w(TAG ,"keyCode: " + keyCode);
		// Volume keys change the music stream only while the sound panel is visible; they are
		// consumed there and never reach the default handling.
		if(llSound!=null && llSound.getVisibility()==View.VISIBLE) {
			mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			int nCurVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				nCurVolume++;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurVolume, 0);
				sbSound.setProgress(nCurVolume);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				nCurVolume--;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurVolume, 0);
				sbSound.setProgress(nCurVolume);
				return true;
			}
		}

		// Back opens the close dialog and pauses the connection timer. The dialog's choice closes
		// the screen, so the key does not reach the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

			dataHttpInterface.bisConnectedTimeRun  = false;
			onPowerDialog();
			return true;
		}

		// Flags the player and still passes the key on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_HOME ) {
			cameraView.wfPlayer.setIsHomePressed(true);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the motor panel goes through the detector, which calls the listener
		// methods below.
		return mDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A left fling needs over 30 px of leftward travel and |dy/dx| below 1, more horizontal
		// than vertical: (200,100) to (150,120) gives dx 50 and ratio -0.4, so left. A drag 40
		// left and 60 up fails the ratio at 1.5 and falls through to the up test, which 60 > 30
		// passes.
		if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && 
				(e1.getY() - e2.getY()) / (e1.getX() - e2.getX()) < 1 
				&& (e1.getY() - e2.getY()) / (e1.getX() - e2.getX()) > -1
				) {//向左滑
			// With no connection the gesture is left unhandled and no command is sent.
			if (bConnected == false) {
				return false;
			}
				
			else {
				setMoterStatus(Set_MotorLeft1Step);
				return true;
			}
								

		} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && 
				(e1.getY() - e2.getY()) / (e1.getX() - e2.getX()) < 1 
				&& (e1.getY() - e2.getY()) / (e1.getX() - e2.getX()) > -1
				) {//向右滑
			if (bConnected == false) 
				return false;
			else {
				setMoterStatus(Set_MotorRight1Step);
				return true;
			}
			
		} else if ((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE) {//向上滑
			if (bConnected == false) {
				return false;
			}
			else{
				setMoterStatus(Set_MotorUp1Step);
				return true;
			}
			
		} else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE) {//向下滑
			if (bConnected == false) 
				return false;
			else {
				setMoterStatus(Set_MotorDown1Step);
				return true;
			}
			
		} else {
			return false;
		}

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Claims scrolls so that the drag is not passed on elsewhere.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/** Reconnect to the camera **/
	public void reConnectFunc() {
		System.gc();

		Log.w(TAG, "reConnectFunc()");
		// Same reconnect path as onRestart: re-read the option and address, restart the player,
		// reopen the stream and turn the timer flag back on.
		dataHttpInterface.onDisconnection();
		dataHttpInterface.bisConnectedTimeRun  = false;

		// Restart the stream
		if (dataHttpInterface.bisConnectedTimeRun == false) {
			checkCamOption();
			cameraView = (WFDisplayView)this.findViewById(R.id.mysurfaceview);			
			cameraView.wfPlayer.onPlay();
			strIP = ReadSharedPreferencesIP();
			strUrl = "http://" + strIP + "/?action=avstream";
			dataHttpInterface.reconnection(strUrl);
			dataHttpInterface.bisConnectedTimeRun  = true;
		}	


	}

	public void onPowerDialog2() {
		// "Close wCam" leads to the shutdown confirmation, and "Re-Connect" to reConnectFunc.
		new AlertDialog.Builder(this)
  		.setMessage("\n\nChoose the action.\n\n")
  		.setPositiveButton("Close wCam", new DialogInterface.OnClickListener()
  		{
  			@Override
  			public void onClick(DialogInterface dialog, int which) 
  			{
  				onPowerDialog();
  			}
  		})
  		.setNeutralButton("Re-Connect", new DialogInterface.OnClickListener()
  		{
  			public void onClick(DialogInterface dialog, int which) 
  			{
  				reConnectFunc();
  			}
  		})

  		.show();
	}


	private String WFDisplayActivityUri;
	public void reStartActivity() {
		Log.w(TAG, "reStartActivity()");
		Intent intent = getIntent();
		try {
			// If the saved URI fails to parse, the current intent is used instead.
			intent = Intent.parseUri(WFDisplayActivityUri, 0);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}		
		// Finishes this instance, then starts a new one from the same intent.
		finish();
		startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single item with id 0, handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Change SSID");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case 0:
			// Reuses this activity's own intent with only its target class changed, so its extras
			// and data carry over.
			Intent intent = this.getIntent();
			intent.setClass(this, WFSSIDChangeActivity.class);
			this.startActivity(intent);
			break;
		default:	break;
		}
		return true;	
	}

	public void resetOnClick(View vReset) {

		resetDialog();
		// The connection timer stays paused until "No" turns it back on.
		dataHttpInterface.bisConnectedTimeRun  = false;
	}

	public void resetDialog() {
		new AlertDialog.Builder(this)
		.setMessage("\n\nReset linking SSID & Password?\n\n")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id){
				// The link settings and the camera address go into the same preferences file that
				// the address reader uses.
				WriteSharedPreferencesIP("LinkSSID", "wifi-cam-p2p");	
				WriteSharedPreferencesIP("LinkPwd", "");
				WriteSharedPreferencesIP("192.168.11.1");

				showAlertDialog("Please re-Start APP.");
			  }
		})
		.setNeutralButton("No", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dataHttpInterface.bisConnectedTimeRun  = true;
			}
		})
		.show();
	}
	/**
	 * Same file as the one-argument writer, but with a caller-chosen key.
	 */
	public void WriteSharedPreferencesIP(String strKey, String strContent) {
		SharedPreferences user = getSharedPreferences("user_info", MODE_PRIVATE);
		SharedPreferences.Editor editor =user.edit();
		editor.putString(strKey, strContent);
		editor.commit();
	}

	public void restartAPP(){
		Intent intent = new Intent(getApplicationContext(), WFCameraActivity.class);
		// CLEAR_TOP brings an existing instance of that activity forward and closes the activities
		// above it; this one then finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
		finish();
	}

	public void showAlertDialog(String hintContent) {
		new AlertDialog.Builder(this)
		.setMessage("\n\n"+hintContent+"\n\n")
		.setCancelable(false)
		.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				// The home screen is launched first, then recording, the view's thread and the
				// stream are stopped before finishing.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				if (cameraView != null && cameraView.wfPlayer != null && cameraView.wfPlayer.wfRecoder != null && cameraView.wfPlayer.wfRecoder.getRecoderStatus()) {
					cameraView.wfPlayer.wfRecoder.onStopRecorde();
				}
				
				cameraView.onFinishedThread();
				dataHttpInterface.onDisconnection();
				
				finish();
			}
		})
		.show();
	}

	/************************** Start for wifi double check **********************/
	public void CloseWifi(){

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Turns Wi-Fi off only if it is on and then blocks the calling thread for a second; an
		// interrupt just ends the wait early.
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}/************ End for wifi double check **************/
	
	public void showShapShotMsg(){

		Toast.makeText(this,"RobinRobin  is saved!",Toast.LENGTH_LONG).show();
	}
}
