/*
 * Shows a live camera stream on an Android surface and plays its sound, and saves snapshots and
 * recordings to external storage. setHolder registers this object for surface callbacks, and
 * surfaceCreated starts a PlayThread. That thread polls jpgPipe every 50 ms, decodes each JPEG and
 * draws it into dispRect, or draws a default image when no frames arrive. An AudioThread takes
 * frame nodes from framePipe, writes their sound bytes to a streaming AudioTrack and adopts each
 * node's jpgPipe as videoPipe. Both threads read the shared bPlay/bPause flags and feed audio and
 * video frames to wfRecoder while it is recording.
 */
package com.dorratra.wCAM;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class WFMyPlayer implements SurfaceHolder.Callback{
	
	private static final String TAG = "WFMyPlayer";
	private Context context;
	private SurfaceHolder holder = null;
	private Rect dispRect;
	private PlayThread playThread;
	private AudioThread audioThread;
	/**
	 * framePipe yields frame nodes carrying sound bytes and a JPEG pipe; videoPipe is taken from
	 * those nodes and read only for recording; jpgPipe feeds the display.
	 */
	private WFHTTPDataInterface.WFDataPipe framePipe;
	private WFHTTPDataInterface.WFDataPipe videoPipe;
	private WFHTTPDataInterface.WFDataPipe jpgPipe;
	private AudioTrack trackplayer = null;    
	private byte []  btPcmBuffer = new byte[1024];
	private int audioBufferSize;
	private ByteBuffer audioPcmBuffer;
    public WFMJPEGEncoder wfRecoder = null;  
	private int audioFramePlay=0;  
    private int videoFramePlay=0;  
    
	private boolean bPlay = false;     //it playing status of the player
	private boolean bPause = false;    //it pause status of the player 
	
	/**
	 * nPlayMaxFrame is the largest number of videoPipe frames PlayThread read between two audio
	 * frames, for example 5 if five JPEGs arrived between two sound nodes; onStartRecode passes it
	 * to the encoder.
	 */
	private int nPlayMaxFrame = 0;
	private int nPlayMaxFrameCount = 0;
	private boolean isHomePressed = false; 
	
	int[] adpcm_stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
			66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
			544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
			3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
			16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
	/**
	 * Indexed by a nibble 0 to 15; the second half repeats the first, so the sign bit never
	 * changes how the step index moves.
	 */
	int[] adpcm_indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
	
	/**
	 * Clears the pause flag as well, so onPlay also resumes a paused player.
	 */
	public void onPlay(){
		bPlay = true;
		bPause = false;
	}
	
	public void onStop(){
		bPlay = false;
	}
	
	public void onPause(){
		bPause = true;
	}
	
	public void onRemuse(){
		bPause = false;
	}
	
	public boolean isPause(){
		return bPause;
	}
	
	public boolean isStop(){
		return !bPlay;
	}
	
	public boolean isPlaying(){
		// The non-short-circuit & on two booleans gives the same result as &&.
		return bPlay & !bPause;
	}
	
	/**
	 * One counter under "ImageCount" in "user_info" (default 0) numbers both .jpg snapshots and
	 * .avi recordings, so each call to either consumes a number.
	 */
	public int ReadSharedPreferencesNameCount(){
		 SharedPreferences  userInfo = context.getSharedPreferences("user_info", 0); 
		 int nCount = userInfo.getInt("ImageCount",0);  
		 return nCount;
	}
	
	public void WriteSharedPreferencesNameCount(int nCount){
		SharedPreferences  userInfo = context.getSharedPreferences("user_info", 0); 
    	userInfo.edit().putInt("ImageCount", nCount).commit();
	}
	
	/**
	 * Returns true only when a new encoder was started; it fails with a toast if storage is not
	 * mounted or writable, and returns false if a recording is already running.
	 */
	public boolean onStartRecode(){ 
		boolean bResult = false;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
            Toast.makeText(context,  "Please insert sdcard!",Toast.LENGTH_LONG).show();  
        }else{
        	String strPath = Environment.getExternalStorageDirectory().getPath();
        	File testFile = new File(strPath);
        	if(testFile.canWrite()==false){
        		Toast.makeText(context,"File "+strPath+" can't write!\n",Toast.LENGTH_LONG).show();
        	}else{
        		strPath +=  context.getResources().getString(R.string.save_path);
        		testFile = new File(strPath);
        		if(testFile.exists()==false){
        			testFile.mkdir();
        		}
        		if(testFile.canWrite()==false){
        			Toast.makeText(context,"File "+strPath+" can't write!\n",Toast.LENGTH_LONG).show();
        		}else{
        			int nNameCount = ReadSharedPreferencesNameCount();
        			// Zero-pads to four digits with the locale's grouping, so 7 gives IMG_0007.avi
        			// and 12345 gives IMG_12,345.avi in an English locale.
        			String strPathName = strPath+String.format("IMG_%1$,04d",nNameCount)+".avi";
        			File file = new File(strPathName); 
        			// The counter advances before the recorder check, so the number is used up
        			// even when no recording starts.
        			WriteSharedPreferencesNameCount(nNameCount+1);
        			if(wfRecoder==null || wfRecoder.getRecoderStatus()==false){
        				wfRecoder = new WFMJPEGEncoder();
        				wfRecoder.setAviPathName(file.getPath());
        				wfRecoder.setRecordeFrame(nPlayMaxFrame);
        				if(wfRecoder.onStartRecorde()){
    						bResult = true;
    					}
        			}
        		}
        	}
        }
		return bResult;
	}
	
	public void onStopRecoder(){
		if(wfRecoder!=null && wfRecoder.getRecoderStatus()==true){
			wfRecoder.onStopRecorde();
		}
	}
	
	public boolean getRecoderStatus(){
		if(wfRecoder!=null){
			return wfRecoder.getRecoderStatus();
		}else{
			return false;
		}
	}

	/**
	 * Only clears the run flags, so each thread ends when it next checks bRunning; PlayThread is
	 * not interrupted here and can finish its current 50 ms sleep first.
	 */
	public void onDestory(){
		if(playThread!=null){
			playThread.bRunning = false;
			playThread = null;
		}
		if(audioThread!=null){
			audioThread.bRunning = false;
			audioThread = null;
		}
		onStopMusic();
	}
	
	/**
	 * Pausing stops PlayThread from decoding new frames, so the saved bitmap is the last one
	 * drawn, or the default image if none was. onRemuse runs regardless, so a player paused before
	 * the snapshot is unpaused afterwards.
	 */
	public void onCamera(){
		if(!isPause()){      //If the player is playing, pause it when you click to take a picture.
			onPause();
		}
		Bitmap bmp = playThread.getCameraPicture();
		onSaveCameraPicture (bmp);
		onRemuse();
	}

	public WFMyPlayer(Context ctx){
		holder = null;
		dispRect = null;
		context = ctx;
		playThread = null;
		framePipe = null;
		videoPipe = null;
		jpgPipe = null; 
		bPlay = false;
		bPause = false;
	}
	
	/**
	 * surfaceCreated and surfaceDestroyed arrive only after this registration, and they start and
	 * stop the threads.
	 */
	public void setHolder(SurfaceHolder h){
		holder = h;
		holder.addCallback(this);
	}
	
	public void setFramePipe(WFHTTPDataInterface.WFDataPipe p){
		framePipe = p;
	}
	
	public void setJpgPipe(WFHTTPDataInterface.WFDataPipe p){
		jpgPipe = p;
	}
	
	public void setDisplayRect(Rect r){
		dispRect = r;
	}
	
	public void setIsHomePressed(boolean bHome){
		isHomePressed = bHome;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}

	/**
	 * Also on returning from the home button, when surfaceDestroyed has stopped the audio and the
	 * draw thread has exited, the threads and audio start again.
	 */
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		if(isHomePressed==true){
			isHomePressed = false;
		}
		// The track is rebuilt here because surfaceDestroyed releases it and nulls the field.
		if(trackplayer==null){		  
		    onInitMusic();    
		}
		
		// Interrupting the previous draw thread breaks its sleep and ends its loop, so only the
		// new thread draws into the new holder.
		if(playThread != null){
			playThread.stopRequest();
		}
		this.holder = holder;
		playThread = new PlayThread();
		playThread.start();
		
		// surfaceDestroyed nulls audioThread, so a new one normally starts here; the else branch
		// only sets the flag again on a thread that is still referenced.
		if(audioThread==null){
		   audioThread = new AudioThread();
		   audioThread.start();  
		}else{
		   audioThread.bRunning=true;
		}	
		
		// A new AudioTrack starts stopped, and onPlayMusic writes only while the track is in
		// PLAYSTATE_PLAYING.
		if(trackplayer!=null){
		  trackplayer.play();  					
		}
	}

	/**
	 * PlayThread is left running; it returns once no canvas can be locked.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(audioThread!=null){
		  audioThread.bRunning = false;
		  audioThread = null;
		}
		
		onStopMusic();   
	}
	
	/**
	 * Builds an 8000 Hz mono 16-bit streaming track with the platform minimum buffer, releasing
	 * any existing track first.
	 */
	public void onInitMusic()   
	{
		if(trackplayer!=null){
		  	onStopMusic();
		}
		
		int nsamplateRate = 8000; 
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int nBufSize = AudioTrack.getMinBufferSize(nsamplateRate, channelConfig, nAudioFormat);
		trackplayer = new AudioTrack (AudioManager.STREAM_MUSIC,nsamplateRate, channelConfig,
					nAudioFormat, nBufSize,AudioTrack.MODE_STREAM);
		
		// Rounds the size down to a multiple of 1024 and then adds 1024; for example, a minimum of
		// 1600 gives 2624 / 1024 = 2, so 2048 + 1024 = 3072 bytes.
		audioPcmBuffer = ByteBuffer.allocate((nBufSize + 1024) / 1024 * 1024+1024);
		audioBufferSize = nBufSize;    
	}
	
	/**
	 * Only btData is written to the track. Data that arrives while the track is missing or not
	 * playing is dropped. Being synchronized with onStopMusic keeps the track from being released
	 * during a write.
	 */
	public synchronized void onPlayMusic(ByteBuffer pcmData, byte[] btData)
	{  	
		if(pcmData==null && btData==null ){
			return;
		}
		
		if(trackplayer!=null && trackplayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){ 
			trackplayer.write(btData,0,btData.length);
		}
	}

	/**
	 * Nulling the field lets AudioThread and surfaceCreated see that a new track must be built.
	 */
	public synchronized void onStopMusic()   
	{
		if (trackplayer != null) {     
            trackplayer.stop();
            trackplayer.release();
            trackplayer = null;
        }
	}
	
	/**
	 * Decodes 4-bit ADPCM nibbles into 16-bit little-endian PCM, starting from predsample and step
	 * index idx. It skips the first 4 input bytes, produces two samples per byte and returns the
	 * number of bytes written. For example, insize 260 gives 512 samples, which is 1024 bytes if
	 * outtsize allows.
	 */
	public int   adpcm_decorder(byte[]  inBuf, int  insize, byte [] outBuf, int  outtsize, int  predsample, int idx, int volset)
	{
	     int    step;
	     byte val;
	     int diffq, n;
	     byte    bSampleNum=0;
	     int Source_Idx = 4;
	     int Target_Idx=0; 

	     step = adpcm_stepTable[idx];
	     byte [] R_TargetBuffer = outBuf;
		 int TargetBuffer_Size = outtsize;
	     
	     // n counts output samples: two nibbles for each byte after the 4 skipped ones.
	     n=(insize-4)*2;

	     while(n>0){
	           val = inBuf[Source_Idx];

	           // The high nibble comes first and the low nibble second, and only the low nibble
	           // advances the source index. Because val is a signed byte, >>=4 sign-extends, and
	           // the mask below keeps just the 4 bits.
	           if(bSampleNum==0)
	           {
	                val>>=4;
	           }
	      	   else
	      	   {
	      	        Source_Idx++;         
	      	   }
	     	   val&=0xf;
	     	   bSampleNum^=1;
		    
	     	   // The index moves now, but diffq below still uses the old step; the new step is
	     	   // loaded only after the sample is formed.
	     	   idx += adpcm_indexTable[val];
	           
	     	   if (idx < 0)
	           {
	                idx = 0;
	           }
	           else if (idx > 88)
	           {
	                idx = 88;
	           }

	               // For example, with step 7 and nibble 5: 7>>3 is 0, bit 4 adds 7 and bit 1 adds
	               // 7>>2 = 1, so diffq is 8 and predsample rises by 8, while idx rises by 4.
	               diffq = step >> 3;
	               if ((val & 4) != 0) diffq += step;
	               if ((val & 2) != 0) diffq += step >> 1;
	               if ((val & 1) != 0) diffq += step >> 2;

	               if (val>7) predsample-=diffq;
	               else   predsample+=diffq;

	               // Clamps to the signed 16-bit range so the two output bytes hold the full
	               // sample.
	               if (predsample > 32767)   predsample = 32767;
	               else if (predsample < -32768)   predsample = -32768;

	           step = adpcm_stepTable[idx];
		    
	       	   /* output value*/ 	
			   
	           if(Target_Idx+2>TargetBuffer_Size)
	           {
	           	break;
	           }
			
			   // Scaling is applied to the output only, so the predictor for the next nibble is
			   // unchanged.
			   int outsample = predsample;
			   // volset is a percentage; for example, predsample 1000 at volset 50 outputs 500.
			   if(volset!=100){			
					outsample=predsample*volset/100;		
				}
		    
	           // The low byte goes first, which is the little-endian order the 16-bit track
	           // expects.
	           R_TargetBuffer[Target_Idx++]=(byte)(outsample);	
	           R_TargetBuffer[Target_Idx++]=(byte)(outsample>>8); 
	           n--;	      
	      	}
	    return Target_Idx;
	}
	
	/**
	 * Uses the same storage checks and shared counter as recordings and writes the bitmap as a
	 * quality-100 JPEG. An IOException is only printed, after the counter has already advanced.
	 */
	public void onSaveCameraPicture(Bitmap bmp){
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
            Toast.makeText(context, "Please insert sdcard!", Toast.LENGTH_LONG).show();  
        }else{
        	String strPath = Environment.getExternalStorageDirectory().getPath();
        	File testFile = new File(strPath);
        	if(testFile.canWrite()==false){
        		Toast.makeText(context,"File "+strPath+" can't write!\n",Toast.LENGTH_LONG).show();
        	}else{
        		strPath +=  context.getResources().getString(R.string.save_path);
        		testFile = new File(strPath);
        		if(testFile.exists()==false){
        			testFile.mkdir();
        		}
        		if(testFile.canWrite()==false){
        			Toast.makeText(context,"File "+strPath+" can't write!\n",Toast.LENGTH_LONG).show();
        		}else{
        			int nNameCount = ReadSharedPreferencesNameCount();
        			String strPathName = strPath+String.format("IMG_%1$,04d",nNameCount)+".jpg";
        			File file = new File(strPathName); 
        			WriteSharedPreferencesNameCount(nNameCount+1);
        			try {
        				FileOutputStream out = new FileOutputStream(file);
        				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        				out.close();
        				Toast.makeText(context, file.getName()+" is saved!", Toast.LENGTH_LONG).show();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        		}
        	}
        }
	}
	
	
	/**
	 * Runs until bRunning is cleared, pacing itself by pipe polling and 100 ms sleeps when no
	 * frame is ready.
	 */
	public class AudioThread extends Thread {	
	   public int frameCount = 0;
	   private boolean isWait = false;
	   KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
	   
	   public boolean bRunning = true;  	
	   /**
	    * isWait keeps a second wait from starting and makes threadNotify wake the thread only when
	    * it is actually waiting.
	    */
	   public synchronized void threadWait(){
			if(isWait==false){
				try{
					isWait = true;
					wait();
				} catch (InterruptedException e){
					e.printStackTrace();
				}
			}
		}

		public synchronized void threadNotify(){
			if(isWait){
				isWait = false;
				notify();
			}
		}  
		public void run() {
			// The cast requires the context to be a WFDisplayActivity.
			WFDisplayActivity cont = (WFDisplayActivity)context;
			while(bRunning){
				// While disconnected the track is released on each pass. Once connected, it is
				// rebuilt under the player's lock so it cannot race onPlayMusic or onStopMusic.
				if(cont.getHttpConnectStatus()==false){
					onStopMusic();
				}else synchronized(WFMyPlayer.this){
					if(trackplayer==null){		  
						onInitMusic();    
						trackplayer.play();
					}
        		}
				if(framePipe!=null && cont.getHttpConnectStatus()){
		        	 // A node is taken even while stopped or paused, so frames are consumed and
		        	 // discarded rather than queued.
		        	 WFHTTPDataInterface.WFFrameNode frameData = (WFHTTPDataInterface.WFFrameNode)framePipe.getNext();
		        	 if(bPlay==true  & bPause==false){ 	
			     		// Each empty poll sleeps 100 ms; after more than 40 empty polls in a row
			     		// (about 4 s) videoPipe is dropped, so the next node's pipe is adopted
			     		// fresh.
			     		if(frameData == null){ 
			     			   frameCount++;
			         		   if(frameCount>40) videoPipe = null;  
			         		   try {
									Thread.sleep(100);
			         		   } catch (InterruptedException e) {
									e.printStackTrace();
							   }			         		  
			        		   continue;
				    	}
			     		
			     		frameCount = 0;
			        	// The old pipe is locked while it is replaced by the pipe the new node
			        	// carries.
			        	if(videoPipe!=null){
		     	       		synchronized(videoPipe){
		     	       			if(frameData.jpgPipe!=null)
		     	       				videoPipe = frameData.jpgPipe;		     	       			
		     	       		}
		     	       	}else if(frameData.jpgPipe!=null){
			     			videoPipe = frameData.jpgPipe;
			     		}
			     		// Sound output, frame statistics and audio recording are all skipped while
			     		// the keyguard restricts input.
			     		if(km.inKeyguardRestrictedInputMode()==false){
			     			onPlayMusic(null, frameData.btSoundData);
			     		
			     			// nPlayMaxFrameCount is increased by PlayThread for each videoPipe
			     			// frame and reset on each audio frame, so the maximum tracks video
			     			// frames per audio frame.
			     			if(nPlayMaxFrameCount>nPlayMaxFrame){
			     				nPlayMaxFrame = nPlayMaxFrameCount;   
			     			}
			     			nPlayMaxFrameCount = 0;
			     			
			     			if(wfRecoder!=null && wfRecoder.getRecoderStatus()){
			     				wfRecoder.addAudioFrame(frameData.btSoundData,frameData.btSoundData.length);
			     			}
			     	    }
		        	 }
				}
		    }	
		}	     	
	}
	
	class PlayThread extends Thread {
		
		public boolean bCamera;
		public int mCountConnect=0;
		private boolean isWait = false;
		KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		public boolean bRunning = true;   	
		public Bitmap bmp = null;
		/**
		 * The default image is decoded once so it can be drawn whenever no live frame is
		 * available.
		 */
		public Bitmap bmpPrev = BitmapFactory.decodeResource(context.getResources(), R.drawable.display_default);
		public Bitmap bmpCamera = null;
		/**
		 * interrupt() wakes the 50 ms sleep, and run catches that and breaks out of its loop.
		 */
		public void stopRequest(){
			bRunning = false;
			interrupt();  //close in the running status
		}
		
		public synchronized void threadWait(){
			if(isWait==false){
				try{
					isWait = true;
					wait();
				} catch (InterruptedException e){
					e.printStackTrace();
				}
			}
		}

		public synchronized void threadNotify(){
			if(isWait){
				isWait = false;
				notify();
			}
		}  
		public void run() {
			WFDisplayActivity cont = (WFDisplayActivity)context;
			while(bRunning){
		         try {
		        	Thread.sleep(50);
		         } catch (InterruptedException ex) {
		        	ex.printStackTrace();
		        	break;
		         }
		         Canvas canvas = null;
		         // holder is set in surfaceCreated before this thread starts.
		         synchronized (holder) { 
		        	 try{

		        		 if(holder != null){ 
		        			 Rect rectHold = null;
		        			 // Only the dispRect area is locked. With no dispRect the canvas stays
		        			 // null, and continue passes through the finally block, which returns
		        			 // and ends the thread.
		        			 if(dispRect != null){
		        				 rectHold = new Rect(dispRect);
		        				 canvas = holder.lockCanvas(rectHold);
		        			 }	 
		        			 if(canvas==null) continue;
		        			 // The default image is drawn when the player is stopped, has no JPEG
		        			 // pipe or is disconnected.
		        			 if(bPlay && jpgPipe!=null && cont.getHttpConnectStatus()){
		        				 WFHTTPDataInterface.WFJPGDataNode jpgNode = (WFHTTPDataInterface.WFJPGDataNode)jpgPipe.getNext();
		        				 if(jpgNode!=null && km.inKeyguardRestrictedInputMode()==false){
		        					 mCountConnect = 0;
		        					 // While paused, nodes are still taken but not decoded, so no
		        					 // new bitmap is drawn.
		        					 if(!bPause){   
		        						 byte [] btReadData = jpgNode.bbData.array(); 
		        						 bmp = BitmapFactory.decodeByteArray(btReadData, 0, btReadData.length);
		        					 }
		        					 // At most one recording frame is taken from videoPipe per
		        					 // display pass.
		        					 if(videoPipe!=null){
		        						 jpgNode = (WFHTTPDataInterface.WFJPGDataNode)videoPipe.getNext();
		        						 if(jpgNode!=null && km.inKeyguardRestrictedInputMode()==false){
		        							 if(wfRecoder!=null && wfRecoder.getRecoderStatus()){
		        								 byte [] btReadData = jpgNode.bbData.array();
		        								 Log.d("WFMyPlayer","=== Robin test  ===");
		        								 Log.d("WFMyPlayer","data = "+btReadData+"  data.length = "+btReadData.length);
		        								 wfRecoder.addVideoFrame(btReadData,btReadData.length);
		        							 }
		        							 nPlayMaxFrameCount++;
		        						 }
		        					 }		        						 
		        					 if(bmp!=null){
		        						 Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		        						 canvas.drawBitmap(bmp, rectSrc, dispRect, null);
		        						 // bmpCamera keeps the last drawn frame for
		        						 // getCameraPicture, and bmp is cleared so the same frame
		        						 // is not drawn again.
		        						 bmpCamera = bmp;
		        						 bmp = null;   
		        					 }
		        				 }
		        				 // jpgNode here is the last node read, from videoPipe if one was
		        				 // read. More than 20 passes without a node (about 1 s) marks the
		        				 // connection lost, which makes AudioThread stop the sound.
		        				 if(jpgNode==null && ++mCountConnect>20){
		        					 if(bmpPrev==null){
		        						 bmpPrev = BitmapFactory.decodeResource(context.getResources(), R.drawable.display_default);
		        					 }
		        					 Rect rectSrc = new Rect(0, 0, bmpPrev.getWidth(), bmpPrev.getHeight());
		        					 canvas.drawBitmap(bmpPrev, rectSrc, dispRect, null);
		        					 cont.setHttpConnectStatus(false);
		        				 }
		        			 }else{
		        				 if(bmpPrev==null){
        							 bmpPrev = BitmapFactory.decodeResource(context.getResources(), R.drawable.display_default);
        						 }
		        				 Rect rectSrc = new Rect(0, 0, bmpPrev.getWidth(), bmpPrev.getHeight());
		        				 canvas.drawBitmap(bmpPrev, rectSrc, dispRect, null);
		        		     }
		        		 }
		        	}catch(Exception e){ 
		        		e.printStackTrace(); 
		        	}finally{ 
		        			if(holder != null && canvas != null){
		        				holder.unlockCanvasAndPost(canvas);  
		        				try{
									if(holder!=null){
										canvas = holder.lockCanvas(new Rect(0,0,0,0));
										if(canvas!=null){
											holder.unlockCanvasAndPost(canvas);  
										}	
									}
								}catch(Exception e){
									e.printStackTrace();
								}
		        			}else{
		        				// no canvas could be locked: stop drawing
		        				return;
		        			}
		        	}
		         }
		    }	
		}	
		
		/**
		 * Returns the last drawn frame, or the default image if none has been drawn.
		 */
		public Bitmap getCameraPicture(){
			if(bmpCamera!=null)
				return bmpCamera;
			else
				return bmpPrev;
		}
	}
	
}
