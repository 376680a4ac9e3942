package com.sydatro.plug.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydatro.plug.R;
import com.sydatro.plug.exception.TKBException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 带进度动画的对话框。show() 时在后台线程执行回调的 execute()，完成后在主线程关闭对话框并调用 onResult()；
 * 允许时按back键会中止后台任务，onResult() 收到表示已取消的异常。
 * 
 * </p>
 * 对话框关闭时调用 onCancel()；若未 setCallback，将不会处理任何回调。
 * 
 */
@SuppressLint("HandlerLeak")
public class TaskProgressDialog extends Dialog {

	private TextView messageView;
	private ImageView progressBar;
	private CharSequence message;
	private ProgressCallback callback;
	private volatile boolean cancelled = false;
	private boolean shouldShow = true;
	private boolean backEnabled = true;
	private boolean showingError;

	/**
	 * Single worker thread, so tasks submitted by repeated show() calls run one at a time in
	 * order; shut down when a task's result arrives (or by back), so its thread ends, and a later
	 * show() takes a new one.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Created on the thread that builds the dialog, so results are delivered on that thread; a
	 * null obj means execute finished without error.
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

	public TaskProgressDialog(Context context) {
		super(context, R.style.common_dialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress);
		progressBar = (ImageView) findViewById(R.id.progress_bar);
		messageView = (TextView) findViewById(R.id.message_textview);
		// onCancel runs on every dismiss, including the automatic one after the task finishes.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel(TaskProgressDialog.this);
				}
			}
		});
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back only marks the task as cancelled and interrupts it; returning false still
				// lets the dialog handle the key normally.
				if (keyCode == KeyEvent.KEYCODE_BACK && backEnabled) {
					cancelled = true;
					// After shutdownNow the executor takes no new tasks; a later show() on this
					// instance takes a new one.
					executor.shutdownNow();
				}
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
	public TaskProgressDialog setMessage(CharSequence message) {
		this.message = message;
		if (messageView != null) {
			messageView.setText(this.message);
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
	public TaskProgressDialog setCallback(ProgressCallback callback) {
		this.callback = callback;
		return this;
	}



	/**
	 * 禁止取消对话框，并设置back键是否可以中断回调方法；
	 */
	public void setBackEnabled(Boolean back) {
		// Also turns off normal cancelling, whatever value is passed.
		setCancelable(false);
		this.backEnabled = back;
	}

	@Override
	public void show() {
		// The lock is on the class, so show() calls on all instances are serialised.
		synchronized (TaskProgressDialog.class) {
			if (callback != null) {
				if (executor.isShutdown()) {
					executor = Executors.newFixedThreadPool(1);
				}
				executor.submit(new Runnable() {
					
					@Override
					public void run() {
						Throwable error = null;
						try {
							callback.execute(TaskProgressDialog.this);
						} catch (Throwable e) {
							error = e;
							e.printStackTrace();
						}
						// Cancellation replaces any result or error with a cancel Throwable, so
						// onResult sees it even if execute finished.
						if (cancelled){
							error = new Throwable("\u5df2\u53d6\u6d88");
							cancelled = false;
						}
						handler.obtainMessage(1, error).sendToTarget();
					}
				});
			}
			if (shouldShow){
				// setMessage before show only stores the text; the message view is filled here
				// once the dialog is created.
				super.show();
				if (!TextUtils.isEmpty(message)) {
					messageView.setText(message);
				}else{
					messageView.setVisibility(View.GONE);
				}
				// The progress_bar drawable must be an AnimationDrawable or this cast fails.
				((AnimationDrawable) progressBar.getDrawable()).start();
			}
		}

	}

	/**
	 * showingError is never set in this class, so the dismiss-then-onResult branch is the one
	 * taken.
	 */
	private void onTaskFinished(Boolean result, Throwable error) {
		executor.shutdown();
		try {
			if (showingError){
				setCancelable(false);
				messageView.setVisibility(View.VISIBLE);
				handler.postDelayed(new TaskFinishRunnable(error), 0);
			}else {
				if (isShowing()){
					// Dismiss comes first, so onCancel fires before onResult.
					dismiss();
				}
				// callback is not null here because work is submitted only when a callback is set.
				callback.onResult(this, error);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted with a delay of 0, so it runs on a later pass of the message queue.
	 */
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
			callback.onResult(TaskProgressDialog.this, error);
		}
	}
	
	
	/**
	 * 在线程中等待执行处理的接口 ，带有view的进度条
	 * 
	 */
	public interface ProgressCallback {
		/**
		 * 在后台线程中执行（即可能阻塞的地方）
		 * 
		 * @param dialog
		 *            Dialog 实例，用以调用 getContext() 获取上下文
		 * @throws TKBException
		 *             回调正文产生的异常，将交给 onResult() 处理
		 * 
		 */
		void execute(TaskProgressDialog dialog) throws TKBException;

		/**
		 * 回调结束后处理事务的方法，若保存了 Dialog 实例，记得在当前方法中置空，防止内存泄露
		 * 
		 * @param dialog
		 *            Dialog 实例
		 * @param e
		 *            execute() 回调正文抛出的异常，若为 null 则说明正常执行
		 */
		void onResult(TaskProgressDialog dialog, Throwable e);

		/**
		 * 对话框关闭时调用的方法，建议在此方法中释放该 dialog 实例内存，防止内存泄露，若该 dialog 所在类为
		 * Activity 的成员变量，一定要在该回调中置空，否则造成内存泄露。
		 * 
		 * @param dialog
		 *            Dialog 实例
		 */
		void onCancel(TaskProgressDialog dialog);
	}

}
