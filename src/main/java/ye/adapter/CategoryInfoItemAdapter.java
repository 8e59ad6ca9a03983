/*
 * Shows one page of category names in a list view, with the page picked by the shared
 * category_index and its size by the shared screen item size. getCount rebuilds the page slice
 * from the full list, and getItem and getView read that slice, so they see the page as of the
 * latest getCount call. Each row binds a single text view, and rows are reused through a holder
 * kept in the view tag.
 */
package ye.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ye.MyDefinition.MyDefinition;

public class CategoryInfoItemAdapter extends BaseAdapter {
	
	private ItemViewHolder holder;
	/**
	 * Page size, read once when the adapter is built; later changes to the shared setting do not
	 * reach this instance.
	 */
	int count = MyDefinition.SCREEN.itemsize;
	
	private Context context = null;
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Current page slice; it stays null until getCount runs for the first time.
	 */
	private List<HashMap<String, Object>> changelist = null;
	private int res;
	private LayoutInflater inflater;  
	private String[] from;  
	private int[] to;
	private Handler handler;
	
	public CategoryInfoItemAdapter(Context context, List<HashMap<String, Object>> list, int res, String[] from, int[] to, Handler handler) {
		this.context = context;  
        this.list = list;  
        this.res = res;  
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // Copies the key and view id arrays so later changes to the caller's arrays do not alter
        // the row binding.
        this.from = new String[from.length];
		this.to = new int[to.length];
		System.arraycopy(from, 0, this.from, 0, from.length);
		System.arraycopy(to, 0, this.to, 0, to.length);
		this.handler = handler;
	}
			
	// Keeps only the items of the current page.
	private void changeItem() {
		changelist = new ArrayList<HashMap<String, Object>>();
		int start = count*MyDefinition.MyIndex.category_index;
		int end;
		// Clamps the last page. Example: count 6, page index 2 and 15 items give start 12 with 3
		// left, so end is 15 and the page has 3 rows. If start is past the end, end falls below
		// start and the page is empty.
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
		// Rebuilds the slice on every call, so a changed page index shows on the next refresh.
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
		// A recycled row already carries its holder in the tag, so only a newly inflated row looks
		// up its text view.
		if (convertView != null) {
			holder = (ItemViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(res, null);
			holder = new ItemViewHolder();
			holder.category_txt = (TextView) convertView.findViewById(to[0]);
			convertView.setTag(holder);
		}
		HashMap<String, Object> map = changelist.get(position);
		if (map != null) {
			// Only the first key and first view id are used; the value must be a String or the
			// cast throws.
			String txt = (String) map.get(from[0]);
			holder.category_txt.setText(txt);
		}
		return convertView;
	}

	private class ItemViewHolder {
		private TextView category_txt;
	}
}
