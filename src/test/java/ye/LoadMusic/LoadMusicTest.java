/*
 * Drives the two loaders directly and checks what they report and leave on disk:
 * DownLoadMusic.downloadfile and TempLoadMusic.temploadfile post message codes to a main-looper
 * Handler, and write files into the download and temp folders. Before each test,
 * MyDefinition.SaveDir is pointed at folders under AppRule.ROOT, and the expected File objects are
 * rebuilt from those folders. codes() runs the main looper before reading the collected codes.
 * Until the looper runs, the handler has seen nothing. The cases are a first fetch, reuse of an
 * existing file, moving a previewed file, a missing file, a connection cut mid-body, and names
 * that climb out of their folder.
 */
package ye.LoadMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ye.MyDefinition.MyDefinition;
import ye.testing.AppRule;

/** The branches of the two loaders that the library screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoadMusicTest {
	@Rule
	public AppRule app = new AppRule();

	/**
	 * The path after the host matches stubs/library/ringtone_lib/Beeps/Short_Beep.mp3, whose
	 * length the first test compares against.
	 */
	private static final String URL = "http://www.media-host.example/ringtone_lib/Beeps/Short_Beep.mp3";
	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because the looper recycles the original after handleMessage
			// returns. Without the copy, what and obj could be cleared by the time codes() reads
			// them.
			messages.add(Message.obtain(msg));
		}
	};
	private File download;
	private File temp;

	@Before
	public void folders() {
		// The loaders write under these static paths, so they are set before each test. The
		// expected file name keeps the space that the URL spells as an underscore.
		MyDefinition.SaveDir.DownLoadPath = AppRule.ROOT + "/test/download";
		MyDefinition.SaveDir.TempPath = AppRule.ROOT + "/test/temp";
		download = new File(MyDefinition.SaveDir.DownLoadPath, "Short Beep.mp3");
		temp = new File(MyDefinition.SaveDir.TempPath, "Short Beep.mp3");
	}

	private List<Integer> codes() {
		// Running every pending main-looper message first makes sure each post has reached the
		// handler before the codes are listed.
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> codes = new ArrayList<Integer>();
		for (Message message : messages) {
			codes.add(message.what);
		}
		return codes;
	}

	@Test
	public void downloadFetchesOnceThenReusesTheDownloadedFile() {
		new DownLoadMusic("Short Beep.mp3", URL, handler).downloadfile();
		// A first download posts 1005 and then 1006. The 1006 message carries the saved path as
		// obj, which the next asserts check.
		assertEquals(List.of(1005, 1006), codes());
		assertEquals(new File("stubs/library/ringtone_lib/Beeps/Short_Beep.mp3").length(), download.length());
		assertEquals(download.getPath(), messages.get(1).obj);

		messages.clear();
		// The URL would fail, yet only 1006 comes back: a file of that name already sits in the
		// download folder, so no fetch is started.
		new DownLoadMusic("Short Beep.mp3", "http://www.media-host.example/gone.mp3", handler).downloadfile();
		assertEquals(List.of(1006), codes());
	}

	@Test
	public void downloadMovesAPreviewedTempFile() throws Exception {
		temp.getParentFile().mkdirs();
		// A three-byte temp file plays the part of a previewed ringtone. downloadfile moves it
		// instead of fetching, which is why the result is three bytes long and no 1005 is posted.
		Files.write(temp.toPath(), new byte[] {1, 2, 3});

		new DownLoadMusic("Short Beep.mp3", URL, handler).downloadfile();

		assertEquals(List.of(1006), codes());
		assertFalse(temp.exists());
		assertEquals(3, download.length());
	}

	@Test
	public void failedDownloadReportsOnlyItsStart() {
		new DownLoadMusic("Short Beep.mp3", "http://www.media-host.example/ringtone_lib/none.mp3", handler).downloadfile();
		new TempLoadMusic("Short Beep.mp3", "http://www.media-host.example/ringtone_lib/none.mp3", handler).temploadfile();

		// Each loader posts 1005 when it starts and nothing more when the file is not found, and
		// neither folder gets a file.
		assertEquals(List.of(1005, 1005), codes());
		assertFalse(download.exists());
		assertFalse(temp.exists());
	}

	@Test
	public void aConnectionThatDropsMidwayLeavesNoPartialFile() throws Exception {
		// The server listens on any free loopback port with a backlog of two, one connection for
		// each loader.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			Thread dropper = new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket client = server.accept()) {
						client.getInputStream().read(new byte[4096]);
						// The headers announce a chunked body. The server then sends one 7-byte
						// chunk and closes without the final zero-length chunk, so each loader's
						// read fails partway through the body.
						client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n".getBytes());
					} catch (IOException e) {
						return;
					}
				}
			});
			dropper.start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/Short_Beep.mp3";

			new DownLoadMusic("Short Beep.mp3", url, handler).downloadfile();
			new TempLoadMusic("Short Beep.mp3", url, handler).temploadfile();

			// The join is bounded at ten seconds, so a loader that never connects cannot hang the
			// test.
			dropper.join(10000);
		}
		assertEquals(List.of(1005, 1005), codes());
		assertFalse(download.exists());
		assertFalse(temp.exists());
	}

	@Test
	public void namesOutsideTheirFolderAreRefusedSilently() {
		// Under test/download, "../escape.mp3" resolves to test/escape.mp3, the file checked
		// below. Both calls must post no message at all.
		new DownLoadMusic("../escape.mp3", URL, handler).downloadfile();
		new TempLoadMusic("../../escape.mp3", URL, handler).temploadfile();

		assertTrue(codes().isEmpty());
		assertFalse(new File(AppRule.ROOT, "test/escape.mp3").exists());
	}

	@Test
	public void previewPrefersTheDownloadedFileThenTheTempFile() throws Exception {
		new TempLoadMusic("Short Beep.mp3", URL, handler).temploadfile();
		// With nothing on disk, a preview fetches into the temp folder and reports the temp path.
		assertEquals(List.of(1005, 1006), codes());
		assertEquals(temp.getPath(), messages.get(1).obj);

		messages.clear();
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), new byte[] {1});
		// Once the download folder holds the file, the preview reports that path with a lone 1006
		// and fetches nothing.
		new TempLoadMusic("Short Beep.mp3", URL, handler).temploadfile();
		assertEquals(List.of(1006), codes());
		assertEquals(download.getPath(), messages.get(0).obj);
	}
}
