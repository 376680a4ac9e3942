/*
 * Title-less dialog that shows a message from its layout's text view; create configures and shows
 * one in a single call.
 */
package com.sydatro.plug.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.sydatro.plug.R;

/**
 * 转圈加载对话框，返回键可取消（取消时调用 OnCancelListener）。
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_loading_dialog);
        messageView = (TextView) findViewById(R.id.loading_dialog_message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * 创建并显示加载对话框；cancelOnTouchOutside 为 true 时点击对话框外部也会取消
     */
    public static LoadingDialog create(Context context, String message, boolean cancelOnTouchOutside, OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(cancelListener);
        // The dialog is already showing when it is returned; callers keep the reference to update
        // its message or dismiss it.
        dialog.show();
        return dialog;
    }
}
