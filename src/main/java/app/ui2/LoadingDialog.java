/*
 * Builds and shows a themed Dialog whose only content is a progress spinner. The static helpers
 * all reach createAndShow, filling in the title, cancelability and cancel listener. They return
 * the visible dialog so the caller can dismiss it later.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyvibex.adhoc.enfermeriablog.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context ctx)
    {
        super(ctx, R.style.dialogTheme);
    }

    public static LoadingDialog showIndeterminate(Context ctx)
    {
        // Passes an empty title and message and makes the dialog non-cancelable.
        return showMessage(ctx,"","",false);
    }

    public static LoadingDialog showMessage(Context ctx, CharSequence title, CharSequence msg, boolean indeterminate)
    {
        return createAndShow(ctx,title,msg,indeterminate,false,null);
    }

    public static LoadingDialog createAndShow(Context ctx, CharSequence title, CharSequence msg, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        LoadingDialog dialog = new LoadingDialog(ctx);

        // Create a spinner and initialize show it.
        dialog.setTitle(title);
        // With cancelable false, the back key does not cancel the dialog, so the cancel listener
        // is not triggered that way.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);

        // The spinner is added at wrap-content size as the dialog's only content.
        dialog.addContentView(new ProgressBar(ctx), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // The dialog is shown before it is returned, so callers always receive a visible dialog.
        dialog.show();
        return dialog;
    }
}
