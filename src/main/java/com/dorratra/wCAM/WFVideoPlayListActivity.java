/*
 * Shows a two-entry menu under a title bar drawn over the content. "Smart-phone" opens
 * WFVideoListActivity and "Video Camera" opens WFTFDisplayActivity. onCreate sets the layout, adds
 * the title bar sized from the display, and then binds SDAdapter over the list array. On a
 * configuration change the bar is rebuilt so its size follows the new display.
 */
package com.dorratra.wCAM;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class WFVideoPlayListActivity extends Activity {

	private static final String TAG = "WFVideoPlayListActivity";
	private LinearLayout llTop;
	private TextView tvTitle;
	private ListView mSettingListView;
	public SDAdapter slAdapter;
	/**
	 * These values equal the indexes of the entries in list, so the two must stay in the same
	 * order.
	 */
	static final int MOBILE = 0;
	static final int CAMERA = 1;
	public CharSequence list[] = { "Smart-phone", "Video Camera" };

	private AdapterView.OnItemClickListener mDeviceClickListener  = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.v(TAG, "onItemClick");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Any position other than 0 or 1 starts nothing.
			switch (position) {
			case MOBILE: 
				intent.setClass(WFVideoPlayListActivity.this, WFVideoListActivity.class);
				startActivity(intent);
				break;
			case CAMERA:
				intent.setClass(WFVideoPlayListActivity.this, WFTFDisplayActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settine_list);

		onCreateFloatTopLayout();

		mSettingListView = (ListView) findViewById(R.id.listViewSetting);
		slAdapter = new SDAdapter(this, list);
		mSettingListView.setAdapter(slAdapter);
		mSettingListView.setOnItemClickListener(mDeviceClickListener);
	}

	/**
	 * These lifecycle overrides only call super.
	 */
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {

		super.onPause();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Inflates resId, whose root must be a LinearLayout, and adds it over the existing content
	 * with the given size, gravity and margins taken from rtMargin's sides.
	 */
	public LinearLayout onCreateLayout(int resId,int width,int height,int gravity,Rect rtMargin) {

		LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(resId, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height); 
        params.gravity = gravity;  	
        params.bottomMargin = rtMargin.bottom;
        params.topMargin = rtMargin.top;
        params.leftMargin = rtMargin.left;
        params.rightMargin = rtMargin.right;
  	
        this.addContentView(ll, params);

		return ll;
	}
	
	public void onCreateFloatTopLayout(){

		Display dp = getWindowManager().getDefaultDisplay();

		int width = dp.getWidth();
		// The bar is 40/480 of the screen height; multiplying first keeps the precision, so 800 px
		// gives 32000/480 = 66 px after integer division.
		int height = dp.getHeight() * 40/480;
		
		llTop = onCreateLayout(R.layout.videoplaylist_top_window, width, height,Gravity.LEFT | Gravity.TOP, new Rect(0, 0, 0, 0));

		tvTitle = (TextView)llTop.findViewById(R.id.setting_title);
		tvTitle.setText("Play List");

	}

	public void onOrientationReloadFloat(){
		// The rebuild happens only when a visible bar exists; the old bar is hidden with GONE and
		// a new one is added at the current display size.
		if(llTop != null && llTop.getVisibility() == View.VISIBLE){
			llTop.setVisibility(View.GONE);
			llTop = null;
			onCreateFloatTopLayout();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the top bar for the new display size.
		onOrientationReloadFloat();
	}
	
	/**
	 * Draws one row per label in a fixed CharSequence array; getItem returns the label itself.
	 */
	public class SDAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public CharSequence mData[] = null;

		public SDAdapter(Context context, CharSequence data[]) {
			mData = data;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.length;
		}

		public Object getItem(int position) {
			return mData[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Cells are inflated once and then reused through the tagged holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_setting_list, null);
				holder.settingTitle = (TextView) convertView.
					findViewById(R.id.txtSettingName);
				holder.imgArrow = (ImageView) convertView.
					findViewById(R.id.imgArrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only the label changes per row; the arrow keeps whatever image the layout gives it.
			holder.settingTitle.setText(mData[position]);
			return convertView;
		}
		
		public class ViewHolder {
			TextView settingTitle;
			ImageView imgArrow;
		}
	}	
	

}
