package jp.belvetro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the home screen's part and no more. It finds the wallpaper service from the
 * manifest as the picker does, takes its engine and goes through what a phone does, saving each
 * posted frame under target/frames/. Run it with: mvn -B -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen
{
	private ShadowEngine mSurface;
	private int mSaved = 0;

	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		ServiceInfo info = context.getPackageManager().queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0).serviceInfo;
		WallpaperService service = Robolectric.buildService(
			Class.forName(info.name).asSubclass(WallpaperService.class)).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		mSurface = Shadow.extract(engine);
		new File("target/frames").mkdirs();

		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
		engine.onVisibilityChanged(true);
		save();
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		save();
		swipe(engine);
		long now = SystemClock.uptimeMillis();
		for (long down = now; down <= now + 100; down += 100)
		{
			engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 240, 400, 0));
			engine.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 240, 400, 0));
		}
		save();
		swipe(engine);
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		System.out.println(mSaved + " frames in target/frames/");
	}

	private void swipe(WallpaperService.Engine engine) throws Exception
	{
		for (int page = 0; page < 5; page++)
		{
			engine.onOffsetsChanged(page * 0.25f, 0.0f, 0.25f, 0.0f, page * -480, 0);
			save();
		}
	}

	/**
	 * Lets the main looper deliver what is queued, then saves the screen if a frame was posted.
	 */
	private void save() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		if (mSaved < mSurface.Posted)
		{
			mSaved = mSurface.Posted;
			try (OutputStream out = new FileOutputStream(String.format("target/frames/frame%02d.png", mSaved)))
			{
				mSurface.Screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
