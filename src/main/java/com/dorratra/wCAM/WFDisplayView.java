package com.dorratra.wCAM;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WFDisplayView extends SurfaceView {
	public Paint mPaint;
	public Context ctx;
	public Handler handler;
	public Rect dispRect;
	public SurfaceHolder holder;
	public Bitmap bmpDisplay;
	public float fZoomSize = 1.0f;
	public WFMyPlayer wfPlayer = null;
	
	public WFDisplayView(Context context) {
		super(context);
		onInit(context);
	}

	public WFDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInit(context);
	}
	
	public WFDisplayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		onInit(context);
	}
	
	public void onInit(Context context) {
		ctx = context;
		mPaint = new Paint();
		mPaint.setColor(Color.BLUE);
		dispRect = getDefaultDisplay();
		holder = this.getHolder();
		// The player gets the holder and rectangle at once, before the surface exists.
		wfPlayer = new WFMyPlayer(context);
		wfPlayer.setHolder(holder);
		wfPlayer.setDisplayRect(dispRect);
	}
	
	public Rect getDefaultDisplay()
	{
		// The context must be an Activity, or this cast throws.
		Activity act = (Activity)ctx;
		Display dp = act.getWindowManager().getDefaultDisplay();
		int ax = dp.getWidth();
		int ay = dp.getHeight();
	//	This matches 640 X 480, centered on the screen
		Rect rt;
		if (ax*480>ay*640) {
			// Wider than 4:3: height is kept and width is set to 4:3 of it, e.g. 1920x1080 gives
			// w=1440, l=240. Integer division truncates.
			int w = (640*ay)/480;
			int l = (ax-w)/2;
			rt = new Rect(l, 0, (l+w), ay);
		}else {
			// 4:3 or narrower: width is kept and height is 3:4 of it, e.g. 1080x1920 gives
			// h=810, t=555.
			int h = (480*ax)/640;
			int t = (ay-h)/2;
			rt = new Rect(0, t, ax, (t+h));
		}
		return rt;
	}
	
	public void updateViewDispPos(){
		dispRect = getDefaultDisplay();
		// Every edge is scaled from the rectangle's centre, so the picture stays centred.
		int cx = dispRect.centerX();
		int cy = dispRect.centerY();
		dispRect.left = (int)(cx-(cx-dispRect.left)*fZoomSize);
		dispRect.right = (int)(cx+(dispRect.right-cx)*fZoomSize);
		dispRect.top = (int)(cy-(cy-dispRect.top)*fZoomSize);
		dispRect.bottom = (int)(cy+(dispRect.bottom-cy)*fZoomSize);
		if (wfPlayer!=null)
			wfPlayer.setDisplayRect(dispRect);
	}
	
	public void onFinishedThread(){
		wfPlayer.onDestory();
	}
	
}
