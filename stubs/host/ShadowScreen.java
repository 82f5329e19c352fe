// Stand-in for the phone's screen under Robolectric: SurfaceView holders that draw on bitmaps.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's screen under Robolectric, whose SurfaceView holder gives no canvas and
 * calls no callback. Each SurfaceView gets a holder whose lockCanvas draws on a bitmap of the
 * display's size while the view is attached, that calls surfaceCreated and surfaceDestroyed as
 * the view is attached and detached, and that keeps the last posted picture so that a run can
 * save it. Registered in src/test/resources/robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {
	/** The last picture posted on any SurfaceView. */
	public static volatile Bitmap lastPosted;

	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		holder.bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback c : holder.callbacks) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, dm.widthPixels, dm.heightPixels);
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback c : holder.callbacks) {
			c.surfaceDestroyed(holder);
		}
		holder.bitmap = null;
	}

	public Bitmap getPosted() {
		return holder.posted;
	}

	/** VideoView, a SurfaceView with a shadow of its own in Robolectric, gets the same screen. */
	@Implements(VideoView.class)
	public static class Video extends ShadowScreen {
	}

	static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		volatile Bitmap bitmap;
		volatile Bitmap posted;

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		/**
		 * Ignored here: the canvas is always the display's size, where a real holder's buffer
		 * takes this size.
		 */
		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		public Canvas lockCanvas(Rect dirty) {
			Bitmap b = bitmap;
			if (b == null) return null;
			Canvas canvas = new Canvas(b);
			if (dirty != null) canvas.clipRect(dirty);
			return canvas;
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			Bitmap b = bitmap;
			if (b != null) {
				posted = b.copy(Bitmap.Config.ARGB_8888, false);
				lastPosted = posted;
			}
		}

		public Rect getSurfaceFrame() {
			Bitmap b = bitmap;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}

		public Surface getSurface() {
			// A real SurfaceHolder returns the view's Surface here; this one always returns null.
			return null;
		}
	}
}
