package jp.belvetro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the surface that the phone's home screen gives a wallpaper engine: a Robolectric
 * shadow of WallpaperService.Engine whose holder locks a Canvas over one screen Bitmap and counts
 * the frames posted. Its other members do nothing.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine
{
	public final Bitmap Screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	public int Posted = 0;

	private final SurfaceHolder mHolder = new SurfaceHolder()
	{
		public Canvas lockCanvas()
		{
			return new Canvas(Screen);
		}

		public Canvas lockCanvas(Rect dirty)
		{
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas)
		{
			Posted++;
		}

		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Surface getSurface() { return null; }
		public Rect getSurfaceFrame() { return null; }
	};

	@Implementation
	protected SurfaceHolder getSurfaceHolder()
	{
		return mHolder;
	}
}
