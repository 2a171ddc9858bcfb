/*
 * Live wallpaper whose engine fills the screen with BackgroundColor and draws a bitmap at the
 * top-left corner, choosing it from the Images resource ids by home-screen page and double-tap
 * count. The engine redraws when it becomes visible, when the surface changes, on each minute
 * tick, on battery broadcasts, on page changes and on touch gestures. Gesture and battery values
 * are kept in protected fields of the outer service, so every engine this service creates shares
 * them. With Images empty as declared here, only the background is drawn, and a positive
 * DelayMillis turns drawFrame into a self-rescheduling loop that calls DrawDelay before each timed
 * redraw.
 */
package jp.belvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * ライブ壁紙
 * <p>
 * DrawCanvas()でリソースから画像を取得する
 */
public class LiveWallPaper extends WallpaperService
{
	private static String Tag = "LiveWallPaper";
	
	public  LiveWallPaper()
	{
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine()
	{
		return (new LiveEngine());
	}
	
	// ============================================================
	
	/**
	 * パラメーター
	 */
	protected Bitmap Image = null; // 画像オブジェクト
	/**
	 * With five or more ids, the array is read as groups of five, one group per double-tap count.
	 * For example, with 10 ids, DoubleTap 3 and Offset 7, DoubleTap wraps to 3 % 2 = 1 and the
	 * index is 1 * 5 + 7 % 5 = 7.
	 */
	protected int[]  Images = new int[0]; // 画像のリソース
	protected int    BackgroundColor = Color.BLACK; // 背景色
	/**
	 * Only a value above zero makes drawFrame post drawRunnable again.
	 */
	protected long   DelayMillis = 0; // ウェイト(ミリ秒) 0なら呼ばれない
	/**
	 * drawFrame later overwrites this with the page index computed in onOffsetsChanged.
	 */
	protected int    Offset = 2;  // スクロール位置
	protected int    DoubleTap = 0; // ダブルタップ回数
	protected int    SingleTap = 0; // シングルタップ回数
	protected float  TapPointX = 0.0f; // 最後にタップした場所
	protected float  TapPointY = 0.0f;
	protected float  VelocityX = 0.0f;
	protected float  VelocityY = 0.0f;
	protected float  DistanceX = 0.0f;
	protected float  DistanceY = 0.0f;
	protected boolean LongPress = false;
	protected int    BatteryLevel = 0;
	/**
	 * Stays 100 until the first battery broadcast arrives; a broadcast that lacks the scale extra
	 * sets it to 0.
	 */
	protected int    BatteryScale = 100;
	
	/**
	 * 描画処理
	 * 
	 * @param canvas Canvas
	 */
    protected void DrawCanvas(Canvas canvas)
	{
    	// 背景色を塗りつぶす
    	canvas.drawColor(BackgroundColor);
    	// A bitmap is decoded from resources on every draw, replacing the Image reference each
    	// time.
    	ChangeImage();
    	if (Image != null)
    	{
        	canvas.drawBitmap(Image, 0.0f, 0.0f, null);
    	}
	}
	
    /**
     * スクロール位置とダブルタップ回数から画像を選ぶ
     */
    protected void ChangeImage()
    {
		// Ids beyond the last full run of five are never picked in this branch. Offset wraps
		// within the run of five.
		if ((Images.length / 5) != 0)
		{
			// DoubleTap is wrapped here at read time, so onDoubleTap can keep incrementing it
			// without bounds.
			DoubleTap = DoubleTap % (Images.length / 5);
			Image = BitmapFactory.decodeResource(getResources(), Images[(DoubleTap * 5) + (Offset % 5)]);
		}
		else
		if (Images.length > 0)
		{
			// With fewer than five ids, Offset indexes the array directly and is itself rewritten.
			// For example, with 3 ids, Offset 4 becomes 1.
			Offset = Offset % Images.length;
			Image = BitmapFactory.decodeResource(getResources(), Images[Offset]);
		}
    }

    /**
     * 再描画のウェイトで呼ばれる
     */
	protected void DrawDelay()
    {
    }
	
	/**
	 * Engine
	 */
	public class LiveEngine extends Engine
	{
		/**
		 * Used only to post and cancel the timed redraw of drawRunnable.
		 */
		private final Handler mHandler = new Handler(); // 再描画の遅延用
		/**
		 * Gates the redraws triggered by broadcasts and by the timer, and stops the timer chain
		 * when false.
		 */
		private boolean mVisible;
		private GestureDetector mDetector;
		
		public LiveEngine()
		{
		}

		/**
		 * 時刻とバッテリーの状態の受信
		 */
		private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.i(LiveWallPaper.Tag, "onReceive - " + intent.getAction());
				
				String action = intent.getAction();
				// ACTION_TIME_TICK arrives once a minute, giving a per-minute redraw while the
				// wallpaper is shown even when DelayMillis is 0.
				if (Intent.ACTION_TIME_TICK.equals(action) && mVisible)
				{
					drawFrame();
				}
				
				if (action.equals(Intent.ACTION_BATTERY_CHANGED))
				{
					// The level is only meaningful against BatteryScale, for example 45 of 100.
					BatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					BatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

					if (mVisible)
					{
						drawFrame();
					}
				}
			}
		};
		
