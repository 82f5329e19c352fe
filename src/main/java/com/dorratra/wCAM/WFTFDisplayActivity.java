/*
 * Lists the video files on a device's card, fetched over HTTP from the address kept in shared
 * preferences, and lets the user play or delete them. onCreate first sets up the click handlers,
 * then requests the listing. It parses each listing line into a file name and a date-and-size
 * label, and adds one placeholder row for each file. The three lists list_AVIString,
 * list_DateString and lvData stay in step by index: the adapter counts rows from lvData but reads
 * its text from the other two, and a delete removes the same position from all three. A click
 * sends a request naming the file and opens WFTFMyPlayer when the reply's status is 0; a long
 * click asks for confirmation and then sends a delete request.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WFTFDisplayActivity extends Activity 
{
	private static final String TAG = "WFTFDisplayActivity";
	/**
	 * Assigned later in onCreate, after the handlers exist; the handlers read it only on user
	 * action, by which time it holds the stored or default address.
	 */
	private String strHostIP = null;
	private ListView lvDevices;
	private SDAdapter lvAdapter;
	/**
	 * Rows hold only empty placeholder values; they exist so the adapter's row count equals the
	 * number of parsed files.
	 */
	private List<HashMap<String, Object>> lvData;
	/**
	 * The last path segment of each listing line, at the same index as its lvData row and its
	 * list_DateString label.
	 */
	private List<String> list_AVIString = new ArrayList<String>();
	private List<String> list_DateString = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tf_search_device);
		lvDevices = (ListView) findViewById(R.id.lv_tf_display);
		lvData=new ArrayList<HashMap<String, Object>>();
		lvAdapter=new SDAdapter(this,lvData);
        lvDevices.setAdapter(lvAdapter);
        // Click -> Play
     	lvDevices.setOnItemClickListener(new ListView.OnItemClickListener()
     	{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The position indexes list_AVIString directly, which matches the tapped row only
				// because all three lists grow and shrink together; the delete handler sends the
				// same form with &7&0 instead of &6&0.
				String strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + list_AVIString.get(position) + "&6&0>";
				String strTmp;
				// len stays -1 if the request throws or the status is not 200, which leads to the
				// long "Content not found" toast below.
				int len = -1;
				strTmp = "";
				
				Log.d(TAG, strUrl);
				try
				{
					// The request runs on the calling thread, so a slow device stalls the click
					// handler for up to the connect timeout of 500 ms plus the read timeout.
					HttpURLConnection con = (HttpURLConnection)(new URL(strUrl)).openConnection();
					con.setRequestMethod("POST");
					con.setConnectTimeout(500);
					con.setReadTimeout(2000);
					// getResponseCode already sends the request and reads the status, so the
					// connect call after it does nothing more.
					if (con.getResponseCode() == 200) 
					{
		             	//read data
						con.connect();
						InputStream is = con.getInputStream();
						// Only the first read of up to 100 bytes is used; the unused zero bytes
						// end up in new String(buf) and are removed by trim, since they fall below
						// a space.
						byte[] buf = new byte[100];
						len = is.read(buf);
						strTmp = (new String(buf)).trim();
						is.close();
						con.disconnect();
						Log.d(TAG, "=== strTmp: " + strTmp);
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}	
				if(len > 0)
				{
					// The reply is split on ampersands and its first field is a status code; for
					// example "0&a.avi&3" gives Filename "a.avi" and MaxAudioIndex "3".
					String[] splitString = strTmp.split("&");
					if( splitString[0].equals("0") )
					{
						//display wft file player
						Log.d(TAG, "=== is 0");
						Intent intent=new Intent();
		                Bundle bundle=new Bundle();
		                bundle.putString("HostIP", strHostIP);	
		                bundle.putString("Filename", splitString[1]);	
		                // MaxAudioIndex is always the last field, however many fields the reply
		                // has.
		                bundle.putString("MaxAudioIndex", splitString[splitString.length - 1]);	
		                intent.putExtras(bundle);
						intent.setClass(WFTFDisplayActivity.this, WFTFMyPlayer.class);
						startActivity(intent);	
					}
					else if( splitString[0].equals("5") )
					{
						Toast.makeText(WFTFDisplayActivity.this, "Unknow Format", Toast.LENGTH_SHORT).show();
					}	
					else if( splitString[0].equals("6") )
					{
						Toast.makeText(WFTFDisplayActivity.this, "Other Content Playing, Please wait", Toast.LENGTH_SHORT).show();
					}	
					else
					{
						Toast.makeText(WFTFDisplayActivity.this, "Content not found", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(WFTFDisplayActivity.this, "Content not found", Toast.LENGTH_LONG).show();
				}					
			}
     	});
     	
     	//long click - > delete file
     	lvDevices.setOnItemLongClickListener(new ListView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) 
			{
				// position is final so the dialog's button listener can still use it after this
				// method returns.
				new AlertDialog.Builder(WFTFDisplayActivity.this)
				.setTitle("Delete "+list_AVIString.get(position))
			    .setMessage("Do you really want to delete ?")
			    .setIcon(android.R.drawable.ic_dialog_info)
			    .setPositiveButton(android.R.string.yes,
			            new DialogInterface.OnClickListener()
				    	{ 
				            public void onClick(DialogInterface dialog, int which) 
				            { 
				            	//delete and update.
				            	String strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + list_AVIString.get(position) + "&7&0>";
				    			String strTmp = "";
				    			
				    			Log.d(TAG, strUrl);
				    			
				    			try
								{
									URL url = new URL(strUrl);
									HttpURLConnection con = (HttpURLConnection)url.openConnection();
									con.setRequestMethod("POST");
									con.setConnectTimeout(500);
									con.setReadTimeout(2000);
									
									if (con.getResponseCode() == 200) 
									{
										con.connect();
										InputStream is= con.getInputStream();
										byte[] buf = new byte[100];
										is.read(buf);
										strTmp = (new String(buf)).trim();
										is.close();
										con.disconnect();
										Log.d(TAG, "=== strTmp: " + strTmp);

										String[] splitString = strTmp.split("&");
										if( splitString[0].equals("0") )
										{									
											//update list view
											lvAdapter.removeItemId(position);
											list_AVIString.remove(position);
											list_DateString.remove(position);
											lvAdapter.notifyDataSetChanged();
										}
										else
										{
											Toast.makeText(WFTFDisplayActivity.this, "Can't delete", Toast.LENGTH_SHORT).show();
										}							
									}
									else
									{
										Toast.makeText(WFTFDisplayActivity.this, "Can't delete", Toast.LENGTH_SHORT).show();
									}
								}
								catch (MalformedURLException e)
								{
									e.printStackTrace();
								}
								catch (IOException e) 
								{
									e.printStackTrace();
									Toast.makeText(WFTFDisplayActivity.this, "Can't delete", Toast.LENGTH_SHORT).show();
								}									
				            } 
				        }) 
			    .setNegativeButton(android.R.string.no, null) 
			    .show();	
		        // Returning true consumes the long press, so the short click handler does not also
		        // fire.
		        return true;
			}
		});
     	////// Here load AVI files from server
     	strHostIP = ReadSharedPreferencesIP();
		String strUrl = "http://" + strHostIP + "/?action=GetLocalAviList";
		String[] splitString;
		
		HashMap<String, Object> data;
		Log.d(TAG, strUrl);
		
		HttpURLConnection con = null;
		try
		{
			Log.d(TAG, "try");
			con = (HttpURLConnection)(new URL(strUrl)).openConnection();
			con.setRequestMethod("POST");
			con.setDoInput( true);
			con.setDoOutput( true);
			con.setConnectTimeout(500);
			con.setReadTimeout(10000);
			
			if (con.getResponseCode() == 200) 
			{
				Log.d(TAG, "ok");
				int counter;
				double tmpValue;
				StringBuffer strBuffer;
				String strSize;
				
				con.connect();
				InputStream inputStream = con.getInputStream();
	        	InputStreamReader stream = new InputStreamReader(inputStream);
	        	BufferedReader reader = new BufferedReader(stream);
	        	String line;
	        	
	        	// A line adds a file name, a date entry and an lvData row only when a seventh token
	        	// exists, so a header, blank or short line leaves the lists aligned.
	        	while ((line = reader.readLine()) != null )
	        	{
	        		// Splitting on single spaces leaves empty tokens wherever spaces repeat;
	        		// counter counts only non-empty tokens, so column positions hold however the
	        		// listing pads its columns.
	        		splitString = line.split(" ");
	        		strBuffer = new StringBuffer("");	
	        		// Replaced whenever a third token is parsed, which every line reaching seven
	        		// tokens has.
	        		strSize = "1k";				//1k mean = 0k or 1k 
	        		counter = 0;
	        		
	        		for(int i = 0; i < splitString.length; i ++)
	        		{
	        			if( !splitString[i].equals("") )
	        			{
	        				counter ++;
	        				if( counter == 3)
	        				{
	        					// Bytes are divided by 1000, not 1024; a non-numeric third token
	        					// throws NumberFormatException, which the generic catch below
	        					// handles, ending the loop while keeping the rows already added.
	        					tmpValue = Double.parseDouble(splitString[i]) / 1000;	        					
	        					if( tmpValue < 1.0)
	        					{//1k
	        						// Any size under 1000 bytes shows as "1.0K", since
	        						// String.valueOf of the double 1 gives "1.0".
	        						tmpValue = 1;
	        						strSize = String.valueOf(tmpValue);
	        						strSize = strSize + "K";
	        					}	
	        					else if( tmpValue >= 1000)
	        					{//1M~
	        						// Two decimals are truncated, not rounded; for example
	        						// 2,345,678 bytes gives 2345.678, then 2.345678, then "2.34M".
	        						tmpValue = tmpValue / 1000;
	        						tmpValue = ((int)(tmpValue * 100)) / 100.0;
	        						strSize = String.valueOf(tmpValue);
	        						strSize = strSize + "M";
	        					}	    
	        					else if( tmpValue >= 1 )
	        					{//1K~999K
	        						// For example 999,999 bytes gives 999.999, which truncates to
	        						// "999.99K"; 2500 bytes gives "2.5K".
	        						tmpValue = ((int)(tmpValue * 100)) / 100.0;
	        						strSize = String.valueOf(tmpValue);
	        						strSize = strSize + "K";	        						
	        					}
	        				}
	        				else if( counter == 4 )
	        				{
	        					// Tokens four to six build the label; for example "Mar", "7" and
	        					// "10:15" give "03-7 10:15  ", and the size is appended after the
	        					// loop.
	        					strBuffer.append(getMonth(splitString[i])).append("-");
	        				}
	        				else if( counter == 5 )
	        				{
	        					strBuffer.append(splitString[i]).append(" ");
	        				}
	        				else if( counter == 6 )
	        				{
	        					strBuffer.append(splitString[i]).append("  ");
	        				}
	        				else if( counter == 7 )
	        				{
	        					String[] sdFileSplit;
	        					// Keeps only the text after the last slash; a name without a slash
	        					// is kept whole.
	        					sdFileSplit = splitString[i].split("/");
	        					list_AVIString.add(sdFileSplit[sdFileSplit.length-1]);
	        				}
	        			}
	        		}
        			if( counter >= 7 )
        			{
        				strBuffer.append(strSize);
        				list_DateString.add(strBuffer.toString());
        				data = new HashMap<String, Object>();
        				data.put("avi", "");
        				data.put("date", "");
        				lvData.add(data);
        			}
	        	}    
	        	reader.close();
	        	stream.close();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			Toast.makeText(this, "Reading the card list failed", Toast.LENGTH_LONG).show();
		}	
		catch (Exception e) 
		{
			e.printStackTrace();
			Toast.makeText(this, "Reading the card list failed", Toast.LENGTH_LONG).show();
		}
		finally
		{
			if (con != null)
				con.disconnect();
		}
		// An empty list, whether from a failed request or a listing with no line of seven tokens,
		// gives the toast instead of a redraw.
		if(list_AVIString.size() == 0 )
		{
			Toast.makeText(this, "Content not found", Toast.LENGTH_LONG).show();
		}
		else
		{
			lvAdapter.notifyDataSetChanged();
		}			
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	//////// ReadSharedPreferences -> falls back to the default address when none is saved
	private String ReadSharedPreferencesIP()
	{
		// The same "user_info" file and "IPADDRESS" key that WFTimeSettingActivity reads and
		// writes.
		SharedPreferences UserPrefs = getSharedPreferences("user_info",MODE_PRIVATE);
		String strName = UserPrefs.getString("IPADDRESS", "");
		if (strName.equals(""))
		{
			strName = "192.168.11.1";	
		}
		return strName;
	}
	/**
	 * Maps an English three-letter month abbreviation, matched by case, to two digits; any other
	 * text, such as "mar", gives "01".
	 */
	private static String getMonth(String month)
	{
	    return (month.equals("Jan") ? "01"
	            : month.equals("Feb") ? "02" : month.equals("Mar") ? "03"
	                    : month.equals("Apr") ? "04"
	                            : month.equals("May") ? "05"
	                                    : month.equals("Jun") ? "06"
	                                            : month.equals("Jul") ? "07"
	                                                    : month.equals("Aug") ? "08"
	                                                            : month.equals("Sep") ? "09"
	                                                                    : month.equals("Oct") ? "10"
	                                                                            : month.equals("Nov") ? "11"
	                                                                                    : month.equals("Dec") ? "12"
	                                                                                            : "01");
	}
	
	////////// adapter - show in listview
	private class SDAdapter extends BaseAdapter
    {
        /**
         * The same list object as lvData, so removeItemId also shrinks lvData; the cast holds
         * because onCreate passes an ArrayList.
         */
        private ArrayList<HashMap<String, Object>> mData;
        private LayoutInflater mInflater;
        public SDAdapter(Context c,List<?> data)
        {
            mData=(ArrayList<HashMap<String, Object>>)data;
            mInflater=LayoutInflater.from(c);
        }
        /**
         * Row count comes from mData, while getView reads both string lists at the same position,
         * so they must be at least as long.
         */
        public int getCount()
        {
            return mData.size();
        }      
        public Object getItem(int position)
        {
        	// Returns the position itself rather than the row's map.
        	return position;
        }
        public long getItemId(int position)
        {
            return position;
        }
        
        public void removeItemId(int position)
        {
        	mData.remove(position);
        }
        
        public View getView(int position, View convertView,ViewGroup parent)
        {
            final ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the lookups run only
            // once for each inflated row.
            if(convertView==null)
            {
                holder=new ViewHolder();
                convertView=mInflater.inflate(R.layout.item_tf_display, null);
                holder.img=(ImageView)convertView.findViewById(R.id.iv_tf_display_item);
                holder.avi=(TextView)convertView.findViewById(R.id.tv_tf_display_item);
                holder.date=(TextView)convertView.findViewById(R.id.tv_tf_display_item2);
                holder.img2=(ImageView)convertView.findViewById(R.id.iv_tf_display_item2);
                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)convertView.getTag();
            }
            
            // Only the two text views are filled; both image views keep whatever the item layout
            // gives them.
            holder.avi.setText(list_AVIString.get(position));
            holder.date.setText(list_DateString.get(position));

            return convertView;
        }
        
        public class ViewHolder
        {
            ImageView img;
            TextView avi;
            TextView date;
            ImageView img2;
        }
        
        
    }
}
