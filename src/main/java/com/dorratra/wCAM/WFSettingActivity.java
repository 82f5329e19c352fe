/*
 * Shows and edits a camera's Wi-Fi setup. onCreate first has onReadCamSetting fetch the setup over
 * HTTP from the address saved under IPADDRESS and split it into strCamValue, then has
 * onScaleValueFromCamString derive strSSID, nRadioCheck and strSSIDPassword from those fields, and
 * only then builds the list. LVAdapter draws eleven fixed rows from layout_res; its text watchers
 * and radio listener write back into the same three activity fields. The Save button turns those
 * fields, plus the last loaded field, into one '='-joined string, posts it to the camera and
 * copies the values into the user_info preferences.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class WFSettingActivity extends Activity {

	public ListView 	lvSetting = null;
	public LVAdapter 	lvAdapter = null;
	
	/**
	 * Eight fields split on '=' plus one slot for the remainder, as filled by onAnasyCamString.
	 */
	public static final int CAMERA_SETTING_VALUE_LEN = 9;
	
	public String		strSSID 			= null;
	/**
	 * -1 means the mode is unknown, 0 is the "NONE" radio button and 1 is "WPA"; getView,
	 * radioListen and saveBut all branch on this value.
	 */
	public int			nRadioCheck 		= -1;
	public String		strSSIDPassword		= null;
	
	public String[] 	strCamValue		= new String[CAMERA_SETTING_VALUE_LEN];
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.setting);
		
		onReadCamSetting();
		onScaleValueFromCamString();
		
		lvSetting = (ListView)findViewById(R.id.lv_setting_mode);
		lvAdapter = new LVAdapter(WFSettingActivity.this, null);
        lvSetting.setAdapter(lvAdapter); 
        lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only row 5 reacts to a click; rows 0, 4 and 6 are disabled by
				// LVAdapter.isEnabled.
				switch(position){
					//More Setting
				case	5:
					Intent intent = new Intent();
					intent.setClass(WFSettingActivity.this, WFNewSettingActivity.class);
					startActivity(intent);
					break;
				}
			}
        	
        }
        );	
	}
	
	
	/*
	 * Read Cam Param Setting Via wIFI
	 */
	public boolean onReadCamSetting(){
		// Becomes true once the whole reply has been read, whatever onAnasyCamString makes of it;
		// onCreate ignores the result.
		boolean bResult = false;
		
		SharedPreferences user = getSharedPreferences("user_info", 0);
		String strIP 	= user.getString("IPADDRESS", "");
		
		if(strIP != ""){
			String 	strUrl = String.format( "http://%s/?action=writesetup&command=LoadSetup", strIP );
			
			HttpURLConnection 	con 		= null;
			try {
				URL 	url 		= new URL(strUrl);
				con = (HttpURLConnection)url.openConnection();
				// A 500 ms connect timeout; a failure ends up in the IOException branch, so
				// strCamValue stays as it was and bResult stays false.
				con.setConnectTimeout(500);
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestMethod("POST");
				
				InputStream is = con.getInputStream();
				byte[]		buf	= new byte[100];
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				int len;
				while ((len = is.read(buf)) != -1) reply.write(buf, 0, len);
				String	str = reply.toString();
				
				onAnasyCamString( str );
				
				is.close();
				bResult = true;
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, so the connection is released even when
				// reading throws.
				if (con != null)
					con.disconnect();
			}
		}

		return	bResult;
	}
	
	
	public void onScaleValueFromCamString(){
		
		// Field 2 is used as the SSID as is; it is null when nothing was loaded.
		strSSID 			= strCamValue[2];
		nRadioCheck = -1;
		// Field 4 is read as a number: values below 2 select mode 0, anything else mode 1. For
		// example "0" or "1" gives 0 and "3" gives 1; a missing or empty field leaves -1.
		if( strCamValue[4] != null && !strCamValue[4].equals("") )
			nRadioCheck		= Integer.parseInt(strCamValue[4]) < 2 ? 0 : 1;
		
		// With mode -1 neither case runs, so strSSIDPassword keeps its previous value, which is
		// null on first load.
		switch( nRadioCheck )
		{
		case		0:
			strSSIDPassword = "";
			break;
			
		case		1:
			strSSIDPassword = strCamValue[6];
			break;
		}
		
	}
	
	private boolean onAnasyCamString( String camString ){
		
		boolean bRet = false;
		
		if( camString!=null && camString != "" ){
			
			// The camera answers with '='-separated fields; the last one keeps the rest
			String strParent = camString;
			// Each pass moves the text before the next '=' into a slot and keeps the rest. For
			// example "a=b=c=d=e=f=g=h=i=j" fills slots 0 to 7 with a to h and, after the loop,
			// slot 8 with "i=j".
			for( int i=0;i<8;i++)
			{
				int nIdx = strParent.indexOf('=');
				// A reply with fewer than eight separators is not a setup.
				if( nIdx < 0 )
					return bRet;
				
				// Slots already written stay filled even when a later pass returns early.
				strCamValue[i] = strParent.substring(0, nIdx);
				strParent = strParent.substring(nIdx + 1, strParent.length());
			}
			strCamValue[8] = strParent;
			
			bRet = true;
			
		}
		
		
		return bRet;
	}
	
	
	public class LVAdapter extends BaseAdapter{
		
		public	Context context;
		public	List<?> dataList;
		private LayoutInflater mInflater;
		
		public class ViewHolder{
			public     Object    title;
			public	   Object	 info0;
			public     Object    info1;
			public     Object    info2;
		};
		
		/**
		 * The list argument is stored but never read; rows come from layout_res alone.
		 */
		public	LVAdapter(Context ctx, List<?> list){
			dataList = list;
			context  = ctx;
			mInflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			// Always 11 rows, one for each entry in layout_res.
			return layout_res.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public boolean isEnabled(int position) {
			   // Rows 0, 4 and 6 are group headers and cannot be clicked or focused.
			   if( position==0 || position==4 || position==6 )
					return false;
			   return super.isEnabled(position);
		}
		
		public View getView(final int position, View convertView, ViewGroup parent){
		
			// Every call inflates a new row and ignores convertView. Listeners added below are
			// attached only to that new view.
			ViewHolder holder = new ViewHolder();
			View view = mInflater.inflate ( layout_res[position], null );
			// The first switch finds each row's widgets according to its layout; the second fills
			// them in. Both must use the same position numbers as layout_res.
			switch( position )
			{
				default:
					break;
				case	0:
				case	4:
				case	6:
					holder.title = view.findViewById(R.id.item_setting_tv_grouptag);
					holder.info0 = null;
					holder.info1 = null;
					holder.info2 = null;
					break;
					
				case	5:
					holder.title = view.findViewById(R.id.item_setting_tv_moresetting);
					holder.info0 = null;
					holder.info1 = null;
					holder.info2 = null;
					break;
				
				case	10:		//save button
					holder.info0 = view.findViewById(R.id.item_setting_but_save);
					holder.title = null;
					holder.info1 = null;
					holder.info2 = null;
					break;
					
				case	1:		//WIFI SSID
				case	3:		//Password
					holder.title = view.findViewById(R.id.item_setting_tv_title);
					holder.info0 = view.findViewById( R.id.item_setting_et_content );
					holder.info1 = null;
					holder.info2 = null;
					break;
				
				case	2:		//Aut Mode
					holder.title = view.findViewById(R.id.item_setting_tv_encr);
					holder.info0 = view.findViewById( R.id.item_setting_rb_none );
					holder.info1 = view.findViewById( R.id.item_setting_rb_wpa );
					((RadioButton)holder.info0).setTag("NONE");
					((RadioButton)holder.info0).setOnCheckedChangeListener(radioListen);
					((RadioButton)holder.info1).setTag("WPA");
					((RadioButton)holder.info1).setOnCheckedChangeListener(radioListen);
					holder.info2 = null;
					break;
					
				case	7:		//About
				case	8:
				case	9:
					holder.title = view.findViewById(R.id.item_setting_tv_title);
					holder.info0 = view.findViewById( R.id.item_setting_tv_info );
					holder.info1 = null;
					holder.info2 = null;
					break;
			}
			
			switch(position)
			{
				default:
					break;
				case	0:			//CAM SETTING
					TextView tvSetting = (TextView)holder.title;
					tvSetting.setText("CAM setting");
					break;
					
				case	1:			//WIFI SSID
					TextView tv = (TextView)holder.title;
					EditText et = (EditText)holder.info0;
					tv.setText("WIFI SSID");
					et.setHint("Input SSID");
					// The watcher is added after setText, so showing the loaded SSID does not
					// trigger afterTextChanged.
					if( strSSID != null ) et.setText(strSSID);
					et.addTextChangedListener( new TextWatcher(){

						@Override
						public void afterTextChanged(Editable editable) {
							strSSID = editable.toString();
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
							
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							
						}
						
					}
					);

					break;
					
					
				case	2:			//Aut Mode
					TextView tvEncry = (TextView)holder.title;
					tvEncry.setText("Encyption");
					((RadioButton)holder.info0).setChecked(false);
					((RadioButton)holder.info1).setChecked(false);
					
					switch(nRadioCheck)
					{
						// For an unknown mode (-1) both choices are disabled, so the user cannot
						// pick an encryption until a setup has been read.
						default:
							((RadioButton)holder.info0).setEnabled(false);
							((RadioButton)holder.info1).setEnabled(false);
							break;
							
						case	0:
							((RadioButton)holder.info0).setChecked(true);
							break;
							
						case	1:
							((RadioButton)holder.info1).setChecked(true);
							break;
							
						case	2:
							break;
					}
					break;
					
					
				case	3:			//Password
					TextView tvpass = (TextView)holder.title;
					tvpass.setText("Password");
					// The password field is shown only for mode 1; for mode 0 or an unknown mode
					// it is hidden, though its watcher is still attached.
					switch( nRadioCheck )
					{
						default:
							((EditText)holder.info0).setVisibility(View.INVISIBLE);
							break;
							
						case	1:
							((EditText)holder.info0).setHint("8~63 Characters");
							((EditText)holder.info0).setText(strSSIDPassword);
							break;
							
						case	0:
							((EditText)holder.info0).setVisibility(View.INVISIBLE);
							break;
					}
					((EditText)holder.info0).addTextChangedListener(new TextWatcher(){
						
						public void afterTextChanged( Editable s ){
							strSSIDPassword = s.toString();
						}
						
						public void beforeTextChanged( CharSequence s, int start, int count, int after ){
							
						}
						
						public void onTextChanged( CharSequence s, int start, int before, int count ){
							
						}
					} );
					break;
					
				case	4:
					TextView tvmore = (TextView)holder.title;
					tvmore.setText("More");
					break;
					
				case	5:
					TextView tvMoreSet = (TextView)holder.title;
					tvMoreSet.setText("More Settings...");
					break;
					
				case	6:
					TextView tvAbout = (TextView)holder.title;
					tvAbout.setText("About");
					break;
					
				case	7:
					TextView tvDorratra = (TextView)holder.title;
					tvDorratra.setText("[CopyRight] Vendor 1997-2012");
					TextView tvDorratra2 = (TextView)holder.info0;
					tvDorratra2.setText("www.vendor.example");
					break;
				
				case	8:
					TextView tvVersion = (TextView)holder.title;
					tvVersion.setText("Version:");
					TextView tvVersion2 = (TextView)holder.info0;
					tvVersion2.setText("v1.1.0[Jni 12 2012]");
					break;
					
				case	9:
					TextView tvSnpport = (TextView)holder.title;
					tvSnpport.setText("Snpport:");
					TextView tvSnpport2 = (TextView)holder.info0;
					tvSnpport2.setText("support@vendor.example");
					break;
					
				case	10:
					Button bt = (Button)holder.info0;
					bt.setText("Save");
					bt.setOnClickListener( saveBut );
					break;		
			}
			
			
			return view;
		}
		
		
		View.OnClickListener saveBut = new View.OnClickListener(){

			public void onClick(View v) {
				// Uri.encode escapes '=' and other reserved characters, so user text cannot add
				// extra field separators. For example SSID "home" with mode 0 gives
				// "1=home=3=0=0==0=", followed by field 8 from the loaded setup.
				String strParam = "1="+Uri.encode(strSSID)+"=3=";
				if( nRadioCheck == 0 )
					strParam += "0=0==0=";
				// WPA requires a password of 8 to 64 characters, which is checked before anything
				// is sent; shorter or longer input shows a toast and aborts the save.
				if( nRadioCheck == 1 ){
					int pswLen = strSSIDPassword.length();
					if( pswLen<8 || pswLen>64 )
					{
						Toast toast = Toast.makeText(WFSettingActivity.this, "Validate Password is failed!", Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					strParam += "2=0=";
					strParam += Uri.encode(strSSIDPassword);
					strParam += "=0=";
				}
				// Adds back the remainder kept from the loaded setup, so the fields after the
				// edited ones are sent unchanged.
				if( strCamValue[8] != null )
					strParam += strCamValue[8];
				
				SharedPreferences user = getSharedPreferences("user_info", 0);
				String strIP 	= user.getString("IPADDRESS", "");
				// %% gives a literal percent sign, so the parameter is wrapped in %3C and %3E, the
				// URL encodings of '<' and '>'.
				String strUrl = String.format( "http://%s/?action=writesetup&command=%%3C%s%%3E", strIP, strParam.trim() );
				try {
					URL 	url 		= new URL(strUrl);
					HttpURLConnection 	con 		= (HttpURLConnection)url.openConnection();
					con.setConnectTimeout(500);
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setRequestMethod("POST");
					
					InputStream is = con.getInputStream();
					byte[]		buf	= new byte[100];
					// Only the first read of up to 100 bytes is taken; its content is not checked.
					is.read(buf);
					
					
					
					is.close();
					con.disconnect();
					
					// Preferences are written only after the camera answered without an exception;
					// on an IOException a toast is shown and nothing is stored.
					SharedPreferences.Editor editor = user.edit();
					editor.putString("WIFI_SSID", strSSID);
					editor.putInt("MODE_RADIO", nRadioCheck);
					editor.putString("SSID_PSW", strSSIDPassword);
					editor.commit();
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(WFSettingActivity.this, "Save failed!", Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		
		CompoundButton.OnCheckedChangeListener radioListen = new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only plain RadioButton instances are handled, and only when they become checked,
				// so unchecking the other button does not change the mode.
				if( buttonView.getClass() != RadioButton.class )
					return;
				String strTag = (String)buttonView.getTag();
				if( isChecked == false )
					return;
			
				if( strTag == "NONE" ){
					nRadioCheck = 0;
					// Switching to no encryption clears the stored password, so a later save does
					// not carry an old one.
					strSSIDPassword = "";
				}
				if( strTag == "WPA" )
					nRadioCheck = 1;
				// Redraws every row so that the password row shows or hides itself for the new
				// mode.
				lvAdapter.notifyDataSetChanged();
			}
			
		};
		
	}
	
	
	/**
	 * The order sets each row's position: header, SSID, encryption, password, header, more
	 * settings, header, three info rows and the Save button at position 10.
	 */
	public	int[]	layout_res = {	
			R.layout.item_setting_group_tag,
			R.layout.item_setting_input_content,
			R.layout.item_setting_encr_sel,
			R.layout.item_setting_input_content,
			R.layout.item_setting_group_tag,
			R.layout.item_setting_more_setting,
			R.layout.item_setting_group_tag,
			R.layout.item_setting_disp_info,
			R.layout.item_setting_disp_info,
			R.layout.item_setting_disp_info,
			R.layout.item_setting_save_button
	};

}
