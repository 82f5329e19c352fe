/*
 * Shows a fixed list of six setting names and, when one is tapped, opens the matching setting
 * screen with the item's index passed in the "valueKey" extra. The tapped position is compared
 * directly against the DATETIME..CAMERANAME constants, so the order of `list` and the constant
 * values must agree. A top bar from setting_top_window is laid over the content, with its height
 * scaled from the screen height. The bar is rebuilt when the configuration changes, and its right
 * button finishes the activity.
 */
package com.dorratra.wCAM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class WFNewSettingActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "WFNewSettingActivity";
	
	/**
	 * Each constant equals the position of its entry in `list` and is what onItemClick switches
	 * on. If one side is reordered without the other, tapping an item opens the wrong screen or
	 * sends the wrong valueKey.
	 */
	static final int DATETIME = 0;
	static final int FREQUENCY = 1;
	static final int LIGHTNESS = 2;
	static final int SHARPNESS = 3;
	static final int VOLUME = 4;
	static final int CAMERANAME  = 5;
	private ListView mSettingListView;

	private LinearLayout llTop;
	private Button btnOK;
	private TextView tvTitle;
	
    public SDAdapter slAdapter;
	/**
	 * Rows appear in this order, so index 0 "Date & Time" maps to DATETIME and index 5 "Changing
	 * SSID & Password" maps to CAMERANAME. The display text and the constant names do not have to
	 * match, because only the position is used.
	 */
	public CharSequence[] list = { "Date & Time","Frequency", "Brightness","Contrast","Sounds", "Changing SSID & Password"};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settine_list);
		// The bar is added with addContentView after setContentView, so it sits on top of the list
		// layout instead of replacing it.
		onCreateFloatTopLayout();
		mSettingListView = (ListView) findViewById(R.id.listViewSetting);
	    slAdapter = new  SDAdapter(this,list);
		mSettingListView.setAdapter(slAdapter);

		  mSettingListView.setOnItemClickListener(mDeviceClickListener);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Adapter over a plain CharSequence array. The item ID is simply the position, and each row
	 * shows only the entry's text.
	 */
	public class SDAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public CharSequence[] mData = null;

	public SDAdapter(Context c, CharSequence[] data) {
		mData = data;
		mInflater = LayoutInflater.from(c);
	}

		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public Object getItem(int position) {
			return mData[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled. A new row is inflated once and its two views are cached in a
			// ViewHolder stored as the tag, while a reused row takes that holder back from its
			// tag. imgArrow is looked up but left as the layout defines it.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_setting_list, null);
				holder.settingTitle =  (TextView) convertView.findViewById(R.id.txtSettingName);
				holder.imgArrow =  (ImageView)convertView.findViewById(R.id.imgArrow);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.settingTitle.setText(mData[position]);

			return convertView;
		}
		public class ViewHolder {
			public TextView settingTitle;
			public ImageView imgArrow;
		}
	}

	/**
	 * Each case sets the target screen and puts its own constant under "valueKey". FREQUENCY,
	 * LIGHTNESS and SHARPNESS start WFLevelSettingActivity for a result with request code 0.
	 * VOLUME starts the same screen without a result, and the other cases use startActivity.
	 * Positions outside 0..5 fall to default and do nothing.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.v(TAG, "onItemClick");
			// open the setting screen for the chosen item
			Intent intent = new Intent(); 
			Bundle bundle = new Bundle();
			switch (position){
				case DATETIME:
					intent.setClass(WFNewSettingActivity.this, WFTimeSettingActivity.class);
					bundle.putInt("valueKey", DATETIME);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case FREQUENCY:
					intent.setClass(WFNewSettingActivity.this, WFLevelSettingActivity.class);
					bundle.putInt("valueKey", FREQUENCY);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
					break;
				case LIGHTNESS:
					intent.setClass(WFNewSettingActivity.this, WFLevelSettingActivity.class);
					bundle.putInt("valueKey", LIGHTNESS);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
					break;
				case SHARPNESS:
					intent.setClass(WFNewSettingActivity.this, WFLevelSettingActivity.class);
					bundle.putInt("valueKey", SHARPNESS);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
					break;
				case VOLUME:
					intent.setClass(WFNewSettingActivity.this, WFLevelSettingActivity.class);
					bundle.putInt("valueKey", VOLUME);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case CAMERANAME:
					intent.setClass(WFNewSettingActivity.this, WFSSIDChangeActivity.class);
					bundle.putInt("valueKey", CAMERANAME);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				default:
					break;
	    	}	
		}
	};
	
	 /**
	  * Inflates res, whose root must be a LinearLayout for the cast to succeed. It sizes the view
	  * to w by h using FrameLayout params with the given gravity and the four margins taken from
	  * rtMargin, then adds it above the existing content and returns it so the caller can find its
	  * children.
	  */
	 public LinearLayout onCreateLayout(int res,int w,int h, int gravity, Rect rtMargin)
	   {
		   LayoutInflater lift;
	        lift = LayoutInflater.from(this);
	        LinearLayout linear = (LinearLayout)lift.inflate(res, null);
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w,h); 
	        params.gravity = gravity; 
	        params.bottomMargin = rtMargin.bottom; 
	        params.topMargin = rtMargin.top; 
	        params.leftMargin = rtMargin.left; 
	        params.rightMargin = rtMargin.right;
	        addContentView(linear,params);
	        return linear;
	    }
	    
	 public void onCreateFloatTopLayout()
	    {
	    	Display dp= getWindowManager().getDefaultDisplay();
	    	int width = dp.getWidth();
	    	
	    	 // Multiplying before dividing keeps integer precision. A 1000 px tall screen gives
	    	 // 1000*40/480 = 83, whereas dividing first would give 2*40 = 80. A 480 px screen
	    	 // gives exactly 40.
	    	 int height = dp.getHeight()*40/480;
	        llTop = onCreateLayout(R.layout.setting_top_window, width,height, Gravity.TOP | Gravity.LEFT ,new Rect(0,0,0,0));
	        Log.d(TAG,"height ="+ height);
	        
			btnOK = (Button) llTop.findViewById(R.id.setting_button_right);
			tvTitle = (TextView) llTop.findViewById(R.id.setting_title);
			tvTitle.setText("Settings");
	        
			btnOK.setOnClickListener(this);
	    }
	 
	 /**
	  * Rebuilds only a bar that exists and is visible. The old view is hidden but stays in the
	  * hierarchy; the reference is dropped and a new bar is added, measured against the current
	  * display size.
	  */
	 @SuppressWarnings("deprecation")
	public void onOrientationReloadFloat()
		{
			if(llTop !=null && llTop.getVisibility() == View.VISIBLE)
			{
				llTop.setVisibility(View.GONE);
				llTop = null;
				onCreateFloatTopLayout();	
			}
		}
	
	 /**
	  * When the system delivers a configuration change here instead of recreating the activity,
	  * the top bar is rebuilt so its width and height follow the new screen size.
	  */
	 @Override
	 public void onConfigurationChanged(Configuration newConfig)
	   {	
			super.onConfigurationChanged(newConfig);
		    onOrientationReloadFloat();
	   }
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


	@Override
	public void onClick(View v) {
		// the top bar button closes this screen
		finish();

	}


}
