/*
 * Runs each copy's start screen, named by AppRule.inEveryCopy, and checks the import it runs
 * before opening Recent. One test holds the import inside a media lookup with two latches, pauses
 * the screen at that moment and then lets the import go on, showing no row is lost. Others wait
 * for the import to finish, then check that back removes only the judge1 marker and that
 * deleteFolder, called by reflection, removes empty folders and nested empty ones.
 */
package ye.JJRingMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import androidhost.AndroidHost;

import ye.Recent.RecentActivity;
import ye.testing.AppRule;

/** Every copy's start screen imports the bundled ringtones and opens the Recent list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartScreensTest {
	@Parameters(name = "{0}")
	public static Collection<Object[]> startScreens() {
		return AppRule.inEveryCopy("JJRingMakerActivity");
	}

	@Rule
	public AppRule app = new AppRule();

	private final String startScreen;

	public StartScreensTest(String startScreen) {
		this.startScreen = startScreen;
	}

	@Test
	public void startsAndOpensRecentWithBundledRingtones() {
		Activity next = AppRule.startApp(startScreen);

		assertTrue(next instanceof RecentActivity);
		assertEquals(3, AppRule.zipRows());
		ListView list = next.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
	}

	/** Starts this copy's start screen, waits for its import, and returns the start screen. */
	private Activity startAndWaitForImport() {
		// The next activity opening, within 30 s, shows the import has finished.
		Activity start = AndroidHost.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), startScreen));
		AndroidHost.openNextActivity(30000);
		return start;
	}

	@Test
	public void pausingWhileTheImportRunsLosesNoRows() throws Exception {
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch paused = new CountDownLatch(1);
		// Runs on the import's thread: it signals that reading began, then blocks up to 20 s until
		// the test has paused the screen.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			reading.countDown();
			try {
				paused.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new ShadowMediaPlayer.MediaInfo(AndroidHost.MEDIA_DURATION_MS, 0);
		});
		// setup takes the screen through create, start and resume.
		ActivityController<? extends Activity> start = Robolectric.buildActivity(Class.forName(startScreen).asSubclass(Activity.class)).setup();
		// Waits until the import is inside its first media lookup.
		assertTrue(reading.await(20, TimeUnit.SECONDS));

		// Pauses during the import, then releases it; it must still open the next screen with all
		// three rows.
		start.pause();
		paused.countDown();

		assertTrue(AndroidHost.nextStartedActivity(30000) != null);
		assertEquals(3, AppRule.zipRows());
	}

	@Test
	public void backRemovesOnlyTheMarkerSoRecordingsStay() throws Exception {
		Activity start = startAndWaitForImport();
		File take = new File(AppRule.ROOT, "ye.JJRingMaker/record/take.amr");
		take.getParentFile().mkdirs();
		assertTrue(take.createNewFile());

		// Called after the import so back only has the marker and the recording to deal with.
		start.onBackPressed();

		assertTrue(take.exists());
		assertFalse(new File(AppRule.ROOT, "ye.JJRingMaker/judge1").exists());
	}

	@Test
	public void deleteFolderRemovesAnEmptyFolderAndOneWhoseLastChildIsAnEmptyFolder() throws Exception {
		Activity start = startAndWaitForImport();
		File empty = new File(AppRule.ROOT, "empty");
		File parent = new File(AppRule.ROOT, "parent");
		assertTrue(empty.mkdirs());
		assertTrue(new File(parent, "child").mkdirs());

		for (File folder : new File[] {empty, parent}) {
			try {
				// The method is looked up per copy; InvocationTargetException is unwrapped so a
				// failure shows the real cause.
				Class.forName(startScreen).getMethod("deleteFolder", String.class).invoke(start, folder.getPath());
			} catch (InvocationTargetException e) {
				throw new AssertionError(folder.getPath(), e.getCause());
			}
			assertFalse(folder.exists());
		}
	}
}
