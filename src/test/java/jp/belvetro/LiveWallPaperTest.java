package jp.belvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallPaperTest
{
	@Test
	public void pickerFindsTheWallpaperAndItsEngine() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(ImageWallPaper.class.getName(), info.getServiceName());
		assertEquals(R.xml.wallpaper, found.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		WallpaperService service = Robolectric.buildService(
			Class.forName(info.getServiceName()).asSubclass(WallpaperService.class)).create().get();
		assertTrue(service.onCreateEngine() instanceof LiveWallPaper.LiveEngine);
	}
}
