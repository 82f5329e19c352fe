/*
 * Lets the user pick one camera level on a seek bar and, when the top bar's right button is
 * pressed, sends it to the camera as an HTTP POST and closes with RESULT_OK. nValueKey picks both
 * the title from TITLES and the bar's range. getLevel turns the bar position into the value sent,
 * and both the label and the request use it. onCreate must find tvLevel before its own call to
 * onProgressChanged fills the label.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets one of the camera's levels, chosen by "valueKey" (WFNewSettingActivity's FREQUENCY,
 * LIGHTNESS, SHARPNESS or VOLUME). The frequency is 50 Hz or 60 Hz, the others 0 to 10.
 */
public class WFLevelSettingActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "WFLevelSettingActivity";
	/**
	 * Indexed by valueKey directly, so entry 0 only fills the gap and a key above 4 throws in
	 * onCreate.
	 */
	private static final String[] TITLES = { "", "Frequency", "Brightness", "Contrast", "Sounds" };
	static final int MAX_LEVEL = 10;

	private int nValueKey;
	private SeekBar sbLevel;
	private TextView tvLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_setting);
		// getExtras() returns null for an intent without extras, so the screen must be started
		// with "valueKey".
		nValueKey = getIntent().getExtras().getInt("valueKey");

		Display dp = getWindowManager().getDefaultDisplay();
		LinearLayout llTop = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.setting_top_window, null);
		// The top bar is 40/480 of the screen height, e.g. 100 px on a 1200 px display, laid over
		// the content at the top left.
		addContentView(llTop, new FrameLayout.LayoutParams(dp.getWidth(), dp.getHeight() * 40 / 480, Gravity.LEFT | Gravity.TOP));
		((TextView) llTop.findViewById(R.id.setting_title)).setText(TITLES[nValueKey]);
		((Button) llTop.findViewById(R.id.setting_button_right)).setOnClickListener(this);

		tvLevel = (TextView) findViewById(R.id.level_value);
		sbLevel = (SeekBar) findViewById(R.id.level_seekbar);
		// The frequency bar has two positions, 0 and 1, which getLevel maps to 50 and 60 Hz; other
		// bars run 0 to 10.
		sbLevel.setMax(nValueKey == WFNewSettingActivity.FREQUENCY ? 1 : MAX_LEVEL);
		// Starts in the middle: 1 / 2 = 0, so 50 Hz, for the frequency, and 10 / 2 = 5 for the
		// others.
		sbLevel.setProgress(sbLevel.getMax() / 2);
		sbLevel.setOnSeekBarChangeListener(this);
		// The listener is only registered after setProgress, so this call fills the label for the
		// starting position.
		onProgressChanged(sbLevel, sbLevel.getProgress(), false);
	}

	/** The level sent: 50 or 60 for the frequency, else the bar's position. */
	public int getLevel() {
		return nValueKey == WFNewSettingActivity.FREQUENCY ? 50 + 10 * sbLevel.getProgress() : sbLevel.getProgress();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores the progress argument and reads the bar again through getLevel; only the
		// frequency gets the " Hz" suffix.
		tvLevel.setText(nValueKey == WFNewSettingActivity.FREQUENCY ? getLevel() + " Hz" : String.valueOf(getLevel()));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void onClick(View v) {
		String strIP = getSharedPreferences("user_info", MODE_PRIVATE).getString("IPADDRESS", "");
		// Type is the raw valueKey and Level the value from getLevel, e.g. Level=5 for a level bar
		// left in the middle.
		String strUrl = String.format("http://%s/?action=LevelSetting&Type=%d&Level=%d&", strIP, nValueKey, getLevel());
		Log.d(TAG, strUrl);
		try {
			HttpURLConnection con = (HttpURLConnection) (new URL(strUrl)).openConnection();
			con.setConnectTimeout(500);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.connect();
			InputStream is = con.getInputStream();
			// Only one read of at most 100 bytes is taken, for the log; the rest of the reply is
			// left unread.
			byte[] buf = new byte[100];
			is.read(buf);
			Log.d(TAG, new String(buf));
			is.close();
			con.disconnect();
		} catch (IOException e) {
			Log.d(TAG, e.toString());
		}
		// Reached whether or not the request worked, since the IOException is only logged above.
		setResult(RESULT_OK);
		finish();
	}
}
