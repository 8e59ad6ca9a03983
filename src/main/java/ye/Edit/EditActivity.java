/*
 * Loads one audio file fully into memory, splits it into frames and copies a chosen range of
 * frames into a new file. onCreate registers the play-state receiver, then readFile fills data,
 * frames and frameSeconds through the MP3 or AMR parser; play, fade and save return early while
 * frames is empty. Play and save both go through chosenFrames and writeClip, and each sets
 * GlobalSetting.isEdit first because writeClip reads it to pick the folder. Fade and volume
 * settings sit in static GlobalSetting fields that FadeMP3Dialog also uses, and play state sits in
 * MyDefinition.PlayStatue.isplaying, which the receiver reads to relabel the button.
 */
package ye.Edit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaRel.MyContentProvider;
import com.daldaRel.Service.PlayService;
import com.norneTra.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ye.Mp3Info.Mp3Info;
import ye.MyDefinition.MyDefinition;

/**
 * 铃声编辑：把 "filename" 指定的 MP3 或 AMR 文件读成帧，按开始、结束秒数截取，
 * MP3 可加淡入、淡出和音量（改写每帧边信息里的 global_gain），然后试听或保存。
 */
public class EditActivity extends Activity {
	/** GlobalSetting.isEdit 的编辑值：写到 EditPath；DEFAULT_PREVIEW 写到临时目录。 */
	public static final String EDIT = "1";

