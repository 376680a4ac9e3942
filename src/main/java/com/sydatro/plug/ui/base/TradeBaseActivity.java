package com.sydatro.plug.ui.base;

import android.os.Handler;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydatro.plug.ui.BaseActivity;

/**
 * 交易类Activity，减少重复代码
 *
 */
public abstract class TradeBaseActivity extends BaseActivity {
	public PopupWindow popupWindow;
	public TextView statusView;
	public String statusText = "";
	public boolean loading = false;
	public boolean finished = false;
	public Handler handler = new Handler();
	
	//超时任务：页面未停止时回调onTimeout
	protected Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			if (!TradeBaseActivity.this.stopped) {
				TradeBaseActivity.this.onTimeout();
			}
		}
	};
	
	/**
	 * set status text string to status view
	 * @param text
	 */
	public void setStatusText(String text) {
		if (statusView != null)
			statusView.setText(text);
	}
	
	/**
	 * called when the timeout task runs
	 */
	protected abstract void onTimeout();
}
