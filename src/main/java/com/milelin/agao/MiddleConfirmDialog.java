/*
 * Builds a centered confirmation dialog from a layout with a caller-supplied title and
 * confirm-button label. The confirm button dismisses the dialog and then passes the click to the
 * caller's listener, if one was given. The cancel button only dismisses. The window is sized and
 * centered after the content view is set.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MiddleConfirmDialog extends Dialog {
    @SuppressLint("InflateParams")
    public MiddleConfirmDialog(Context context, String title,
                               String bttitle, android.view.View.OnClickListener l) {
        super(context, R.style.windowDialog);

        View view = LayoutInflater.from(context).inflate(
                R.layout.confirm_middle_dialog, null);// 得到加载view
        TextView tv = (TextView) view.findViewById(R.id.mconfirm_dlg_title_tv);
        tv.setText(title);
        final Button bt = (Button) view.findViewById(R.id.mconfirm_dlg_confirm_bt);
        bt.setText(bttitle);
        bt.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // Dismissing first means the caller's listener runs with the dialog already
                // closed. The listener receives the confirm button as its clicked view, not the
                // view passed to this handler.
                dismiss();
                if (l != null)
                    l.onClick(bt);
            }
        });
        View cancelbt = view.findViewById(R.id.mconfirm_dlg_cancel_bt);
        // Cancel never notifies the caller, so only confirm reaches the listener.
        cancelbt.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);// 设置布局
        // Set here because the view was inflated without a parent.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);// 设置窗口大小
        getWindow().setGravity(Gravity.CENTER);
    }
}
