/*
 * Finds cameras on the phone's Wi-Fi /24 subnet by sending "/?action=snapshot" to each host
 * address from 1 to 254, skipping the phone's own, on a background thread with a 1 s pause between
 * probes. A host that answers 200 with a decodable image is added to lvData as a 40x40 thumbnail
 * entry through the main-thread Handler, which also refreshes the list. Progress is posted after
 * each probe, and a toast is shown at the end. Tapping a row stores its IP in
 * "user_info"/"IPADDRESS", and rows are checked when their IP matches that stored value. onDestroy
 * sets bDestroy, which the scan checks before each address.
 */
package com.dorratra.wCAM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WFSearchDeviceActivity extends Activity
{
	public ListView lvDevices;
	public ProgressBar pbScanle;
	public TextView tvDeviceIP;
	public List<HashMap<String, Object>> lvData;
	public SDAdapter lvAdapter;
	/**
	 * The phone's Wi-Fi address in dotted form, or null when there is none; null makes pingAllHost
	 * return without scanning.
	 */
	public String strHostIP = null;
	public Handler handler = null;
	/**
	 * Set on the main thread in onDestroy and read by the scan thread before each address, so a
	 * scan stops at the next address rather than immediately.
	 */
	public boolean bDestroy = false;
	/**
	 * Incremented once per probed address. The phone's own address is skipped by `continue` before
	 * this increment, so the count ends at 253 when that address lies in 1..254.
	 */
	public int nSearchCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_device);

		lvDevices = (ListView)findViewById(R.id.lv_search_device);
		lvData = new ArrayList<HashMap<String, Object>>();
		lvAdapter = new SDAdapter(this, lvData);
		lvDevices.setAdapter(lvAdapter);
		tvDeviceIP = (TextView)findViewById(R.id.search_device_ip);
		pbScanle = (ProgressBar)findViewById(R.id.search_device_pb);
		pbScanle.setMax(255);
		pbScanle.setProgress(0);

		strHostIP = getLocalIpAddress();
		if (strHostIP != null)
			tvDeviceIP.setText("Device IP:"+strHostIP);
		else
			tvDeviceIP.setText("Device IP:127.0.0.1");

		// Stores the tapped IP and then refreshes the list. getView re-reads the preference for
		// every row, so the check mark moves to the tapped row.
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				String strIP = (String)lvData.get(position).get("ipaddress");
				WriteSharedPreferences(strIP);
				lvAdapter.notifyDataSetChanged();
			}
		});

		handler = new Handler();
		// scans the local /24 subnet for cameras answering a snapshot request
		new Thread(){
			private boolean isWait = false;
			public void run()
			{
				pingAllHost();
			}

			synchronized public void threadWait()
			{
				if (!isWait)
				{
					try
					{
						isWait = true;
						this.wait();
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}

			synchronized public void threadNotify()
			{
				if (isWait)
				{
					isWait = false;
					this.notify();
				}
			}

			// The method holds this thread's monitor until wait() inside threadWait releases it.
			// The timer's synchronized threadNotify therefore cannot run before the wait begins,
			// so the notify is not lost. Cancelling afterwards ends the timer's daemon thread.
			synchronized public void onSearchThreadDelay()
			{
				Timer reTimer = new Timer(true);
				reTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						threadNotify();
					}
				}, 1000);
				threadWait();
				reTimer.cancel();
			}

			public void pingAllHost()
			{
				int n;
				if (strHostIP == null)
					return;

				n = strHostIP.lastIndexOf('.');
				if (n >= 0)
				{
					String strField = strHostIP.substring(0, n);
					for (int i = 1; i < 255; i++)
					{
						if (bDestroy)
							return;

						String strIP = strField + String.format(".%d", i);
						if (strIP.equals(strHostIP))
							continue;
						
						{
							String strUrl = "http://"+strIP+"/?action=snapshot";
					        HttpURLConnection con = null;
					        try {
								URL url = new URL(strUrl);
								con = (HttpURLConnection) url.openConnection();         
							    con.setConnectTimeout(500);       
							    con.setReadTimeout(2000);
							    // getResponseCode connects and sends the request itself, so the
							    // connect() that follows finds the connection already open.
							    if(con.getResponseCode() == 200){
							    	con.connect();
							        InputStream is=con.getInputStream();   
							        Bitmap bmp = BitmapFactory.decodeStream(is);
							        if (bmp != null) {
								        // extractThumbnail scales and centre-crops the snapshot to
								        // 40 by 40 pixels.
								        bmp = ThumbnailUtils.extractThumbnail(bmp, 40, 40);
								        Drawable bg = new BitmapDrawable(bmp);
								        final HashMap<String, Object> map = new HashMap<String, Object>();
								        // getView reads the "image" and "ipaddress" keys, so the
								        // value types stored here must match its casts: Drawable
								        // and String.
								        map.put("image", bg.getCurrent());
								        map.put("ipaddress", strIP);
								        map.put("selected", 0);
								        // The list's data changes on the main thread, with its notification.
								        handler.post(new Runnable() {
								        	public void run() {
								        		lvData.add(map);
								        		searchDeviceRunnable.run();
								        	}
								        });
							        }
							    }
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (con != null)
									con.disconnect();
							}
						}

						// Counted whether the host answered, failed or threw. rSetPro reads the
						// field when it runs on the main thread, so it may show a later count.
						nSearchCount++;
						handler.post(rSetPro);
						onSearchThreadDelay();
					}

					// Posted only after all addresses are done. An early return on bDestroy, a
					// null IP or a missing '.' skips this toast.
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(WFSearchDeviceActivity.this, "Search finished!", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	Runnable rSetPro = new Runnable()
	{  
		public void run()
		{  
			pbScanle.setProgress(nSearchCount);
			Log.i("rSetPro", String.format("count=%d", nSearchCount));
		}  
	}; 


	public Runnable searchDeviceRunnable = new Runnable() {
		public void run() {
			lvAdapter.notifyDataSetChanged();
		}
	};
	public String getLocalIpAddress(){    
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);    
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();    
		int ipAddress = wifiInfo.getIpAddress();
		// null when Wi-Fi has no address, so no range is scanned
		String ip = (ipAddress == 0) ? null : intToIp(ipAddress);
		return ip;
	}
	private String intToIp(int i) {       
		return (i & 0xFF)+ "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ( i >> 24 & 0xFF) ;
	} 

	/**
	 * Runs the system ping command for one packet and returns true only when it exits with status
	 * 0. IO errors and interruption return false.
	 */
	public boolean pingHost(String strIP)
	{
		try {
			String cmd = "ping -c 1 -w 100 "+strIP;
			Process p = Runtime.getRuntime().exec(cmd);
			int status = p.waitFor();
			if (status == 0) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The constructor casts rather than copies, so mData is the same list as lvData and must be an
	 * ArrayList. Entries added to lvData appear after notifyDataSetChanged. getItem returns null,
	 * and the item ID is the position.
	 */
	public class SDAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		public ArrayList<HashMap<String, Object>> mData;
		@SuppressWarnings("unchecked")
		public SDAdapter(Context c, List<?> data){
			mData=(ArrayList<HashMap<String, Object>>) data;
			mInflater=LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				holder=new ViewHolder();  
				convertView=mInflater.inflate(R.layout.item_search_device, null);          
				holder.img=(ImageView)convertView.findViewById(R.id.iv_search_device_item);
				holder.ip=(TextView)convertView.findViewById(R.id.tv_search_device_item);
				holder.cb=(CheckBox)convertView.findViewById(R.id.cb_search_device_item);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			// The preference is read for every row bound, so the check box reflects the latest
			// saved IP.
			String strShareIP = ReadSharedPreferences();
			holder.img.setBackgroundDrawable((Drawable)mData.get(position).get("image"));
			String strIP = (String)mData.get(position).get("ipaddress");
			holder.ip.setText(strIP);
			holder.cb.setChecked(strIP.equals(strShareIP));
			return convertView;
		}
		public class ViewHolder{
			public ImageView img;
			public TextView ip;
			public CheckBox cb;
		}

	}


	public String ReadSharedPreferences()
	{
		SharedPreferences user = this.getSharedPreferences("user_info", 0);  
		String strName = user.getString("IPADDRESS", "");  
		return  strName;
	}

	/**
	 * commit writes synchronously, so the value is stored before notifyDataSetChanged makes
	 * getView read it back.
	 */
	public  void WriteSharedPreferences( String strIPAddress)
	{
		SharedPreferences user = this.getSharedPreferences("user_info", 0); 
		user.edit().putString("IPADDRESS", strIPAddress).commit(); 
	}

	/**
	 * Stops the scan at the next address only; a probe in progress and its 1 s pause finish first.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		bDestroy = true;
	}
}
