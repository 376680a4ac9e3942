/*
 * Message dialog built from a fixed layout. Setters change the title bar, the message text or a
 * custom view that replaces it, and wire up to three buttons found by resource id.
 */
package com.sydatro.plug.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydatro.plug.R;

/**
 * 提示对话框：标题栏（文字、背景、图标），消息文字或自定义内容，以及按需显示的取消、确定、确认三个按钮。
 * 按钮只调用各自的监听器，关闭对话框由调用方负责。
 */
public class MessageDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private FrameLayout customLayout;
    private int dialogType;

    public MessageDialog(Context context) {
        super(context);
        // Must come before setContentView, which follows directly.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_message_dialog);
        titleView = (TextView) findViewById(R.id.message_dialog_title);
        messageView = (TextView) findViewById(R.id.message_dialog_message);
        customLayout = (FrameLayout) findViewById(R.id.message_dialog_custom);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * Overridden so resource titles go to the layout's own title view, because the window title
     * bar is turned off.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitleBackground(int resId) {
        titleView.setBackgroundResource(resId);
    }

    public void setTitleDrawable(int resId) {
        // The icon goes in the left slot, and the zeros leave the other slots empty; passing 0 as
        // resId removes the icon.
        titleView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setMessageText(String message) {
        messageView.setText(message);
    }

    public void setMessageCentered(boolean centered) {
        // START with CENTER_VERTICAL aligns text to the leading edge, which follows layout
        // direction, while keeping it vertically centred.
        messageView.setGravity(centered ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /**
     * 以自定义内容代替消息文字
     */
    public void setCustomView(View view) {
        // Earlier content is removed first, so repeated calls replace rather than stack. The
        // message view is hidden here, and nothing in this class shows it again.
        customLayout.removeAllViews();
        customLayout.addView(view);
        customLayout.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    /**
     * 记录对话框类型（重连提示为 1）
     */
    public void setDialogType(int type) {
        dialogType = type;
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        // The label is resolved from resources through the dialog's context.
        setButton(R.id.message_dialog_positive, getContext().getString(textId), listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(R.id.message_dialog_negative, getContext().getString(textId), listener);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        setButton(R.id.message_dialog_confirm, text, listener);
    }

    private void setButton(int id, String text, View.OnClickListener listener) {
        // A button is made visible when it is set, so unset buttons keep whatever visibility the
        // layout gives them. Setting the same id again replaces both text and listener.
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
