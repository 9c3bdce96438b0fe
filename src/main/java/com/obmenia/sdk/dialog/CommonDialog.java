package com.obmenia.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * A dialog with a title, a text and two buttons. Each button runs its listener and the dialog
 * stays open until the listener dismisses it.
 */
public class CommonDialog extends DialogFragment {
    private String title;
    private String content;
    private View.OnClickListener liftClickListener;
    private View.OnClickListener rightClickListener;

    public static CommonDialog getInstance() {
        return new CommonDialog();
    }

    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * Whether Back or a touch outside closes the dialog.
     */
    public CommonDialog setDiaCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public CommonDialog setLiftClickListener(View.OnClickListener listener) {
        this.liftClickListener = listener;
        return this;
    }

    public CommonDialog setRightClickListener(View.OnClickListener listener) {
        this.rightClickListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null)
                .create();
        // Set on the buttons' views, so that a click does not close the dialog by itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(liftClickListener);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(rightClickListener);
            }
        });
        return dialog;
    }
}
