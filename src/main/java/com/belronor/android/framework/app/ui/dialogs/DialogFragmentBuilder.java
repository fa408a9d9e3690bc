package com.belronor.android.framework.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * Builds one of the app's dialogs; the navigator keeps the builders by dialog id and shows them with
 * {@link #show()} as a {@link DialogFragment} in the builder's activity.
 */
public abstract class DialogFragmentBuilder {

    private final FragmentActivity mActivity;
    private final int mDialogId;
    private boolean mCancelable = true;

    /**
     * @param navigator the navigator the builder is registered with and shown by
     */
    protected DialogFragmentBuilder(FragmentActivity activity, Navigator navigator, int dialogId) {
        mActivity = activity;
        mDialogId = dialogId;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    /**
     * Creates the dialog's window content.
     */
    protected abstract Dialog createDialog(Context context);

    /**
     * Shows the dialog, unless the activity can no longer take fragments.
     */
    public void show() {
        // Committing a fragment after the state is saved throws IllegalStateException. So in that
        // case, or while the activity is finishing, the request is dropped silently.
        if (mActivity.isFinishing() || mActivity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        BuilderDialogFragment fragment = new BuilderDialogFragment();
        fragment.mBuilder = this;
        fragment.setCancelable(mCancelable);
        // The tag is dialog_ followed by the id, for example dialog_3.
        fragment.show(mActivity.getSupportFragmentManager(), "dialog_" + mDialogId);
    }

    /**
     * The fragment a builder's dialog is shown in. Recreated by the system without its builder, it closes.
     */
    public static class BuilderDialogFragment extends DialogFragment {

        DialogFragmentBuilder mBuilder;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The builder is held only in memory, so a fragment the system recreates has none. It
            // stops showing a dialog, removes itself, and returns a plain dialog because the
            // result must not be null.
            if (mBuilder == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            return mBuilder.createDialog(getActivity());
        }
    }
}
