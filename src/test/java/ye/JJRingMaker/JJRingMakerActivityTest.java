/*
 * Checks the first-run import: starting the app unpacks three bundled ringtones into the rings
 * folder, records them in the app's table and in MediaStore, and lands on Recent. A judge1 folder
 * marks the import: while it exists a second start adds no rows, and once it is deleted the next
 * start unpacks again and clears extra files.
 */
package ye.JJRingMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ye.Recent.RecentActivity;
import ye.testing.AppRule;

@RunWith(RobolectricTestRunner.class)
public class JJRingMakerActivityTest {
	@Rule
	public AppRule app = new AppRule();

	private static final String RINGS = "/sdcard/JJRingMaker/ye.JJRingMaker/zip/rings/";

	@Test
	public void startImportsBundledRingtonesAndOpensRecent() {
		Activity recent = AppRule.startApp();

		assertTrue(recent instanceof RecentActivity);
		String[] files = new File(RINGS).list();
		Arrays.sort(files);
		// File.list has no set order, so the names are sorted first.
		assertEquals(Arrays.asList("Morning Bell.mp3", "Rising Tone.mp3", "Soft Pluck.mp3"), Arrays.asList(files));
		assertEquals(3, AppRule.zipRows());
		ListView list = recent.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		TextView size = list.getAdapter().getView(0, null, list).findViewById(com.norneTra.R.id.mp3size_txt);
		assertTrue(size.getText().toString().matches("Size:\\d+K"));
		Cursor media = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.MediaColumns.DATA + " like ?", new String[] {RINGS + "%"}, null);
		assertEquals(3, media.getCount());
		media.close();
	}

	@Test
	public void secondStartWithJudgeFolderAddsNoDuplicateRows() {
		AppRule.startApp();
		// The first start creates the marker.
		assertTrue(new File("/sdcard/JJRingMaker/ye.JJRingMaker/judge1").isDirectory());

		Activity recent = AppRule.startApp();

		assertEquals(3, AppRule.zipRows());
		ListView list = recent.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void startWithoutJudgeFolderReplacesOldUnpackedFiles() throws Exception {
		AppRule.startApp();
		// An extra file that the next unpack must remove.
		assertTrue(new File(RINGS, "Stale.mp3").createNewFile());
		assertTrue(new File("/sdcard/JJRingMaker/ye.JJRingMaker/judge1").delete());

		AppRule.startApp();

		// Only the three bundled files remain.
		assertEquals(3, new File(RINGS).list().length);
		assertEquals(3, AppRule.zipRows());
	}
}
