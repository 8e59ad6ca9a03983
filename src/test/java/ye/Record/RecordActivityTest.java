/*
 * Opens the record screen from the start screen in each test and drives its start, play, menu and
 * cancel buttons, reading the elapsed-time label and private fields by reflection. recordOneSecond
 * starts a take, waits for 00:01, optionally copies the take.amr resource to TempPath/recaudio_,
 * where the recorder is shown to write, and stops. Save, set-as and edit are judged by the
 * recN.amr files in the record folder, their MediaStore rows and the Settings.System sound
 * entries. ShadowMicrophone sets the input level, a take without audio, or a microphone in use
 * elsewhere. The native graphics mode lets the meter be drawn into bitmaps whose pixels are
 * checked.
 */
package ye.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidhost.AndroidHost;
import androidhost.ShadowMicrophone;

import com.norneTra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ye.Edit.EditActivity;
import ye.MyDefinition.MyDefinition;
import ye.Recent.RecentActivity;
import ye.testing.AppRule;

/** The record screen's jobs, from the start screen. MediaRecorder writes no file here: each test that needs a take puts one (a real AMR-NB file) where the screen records to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordActivityTest {
	@Rule
	public AppRule app = new AppRule();

	private RecordActivity record;
	private View start;

	@Before
	public void openRecord() {
		RecentActivity recent = (RecentActivity) AppRule.startApp();
		recent.findViewById(R.id.record_btn).performClick();
		record = (RecordActivity) AndroidHost.openNextActivity(0);
		start = record.findViewById(R.id.btn_start);
	}

	@After
	public void stopRecording() {
		// timer is null when the test never started a take. Cancelling a running one keeps it from
		// ticking on after the test.
		if (record.timer != null) {
			record.timer.cancel();
		}
	}

	private String timer() {
		return ((TextView) record.findViewById(R.id.tv_timer)).getText().toString();
	}

	private File take() {
		return new File(MyDefinition.SaveDir.TempPath, "recaudio_");
	}

	/** Records until the timer shows one second; with a take, the microphone's file is put in place. */
	private void recordOneSecond(boolean withTake) throws Exception {
		start.performClick();
		// The label reaching 00:01 shows the timer has ticked once since start.
		AppRule.waitFor(() -> timer().equals("00:01"));
		if (withTake) {
			try (InputStream in = getClass().getResourceAsStream("/take.amr")) {
				// Any file already at the take's path is replaced, such as one left by an earlier
				// take in the same test.
				Files.copy(in, take().toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		start.performClick();
		// Idling runs the stop's screen updates before the caller asserts.
		AndroidHost.idle();
	}

	private void menu(int item) {
		record.findViewById(R.id.btn_menu).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		AndroidHost.idle();
	}

	private File[] saved() {
		// Only names of the form rec plus digits plus .amr, such as rec12.amr, count as saved
		// takes.
		return new File(MyDefinition.SaveDir.RecordPath).listFiles((dir, name) -> name.matches("rec\\d+\\.amr"));
	}

	/** The media row that a sound setting (ringtone, notification, alarm) points to. */
	private Cursor settingRow(String setting) {
		Uri uri = Uri.parse(Settings.System.getString(record.getContentResolver(), setting));
		Cursor row = record.getContentResolver().query(uri, null, null, null, null);
		// A sound setting that points at no row fails the test here rather than later.
		assertTrue(row.moveToFirst());
		return row;
	}

	@Test
	public void recordingShowsTimerAndNeedleOverSoundwaveThenStopEnablesPlayAndMenu() throws Exception {
		assertEquals("00:00", timer());
		assertFalse(record.findViewById(R.id.btn_play).isEnabled());
		ShadowMicrophone.hear(15000);

		start.performClick();
		AppRule.waitFor(() -> timer().equals("00:01"));

		// While recording, the start button shows the stop drawable. The recorder's output path,
		// read through reflection, must be the take file.
		assertEquals(R.drawable.stop, shadowOf(start.getBackground()).getCreatedFromResId());
		assertEquals(take().getPath(), shadowOf((MediaRecorder) ReflectionHelpers.getField(record, "mMediaRecorder")).getOutputPath());
		View screen = record.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The whole screen is saved to target/record-screen.png for inspection, and no assert
		// reads it.
		try (OutputStream out = new FileOutputStream("target/record-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		View meter = record.findViewById(R.id.v_view);
		Bitmap dial = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
		meter.draw(new Canvas(dial));
		int cx = meter.getWidth() / 2;
		// The needle pivots at the bottom centre, 10 pixels above the bottom edge. For a 300 by
		// 200 meter that is (150, 190), the point the code-made meter test uses.
		int cy = meter.getHeight() - 10;
		// 15000 of 30000 puts the needle straight up from its pivot; the soundwave image fills the rest
		assertEquals(0xFFFFFFFF, dial.getPixel(cx, cy - 50));
		assertEquals(0xFF1A237E, dial.getPixel(cx - 50, cy - 50));
		assertEquals(0xFF1A237E, dial.getPixel(5, 5));

		start.performClick();
		AndroidHost.idle();

		assertEquals(R.drawable.start, shadowOf(start.getBackground()).getCreatedFromResId());
		assertTrue(record.findViewById(R.id.btn_play).isEnabled());
		assertTrue(record.findViewById(R.id.btn_menu).isEnabled());
	}

	@Test
	public void aTakeWhoseStopFailsReleasesItsRecorderSoTheNextTakeRecords() throws Exception {
		// The next take has no audio, so its stop fails. The recorder must still be released,
		// which leaves the field null.
		ShadowMicrophone.nextTakeHasNoAudio();
		recordOneSecond(false);
		assertNull(ReflectionHelpers.getField(record, "mMediaRecorder"));

		start.performClick();
		((Thread) ReflectionHelpers.getField(record, "thread")).join(5000);

		MediaRecorder next = ReflectionHelpers.getField(record, "mMediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(next).getState());
	}

	@Test
	public void aMicrophoneHeldElsewhereCrashesNothingAndLeavesNoRecorder() throws Exception {
		ShadowMicrophone.heldElsewhere(true);
		// A thread-safe list, because the default handler can be called from the recording thread.
		// The previous handler is restored in finally even if the click throws.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			start.performClick();
			((Thread) ReflectionHelpers.getField(record, "thread")).join(5000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		assertEquals(List.of(), crashes);
		assertNull(ReflectionHelpers.getField(record, "mMediaRecorder"));
	}

	@Test
	public void closingWhileRecordingStopsTheTimer() throws Exception {
		start.performClick();
		AppRule.waitFor(() -> timer().equals("00:01"));

		record.onDestroy();
		Thread.sleep(1200);
		AndroidHost.idle();

		// Waiting 1.2 seconds, longer than one tick, with the label still at 00:01 shows that
		// onDestroy stopped the timer.
		assertEquals("00:01", timer());
	}

	@Test
	public void aMeterMadeInCodeDrawsTheSoundwaveAndTheNeedle() {
		AdvView meter = new AdvView(record);
		meter.layout(0, 0, 300, 200);
		Bitmap dial = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);

		// Built in code and laid out at 300 by 200, the meter is drawn without any layout file or
		// input level.
		meter.draw(new Canvas(dial));

		// the needle starts pointing left from its pivot at the bottom centre
		assertEquals(0xFFFFFFFF, dial.getPixel(150 - 50, 190));
		assertEquals(0xFF1A237E, dial.getPixel(5, 5));
	}

	@Test
	public void playHandsTheTakeToTheSystemPlayer() throws Exception {
		recordOneSecond(true);

		record.findViewById(R.id.btn_play).performClick();

		Intent view = AndroidHost.nextStartedActivity(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/amr", view.getType());
		// Play hands the take to another app as a VIEW intent with type audio/amr and the take
		// file's URI.
		assertEquals(Uri.fromFile(take()), view.getData());
	}

	@Test
	public void playWithoutTakeSaysNoResources() throws Exception {
		recordOneSecond(false);

		record.findViewById(R.id.btn_play).performClick();

		// Without a take file, play shows no_resources instead of starting anything.
		assertEquals(record.getString(R.string.no_resources), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveMovesTakeToRecordFolderRegistersItAndRecentListsIt() throws Exception {
		recordOneSecond(true);

		menu(0);

		File[] saved = saved();
		assertEquals(1, saved.length);
		assertFalse(take().exists());
		// The saved file keeps the copied take's full length of 3206 bytes, and the take is gone
		// from the temp folder, so the take was moved.
		assertEquals(3206, saved[0].length());
		assertEquals(record.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// The MediaStore title is the file name up to its first dot, so rec5.amr would give rec5.
		String title = saved[0].getName().substring(0, saved[0].getName().indexOf('.'));
		Cursor row = record.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.TITLE + "=?", new String[] {title}, null);
		assertEquals(1, row.getCount());
		RecentActivity recent = (RecentActivity) AndroidHost.open(new Intent(record, RecentActivity.class));
		TextView first = recent.getListAdapter().getView(0, null, recent.getListView()).findViewById(R.id.mp3name_txt);
		assertEquals(saved[0].getName(), first.getText().toString());
	}

	@Test
	public void setAsSavesTheTakeFirstThenMakesItTheRingtone() throws Exception {
		recordOneSecond(true);

		menu(1);
		// Item 0 of the set-as dialog picks the ringtone. The unsaved take is saved first, making
		// exactly one file.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);

		File[] saved = saved();
		assertEquals(1, saved.length);
		Cursor row = settingRow(Settings.System.RINGTONE);
		assertEquals(saved[0].getPath(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
		assertEquals(record.getResources().getStringArray(R.array.set_success)[0], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsAfterSaveKeepsTheSavedFileAndSetsTheAlarm() throws Exception {
		recordOneSecond(true);
		menu(0);

		menu(1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);

		// Set-as after a save reuses the saved file, so the record folder still holds one take.
		assertEquals(1, saved().length);
		assertTrue(Settings.System.getString(record.getContentResolver(), Settings.System.ALARM_ALERT) != null);
	}

	@Test
	public void setAsAfterANewTakeSavesAndSetsTheNewTakeNotTheSavedOne() throws Exception {
		recordOneSecond(true);
		menu(0);
		File first = saved()[0];
		recordOneSecond(true);

		menu(1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);

		File[] saved = saved();
		assertEquals(2, saved.length);
		// listFiles gives no order, so the new file is whichever one is not the first.
		File second = saved[0].equals(first) ? saved[1] : saved[0];
		assertFalse(take().exists());
		assertTrue(first.exists());
		assertEquals(3206, first.length());
		Cursor row = settingRow(Settings.System.ALARM_ALERT);
		// The alarm points at the second take, and the first file is left as saved.
		assertEquals(second.getPath(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
	}

	@Test
	public void editSavesTheTakeFirstThenOpensTheEditorOnIt() throws Exception {
		recordOneSecond(true);

		menu(2);

		File[] saved = saved();
		assertEquals(1, saved.length);
		Intent edit = AndroidHost.nextStartedActivity(0);
		assertEquals(saved[0].getPath(), edit.getStringExtra("filename"));
		EditActivity editor = (EditActivity) AndroidHost.open(edit);
		// The editor opens on the saved file, and its end field reads 2 for this take.
		assertEquals("2", ((EditText) editor.findViewById(R.id.endtext)).getText().toString());
	}

	@Test
	public void cancelClosesTheScreen() {
		record.findViewById(R.id.btn_cancel).performClick();

		// Cancel finishes the screen without saving.
		assertTrue(record.isFinishing());
	}
}
