/*
 * Plays back a recorded file from a remote host over HTTP. onCreate opens the stream with a
 * SetLocalAviPlay request through WFHTTPTFDataInterface, and two worker threads consume its pipes.
 * AudioThread takes frame nodes from framePipe, writes their PCM to an 8 kHz mono 16-bit
 * AudioTrack and passes each node's JPEG pipe on through videoPipe. PlayThread decodes JPEG nodes
 * from jpgPipe and draws them into dispRect on the SurfaceView. Floating top and bottom bars
 * control position, pause and volume by sending further SetLocalAviPlay requests and checking that
 * the reply's first '&'-separated field is "0". Worker threads post position changes to m_Handler,
 * bPause, nAudioIndex and the connection flag are shared by the UI and both threads, and onStop
 * clears both threads' run flags and waits for them to end before releasing audio.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratra.wCAM.WFHTTPTFDataInterface.WFDataPipe;
import com.dorratra.wCAM.WFHTTPTFDataInterface.WFFrameNode;
import com.dorratra.wCAM.WFHTTPTFDataInterface.WFJPGDataNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

public class WFTFMyPlayer extends Activity implements OnClickListener
{
	private static final String TAG = "WFTFMyPlayer";
	/**
	 * Handler message codes: SERIAL updates the position display only when the position moves one
	 * step forward, RANDOM always updates it.
	 */
	private static final int SEEKBAR_SERIAL_CHANGE 	= 0;
	private static final int SEEKBAR_RANDOM_CHANGE 	= 1;
	
	/**
	 * Set in onCreate before PlayThread is constructed, because PlayThread's field initializer
	 * decodes the default image through it.
	 */
	private Context context;
	private SurfaceHolder holder = null;
	private SurfaceView cameraView = null;

	private WFDataPipe framePipe = null;
	/**
	 * Replaced by AudioThread with the JPEG pipe of each frame node it receives, and set to null
	 * after more than 40 empty polls; PlayThread takes one node from it per JPEG it shows, to
	 * count them.
	 */
	private WFDataPipe videoPipe = null;
	private WFDataPipe jpgPipe = null;
	private PlayThread playThread = null;
	private AudioThread audioThread = null;
	private WFHTTPTFDataInterface dataHttpInterface;
	
	/**
	 * Target area for every drawn frame; recomputed by getDefaultDisplay when the bars are toggled
	 * or the configuration changes.
	 */
	private Rect dispRect = null;
	private boolean bPlay = true;
	/**
	 * Mirrors the remote playback state: it changes only after the host answers a request with a
	 * first field of "0", and both threads read it to skip decoding and audio.
	 */
	private boolean bPause = false;
	/**
	 * Cleared by PlayThread after more than 20 empty JPEG polls; AudioThread stops the track while
	 * it is false.
	 */
	private boolean bConnected = false;
	/**
	 * Makes AudioThread's P2P ending run once; bToastShow, set alongside it, makes onDestroy show
	 * the finished toast.
	 */
	private boolean bAudioFinished = false;
	private boolean bToastShow = false;
	/**
	 * True while the bars are hidden; getDefaultDisplay then makes the portrait picture taller.
	 */
	private boolean bInvisible = false;
	private ByteBuffer audioPcmBuffer;
	private AudioTrack trackplayer = null;
	private AudioManager audioManager = null;
	private byte[] btPcmBuffer = new byte[1024];
	private int audioFramePlay = 0;
	private int videoFramePlay = 0;
	/**
	 * nPlayMaxFrameCount counts the video nodes PlayThread took since AudioThread's last audio
	 * frame; AudioThread keeps the largest such count in nPlayMaxFrame and then resets it.
	 */
	private int nPlayMaxFrame = 0;
	private int nPlayMaxFrameCount = 0;
	private int audioBufferSize;
	
	/**
	 * Number of seek positions, MaxAudioIndex / 16 + 1; it is also the top seek bar's maximum and
	 * the total length shown as minutes:seconds.
	 */
	private int nAudioCount = 0;
	/**
	 * Current position in the same units; it is multiplied by 16 when sent to the host in a seek
	 * request.
	 */
	private int nAudioIndex = 0;	
	private int nPlayingAudioCount = 0;
	
	private String strFilename = "";
	private String strHostIP = "";
	
	private LinearLayout llTop = null;
	private LinearLayout llBottom = null;
	
	private SeekBar m_SeekBarTop;
	private SeekBar m_SeekBarBottom;
	private ImageButton m_ImageButton;
	private ImageButton button_pre;
	private ImageButton button_next;
	private ImageButton button_middle;
	private TextView m_TextView_Begin;
	private TextView m_TextView_Length;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 获取Layout 窗口
		setContentView(R.layout.sd_display);

		// The extras must hold HostIP, Filename and MaxAudioIndex; a missing bundle or a
		// non-numeric MaxAudioIndex throws here.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		strHostIP = bundle.getString("HostIP");
		strFilename = bundle.getString("Filename");
		// Integer division: a MaxAudioIndex of "160" gives 160 / 16 + 1 = 11 positions, shown as
		// 00:11.
		nAudioCount = Integer.parseInt(bundle.getString("MaxAudioIndex")) / 16 + 1;
		Log.d(TAG, "filename:" + strFilename);
		Log.d(TAG, "MaxAudioIndex:" + String.valueOf(nAudioCount));
		
		// 摄像头视频窗口
		cameraView = (SurfaceView) findViewById(R.id.SurfaceView);
		cameraView.setOnClickListener(this);
		
		dataHttpInterface = new WFHTTPTFDataInterface(this);

		// 获取视频接收管道
		framePipe = dataHttpInterface.getFrameDataPipe();

		// 获取jpg接收管道
		jpgPipe = dataHttpInterface.getJpgPipe();

		// The opening request uses the same SetLocalAviPlay form as the controls, with both
		// trailing fields 0; its data arrives through the pipes fetched above.
		String strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + strFilename + "&0&0>";
		dataHttpInterface.onConnection(strUrl);
		
		// Must be set before onCreateFloatBottomLayout, which reads the stream volume from it.
		audioManager = (AudioManager) WFTFMyPlayer.this.getSystemService(Context.AUDIO_SERVICE);
		
		context = this;
		
		// Computed before the threads start, so PlayThread has a target rectangle on its first
		// pass.
		dispRect = this.getDefaultDisplay();
		
		// The top bar is built after nAudioCount is known, since its length text and seek bar
		// maximum come from it.
		onCreateFloatTopLayout();
		
		onCreateFloatBottomLayout();
		
		onInitMusic();
		
		// holder must be assigned before PlayThread starts, because its loop synchronizes on it.
		holder = cameraView.getHolder();
		holder.addCallback(new SurfaceListener()); //添加Callback监听
		
		playThread = new PlayThread();
		playThread.start();
		
		// onPlayMusic writes only to a playing track, so the track created by onInitMusic is
		// started here before AudioThread begins feeding it.
		trackplayer.play();

		audioThread = new AudioThread();
		audioThread.start();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "=== onStop");
		// Clearing both run flags lets each loop end after its current pass; the loop below polls
		// every 200 ms until both threads have terminated.
		playThread.bRunning = false;
		audioThread.bRunning = false;
		
		dataHttpInterface.onDisconnection();

		while (true)
		{
			Log.d(TAG, "=== WFTFMyPlayer1 " + audioThread.getState());
			Log.d(TAG, "=== WFTFMyPlayer2 " + playThread.getState());
			if (audioThread.getState() == Thread.State.TERMINATED && playThread.getState() == Thread.State.TERMINATED)
			{
				break;
			}
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}


		playThread = null;
		audioThread = null;
		dataHttpInterface = null;

		// The track is released only after both threads end, because AudioThread re-creates it
		// whenever it finds it null while connected.
		onStopMusic();
		
		super.onStop();

		// Finishing here ends the activity whenever it is stopped.
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "=== onDestroy");
		// bToastShow is set only by AudioThread's P2P branch, which also calls finish.
		if ( bToastShow )
		{
			Toast.makeText(this, "Play finished!!!", Toast.LENGTH_SHORT).show();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	/**
	 * Replaces any existing track with a streaming 8 kHz mono 16-bit track whose buffer is the
	 * platform minimum, and sizes audioPcmBuffer from that minimum.
	 */
	public void onInitMusic()
	{
		if (trackplayer != null)
		{
			onStopMusic();
		}

		// 获得构建对象的最小缓冲区大小
		int bufsize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC,
				8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufsize,
				AudioTrack.MODE_STREAM);
		
		// Rounds up to the next multiple of 1024 and adds one more block: a minimum of 1600 bytes
		// gives (2624 / 1024) * 1024 + 1024 = 3072.
		audioPcmBuffer = ByteBuffer.allocate((bufsize + 1024) / 1024 * 1024 + 1024);
		
		audioBufferSize = bufsize;
		
	}

	/**
	 * AudioThread calls this with bbData null and one frame's sound bytes in data; only data is
	 * written to the track.
	 */
	public void onPlayMusic(ByteBuffer bbData, byte[] data)
	{
		Log.d(TAG, "=== onPlayMusic");
		if (bbData != null || data != null)
		{
			// The interface's index is clamped to nAudioCount, and a message is posted only when
			// the index changes; the handler then moves the bar only if the new index is one past
			// its progress.
			int intIndex = dataHttpInterface.getAudioIndex();
			if (intIndex > nAudioCount)
			{
				nAudioIndex = nAudioCount;
				
				Message msg = new Message();
				msg.what = SEEKBAR_SERIAL_CHANGE;
				m_Handler.sendMessage(msg);
			}
			else if (nAudioIndex != intIndex)
			{
				nAudioIndex = intIndex;
				
				Message msg = new Message();
				msg.what = SEEKBAR_SERIAL_CHANGE;
				m_Handler.sendMessage(msg);			
			}
			
			int len = 0;

			// Writes happen only while the track is playing, so after a stop the frame's sound is
			// dropped and len stays 0.
			if (trackplayer != null && trackplayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				len = trackplayer.write(data, 0, data.length);
			}
			
			// Adds the value returned by write, the count of bytes the track accepted.
			nPlayingAudioCount += len;
			
		}
	}
	
	/**
	 * Does nothing when the track is already null, so AudioThread can call it on every
	 * disconnected pass.
	 */
	public void onStopMusic()
	{
		if (trackplayer != null)
		{
			trackplayer.stop();
			trackplayer.release();
			trackplayer = null;
		}
	}
	
	/**
	 * 设置HTTP 链接状态
	 * 
	 * @param bConnected
	 *            true=connect 已连接 false=disconnect 已断开
	 */
	public void setHttpConnectStatus(boolean bConnected)
	{
		this.bConnected = bConnected;
	}

	/**
	 * 得到Http连接情况
	 * 
	 * @return true=connect 已连接 false=disconnect 已断开
	 */
	public boolean getHttpConnectStatus()
	{
		return bConnected;
	}
	
	public void setDisplayRect(Rect rt)
	{
		dispRect = rt;
	}
	
	/**
	 * Fits a picture in 640:480 proportion into the display. In landscape it uses the full height
	 * with a centred width. In portrait it uses the full width, placed 70 px above centre and made
	 * 1.2 times taller while the bars are hidden.
	 */
	public Rect getDefaultDisplay()
	{
		Rect rt;
		Display dp = getWindowManager().getDefaultDisplay();
		int width = dp.getWidth();
		int height = dp.getHeight();
		
		if ( bInvisible )
		{
			if ( width > height )
			{
				// On an 800x480 landscape display, w = 480 * 640 / 480 = 640 and l = 80, giving
				// the rectangle (80, 0, 720, 480).
				int w = height * 640 / 480;
				int l = (width - w) / 2;
				
				rt = new Rect(l, 0, l + w, height);
				
			}
			else
			{
				// On a 480x800 portrait display, h = 360 is enlarged to 432 and t1 = (800 - 432) /
				// 2 - 70 = 114, giving (0, 114, 480, 546).
				int h = width * 480 / 640;
				
				h = (int)(h * 1.2);
				int 	t1 = (height - h) / 2 - 70;
				rt = new Rect(0, t1, width, t1 + h);
				
			}
		}
		else
		{
			if ( width > height )
			{
				int w = height * 640 / 480;
				int l = (width - w) / 2;
				
				rt = new Rect(l, 0, l + w, height);
				
			}
			else
			{
				// The same 480x800 display with the bars visible: h = 360 and t = 150, giving (0,
				// 150, 480, 510).
				int h = width * 480 / 640;
				
				int t = (height - h) / 2 - 70;
				rt = new Rect(0, t, width, t + h);
			}
		}
		
		return rt;
	}
	
	/**
	 * Builds the top bar at 300/320 of the display width and 80/480 of its height (450x133 on
	 * 480x800), shows the total length, and wires the position seek bar and the button that hides
	 * the bars.
	 */
	public void onCreateFloatTopLayout()
	{
		Display dp = getWindowManager().getDefaultDisplay();
		int width = dp.getWidth() * 300 / 320;
		int height = dp.getHeight() * 80 / 480;		
		
		llTop = onCreateLayout(R.layout.float_top_window_tf_play, width, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new Rect(0, 0, 0, 0));
		
		m_TextView_Begin = (TextView)llTop.findViewById(R.id.lv_bigin);
		m_TextView_Length = (TextView)llTop.findViewById(R.id.lv_length);
		m_SeekBarTop = (SeekBar)llTop.findViewById(R.id.seekBarTop);
		
		m_ImageButton = (ImageButton)llTop.findViewById(R.id.ib_strench);
		
		// The length is shown as two-digit minutes and seconds, counting one position as a second:
		// 75 positions show " 01:15".
		int intSec = nAudioCount % 60;
		int intMinute = nAudioCount / 60;
		
		String strSec, strMinute;
		if ( intSec <= 9 )
		{
			strSec = "0" + String.valueOf(intSec);
		}
		else
		{
			strSec = String.valueOf(intSec);
		}
		
		if ( intMinute <= 9 )
		{
			strMinute = "0" + String.valueOf(intMinute);
		}
		else
		{
			strMinute = String.valueOf(intMinute);
		}
		
		m_TextView_Length.setText(" " + strMinute + ":" + strSec);
		m_SeekBarTop.setMax(nAudioCount);
		
		// Sets the start text and progress to the current nAudioIndex, which matters when the bar
		// is rebuilt after a configuration change.
		letSeekBarChange();
		
		m_SeekBarTop.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
	               Log.d("kkk", "*** onStopTrackingTouch");
				if ( !bPause )
				{
					;
				}
				else
				{
					try
					{
						String strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + strFilename + "&4&" + String.valueOf(seekBar.getProgress() * 16) + ">";
		                Log.d("kkk", "*** onStopTrackingTouch play url:" + strUrl);
						Log.d(TAG, "=== play url:" + strUrl);
						URL url = new URL(strUrl);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.setRequestMethod("POST");       
						conn.setReadTimeout(500);       

						// The reply is taken from a single read of at most 100 bytes, trimmed and
						// split on '&'; only a first field of "0" counts as accepted.
						if (conn.getResponseCode() == 200)
						{       
							conn.connect();
							InputStream is = conn.getInputStream();
							byte[] buf = new byte[100];
							is.read(buf);

							String tmpStr = new String(buf).trim();
							Log.d(TAG, "=== tmpStr:" + tmpStr);
							String strSplit[] = tmpStr.split("&");

							conn.disconnect();
					                               

							if (strSplit[0].equals("0"))
							{

								Log.d(TAG, "=== equals 0");
							
								button_middle.setImageResource(R.drawable.pause40x40);
								bPause = false;
							}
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
				}
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				stopAudioTrack();
				
				button_middle.setImageResource(R.drawable.play40x40);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Log.d(TAG, "onProgressChanged:" + String.valueOf(progress));
				
				int intSec = progress % 60;
				int intMinute = progress / 60;
				
				String strSec, strMinute;
				if ( intSec <= 9 )
				{
					strSec = "0" + String.valueOf(intSec);
				}
				else
				{
					strSec = String.valueOf(intSec);
				}
				
				if ( intMinute <= 9 )
				{
					strMinute = "0" + String.valueOf(intMinute);
				}
				else
				{
					strMinute = String.valueOf(intMinute);
				}
				
				m_TextView_Begin.setText(strMinute + ":" + strSec + " ");
			}
		});
		
		m_ImageButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onHideOrShowLinearLayout();
			}
		});
	}
			
	/**
	 * Builds the bottom bar with the same size rule as the top one, and wires the rewind,
	 * pause/resume and forward buttons plus a volume seek bar bound to the music stream.
	 */
	public void onCreateFloatBottomLayout()
	{
		Display dp = getWindowManager().getDefaultDisplay();
		int width = dp.getWidth() * 300 / 320;
		int height = dp.getHeight() * 80 / 480;
		
		llBottom = onCreateLayout(R.layout.float_botton_window_tf_play, width, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new Rect(0, 0, 0, 0));
		
		button_pre = (ImageButton)llBottom.findViewById(R.id.bottom_float_pre);
		button_middle = (ImageButton)llBottom.findViewById(R.id.bottom_float_middle);
		if ( bPause )
		{
			button_middle.setImageResource(R.drawable.play40x40);
		}
		button_next = (ImageButton)llBottom.findViewById(R.id.bottom_float_next);
		
		m_SeekBarBottom = (SeekBar)llBottom.findViewById(R.id.seekBarBottom);
		
		button_pre.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "=== PreClick");

				button_middle.setImageResource(R.drawable.pause40x40);
				
				// Jumps back 5 positions and clamps at 0, so from index 3 the target is 0.
				int intTmpAudioIndex = nAudioIndex - 5;
				if ( intTmpAudioIndex < 0 )
				{
					intTmpAudioIndex = 0;
				}
				playWhichAudioTrack(intTmpAudioIndex);
			}
		});

		// Only swaps the pressed and released icons; returning false lets the click listener still
		// run.
		button_pre.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					button_pre.setImageResource(R.drawable.click_rewind40x40);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					button_pre.setImageResource(R.drawable.rewind40x40);
				}
				return false;
			}
		});

		button_middle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String strUrl;
				// The request chosen depends on bPause, and only a reply whose first field is "0"
				// flips bPause, so a failed request leaves the state unchanged.
				if ( bPause )
				{
					strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + strFilename + "&2&0>";
				}
				else
				{
					strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + strFilename + "&1&0>";
				}
				
				HttpURLConnection conn = null;
				try
				{
					Log.d(TAG, "=== onClick");
					URL url = new URL(strUrl);
					conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("POST");       
					conn.setReadTimeout(500);       

					if (conn.getResponseCode() == 200)
					{       
						conn.connect();
						InputStream is = conn.getInputStream();
						byte[] buf = new byte[100];
						is.read(buf);

						String tmpStr = new String(buf).trim();
						Log.d(TAG, "=== tmpStr:" + tmpStr);
						String strSplit[] = tmpStr.split("&");
				                               

						if (strSplit[0].equals("0"))
						{
							if ( bPause )
							{
								bPause = false;
							}
							else
							{
								bPause = true;
							}
						}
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
				finally
				{
					if (conn != null)
						conn.disconnect();
				}
			}
		});
		button_middle.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The icon pair depends on bPause at touch time, before the click handler flips
				// it.
				if ( bPause )
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						button_middle.setImageResource(R.drawable.click_play40x40);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP)
					{
						button_middle.setImageResource(R.drawable.pause40x40);
					}
				}
				else
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						button_middle.setImageResource(R.drawable.click_pause40x40);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP)
					{
						button_middle.setImageResource(R.drawable.play40x40);
					}
				}
				return false;
			}
		});
		
		button_next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				button_middle.setImageResource(R.drawable.pause40x40);
				// Jumps forward 5 positions only when the target stays below nAudioCount; with 11
				// positions, index 7 gives 12 and nothing happens.
				int intTmpAudioIndex = nAudioIndex + 5;
				if ( intTmpAudioIndex < nAudioCount )
				{
					playWhichAudioTrack(intTmpAudioIndex);
				}
			}
		});
		
		button_next.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					button_next.setImageResource(R.drawable.click_forward40x40);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					button_next.setImageResource(R.drawable.forward40x40);
				}
				return false;
			}
		});
		
		// The bar uses the stream's own volume steps, so its progress goes straight to
		// setStreamVolume with no UI flags.
		m_SeekBarBottom.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		m_SeekBarBottom.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		m_SeekBarBottom.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
			}
		});
		
	}

	/**
	 * Inflates the layout and adds it on top of the existing content with the given size and
	 * gravity, taking the margins from the Rect's four sides; the callers shown pass an empty
	 * Rect.
	 */
	public LinearLayout onCreateLayout(int res, int w, int h, int gravity, Rect rtMargin)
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
	
	/**
	 * Shows nAudioIndex as minutes:seconds and moves the top bar to it; the null checks cover
	 * calls made before the top bar exists.
	 */
	public void letSeekBarChange()
	{
		int intSec = nAudioIndex % 60;
		int intMinute = nAudioIndex / 60;
		
		String strSec, strMinute;
		if ( intSec <= 9 )
		{
			strSec = "0" + String.valueOf(intSec);
		}
		else
		{
			strSec = String.valueOf(intSec);
		}
		
		if ( intMinute <= 9 )
		{
			strMinute = "0" + String.valueOf(intMinute);
		}
		else
		{
			strMinute = String.valueOf(intMinute);
		}
		
		if ( m_TextView_Begin != null )
		{
			m_TextView_Begin.setText(strMinute + ":" + strSec + " ");
		}
		
		if ( m_SeekBarTop != null )
		{
			m_SeekBarTop.setProgress(nAudioIndex);
		}
	}
	
	/**
	 * Seeks in two steps. While playing, it first sends the request that sets bPause on a "0"
	 * reply. After that, or straight away when already paused, it sends the seek with offset index
	 * * 16.
	 */
	public void playWhichAudioTrack(int intTmpAudioIndex)
	{
		boolean bCanSeek = false;
		if ( !bPause )
		{
			try
			{
				String strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + strFilename + "&1&0>";
				Log.d(TAG, "=== stop url:" + strUrl);
				URL url = new URL(strUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("POST");       
				conn.setReadTimeout(500);       

				if (conn.getResponseCode() == 200)
				{       
					Log.d(TAG, "=== HTTP_OK");
					conn.connect();
					InputStream is = conn.getInputStream();
					byte[] buf = new byte[100];
					is.read(buf);

					String tmpStr = new String(buf).trim();
					Log.d(TAG, "=== tmpStr:" + tmpStr);
					String strSplit[] = tmpStr.split("&");

					conn.disconnect();
			                               

					if (strSplit[0].equals("0"))
					{
						bPause = true;
						bCanSeek = true;
					}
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
		}
		else
		{
			bCanSeek = true;
		}
		
		// If the first request fails or its reply is not "0", no seek is sent.
		if ( bCanSeek )
		{
			try
			{
				// Index 7 becomes offset 112; a "0" reply clears bPause, stores the index and
				// moves the bar through SEEKBAR_RANDOM_CHANGE.
				String strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + strFilename + "&4&" + String.valueOf(intTmpAudioIndex * 16) + ">";
				Log.d(TAG, "=== play url:" + strUrl);
				URL url = new URL(strUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("POST");       
				conn.setReadTimeout(500);       

				if (conn.getResponseCode() == 200)
				{       
					conn.connect();
					InputStream is = conn.getInputStream();
					byte[] buf = new byte[100];
					is.read(buf);

					String tmpStr = new String(buf).trim();
					Log.d(TAG, "=== tmpStr:" + tmpStr);
					String strSplit[] = tmpStr.split("&");

					conn.disconnect();
			                               

					if (strSplit[0].equals("0"))
					{

						Log.d(TAG, "=== equals 0");
					
						bPause = false;
						nAudioIndex = intTmpAudioIndex;
						
						Message msg = new Message();
						msg.what = SEEKBAR_RANDOM_CHANGE;
						m_Handler.sendMessage(msg);	
					}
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
		}
	}
	
	/**
	 * Created with the activity, so it runs on the activity's thread; the worker threads post here
	 * to update the seek bar and text.
	 */
	private Handler m_Handler= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case SEEKBAR_SERIAL_CHANGE:
					// Serial updates apply only to a one-step advance: with progress 7, index 8
					// moves the bar but index 9 is ignored.
					if ( m_SeekBarTop.getProgress() + 1 == nAudioIndex )
					{
						letSeekBarChange();
					}
					break;
				case SEEKBAR_RANDOM_CHANGE:
					letSeekBarChange();
					break;
				default:
					break;
			}
		}
			
	};
	
	/**
	 * The callbacks do nothing; PlayThread instead skips a pass whenever lockCanvas returns null.
	 */
	private class SurfaceListener implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height)
		{
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}

	}
	
	/**
	 * Draws the video: each pass sleeps 50 ms, then, holding the lock on holder, draws the next
	 * decoded JPEG or the default image into dispRect.
	 */
	public class PlayThread extends Thread
	{

		public int mCountConnect = 0;
		private boolean isWait = false;
		public volatile boolean bRunning = true;
		public boolean bCamera;
		public Bitmap bmp = null;
		/**
		 * Decoded when the thread is constructed, through context, so context must be set before
		 * the thread is created.
		 */
		public Bitmap bmpPrev = BitmapFactory.decodeResource(context.getResources(), R.drawable.display_default);	// 无视频时默认显示图片
		public Bitmap bmpCamera = null;

		/**
		 * The interrupt cuts the current 50 ms sleep short, as well as ending the loop.
		 */
		public void stopRequest()
		{
			bRunning = false;
			interrupt();
		}

		/**
		 * 线程等待
		 */
		public synchronized void threadWait()
		{
			if (isWait)
			{
				return;
			}

			try
			{
				this.isWait = true;
				wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * 线程唤醒
		 */
		public synchronized void threadNotify()
		{
			if (!isWait)
			{
				return;
			}

			isWait = false;
			notify();
		}

		@Override
		public void run()
		{
			while (bRunning)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				
				synchronized (holder)
				{
					Canvas canvas = null;

					try
					{
						// 锁定整个区域
						
						if (holder != null)
						{
							if (dispRect != null)
							{
								// A copy is passed because lockCanvas may change the dirty
								// rectangle it is given.
								canvas = holder.lockCanvas(new Rect(dispRect));
							}
						}
						else
						{
							break;
						}
						if (canvas == null)
						{
							// A null canvas means the surface is not ready; continue still runs
							// the finally block, which does nothing without a canvas.
							continue;
						}
						// 有http链接
						if (bPlay && jpgPipe != null && getHttpConnectStatus())
						{
							// 判断是P2P模式还是HTTP模式
							if (!dataHttpInterface.getIsP2P())
							{
								// http
								// 得到一帧jpg数据节点
								WFJPGDataNode jpgNode = (WFJPGDataNode) jpgPipe.getNext();
								if (jpgNode != null)
								{
									/* 说明jpg获取到数据 */
									mCountConnect = 0;
									// While paused the node is still taken but not decoded, so bmp
									// stays null and nothing new is drawn.
									if (!bPause)
									{
										byte[] data = jpgNode.bbData.array();
										bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
									}

									// One node is also taken from the current frame's JPEG pipe
									// for each JPEG shown, and each hit is counted in
									// nPlayMaxFrameCount for AudioThread.
									if (videoPipe != null)
									{
										jpgNode = (WFJPGDataNode) videoPipe.getNext();
										if (jpgNode != null)
										{
											nPlayMaxFrameCount++;
										}
									}

									if (bmp != null)
									{
										Rect rtSrc = new Rect(0, 0,bmp.getWidth(), bmp.getHeight());
										canvas.drawBitmap(bmp, rtSrc,dispRect, null);
										bmpCamera = bmp;
										bmp = null;
										
									}
								}
								// jpgNode 可能已被 videoPipe 的节点替换
								if (jpgNode == null && !bPause)
								{
									mCountConnect++;
									// More than 20 empty passes, with a 50 ms sleep each, draw the
									// default image and mark the connection lost, which makes
									// AudioThread stop the track.
									if (mCountConnect > 20)
									{
										if(bmpPrev == null)
											bmpPrev = BitmapFactory.decodeResource(context.getResources(), R.drawable.display_default);
										Rect rtSrc = new Rect(0, 0, bmpPrev.getWidth(), bmpPrev.getHeight());
										canvas.drawBitmap(bmpPrev, rtSrc, dispRect, null);

										setHttpConnectStatus(false);
									}
								}
							}
						}
						else // 无http链接
						{
							// While paused and disconnected nothing is drawn; the finally block
							// still posts the locked canvas.
							if(bPause)
							{
								continue;
							}
							
							if(bmpPrev == null)
							{
								bmpPrev = BitmapFactory.decodeResource(context.getResources(), R.drawable.display_default);
							}
							Rect rtSrc = new Rect(0, 0, bmpPrev.getWidth(), bmpPrev.getHeight());
							canvas.drawBitmap(bmpPrev, rtSrc, dispRect, null);
						}

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						
						if (holder != null && canvas != null)
						{
							// 更新屏幕显示内容
							holder.unlockCanvasAndPost(canvas);
							try
							{
								if (holder != null)
								{
									canvas = holder.lockCanvas(new Rect(0, 0, 0, 0));
									if (canvas != null)
									{
										holder.unlockCanvasAndPost(canvas);
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}			
						}
						
					}
				}
			}
		}
	};

	/**
	 * Feeds audio and manages the track: it stops the track while disconnected, re-creates and
	 * starts it when connected again, and consumes frame nodes from framePipe.
	 */
	public class AudioThread extends Thread
	{

		public int frameCount = 0;
		private boolean isWait = false;
		public volatile boolean bRunning = true;

		/**
		 * 线程等待
		 */
		public synchronized void threadWait()
		{
			if (isWait)
			{
				return;
			}

			try
			{
				this.isWait = true;
				wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * 线程唤醒
		 */
		public synchronized void threadNotify()
		{
			if (!isWait)
			{
				return;
			}

			isWait = false;
			notify();
		}

		@Override
		public void run()
		{
			while (bRunning)
			{

				if (!getHttpConnectStatus())
				{
					onStopMusic();
				}
				else if (trackplayer == null)
				{
					onInitMusic();
					trackplayer.play();
				}

				if (framePipe == null || (getHttpConnectStatus() == false))
				{
				}
				else
				{
					// 判断是P2P模式还是HTTP模式
					if (dataHttpInterface.getIsP2P())
					{
						// In P2P mode playback is ended once: the position is set to the end, an
						// update is posted, and the activity finishes after 200 ms. Later passes
						// go straight back to the loop test.
						if(bAudioFinished)
						{
							continue;
						}
						bAudioFinished = true;
						bToastShow = true;
						
						nAudioIndex = nAudioCount;
						
						Message msg = new Message();
						msg.what = SEEKBAR_RANDOM_CHANGE;
						m_Handler.sendMessage(msg);
						
						try
						{
							Thread.sleep(200);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						finish();
					}
					else
					{
						// geth http数据
						WFFrameNode frameData = (WFFrameNode) framePipe.getNext();
						// Nodes taken while paused or with bPlay false are discarded, and in that
						// case the loop does not sleep.
						if (bPlay && !bPause)
						{
							if (frameData == null)
							{
								frameCount++;
								// After more than 40 consecutive empty polls, about 4 s at 100 ms
								// each, videoPipe is dropped and PlayThread stops taking nodes
								// from it.
								if (frameCount > 40)
								{
									videoPipe = null;
								}
								/* 一定休眠 */
								try
								{
									Thread.sleep(100);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								frameCount = 0;
								if (videoPipe != null)
								{
									synchronized (videoPipe)
									{
										// A node without its own JPEG pipe keeps the previous one.
										if ( frameData.jpgPipe != null )
										{
											videoPipe = frameData.jpgPipe;
										}
									}
								}
								else
								{
									if ( frameData.jpgPipe != null )
									{
										videoPipe = frameData.jpgPipe;
									}
									
								}
								onPlayMusic(null, frameData.btSoundData);
								
								// Keeps the largest number of video nodes seen between two audio
								// frames, then restarts the count.
								if (nPlayMaxFrameCount > nPlayMaxFrame)
								{
									nPlayMaxFrame = nPlayMaxFrameCount;
								}
								nPlayMaxFrameCount = 0;
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Clicks on the video surface toggle the bars.
	 */
	@Override
	public void onClick(View v)
	{
		onHideOrShowLinearLayout();
	}
	
	/**
	 * Toggles both bars together, blacks out the old picture area and recomputes dispRect;
	 * bInvisible is set first because getDefaultDisplay reads it.
	 */
	public void onHideOrShowLinearLayout()
	{
		if (llTop.getVisibility() == View.VISIBLE)
		{
			bInvisible = true;
			llTop.setVisibility(View.INVISIBLE);
			llBottom.setVisibility(View.INVISIBLE);
		}
		else
		{
			bInvisible = false;
			llTop.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.VISIBLE);
		}
		// If the surface cannot be locked, dispRect keeps its old value until the next toggle or
		// configuration change.
		Canvas canvas = holder.lockCanvas(new Rect(dispRect));
		if (canvas != null)
		{
			Log.d("test1", "=== canvas != null");
			// 背景填充为黑色
			canvas.drawColor(0xff000000);

			dispRect = getDefaultDisplay();

			// 更新屏幕显示内容
			holder.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * Sends its request only when not already paused; bPause becomes true only on a "0" reply, and
	 * onStopTrackingTouch checks that flag before seeking.
	 */
	public void stopAudioTrack()
	{
		if ( !bPause )
		{
			try
			{
				String strUrl = "http://" + strHostIP + "/?action=SetLocalAviPlay=<" + strFilename + "&1&0>";
				Log.d(TAG, "=== stop url:" + strUrl);
                Log.d("kkk", "*** onStartTrackingTouch stop url:" + strUrl);
				URL url = new URL(strUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("POST");       
				conn.setReadTimeout(500);       

				if (conn.getResponseCode() == 200)
				{       
					Log.d(TAG, "=== HTTP_OK");
					conn.connect();
					InputStream is = conn.getInputStream();
					byte[] buf = new byte[100];
					is.read(buf);

					String tmpStr = new String(buf).trim();
					Log.d(TAG, "=== tmpStr:" + tmpStr);
					String strSplit[] = tmpStr.split("&");

					conn.disconnect();
			                               

					if (strSplit[0].equals("0"))
					{
						bPause = true;
					}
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
		}
	}
	
	/**
	 * Clears the old picture area, recomputes dispRect for the new display size, then rebuilds the
	 * bars so their sizes follow the new dimensions.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		Canvas canvas = holder.lockCanvas(new Rect(dispRect));
		if (canvas != null)
		{
			Log.d(TAG, "=== canvas != null");
			// 背景填充为黑色
			canvas.drawColor(0xff000000);

			dispRect = getDefaultDisplay();

			// 更新屏幕显示内容
			holder.unlockCanvasAndPost(canvas);
		}
		onOrientationReloadFloat();
	}
	
	/**
	 * Only visible bars are rebuilt; the old view is set GONE because it stays in the content
	 * view, and hidden bars keep their old size.
	 */
	public void onOrientationReloadFloat()
	{
		if (llTop != null )
		{
			if ( llTop.getVisibility() == View.VISIBLE )
			{
				llTop.setVisibility(View.GONE);  
				llTop = null;
				onCreateFloatTopLayout();
			}
		}
		
		if (llBottom != null )
		{
			if ( llBottom.getVisibility() == View.VISIBLE )
			{
				llBottom.setVisibility(View.GONE);
				llBottom = null;
				onCreateFloatBottomLayout();
			}
		}
        
        // Only requests a collection of the dropped views; the runtime may ignore the request.
        System.gc();
	}
}
