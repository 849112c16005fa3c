package kr.co.milaro.apm.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * Tells the user that a WebView load hit an SSL error; the load is cancelled whichever button is
 * pressed.
 */
class SslAlertDialog
{
    private     SslErrorHandler     handler = null;
    private     AlertDialog         dialog  = null;

    public SslAlertDialog(SslErrorHandler handler,  Activity activity)
    {
        // With a null handler or activity the dialog stays null, so callers must pass both
        // non-null before calling show().
        if(handler == null || activity == null) return;
        this.handler = handler;
        
        AlertDialog.Builder builder =   new AlertDialog.Builder(activity);
        builder.setMessage("ssl 인증서가 올바르지 않습니다.");
        builder.setCancelable(false);

        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The WebView load stays paused until cancel() is called on the handler.
                SslAlertDialog.this.handler.cancel();
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SslAlertDialog.this.handler.cancel();
            }
        });

        dialog  =   builder.create();
    }

    public  void    show()
    {
        dialog.show();
    }
}
