/*
 * Fills each list row with a bank's icon resource and name, reusing rows through a holder kept in
 * the view's tag, so the two child views are looked up only when a row is first inflated.
 */
package com.sydatro.plug.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydatro.plug.R;
import com.sydatro.plug.model.BankInfo;

import java.util.List;

public class BankListAdapter extends ArrayAdapter<BankInfo> {
	
	LayoutInflater inflater;

	public BankListAdapter(Context context, List<BankInfo> bankList) {
		// Resource id 0 is passed because getView inflates the row layout itself; the list is kept
		// by ArrayAdapter and read back through getItem.
		super(context, 0, bankList);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BankInfo info;
		BankViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new BankViewHolder();
			convertView = inflater.inflate(R.layout.item_bank, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row always carries the holder set when it was inflated, so this cast
			// holds.
			viewHolder = (BankViewHolder) convertView.getTag();
		}
		
		info = getItem(position);
		viewHolder.icon.setImageResource(info.icon);
		viewHolder.text.setText(info.name);
		return convertView;
	}
	
	class BankViewHolder {
		ImageView icon;
		TextView text;
	}
}
