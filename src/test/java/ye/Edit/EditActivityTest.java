/*
 * Robolectric tests run EditActivity through AndroidHost and compare the files it writes byte by
 * byte with their sources. Before each test AppRule starts the app on the Recent list and resets
 * the static fade and volume settings, which outlive a test and would otherwise change gains. The
 * save helper types start and end, presses save, lets pending work run and returns the first file
 * in the save folder or null, so tests that expect a clip rely on that folder holding only it.
 */
package ye.Edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidhost.AndroidHost;

import com.norneTra.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ye.MyDefinition.MyDefinition;
import ye.Recent.RecentActivity;
import ye.testing.AppRule;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
	@Rule
	public AppRule app = new AppRule();

	/** 57 frames of 216 bytes: MPEG-1 Layer III, 48 kbit/s, 32 kHz, mono, no CRC; 0.036 s a frame. */
	private static final String RISING = "/sdcard/JJRingMaker/ye.JJRingMaker/zip/rings/Rising Tone.mp3";
	/**
	 * Bytes per RISING frame: 144000×48/32000 = 216, with no padding.
	 */
	private static final int FRAME = 216;

	private RecentActivity recent;

	@Before
	public void startApp() {
		// Starting the app imports the bundled ringtones, which is what puts RISING on disk.
		recent = (RecentActivity) AppRule.startApp();
		// No fades and volume at VOLUME_RANG give step 0 and level 1, so frames stay
		// byte-identical unless a test sets them.
		GlobalSetting.mFadeIn = 0;
		GlobalSetting.mFadeOut = 0;
		GlobalSetting.mVolume = GlobalSetting.VOLUME_RANG;
	}

	private static EditActivity edit(String filename) {
		return (EditActivity) AndroidHost.open(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
				.putExtra("filename", filename));
	}

	private static File save(Activity editor, String start, String end) {
		((EditText) editor.findViewById(R.id.starttext)).setText(start);
		((EditText) editor.findViewById(R.id.endtext)).setText(end);
		editor.findViewById(R.id.save).performClick();
		AndroidHost.idle();
		File[] saved = new File(MyDefinition.SaveDir.EditPath).listFiles();
		// listFiles gives null when the folder was never made, so no save and an empty folder both
		// return null.
		return saved == null || saved.length == 0 ? null : saved[0];
	}

	/** A copy of a test resource in the record folder, where the editor reads takes from. */
	private File recordFolderCopy(String name) throws Exception {
		// Files.copy fails if the target exists, so each test copies a resource once.
		File file = new File(MyDefinition.SaveDir.RecordPath, name);
		file.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/" + name)) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	private static int gain(byte[] bytes, int at) {
		// Same MSB-first read as getBits, repeated so the expected values do not depend on the
		// code under test.
		int value = 0;
		for (int i = at; i < at + 8; i++) {
			value = value << 1 | ((bytes[i >> 3] >> (7 - (i & 7))) & 1);
		}
		return value;
	}

	/** Bit offsets of the two global_gain fields of a frame (MPEG-1, mono, no CRC). */
	private static final int[] GAINS = {32 + 9 + 5 + 4 + 21, 32 + 9 + 5 + 4 + 59 + 21};

	@Test
	public void editFromRecentMenuSavesClipThatRecentLists() throws Exception {
		// Opens the first Recent row's menu; item 1 starts the editor on that row's file.
		recent.getListView().getAdapter().getView(0, null, recent.getListView()).findViewById(R.id.menu_btn).performClick();
		AndroidHost.idle();
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		EditActivity editor = (EditActivity) AndroidHost.openNextActivity(0);
		String source = editor.getIntent().getStringExtra("filename");
		assertEquals("0", ((EditText) editor.findViewById(R.id.starttext)).getText().toString());

		File clip = save(editor, "0.5", "1.5");

		assertTrue(editor.isFinishing());
		assertEquals(editor.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// One second of the ringtone must be shorter than the whole file.
		assertTrue(clip.length() > 0 && clip.length() < new File(source).length());
		Cursor row = editor.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] {clip.getPath()}, null);
		assertEquals(1, row.getCount());
		RecentActivity again = (RecentActivity) AndroidHost.open(new Intent(editor, RecentActivity.class));
		// Three imported rings plus the new clip, which is listed first.
		assertEquals(4, again.getListAdapter().getCount());
		TextView first = again.getListAdapter().getView(0, null, again.getListView()).findViewById(R.id.mp3name_txt);
		assertEquals(clip.getName(), first.getText().toString());
	}

	@Test
	public void cutKeepsExactlyTheFramesBetweenStartAndEnd() throws Exception {
		byte[] source = Files.readAllBytes(new File(RISING).toPath());
		// 57 × 216 = 12312 bytes: no ID3 tag and no Info frame, so every frame is audio.
		assertEquals(57 * FRAME, source.length);
		EditActivity editor = edit(RISING);
		// 57 × 0.036 s = 2.052, shown as "2.05".
		assertEquals("2.05", ((EditText) editor.findViewById(R.id.endtext)).getText().toString());

		File saved = save(editor, "1", "1.5");
		byte[] clip = Files.readAllBytes(saved.toPath());

		// 1 s / 0.036 s = 27.8 -> frame 28; 1.5 s / 0.036 s = 41.7 -> frame 42
		assertArrayEquals(Arrays.copyOfRange(source, 28 * FRAME, 42 * FRAME), clip);

		// lame's first frame (same format) holds only the Info tag: 29 audio frames after it, 1.044 s
		saved.delete();
		// A lame-encoded file, copied into the record folder.
		File tone = recordFolderCopy("tone.mp3");
		byte[] lame = Files.readAllBytes(tone.toPath());
		// 30 frames with the Info frame; the 29 left last 29 × 0.036 = 1.044 s, shown as "1.04".
		assertEquals(30 * FRAME, lame.length);
		EditActivity toneEditor = edit(tone.getPath());
		assertEquals("1.04", ((EditText) toneEditor.findViewById(R.id.endtext)).getText().toString());
		assertTrue(((TextView) toneEditor.findViewById(R.id.info)).getText().toString().contains(" 1.04 s"));

		byte[] toneClip = Files.readAllBytes(save(toneEditor, "0", "1.04").toPath());

		// 1.04/0.036 = 28.9 rounds to 29, all audio frames, so the clip is the file minus its
		// first frame.
		assertArrayEquals(Arrays.copyOfRange(lame, FRAME, 30 * FRAME), toneClip);
		String text = new String(toneClip, StandardCharsets.ISO_8859_1);
		assertFalse(text.contains("Info") || text.contains("Xing"));
	}

	@Test
	public void volumeAndFadesFromDialogRewriteOnlyGlobalGain() throws Exception {
		byte[] source = Files.readAllBytes(new File(RISING).toPath());
		EditActivity editor = edit(RISING);
		editor.findViewById(R.id.fade).performClick();
		FadeMP3Dialog dialog = (FadeMP3Dialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spFadeIn)).setSelection(1);
		((Spinner) dialog.findViewById(R.id.spFadeOut)).setSelection(1);
		((SeekBar) dialog.findViewById(R.id.sbVolume)).setProgress(GlobalSetting.VOLUME_RANG + 2);
		// Spinner position 1 picks the 1 s fade the loop below expects; the bar at VOLUME_RANG+2
		// gives step 2, shown as "Volume 2".
		dialog.findViewById(R.id.btOK).performClick();
		AndroidHost.idle();
		assertTrue(((TextView) editor.findViewById(R.id.info)).getText().toString().contains("Volume 2"));

		byte[] clip = Files.readAllBytes(save(editor, "0", "2.05").toPath());

		// Only bits inside frames change, so the length stays the same.
		assertEquals(source.length, clip.length);
		for (int f = 0; f < 57; f++) {
			byte[] before = Arrays.copyOfRange(source, f * FRAME, (f + 1) * FRAME);
			byte[] after = Arrays.copyOfRange(clip, f * FRAME, (f + 1) * FRAME);
			for (int at : GAINS) {
				// a fade of 1 s is 28 frames: frame 0 and frame 56 are silent, frame 14 is at half gain
				double level = Math.min(1, Math.min(f / 28.0, (56 - f) / 28.0));
				assertEquals("frame " + f, (int) Math.round((gain(before, at) + 2) * level), gain(after, at));
				for (int bit = at; bit < at + 8; bit++) {
					// Copies the gain bits back from the source, so the array check below proves
					// nothing else in the frame changed.
					after[bit >> 3] = (byte) (after[bit >> 3] & ~(1 << (7 - (bit & 7))) | before[bit >> 3] & (1 << (7 - (bit & 7))));
				}
			}
			assertArrayEquals("frame " + f, before, after);
		}
		// The first frame of a fade in is fully silent.
		assertEquals(0, gain(Arrays.copyOfRange(clip, 0, FRAME), GAINS[0]));
	}

	@Test
	public void amrCutKeepsHeaderAndFramesAndRefusesFade() throws Exception {
		File amr = recordFolderCopy("take.amr");
		byte[] source = Files.readAllBytes(amr.toPath());
		EditActivity editor = edit(amr.getPath());
		// 100 frames × 0.02 s = 2.0, shown as "2".
		assertEquals("2", ((EditText) editor.findViewById(R.id.endtext)).getText().toString());
		editor.findViewById(R.id.fade).performClick();
		assertEquals(editor.getString(R.string.fade_only_support_mp3), ShadowToast.getTextOfLatestToast());

		byte[] clip = Files.readAllBytes(save(editor, "0.5", "1").toPath());

		// 100 frames of 32 bytes after the 6-byte header, 20 ms each: frames 25 to 49
		byte[] expected = new byte[6 + 25 * 32];
		// Header plus frames 25..49: 0.5/0.02 = 25 and 1/0.02 = 50.
		System.arraycopy(source, 0, expected, 0, 6);
		System.arraycopy(source, 6 + 25 * 32, expected, 6, 25 * 32);
		assertArrayEquals(expected, clip);
	}

	@Test
	public void unusableFilesShowTheirErrorAndDoNothingElse() throws Exception {
		File dir = new File(MyDefinition.SaveDir.RecordPath);
		dir.mkdirs();
		File noFrames = new File(dir, "text.mp3");
		Files.write(noFrames.toPath(), "not audio at all".getBytes());
		String[][] cases = {{new File(dir, "noextension").getPath(), "no_extension_error"},
				{new File(dir, "song.wav").getPath(), "bad_extension_error"},
				{new File(dir, "missing.mp3").getPath(), "read_error"}, {noFrames.getPath(), "read_error"}};
		for (String[] c : cases) {
			EditActivity editor = edit(c[0]);
			// The expected message is looked up by its resource name.
			int error = editor.getResources().getIdentifier(c[1], "string", "ye.JJRingMaker");
			assertEquals(c[0], editor.getString(error), ShadowToast.getTextOfLatestToast());
			// With no frames, play and save must start no service and write nothing.
			editor.findViewById(R.id.play).performClick();
			editor.findViewById(R.id.save).performClick();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
			assertFalse(new File(MyDefinition.SaveDir.EditPath).exists());
		}
	}

	@Test
	public void saveWithEndNotAfterStartIsRefused() {
		EditActivity editor = edit(RISING);

		// Both times round to frame 42, so first equals last and the save is refused.
		assertNull(save(editor, "1.5", "1.5"));

		assertEquals(editor.getString(R.string.too_small_error), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void playPreviewsTheClipFromTheTempFolderAndSecondPressStops() {
		EditActivity editor = edit(RISING);
		Button play = editor.findViewById(R.id.play);

		play.performClick();
		// The intent onPlay handed to startService.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		AndroidHost.idle();

		// SERVICE_PLAY, checked by its value.
		assertEquals(1001, start.getIntExtra("msg", 0));
		assertTrue(start.getStringExtra("path").startsWith(MyDefinition.SaveDir.TempPath + "/"));
		assertTrue(new File(start.getStringExtra("path")).length() > 0);
		// The label changed only after the service's broadcast was delivered during idle.
		assertEquals(editor.getString(R.string.stop), play.getText().toString());

		play.performClick();
		// The second press finds isplaying set and sends the stop value.
		assertEquals(1002, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getIntExtra("msg", 0));
		AndroidHost.idle();

		assertEquals(editor.getString(R.string.play), play.getText().toString());
		// A preview never creates the save folder.
		assertFalse(new File(MyDefinition.SaveDir.EditPath).exists());
	}
}
