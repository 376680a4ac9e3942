/*
 * A bottom-anchored dialog that, when a callback is set, runs the callback's execute() on a single
 * background thread each time show() is called. It then returns to the handler's thread to dismiss
 * itself and pass any error to onResult(). When back is enabled, it flags the run as cancelled and
 * interrupts the worker, so onResult() receives a replacement error. Dismissal by any route calls
 * onCancel(). setCallback must come before show() for any task to run.
 */
package com.sydatro.plug.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydatro.plug.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在屏幕底部显示的加载dialog，在后台线程执行回调任务
 */
@SuppressLint("HandlerLeak")
public class BottomLoadingDialog extends Dialog {

	private TextView titleView;
	private CharSequence message;
	private LoadingCallback callback;
	/**
	 * volatile because the key listener sets it on the UI thread while the worker thread reads and
	 * clears it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * When false, show() only submits the task and keeps the dialog hidden.
	 */
	private boolean shouldShow = true;
	private boolean backEnabled = true;
	private boolean showingError;
	private LinearLayout windowLayout;
	/**
	 * Single worker thread, so tasks run one at a time; shut down when a task's result arrives
	 * (or by back), so its thread ends, and a later show() takes a new one.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Handler bound to the creating thread; a null obj means execute finished without error.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.obj == null) {
				onTaskFinished(true, null);
			} else {
				onTaskFinished(false, (Throwable) message.obj);
			}
		}
	};
	private Context context;

	public BottomLoadingDialog(Context context) {
		super(context, R.style.Custom_Progress);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myloaddialog_show);
		titleView = (TextView) findViewById(R.id.tv_dialog_title2);
		windowLayout = (LinearLayout) findViewById(R.id.ll_dialog_window);
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		WindowManager.LayoutParams lparam = getWindow().getAttributes();
		lparam.dimAmount = 0.10f;
		getWindow().setAttributes(lparam);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel(BottomLoadingDialog.this);
				}
			}
		});
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// shutdownNow interrupts the running execute(); a task that ignores interruption
				// keeps running, but its result is still replaced because cancelled is set.
				if (keyCode == KeyEvent.KEYCODE_BACK && backEnabled) {
					cancelled = true;
					executor.shutdownNow();
				}
				// Returning false lets default back handling run, so the dialog still closes when
				// it is cancelable.
				return false; 
			}
		});
		setCanceledOnTouchOutside(false);
	}

	/**
	 * 设置显示的提示信息。若未显示文本信息，可以设置为 null
	 * 
	 * @param message
	 *            等待过程中，提示信息文本
	 * @return Dialog 实例
	 */
	public BottomLoadingDialog setMessage(CharSequence message) {
		this.message = message;
		if (titleView != null) {
			titleView.setText(this.message);
		}
		return this;
	}

	/**
	 * 设置在后台线程执行的回调。执行完成后，自动 dismiss 并调用 onResult()；对话框关闭时调用 onCancel()
	 * 
	 * @param callback
	 *            回调实例
	 * @return Dialog 实例
	 */
	public BottomLoadingDialog setCallback(LoadingCallback callback) {
		this.callback = callback;
		return this;
	}



	/**
	 * 禁止取消对话框，并设置back键是否可以中断回调方法；
	 */
	public void setBackEnabled(Boolean back) {
		// Always makes the dialog non-cancelable, whatever value is passed; back then only
		// interrupts the task when the value is true.
		setCancelable(false);
		this.backEnabled = back;
	}

	@Override
	public void show() {
		// Locks on the class, so show() calls on every instance in the process are serialized, not
		// just calls on this one.
		synchronized (BottomLoadingDialog.class) {
			if (callback != null) {
				// An executor shut down by an earlier finish or by back cannot accept work, so a
				// fresh single thread is created.
				if (executor.isShutdown()) {
					executor = Executors.newFixedThreadPool(1);
				}
				executor.submit(new Runnable() {
					
					@Override
					public void run() {
						Throwable error = null;
						try {
							callback.execute(BottomLoadingDialog.this);
						} catch (Throwable e) {
							error = e;
							e.printStackTrace();
						}
						// Checked after execute() returns, so a cancel replaces both a success and
						// the real exception with a Throwable carrying a fixed message; the flag
						// is then cleared for the next run.
						if (cancelled){
							error = new Throwable("\u5df2\u53d6\u6d88");
							cancelled = false;
						}
						// Hands the error, null on success, to the handler's thread, where
						// handleMessage calls onTaskFinished.
						handler.obtainMessage(1, error).sendToTarget();
					}
				});
			}
			if (shouldShow){
				super.show();
				// titleView exists only after onCreate, which super.show() triggers the first
				// time, so the text is applied after that call.
				if (!TextUtils.isEmpty(message)) {
					titleView.setText(message);
				}else{
					titleView.setVisibility(View.GONE);
				}
			}
		}

	}

	public void setShouldShow(boolean shouldShow) {
		this.shouldShow = shouldShow;
	}

	private void onTaskFinished(Boolean result, Throwable error) {
		executor.shutdown();
		try {
			// When showingError is set, the dialog stays up, non-cancelable and with its title
			// visible; dismissal and onResult run on a later pass of the handler's queue.
			if (showingError){
				setCancelable(false);
				titleView.setVisibility(View.VISIBLE);
				handler.postDelayed(new TaskFinishRunnable(error), 0);
			}else {
				if (isShowing()){
					dismiss();
				}
				callback.onResult(this, error);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class TaskFinishRunnable implements Runnable {
		Throwable error;
		
		
		TaskFinishRunnable(Throwable error) {
			this.error = error;
		}
		
		@Override
		public void run() {
			if (isShowing()){
				dismiss();
			}
			callback.onResult(BottomLoadingDialog.this, error);
		}
	}
	
	
	/**
	 * 在线程中等待执行处理的接口
	 * 
	 */
	public interface LoadingCallback {
		/**
		 * 在后台线程中执行（即可能阻塞的地方）
		 * 
		 * @param dialog
		 *            Dialog 实例，用以调用 getContext() 获取上下文
		 * 
		 */
		void execute(BottomLoadingDialog dialog);

		/**
		 * 回调结束后处理事务的方法，若保存了 Dialog 实例，记得在当前方法中置空，防止内存泄露
		 * 
		 * @param dialog
		 *            Dialog 实例
		 * @param e
		 *            execute() 回调正文抛出的异常，若为 null 则说明正常执行
		 */
		void onResult(BottomLoadingDialog dialog, Throwable e);

		/**
		 * 对话框关闭时调用的方法，建议在此方法中释放该 dialog 实例内存，防止内存泄露，若该 dialog 所在类为
		 * Activity 的成员变量，一定要在该回调中置空，否则造成内存泄露。
		 * 
		 * @param dialog
		 *            Dialog 实例
		 */
		void onCancel(BottomLoadingDialog dialog);
	}

}
