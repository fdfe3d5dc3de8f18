/*
 * Holds one shared modal loading dialog in a single enum constant. show builds and shows a new
 * dialog only when none is showing, so repeated calls while it is up do nothing. dismiss closes it
 * and drops the reference. Touches outside the dialog and the back key cannot close it, so it
 * stays up until dismiss is called.
 */
package com.dorletix.android.mapcentral.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorletix.android.mapcentral.R;

/**
 * 显示加载弹窗
 */
public enum  LoadingDialog {

    INSTANCE;

    /**
     * Keeps the last dialog between calls; a dialog that has closed by other means is replaced at
     * the next show.
     */
    Dialog mDialog;

    public void show(Context context){
        // A dialog that is not showing is rebuilt with the new context rather than reused.
        if (mDialog == null || !mDialog.isShowing()){
            mDialog = new Dialog(context, R.style.Trans_Dailog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.loading_dialog, null);
            // A minimum width of 10000 px is wider than any window, so the view takes as much
            // width as the dialog window allows.
            view.setMinimumWidth(10000);
            Window window = mDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 0;
            params.y = -1000;
            params.gravity = Gravity.CENTER;
            mDialog.onWindowAttributesChanged(params);
            mDialog.setCanceledOnTouchOutside(false);
            // Swallowing only KEYCODE_BACK stops the user from cancelling the dialog; other keys
            // are handled as usual.
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //返回true,则按键事件不再继续向后传递
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            mDialog.setContentView(view);
            mDialog.show();
        }
    }

    public void dismiss(){
        // Only a showing dialog is dismissed and cleared. A reference to one that already closed
        // stays until the next show replaces it.
        if (mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
            mDialog = null;
        }
    }

}
