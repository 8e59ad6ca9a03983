/*
 * Exercises the start screen's list of saved ringtones, opened through AppRule.startApp with three
 * rows whose files sit in the rings folder that path() rebuilds from a row's name. Helpers build
 * row views through the adapter to read names and status icons, tap rows, and press a row's menu
 * or set button to pick a dialog item. They idle the main looper after each step so dialogs,
 * services and toasts are in place before asserting. The tests check playback, deletion, setting a
 * ringtone, notification, alarm or contact ringtone in MediaStore and Settings.System, the other
 * screens' buttons, the quit dialog, and which folders feed the list and in what order.
 */
package ye.Recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidhost.AndroidHost;

import com.norneTra.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import ye.MyDefinition.MyDefinition;
import ye.testing.AppRule;

@RunWith(RobolectricTestRunner.class)
public class RecentActivityTest {
	@Rule
	public AppRule app = new AppRule();

	private RecentActivity recent;
	private ListView list;

	@Before
	public void startApp() {
		recent = (RecentActivity) AppRule.startApp();
		list = recent.getListView();
	}

	private String name(int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.mp3name_txt)).getText().toString();
	}

	private String path(int row) {
		// Rows are named by their file name, so appending it to the fixed rings folder gives the
		// row's file path.
		return "/sdcard/JJRingMaker/ye.JJRingMaker/zip/rings/" + name(row);
	}

	private int statusIcon(int row) {
		ImageView status = list.getAdapter().getView(row, null, list).findViewById(R.id.status_view);
		// getCreatedFromResId gives the drawable resource behind the icon. The tests expect
		// category_song1 on the playing row and category_song on the others.
		return shadowOf(status.getDrawable()).getCreatedFromResId();
	}

	private void tap(int row) {
		shadowOf(list).performItemClick(row);
		AndroidHost.idle();
	}

	/** Presses the menu or set button of a row and picks an item of the dialog that opens. */
	private AlertDialog choose(int row, int button, int item) {
		list.getAdapter().getView(row, null, list).findViewById(button).performClick();
		AndroidHost.idle();
		// The latest dialog is the one this button opened. It is returned so callers can inspect
		// it after the click.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(item);
		AndroidHost.idle();
		return dialog;
	}

	private Cursor mediaRow(String path) {
		Cursor cursor = recent.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
		// Returns null when no media row has this path, so tests can assert that a row is absent.
		// A non-null cursor is left on its first row.
		return cursor.moveToFirst() ? cursor : null;
	}

	@Test
	public void tapPlaysRowAndSecondTapStopsIt() {
		String name = name(0);
		shadowOf(list).performItemClick(0);
		// Peeking before idling shows the service start the tap made: msg 1001 and the row's file
		// path.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(1001, play.getIntExtra("msg", 0));
		assertEquals(path(0), play.getStringExtra("path"));
		AndroidHost.idle();

		assertTrue(MyDefinition.PlayStatue.isplaying);
		assertEquals(name, MyDefinition.Mp3_Info.mp3_name);
		assertEquals(R.drawable.category_song1, statusIcon(0));
		assertEquals(R.drawable.category_song, statusIcon(1));

		// A second tap on the same row toggles playback off and restores the plain icon.
		tap(0);

		assertFalse(MyDefinition.PlayStatue.isplaying);
		assertEquals(R.drawable.category_song, statusIcon(0));
	}

	@Test
	public void tapOnRowWhoseFileIsGoneShowsNoResources() {
		// Only the file is removed and the row stays, so the tap has to detect the missing file.
		assertTrue(new File(path(1)).delete());

		tap(1);

		assertEquals(recent.getString(R.string.no_resources), ShadowToast.getTextOfLatestToast());
		assertFalse(MyDefinition.PlayStatue.isplaying);
	}

	@Test
	public void menuPreviewPlaysRow() {
		choose(2, R.id.menu_btn, 0);

		assertTrue(MyDefinition.PlayStatue.isplaying);
		assertEquals(name(2), MyDefinition.Mp3_Info.mp3_name);
	}

	@Test
	public void menuEditOpensEditorOnFile() {
		choose(1, R.id.menu_btn, 1);

		Intent edit = AndroidHost.nextStartedActivity(0);
		assertEquals("ye.Edit.EditActivity", edit.getComponent().getClassName());
		assertEquals(path(1), edit.getStringExtra("filename"));
	}

	@Test
	public void menuDeleteYesRemovesFileAndRowAndNoKeepsThem() {
		String kept = path(0);
		choose(0, R.id.menu_btn, 2);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(recent.getString(R.string.txt_del_body), shadowOf(ask).getMessage().toString());
		// The negative button keeps both the file and its zip row, still three in all.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle();
		assertTrue(new File(kept).exists());
		assertEquals(3, AppRule.zipRows());

		String deleted = path(1);
		choose(1, R.id.menu_btn, 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();

		assertFalse(new File(deleted).exists());
		assertEquals(2, AppRule.zipRows());
		assertEquals(2, recent.getListView().getAdapter().getCount());
	}

	@Test
	public void setAsRingtoneMarksMediaRowAndMakesItTheDefault() {
		String path = path(0);
		Cursor before = mediaRow(path);
		// The id is read before setting, so the RINGTONE URI can be shown to point at this
		// existing row rather than a newly inserted one.
		long id = before.getLong(before.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

		choose(0, R.id.set_btn, 0);

		Cursor row = mediaRow(path);
		assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
		// IS_ALARM stays 0, so setting the ringtone touched only its own flag.
		assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
		String uri = Settings.System.getString(recent.getContentResolver(), Settings.System.RINGTONE);
		assertEquals(id, Long.parseLong(Uri.parse(uri).getLastPathSegment()));
		assertEquals(recent.getResources().getStringArray(R.array.set_success)[0], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsNotificationInsertsMediaRowWhenThereIsNone() {
		String path = path(1);
		// Deleting the media row first forces the notification setting to insert a new one.
		recent.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] {path});
		assertNull(mediaRow(path));

		choose(1, R.id.set_btn, 1);

		Cursor row = mediaRow(path);
		assertNotNull(row);
		assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		String uri = Settings.System.getString(recent.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		// The setting's last path segment must equal the value in the new row's first column.
		assertEquals(row.getLong(0), Long.parseLong(Uri.parse(uri).getLastPathSegment()));
		assertEquals(recent.getResources().getStringArray(R.array.set_success)[1], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsAlarmMakesItTheDefaultAlarm() {
		choose(2, R.id.set_btn, 2);

		Cursor row = mediaRow(path(2));
		assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
		String uri = Settings.System.getString(recent.getContentResolver(), Settings.System.ALARM_ALERT);
		assertEquals(row.getLong(0), Long.parseLong(Uri.parse(uri).getLastPathSegment()));
	}

	@Test
	public void setOnMissingFileShowsNoResources() {
		assertTrue(new File(path(0)).delete());

		choose(0, R.id.set_btn, 0);

		assertEquals(recent.getString(R.string.no_resources), ShadowToast.getTextOfLatestToast());
		// With the file gone, nothing is written to Settings.System and RINGTONE stays unset.
		assertNull(Settings.System.getString(recent.getContentResolver(), Settings.System.RINGTONE));
	}

	@Test
	public void setAsContactRingtoneAssignsPickedContact() {
		String path = path(0);
		choose(0, R.id.set_btn, 3);
		Intent pick = AndroidHost.nextStartedActivity(0);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick targets the contacts list, and the chosen contact comes back below through
		// receiveResult.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

		shadowOf(recent).receiveResult(pick, RecentActivity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));

		ContentResolver resolver = recent.getContentResolver();
		ShadowContentResolver.UpdateStatement update = shadowOf(resolver).getUpdateStatements().get(0);
		assertEquals("content://com.android.contacts/contacts", update.getUri().toString());
		assertEquals("_id=7", update.getWhere());
		long id = mediaRow(path).getLong(0);
		// custom_ringtone is the external audio URI plus "/" plus the media id of the row's file.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id, update.getContentValues().getAsString("custom_ringtone"));
		assertEquals(recent.getResources().getStringArray(R.array.set_success)[3], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsContactRingtoneWithoutMediaRowSaysSo() {
		String path = path(0);
		recent.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] {path});
		choose(0, R.id.set_btn, 3);
		Intent pick = AndroidHost.nextStartedActivity(0);

		shadowOf(recent).receiveResult(pick, RecentActivity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));

		// Without a media row there is no URI to assign, so only this toast appears and no contact
		// update is made.
		assertEquals("Ringtone file can not allocated", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(recent.getContentResolver()).getUpdateStatements().isEmpty());
	}

	@Test
	public void moreAndRecordButtonsOpenThoseScreens() {
		recent.findViewById(R.id.more_btn).performClick();
		assertEquals("ye.More.MoreActivity", AndroidHost.nextStartedActivity(0).getComponent().getClassName());
		recent.findViewById(R.id.record_btn).performClick();
		assertEquals("ye.Record.RecordActivity", AndroidHost.nextStartedActivity(0).getComponent().getClassName());
	}

	@Test
	public void backAsksToQuitAndQuitStopsPlayer() {
		// Tapping row 0 first starts a player, so the quit can be seen stopping the service.
		tap(0);
		recent.onBackPressed();
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(recent.getString(R.string.txt_cquit_title), shadowOf(quit).getTitle().toString());

		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals("com.daldaRel.Service.PlayService", stopped.getComponent().getClassName());
		// Confirming the quit stops the play service and then kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void quitDialogRateButtonOpensStoreLink() {
		recent.onBackPressed();
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();

		// The negative button of the quit dialog opens a VIEW intent at the store address asserted
		// below.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		Intent rate = AndroidHost.nextStartedActivity(0);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("http://market.android.com/details?id=ye.JJRingMaker&feature=search_result", rate.getDataString());
	}

	@Test
	public void downloadedRecordedAndEditedFilesAreListedNewestFirst() throws Exception {
		File ring = new File(path(0));
		String[] folders = {MyDefinition.SaveDir.DownLoadPath, MyDefinition.SaveDir.RecordPath, MyDefinition.SaveDir.EditPath};
		for (String folder : folders) {
			new File(folder).mkdirs();
			// The copies are made in the order download, record, edit, and each is named after its
			// folder, such as "record.mp3".
			Files.copy(ring.toPath(), new File(folder, new File(folder).getName() + ".mp3").toPath());
		}

		// A fresh screen is opened so the list is read again with the new files in place.
		recent.finish();
		recent = (RecentActivity) AndroidHost.open(new Intent(RuntimeEnvironment.getApplication(), RecentActivity.class));
		list = recent.getListView();

		// Six rows are the three starting rows plus the three copies, and the expected order is
		// the reverse of the order the copies were made.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("edit.mp3", name(0));
		assertEquals("record.mp3", name(1));
		assertEquals("download.mp3", name(2));
	}
}
