/*
 * Shows one page of songs, each row with a status icon, name, duration, size and two buttons whose
 * clicks go to the given handler. getCount slices the full list into the page chosen by the shared
 * moreitem_index, and getView binds a row from that slice, showing duration and size exactly as
 * stored. The status icon comes from comparing the song at the same absolute index of the shared
 * song info list with the shared current song name and play flag. Button clicks send the row's
 * absolute index in arg1 under codes 1003 and 1004.
 */
package ye.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norneTra.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ye.MyDefinition.MyDefinition;

public class Mp3InfoItemAdapter1 extends BaseAdapter {
	
	/**
	 * Holder of the row bound most recently; the click listeners compare against its button ids.
	 */
	private ItemViewHolder holder;
	/**
	 * Page size, fixed when the adapter is built.
	 */
	int count = MyDefinition.SCREEN.itemsize;

	private Context context = null;
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> changelist = null;
	private int res;
	private LayoutInflater inflater;  
	private String[] from;  
	private int[] to;
	private Handler handler;
	
	public Mp3InfoItemAdapter1(Context context, List<HashMap<String, Object>> list, int res, String[] from, int[] to, Handler handler) {
		this.context = context;  
        this.list = list;  
        this.res = res;  
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        this.from = new String[from.length];
		this.to = new int[to.length];
		// Copies the arrays, so later edits by the caller do not change which keys and views are
		// bound.
		System.arraycopy(from, 0, this.from, 0, from.length);
		System.arraycopy(to, 0, this.to, 0, to.length);
		this.handler = handler;
	}
			
	// Keeps only the items of the current page.
	private void changeItem() {
		changelist = new ArrayList<HashMap<String, Object>>();
		// Example: count 6 and moreitem_index 2 give start 12; with 14 items, end becomes 14 and
		// the page has 2 rows. A start beyond the list gives an empty page.
		int start = count*MyDefinition.MyIndex.moreitem_index;
		int end;
		if (list.size()-start<count) {
			end = list.size();
		} else {
			end = start+count;
		}
		for (int i=start; i<end; i++) {
			HashMap<String, Object> map = list.get(i);
			changelist.add(map);
		}
	}
	
	@Override
	public int getCount() {
		// Rebuilds the page on each call; getItem and getView index into the result.
		changeItem();
		return changelist.size();
	}

	@Override
	public Object getItem(int position) {
		return changelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row brings its holder in the tag; a new row is inflated and its six views
		// found by to[0] through to[5].
		if (convertView != null) {
			holder = (ItemViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(res, null);
			holder = new ItemViewHolder();
			holder.status_view = (ImageView) convertView.findViewById(to[0]);
			holder.mp3name_txt = (TextView) convertView.findViewById(to[1]);
			holder.mp3duration_txt = (TextView) convertView.findViewById(to[2]);
			holder.mp3size_txt = (TextView) convertView.findViewById(to[3]);
			holder.menu_btn = (ImageButton) convertView.findViewById(to[4]);
			holder.set_btn = (ImageButton) convertView.findViewById(to[5]);
			convertView.setTag(holder);
		}
		HashMap<String, Object> map = changelist.get(position);
		if (map != null) {
			String mp3_name = (String) map.get(from[1]);
			// Duration and size are appended as stored, with no unit conversion; a missing key
			// prints as null through string concatenation.
			String mp3_duration = "Time: "+map.get(from[2])+"s";
			String mp3_size = "Size:"+map.get(from[3])+"K";
			// These three entries must be Integer resource ids, or the cast or unboxing throws.
			int playid = (Integer) map.get(from[0]);
			int menuid = (Integer) map.get(from[4]);
			int setid = (Integer) map.get(from[5]);
			// Song info list index in the same order as the adapter list; for example, count 6,
			// moreitem_index 2 and position 3 give 15.
			int myposition = count*MyDefinition.MyIndex.moreitem_index+position;
			// The playing song gets one of two fixed icons chosen by the play flag; other rows get
			// their stored play icon.
			if (MyDefinition.Mp3InfoList.mp3infolist.get(myposition).getMp3_name().equals(MyDefinition.Mp3_Info.mp3_name)) {
				if (!MyDefinition.PlayStatue.isplaying) {
					holder.status_view.setImageResource(R.drawable.category_song);
				} else {
					holder.status_view.setImageResource(R.drawable.category_song1);
				}
			} else {
				holder.status_view.setImageDrawable(context.getResources().getDrawable(playid));
			}
			holder.mp3name_txt.setText(mp3_name);
			holder.mp3duration_txt.setText(mp3_duration);
			holder.mp3size_txt.setText(mp3_size);
			holder.menu_btn.setImageResource(menuid);
			// Listeners are replaced on every bind, so a reused button reports its current row.
			holder.menu_btn.setOnClickListener(new MenuButtonClickListener(position));
			holder.set_btn.setImageResource(setid);
			holder.set_btn.setOnClickListener(new SetButtonClickListener(position));
		}
		return convertView;
	}

	private class ItemViewHolder {
		private ImageView status_view;
		private TextView mp3name_txt;
		private TextView mp3duration_txt;
		private TextView mp3size_txt;
		private ImageButton menu_btn;
		private ImageButton set_btn;
	}
	
	private class MenuButtonClickListener implements View.OnClickListener {
		private int position;
		
		public MenuButtonClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			// Since every row is inflated from the same layout, this id test matches the menu
			// button of any row.
			if (id==holder.menu_btn.getId()) {
				Message msg = handler.obtainMessage();
				msg.what = 1003;
				// Absolute index of the clicked row in the full list, e.g. count 6, moreitem_index
				// 2 and position 3 send 15.
				msg.arg1 = count*MyDefinition.MyIndex.moreitem_index+position;
				handler.sendMessage(msg);
			}
		}
	}
	
	private class SetButtonClickListener implements View.OnClickListener {
		private int position;
		
		public SetButtonClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id==holder.set_btn.getId()) {
				Message msg = handler.obtainMessage();
				msg.what = 1004;
				// Sends the same absolute index as the menu click, under code 1004.
				msg.arg1 = count*MyDefinition.MyIndex.moreitem_index+position;
				handler.sendMessage(msg);
			}
		}
	}
}
