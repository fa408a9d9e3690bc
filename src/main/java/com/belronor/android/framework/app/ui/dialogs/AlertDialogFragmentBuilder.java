/*
 * Collects a title, message and positive button through its setters. When the dialog fragment
 * builds its dialog, the base class calls createDialog, which turns these values into an
 * AlertDialog. Setters called after that point only affect dialogs created later.
 */
package com.belronor.android.framework.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * Builds an alert dialog: a title, a message and a positive button.
 */
public class AlertDialogFragmentBuilder extends DialogFragmentBuilder {

    /**
     * A value of 0 means no title was set, and createDialog then leaves the title out.
     */
    @StringRes
    private int mTitle;
    private String mMessage;
    @StringRes
    private int mPositiveButtonText;
    /**
     * May be null, in which case tapping the button only closes the dialog.
     */
    private DialogInterface.OnClickListener mPositiveListener;

    public AlertDialogFragmentBuilder(FragmentActivity activity, Navigator navigator, int dialogId) {
        super(activity, navigator, dialogId);
    }

    public void setTitle(@StringRes int title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * The positive button; a null listener only closes the dialog.
     */
    public void setPositiveButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        mPositiveButtonText = text;
        mPositiveListener = listener;
    }

    @Override
    protected Dialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(mMessage);
        // 0 is never a valid resource id, so it serves as "not set".
        if (mTitle != 0) {
            builder.setTitle(mTitle);
        }
        // Without button text no positive button is added, and any listener that was set is
        // ignored.
        if (mPositiveButtonText != 0) {
            builder.setPositiveButton(mPositiveButtonText, mPositiveListener);
        }
        return builder.create();
    }
}
