/*
 * An AsyncTask base that shows a non-cancelable spinner dialog before background work and
 * dismisses it when the result arrives. Subclasses supply doInBackground. Separately, the static
 * showWait and closeDialog pair manages one shared wait dialog that is independent of any task
 * instance.
 */
package com.milelin.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class WaitingTask<Result> extends AsyncTask<Integer, Integer, Result> {
    private Context context;
    ProgressDialog dialog;
    String message;

    public WaitingTask(Context c) {
        context = c;
    }

    public WaitingTask(Context c, String m) {
        context = c;
        message = m;
    }
    static Dialog lastWait;
    public static Dialog showWait(Context c,String m){
        ProgressDialog d=ProgressDialog.show(c,"",m,true);
        d.show();
        // Only the latest dialog is remembered, so an earlier one shown here can no longer be
        // closed by closeDialog.
        lastWait=d;
        return d;
    }
    public static void closeDialog(){
        if(lastWait!=null&&lastWait.isShowing())
            lastWait.dismiss();
        lastWait=null;
    }
    /**
     * Setting this to false before execution skips the dialog, and onPostExecute then finds it
     * null.
     */
    public boolean needshowprogress=true;
    @Override
    protected void onPreExecute() {
        if(!needshowprogress)
            return;
        if (message == null)
            message = "正在处理，请稍候..";
        if (dialog != null)
            dialog.dismiss();
        dialog = ProgressDialog.show(context, "", message, true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        context = null;
    }
}
