/*
 * Lets the user change the camera's SSID and password over HTTP. Requests go to the IP stored
 * under "IPADDRESS" in the "user_info" preferences. onCreate builds the floating top bar, fetches
 * the current values with GetP2PSSIDPWD and copies them into the two edit fields. The top bar
 * button runs onClick, which validates the input and sends P2PSetting. On success, the new values
 * are saved under "LinkSSID" and "LinkPwd", and a dialog that cannot be dismissed otherwise sends
 * the user to the home screen and closes this activity.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WFSSIDChangeActivity extends Activity implements View.OnClickListener{

	
	 private EditText editSSID;
	 private EditText editPassword;

	 Intent intent;
	 
	private static final String TAG = "WFSSIDChangeActivity";
	
	private LinearLayout llTop;
	private Button btnOK;
	private TextView tvTitle;
	
	/**
	 * strSSID/strPassword hold what the user typed at the last click, while getSSID/getPassword
	 * hold the values read from the device; the latter stay "" if the fetch fails.
	 */
	public String strSSID ="";
	public String strPassword = "";
	public String getSSID = "";
	public String getPassword ="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_ssid_setting);
	     onCreateFloatTopLayout(); 
	     // This must run before the setText calls below, because they copy getSSID and getPassword
	     // into the fields.
	     getSSIDPassword();
		 editSSID = (EditText)findViewById(R.id.edtSSID);
		 editPassword = (EditText)findViewById(R.id.edtPassword);
		 editSSID.setText(getSSID);
		 editPassword.setText(getPassword);
	}
    
	
	@Override
	public void onClick(View v) {
		Log.d(TAG,"++++ onClick ++++");
		
		 strSSID = editSSID.getText().toString();
		 strPassword = editPassword.getText().toString();
		// Checks run in order. First, an SSID equal to the fetched one is rejected; if the fetch
		// failed and the field is empty, this message shows. Next, a password of 1 to 7 characters
		// is rejected; for example, "abc" has length 3. An empty password passes that check and is
		// then caught by the empty-value check below.
		if(getSSID.equals(strSSID)){
			Toast.makeText(this, "Enter the same SSID are not allowed.", Toast.LENGTH_SHORT).show();
		}else if((strPassword.length()<8) && (strPassword.length()!=0)){
			Toast.makeText(this, "Enter Password need more than 8 characters.", Toast.LENGTH_SHORT).show();
		}else{
			if( strSSID.equals("") || strPassword.equals("") ){		
				Toast.makeText(this, "Null value are not allowed. ", Toast.LENGTH_SHORT).show();
			}else{
				// Preferences are written only when setSSID returns true, which happens after the
				// device replied and the restart dialog was opened.
				if(setSSID(strSSID,strPassword)){
					WriteSharedPreferencesIP("LinkSSID",strSSID);
					WriteSharedPreferencesIP("LinkPwd",strPassword);
				}else{
					Toast.makeText(this, "Set SSID failed.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
   // the device answers with "...=<ssid>&...=<password>&"
   public void getSSIDPassword(){
	   String cmdGetSSIDPassword = null;
	    // Returns "" when no device IP has been saved.
	    String ip = ReadSharedPreferences();
        cmdGetSSIDPassword = String.format("http://%s/?action=GetP2PSSIDPWD",ip);
        HttpURLConnection ucon = null;
        try {
    	  URL url = new URL(cmdGetSSIDPassword);
    	  ucon = (HttpURLConnection)url.openConnection();
    	  ucon.setRequestMethod("POST");
    	  ucon.setConnectTimeout(500);
    	  ucon.connect();
    	  InputStream is;
  		  is = ucon.getInputStream();
  		  // Reads in 50-byte chunks until end of stream, so a reply longer than the buffer is kept
  		  // whole. toString decodes it with the platform default charset.
  		  byte[] buf = new byte[50];
  		  ByteArrayOutputStream reply = new ByteArrayOutputStream();
  		  int len;
  		  while ((len = is.read(buf)) != -1) reply.write(buf, 0, len);
  		  String strStatus = reply.toString();
  		  // The SSID is the text between the first '=' and the first '&', and the password is
  		  // between the last '=' and the last '&'. For example, "ssid=Cam1&pwd=12345678&" gives
  		  // "Cam1" and "12345678". A reply without '&' makes substring throw, and that exception
  		  // is caught below, leaving both fields unchanged.
  		  int startSSID = strStatus.indexOf("=");
  		  int endSSID = strStatus.indexOf('&');
  		  getSSID = strStatus.substring(startSSID+1,endSSID);
  		  Log.d(TAG,getSSID);
  		  int startPWD = strStatus.lastIndexOf("=");
  		  int endPWD = strStatus.lastIndexOf('&');
  		  getPassword = strStatus.substring(startPWD+1,endPWD);
  		  is.close();
  		
        } catch (MalformedURLException e) {
  			e.printStackTrace();
        } catch (IOException e) {
    	  Log.d(TAG,e.toString());
        } catch (StringIndexOutOfBoundsException e) {
    	  Log.d(TAG,e.toString());
        } finally {
    	  // Runs after success and after each caught failure, so the connection is released either
    	  // way.
    	  if (ucon != null) ucon.disconnect();
        }
   }
   
   public boolean setSSID(String SSID,String Password){

       String strUrl =null;
 		   String strShareIP = ReadSharedPreferences();

       // Uri.encode escapes the user's values, so a space or '&' in them does not break the query.
       // For example, "My Cam" becomes "My%20Cam".
       strUrl = String.format("http://%s/?action=P2PSetting&SSID=%s&appass=%s&",strShareIP,Uri.encode(SSID),Uri.encode(Password));   
       try{
    	   URL url = new URL(strUrl);
    	   HttpURLConnection con = (HttpURLConnection) url.openConnection();         
    	   con.setConnectTimeout(500);  
    	   con.setDoOutput(true);
    	   con.setDoInput(true);
    	   con.setRequestMethod("POST");
    	   con.connect();
    	   
    	   InputStream is;
    	   is = con.getInputStream();
    	   
    	   // Only one read of up to 100 bytes is done, and it is only logged. Any reply that
    	   // arrives without an exception is treated as success, opens the restart dialog and
    	   // returns true; any exception returns false without the dialog.
    	   byte[] buf = new byte[100];
    	   is.read(buf);
    	   String strSetup = new String(buf);
    	   Log.d(TAG,strSetup);
    	   is.close();
    	   con.disconnect();
    	   reStartAPP();
    	   return true;
       }catch (MalformedURLException e) {
		   e.printStackTrace();
       }catch (IOException e) {
		  e.printStackTrace();
		  Log.d(TAG,e.toString());
       }catch (Exception e) {
	     e.printStackTrace();
	   }
       return false;
   }
   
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
   	Display dplay= getWindowManager().getDefaultDisplay();
   	int width = dplay.getWidth();
   	
   	int height = dplay.getHeight()*40/480;
       llTop = onCreateLayout(R.layout.setting_top_window, width,height, Gravity.TOP | Gravity.LEFT ,new Rect(0,0,0,0));
       
	   btnOK = (Button) llTop.findViewById(R.id.setting_button_right);
	   tvTitle = (TextView) llTop.findViewById(R.id.setting_title);
	   tvTitle.setText("Changing SSID & Password");
       btnOK.setOnClickListener(this);
   }
   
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

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {	
		super.onConfigurationChanged(newConfig);
	    onOrientationReloadFloat();
   }
   

   
	/**
	 * Both read and write use the "user_info" file and "IPADDRESS" key, the same ones the device
	 * search screen writes when a row is tapped.
	 */
	public String ReadSharedPreferences(){
		SharedPreferences user = this.getSharedPreferences("user_info", 0);  
	    String strName = user.getString("IPADDRESS", "");  
		return  strName;
	}
	
	public  void WriteSharedPreferences( String strIPAddress){
		SharedPreferences user = this.getSharedPreferences("user_info", 0); 
		user.edit().putString("IPADDRESS", strIPAddress).commit(); 
	}
	
	/**
	 * Stores any key in the same preferences file. commit writes synchronously before returning.
	 */
	public  void WriteSharedPreferencesIP( String strKey, String strContent){
		SharedPreferences user = this.getSharedPreferences("user_info", 0); 
		user.edit().putString(strKey, strContent).commit();
	}

	public void reStartAPP(){
		String strDesc ="SSID and Password will reset, please re-open this app.";
		showAlertDialog(strDesc);		
	}


	// shows the hint and sends the user to the home screen on OK
	public void showAlertDialog(String hintContent){
		// Because the dialog cannot be cancelled, only OK dismisses it. OK starts the home screen
		// in a new task and finishes this activity. The message is padded with blank lines above
		// and below.
		new AlertDialog.Builder(this)
		 .setMessage("\n\n" + hintContent+ "\n\n")
		 .setCancelable(false)
		 .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which){
									Intent intent1 = new Intent(Intent.ACTION_MAIN);  
								    intent1.addCategory(Intent.CATEGORY_HOME);  
								    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
								    startActivity(intent1);  
								    finish();
								}
							}).show();
	}

}
