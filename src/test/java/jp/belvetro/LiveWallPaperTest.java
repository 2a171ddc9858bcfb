/*
 * Robolectric tests drive an ImageWallPaper engine through the calls a home screen makes.
 * ShadowEngine replaces the engine's surface holder, so every frame is painted into one 480 by 800
 * Bitmap (Screen) and counted in Posted. Each test begins with start(), which leaves one frame
 * posted. It then sends broadcasts, touches or offset changes and checks Posted, screen pixels and
 * the public fields the service records.
 */
package jp.belvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallPaperTest
{
	private ImageWallPaper mService;
	private WallpaperService.Engine mEngine;
	private ShadowEngine mSurface;
	/**
	 * Counts DrawDelay calls made by the subclass in the timed redraw test.
	 */
	private int mDelays = 0;

	/**
	 * Does what the phone does before the first frame: creates the service and its engine and shows it.
	 */
	@Before
	public void start()
	{
		start(new ImageWallPaper());
	}

	/**
	 * The order copies a phone: the engine comes from the created service, and the shadow is
	 * extracted before any drawing so Screen and Posted can be read. Showing the engine last posts
	 * the first frame.
	 */
	private void start(ImageWallPaper service)
	{
		mService = ServiceController.of(service, null).create().get();
		mEngine = mService.onCreateEngine();
		mSurface = Shadow.extract(mEngine);
		mEngine.onCreate(mEngine.getSurfaceHolder());
		mEngine.onSurfaceCreated(mEngine.getSurfaceHolder());
		mEngine.onVisibilityChanged(true);
	}

	private void send(Intent intent)
	{
		mService.sendBroadcast(intent);
		// Idles the main looper so the registered receiver runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * downTime is now and eventTime is now plus millis, with y fixed at 200, so a gesture is timed
	 * by the millis values alone.
	 */
	private void touch(int action, long millis, float x)
	{
		long now = SystemClock.uptimeMillis();
		mEngine.onTouchEvent(MotionEvent.obtain(now, now + millis, action, x, 200, 0));
	}

	private void doubleTap()
	{
		// Runs for down 0 and 100, giving taps at 0/50 ms and 100/150 ms, close enough together to
		// count as a double tap. idleFor(0) then runs only what is already due.
		for (int down = 0; down <= 100; down += 100)
		{
			touch(MotionEvent.ACTION_DOWN, down, 100);
			touch(MotionEvent.ACTION_UP, down + 50, 100);
		}
		idleFor(0);
	}

	private void assertShows(int image)
	{
		// Picks the nth placeholder by adding to R.drawable.image0, so image 3 is
		// R.drawable.image0 + 3. Its corner pixel is then compared with screen pixel (10, 10).
		Bitmap placeholder = BitmapFactory.decodeResource(mService.getResources(), R.drawable.image0 + image);
		assertEquals(placeholder.getPixel(0, 0), mSurface.Screen.getPixel(10, 10));
	}

	@Test
	public void pickerFindsTheWallpaperAndItsEngine() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service must answer the wallpaper interface, as the picker would find it.
		assertEquals(1, found.size());
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(ImageWallPaper.class.getName(), info.getServiceName());
		assertEquals(R.xml.wallpaper, found.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		WallpaperService service = Robolectric.buildService(
			Class.forName(info.getServiceName()).asSubclass(WallpaperService.class)).create().get();
		assertTrue(service.onCreateEngine() instanceof LiveWallPaper.LiveEngine);
	}

	@Test
	public void shownFramePaintsBackgroundAndPageImage()
	{
		// With no offsets yet, the first frame has a black background at (300, 300) and shows
		// image 2.
		assertEquals(1, mSurface.Posted);
		assertEquals(Color.BLACK, mSurface.Screen.getPixel(300, 300));
		assertShows(2);
	}

	@Test
	public void throwInsideDrawIsLoggedAndFrameStillPosted()
	{
		// A null Images makes drawing fail. The frame is still posted, and an ERROR is logged
		// under the tag LiveWallPaper.
		mService.Images = null;
		send(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals(2, mSurface.Posted);
		assertTrue(ShadowLog.getLogsForTag("LiveWallPaper").stream().anyMatch(item -> item.type == Log.ERROR));
	}

	@Test
	public void pageChangeRedrawsOnce()
	{
		// 0.75 / 0.25 gives page 3. The repeated identical offsets add only one frame.
		mEngine.onOffsetsChanged(0.75f, 0.0f, 0.25f, 0.0f, 0, 0);
		mEngine.onOffsetsChanged(0.75f, 0.0f, 0.25f, 0.0f, 0, 0);
		assertEquals(2, mSurface.Posted);
		assertShows(3);
		// Nine pages: page 6 stays in the first set. xStep 0 gives Integer.MAX_VALUE, page 2 of the set.
		mEngine.onOffsetsChanged(0.75f, 0.0f, 0.125f, 0.0f, 0, 0);
		assertShows(1);
		mEngine.onOffsetsChanged(0.5f, 0.0f, 0.0f, 0.0f, 0, 0);
		assertShows(2);
	}

	@Test
	public void fewerThanFiveIdsWrapThePage()
	{
		// Three ids: 1.0 / 0.25 gives page 4, and 4 mod 3 wraps it to image 1.
		mService.Images = new int[] { R.drawable.image0, R.drawable.image1, R.drawable.image2 };
		mEngine.onOffsetsChanged(1.0f, 0.0f, 0.25f, 0.0f, 0, 0);
		assertShows(1);
	}

	@Test
	public void doubleTapSwitchesSetAndWrapsBack()
	{
		// The first double tap moves page 2 to the second set, so image 2 + 5 = 7. The second
		// double tap returns to image 2.
		doubleTap();
		assertShows(7);
		doubleTap();
		assertShows(2);
	}

	@Test
	public void gesturesAreRecordedAndRedraw()
	{
		// Idling 1000 ms lets the single tap be confirmed. A later down with no up, idled the same
		// way, becomes a long press.
		touch(MotionEvent.ACTION_DOWN, 0, 100);
		touch(MotionEvent.ACTION_UP, 50, 100);
		idleFor(1000);
		assertEquals(1, mService.SingleTap);
		assertEquals(100.0f, mService.TapPointX, 0.0f);
		touch(MotionEvent.ACTION_DOWN, 0, 100);
		idleFor(1000);
		assertTrue(mService.LongPress);
		touch(MotionEvent.ACTION_UP, 0, 100);
		touch(MotionEvent.ACTION_DOWN, 0, 100);
		// The fling runs from x 100 through 300 to 500, which the service records as DistanceX
		// -200. Across these gestures four frames are added to the first.
		touch(MotionEvent.ACTION_MOVE, 10, 300);
		touch(MotionEvent.ACTION_UP, 20, 500);
		assertEquals(-200.0f, mService.DistanceX, 0.0f);
		assertTrue(mService.VelocityX > 0.0f);
		assertEquals(5, mSurface.Posted);
	}

	@Test
	public void clockTickRedrawsOnlyWhileVisible()
	{
		send(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals(2, mSurface.Posted);
		mEngine.onVisibilityChanged(false);
		send(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals(2, mSurface.Posted);
	}

	@Test
	public void batteryIsRecordedAndRedraws()
	{
		// Level and scale are stored as sent. An intent with no extras leaves both at 0.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		assertEquals(40, mService.BatteryLevel);
		assertEquals(50, mService.BatteryScale);
		assertEquals(2, mSurface.Posted);
		send(new Intent(Intent.ACTION_BATTERY_CHANGED));
		assertEquals(0, mService.BatteryLevel);
		assertEquals(0, mService.BatteryScale);
	}

	@Test
	public void timedRedrawRunsDrawDelayUntilHiddenOrSurfaceDestroyed()
	{
		// Redraws every 100 ms. The counts show one DrawDelay call after the tick, one more once
		// hidden, and one more once the surface is destroyed, not one per 100 ms while idling.
		start(new ImageWallPaper()
		{
			{
				DelayMillis = 100;
			}

			@Override
			protected void DrawDelay()
			{
				mDelays++;
				BackgroundColor = Color.WHITE;
			}
		});
		send(new Intent(Intent.ACTION_TIME_TICK));
		idleFor(100);
		assertEquals(1, mDelays);
		assertEquals(Color.WHITE, mSurface.Screen.getPixel(300, 300));
		mEngine.onVisibilityChanged(false);
		idleFor(1000);
		assertEquals(2, mDelays);
		mEngine.onVisibilityChanged(true);
		mEngine.onSurfaceDestroyed(mEngine.getSurfaceHolder());
		idleFor(1000);
		assertEquals(3, mDelays);
	}

	@Test
	public void surfaceChangeDrawsAndTeardownRecycles()
	{
		// The bitmap held before onSurfaceDestroyed gets recycled. An offset change then loads a
		// new one, which onDestroy recycles. After onDestroy a battery broadcast no longer changes
		// BatteryLevel.
		mEngine.onSurfaceChanged(mEngine.getSurfaceHolder(), 0, 480, 800);
		assertEquals(2, mSurface.Posted);
		Bitmap image = mService.Image;
		mEngine.onSurfaceDestroyed(mEngine.getSurfaceHolder());
		assertTrue(image.isRecycled());
		mEngine.onOffsetsChanged(0.0f, 0.0f, 0.25f, 0.0f, 0, 0);
		image = mService.Image;
		mEngine.onDestroy();
		assertTrue(image.isRecycled());
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40));
		assertEquals(0, mService.BatteryLevel);
	}
}
