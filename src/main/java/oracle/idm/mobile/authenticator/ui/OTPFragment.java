/*
 * Shows the user's OTP accounts as a list or as a grid with a detail panel, keeps each code and
 * its countdown current, and handles editing, deleting and notification pulls. onCreate loads the
 * accounts from AccountDb. In grid mode it also puts a placeholder "add account" entry at index 0
 * unless enrollment is "deeplink_only". onCreateView hands that same list to OTPAdapter, so
 * positions index both the fragment and the adapter, wires the detail panel and starts a
 * ValidityTask for the expanded account; when the code expires, refreshOtp generates a new one.
 * Local broadcasts reload the list through RefreshAccountsTask, and swipe-to-refresh starts a
 * PullNotificationManager pull whose callbacks come back to this fragment.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.localauth.AccountPrefs;
import app.otp.Base32Decoder;
import app.otp.OtpGenerator;
import callback.TaskCallback;
import app.validity.ValidityCallback;
import app.validity.ValidityTask;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.AccountDeletionTask;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.authenticator.notification.PullNotificationManager;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.crypto.CryptoException;

/**
 * A fragment representing a list of OTPs.
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener} interface.
 */
public class OTPFragment extends Fragment implements AccountItemListener, SwipeRefreshLayout.OnRefreshListener,
        TaskCallback<Void, Map<String, Object>> {

    private static final String LOG_TAG = OTPFragment.class.getSimpleName();
    /**
     * Application context taken in the constructor; registering and unregistering with
     * LocalBroadcastManager both use it, so the pair matches even if the host activity changes.
     */
    private Context appContext;
    /**
     * Created in onCreateView, or earlier by refreshOtp if that runs first; it holds the selected
     * and expanded positions that most methods here read.
     */
    private OTPAdapter accountAdapter;
    /**
     * At most one countdown runs, because startValidityRefresh stops the previous task before
     * creating a new one.
     */
    private ValidityTask validityTask;
    private ActionBar actionBar;
    /**
     * Non-null while a reload is in flight. refreshAccountList uses it as a guard, and the
     * completion callback or the broadcast receiver clears it.
     */
    private RefreshAccountsTask refreshTask;

    /**
     * Kept so that refreshOtp can attach a lazily created adapter once the view exists.
     */
    private RecyclerView recyclerView;

    // current view (grid/list)
    private static OMAConstants.OtpViewType viewType = OMAConstants.OtpViewType.LIST;
    /**
     * Grid detail panel views, looked up in onCreateView; they stay null when onCreateView returns
     * the empty state.
     */
    private TextView otpView;
    private TextView nameView;
    private TextView issuerView;
    private ImageView iconView;
    private ValidityProgressBar validityBar;
    private LinearLayout container;
    /**
     * Bound to the add-account button in onCreateView; a click opens the add-account dialog
     * through the adapter.
     */
    private ImageView refreshButton;
    private ImageView copyButton;
    // used by the swipe down to refresh functionality
    private SwipeRefreshLayout listRefreshLayout;
    /**
     * Both swipe layouts exist in each mode; onTaskComplete stops whichever one is currently
     * spinning.
     */
    private SwipeRefreshLayout gridRefreshLayout;



    /**
     * The host activity, cast in onAttach; it is passed to each OTPAdapter and cleared in
     * onDestroyView.
     */
    private OnListFragmentInteractionListener listener;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null while the contextual action bar is open; onDestroyActionMode resets it so the next
     * long press can start a new one.
     */
    private ActionMode actionMode;
    /**
     * The same list instance goes to OTPAdapter, so removing an item here shifts the adapter's
     * positions too. In grid mode, index 0 may be the placeholder entry.
     */
    private List<UserAccount> accounts;



    /**
     * Set when a pull starts. The first pull result that carries a notification clears it, so the
     * details screen opens at most once per pull.
     */
    boolean pendingNotificationShow = false;
    // update the notification badge when received an action broadcast message
    private NotificationCountReceiver notificationCountReceiver = new NotificationCountReceiver();

    // listener for the keys-synced and registration-token-changed broadcast messages
    private BroadcastReceiver accountRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are compared ignoring case; any other action is ignored.
            if ("oracle.idm.mobile.authenticator.ACTION_KEYS_SYNCED".equalsIgnoreCase(intent.getAction())
                    || "oracle.idm.mobile.authenticator.notification.ACTION_REGISTRATION_TOKEN_CHANGED"
                    .equalsIgnoreCase(intent.getAction())) {
                Log.d(LOG_TAG, "onReceive : received accountRefresh broadcast");
                // Cancels unless the task is still pending and already cancelled. A task cancelled
                // this way never reaches onPostExecute, so its callback would never clear the
                // field; clearing it here lets refreshAccountList start a fresh load.
                if (refreshTask != null &&
                        (AsyncTask.Status.PENDING != refreshTask.getStatus() || !refreshTask.isCancelled())) {
                    /*
                    cancel the refresh task if the task is currently running
                     */
                    refreshTask.cancel(true);
                    refreshTask = null;
                }
                OTPFragment.this.refreshAccountList();
            }
        }
    };


    public OTPFragment() {
        // Uses the application singleton, so the context exists before onAttach runs.
        appContext = OMAApplication.getInstance().getApplicationContext();
    }

    /**
     * Reloads the account list from the database in the background.
     */
    private void refreshAccountList() {
        System.out.println("mAccRefreshTaskmAccRefreshTaskmAccRefreshTaskmAccRefreshTask");
        // Only one reload runs at a time; a second request while one is in flight is logged and
        // dropped, not queued.
        if (refreshTask != null) {
            Log.d(LOG_TAG, "Account refresh already in progress");
        } else {
            refreshTask = new RefreshAccountsTask(new TaskCallback<List<UserAccount>, Exception>() {
                @Override
                public void onTaskStarted() {
                    Log.d(LOG_TAG, "refreshing accountList started");
                }

                @Override
                public void onTaskComplete(List<UserAccount> result, Exception e) {
                    Log.d(LOG_TAG, "accountlist refresh completed");

                    // The database read runs on a pool thread, and the fragment may have been
                    // detached meanwhile; the result is then discarded.
                    if (getActivity() == null || !OTPFragment.this.isAdded()) {
                        return;
                    }

                    // we may receive an exception here, while refreshing the accounts list  from the secure stores.
                    // we ignore this error and do not refresh the Account list.

                    if (e == null && accountAdapter != null) {
                        // The new list is applied only when the read succeeded and an adapter
                        // exists. The countdown below restarts either way, so ticking resumes for
                        // whichever account is now expanded.
                        accountAdapter.setAccounts(result);
                    }
                    startValidityRefresh();
                    // Cleared last, after the UI work, so the guard in refreshAccountList stays
                    // closed until this result has been applied.
                    refreshTask = null;
                }

                @Override
                public void onTaskResult(Exception e) {

                }
            });
            // THREAD_POOL_EXECUTOR lets the read run alongside other AsyncTasks instead of waiting
            // behind them on the default serial executor.
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Removes the account from the shared list first, so adapter positions shift at once, then
     * removes it from storage and repairs the expanded position.
     */
    private void removeAccount(int position) {
        UserAccount account = accounts.get(position);
        accounts.remove(position);
        AccountDb db = OMAApplication.getInstance().getAccountDatabase();

        // Server-registered MFA accounts (those with a device id and a login URL) are only marked
        // deleted locally, and AccountDeletionTask handles the server side.
        if (account instanceof MFAAccount && ((MFAAccount) account).getDeviceId() != null && account.getLoginUrl() != null) {
            MFAAccount mfaAccount = (MFAAccount) account;
            db.markDeleted(mfaAccount.getName(), mfaAccount.getServiceName());
            AccountDeletionTask accountDeletionTask = new AccountDeletionTask(mfaAccount.getName(),
                    mfaAccount.getServiceName(), mfaAccount.getDeviceId(), mfaAccount.getIssuer(),
                    mfaAccount.getRequestSigningAlgorithm(), mfaAccount.getLoginUrl(), null, false);
            accountDeletionTask.execute();
            // The merged policy is discarded and the effective policy requested again now that
            // this account's policy no longer applies.
            PolicyManager policyManager = PolicyManager.getInstance();
            policyManager.deleteMergedPolicy();
            policyManager.getEffectivePolicy();

        } else {
            // Accounts without server registration are deleted from the database directly.
            db.deleteAccount(account.getName(), account.getServiceName());

        }


        // keep the expanded position pointing at the same account after the removal
        if (!shouldShowEmptyState()) {
            // When the expanded account itself is removed, the first real account becomes
            // expanded: index 1 in grid mode, where index 0 is the placeholder, otherwise index 0.
            if (position == accountAdapter.getExpandedPosition()) {
                if (viewType == OMAConstants.OtpViewType.GRID && !AccountPrefs.getEnrollmentType().equals("deeplink_only")) {
                    accountAdapter.saveExpandedPosition(1);
                } else {
                    accountAdapter.saveExpandedPosition(0);
                }
            } else if (position < accountAdapter.getExpandedPosition()) {
                // An earlier removal shifts the expanded account down one slot. For example, with
                // the expanded position at 3 and position 1 removed, it becomes 2, which is still
                // the same account.
                accountAdapter.saveExpandedPosition(accountAdapter.getExpandedPosition() - 1);
            }
            // Fills the detail panel and generates the code for the account that is now expanded,
            // then redraws and resizes.
            updateAccountDescription(accountAdapter.getExpandedPosition());
            refreshOtp(accountAdapter.getExpandedAccount());
            accountAdapter.notifyDataSetChanged();
            adjustLayoutSizes();
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getResources().getString(R.string.oma_accunt_removed_message), Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oma_4A4A4A_color));
            snackbar.show();
        } else {
            // Nothing real is left, so the activity switches to its empty state instead of showing
            // the snackbar.
            accountAdapter.notifyDataSetChanged();
            ((OMAActivity) getActivity()).setEmptyStateVisible(true);
        }
    }

    private void editAccount() {
        UserAccount account;
        // List mode edits the long-pressed (selected) row; grid mode edits the account expanded in
        // the detail panel.
        if (viewType == OMAConstants.OtpViewType.LIST) {
            account = accounts.get(accountAdapter.getSelectedPosition());
        } else {
            account = accounts.get(accountAdapter.getExpandedPosition());
        }
        // Guards against a null entry in the list; an out-of-range position is not caught here.
        if (account == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), AddAccountActivity.class);
        intent.putExtra("AccountName", account.getName());
        intent.putExtra("CompanyName", account.getServiceName());
        intent.putExtra("IssuerName", account.getIssuer());
        intent.putExtra("secret_key", account.getKey());
        intent.putExtra("companyIconName", account.getIconName());
        intent.putExtra("editMode", true);
        intent.putExtra(OMAConstants.accountKey, account);

        // onActivityResult matches this request code and reloads the list when the editor returns
        // RESULT_OK.
        startActivityForResult(intent, 2001);
    }

    private void adjustLayoutSizes() {
        // Posted to the container so the sizes are computed after the view is attached; the
        // runnable does nothing if the activity is already gone.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point displayS = new Point();
                    display.getSize(displayS);
                    int displayWidth = displayS.x;
                    int displayHeight = displayS.y;
                    int edgeMargin = getResources().getDimensionPixelSize(R.dimen.oma_card_edge_margin);

                    // in portrait mode we have 4 cells in width, and the margins
                    int cellHeight = (displayWidth - (edgeMargin * 8)) / 4;
                    int contentHeight = 0;

                    // system status bar height
                    int statusBarHeight = 0;
                    // Status bar height from the system dimension resource; it stays 0 when the
                    // identifier is not found.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }

                    // Before the first layout pass the action bar can report 0, so the theme's
                    // actionBarSize attribute is used as a fallback.
                    int actionBarHeight = actionBar.getHeight();
                    if (actionBarHeight == 0) {
                        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                                new int[]{android.R.attr.actionBarSize});
                        actionBarHeight = (int) styledAttributes.getDimension(0, 0);
                        styledAttributes.recycle();
                    }


                    int visibleHeight = displayHeight - statusBarHeight - actionBarHeight;

                    if (accounts != null) {
                        // Up to four entries (placeholder included) fill one grid row, so one row
                        // of cells is reserved; otherwise two rows are. For example, a visible
                        // height of 1680, a cell of 254 and a margin of 8 give 1680-254-16=1410
                        // for one row, or 1680-508-32=1140 for two rows.
                        if (accounts.size() <= 4) {
                            contentHeight = visibleHeight - cellHeight - (edgeMargin * 2);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, contentHeight);
                            container.setLayoutParams(layoutParams);
                        } else if (accounts.size() <= 4) {
                        } else {
                            contentHeight = visibleHeight - (cellHeight * 2) - (edgeMargin * 4);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, contentHeight);
                            container.setLayoutParams(layoutParams);
                        }

                        container.setGravity(Gravity.CENTER);
                        container.requestLayout();


                        // Child sizes are integer fractions of the panel height. With 1410, the
                        // icon gets 282 px, the validity ring 235 px and the OTP text 156 px.
                        iconView.getLayoutParams().height = contentHeight / 5;
                        validityBar.getLayoutParams().height = contentHeight / 6;
                        validityBar.getLayoutParams().width = contentHeight / 6;

                        refreshButton.getLayoutParams().height = contentHeight / 20;
                        copyButton.getLayoutParams().height = contentHeight / 14;

                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentHeight / 18);
                        issuerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentHeight / 16);
                        otpView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentHeight / 9);

                        iconView.requestLayout();
                        validityBar.requestLayout();
                        refreshButton.requestLayout();
                        copyButton.requestLayout();

                        nameView.requestLayout();
                        issuerView.requestLayout();
                        otpView.requestLayout();
                    }
                }
            }
        });
    }

    private boolean shouldShowEmptyState() {
        // Because && binds tighter than ||, the grid test is one unit: in grid mode, outside
        // deeplink_only enrollment, a size of 1 means only the placeholder is present.
        return (accounts == null || accounts.size() == 0 || viewType.equals(OMAConstants.OtpViewType.GRID)
                && !AccountPrefs.getEnrollmentType().equals("deeplink_only") && accounts.size() == 1);
    }

    public static Fragment newInstance(OMAConstants.OtpViewType otpViewType) {
        // The view type travels as a serializable argument that onCreate reads back.
        Fragment fragment = new OTPFragment();
        Bundle args = new Bundle();
        args.putSerializable("OtpViewType", otpViewType);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateAccountDescription(int position) {
        // Only grid mode has a detail panel; in list mode the adapter's rows show everything.
        if (viewType == OMAConstants.OtpViewType.LIST) return;
        Log.v(LOG_TAG, "setAccountDescription pos " + position);
        UserAccount account = accounts.get(position);



        /*
        set the title
         */
        nameView.setText(account.getName());
        issuerView.setText(account.getServiceName());

        /*
            set the Icon
         */

        String iconName = account.getIconName();
        // First looks for a file of that name in the app-private "companyIcon" directory, then for
        // a drawable with the same name. A missing file throws FileNotFoundException, an
        // IOException, which leaves the bitmap null and leads to the drawable lookup.
        if (iconName != null) {
            int resId;
            ContextWrapper contextWrapper = new ContextWrapper(getActivity());
            File directory = contextWrapper.getDir("companyIcon", Context.MODE_PRIVATE);
            File file = new File(directory, iconName);
            Bitmap b = null;
            try (FileInputStream in = new FileInputStream(file)) {
                b = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
            }
            if (b != null) {
                iconView.setImageBitmap(b);
            } else {
                try {
                    // getIdentifier returns 0 for an unknown name, and loading resource 0 throws,
                    // which lands in the catch and selects the default company icon.
                    resId = getActivity().getResources().getIdentifier(iconName, "drawable",
                            getActivity().getPackageName());
                    iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), resId));
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage(), e);
                    resId = R.drawable.icon_default_company_grey;
                }
                iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), resId));
            }
        }

        // Accounts without a key have no code to show, so the code, countdown, add and copy
        // controls are hidden.
        if (accounts.get(position).getKey() == null) {
            otpView.setVisibility(View.GONE);
            validityBar.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        } else {
            otpView.setVisibility(View.VISIBLE);
            validityBar.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);

            otpView.setText(account.getOtp());
            otpView.setContentDescription(MFAUtility.formatOtpDigits(account.getOtp()));
            // The ring's maximum is the account's validity period; updateValidity later sets
            // progress against it.
            validityBar.setMaxTime((int) account.getOtpValidity());
        }
    }

    // update the validity progress of the grid view. Called periodically by the validity task.
    private void updateValidity(UserAccount account, long remainingTime) {
        // Records the remaining time on the account, then redraws the grid ring. The validity
        // period is multiplied by 1000 to match the unit of remainingTime before the percentage is
        // computed.
        if (account != null) {
            account.setCurrentOtpValidity(remainingTime);

            if (validityBar != null) {
                ValidityProgressBar view = (ValidityProgressBar) validityBar.findViewById(R.id.validity_bar);
                int val = MFAUtility.computePercentage(remainingTime, account.getOtpValidity() * 1000);
                view.setProgress(val);
                view.setContentDescription(MFAUtility.getExpiryMessage(getActivity(), remainingTime));
            }
        }
    }

    private void showDeleteDialog(final int position) {

        // The dialog needs the activity, so nothing is shown once the fragment is detached.
        if (!isAdded()) {
            Log.w(LOG_TAG, "fragment is detached. unable to display dialog");
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCanceledOnTouchOutside(false);
        View dialogLayout = View.inflate(getActivity(), R.layout.confirm_account_delete_dialog, null);
        dialog.setView(dialogLayout);
        Button deleteBtn = (Button) dialogLayout.findViewById(R.id.button_remove);
        deleteBtn.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                // Uses the position captured when the dialog opened, so the list must not change
                // while the dialog is showing.
                removeAccount(position);
                dialog.dismiss();
            }
        });

        Button editBtn = (Button) dialogLayout.findViewById(R.id.button_cancel);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void startValidityRefresh() {
        // Any previous countdown is stopped first, so ticks for an old account cannot overwrite
        // the display.
        cancelValidityRefresh();
        if (accountAdapter != null) {
            final UserAccount account = accountAdapter.getExpandedAccount();

            if (account != null) {
                Log.d(LOG_TAG, "startRefreshTask : account = " + account.getName());
                // The countdown lasts the account's validity period; ticks go to the adapter row
                // in list mode, or to the detail ring in grid mode.
                validityTask = new ValidityTask(account.getOtpValidity());
                validityTask.setCallback(new ValidityCallback() {

                    @Override
                    public void onTick(long remaining) {
                        if (getActivity().isFinishing()) {
                            return;
                        }


                        if (viewType == OMAConstants.OtpViewType.LIST) {
                            accountAdapter.updateProgress(account, remaining);
                        } else {
                            updateValidity(account, remaining);
                        }
                    }

                    @Override
                    public void onExpired() {
                        if (getActivity().isFinishing()) {
                            return;
                        }
                        // fetch the updated account from the accounts list (as this account some times, refers to the old account object)
                        if (accountAdapter != null) {
                            // Re-reads the expanded account instead of using the captured one,
                            // which may be a stale object after a list reload; refreshOtp then
                            // creates the next code.
                            UserAccount updatedAccount = accountAdapter.getExpandedAccount();
                            refreshOtp(updatedAccount);

                        }

                    }
                });
                validityTask.start();
            }
        }
    }

    private void cancelValidityRefresh() {
        if (validityTask != null) {
            validityTask.stop();
            validityTask = null;
        }
    }

    private void selectAccount(int position) {
        // select or deselect account
        if (accountAdapter.getSelectedPosition() == RecyclerView.NO_POSITION) {
            accountAdapter.toggleSelection(position);
        } else {
            position = accountAdapter.getSelectedPosition();
            accountAdapter.deselectAll();
        }

        // update the selection, with account's name
        position = accountAdapter.getSelectedPosition();
        // NO_POSITION after the toggle means nothing is selected, so the action bar closes;
        // otherwise its title shows the selected account's name.
        if (actionMode != null) {
            if (position == RecyclerView.NO_POSITION) {
                actionMode.finish();
            } else {
                actionMode.setTitle(accountAdapter.getAccount(position).getName());
            }
        }
    }

    /**
     * for grid mode, add a placeholder for the "Add Account" card
     */
    private void addPlaceholderAccount() {
        // no placeholder when enrollment is restricted to deep links only
        if (!AccountPrefs.getEnrollmentType().equals("deeplink_only")) {

            UserAccount placeHolderAccount = new UserAccount();

            if (accounts != null) {
                accounts.add(0, placeHolderAccount);
            }
        }
    }

    private void setSpacedContentDescription(UserAccount account) {
        otpView.setText(account.getOtp());
        // space out digits for contentDescription
        if(!TextUtils.isEmpty(account.getOtp())) {
            String code = account.getOtp();
            StringBuilder spacedOtp = new StringBuilder();
            for (int i = 0; i < code.length(); i++) {
                spacedOtp.append(code.charAt(i)).append(" ");
            }
            otpView.setContentDescription(spacedOtp.toString());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending count is read again each time the fragment resumes, because notifications
        // may have changed while it was in the background.
        updateNotificationBadge(OMAApplication.getInstance().getNotificationStore().countPending());
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("oracle.idm.mobile.authenticator.ACTION_KEYS_SYNCED");
        intentFilter.addAction("oracle.idm.mobile.authenticator.notification.ACTION_REGISTRATION_TOKEN_CHANGED");

        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
        // Both receivers are registered only when push notifications are enabled; onStop
        // unregisters them under the same check.
        if (MFAUtility.isPushNotificationEnabled()) {
            localBroadcaster.registerReceiver(accountRefreshReceiver, intentFilter);
        }

        IntentFilter notifCountFilter = new IntentFilter("oracle.idm.mobile.authenticator.ACTION_UPDATE_NOTIFICATION_COUNT");
        //Register for notification count update broadcast. If found update the count (available on the title bar)
        if (MFAUtility.isPushNotificationEnabled()) {
            localBroadcaster.registerReceiver(notificationCountReceiver, notifCountFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
        if (MFAUtility.isPushNotificationEnabled()) {
            localBroadcaster.unregisterReceiver(accountRefreshReceiver);
            localBroadcaster.unregisterReceiver(notificationCountReceiver); // Un-register the broadcast receiver.
        }
    }



    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        //prevent move with action bar menu open
        if (actionMode != null) {
            actionMode.finish();
        }
        return true;
    }

    // handle the completion of pull-> accounts update on push notification
    @Override
    public void onTaskComplete(Void result, Exception ex) {
        // Stops the grid spinner first, or else the list spinner; at most one is cleared per call.
        // The error is logged only when the fragment or either layout is missing.
        if (isAdded() && getActivity() != null && gridRefreshLayout != null && listRefreshLayout != null) {
            if (gridRefreshLayout.isRefreshing()) {
                gridRefreshLayout.setRefreshing(false);
                return;
            } else if (listRefreshLayout.isRefreshing()) {
                listRefreshLayout.setRefreshing(false);
                return;
            }
            return;
        }
        Log.e(LOG_TAG, "Unexpected scenario: isAdded() = " + isAdded() +
                " getActivity() = " + getActivity() +
                " swipeLayoutGrid = " + gridRefreshLayout +
                " swipeLayoutList = " + listRefreshLayout);
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(LOG_TAG, "onActivityResult requestCode=" + requestCode);
        // Request code 2001 is the one editAccount uses; the list is reloaded only after a
        // successful edit.
        if (2001 == requestCode && resultCode == Activity.RESULT_OK) {
            OTPFragment.this.refreshAccountList();
        }
    }

    /**
     * Receives the result of a notification pull: the notification to show and the notification count.
     */
    @Override
    public void onTaskResult(Map<String, Object> map) {
        // The pull result carries the notification to open under "NotificationToBeShown" and the
        // pending count under "NotificationCount"; either may be absent.
        OMANotification notification = (OMANotification) map.get("NotificationToBeShown");
        if (notification != null && pendingNotificationShow) {
            pendingNotificationShow = false;
            Intent notificationDetailActivityIntent = new Intent(getActivity(), NotificationDetailsActivity.class);
            notificationDetailActivityIntent.putExtra("notification", notification);
            startActivity(notificationDetailActivityIntent);
        }

        Object obj = map.get("NotificationCount");
        if (obj instanceof Integer) {
            updateNotificationBadge((Integer) obj);
        }
    }

    /**
     * This method is used to pull the notification from all accounts to this device
     */
    public void pullNotifications(PullNotificationManager.PullNotificationMode pullNotificationMode) {
        if (MFAUtility.isPushNotificationEnabled()) {
            Log.v(LOG_TAG, "pullNotification");
            PullNotificationManager pullNotificationManager = PullNotificationManager.getInstance();
            // The flag is set before the pull starts, so that its result can open the notification
            // details.
            pendingNotificationShow = true;
            pullNotificationManager.startPull(pullNotificationMode, this);
            pullNotificationManager.setPullInProgress(false);
        } else {
            Log.v(LOG_TAG, "pullNotification set to : " + MFAUtility.isPushNotificationEnabled());
            // With push disabled, both spinners are stopped and swiping is switched off, so the
            // gesture no longer starts a pull.
            listRefreshLayout.setRefreshing(false);
            listRefreshLayout.setEnabled(false);
            gridRefreshLayout.setRefreshing(false);
            gridRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails fast if the host cannot receive account-selection callbacks.
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

    }

    /**
     * Refresh pull as part of Swipe down to refresh feature
     */
    @Override
    public void onRefresh() {
        Log.v(LOG_TAG, "onRefresh");
        // Both swipe layouts report here, and the pull is scoped to the accounts view.
        pullNotifications(PullNotificationManager.PullNotificationMode.BASED_ON_ACCOUNTS_VIEW);
    }



    /**
     * Generates a TOTP for the account and stores it on the account. The key is decoded as BASE32
     * or BASE64 according to the account; any other encoding, or a CryptoException, leaves the
     * code null.
     */
    public void refreshOtp(UserAccount userAccount) {


        byte[] keyByte = null;
        if (userAccount != null) {

                String key = userAccount.getKey();
                String secretKeyEncoding = userAccount.getSecretKeyEncoding();
                // Convert the secrete key to bytes.
                if (secretKeyEncoding.equalsIgnoreCase("BASE32")) {
                    keyByte = new Base32Decoder().decode(key);
                } else if (secretKeyEncoding.equalsIgnoreCase("BASE64")) {
                    keyByte = Base64.decode(key, Base64.DEFAULT);
                }
                String otp = null;
                if (keyByte != null) {
                    try {
                        // Uses the current Unix time in seconds, together with the account's
                        // validity period, code length and hashing algorithm.
                        otp = OtpGenerator.formatTotp(getActivity().getApplicationContext(), System.currentTimeMillis() / 1000, 0, userAccount.getOtpValidity(), keyByte, userAccount.getOtpLength(), false, userAccount.getHashingAlgorithm());
                    } catch (CryptoException e) {
                        Log.e(LOG_TAG, e.getLocalizedMessage());
                    }

                } else {
                    Log.v(LOG_TAG, "Key is null");
                }

                userAccount.setOtp(otp);

            if(accountAdapter == null) {   // the adapter may not exist yet when the OTP is refreshed for the first time
                // If the adapter does not exist yet, the accounts are loaded and an adapter is
                // built here, with the grid placeholder added, so the code can be shown. A
                // database failure surfaces as an unchecked exception.
                AccountDb db = OMAApplication.getInstance().getAccountDatabase();
                try {
                    accounts = db.getAllAccounts();
                } catch (OMAuthenticationManagerException e) {
                    throw new IllegalStateException("Could not read accounts", e);
                }

                if (viewType == OMAConstants.OtpViewType.GRID) {
                    addPlaceholderAccount();
                }
                accountAdapter = new OTPAdapter(accounts,
                        listener, getActivity(), this);

                if(recyclerView != null)
                    recyclerView.setAdapter(accountAdapter);
            }


            // List mode updates the account's row; grid mode writes the code and its spaced
            // description into the detail panel.
            if (viewType == OMAConstants.OtpViewType.LIST) {
                accountAdapter.refreshAccount(userAccount);
            } else if (viewType == OMAConstants.OtpViewType.GRID) {
               setSpacedContentDescription(userAccount);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // viewType is static, so the value set here applies to every instance of this fragment.
        OMAConstants.OtpViewType requestedViewType = (OMAConstants.OtpViewType) getArguments().getSerializable("OtpViewType");
        if (requestedViewType != null) {
            viewType = requestedViewType;
        }

        AccountDb db = OMAApplication.getInstance().getAccountDatabase();
        // Accounts are loaded only on this instance's first creation. On failure the fragment
        // removes itself and accounts stays null, which onCreateView treats as the empty state.
        if (accounts == null) {

            try {
                accounts = db.getAllAccounts();
                Log.v(LOG_TAG, "accountList populated: " + accounts);
            } catch (OMAuthenticationManagerException e) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(OTPFragment.this).commit();
                Log.w(LOG_TAG, e.getMessage(), e);
                return;
            }

            Log.d(LOG_TAG, "mOtpViewType " + viewType);
            if (viewType == OMAConstants.OtpViewType.GRID) {
                addPlaceholderAccount();
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // grid view is not allowed long click for now.
        if (viewType == OMAConstants.OtpViewType.GRID) {
            return true;
        }
        // The action bar is started once; later long presses only toggle the selection through
        // selectAccount.
        if (actionMode == null) { // initially start an actionMode bar and long click to select
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        selectAccount(position);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(LOG_TAG, "onCreateOptionsMenu");
        // The badge menu item exists only when push notifications are enabled; otherwise badgeView
        // stays null and badge updates are ignored.
        if (MFAUtility.isPushNotificationEnabled()) {
            inflater.inflate(R.menu.otp_fragment_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_notification);
            MenuItemCompat.setActionView(item, R.layout.badge_layout);
            View notificationView = item.getActionView();
            badgeView = (TextView) notificationView.findViewById(R.id.badge_text_view);
            updateNotificationBadge(OMAApplication.getInstance().getNotificationStore().countPending());

            notificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OTPFragment.this.getActivity(), NotificationHistoryActivity.class);
                    int count = 0;
                    try {
                        // The badge text is the pending count, and updateNotificationBadge writes
                        // "0" even while the badge is hidden. Unparsable text counts as 0.
                        count = Integer.parseInt((String) badgeView.getText());
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    // With no pending notifications, the history tab opens and a pull across all
                    // accounts runs, so that history can show any new notifications.
                    if (count == 0) {
                        // If there are no pending notifications, then current tab will be history tab.
                        intent.putExtra("tabType", NotificationTabFragment.TabType.HISTORY.name());

                        //No pending notifications so pull notification from the server and if we have any notifications then
                        //store them in the local database so that we can display all notifications in the
                        // NotificationHistoryActivity()
                        pullNotifications(PullNotificationManager.PullNotificationMode.ALL_ACCOUNTS);
                    }
                    startActivity(intent);
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(int position) {
        // In grid mode an open action bar is closed; in both modes the tap then goes through the
        // selection toggle.
        if (actionMode != null) {
            if (viewType == OMAConstants.OtpViewType.GRID) { // in grid mode we need to clear actionMode
                actionMode.finish();
            }

            selectAccount(position);
        }
        // The countdown restarts for the currently expanded account, and the panel shows the
        // tapped position.
        startValidityRefresh();
        updateAccountDescription(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView" + this);

        // Returning null leaves all view fields unset, and the activity shows its empty state
        // instead.
        if (shouldShowEmptyState()) {
            ((OMAActivity) getActivity()).setEmptyStateVisible(true);
            return null;
        }
        ((OMAActivity) getActivity()).setEmptyStateVisible(false);

        View view = inflater.inflate(R.layout.fragment_otp_list, container, false);
        this.container = (LinearLayout) view.findViewById(R.id.otp_container);
        RecyclerView otp_list = (RecyclerView) view.findViewById(R.id.otp_list);
        listRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_list);
        // In list mode only the list layout responds to swipes; the grid layout always gets the
        // listener.
        if (viewType.equals(OMAConstants.OtpViewType.LIST)) {
            listRefreshLayout.setOnRefreshListener(this);
        } else {
            listRefreshLayout.setRefreshing(false);
            listRefreshLayout.setEnabled(false);
        }

        gridRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_grid);
        gridRefreshLayout.setOnRefreshListener(this);

        // Without push notifications, both layouts are switched off, whatever the mode.
        if (!MFAUtility.isPushNotificationEnabled()) {
            listRefreshLayout.setRefreshing(false);
            listRefreshLayout.setEnabled(false);

            gridRefreshLayout.setRefreshing(false);
            gridRefreshLayout.setEnabled(false);
        }

        // Set the adapter
        Context context = otp_list.getContext();
        recyclerView = otp_list;
        //LIST VIEWER
        if (viewType.equals(OMAConstants.OtpViewType.LIST)) {
            this.container.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        //GRID VIEWER
        else if (viewType.equals(OMAConstants.OtpViewType.GRID)) {
            // Four columns, matching the four cells per row that adjustLayoutSizes assumes.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            //set padding
            int cardViewEdgeMargin = getResources().getDimensionPixelSize(R.dimen.oma_card_edge_margin);
            GridSpacingDecoration itemDecoration = new GridSpacingDecoration(cardViewEdgeMargin);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oma_list_view_background_color));
            this.container.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oma_accent_color));
        }
        // The adapter gets the fragment's own list, so later removals here are visible to it
        // directly.
        accountAdapter = new OTPAdapter(accounts, listener, getActivity(), this);
        recyclerView.setAdapter(accountAdapter);

        // for notifyDataSetChanged (prevent animation flicker)
        recyclerView.setItemAnimator(null);

        // attach the drag & drop touch handling
        AccountTouchCallback callback = new AccountTouchCallback(accountAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        // grid view edit account details
        nameView = (TextView) this.container.findViewById(R.id.account_name);
        issuerView = (TextView) this.container.findViewById(R.id.issuer_name);
        iconView = (ImageView) this.container.findViewById(R.id.icon);
        otpView = (TextView) this.container.findViewById(R.id.otp);
        // Tapping the code copies it, the same as the copy button, for the expanded account.
        otpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountAdapter.copyCode(accountAdapter.getExpandedPosition());
            }
        });
        validityBar = (ValidityProgressBar) this.container.findViewById(R.id.validity_bar);
        refreshButton = (ImageView) this.container.findViewById(R.id.add_account_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountAdapter.openAddAccountDialog();
            }
        });
        copyButton = (ImageView) this.container.findViewById(R.id.copy_button);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountAdapter.copyCode(accountAdapter.getExpandedPosition());
            }
        });

        LinearLayout editLayout = (LinearLayout) this.container.findViewById(R.id.edit_layout);
        // In grid mode, long-pressing the panel starts the action bar titled with the expanded
        // account, the account that the edit and delete actions then use.
        editLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.v(LOG_TAG, "onLongClick");
                if (actionMode == null) { // initially start an actionMode bar and long click to select
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    String name = accountAdapter.getAccount(accountAdapter.getExpandedPosition()).getName();
                    actionMode.setTitle(name);
                }
                return true;
            }
        });

        // start validity refresh task
        startValidityRefresh();

        // Set before the sizes are adjusted; the posted runnable reads actionBar when it runs
        // later.
        actionBar = ((OMAActivity) getActivity()).getSupportActionBar();

        // Fix up all the layout sizes for 1/2 screen orientations while waiting for the view to be rendered
        adjustLayoutSizes();

        // The panel is filled and the list scrolled so the expanded account is visible.
        updateAccountDescription(accountAdapter.getExpandedPosition());
        recyclerView.scrollToPosition(accountAdapter.getExpandedPosition());

        return view;
    }

    /**
     * Set in onCreateOptionsMenu; until then, badge updates are ignored.
     */
    private TextView badgeView;

    public void updateNotificationBadge(int count) {
        Log.v(LOG_TAG, "updating the badge with count = " + count);
        if (badgeView == null) {
            return;
        }
        // A count of 0 hides the badge but still writes "0", which the badge click handler parses
        // to choose the history tab.
        if (count == 0) {
            badgeView.setVisibility(View.INVISIBLE);
            badgeView.setText(Integer.toString(0));
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(Integer.toString(count));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown is stopped with the view, because its callbacks write into views that are
        // being destroyed.
        listener = null;
        if (validityTask != null) {
            validityTask.stop();
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to
     * allow an interaction in this fragment to be communicated to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onAccountSelected(UserAccount account);
    }


    // adds spacing around the grid elements
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }

    /**
     * A static nested class, so the only link back to the fragment is the callback. The database
     * read runs on a worker thread, and any failure is carried to onPostExecute in taskException.
     */
    private static class RefreshAccountsTask extends AsyncTask<Void, Void, List<UserAccount>> {

        /**
         * Only the task refers to its callback, so it is held strongly until onPostExecute. The
         * callback holds the fragment for that time and drops the result once it is detached.
         */
        TaskCallback<List<UserAccount>, Exception> listener;
        /**
         * Written in doInBackground and read in onPostExecute on the main thread; AsyncTask orders
         * these two steps.
         */
        Exception taskException;

        RefreshAccountsTask(TaskCallback<List<UserAccount>, Exception> listener) {
            this.listener = listener;
            taskException = null;
        }

        @Override
        protected List<UserAccount> doInBackground(Void... params) {
            List<UserAccount> accountsList = null;
            try {
                AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
                accountsList = accountDb.getAllAccounts();
            } catch (OMAuthenticationManagerException e) {
                taskException = e;
            }
            return accountsList;
        }

        @Override
        protected void onPostExecute(List<UserAccount> accounts) {
            super.onPostExecute(accounts);
            if (listener != null) {
                listener.onTaskComplete(accounts, taskException);
            }
        }
    }

    /**
     * Backs the contextual action bar, which offers edit and delete for the selected row in list
     * mode or the expanded account in grid mode.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String tag = ActionModeCallback.class.getSimpleName();
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.list_item_menu, menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu built in onCreateActionMode is never changed later.
            return false;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_edit_account: {
                    Log.d(tag, "edit account");
                    editAccount();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                }
                case R.id.action_delete_account:
                    Log.d(tag, "delete account");
                    // Delete resolves its target the same way editAccount does: selected row in
                    // list mode, expanded account in grid mode.
                    int position = viewType == OMAConstants.OtpViewType.LIST ?
                            accountAdapter.getSelectedPosition() : accountAdapter.getExpandedPosition();
                    showDeleteDialog(position);
                    mode.finish(); // Action picked, so close the CAB
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // regardless we deselect when action mode is closed
            accountAdapter.notifyItemChanged(accountAdapter.getSelectedPosition());
            accountAdapter.deselectAll();
            actionMode = null;
        }
    }


    /**
     * Updates the badge from the "NotificationCount" extra; a missing extra reads as 0, which
     * hides the badge.
     */
    private class NotificationCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                    && intent.getAction().equals("oracle.idm.mobile.authenticator.ACTION_UPDATE_NOTIFICATION_COUNT")) {
                Log.d(LOG_TAG, "Inside NotificationCountChangeReceiver#onReceive");
                OTPFragment.this.updateNotificationBadge(intent.getIntExtra("NotificationCount", 0));
            }
        }
    }
}
