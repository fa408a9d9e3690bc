/*
 * Backs a RecyclerView list of locations in which a null entry is drawn as a follow-me row and
 * every other entry as a swipeable location row with alert, save, edit, delete and reorder
 * controls. Row widgets call back into the adapter, which passes decisions to a
 * ManageLocationController that can refuse alert toggles and deletions, while two settings objects
 * supply GPS, alert and recent-location state. Drag reordering uses an ItemTouchHelper built
 * around this adapter, attached and detached along with the RecyclerView. A per-position
 * saved-mark map (mCheckedItems) is shared by the save button, binding and moves, and is cleared
 * whenever a row is deleted.
 */
package com.belronor.android.weather.ui.fragment.locationfragments;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.notification.WSIAppPushAlertsSettings;
import com.belronor.android.framework.utils.PermissionUtils;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.adapter.locationsettings.ItemDragHelper;

import java.util.Collections;
import java.util.List;

/**
 * Implementing IReorderLocationController lets the drag helper built below report moves back
 * through onLocationMove during a drag and onLocationMoved when it ends.
 */
public class ManageLocationsAdapter extends BaseLocationAdapter implements IReorderLocationController {
    private static final int VIEW_TYPE_UNDEFINED = 0;
    /**
     * getItemViewType returns only the follow-me and location types, and onCreateViewHolder throws
     * for any other value.
     */
    private static final int VIEW_TYPE_FOLLOW_ME = 1;
    private static final int VIEW_TYPE_LOCATION = 2;

    /**
     * Built when the field is initialised and given this adapter, but it handles no touches until
     * onAttachedToRecyclerView attaches it.
     */
    private final ItemTouchHelper reorderTouchHelper = new ItemTouchHelper(new ItemDragHelper(this));
    private final WSIAppLocationsSettings mLocationsSettings;
    private final WSIAppPushAlertsSettings mPushAlertsSettings;
    private final ManageLocationController mManageLocationController;
    /**
     * Set through setLocationClickListener; the row and edit click handlers call it directly, so
     * it must be set before those rows can be clicked.
     */
    private ILocationClickListener locationClickListener;

    /**
     * Only deleteLocationItem checks manageLocationController for null; the bind and toggle paths
     * call it directly.
     */
    public ManageLocationsAdapter(WSIAppLocationsSettings locationsSettings,
                                  WSIAppPushAlertsSettings pushAlertsSettings,
                                  List<WSILocation> locationList,
                                  ManageLocationController manageLocationController) {
        super(locationList);
        this.mLocationsSettings = locationsSettings;
        this.mPushAlertsSettings = pushAlertsSettings;
        this.mManageLocationController = manageLocationController;
    }

    @Override
    public BaseLocationVH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        switch (viewType) {
            case VIEW_TYPE_FOLLOW_ME:
                itemView = inflater.inflate(R.layout.follow_me_manage_location, parent, false);
                return new FollowMeHolder(itemView);
            case VIEW_TYPE_LOCATION:
                itemView = inflater.inflate(R.layout.item_manage_location, parent, false);
                return new ManageLocationHolder(itemView);
            default:
                throw new IllegalArgumentException("view type is not implemented");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the follow-me row, so a list [null, A, B] yields view types 1, 2, 2.
        return mLocations.get(position) == null ? VIEW_TYPE_FOLLOW_ME : VIEW_TYPE_LOCATION;
    }

