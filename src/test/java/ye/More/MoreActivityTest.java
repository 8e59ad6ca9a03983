/*
 * Walks the online library screens from the app's start. Each test opens RecentActivity through
 * AppRule, presses the more button, and waits for MoreActivity's list adapter to be set. Helpers
 * read a row's text through the adapter, open the first category, press a row's menu or set button
 * and pick a dialog item, and type a search. The tests cover category and ringtone listing,
 * tap-to-play, preview, save, edit, setting a ringtone or contact ringtone, and search with
 * matches, no match, an unfetchable list, blank input and no network. Expected names, counts and
 * sizes follow the files under LibraryServer.ROOT.
 */
package ye.More;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidhost.AndroidHost;
import androidhost.LibraryServer;

import com.norneTra.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ye.Edit.EditActivity;
import ye.MyDefinition.MyDefinition;
import ye.Recent.RecentActivity;
import ye.adapter.SMp3InfoItemAdapter;
import ye.testing.AppRule;

/** The online library's jobs, from the start screen, with the library stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
	@Rule
	public AppRule app = new AppRule();

	private MoreActivity more;

	@Before
	public void openMore() {
		RecentActivity recent = (RecentActivity) AppRule.startApp();
		recent.findViewById(R.id.more_btn).performClick();
		more = (MoreActivity) AndroidHost.openNextActivity(0);
		// The adapter stays null until the category listing has arrived, so the test polls for it
		// instead of reading the list at once.
		AppRule.waitFor(() -> more.getListAdapter() != null);
	}

	private static String text(ListActivity screen, int row, int id) {
		ListAdapter adapter = screen.getListAdapter();
		// getView builds a fresh row with no convert view, so the text comes from the adapter's
		// data and not from whatever is on screen.
		return ((TextView) adapter.getView(row, null, screen.getListView()).findViewById(id)).getText().toString();
	}

	private MoreItemActivity openBells() {
		// Row 0 is the Bells category, which the first test shows as "Bells (3)".
		shadowOf(more.getListView()).performItemClick(0);
		MoreItemActivity bells = (MoreItemActivity) AndroidHost.openNextActivity(0);
		AppRule.waitFor(() -> bells.getListAdapter() != null);
		return bells;
	}

	private static void choose(ListActivity screen, int row, int button, int item) {
		screen.getListAdapter().getView(row, null, screen.getListView()).findViewById(button).performClick();
		// Idling lets the button's dialog appear before the latest dialog is taken.
		AndroidHost.idle();
		// The item index picks the action. In the menu dialog the tests use 0 to preview, 1 to
		// edit and 2 to save. In the set dialog they use 0 for the ringtone and 3 for a contact
		// ringtone.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
	}

	private static void search(ListActivity screen, String words) {
		((EditText) screen.findViewById(R.id.search_txt)).setText(words);
		screen.findViewById(R.id.search_btn).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listsCategoriesAndATapListsThatCategorysRingtones() {
		assertEquals(2, more.getListAdapter().getCount());
		assertEquals("Bells (3)", text(more, 0, R.id.category_txt));
		assertEquals("Beeps (2)", text(more, 1, R.id.category_txt));

		MoreItemActivity bells = openBells();

		// The category screen is started with the category's folder URL, ending in a slash, as its
		// "path" extra.
		assertEquals("http://www.media-host.example/ringtone_lib/Bells/", bells.getIntent().getStringExtra("path"));
		assertEquals(3, bells.getListAdapter().getCount());
		assertEquals("Bright Bell.mp3", text(bells, 0, R.id.mp3name_txt));
		assertEquals("Time: 2s", text(bells, 0, R.id.mp3duration_txt));
		// The label formats differ as shown, "Time: 2s" with a space and "Size:8K" without.
		assertEquals("Size:8K", text(bells, 0, R.id.mp3size_txt));
	}

	@Test
	public void tapDownloadsToTempAndPlaysAndSecondTapStops() {
		MoreItemActivity bells = openBells();

		// Row 1 is Small Bell. A tap fetches it into the temp folder with a ProgressDialog
		// showing, then plays it and switches that row's status icon to category_song1.
		shadowOf(bells.getListView()).performItemClick(1);
		AppRule.waitFor(() -> MyDefinition.PlayStatue.isplaying);

		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		File temp = new File(MyDefinition.SaveDir.TempPath, "Small Bell.mp3");
		// Equal lengths show that the whole library file reached the temp folder.
		assertEquals(new File(LibraryServer.ROOT, "ringtone_lib/Bells/Small_Bell.mp3").length(), temp.length());
		assertEquals(R.drawable.category_song1, shadowOf(((android.widget.ImageView) bells.getListAdapter()
				.getView(1, null, bells.getListView()).findViewById(R.id.status_view)).getDrawable()).getCreatedFromResId());

		// A second tap on the playing row stops playback.
		shadowOf(bells.getListView()).performItemClick(1);
		AndroidHost.idle();

		assertFalse(MyDefinition.PlayStatue.isplaying);
	}

	@Test
	public void menuPreviewPlaysTheRingtone() {
		MoreItemActivity bells = openBells();

		choose(bells, 2, R.id.menu_btn, 0);

		AppRule.waitFor(() -> MyDefinition.PlayStatue.isplaying);
		assertTrue(new File(MyDefinition.SaveDir.TempPath, "Church Bell.mp3").exists());
	}

	@Test
	public void menuSaveDownloadsRegistersItAndRecentListsIt() {
		MoreItemActivity bells = openBells();

		choose(bells, 0, R.id.menu_btn, 2);
		// The save_success toast marks the end of the save, so the MediaStore row and the file are
		// read only after it appears.
		AppRule.waitFor(() -> bells.getString(R.string.save_success).equals(toast()));

		File saved = new File(MyDefinition.SaveDir.DownLoadPath, "Bright Bell.mp3");
		// The row is looked up by title, which is the file name without ".mp3". Its DATA column
		// must be the saved path.
		Cursor row = bells.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.TITLE + "=?", new String[] {"Bright Bell"}, null);
		assertTrue(row.moveToFirst());
		assertEquals(saved.getPath(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		bells.findViewById(R.id.recent_btn).performClick();
		RecentActivity recent = (RecentActivity) AndroidHost.openNextActivity(0);
		// Four rows means the three the app starts with plus the saved ringtone, which comes
		// first.
		assertEquals(4, recent.getListAdapter().getCount());
		assertEquals("Bright Bell.mp3", text(recent, 0, R.id.mp3name_txt));
	}

	@Test
	public void searchedRingtonesAreSavedUnderTheirWholeName() {
		search(more, "beep");
		// A search replaces the adapter with an SMp3InfoItemAdapter, which is what the wait
		// detects.
		AppRule.waitFor(() -> more.getListAdapter() instanceof SMp3InfoItemAdapter);
		assertEquals(2, more.getListAdapter().getCount());

		choose(more, 0, R.id.menu_btn, 2);
		// The first save must finish, file and toast alike, before the second one is started.
		AppRule.waitFor(() -> new File(MyDefinition.SaveDir.DownLoadPath, "Short Beep.mp3").exists() && toast() != null);
		choose(more, 1, R.id.menu_btn, 2);
		AppRule.waitFor(() -> new File(MyDefinition.SaveDir.DownLoadPath, "Long Beep.mp3").exists());
		AndroidHost.idle();

		Cursor rows = more.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.TITLE + " in ('Short Beep', 'Long Beep')", null, null);
		// Both titles carry the full name, "Short Beep" and "Long Beep", so each search result was
		// saved under its whole name.
		assertEquals(2, rows.getCount());
	}

	@Test
	public void menuEditDownloadsThenOpensTheEditor() {
		MoreItemActivity bells = openBells();

		// Item 1 edits: the ringtone is first saved to the download folder, and EditActivity is
		// then started with that path as "filename".
		choose(bells, 1, R.id.menu_btn, 1);

		Intent[] edit = new Intent[1];
		// The one-element array lets the lambda keep the intent it found while polling.
		AppRule.waitFor(() -> (edit[0] = AndroidHost.nextStartedActivity(0)) != null);
		assertEquals(EditActivity.class.getName(), edit[0].getComponent().getClassName());
		assertEquals(new File(MyDefinition.SaveDir.DownLoadPath, "Small Bell.mp3").getPath(), edit[0].getStringExtra("filename"));
		EditActivity editor = (EditActivity) AndroidHost.open(edit[0]);
		// The editor opened on Small Bell shows 1.57 in its end field.
		assertEquals("1.57", ((EditText) editor.findViewById(R.id.endtext)).getText().toString());
	}

	@Test
	public void setAsRingtoneDownloadsThenMakesItTheDefault() {
		MoreItemActivity bells = openBells();

		choose(bells, 0, R.id.set_btn, 0);
		// The wait ends once Settings.System holds a RINGTONE URI. That URI must resolve to the
		// downloaded file's media row, with IS_RINGTONE set to 1.
		AppRule.waitFor(() -> Settings.System.getString(bells.getContentResolver(), Settings.System.RINGTONE) != null);

		Uri ringtone = Uri.parse(Settings.System.getString(bells.getContentResolver(), Settings.System.RINGTONE));
		Cursor row = bells.getContentResolver().query(ringtone, null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(new File(MyDefinition.SaveDir.DownLoadPath, "Bright Bell.mp3").getPath(),
				row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
		assertEquals(bells.getResources().getStringArray(R.array.set_success)[0], toast());
	}

	@Test
	public void setAsContactRingtoneDownloadsThenAssignsThePickedContact() {
		search(more, "church");
		AppRule.waitFor(() -> more.getListAdapter() instanceof SMp3InfoItemAdapter);

		// Set item 3 starts an ACTION_PICK. The picked contact is returned through receiveResult,
		// and the contact update must target _id=3.
		choose(more, 0, R.id.set_btn, 3);
		Intent[] pick = new Intent[1];
		AppRule.waitFor(() -> (pick[0] = AndroidHost.nextStartedActivity(0)) != null);
		assertEquals(Intent.ACTION_PICK, pick[0].getAction());
		shadowOf(more).receiveResult(pick[0], MoreActivity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/3")));

		assertEquals("_id=3", shadowOf(more.getContentResolver()).getUpdateStatements().get(0).getWhere());
		assertEquals(more.getResources().getStringArray(R.array.set_success)[3], toast());
	}

	@Test
	public void searchOnBothScreensListsMatchingLines() {
		MoreItemActivity bells = openBells();
		// A search on a category screen is not limited to that category and ignores case: "LONG"
		// on the Bells screen finds Long Beep.
		search(bells, "LONG");
		AppRule.waitFor(() -> bells.getListAdapter() instanceof SMp3InfoItemAdapter);
		assertEquals(1, bells.getListAdapter().getCount());
		assertEquals("Long Beep.mp3", text(bells, 0, R.id.mp3name_txt));

		search(more, "bell");
		AppRule.waitFor(() -> more.getListAdapter() instanceof SMp3InfoItemAdapter);
		assertEquals(3, more.getListAdapter().getCount());
		assertEquals("Bright Bell.mp3", text(more, 0, R.id.mp3name_txt));
	}

	@Test
	public void searchWithoutMatchSaysNoResources() {
		search(more, "trumpet");

		AppRule.waitFor(() -> more.getString(R.string.no_resources).equals(toast()));
		assertEquals(0, more.getListAdapter().getCount());
	}

	@Test
	public void searchWhoseListCannotBeFetchedEndsLikeOneWithoutMatch() {
		MoreItemActivity bells = openBells();
		// Moving ringtone_lib.txt aside makes the search list unfetchable. The finally block puts
		// it back whether the wait passes or fails.
		File list = new File(LibraryServer.ROOT, "ringtone_lib.txt");
		File away = new File(LibraryServer.ROOT, "ringtone_lib.txt.away");
		assertTrue(list.renameTo(away));
		try {
			search(bells, "bell");
			AppRule.waitFor(() -> bells.getString(R.string.no_resources).equals(toast()));
		} finally {
			away.renameTo(list);
		}
		assertEquals(0, bells.getListAdapter().getCount());
		// An unfetchable list ends like a search with no match: the no_resources toast, an empty
		// list and a hidden progress bar.
		assertEquals(View.GONE, bells.findViewById(R.id.img_progressbar).getVisibility());
	}

	@Test
	public void emptySearchStartsNothingAndNoNetworkSaysSo() {
		// A blank search starts nothing, so the two category rows remain and no toast appears.
		search(more, " ");
		AndroidHost.idle();
		assertEquals(2, more.getListAdapter().getCount());
		assertNull(toast());

		ConnectivityManager connectivity = (ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a search only toasts no_network and leaves the category list as
		// it was.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		search(more, "bell");
		AndroidHost.idle();

		assertEquals(more.getString(R.string.no_network), toast());
		assertEquals(2, more.getListAdapter().getCount());
	}

	@Test
	public void recentAndRecordButtonsOpenThoseScreens() {
		more.findViewById(R.id.recent_btn).performClick();
		assertEquals(RecentActivity.class.getName(), AndroidHost.nextStartedActivity(0).getComponent().getClassName());
		MoreItemActivity bells = openBells();
		bells.findViewById(R.id.record_btn).performClick();
		assertEquals("ye.Record.RecordActivity", AndroidHost.nextStartedActivity(0).getComponent().getClassName());
	}
}
