package com.belronor.android.framework.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.ComponentsProvider;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.RxPermissionUtils;

/**
 * Base of the app's page fragments. On attach it takes the application and the host's components
 * provider (the host activity); its view is the inflated {@link #getLayout()}, set up by
 * {@link #initializeContent} and followed by {@link #initDialogBuilders()}.
 */
public abstract class WSIAppFragment extends Fragment {

    protected WSIApp mWsiApp;

    protected ComponentsProvider mComponentsProvider;

    /**
     * The destination this screen is opened for.
     */
    protected abstract DestinationEndPoint getScreenId();

    @LayoutRes
    protected abstract int getLayout();

    /**
     * True when the screen moves back inside itself before the navigator leaves it.
     */
    public boolean hasInternalBackStack() {
        return false;
    }

    /**
     * Goes back one step inside the screen; true when it did.
     */
    public boolean popInternalBackStack(Bundle args) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mWsiApp = WSIApp.from(context);
        // The host activity must implement ComponentsProvider, or this cast throws
        // ClassCastException on attach.
        mComponentsProvider = (ComponentsProvider) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View content = inflater.inflate(getLayout(), container, false);
        initializeContent(inflater, content);
        // Dialogs are registered after the content is bound, so builders may use the bound views.
        initDialogBuilders();
        return content;
    }

    /**
     * Binds the views of the inflated layout.
     */
    protected void initializeContent(LayoutInflater inflater, View content) {
    }

    /**
     * Registers the screen's dialogs with the navigator.
     */
    protected void initDialogBuilders() {
    }

    /**
     * Asks for runtime permissions on behalf of this screen.
     */
    protected RxPermissionUtils getRxPermission() {
        // A new helper bound to the current activity on each call; the fragment must be attached.
        return new RxPermissionUtils(getActivity());
    }
}
