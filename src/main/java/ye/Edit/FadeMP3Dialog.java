/*
 * Shows a dialog for picking fade-in, fade-out and a volume offset, starting from the static
 * fields of GlobalSetting and writing the choices back to them. The seek bar runs from 0 to twice
 * VOLUME_RANG, and the label shows the offset from the middle. OK stores the three choices, closes
 * the dialog and sends message 1002 with the raw seek bar value to the supplied handler. Cancel
 * closes the dialog without changing anything.
 */
package ye.Edit;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norneTra.R;

/**
 * 在原MP3上应用淡入，淡出效果
 */
public class FadeMP3Dialog extends Dialog 
{
	Spinner spFadeIn;
	Spinner spFadeOut;
	SeekBar sbVolume;
	TextView tvCurVol;
	
	/**
	 * 构造函数
	 * @param context
	 */
	public FadeMP3Dialog(Context context, final Handler handler)
	{
		super(context);
		setContentView(R.layout.volume);
		//set volume dialog title
		setTitle(R.string.fade_dialog_title);
		
		spFadeIn = (Spinner)findViewById(R.id.spFadeIn);
		spFadeOut = (Spinner)findViewById(R.id.spFadeOut);
		sbVolume = (SeekBar)findViewById(R.id.sbVolume);
		tvCurVol = (TextView)findViewById(R.id.tvCurVol);
		
		Init();
		
		Button btOK = (Button)findViewById(R.id.btOK);
		btOK.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) 
			{
				// Spinner positions are stored as indexes, not item values.
				int fi = spFadeIn.getSelectedItemPosition();
				int fo = spFadeOut.getSelectedItemPosition();
				int vol = sbVolume.getProgress();
				
				GlobalSetting.mFadeIn = fi;
				GlobalSetting.mFadeOut = fo;
				GlobalSetting.mVolume = vol;
				
				FadeMP3Dialog.this.dismiss();
				
				Message msg = handler.obtainMessage();
				msg.what = 1002;
				// arg1 carries the raw progress from 0 to 2·VOLUME_RANG, not the signed offset
				// shown in the label.
				msg.arg1 = vol;
				handler.sendMessage(msg);
			}
		});
		Button btCancel = (Button)findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) 
			{
				FadeMP3Dialog.this.dismiss();
			}
		});
	}
	
	/**
	 * 正式初始化
	 */
	private void Init()
	{
		try{
			spFadeIn.setSelection(GlobalSetting.mFadeIn);
			spFadeOut.setSelection(GlobalSetting.mFadeOut);
			// Example: with VOLUME_RANG 5, an mVolume of 5 shows 0 and an mVolume of 10 shows 5.
			int vol = GlobalSetting.mVolume - GlobalSetting.VOLUME_RANG;
			tvCurVol.setText(String.valueOf(vol));
			// Progress is clamped to the max in force when it is set, so the max is set first.
			sbVolume.setMax(GlobalSetting.VOLUME_RANG * 2);
			sbVolume.setProgress(GlobalSetting.mVolume);
			// The listener is attached after the initial progress is set, so only later changes
			// update the label through it.
			sbVolume.setOnSeekBarChangeListener(sbLis);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{
			// Shows the signed offset; for example, progress 2 with VOLUME_RANG 5 displays -3.
			tvCurVol.setText(String.valueOf(sbVolume.getProgress()-GlobalSetting.VOLUME_RANG));
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			
		}

		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			
		}
	};
}