	/**
	 * MPEG-1 Layer III bitrates in kbit/s, indexed by the 4-bit bitrate field; mp3FrameLength
	 * refuses indexes 0 and 15 before the lookup.
	 */
	private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	/**
	 * Same lookup for MPEG-2 and MPEG-2.5 frames, version field 2 or 0.
	 */
	private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	/**
	 * Sample rates indexed by the 2-bit version field, then by the rate field; row 1 is the
	 * reserved version, and mp3FrameLength refuses it and rate 3 before indexing.
	 */
	private static final int[][] MP3_HZ = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
	/**
	 * Speech bytes per AMR frame, indexed by the frame type in bits 3 to 6 of the frame's first
	 * byte; the stored frame adds that byte.
	 */
	private static final int[] AMR_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5};
	/**
	 * Checked at the start of every AMR file and written again at the start of each AMR clip,
	 * because frames hold only what follows it.
	 */
	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

	private String filename;
	/**
	 * Set from the extension; it selects the parser, allows fade and gain rewriting, and decides
	 * whether AMR_HEADER is written.
	 */
	private boolean mp3;
	/**
	 * Whole file contents; frames index into it and writeClip copies out of it.
	 */
	private byte[] data;
	/** 每帧在 data 中的起点和长度 */
	private final List<int[]> frames = new ArrayList<int[]>();
	/**
	 * Seconds per frame, used to turn seconds into frame counts. For MP3 each valid header found
	 * overwrites it, so the last one decides; AMR fixes it at 20 ms.
	 */
	private double frameSeconds;

	private TextView info;
	private EditText starttext;
	private EditText endtext;
	private Button play;
	/**
	 * Last preview written; the stop command sends this same path.
	 */
	private String clipPath;
	private UpdateReceiver receiver;

	/**
	 * Passed to FadeMP3Dialog; a message with what 1002 redraws the summary so new fade and volume
	 * values appear.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1002) {
				showInfo();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		info = (TextView) findViewById(R.id.info);
		starttext = (EditText) findViewById(R.id.starttext);
		endtext = (EditText) findViewById(R.id.endtext);
		play = (Button) findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPlay();
			}
		});
		findViewById(R.id.fade).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onFade();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSave();
			}
		});
		// Registered before readFile can fail and return early, so onDestroy always has a
		// registration to undo.
		receiver = new UpdateReceiver();
		registerReceiver(receiver, new IntentFilter(PlayService.UPDATE_ADAPTER));

		filename = getIntent().getStringExtra("filename");
		int error = readFile();
		if (error != 0) {
			// The int is a string resource id, so the toast shows its text; frames stays empty and
			// every button then does nothing.
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}
		starttext.setText("0");
		// Full length, e.g. 57 frames × 0.036 s = 2.052, shown as "2.05".
		endtext.setText(format(frames.size() * frameSeconds));
		showInfo();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** 读入文件并分帧；返回要显示的错误字符串，成功为 0 */
	private int readFile() {
		// The extension is checked before the file is opened, so a bad name is reported even when
		// the file does not exist.
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return R.string.no_extension_error;
		}
		// Lower-cased in the US locale so "MP3" passes on any device language.
		String extension = name.substring(dot + 1).toLowerCase(Locale.US);
		if (!extension.equals("mp3") && !extension.equals("amr")) {
			return R.string.bad_extension_error;
		}
		mp3 = extension.equals("mp3");
		// Read in 4096-byte chunks until read returns -1; any IOException, a missing file
		// included, becomes read_error.
		try {
			InputStream in = new FileInputStream(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			return R.string.read_error;
		}
		if (mp3) {
			readMp3Frames();
		} else {
			readAmrFrames();
		}
		// A file with no parsable frame, such as text named .mp3, counts as a read error too.
		return frames.isEmpty() ? R.string.read_error : 0;
	}

	/**
	 * Java bytes are signed; masking gives 0..255 so shifts and compares work on raw header bits.
	 */
	private int u(int i) {
		return data[i] & 0xFF;
	}

	private void readMp3Frames() {
		int pos = 0;
		// 跳过 ID3v2 标签
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			// The ID3v2 size is four 7-bit bytes; the 10-byte tag header is added, and 10 more
			// when flag 0x10 in byte 5 marks a footer. Size bytes 0,0,2,1 give 2<<7|1 = 257, so
			// the search starts at 267.
			pos = 10 + ((u(6) & 0x7F) << 21 | (u(7) & 0x7F) << 14 | (u(8) & 0x7F) << 7 | (u(9) & 0x7F));
			if ((u(5) & 0x10) != 0) {
				pos += 10;
			}
		}
		// A valid header whose frame fits is kept and skipped whole; anything else moves one byte
		// on to resync, so junk between frames and a frame cut off at the end are dropped.
		while (pos + 4 <= data.length) {
			int length = mp3FrameLength(pos);
			if (length > 0 && pos + length <= data.length) {
				// Only the first frame found is tested for a Xing/Info tag.
				if (!frames.isEmpty() || !isInfoFrame(pos, length)) {
					frames.add(new int[] {pos, length});
				}
				pos += length;
			} else {
				pos++;
			}
		}
	}

	/** 编码器写在首帧、边信息之后的 Xing/Info 标签：这一帧没有声音 */
	private boolean isInfoFrame(int pos, int length) {
		boolean mono = (u(pos + 3) >> 6) == 3;
		// Side info starts after the 4-byte header, 2 bytes later when protection bit 0 means a
		// CRC follows.
		int at = pos + 4 + ((u(pos + 1) & 1) == 0 ? 2 : 0);
		// Version 3 is MPEG-1, with 32 or 17 bytes of side info for stereo or mono; other versions
		// use 17 or 9.
		if (((u(pos + 1) >> 3) & 3) == 3) {
			at += mono ? 17 : 32;
		} else {
			at += mono ? 9 : 17;
		}
		if (at + 4 > pos + length) {
			return false;
		}
		String tag = new String(data, at, 4, StandardCharsets.ISO_8859_1);
		return tag.equals("Xing") || tag.equals("Info");
	}

	/** MPEG Layer III 帧头所给的帧长，不是有效帧头时为 0 */
	private int mp3FrameLength(int pos) {
		int version = (u(pos + 1) >> 3) & 3;
		int layer = (u(pos + 1) >> 1) & 3;
		int bitrate = u(pos + 2) >> 4;
		int rate = (u(pos + 2) >> 2) & 3;
		// Accepts only an 11-bit sync, a non-reserved version, layer code 1 (Layer III), bitrate
		// 1..14 and rate 0..2, which also keeps both table lookups in range.
		if (u(pos) != 0xFF || (u(pos + 1) & 0xE0) != 0xE0 || version == 1 || layer != 1
				|| bitrate == 0 || bitrate == 15 || rate == 3) {
			return 0;
		}
		int hz = MP3_HZ[version][rate];
		int padding = (u(pos + 2) >> 1) & 1;
		// MPEG-1 frames carry 1152 samples. At 48 kbit/s and 32 kHz: 144000×48/32000 = 216 bytes
		// plus padding, lasting 1152/32000 = 0.036 s.
		if (version == 3) {
			frameSeconds = 1152.0 / hz;
			return 144000 * MP3_KBPS_V1[bitrate] / hz + padding;
		}
		// Other versions carry 576 samples; 64 kbit/s at 22050 Hz gives 72000×64/22050 = 208 by
		// integer division, plus padding.
		frameSeconds = 576.0 / hz;
		return 72000 * MP3_KBPS_V2[bitrate] / hz + padding;
	}

	private void readAmrFrames() {
		// Without the whole magic line no frame is added, which readFile reports as a read error.
		for (int i = 0; i < AMR_HEADER.length; i++) {
			if (data.length <= i || data[i] != AMR_HEADER[i]) {
				return;
			}
		}
		frameSeconds = 0.02;
		int pos = AMR_HEADER.length;
		while (pos < data.length) {
			int mode = (u(pos) >> 3) & 0x0F;
			int size;
			// Types 0..8 take their size from the table and type 15 is just the header byte; types
			// 9 to 14 end parsing, keeping the frames already found.
			if (mode < AMR_SIZES.length) {
				size = AMR_SIZES[mode];
			} else if (mode == 15) {
				size = 0;
			} else {
				return;
			}
			// A last frame cut short is not kept.
			if (pos + 1 + size > data.length) {
				return;
			}
			frames.add(new int[] {pos, 1 + size});
			pos += 1 + size;
		}
	}

	private static String format(double seconds) {
		// Two decimals at most, trailing zeros dropped and a dot as separator whatever the locale:
		// 2.0 gives "2", 1.044 gives "1.04".
		return new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(seconds);
	}

	private int fadeSeconds(int position) {
		// The stored fade choice is a position in the fadeValues array, whose entry is parsed as
		// whole seconds.
		return Integer.parseInt(getResources().getStringArray(R.array.fadeValues)[position]);
	}

	private void showInfo() {
		// Volume appears as the offset from VOLUME_RANG, the same step setGains adds to each gain.
		info.setText(new File(filename).getName() + "\n"
				+ getString(R.string.length_txt) + " " + format(frames.size() * frameSeconds) + " s\n"
				+ getString(R.string.fade_in_text) + " " + fadeSeconds(GlobalSetting.mFadeIn) + " s, "
				+ getString(R.string.fade_out_text) + " " + fadeSeconds(GlobalSetting.mFadeOut) + " s, "
				+ getString(R.string.adjust_volume_text) + " " + (GlobalSetting.mVolume - GlobalSetting.VOLUME_RANG));
	}

	/** 开始、结束秒数对应的帧号；开始须小于结束，否则为 null */
	private int[] chosenFrames() {
		// Each time rounds to the nearest frame: at 0.036 s, 1 s → 27.8 → 28 and 1.5 s → 41.7 →
		// 42, keeping frames 28..41. A start below 0 clamps to 0 and an end past the file clamps
		// to frames.size(); equal or reversed times, or text that is no number, give null.
		try {
			double start = Double.parseDouble(starttext.getText().toString());
			double end = Double.parseDouble(endtext.getText().toString());
			int first = Math.max(0, (int) Math.round(start / frameSeconds));
			int last = Math.min(frames.size(), (int) Math.round(end / frameSeconds));
			return first < last ? new int[] {first, last} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Toggles: while isplaying is set it sends SERVICE_STOP; otherwise it writes the range to the
	 * preview file and sends SERVICE_PLAY. The label changes only when UpdateReceiver hears the
	 * broadcast.
	 */
	private void onPlay() {
		if (frames.isEmpty()) {
			return;
		}
		Intent intent = new Intent().setClass(this, PlayService.class);
		if (MyDefinition.PlayStatue.isplaying) {
			intent.putExtra("path", clipPath);
			intent.putExtra("msg", PlayService.SERVICE_STOP);
			startService(intent);
			return;
		}
		int[] chosen = chosenFrames();
		if (chosen == null) {
			Toast.makeText(this, R.string.too_small_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before writeClip, which reads it to write into TempPath.
		GlobalSetting.isEdit = GlobalSetting.DEFAULT_PREVIEW;
		try {
			clipPath = writeClip(chosen[0], chosen[1]).getPath();
			intent.putExtra("path", clipPath);
			intent.putExtra("msg", PlayService.SERVICE_PLAY);
			startService(intent);
		} catch (IOException e) {
			Toast.makeText(this, R.string.write_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void onFade() {
		if (frames.isEmpty()) {
			return;
		}
		if (mp3) {
			// Only MP3 frames have gains that setGains can rewrite.
			new FadeMP3Dialog(this, handler).show();
		} else {
			Toast.makeText(this, R.string.fade_only_support_mp3, Toast.LENGTH_SHORT).show();
		}
	}

	private void onSave() {
		if (frames.isEmpty()) {
			return;
		}
		int[] chosen = chosenFrames();
		if (chosen == null) {
			Toast.makeText(this, R.string.too_small_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Makes writeClip create a new numbered file under EditPath.
		GlobalSetting.isEdit = EDIT;
		File clip;
		try {
			clip = writeClip(chosen[0], chosen[1]);
		} catch (IOException e) {
			Toast.makeText(this, R.string.write_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// writeClip names always contain a dot, so the title is the name without its extension.
		String title = clip.getName().substring(0, clip.getName().lastIndexOf('.'));
		Mp3Info mp3info = new Mp3Info();
		mp3info.setMp3_name(title);
		mp3info.setMp3_path(clip.getPath());
		new MyContentProvider(this).insert_audio_meta(mp3info);
		Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
		// Closes only after a successful write and registration.
		finish();
	}

	/** 把第 first 到 last-1 帧写成新文件；GlobalSetting.isEdit 决定目录 */
	private File writeClip(int first, int last) throws IOException {
		String name = new File(filename).getName();
		// readFile refused names without a dot, so both substrings are valid; the extension keeps
		// its dot.
		String base = name.substring(0, name.lastIndexOf('.'));
		String extension = name.substring(name.lastIndexOf('.'));
		File clip;
		if (EDIT.equals(GlobalSetting.isEdit)) {
			File dir = new File(MyDefinition.SaveDir.EditPath);
			dir.mkdirs();
			// 不覆盖已有文件
			int n = 1;
			// Tries base_1, base_2, … until a name is free, so a save never overwrites an earlier
			// clip.
			do {
				clip = new File(dir, base + "_" + n++ + extension);
			} while (clip.exists());
		} else {
			File dir = new File(MyDefinition.SaveDir.TempPath);
			dir.mkdirs();
			// Every preview reuses one name and overwrites the last.
			clip = new File(dir, "preview" + extension);
		}
		FileOutputStream out = new FileOutputStream(clip);
		try {
			if (!mp3) {
				out.write(AMR_HEADER);
			}
			// Fade lengths in frames: 1 s at 0.036 s a frame is round(27.8) = 28; 0 means no fade.
			int fadeIn = (int) Math.round(fadeSeconds(GlobalSetting.mFadeIn) / frameSeconds);
			int fadeOut = (int) Math.round(fadeSeconds(GlobalSetting.mFadeOut) / frameSeconds);
			int count = last - first;
			for (int i = 0; i < count; i++) {
				int[] frame = frames.get(first + i);
				byte[] bytes = new byte[frame[1]];
				System.arraycopy(data, frame[0], bytes, 0, frame[1]);
				if (mp3) {
					// 淡入：从静音升到设定音量；淡出：降到静音
					double level = 1;
					// Fade in rises as i/fadeIn (fadeIn 28: frame 0 silent, frame 14 at 0.5); fade
					// out mirrors it from the last frame, and where they overlap the lower level
					// wins.
					if (i < fadeIn) {
						level = (double) i / fadeIn;
					}
					if (count - 1 - i < fadeOut) {
						level = Math.min(level, (double) (count - 1 - i) / fadeOut);
					}
					// Runs for every MP3 frame; with step 0 and level 1 each gain comes out
					// unchanged.
					setGains(bytes, GlobalSetting.mVolume - GlobalSetting.VOLUME_RANG, level);
				}
				out.write(bytes);
			}
		} finally {
			out.close();
		}
		return clip;
	}

	/** 每个 global_gain 改为 (gain + step) * level，限制在 0..255 */
	private static void setGains(byte[] frame, int step, double level) {
		boolean mpeg1 = ((frame[1] >> 3) & 3) == 3;
		int channels = ((frame[3] >> 6) & 3) == 3 ? 1 : 2;
		// Side info starts at bit 32 after the header, or bit 48 after a 16-bit CRC.
		int bit = (frame[1] & 1) == 0 ? 48 : 32;
		int blocks;
		int blockBits;
		if (mpeg1) {
			// MPEG-1 skips main_data_begin (9 bits), private bits (5 mono, 3 stereo) and 4 scfsi
			// bits per channel, then has two granules per channel of 59 bits each; mono without
			// CRC starts blocks at bit 50.
			bit += 9 + (channels == 1 ? 5 : 3) + 4 * channels;
			blocks = 2 * channels;
			blockBits = 59;
		} else {
			// MPEG-2 and 2.5 have an 8-bit main_data_begin, 1 or 2 private bits and one 63-bit
			// granule per channel.
			bit += 8 + (channels == 1 ? 1 : 2);
			blocks = channels;
			blockBits = 63;
		}
		for (int b = 0; b < blocks; b++) {
			// global_gain follows part2_3_length (12 bits) and big_values (9 bits), hence +21:
			// mono MPEG-1 without CRC has gains at bits 71 and 130.
			int at = bit + b * blockBits + 21;
			// The step is added before scaling, so level 0 gives gain 0 at any volume; the result
			// is clamped to the 8-bit field.
			int gain = (int) Math.round((getBits(frame, at, 8) + step) * level);
			setBits(frame, at, 8, Math.max(0, Math.min(255, gain)));
		}
	}

	/**
	 * Bits are numbered MSB first: bit i is bit 7-(i&7) of byte i>>3.
	 */
	private static int getBits(byte[] bytes, int at, int count) {
		int value = 0;
		for (int i = at; i < at + count; i++) {
			value = value << 1 | ((bytes[i >> 3] >> (7 - (i & 7))) & 1);
		}
		return value;
	}

	private static void setBits(byte[] bytes, int at, int count, int value) {
		// Writes from the last bit backward, taking value's lowest bit each time, so only its low
		// count bits are stored, MSB first.
		for (int i = at + count - 1; i >= at; i--) {
			int mask = 1 << (7 - (i & 7));
			bytes[i >> 3] = (byte) ((value & 1) != 0 ? bytes[i >> 3] | mask : bytes[i >> 3] & ~mask);
			value >>= 1;
		}
	}

	/** 播放服务开始或停止时，按钮文字跟着变 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			play.setText(MyDefinition.PlayStatue.isplaying ? R.string.stop : R.string.play);
		}
	}
}
