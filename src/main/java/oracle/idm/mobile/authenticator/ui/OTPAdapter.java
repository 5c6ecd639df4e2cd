/*
 * Binds user accounts to RecyclerView rows, in either a list or a grid; the constructor picks the
 * mode once from the "otpView" preference. The expanded account, the one whose code and validity
 * bar are shown, is kept in the activity preferences rather than in a field. getExpandedPosition
 * and saveExpandedPosition convert between that stored index and adapter positions. In the grid,
 * unless enrollment is "deeplink_only", adapter position 0 is the add-account tile, so positions
 * are shifted by one. Clicks go through AccountViewHolder.onClick, and drags arrive in onItemMove,
 * which swaps entries in the account list, writes new ordinals to the account database and moves
 * the expanded index along. OAM accounts that have a push endpoint but are not synced with the
 * server get a notification colour and are offered a sync dialog that leads to a password login.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import diff.AccountDiffCallback;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.OMAConstants.OtpViewType;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.OAMAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration.OAMSettingType;
import oracle.idm.mobile.authenticator.configuration.OAMOnlineConfiguration;
import oracle.idm.mobile.authenticator.db.AccountDb;
import app.localauth.AccountPrefs;
import touch.ItemMoveListener;

public class OTPAdapter extends SelectableAdapter<OTPAdapter.AccountViewHolder> implements ItemMoveListener {

    private static final String TAG = OTPAdapter.class.getSimpleName();
    /**
     * When this is null, AccountViewHolder.onClick skips all of its list and grid handling and
     * only notifies itemListener.
     */
    private final OTPFragment.OnListFragmentInteractionListener listener;
    Activity activity;
    /**
     * This is the list object handed to the constructor; setAccounts and onItemMove change it in
     * place instead of replacing it.
     */
    private List<UserAccount> accounts;
    /**
     * Kept in a field so the sync dialog's positive button can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * The display mode is fixed at construction; it is not the RecyclerView per-item view type.
     */
    private OtpViewType viewType;
    private AccountItemListener itemListener;
    /**
     * The holder last bound or clicked at the expanded position; updateProgress drives its
     * progress bar directly.
     */
    private AccountViewHolder selectedHolder;

    /**
     * Accounts whose sync dialog has already been opened from a click, so that path shows it once
     * per adapter instance; matching uses List.contains, so it depends on equals.
     */
    private List<UserAccount> shownSyncAccounts;

    public OTPAdapter(List<UserAccount> items, OTPFragment.OnListFragmentInteractionListener listener, Activity activity, AccountItemListener itemListener) {
        this.accounts = items;
        this.listener = listener;
        this.activity = activity;
        // Requires the activity to be an OMAActivity; a stored name that is not an OtpViewType
        // constant makes valueOf throw.
        viewType = OtpViewType.valueOf(((OMAActivity) activity).getPreferences().getString("otpView", OtpViewType.LIST.name()));
        this.itemListener = itemListener;
        shownSyncAccounts = new ArrayList<>();

    }

    /**
     * Shows or hides the code, separator, validity bar and refresh button together; the separator
     * is null-checked because findViewById gives null when the inflated layout lacks it.
     */
    private void setActionsVisibility(AccountViewHolder holder, int visibility) {
        holder.codeText.setVisibility(visibility);
        if (holder.separator != null) {
            holder.separator.setVisibility(visibility);

        }
        holder.progressBar.setVisibility(visibility);
        holder.refreshButton.setVisibility(visibility);
    }

    private void showSyncDialog(final UserAccount userAccount) {
        Log.v(TAG, "showNotificationSyncDialog" + userAccount.getName());
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Only OAM accounts go on from this button to the password login dialog.
        builder.setTitle(R.string.device_not_synced).setPositiveButton(R.string.sync, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (userAccount instanceof OAMAccount) {
                    showOamLogin(userAccount);
                    OTPAdapter.this.dialog.dismiss();
                }
            }
        }).setNegativeButton(R.string.cancel_action, null).setMessage(R.string.device_not_synced_message);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    private void showOamLogin(final UserAccount userAccount) {
        Log.v(TAG, "showOAMLogin" + userAccount.getName());
        final Dialog loginDialog = new Dialog(activity);
        loginDialog.setTitle(R.string.sync_device);
        // The dialog cannot be cancelled, so it closes only through its Cancel button or a Login
        // press with a non-empty password.
        loginDialog.setCancelable(false);
        loginDialog.setContentView(R.layout.dialog_oam_login);
        loginDialog.show();

        LinearLayout layout = (LinearLayout) loginDialog.findViewById(R.id.login_dialog_layout);
        TextView message = (TextView) loginDialog.findViewById(R.id.message);
        message.setText(activity.getString(R.string.failed_pn_register, userAccount.getName()));

        Button login = (Button) layout.findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String password = ((TextView) loginDialog.findViewById(R.id.oam_password)).getText().toString().trim();
                // An empty or all-whitespace password shows a toast and leaves the dialog open for
                // another try.
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(activity, R.string.enter_password, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    loginDialog.dismiss();
                }
                // Builds a configuration flagged as an update to the notification settings of an
                // existing account, copying the sender id, push endpoint, name and service name.
                // The OAMAccount cast holds because showSyncDialog calls this only for OAM
                // accounts.
                OAMConfiguration config = new OAMConfiguration();
                config.setSenderId(userAccount.getSenderId());
                config.setSettingType(OAMSettingType.NOTIFICATION);
                config.setPushPreferencesEndpoint(((OAMAccount) userAccount).getPushPreferencesEndpoint());

                config.setName(userAccount.getName());
                config.setServiceName(userAccount.getServiceName());
                config.setAccountUpdate(true);

                OAMOnlineConfiguration oamOnlineConfiguration = new OAMOnlineConfiguration(userAccount.getName(), password, config, null);
                // Push registration runs with the entered password; MFAUtility handles the
                // outcome.
                MFAUtility.registerPushNotifications(activity, config, config.getSenderId(), userAccount.getName(), password, oamOnlineConfiguration);

            }
        });

        Button cancel = (Button) layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
            }
        });

    }

    /**
     * Fills a holder from one account: text, logo, click handler, then the part specific to list
     * or grid. The sync colour is applied last, so it overrides any background set earlier. Used
     * both for full binds and for payload binds from refreshAccount.
     */
    private void bindAccount(final AccountViewHolder holder, final UserAccount account, final int position) {

        holder.account = account;
        holder.titleText.setText(account.getServiceName());
        holder.nameText.setText(account.getName());

        String iconPath = account.getIconName();
        // With no icon name, the logo is left as it is, so a recycled holder keeps its previous
        // image.
        if (null != iconPath) {
            ContextWrapper cw = new ContextWrapper(activity);
            File directory = cw.getDir("companyIcon", Context.MODE_PRIVATE);
            File logoPath = new File(directory, iconPath);
            Bitmap bitmap = null;
            // The app-private "companyIcon" directory is tried only for MFA accounts with a login
            // URL; an unreadable file leaves bitmap null and falls through to the resource lookup.
            if (account instanceof MFAAccount) {
                MFAAccount mfaAccount = (MFAAccount) account;
                if (mfaAccount.getLoginUrl() != null) {
                    try (FileInputStream in = new FileInputStream(logoPath)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                    }
                }
            }
            if (bitmap != null) {
                holder.logoImage.setImageBitmap(bitmap);
            } else {
                // The icon name is looked up as a drawable resource. If loading it throws, the id
                // is swapped for the default icon named by OMAConstants.iconKey, and the last call
                // below loads that one.
                int id = activity.getResources().getIdentifier(iconPath, "drawable", activity.getPackageName());
                // fall back to the default icon if the drawable can't be loaded
                try {
                    holder.logoImage.setImageDrawable(ContextCompat.getDrawable(activity, id));
                } catch (Exception e) {
                    id = activity.getResources().getIdentifier(OMAConstants.iconKey, "drawable", activity.getPackageName());
                }

                holder.logoImage.setImageDrawable(ContextCompat.getDrawable(activity, id));

            }
        }

        // Replaces the listener set in the holder's constructor: it runs the holder's own onClick
        // and then tells the fragment listener which account was chosen.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.onClick(v);
                if (null != listener) {
                    listener.onAccountSelected(holder.account);
                }
            }
        });
        if (viewType == OtpViewType.LIST) {

            holder.codeText.setText(account.getOtp());
            // The content description comes from MFAUtility.formatOtpDigits so screen readers can
            // read the code aloud.
            holder.codeText.setContentDescription(MFAUtility.formatOtpDigits(account.getOtp()));
            holder.codeText.requestLayout();

            // The account's validity is cast to int and becomes the maximum of the progress bar.
            holder.progressBar.setMaxTime((int) account.getOtpValidity());

            /*
             * SYNC CHECK
             */
            if (position == getExpandedPosition() && accounts.get(position).getKey() != null) {
                setActionsVisibility(holder, View.VISIBLE);
            } else {
                setActionsVisibility(holder, View.GONE);
            }
            // The single selection kept by SelectableAdapter tints the row.
            if (isSelected(position)) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.accountClick));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.accountNormal));
            }

            holder.refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddAccountDialog();
                }
            });
        } else if (viewType == OtpViewType.GRID) {

            // Unless enrollment is "deeplink_only", position 0 is the add tile. It shows the add
            // form instead of the grid actions, and getMovementFlags stops it from being dragged.
            if (position == 0 && !AccountPrefs.getEnrollmentType().equals("deeplink_only")) {
                holder.expandedActions.setVisibility(View.VISIBLE);
                holder.gridActions.setVisibility(View.GONE);
            } else {
                holder.expandedActions.setVisibility(View.GONE);
                holder.gridActions.setVisibility(View.VISIBLE);
            }
            // The expanded grid cell gets the selection colour; all other cells get the normal
            // grid background back.
            if (getExpandedPosition() == position) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSelection));
            } else {
                holder.itemView.setBackground(ContextCompat.getDrawable(activity, R.drawable.bk_grid_item));
            }
        }

        // Apply notification sync color
        if (account instanceof OAMAccount) {
            OAMAccount oamAccount = (OAMAccount) account;
            // An OAM account with a push endpoint that is not synced with the server gets the
            // notification colour, which overrides the selection or normal background; in the
            // grid, the actions strip is coloured too.
            if (oamAccount.getPushPreferencesEndpoint() != null && !account.isSyncedWithServer()) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorNotification));

                if (viewType == OtpViewType.GRID) {
                    holder.gridActions.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorNotification));
                }
            }
        }

    }

    /**
     * Copies the OTP at the given position to the clipboard and confirms it with a short snackbar
     * on the activity's content view.
     */
    public void copyCode(int adapterPosition) {
        String otp = accounts.get(adapterPosition).getOtp();
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(activity.getResources().getString(R.string.otp_clipboard_label), otp);
        manager.setPrimaryClip(clipData);

        Snackbar bar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getResources().getString(R.string.otp_copied_to_clipboard), Snackbar.LENGTH_SHORT);
        bar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
        // The content description is set once the snackbar is shown, so accessibility services can
        // read the confirmation.
        bar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                sb.getView().setContentDescription(activity.getResources().getString(R.string.otp_copied_to_clipboard));
            }
        });
        bar.show();
    }

    public UserAccount getAccount(int position) {
        return accounts.get(position);
    }

    /**
     * Returns null when the list is null or empty, or when the stored position is outside it, for
     * example a stored 5 when only 3 accounts remain.
     */
    public UserAccount getExpandedAccount() {

        if (accounts == null || accounts.size() == 0) {
            return null;
        }
        int position = getExpandedPosition();
        if (position >= accounts.size() || position < 0) {
            Log.e(TAG, "Expanded position: " + position + " is out of range ");
            return null;
        }

        return accounts.get(position);
    }

    /**
     * The stored index defaults to 0. In the grid with the add tile, the stored value counts
     * accounts only, so 1 is added: a stored 2 becomes adapter position 3.
     */
    public int getExpandedPosition() {
        int expandedPosition = ((OMAActivity) activity).getPreferences().getInt("EXPANDED_ACCOUNT_POSITION", 0);
        if (viewType == OtpViewType.GRID && (!AccountPrefs.getEnrollmentType().equals("deeplink_only"))) {
            expandedPosition++;
        }
        return expandedPosition;
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        // The holder at the expanded position is remembered so updateProgress can reach its
        // progress bar.
        if (position == getExpandedPosition()) {
            selectedHolder = holder;
        }
        final UserAccount entity = accounts.get(position);
        bindAccount(holder, entity, position);

    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position, final List<Object> payloads) {
        // With no payload, super falls back to the two-argument bind. A UserAccount payload, as
        // sent by refreshAccount, rebinds with that object instead of the list entry. Any other
        // payload is ignored.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else if (payloads.get(0) instanceof UserAccount) {
            bindAccount(holder, (UserAccount) payloads.get(0), position);
        }

    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.v(TAG, "onCreateViewHolder");
        View view = null;
        // The layout follows the adapter's display mode, not the viewType argument, so every row
        // in one mode uses the same layout.
        if (this.viewType == OtpViewType.LIST) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_otp_item, parent, false);
        } else if (this.viewType == OtpViewType.GRID) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        }
        return new AccountViewHolder(view, itemListener);
    }

    public void setAccounts(List<UserAccount> newAccounts) {
        // The diff is computed before the list is cleared, while it still holds the old contents.
        // Once the list is refilled in place, the result sends the exact insert, remove and change
        // notifications.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new AccountDiffCallback(newAccounts, accounts));
        accounts.clear();
        accounts.addAll(newAccounts);
        result.dispatchUpdatesTo(this);

    }

    public void refreshAccount(final UserAccount entity) {
        // The account travels as a payload, so only the expanded row is rebound, through the
        // payload branch of onBindViewHolder.
        notifyItemChanged(getExpandedPosition(), entity);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items move.
        return position;
    }

    /**
     * This is the inverse of getExpandedPosition: grid position 3 with the add tile is stored as
     * 2. apply updates the in-memory preferences at once, so the next read already sees the new
     * value.
     */
    public void saveExpandedPosition(int position) {
        if (viewType == OtpViewType.GRID && (!AccountPrefs.getEnrollmentType().equals("deeplink_only"))) {
            position--;
        }
        ((OMAActivity) activity).getPreferences().edit().putInt("EXPANDED_ACCOUNT_POSITION", position).apply();
    }

    /**
     * headerId is stored as the account's current validity and also feeds the progress value. Only
     * list mode, with a remembered expanded holder, updates a bar.
     */
    public void updateProgress(UserAccount account, long headerId) {
        if (account != null) {
            account.setCurrentOtpValidity(headerId);

            if (viewType == OtpViewType.LIST && selectedHolder != null) {
                ValidityProgressBar progressBar = (ValidityProgressBar) selectedHolder.progressBar.findViewById(R.id.progress_bar_inner);

                // The account's validity is multiplied by 1000 before MFAUtility.computePercentage
                // relates headerId to it.
                int progress = MFAUtility.computePercentage(headerId, account.getOtpValidity() * 1000);
                progressBar.setProgress(progress);
                progressBar.setContentDescription(MFAUtility.getExpiryMessage(activity, headerId));
                // Rebinds the expanded row after the bar has been updated.
                notifyItemChanged(getExpandedPosition());
            }
        }
    }

    public void openAddAccountDialog() {
        ((BaseActivity)activity).showInfoDialog(R.string.no_account, R.string.no_account_message, R.string.ok_action);

    }


    @Override
    public int getItemCount() {
        if (accounts != null) {
            return accounts.size();
        }
        return 0;
    }

    /**
     * Moves an item through a series of neighbour swaps, so each step can be animated and saved.
     * For example, moving from 1 to 3 swaps 1 with 2 and then 2 with 3, so the dragged account
     * ends at 3 and the two accounts it passed each move up by one.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // itemListener is told first, even about grid moves that the check below then ignores.
        itemListener.onItemMove(fromPosition, toPosition);
        // In the grid, nothing moves to or from the first position
        if (viewType == OtpViewType.GRID && (toPosition == 0 || fromPosition == 0)) {
            return true;
        }

        // Read once before the list changes, so the comparisons below use the expanded index as it
        // was before the drag.
        int expandedPosition = getExpandedPosition();

        UserAccount fromAccount, toAccount;
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {

                fromAccount = accounts.get(i);
                toAccount = accounts.get(i + 1);
                // Removing i+1 and inserting that account at i swaps the two neighbours, which
                // moves the dragged account forward to i+1.
                accounts.remove(i + 1);
                accounts.add(i, toAccount);
                notifyItemMoved(i + 1, i);
                // Both accounts of each swap get new ordinals in the database, so the stored order
                // follows the list order.
                accountDb.updateOrdinalPosition(fromAccount.getName(), fromAccount.getServiceName(), i + 1);
                accountDb.updateOrdinalPosition(toAccount.getName(), toAccount.getServiceName(), i);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                fromAccount = accounts.get(i);
                toAccount = accounts.get(i - 1);
                // The same swap, downwards: removing i-1 shifts the account at i down into i-1,
                // and the former i-1 account goes back in at i.
                accounts.remove(i - 1);
                accounts.add(i, toAccount);
                notifyItemMoved(i - 1, i);
                accountDb.updateOrdinalPosition(fromAccount.getName(), fromAccount.getServiceName(), i - 1);
                accountDb.updateOrdinalPosition(toAccount.getName(), toAccount.getServiceName(), i);

            }

        }

        // In the list, a dragged expanded item takes the expanded index to toPosition. Otherwise
        // the index moves one step against the drag only when the drop lands on it: with expanded
        // at 3, a drag from 1 to 3 stores 2.
        if (viewType == OtpViewType.LIST) {
            if (fromPosition != getExpandedPosition()) {
                if (expandedPosition == toPosition) {
                    if (fromPosition < toPosition) {
                        saveExpandedPosition(expandedPosition - 1);
                    } else {
                        saveExpandedPosition(expandedPosition + 1);
                    }
                }
            } else {
                saveExpandedPosition(toPosition);
            }
        } else {
            if (fromPosition != getExpandedPosition()) {
                // In the grid, the expanded index moves by one whenever it lies in the range the
                // drag crossed, from fromPosition (exclusive) to toPosition (inclusive). For
                // example, with expanded at 2, a drag from 4 to 1 makes it 3.
                if ((fromPosition < expandedPosition && expandedPosition <= toPosition) || (fromPosition > expandedPosition && expandedPosition >= toPosition)) {

                    if (fromPosition < toPosition) {
                        saveExpandedPosition(expandedPosition - 1);
                    } else {
                        saveExpandedPosition(expandedPosition + 1);
                    }
                }
            } else {
                saveExpandedPosition(toPosition);
            }
        }
        // Rebinds the row that is now expanded so its actions and highlight match the saved index.
        notifyItemChanged(getExpandedPosition());
        return true;

    }

    /**
     * Holds the views of one row, looked up by id in whichever layout was inflated. bindAccount
     * uses the list-only and grid-only fields only in the matching mode.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView titleText;
        private final TextView nameText;
        private final ImageView logoImage;
        private final TextView codeText;
        private final View separator;
        private final ValidityProgressBar progressBar;
        private final ImageView refreshButton;
        public LinearLayout expandedActions;
        private final View itemView;
        private UserAccount account;
        private LinearLayout gridActions;
        private ImageView unusedIcon;
        private TextView unusedText;
        private AccountItemListener itemListener;

        public AccountViewHolder(final View view, AccountItemListener itemListener) {
            super(view);
            this.itemView = view;
            titleText = (TextView) view.findViewById(R.id.title);
            nameText = (TextView) view.findViewById(R.id.name);
            logoImage = (ImageView) view.findViewById(R.id.logo);
            codeText = (TextView) view.findViewById(R.id.new_code);
            separator = view.findViewById(R.id.separator);
            progressBar = (ValidityProgressBar) view.findViewById(R.id.progress_bar_inner);
            refreshButton = (ImageView) view.findViewById(R.id.btn_refresh);

            // bindAccount later replaces this click listener with one that calls onClick and then
            // also notifies the fragment listener.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            this.itemListener = itemListener;

            // In the grid, the add form is visible only on the add tile, and getMovementFlags
            // reads that visibility to lock the tile in place.
            expandedActions = (LinearLayout) view.findViewById(R.id.addform);
            gridActions = (LinearLayout) view.findViewById(R.id.grid_section);

            unusedIcon = (ImageView) view.findViewById(R.id.addDefault);
            unusedText = (TextView) view.findViewById(R.id.or_text);
        }

        /**
         * In the list, a click copies a visible code, offers sync for an account without a key, or
         * otherwise expands the row. In the grid, the add tile starts enrollment, and any other
         * cell is selected. itemListener is notified except after the early returns.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (viewType == OtpViewType.LIST) {
                    // Only the expanded row shows its code, so clicking it copies the code instead
                    // of expanding it again.
                    if (codeText.getVisibility() == View.VISIBLE) {
                        copyCode(getAdapterPosition());

                    } else {
                        final UserAccount userAccount = accounts.get(getAdapterPosition());
                        // An account without a key cannot be expanded. Only an unsynced OAM
                        // account with a push endpoint gets the sync dialog, and on this path it
                        // appears on every click.
                        if (accounts.get(getAdapterPosition()).getKey() == null) {
                       /*
                        * SYNC CHECK
                        */
                            if (userAccount instanceof OAMAccount) {
                                OAMAccount oamAccount = (OAMAccount) userAccount;
                                if (oamAccount.getPushPreferencesEndpoint() != null && !userAccount.isSyncedWithServer()) {
                                    //show sync dialog
                                    showSyncDialog(userAccount);
                                }
                            }

                            return;
                        }
                        // The old position is read before the new one is saved, so both rows are
                        // rebound: the old one collapses and this one expands.
                        int expandedPos = getExpandedPosition();
                        saveExpandedPosition(getAdapterPosition());

                        setActionsVisibility(this, View.VISIBLE);
                        notifyItemChanged(expandedPos);
                        notifyItemChanged(getExpandedPosition());
                        itemView.requestFocus();
                        itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                        selectedHolder = this;
                        if (userAccount instanceof OAMAccount) {
                            OAMAccount oamAccount = (OAMAccount) userAccount;
                            if (oamAccount.getPushPreferencesEndpoint() != null && !userAccount.isSyncedWithServer()) {
                                // On this path the sync dialog appears only the first time each
                                // account is expanded.
                                if (!shownSyncAccounts.contains(userAccount)) {
                                    showSyncDialog(userAccount);
                                    shownSyncAccounts.add(userAccount);
                                }

                            }
                        }
                    }

                } else if (viewType == OtpViewType.GRID) {
                    if (getAdapterPosition() == 0 && (!AccountPrefs.getEnrollmentType().equals("deeplink_only"))) {
                        Intent intent = null;
                        // "manual" enrollment opens icon selection; any other type that is not
                        // "deeplink_only" opens the QR scanner.
                        if (AccountPrefs.getEnrollmentType().equals("manual")) {
                            intent = new Intent(activity, SelectAccountIconActivity.class);
                        } else {
                            intent = new Intent(activity, QRCaptureActivity.class);
                        }

                        activity.startActivity(intent);
                        return;
                    }

                    int expandedPos = getExpandedPosition();
                    saveExpandedPosition(getAdapterPosition());

                    itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSelection));

                    // The previously expanded cell is rebound to drop its highlight, and this cell
                    // is rebound as the new selection.
                    notifyItemChanged(expandedPos);
                    notifyItemChanged(getAdapterPosition());
                    gridActions.requestFocus();
                    gridActions.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

                    final UserAccount userAccount = accounts.get(getAdapterPosition());
                    // Apply notification sync color
                    if (userAccount instanceof OAMAccount) {
                        OAMAccount oamAccount = (OAMAccount) userAccount;
                        if (oamAccount.getPushPreferencesEndpoint() != null && !userAccount.isSyncedWithServer()) {
                            if (!shownSyncAccounts.contains(userAccount)) {
                                showSyncDialog(userAccount);
                                shownSyncAccounts.add(userAccount);
                            }

                        }
                    }

                }

            }
            // Reached after every click except the early returns, including when the fragment
            // listener is null.
            if (itemListener != null) {
                itemListener.onItemClick(getAdapterPosition());
            }

        }


        @Override
        public boolean onLongClick(View view) {
            // Long clicks are left to itemListener; without one, false is returned and the long
            // click is not consumed.
            if (itemListener != null) {
                return itemListener.onItemLongClick(getAdapterPosition());
            }
            return false;
        }

    }

}
