/*
 * Shows one image per entry of an array of drawable resource ids, with the row's text view hidden;
 * the count comes from the array length, and both the item and the id are just the position.
 */
package com.sydatro.plug.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydatro.plug.R;

public class SwipeHelpAdapter extends BaseAdapter {

	private Context context;
	private Integer[] images;
	private LayoutInflater inflater;

	public SwipeHelpAdapter(Context context, Integer[] images) {
		this.context = context;
		this.images = images;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the image id, so callers get an Integer index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeHelpViewHolder viewHolder;
		
		if (convertView == null) {
			viewHolder = new SwipeHelpViewHolder();
			convertView = inflater.inflate(R.layout.item_swipe_help, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SwipeHelpViewHolder) convertView.getTag();
		}
		// Hidden on every bind, because recycled rows share this layout and their text is never
		// filled.
		viewHolder.text.setVisibility(View.GONE);
		if (images!=null){
			// Each array entry is used directly as a drawable resource id.
			viewHolder.icon.setImageResource(images[position]);
		}
		
		return convertView;
	}
	
	class SwipeHelpViewHolder {
		ImageView icon;
		TextView text;
	}

}
