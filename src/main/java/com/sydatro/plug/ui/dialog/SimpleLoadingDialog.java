/*
 * A plain bottom-anchored loading dialog with an optional message and no background work. onCreate
 * sets up its window and listeners once, and show() applies the stored message and cancelability
 * each time the dialog is displayed.
 */
package com.sydatro.plug.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydatro.plug.R;

public class SimpleLoadingDialog extends Dialog {

	private TextView titleView;
	private CharSequence message;
	private LinearLayout windowLayout;
	private OnCancelListener cancelListener;
	private boolean cancelDisabled = false;//为true时禁止取消dialog（默认false，可以取消）

	private Context context;

	public SimpleLoadingDialog(Context context) {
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
		// cancelListener is read when onCreate runs, so the value it holds at that moment is the
		// one registered.
		setOnCancelListener(cancelListener);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelListener != null){
					dialog.dismiss();
				}
			}
		});
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void show() {
		super.show();
		// A null or empty message leaves the layout's own text as it is; unlike the task dialogs,
		// this one never hides the title.
		if (!TextUtils.isEmpty(message)) {
			titleView.setText(message);
		}
		// Applied after super.show() on every display, so a cancelability set earlier by the
		// caller is overwritten here.
		setCancelable(!cancelDisabled);
	}
	
}
