/*
 * Runs the same tests against each copy's PlayService, whose class names come from
 * AppRule.inEveryCopy. Every test builds a fresh service through Robolectric and calls
 * onStartCommand or onDestroy directly as the system would. It checks the not-sticky return value,
 * that a network play returns without waiting and then clears the playing flag once the media
 * ends, and that destroy leaves the player released.
 */
package ye.JJRingMaker.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;

import androidhost.AndroidHost;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import ye.MyDefinition.MyDefinition;
import ye.testing.AppRule;

/** Every copy's PlayService, driven the way the system drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayServicesTest {
	@Parameters(name = "{0}")
	public static Collection<Object[]> services() {
		return AppRule.inEveryCopy("Service.PlayService");
	}

	@Rule
	public AppRule app = new AppRule();

	private final String serviceClass;

	public PlayServicesTest(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	private Service create() throws Exception {
		// Each call builds a new instance and runs its onCreate.
		return Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class)).create().get();
	}

	@Test
	public void isNotStickySoTheSystemNeverRestartsItWithANullIntent() throws Exception {
		// A stop request with an empty path, the same message EditActivity sends on a second
		// press.
		Intent stop = new Intent().putExtra("msg", 1002).putExtra("path", "");

		assertEquals(Service.START_NOT_STICKY, create().onStartCommand(stop, 0, 1));
	}

	@Test
	public void netPlayReturnsAtOnceAndPlaysWhenTheStreamIsPrepared() throws Exception {
		// Every data source reports a fixed duration and takes 2000 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AndroidHost.MEDIA_DURATION_MS, 2000));
		Service service = create();
		long before = SystemClock.uptimeMillis();

		service.onStartCommand(new Intent().putExtra("msg", 1003).putExtra("path", "http://www.media-host.example/a.mp3"), 0, 1);

		// An unchanged clock shows the call did not wait for the stream to prepare.
		assertEquals(before, SystemClock.uptimeMillis());
		assertTrue(MyDefinition.PlayStatue.isplaying);
		// Runs past the prepare delay plus the whole duration plus 100 ms, so playback ends and
		// the flag clears.
		ShadowLooper.idleMainLooper(2000 + AndroidHost.MEDIA_DURATION_MS + 100, TimeUnit.MILLISECONDS);
		assertFalse(MyDefinition.PlayStatue.isplaying);
	}

	@Test
	public void destroyReleasesThePlayer() throws Exception {
		Service service = create();

		service.onDestroy();

		// The player sits in a private field, read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaplayer");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
