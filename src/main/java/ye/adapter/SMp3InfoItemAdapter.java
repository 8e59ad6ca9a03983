/*
 * Shows one page of song rows from a list of maps in an Android list view, each page holding count
 * rows starting at count times MyDefinition.MyIndex.searchitem_index. getCount rebuilds that page
 * slice into changelist on every call, and getItem and getView read only from it, so the slice
 * must be built first. Each row shows a status icon, a name and two image buttons. The icon
 * changes when the row's song matches MyDefinition.Mp3_Info.mp3_name. Button clicks post messages
 * 1003 or 1004 to the handler, carrying the row's index across all pages.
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

public class SMp3InfoItemAdapter extends BaseAdapter
{
	/**
	 * Page size in rows; it is read once, when the adapter is created.
	 */
	int count = MyDefinition.SCREEN.itemsize;
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> changelist = null;
	private LayoutInflater inflater;
	private int res;
	private String[] from;
	private int[] to;

	private ItemViewHolder holder;
	private Context context = null;
	private Handler handler;

	
	
	
	
	public SMp3InfoItemAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to, Handler handler)
	{
		this.context = context;
		this.list = data;
		this.res = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.from = new String[from.length];
		this.to = new int[to.length];
		System.arraycopy(from, 0, this.from, 0, from.length);
		System.arraycopy(to, 0, this.to, 0, to.length);
		this.handler = handler;
	}

	private void changeItem()
	{
		changelist = new ArrayList<HashMap<String, Object>>();
		// 把original_list重点位置的map拿出来，
		int start = count * MyDefinition.MyIndex.searchitem_index;
		int end;
		// With 25 entries and start 20, only 5 remain, so end becomes 25. If start is past the
		// list's end, end is less than start and the page is empty.
		if (list.size() - start < count)
		{
			// 因为把original_list拿出来的时候不够count个item来填补，所以用这句以免出范围
			end = list.size();
		} else
		{
			end = start + count;
		}

		for (int i = start; i < end; i++)
		{
			HashMap<String, Object> map = list.get(i);
			changelist.add(map);
		}

	}

	@Override
	public int getCount()
	{
		// The slice is rebuilt here so that a new page index shows up on the next refresh of the
		// list.
		changeItem();
		return changelist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return changelist.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final  int position, View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			// A recycled row keeps its view references in its tag, so no lookups are repeated.
			holder = (ItemViewHolder) convertView.getTag();
		} else
		{
			convertView = inflater.inflate(res, null);
			holder = new ItemViewHolder();
			holder.status_view = (ImageView) convertView.findViewById(to[0]);
			holder.mp3name_txt = (TextView) convertView.findViewById(to[1]);
			holder.menu_btn = (ImageButton) convertView.findViewById(to[2]);
			holder.set_btn = (ImageButton) convertView.findViewById(to[3]);
			convertView.setTag(holder);
		}
		
		HashMap<String, Object> map = changelist.get(position);
		if (map != null)
		{
			String mp3_name = (String) map.get(from[1]);
			// The map values for from[0], from[2] and from[3] are drawable ids; unboxing throws if
			// one is missing.
			int playid = (Integer) map.get(from[0]);
			int menuid = (Integer) map.get(from[2]);
			int setid = (Integer) map.get(from[3]);
			
			// Turns the page-relative position into an index in the global mp3infolist, which must
			// line up with the adapter's data.
			int myposition = count * MyDefinition.MyIndex.searchitem_index  +  position; 
			
			if(MyDefinition.Mp3InfoList.mp3infolist.get(myposition).getMp3_name().equals(MyDefinition.Mp3_Info.mp3_name))
			{
				if(MyDefinition.PlayStatue.isplaying == false)
				{
					
					holder.status_view.setImageResource(R.drawable.category_song);
				}
				else
				{
		
					
					holder.status_view.setImageResource(R.drawable.category_song1);
					
				}
				
			}
			else
			{
				// Rows other than the current song show their own icon from the map.
				holder.status_view.setImageDrawable(context.getResources().getDrawable(playid));
			}
			
			
			
			
			holder.mp3name_txt.setText(mp3_name);
			holder.menu_btn.setImageResource(menuid);
			// A new listener is made on each bind, so a reused row reports its current position.
			holder.menu_btn.setOnClickListener(new MenuButtonClickListener(position));
			holder.set_btn.setImageResource(setid);
			holder.set_btn.setOnClickListener(new SetButtonClickListener(position));
		}
		return convertView;
	}

	private class ItemViewHolder
	{
		private ImageView status_view;
		private TextView mp3name_txt;
		private ImageButton menu_btn;
		private ImageButton set_btn;
	}
	

	private class MenuButtonClickListener implements View.OnClickListener
	{
		private int position;
		public MenuButtonClickListener(int position)
		{
			this.position = position;
			
		}
		@Override
		public void onClick(View view)
		{
			int id = view.getId();
			// Every row is inflated from the same layout, so this id check accepts the menu button
			// of any row.
			if (id ==  holder.menu_btn.getId())
			{
				Message msg = handler.obtainMessage();
				msg.what  = 1003;
				msg.arg1 = count * MyDefinition.MyIndex.searchitem_index  +  position; 
				handler.sendMessage(msg);
				
			}
		}
		
	}
	
	
	
	private class SetButtonClickListener implements View.OnClickListener
	{
		private int position;
		public SetButtonClickListener(int position)
		{
			this.position = position;
		}
		@Override
		public void onClick(View view)
		{
			int id = view.getId();
			if (id ==  holder.set_btn.getId())
			{
				Message msg = handler.obtainMessage();
				msg.what  = 1004;
				// arg1 holds the index across all pages, built the same way as in getView.
				msg.arg1 = count * MyDefinition.MyIndex.searchitem_index  +  position; 
				handler.sendMessage(msg);
				
			}
		}
		
	}
	
	
	
	
	
	
	
	
}
