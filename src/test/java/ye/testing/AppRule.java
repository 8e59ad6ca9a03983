package ye.testing;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidhost.AndroidHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import ye.DatabaseHelper.DatabaseHelper;
import ye.MyDefinition.MyDefinition;

/**
 * Sets the host up for each test, resets the app's shared state, and leaves /sdcard/JJRingMaker
 * as it found it.
 */
public class AppRule extends ExternalResource {
	public static final File ROOT = new File("/sdcard/JJRingMaker");
	/** The 24 branded copies besides ye.JJRingMaker: each has its classes in com.<copy>. */
	private static final String[] COPIES = {"AlsaTia", "BrareFen", "BrideVex", "DaltaTra", "DorlaRex", "DranoVo",
			"DrataTo", "DravoLin", "ElsaTra", "RalbeRen", "RalsaRix", "TorsaTor", "ZendaLix", "daldaRel", "evroZo",
			"galleRix", "garviVo", "lorleLor", "norbeVan", "norneTra", "norriVik", "norveFen", "obroRia", "tellaTro"};
	/**
	 * Where the existing folder is kept during a test. If a run ends without after(), the folder
	 * stays under this name until it is moved back by hand.
	 */
	private final File saved = new File("/sdcard/JJRingMaker.saved-by-tests");

	/** Test parameters: the named class of ye.JJRingMaker and of every branded copy, e.g. "Service.PlayService". */
	public static Collection<Object[]> inEveryCopy(String className) {
		// Each Object[] is one test parameter. inEveryCopy("Service.PlayService") gives 25 rows:
		// "ye.JJRingMaker.Service.PlayService", then "com.AlsaTia.Service.PlayService" and so on.
		List<Object[]> classes = new ArrayList<Object[]>();
		classes.add(new Object[] {"ye.JJRingMaker." + className});
		for (String copy : COPIES) {
			classes.add(new Object[] {"com." + copy + "." + className});
		}
		return classes;
	}

	@Override
	protected void before() throws IOException {
		if (ROOT.exists()) {
			// A failed move throws, so after() never deletes a folder it could not set aside.
			if (!ROOT.renameTo(saved)) {
				throw new IOException("cannot set aside " + ROOT);
			}
		}
		AndroidHost.start();
		// These statics can keep their values from a previous test, so each test starts them as on
		// a fresh launch.
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
		MyDefinition.MyIndex.recent_index = 0;
	}

	@Override
	protected void after() {
		// Delete first, because renaming back onto an existing ROOT would fail.
		deleteRoot();
		if (saved.exists()) {
			saved.renameTo(ROOT);
		}
	}

	public static void deleteRoot() {
		if (!ROOT.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(ROOT.toPath())) {
			// Reverse order puts children before their folder, since a folder is not deleted while
			// it still has entries. Failed deletes are ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the named start screen and returns the screen it opens when its import is done. */
	public static Activity startApp(String startScreen) {
		AndroidHost.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), startScreen));
		return AndroidHost.openNextActivity(30000);
	}

	public static Activity startApp() {
		return startApp("ye.JJRingMaker.JJRingMakerActivity");
	}

	/** Runs the main thread, and lets background threads work, until done holds (20 s at most). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idle before the check, so pending main-thread work can make done true.
			AndroidHost.idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The number of zip_table rows. */
	public static int zipRows() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "my_database", null, 1).getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from zip_table", null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}
}
