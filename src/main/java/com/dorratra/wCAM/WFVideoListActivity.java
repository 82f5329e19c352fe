/*
 * Lists the .jpg images and the .mp4 and .avi videos in one folder on external storage, and lets
 * the user open or delete them. onCreate builds the list view and an adapter that shares the
 * vList_data list, wires tap and long-press handlers, and then calls onScaleFolder to fill that
 * list. A tap starts one of two viewer activities with the file name, and a long press asks for
 * confirmation, deletes the file and drops its row. When storage is not mounted, none of this is
 * set up.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFVideoListActivity extends Activity {
	
	/**
	 * Type tags stored under "type" in each row map; getView picks the row image by them.
	 */
	public static final int FILE_TYPE_JPG = 1;
	public static final int FILE_TYPE_MP4 = 2;
	
    private ListView lvVideoList;
    private VideoListAdapter vList_adapter;
    /**
     * Each row map holds "title" (the bare file name), "type", and for images only "img" (a
     * thumbnail drawable).
     */
    private List<Map<String, Object>> vList_data;
    
    /**
     * The storage root with the save_path string resource appended; it is set only when storage is
     * mounted.
     */
    private String strPath;
    
	/**
	 * Matches names ending in ".jpg" in any letter case, so "A.JPG" passes but "a.jpeg" does not.
	 */
	FileFilter jpgFileFilter = new FileFilter(){
		public boolean accept(File pathname){
			String strTemp = pathname.getName().toLowerCase();
			if(strTemp.endsWith(".jpg"))return true;
			else return false;
			}	
		};
		
	/**
	 * Both suffixes pass here, so .avi files are also tagged FILE_TYPE_MP4 and get the video icon.
	 */
	FileFilter mp4FileFilter = new FileFilter(){
		public boolean accept(File pathname){
			String strTemp = pathname.getName().toLowerCase();
			if(strTemp.endsWith(".mp4")||strTemp.endsWith(".avi"))return true;
			else return false;
			}	
		};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist);

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	
        	strPath = Environment.getExternalStorageDirectory().getPath();
        	strPath += getResources().getString(R.string.save_path);
        	
        	lvVideoList = (ListView)findViewById(R.id.lv_video_list);
        	vList_data = new ArrayList<Map<String,Object>>();
        	// The adapter keeps this same list instance, so changes to vList_data show after
        	// notifyDataSetChanged.
        	vList_adapter = new VideoListAdapter(this, vList_data);
        	lvVideoList.setAdapter(vList_adapter);
        	
        	lvVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    					// Only the file name is passed on as the "title" extra; the folder is not
    					// sent.
    					String strName =(String) vList_data.get(position).get("title");
    					
    					// An "avi" suffix in any letter case, as the filter passes it, goes to the
    					// MJPEG player.
    					if(strName.toLowerCase().endsWith("avi")){
    						Intent intent = new Intent();
                 			intent.setClass(WFVideoListActivity.this, WFMjpegPlayerActivity.class);
                 			intent.putExtra("title", strName);
                 			startActivity(intent);
    					}else{
        					Intent intent = new Intent();
                 			intent.setClass(WFVideoListActivity.this, WFMediaDisplayActivity.class);
                 			intent.putExtra("title", strName);
                 			startActivity(intent);
    					}
    			}
    		});
        	
        	
        	lvVideoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
     			@Override
     			public boolean onItemLongClick(AdapterView<?> parent, View view,
     					final int position, long id) {
     				
					Map<String, Object> data =  vList_data.get(position);
     				if(data == null)return false;
     				
     				String strTitle = (String)data.get("title");
     				
     				// Final so the dialog's OK listener, which runs later, can still read it.
     				final String strPathName = strPath + strTitle;
     				
     				AlertDialog dlg = new AlertDialog.Builder(WFVideoListActivity.this)
     				.setTitle("Delete Item")
     				.setMessage("Delete file " +strTitle+ "!\n "+"Are you sure?")
     				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
     					@Override
     					public void onClick(DialogInterface dialog, int which) {
     						// The row is removed only if the file existed and was deleted.
     						File file = new File(strPathName);
     						if(file.exists() && file.delete()){ 
     							// position was captured when the dialog opened; the list must not be
     							// rebuilt while the dialog is showing, or the wrong row is
     							// removed.
     							vList_data.remove(position);
     							vList_adapter.notifyDataSetChanged();
     						}	
     					}
     				})
     				.setNegativeButton("Cannel", new DialogInterface.OnClickListener() {
     					public void onClick(DialogInterface dialog, int which) { 
     					}
     				}).create();
     				dlg.show();
     				
     				// Returning true consumes the long press, so no item click follows it.
     				return true;
     			}
     		});
        	
        	onScaleFolder();	
        }
    }
    
    public void onScaleFolder(){
		
	  	// Rebuilds the whole list from disk; a missing folder or a plain file at strPath leaves
	  	// the list unchanged.
	  	File dir = new File(strPath);
	    if(!dir.exists() || !dir.isDirectory()){
	        return ;
	    }
	    
	  	// listFiles returns null if the folder can't be read; the list is then left as it is.
	  	File[] files = dir.listFiles(jpgFileFilter);
	  	if(files == null){
	  		return;
	  	}
	  	
	  	// The old rows are cleared only after the folder has been read, so a failed read keeps
	  	// them.
	  	if(vList_data != null && vList_data.size()>0){
	  		vList_data.clear();
	  	}
	  	
	  	// Images are added first and then videos, each group in the order listFiles returns.
	  	int i=0;
	  	for(i=0;i<files.length;i++){
	  		File f = files[i];
	  		
	  		String name = f.getName();
	            
	  		HashMap<String, Object> map = new HashMap<String, Object>();
	  		
	  		map.put("title", name);
	  		map.put("type", FILE_TYPE_JPG);
	  		
	  		String strPathName = strPath+"/"+name;
	  		
	  		Bitmap bmp = BitmapFactory.decodeFile(strPathName);
	  		// The thumbnail is scaled and centre-cropped to 40 by 40 pixels; a 640x480 image
	  		// scales by 1/12 to about 53x40, then its middle 40 columns are kept.
	  		bmp = ThumbnailUtils.extractThumbnail(bmp,40,40);
	  		
	  		map.put("img", new BitmapDrawable(bmp).getCurrent());
	  		
	  		vList_data.add(map);
	  	}
	  	
	  	files = dir.listFiles(mp4FileFilter);
	  	
	  	for(i=0;i<files.length;i++){
	  		File f = files[i];
	  		
	  		String name = f.getName();
	            
	  		HashMap<String, Object> map = new HashMap<String, Object>();
	  		
	  		map.put("title", name);
	  		// Video rows carry no "img" entry; getView shows a fixed drawable for them.
	  		map.put("type", FILE_TYPE_MP4);
	  		
	  		vList_data.add(map);
	  	}
	  	
	  	// Notified whatever the list now holds, images, videos or nothing.
	  	vList_adapter.notifyDataSetChanged();
	}
    
    /**
     * Draws one cell per row map in the shared list; an item's id is its position.
     */
    public class VideoListAdapter extends BaseAdapter{
    	private ArrayList<Map<String,Object>> dataList;
    	private LayoutInflater mInflater;
    	Context context;
    	
    	@SuppressWarnings("unchecked")
    	public VideoListAdapter(Context context,List<?> data_list){
    		super();
    		this.context =  context;
    		mInflater = LayoutInflater.from(context);
    		dataList = (ArrayList<Map<String, Object>>) data_list;
    	}
    	@Override
    	public int getCount() {
    		return dataList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView,ViewGroup parent) {
    		ViewHolder holder;
    		
    		// A new cell is inflated only when no recycled view is offered; otherwise its holder
    		// is taken from the tag.
    		if(convertView == null){
    			holder = new ViewHolder();
    			
    			convertView = mInflater.inflate(R.layout.video_list_cell, null);
    			
    			holder.img = (ImageView)convertView.findViewById(R.id.iv_video_list_cell);
    			holder.tv = (TextView)convertView.findViewById(R.id.tvtitle_video_list_cell);
    			
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder)convertView.getTag();
    		}
    		
    		// Unboxes "type", which onScaleFolder sets on every row it builds.
    		int nType = (Integer)dataList.get(position).get("type");
    		
    		// Each type sets the background itself, so a recycled cell never keeps the previous
    		// row's image.
    		if(nType == FILE_TYPE_JPG){
    			holder.img.setBackgroundDrawable((Drawable)dataList.get(position).get("img"));
    		}
    		
    		if(nType == FILE_TYPE_MP4){
    			holder.img.setBackgroundResource(R.drawable.video_list_img);
    		}
    		
    		holder.tv.setText((String)dataList.get(position).get("title"));
    		
    		return convertView;
    	}
    	
    }
    
    /**
     * Keeps a cell's image and title views so reused cells skip findViewById.
     */
    public class ViewHolder{
		public ImageView img;
		public TextView tv;
	}

}