		/**
		 * drawFrame re-posts this runnable while visible and while DelayMillis is positive, so
		 * DrawDelay runs once before each timed frame.
		 */
		private final Runnable drawRunnable = new Runnable()
		{
			public void run()
			{
				DrawDelay();
				drawFrame();
			}
		};
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			Log.i(LiveWallPaper.Tag, "onCreate");
			
			// 座標を取得して配信
			setTouchEventsEnabled(true);
			
			// タッチのリスナー
			mDetector = new GestureDetector(LiveWallPaper.this, onGestureListener);
			
			// ブロードキャストの受信リスナー(時刻とバッテリーの状態)
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// Because battery changes are a sticky broadcast, the current battery state is
			// delivered soon after registering, not only at the next change.
			registerReceiver(mBroadcastReceiver, filter);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			Log.i(LiveWallPaper.Tag, "onDestroy");
			// Pairs with the registration in onCreate.
			unregisterReceiver(mBroadcastReceiver);
			if (Image != null)
			{
				Image.recycle();
				Image = null;
			}
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			Log.i(LiveWallPaper.Tag, "onVisibilityChanged=" + String.valueOf(visible));
			
			// Becoming visible starts a redraw, which also restarts the timer chain; becoming
			// hidden lets the next drawFrame cancel it.
			mVisible = visible;
			if (mVisible)
			{
				drawFrame();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			Log.i(LiveWallPaper.Tag, "onSurfaceChanged");
			
			if (mVisible)
			{
				drawFrame();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder)
		{
			super.onSurfaceCreated(surfaceHolder);
			Log.i(LiveWallPaper.Tag, "onSurfaceCreated");
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			Log.i(LiveWallPaper.Tag, "onSurfaceDestroyed");
			// Cleared first so that broadcasts and the timer stop drawing; the recycled bitmap is
			// decoded again by ChangeImage on the next draw.
			mVisible = false;
			if (Image != null)
			{
				Image.recycle();
				Image = null;
			}
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
		{
			super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
			Log.i(LiveWallPaper.Tag, "onOffsetsChanged");
			
			// Converts the scroll fraction into a page index. For example, xOffset 0.5 with xStep
			// 0.25 gives page 2. An xStep of 0 gives NaN or infinity, which Math.round maps to 0
			// or Integer.MAX_VALUE.
			int select = Math.round(xOffset / xStep);
			// Skips redraws during a scroll until the rounded page actually changes.
			if (Offset != select)
			{
				Log.d(LiveWallPaper.Tag, "xOffset=" + xOffset + " xStep=" + xStep + " xPixels=" + xPixels);
				Offset = select;
				drawFrame(); // 描画
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			super.onTouchEvent(event);
			Log.i(LiveWallPaper.Tag, "onTouchEvent - " + String.valueOf(event.getX()) + " " + String.valueOf(event.getY()));
			
			// タッチの判定
			mDetector.onTouchEvent(event);
		}
		
		/**
		 * タッチの判定
		 */
	    public GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener()
		{
	        @Override
	        public boolean onDown(MotionEvent e)
	        {
				Log.d(LiveWallPaper.Tag, "onDown - " + String.valueOf(e.getX()) + " " + String.valueOf(e.getY()));
				return super.onDown(e);
	        }

	        @Override
	        public boolean onDoubleTap(MotionEvent e)
	        {
				Log.d(LiveWallPaper.Tag, "onDoubleTap - " + String.valueOf(e.getX()) + " " + String.valueOf(e.getY()));
				// The tap position is shared with single taps, so it holds whichever tap came
				// last.
				DoubleTap++;
				TapPointX = e.getX();
				TapPointY = e.getY();
				drawFrame(); // 描画
				return super.onDoubleTap(e);
			}

	        @Override
	        public boolean onDoubleTapEvent(MotionEvent e)
	        {
				Log.d(LiveWallPaper.Tag, "onDoubleTapEvent - " + String.valueOf(e.getX()) + " " + String.valueOf(e.getY()));
				return super.onDoubleTapEvent(e);
			}

	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	        {
				Log.d(LiveWallPaper.Tag, "onFling - " + String.valueOf(velocityX) + " " + String.valueOf(velocityY));
				VelocityX = velocityX;
				VelocityY = velocityY;
				drawFrame(); // 描画
	        	return super.onFling(e1, e2, velocityX, velocityY);
			}

	        @Override
	        public void onLongPress(MotionEvent e)
	        {
				Log.d(LiveWallPaper.Tag, "onLongPress - " + String.valueOf(e.getX()) + " " + String.valueOf(e.getY()));
				LongPress = true;
				drawFrame(); // 描画
				super.onLongPress(e);
			}

	        @Override
	        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	        {
				Log.d(LiveWallPaper.Tag, "onScroll - " + String.valueOf(distanceX) + " " + String.valueOf(distanceY));
				// These are the distances since the previous onScroll callback, not since the
				// scroll began.
				DistanceX = distanceX;
				DistanceY = distanceY;
				drawFrame(); // 描画
	        	return super.onScroll(e1, e2, distanceX, distanceY);
	        }

	        @Override
	        public void onShowPress(MotionEvent e)
	        {
				Log.d(LiveWallPaper.Tag, "onShowPress - " + String.valueOf(e.getX()) + " " + String.valueOf(e.getY()));
				super.onShowPress(e);
			}

	        @Override
			public boolean onSingleTapConfirmed(MotionEvent e)
	        {
	          	Log.d(LiveWallPaper.Tag, "onSingleTapConfirmed - " + String.valueOf(e.getX()) + " " + String.valueOf(e.getY()));
	          	// シングルタップ回数
	          	SingleTap++;
	          	TapPointX = e.getX();
				TapPointY = e.getY();
				drawFrame(); // 描画
	          	return super.onSingleTapConfirmed(e);
	        }

	        @Override
	        public boolean onSingleTapUp(MotionEvent e)
	        {
				Log.d(LiveWallPaper.Tag, "onSingleTapUp - " + String.valueOf(e.getX()) + " " + String.valueOf(e.getY()));
				return super.onSingleTapUp(e);
			}
	    };
	    
		/**
		 * 描画
		 */
		private void drawFrame()
		{
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			
			try
			{
				// lockCanvas returns null when the surface is not ready; drawing is then skipped,
				// but the timer below still reschedules.
				canvas = holder.lockCanvas();
				if (canvas != null)
				{
					DrawCanvas(canvas);
				}
			}
			catch (Exception e)
			{
				Log.e(LiveWallPaper.Tag, e.getMessage());
			}
			finally
			{
				// The unlock runs in finally so that a canvas locked before an exception in
				// DrawCanvas is still posted and released.
				if (canvas != null)
				{
					holder.unlockCanvasAndPost(canvas);
				}
			}
			
			if (DelayMillis > 0)
			{
				// Cancelling before posting keeps at most one pending redraw, however many events
				// call drawFrame.
				mHandler.removeCallbacks(drawRunnable);
				if (mVisible)
				{
					mHandler.postDelayed(drawRunnable, DelayMillis);
				}
			}
		}
	};
}
