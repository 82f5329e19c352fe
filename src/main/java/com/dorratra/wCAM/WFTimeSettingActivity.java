/*
 * Lets the user pick a date and time, sends them over HTTP to the address stored in shared
 * preferences, then closes. onCreate seeds mYear through mMinute from the current calendar, shows
 * them in two text fields and initialises the pickers with them. The picker callbacks overwrite
 * those fields and refresh the text. A button in a top bar, added over the content by
 * onCreateLayout, triggers onClick, which packs the fields into a digit string for setTime. On a
 * configuration change a visible bar is hidden and built again at the new display size.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class WFTimeSettingActivity extends Activity  implements View.OnClickListener,
DatePicker.OnDateChangedListener,TimePicker.OnTimeChangedListener
{
	private static final String TAG = "WFTimeSettingActivity";
	private DatePicker dp;
	private TimePicker tp;
	private EditText etDate;
	private EditText etTime;
	
	private int mYear;
	/**
	 * Zero-based, as Calendar and DatePicker give it; each display and the sent string add one.
	 */
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	private LinearLayout llTop;
	private Button btnOK;
	private TextView tvTitle;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_setting);
        onCreateFloatTopLayout();
        etDate = (EditText) findViewById(R.id.etDate);
        etTime = (EditText) findViewById(R.id.etTime);
        flushDate(mYear, mMonth + 1, mDay);
        flushTime(mHour, mMinute);
        dp = (DatePicker) findViewById(R.id.dPicker);
        // Passing this registers onDateChanged as the date listener.
        dp.init(mYear, mMonth, mDay, this);
        tp = (TimePicker) findViewById(R.id.tPicker);
        tp.setIs24HourView(true);
        tp.setOnTimeChangedListener(this);
        tp.setCurrentHour(mHour);
        tp.setCurrentMinute(mMinute);
    }

	public void onClick(View v) 
	{
		String strYear = String.valueOf(mYear);
		String strMonth = String.valueOf((mMonth + 1));
		String strHour = String.valueOf(mHour);
		String strDay = String.valueOf(mDay);
		String strMinute = String.valueOf(mMinute);
		String str;
		
		// Month, day, hour and minute are zero-padded to two digits; for example month index 2 and
		// hour 7 become "03" and "07".
		if( (mMonth + 1) < 10 )
		{
			strMonth = "0" + strMonth;
		}
		if( mDay < 10 )
		{
			strDay = "0" + strDay;
		}
		if( mHour < 10 )
		{
			strHour = "0" + strHour;
		}		
		if( mMinute < 10 )
		{
			strMinute = "0" + strMinute;
		}		
		// With a four-digit year this gives twelve digits, year first and minute last; the year is
		// not padded.
		str = strYear + strMonth + strDay + strHour + strMinute;
		setTime(str);
		// finish runs right after the blocking request; setTime has told of a failure.
		finish();
	}
	
	public void flushDate(int year, int monthOfYear, int dayOfMonth)
	{
		etDate.setText("The date enter is " + dayOfMonth + " / " + monthOfYear
				+ " / " + year + "  ");
	}

	public void flushTime(int hourOfDay, int minute)
	{
		etTime.setText("The time enter is " + hourOfDay + " : " + minute + "  ");
	}

	public void setTime(String time) 
	{
		String strShareIP = ReadSharedPreferences();
		// The time is plain digits, so it is inserted without URL encoding.
		String strUrl = String.format("http://%s/?action=TimeSetting&Time=%s&", strShareIP, time );
		Log.d(TAG, strUrl);
		boolean bSet = false;
		HttpURLConnection con = null;
		try
		{
     		con = (HttpURLConnection)(new URL(strUrl)).openConnection();
     		con.setConnectTimeout(500);
     		con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.connect();
            
            InputStream is= con.getInputStream();
        	byte[] buf = new byte[100];
        	// The reply is only logged; bSet becomes true whenever the read finishes without an
        	// exception, whatever the reply says.
        	is.read(buf);
        	String strSetup = new String(buf) ;
        	Log.d(TAG, strSetup);
        	is.close();
            bSet = true;
		}
        catch (MalformedURLException e1)
        {
			e1.printStackTrace();
		} 
        catch (IOException e1)
        {
        	e1.printStackTrace();
        	Log.d(TAG, e1.toString());
		} 
        catch (Exception e1) 
        {
			e1.printStackTrace();
		} 
		finally
		{
			if (con != null)
				con.disconnect();
		}
		// A single toast covers every exception path, since each one leaves bSet false.
		if (!bSet)
		{
			Toast.makeText(this, "Set time failed!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Inflates res and adds it on top of the existing content, sized w by h with the given gravity
	 * and the Rect's four sides as margins.
	 */
	public LinearLayout onCreateLayout(int res, final int w, final int h, final int gravity, Rect rtMargin)
	{
		LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(res, null);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.gravity = gravity;
		params.bottomMargin = rtMargin.bottom;
		params.topMargin = rtMargin.top;
		params.leftMargin = rtMargin.left;
		params.rightMargin = rtMargin.right;
		this.addContentView(ll, params);
		return ll;
	}
		public void onCreateFloatTopLayout()
		{
			Display dplay = getWindowManager().getDefaultDisplay();
			final int width = dplay.getWidth();
			// The bar's height scales as 40/480 of the display height; for example a 960 px tall
			// display gives 80 px.
			final int top_height = (dplay.getHeight()*40)/480;
			Rect rt;

			
			rt = new Rect(0, 0, 0, 0);
			llTop = onCreateLayout(R.layout.setting_top_window, width, top_height, Gravity.LEFT | Gravity.TOP, rt); 

			btnOK = (Button) llTop.findViewById(R.id.setting_button_right);
			tvTitle = (TextView) llTop.findViewById(R.id.setting_title);
			tvTitle.setText("Date & Time");			
			
			btnOK.setOnClickListener(this);

		}	
	public String ReadSharedPreferences()
	{
		SharedPreferences UserPrefs = this.getSharedPreferences("user_info",Context.MODE_PRIVATE);
		// Returns empty text when no address is saved; no default is substituted here.
		String strName = UserPrefs.getString("IPADDRESS", "");
		return strName;
	}

	public void WriteSharedPreferences(String strIPAddress)
	{
		SharedPreferences user = this.getSharedPreferences("user_info",Context.MODE_PRIVATE);
		user.edit().putString("IPADDRESS", strIPAddress).commit();
	}
	//////// the following switch vertical/horizontal delete float window
	public void onOrientationReloadFloat()
	{
		// The old bar is only hidden and stays attached; a new one is added at the current display
		// size.
		if( (llTop != null ) && (llTop.getVisibility() == View.VISIBLE))
		{
			llTop.setVisibility(View.GONE);
			llTop = null;	
			//create again
			onCreateFloatTopLayout();
		}	
			
	}

	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilds the bar so its width and height follow the new display dimensions.
		onOrientationReloadFloat();
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
	{
		// time enter is  hourOfDay : minute 
		mHour = hourOfDay;
		mMinute = minute;
		flushTime(mHour, mMinute);
	}

	public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
	{
		// date enter is dayOfMonth / monthOfYear / year
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		flushDate(mYear, mMonth + 1, mDay);
	}
}
