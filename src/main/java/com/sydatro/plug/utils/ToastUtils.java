/*
 * Shows toasts. The plain show methods reuse one static Toast and update its text and duration, so
 * a new message replaces the one on screen instead of queueing. showCustom builds a new centered,
 * long toast from the toast_show layout with an optional title.
 */
package com.sydatro.plug.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatro.plug.R;

/**
 * Toast提示工具类
 * 
 */
public class ToastUtils {
	/**
	 * Created from the context of the first show call and kept for the life of the process.
	 */
	static Toast toast;

	public static void showResId(Context context, int resId) {
		show(context, context.getResources().getText(resId), Toast.LENGTH_SHORT);
	}

	public static void show(Context context, CharSequence text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, CharSequence text, int duration) {
		// Once the toast exists, later calls ignore the context they are passed.
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public static void showCustom(Context context, String title, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_show, null);

		TextView text_title = (TextView) layout.findViewById(R.id.tvTitleToast);
		//若标题存在则显示,否则不显示
		if(title!=null && title.length()>0){
		    text_title.setVisibility(View.VISIBLE);
		    text_title.setText(title);
		}else{
		    text_title.setVisibility(View.GONE);
		}
		TextView text = (TextView) layout.findViewById(R.id.tvTextToast);
		text.setText(msg);

		// Built with CommonUtils.context, which TkbApplication.onCreate sets. The caller's context
		// is used only to inflate the layout.
		Toast toast = new Toast(CommonUtils.context);
		toast.setGravity(Gravity.CENTER, 0, 0);// 设置toast在屏幕中显示
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