    @Override
    public void onLocationMove(int fromPosition, int toPosition) {
        // Moves that name a position past the end of the list are ignored and change nothing.
        if (fromPosition > mLocations.size() || toPosition > mLocations.size()) {
            return;
        }
        // Adjacent swaps shift every item between the two positions by one and keep their order.
        // Moving 1 to 3 swaps (1,2) then (2,3), so the old 2 and 3 become 1 and 2. The saved marks,
        // keyed by position, move with their rows.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mLocations, i, i + 1);
                swapSavedPositions(i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mLocations, i, i - 1);
                swapSavedPositions(i, i - 1);
            }
        }
        // Sent once for the whole move, after the list and the saved marks already hold the new
        // order.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onLocationMoved(int to) {
        // Persists the drop by passing the location now at the final index together with an index
        // one lower, so a row dropped at adapter index 3 is stored at 2.
        mLocationsSettings.fixLocationPosition(mLocations.get(to), to - 1);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        reorderTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Passing null makes the ItemTouchHelper drop its listeners from the RecyclerView it was
        // attached to.
        reorderTouchHelper.attachToRecyclerView(null);
    }

    public void setLocationClickListener(ILocationClickListener locationClickListener) {
        this.locationClickListener = locationClickListener;
    }

    private boolean isAlertLocation(WSILocation location) {
        // Both conditions must hold, so while the controller reports alerts off every row's
        // checkbox binds unchecked, even for a location that is still in the alert list.
        return mManageLocationController.isAlertsOn() && mLocationsSettings.isInAlertLocations(location);
    }

    private boolean isNotSavedLocation(WSILocation location) {
        // Locations that are not recent always return false here, so their alert switcher stays
        // visible.
        return location.isRecentLocation() && location.getRecentLocationState() != WSILocation.RECENT_LOCATION_STATE_SAVED;
    }

    private void deleteLocationItem(int itemPos) {
        // With no controller, or when the controller returns false, the list and the marks stay
        // untouched.
        if (mManageLocationController != null) {
            WSILocation deleteLocation = getItem(itemPos);

            if (mManageLocationController.onDeleteLocation(deleteLocation)) {
                // Saved marks are keyed by position and every row after the removed one shifts up
                // by one, so the marks are dropped instead of being left on the wrong rows.
                mCheckedItems.clear();
                mLocations.remove(itemPos);
                notifyItemRemoved(itemPos);
                // Rebinds the rows from the removed index on so each holder sees its new position;
                // deleting index 2 from five rows leaves four and issues (2, 4).
                notifyItemRangeChanged(itemPos, mLocations.size());
            }
        }
    }

    private void putSavedPosition(int position) {
        mCheckedItems.put(position, true);
    }

    private boolean isSavedPosition(int position) {
        // Positions that were never marked read as false.
        return mCheckedItems.get(position, false);
    }

    private void swapSavedPositions(int first, int second) {
        // The first mark is read before it is overwritten; with first true and second false the
        // result is first false and second true.
        final boolean firstSaved = isSavedPosition(first);
        mCheckedItems.put(first, isSavedPosition(second));
        mCheckedItems.put(second, firstSaved);
    }

    private void onSaveClick(int position) {
        WSILocation wsiLocation = getItem(position);
        // The follow-me row holds null, so a save click on it does nothing.
        if (wsiLocation != null) {
            // mark the recent location as saved
            wsiLocation.setRecentLocationState(WSILocation.RECENT_LOCATION_STATE_SAVED);
            // Setting the saved state makes isNotSavedLocation false, so the rebind from
            // notifyItemChanged shows the alert switcher for this row.
            mLocationsSettings.deleteRecentLocation(wsiLocation);
            notifyItemChanged(position);
        }
    }

    /**
     * Binds the single follow-me row from permission state and the settings' GPS location instead
     * of from its list entry.
     */
    private class FollowMeHolder extends BaseLocationVH {
        private final FrameLayout swipeLayout;
        private final TextView textAlias;
        private final TextView textOrigin;
        private final AppCompatCheckBox switcherAlertButton;
        final FrameLayout switcherContainerAlertButton;
        private final SwitchCompat switchFollowMe;
        private final ViewGroup descItemGroup;

        FollowMeHolder(View followView) {
            super(followView);
            swipeLayout = Ui.viewById(followView, R.id.swipelayout);
            textAlias = Ui.viewById(followView, R.id.location_item_alias);
            textOrigin = Ui.viewById(followView, R.id.location_item_original);
            switchFollowMe = Ui.viewById(followView, R.id.switch_follow_me);
            switcherAlertButton = Ui.viewById(followView, R.id.alert_switcher);
            switcherContainerAlertButton =
                    Ui.viewById(followView, R.id.alert_switcher_container);
            descItemGroup = Ui.viewById(followView, R.id.location_item_desc);
        }

        @Override
        public void bindData(int position, WSILocation followMeWSILocation) {
            textAlias.setText(R.string.alert_current_location_item);

            final boolean isLocationPermissionGranted =
                    PermissionUtils.isLocationPermissionsGranted(textAlias.getContext());
            // Without location permission the origin line is hidden and the follow-me switch
            // appears in its place, since the two visibilities are opposite.
            textOrigin.setVisibility(isLocationPermissionGranted ? View.VISIBLE : View.GONE);

            WSILocation gpsLocation = mLocationsSettings.getGPSLocation();
            if (isLocationPermissionGranted) {
                if (gpsLocation != null) {
                    String shortDescription = gpsLocation.getShortDescription();

                    textOrigin.setText(shortDescription);
                }
            }

            switchFollowMe.setVisibility(isLocationPermissionGranted ? View.GONE : View.VISIBLE);

            // The alert checkbox needs both location permission and at least one supported push
            // alert type.
            final boolean isControlEnabled = isLocationPermissionGranted && mPushAlertsSettings.isAnyPushAlertsTypeSupported();
            switcherContainerAlertButton.setVisibility(isControlEnabled ? View.VISIBLE : View.GONE);

            // The old listener is removed before setChecked so that restoring state while binding
            // does not call onFollowMeClick.
            switchFollowMe.setOnCheckedChangeListener(null);
            switchFollowMe.setChecked(isLocationPermissionGranted);
            switchFollowMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only switching on reaches the controller; switching off does nothing.
                    if (isChecked) {
                        mManageLocationController.onFollowMeClick();
                    }
                }
            });
            if (isControlEnabled) {

                switcherAlertButton.setOnCheckedChangeListener(null);
                // Checked only when the GPS location is set as an alert and the controller reports
                // alerts on.
                switcherAlertButton.setChecked(
                        mLocationsSettings.isGPSLocationSetAsAlert() &&
                                mManageLocationController.isAlertsOn()
                );
                switcherAlertButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isLocationPermissionGranted) {
                            if (!mManageLocationController.onAlertLocationToggle(
                                    getAdapterPosition(),
                                    getItem(getAdapterPosition()),
                                    isChecked)) {
                                // When the controller refuses, the checkbox is set back to its
                                // previous state.
                                buttonView.setChecked(!isChecked);
                            }
                        } else {
                            switchFollowMe.performClick();
                        }
                    }
                });
                // Clicks on the wider container are passed on to the checkbox, so the whole area
                // toggles it.
                switcherContainerAlertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switcherAlertButton.performClick();
                    }
                });
            } else {
                // Without the alert control the description gets a left padding from the header
                // dimension instead.
                int leftPadding = this.getResources().getDimensionPixelSize(R.dimen.location_screen_header_padding_left);
                descItemGroup.setPadding(leftPadding, 0, 0, 0);
            }
        }
    }

    /**
     * Holds a location row whose click handlers read getAdapterPosition when clicked, so they stay
     * correct after drags and deletions.
     */
    public class ManageLocationHolder extends BaseLocationVH {
        SwipeLayout swipeLayout;
        LinearLayout swipeBtnConteiner;
        TextView textAlias;
        TextView textOriginal;
        FrameLayout switcherContainerAlertButton;
        AppCompatCheckBox switcherAlertButton;
        Button buttonDelete;
        Button buttonEdit;
        Button buttonSaveLocation;
        ImageView dragImage;
        ViewGroup descItemGroup;
        ImageView buttonReorder;

        ManageLocationHolder(View itemView) {
            super(itemView);
            initViews();
        }

        void initViews() {
            swipeLayout = Ui.viewById(this.itemView, R.id.swipelayout);
            textAlias = Ui.viewById(this.itemView, R.id.location_item_alias);
            textOriginal = Ui.viewById(this.itemView, R.id.location_item_original);
            switcherAlertButton = Ui.viewById(this.itemView, R.id.alert_switcher);
            switcherContainerAlertButton = Ui.viewById(this.itemView, R.id.alert_switcher_container);
            buttonDelete = Ui.viewById(this.itemView, R.id.location_screen_delete_location_btn);
            buttonEdit = Ui.viewById(this.itemView, R.id.location_screen_edit_location_btn);
            swipeBtnConteiner = Ui.viewById(this.itemView, R.id.location_screen_swipe_btn_conteiner);
            buttonSaveLocation = Ui.viewById(this.itemView, R.id.location_save_location_btn);
            buttonReorder = Ui.viewById(this.itemView, R.id.btn_reorder_handle);
            dragImage = Ui.viewById(this.itemView, R.id.btn_reorder_handle);
            descItemGroup = Ui.viewById(this.itemView, R.id.location_item_desc);

            // setImageAlpha takes 0 to 255, so this draws the reorder handle partly transparent.
            dragImage.setImageAlpha(124);

            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteLocationItem(getAdapterPosition());
                }
            });

            // One listener serves both the row body and the edit button, and each reports the
            // current position and its location.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    locationClickListener.onLocationClick(pos, getItem(pos));
                }
            };

            Ui.viewById(swipeLayout, R.id.item_view_container).setOnClickListener(listener);
            buttonEdit.setOnClickListener(listener);
            initSwipe();
            buttonSaveLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // Only the first save click on a position acts; the mark is set before
                    // onSaveClick so the rebind it triggers already sees the saved mark.
                    if (!isSavedPosition(pos)) {
                        putSavedPosition(pos);
                        onSaveClick(pos);
                    }
                }
            });
        }

        private void initSwipe() {
            // PullOut slides the button container in beside the content, and addDrag ties that
            // container to a swipe from the right edge.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeBtnConteiner);
        }

        private void setupAlertSwitcher(WSILocation location) {
            // INVISIBLE instead of GONE keeps the switcher's space so the row layout does not
            // shift for unsaved recent locations.
            if (isNotSavedLocation(location)) {
                switcherContainerAlertButton.setVisibility(View.INVISIBLE);
            } else {
                switcherContainerAlertButton.setVisibility(View.VISIBLE);
                switcherAlertButton.setChecked(isAlertLocation(location));
            }
        }

        @Override
        public void bindData(int position, WSILocation wsiLocation) {
            // alias must be non-null because it is compared with equals; the second line is hidden
            // when it matches the long description.
            final String alias = wsiLocation.getShortDescription();
            final String original = wsiLocation.getLongDescription(false);
            textAlias.setText(alias);
            textOriginal.setVisibility(alias.equals(original) ? View.GONE : View.VISIBLE);
            textOriginal.setText(original);

            final boolean isControlEnabled = mPushAlertsSettings.isAnyPushAlertsTypeSupported();

            switcherContainerAlertButton.setVisibility(isControlEnabled ? View.VISIBLE : View.GONE);
            // Cleared before setupAlertSwitcher calls setChecked, so a recycled holder does not
            // fire the listener it had for its previous row.
            switcherAlertButton.setOnCheckedChangeListener(null);
            if (isControlEnabled) {
                setupAlertSwitcher(wsiLocation);
                switcherAlertButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!mManageLocationController.onAlertLocationToggle(
                                getAdapterPosition(),
                                getItem(getAdapterPosition()),
                                isChecked)) {
                            // When the controller refuses the toggle, the checkbox is set back.
                            buttonView.setChecked(!isChecked);
                        }
                    }
                });
                switcherContainerAlertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switcherAlertButton.performClick();
                    }
                });
            } else {
                int leftPadding = this.getResources().getDimensionPixelSize(R.dimen.location_screen_header_padding_left);
                descItemGroup.setPadding(leftPadding, 0, 0, 0);
            }

            boolean isSavedPosition = isSavedPosition(position);
            // The save button stays visible after saving, shown as the saved label with no
            // background and a dimmer text colour.
            final boolean isLocationCanSave = isLocationCanSave(position, wsiLocation) || isSavedPosition;
            buttonSaveLocation.setVisibility(isLocationCanSave ? View.VISIBLE : View.GONE);
            buttonSaveLocation.setText(isSavedPosition ? R.string.locations_list_saved_location : R.string.locations_list_save_location);
            buttonSaveLocation.setBackground(isSavedPosition ? null : ContextCompat.getDrawable(getContext(), R.drawable.save_location_btn_selector));
            buttonSaveLocation.setTextColor(isSavedPosition ?
                    ContextCompat.getColor(getContext(), R.color.whiteA99) : ContextCompat.getColor(getContext(), R.color.white));

            // The reorder handle and the save button never show together: the handle appears only
            // when the save button is gone.
            buttonReorder.setVisibility(buttonSaveLocation.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }

        // 101 is the "not saved" recent location state
        private boolean isLocationCanSave(int position, WSILocation wsiLocation) {
            // True when the base class reports this position as checked, or when the location is
            // recent and in state 101.
            return isItemChecked(position) ||
                    wsiLocation.isRecentLocation() && wsiLocation.getRecentLocationState() == 101;
        }

        public ImageView getDragImage() {
            return dragImage;
        }
    }

    /**
     * The boolean results let the controller refuse an action: false from onAlertLocationToggle
     * sets the checkbox back, and false from onDeleteLocation keeps the row.
     */
    public interface ManageLocationController {
        boolean isAlertsOn();

        boolean onAlertLocationToggle(int position, WSILocation wsiLocation, boolean locationState);

        boolean onDeleteLocation(@NonNull WSILocation wsiLocation);

        void onOpenLocationMap(@NonNull WSILocation wsiLocation);

        void onFollowMeClick();
    }
}
