/*
 * Stand-in for the material-dialogs library's MaterialDialog, called by its obfuscated names:
 * Builder a(title), b(content), a(indeterminate, max, showMinMax) progress, a(cancelable),
 * c() show; the dialog's a(int) sets the progress. Over the platform's ProgressDialog.
 */
package com.afollestad.materialdialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class MaterialDialog extends ProgressDialog {

    MaterialDialog(Context context) {
        super(context);
    }

    public void a(int progress) {
        setProgress(progress);
    }

    public static class Builder {
        private final MaterialDialog dialog;

        public Builder(Context context) {
            dialog = new MaterialDialog(context);
        }

        public Builder a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder b(CharSequence content) {
            dialog.setMessage(content);
            return this;
        }

        /**
         * Ignores showMinMax; the library then shows a min/max progress label.
         */
        public Builder a(boolean indeterminate, int max, boolean showMinMax) {
            dialog.setProgressStyle(indeterminate ? STYLE_SPINNER : STYLE_HORIZONTAL);
            dialog.setIndeterminate(indeterminate);
            dialog.setMax(max);
            return this;
        }

        public Builder a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public MaterialDialog c() {
            dialog.show();
            return dialog;
        }
    }
}
