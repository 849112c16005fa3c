/*
 * Wraps AlertDialog.Builder so that callers get a single click listener instead of one per button.
 * Every button, and closing the dialog, goes through click, which forwards the button type to the
 * listener if one is set. Buttons and options must be set before show, since show builds the
 * dialog from the builder as it is then.
 */
package kr.co.milaro.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message dialog with an OK button and, once setNegative is called, a cancel button. The
 * listener hears which one was pressed; closing the dialog otherwise counts as NEGATIVE.
 */
public class Alert {

    public enum ButtonType { POSITIVE, NEGATIVE }

    public interface OnAlertClickListener {
        void click(ButtonType type);
    }

    private final AlertDialog.Builder builder;
    private OnAlertClickListener listener;

    private Alert(Context context, String title, String msg) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
        // Gives every alert an OK button. A later setPositive replaces it, because the builder
        // keeps one positive button.
        setPositive("확인");
        // Back or a touch outside the dialog counts as NEGATIVE; setCancelable(false) prevents it.
        builder.setOnCancelListener(dialog -> click(ButtonType.NEGATIVE));
    }

    public static Alert alert(Context context, String title, String msg) {
        return new Alert(context, title, msg);
    }

    public static Alert alert(Context context, String msg) {
        return new Alert(context, null, msg);
    }

    public void setPositive(String text) {
        builder.setPositiveButton(text, (dialog, which) -> click(ButtonType.POSITIVE));
    }

    public void setNegative(String text) {
        builder.setNegativeButton(text, (dialog, which) -> click(ButtonType.NEGATIVE));
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setOnAlertClickListener(OnAlertClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Each call builds a new dialog from the builder.
        builder.show();
    }

    private void click(ButtonType type) {
        // Without a listener a click only closes the dialog.
        if (listener != null) {
            listener.click(type);
        }
    }
}
