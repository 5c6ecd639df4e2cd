/*
 * Main screen of the authenticator: onCreate first enforces device policy, then checks app
 * lockout, then checks authentication, and finishes the activity whenever one of these fails. Once
 * those pass, it forwards deep-link data to an enrollment screen, builds the toolbar, the drawer
 * and either the OTP fragment or an empty-state layout, and starts background work: polling
 * policy, cleaning up soft-deleted accounts, initialisation, and push enrollment. The OTP layout
 * choice is kept under "otpView" in the default shared preferences; showOtpView reads it and the
 * drawer menu flips it. onResume reapplies screen protection, checks the push registration token
 * and asks the fragment to pull notifications, deferring that pull through refreshPending until
 * the user is authenticated. A local broadcast receiver, registered from onStart to onStop,
 * repeats the token check whenever the token-changed action arrives.
 */
package oracle.idm.mobile.authenticator.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.AccountDeletionTask;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.configuration.IDCSDeviceEnrollmentManager;
import oracle.idm.mobile.authenticator.configuration.MFAConfiguration;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.notification.PullNotificationManager;
import oracle.idm.mobile.authenticator.policy.PolicyEnforcementResult;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.authenticator.policy.PolicyPollingScheduler;
import oracle.idm.mobile.authenticator.policy.PolicyResultUploadTask;
import app.localauth.AccountPrefs;
import startup.BackgroundInitTask;

public class OMAActivity extends AuthenticationBaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        OTPFragment.OnListFragmentInteractionListener, View.OnClickListener {
    /**
     * Static, so the nested static cleanup task can log with it as well.
     */
    private static final String TAG = OMAActivity.class.getSimpleName();

    /**
     * Assigned only on the authenticated path of onCreate; toggleOtpView and setEmptyStateVisible
     * dereference it, so they rely on that path having run.
     */
    private NavigationView navigationView;
    private Button manualAddButton;

    /**
     * Filled by drawFirstScreen; here only its null or empty state decides which view is shown.
     */
    private List<UserAccount> accounts;
    /**
     * Replaced with a new instance each time showOtpView runs; it is declared as Fragment and cast
     * to OTPFragment wherever its own methods are called.
     */
    private Fragment otpFragment;
    /**
     * Read once in onCreate to pick the drawer menu title; toggleOtpView and showOtpView read the
     * preference directly instead of this field.
     */
    private OMAConstants.OtpViewType otpViewType;

    private AccountDb accountStore;
    /**
     * Remembers a refresh request that arrived before authentication, so a later
     * refreshOtpFragment(false) still pulls once the status is AUTHENTICATED.
     */
    private boolean refreshPending;

    private FloatingActionButton addFab;

    /**
     * Created together with the activity and reused across every onStart and onStop pair that
     * registers and unregisters it.
     */
    private BroadcastReceiver registrationReceiver = new RegistrationTokenReceiver();

    /**
     * Pulls for all accounts when asked to or when an earlier request is pending. The inherited
     * authStatus must be AUTHENTICATED; otherwise the request is parked in refreshPending. With no
     * fragment yet, nothing happens and refreshPending stays unchanged.
     */
    private void refreshOtpFragment(boolean refresh) {
        if (refresh || refreshPending) {
            if (authStatus != AuthenticationStatus.AUTHENTICATED) {
                refreshPending = true;
                return;
            }
            if (otpFragment != null) {
                ((OTPFragment) otpFragment).pullNotifications(PullNotificationManager.PullNotificationMode.ALL_ACCOUNTS);
                refreshPending = false;
                // onResume reads this flag as isAutoPullOnAppStartDone; once it is true, later
                // resumes force a pull only when the app was in the background.
                OMAApplication.getInstance().setPolicyUpdateInProgress(true);
            }
        }
    }

    /**
     * Static nested class holding only a WeakReference, so the running task keeps no strong
     * reference to the activity and does not stop it from being collected.
     */
    private static class DeletedAccountCleanupTask extends AsyncTask<Void, MFAAccount, Void> {

        private WeakReference<OMAActivity> activityRef;
        DeletedAccountCleanupTask(OMAActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * activityRef.get() returns null once the activity has been collected; the network then
         * counts as unavailable, so the account waits for the next cleanup run.
         */
        private boolean isNetworkAvailable() {
            OMAActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "DeletedAccountCleanupTask>>doInBackground");
            AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
            // Only accounts marked as soft-deleted are visited; an empty list makes the task a
            // no-op.
            List<MFAAccount> accounts = accountDb.getSoftDeletedMfaAccounts();
            for (MFAAccount mfaAccount : accounts) {
                String deviceId = mfaAccount.getDeviceId();
                String name = mfaAccount.getName();
                String serviceName = mfaAccount.getServiceName();
                // When the stored delete count for the device id equals 3, the account row is
                // removed locally and its counter cleared without any server call. Any other count
                // hands the account to onProgressUpdate on the main thread.
                if (AccountPrefs.getDeleteCount(null, deviceId) == 3) {
                    accountDb.deleteAccount(name, serviceName);
                    AccountPrefs.removeDeleteCount(null, deviceId);
                } else {
                    this.publishProgress(mfaAccount);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(MFAAccount... mfaAccounts) {
            super.onProgressUpdate(mfaAccounts);
            MFAAccount mfaAccount = mfaAccounts[0];
            if (isNetworkAvailable()) {
                // Each account gets its own deletion task, started with the default AsyncTask
                // executor.
                new AccountDeletionTask(mfaAccount.getName(), mfaAccount.getServiceName(), mfaAccount.getDeviceId(),
                        mfaAccount.getIssuer(), mfaAccount.getRequestSigningAlgorithm(), mfaAccount.getLoginUrl(), null, false).execute();
            }
        }
    }

    private void runDeletedAccountCleanup() {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new DeletedAccountCleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A missing preference defaults to LIST. valueOf throws IllegalArgumentException if the stored
     * string is not an OtpViewType name. The add button is hidden in grid mode, and in list mode
     * it is shown unless the enrollment type is "deeplink_only".
     */
    private void showOtpView() {
        SharedPreferences prefs = getPreferences();
        String type = prefs.getString("otpView", OMAConstants.OtpViewType.LIST.name());
        OMAConstants.OtpViewType viewType = OMAConstants.OtpViewType.valueOf(type);
        if (viewType == OMAConstants.OtpViewType.GRID) {
            addFab.hide();
        } else {
            if (!AccountPrefs.getEnrollmentType().equals("deeplink_only")) {
                addFab.show();
            }
        }
        otpFragment = OTPFragment.newInstance(viewType);
        // commit() is asynchronous, so the new fragment attaches on a later pass of the main
        // thread, not before this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.otpfragment, otpFragment).commit();
    }

    /**
     * A database read failure is rethrown as IllegalStateException and so is not recovered from
     * here. A null or empty account list shows the empty state; otherwise the OTP fragment is
     * built. The empty state is not hidden on this path.
     */
    private void drawFirstScreen() {
        Log.i(TAG, "Inside drawFirstScreen");
        try {
            accounts = accountStore.getAllAccounts();
        } catch (OMAuthenticationManagerException e) {
            throw new IllegalStateException("Could not read accounts", e);
        }
        if (accounts == null || accounts.isEmpty()) {
            setEmptyStateVisible(true);
        } else {
            initAndDisplayAccounts();
        }
    }

    /**
     * Protection defaults to on when the preference is absent. FLAG_SECURE keeps the window out of
     * screenshots and non-secure displays. Because onResume calls this, a change made in another
     * screen takes effect on return.
     */
    private void applyScreenProtection() {
        SharedPreferences sp = getPreferences();
        boolean isProtectionEnabled = sp.getBoolean("isScreenProtectionEnabled", true);
        if (isProtectionEnabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * post() defers the sizing until after layout, when getHeight is no longer zero. Integer
     * division is used: for a 600 px circle the icon becomes 100 px high, the header title 20 px,
     * and the main header and empty-state title 15 px.
     */
    private void adjustHeaderSizes() {
        CircleView circleView = (CircleView) findViewById(R.id.circleview);
        circleView.post(new Runnable() {
            @Override
            public void run() {
                int circleHeight = circleView.getHeight();
                ImageView imageView = (ImageView) findViewById(R.id.header_icon);
                imageView.getLayoutParams().height = circleHeight / 6;
                ((TextView) findViewById(R.id.header_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, circleHeight / 30);
                ((TextView) findViewById(R.id.header_main)).setTextSize(TypedValue.COMPLEX_UNIT_PX, circleHeight / 40);
                ((TextView) findViewById(R.id.tv_empty_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, circleHeight / 40);
            }
        });
    }

    /**
     * Re-registers for push, with null arguments, only when the application reports that a token
     * refresh is required and push is enabled. Both onResume and the token-changed broadcast call
     * this.
     */
    private void handleRegistrationTokenChange() {
        Log.v(TAG, "handleIfRegistrationTokenChanged");
        OMAApplication omaApplication = OMAApplication.getInstance();
        if (omaApplication.isRegistrationTokenRefreshRequired()) {
            Log.v(TAG, "isRegistrationTokenRefreshRequired is true");
            boolean isPushEnabled = MFAUtility.isPushNotificationEnabled();
            if (isPushEnabled) {
                MFAUtility.registerPushNotifications(OMAActivity.this, null, null, null, null, null);
            }
        }
    }

    private void initAndDisplayAccounts() {
        Log.i(TAG, "Inside initAndDisplayAccounts()");
        showOtpView();
    }


    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Requesting POST_NOTIFICATIONS permission");
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        200);
            }
        }
    }

    /**
     * Only request code 200 is handled; results for other codes are ignored. Arrays of different
     * lengths are logged and dropped without retrying enrollment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
                if (permissions.length != grantResults.length) {
                    Log.e(TAG, String.format("Invalid permissions (%d) and grantResults (%d)",
                            permissions.length, grantResults.length));
                    break;
                }

                // At the first granted POST_NOTIFICATIONS entry, the push enrollment that asked for
                // it goes on. Every other outcome, including an empty array from a cancelled
                // request, is logged as denied.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "POST_NOTIFICATIONS permission granted");
                        handleNotificationEnrollment();
                        return;
                    }
                }
                Log.e(TAG, "Permission denied");
                break;
        }
    }


    /**
     * Shown when failed account updates are detected. OK clears the whole account database. The
     * second button leads to a confirmation dialog before app data is cleared.
     */
    private void showDeregisterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.deregister_title)
                .setPositiveButton(R.string.deregister_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OMAApplication.getInstance().getAccountDatabase().clear();
                    }
                })
                .setNegativeButton(R.string.deregister_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showResetConfirmDialog();
                    }
                })
                .setMessage(R.string.deregister_message);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    private void openNotificationHistory() {
        startActivity(new Intent(this, NotificationHistoryActivity.class));
    }

    /**
     * The positive button has no listener, so it only dismisses the dialog. Only the negative
     * button runs MFAUtility.clearAppData.
     */
    private void showResetConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.deregister_title)
                .setPositiveButton(R.string.reset_warning_message, null)
                .setNegativeButton(R.string.reset_btn_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MFAUtility.clearAppData(getApplicationContext());
                    }
                })
                .setMessage(R.string.reset_confirm_message);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Flips the stored type and labels the menu item with the mode the user can switch to next.
     * For example, stored LIST sets the title to the list-view string, saves GRID, and showOtpView
     * then rebuilds the fragment in grid mode with the add button hidden.
     */
    private void toggleOtpView() {
        SharedPreferences prefs = getPreferences();
        String type = prefs.getString("otpView", OMAConstants.OtpViewType.LIST.name());
        OMAConstants.OtpViewType viewType = OMAConstants.OtpViewType.valueOf(type);
        MenuItem otpViewToggle = navigationView.getMenu().findItem(R.id.mnu_otp_view);
        if (viewType == OMAConstants.OtpViewType.LIST) {
            otpViewToggle.setTitle(R.string.mnu_list_view);
            viewType = OMAConstants.OtpViewType.GRID;
        } else if (viewType == OMAConstants.OtpViewType.GRID) {
            otpViewToggle.setTitle(R.string.mnu_grid_view);
            viewType = OMAConstants.OtpViewType.LIST;
        }

        // apply() writes to memory at once, so showOtpView on the next line already reads the new
        // value.
        getPreferences().edit().putString("otpView", viewType.name()).apply();
        showOtpView();
    }

    /**
     * Stores the index of the last account row: with 4 accounts it stores 3, and with none it
     * stores -1.
     */
    private void updateExpandedPosition() {
        Log.v(TAG, "updateExpandedPosition");
        int size = OMAApplication.getInstance().getAccountDatabase().countAccounts();
        getPreferences().edit().putInt("EXPANDED_ACCOUNT_POSITION", size - 1).apply();
    }

    /**
     * Unknown item ids fall through with no action. The drawer is closed for every selection, and
     * returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnu_about:
                openAbout();
                break;

            case R.id.mnu_protect:
                openAppProtection();
                break;

            case R.id.mnu_help:
                openHelp();
                break;

            case R.id.mnu_otp_view:
                toggleOtpView();
                break;

            case R.id.mnu_notification_history:
                openNotificationHistory();
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Callback from OTPFragment; it asks the current fragment to recompute the OTP for that
     * account and does nothing when no fragment exists.
     */
    @Override
    public void onAccountSelected(UserAccount account) {
        Log.v(TAG, "Account selected is : " + account.getName());
        if (otpFragment != null) {
            ((OTPFragment) otpFragment).refreshOtp(account);
        }
    }

    /**
     * Returns the app-wide default preferences file, not the per-activity file that
     * Activity.getPreferences(int) gives, so "otpView" and the other keys here are shared with
     * other components.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Needs both a "configuration" extra and a non-empty "senderId" extra. On Android 13 and later
     * without notification permission, only the permission request is made and the push token is
     * not updated in this call. A grant in onRequestPermissionsResult, or request code 9000 in
     * onActivityResult, calls this again.
     */
    void handleNotificationEnrollment() {
        Log.v(TAG, "Inside handleNotificationEnrollment");
        Intent intent = getIntent();
        MFAConfiguration config = (MFAConfiguration) intent.getSerializableExtra("configuration");
        String pushNotificationSenderID = intent.getStringExtra("senderId");

        if (config != null && !TextUtils.isEmpty(pushNotificationSenderID)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
            } else {
                new IDCSDeviceEnrollmentManager(OMAActivity.this, config).updatePushToken(pushNotificationSenderID);
            }
        }
    }

    /**
     * super runs first so the base class sees every result. For request code 1001, any result
     * other than RESULT_OK finishes this screen. Request code 9000 retries push enrollment with
     * the current intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "Inside onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult: Login successful.");
            } else {
                Log.d(TAG, "onActivityResult: Login failed. Finishing.");
                finish();
            }
        } else if (requestCode == 9000) {
            handleNotificationEnrollment();
        }
    }

    /**
     * An open drawer takes the back press. Otherwise default back handling runs on Android 11 and
     * later, or when this activity is the task root; in other cases the press is ignored.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || isTaskRoot()) {
            super.onBackPressed();
        }
    }

    /**
     * The floating and the manual add buttons act the same way. With "deeplink_only" nothing
     * starts. "manual" opens the icon picker and every other type opens the QR scanner, and both
     * are given the same scan action and QR-mode extra.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addButton:
            case R.id.manualAdd: {
                String type = AccountPrefs.getEnrollmentType();
                if (!type.equals("deeplink_only")) {

                    Intent intent = null;
                    if (type.equals("manual")) {
                        intent = new Intent(getApplicationContext(), SelectAccountIconActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), QRCaptureActivity.class);
                    }

                    intent.setAction("com.google.zxing.client.android.SCAN");
                    intent.putExtra(
                            "com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
                    startActivity(intent);
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Policy is enforced before any layout is inflated, so a non-compliant or locked-out
        // device never sees the account screen.
        final PolicyManager policyManager = PolicyManager.getInstance();

        PolicyEnforcementResult policyEnforcementResult =
                policyManager.enforcePolicy(this, true, getIntent(), false);

        // The stored result check is keyed by the compliance status string. When it returns true,
        // neither branch below starts a PolicyResultUploadTask.
        boolean isPolicyUploadRequired = PolicyResultUploadTask.isResultSentToServer(getApplicationContext(),
                policyEnforcementResult.getComplianceStatus().toString());

        // On every non-compliant path the activity finishes. The second enforcePolicy call, with
        // its last argument true, is made when the result check returned true, or when the user is
        // authenticated, in which case the result is also uploaded. An unauthenticated user only
        // gets a log line.
        if (!policyEnforcementResult.isCompliant()) {
            if (isPolicyUploadRequired) {
                policyManager.enforcePolicy(this, true, getIntent(), true);
            } else {
                AuthenticationStatus authStatus = resolveAuthenticationStatus(false, true);
                if (authStatus == AuthenticationStatus.AUTHENTICATED) {
                    policyManager.enforcePolicy(this, true, getIntent(), true);
                    new PolicyResultUploadTask(policyEnforcementResult).execute();
                } else {
                    Log.v(TAG, "Finish current activity " +
                            "as user is not yet authenticated. authenticationStatus = " +
                            authStatus);
                }
            }
            finish();

        } else {
            // Compliant but locked out: the lockout is enforced and this screen closes without
            // building any UI.
            boolean isAppLocked = policyManager.isLockedOut();
            Log.v(TAG, "isAppLocked = " + isAppLocked);
            if (isAppLocked) {
                policyManager.enforceLockout(this, false, getIntent());
                finish();
            } else {
                AuthenticationStatus authStatus = resolveAuthenticationStatus(false, true);
                if (authStatus == AuthenticationStatus.AUTHENTICATED) {

                    if (!isPolicyUploadRequired) {
                        new PolicyResultUploadTask(policyEnforcementResult).execute();
                    }

                    String type = AccountPrefs.getEnrollmentType();
                    Intent otpIntent = getIntent();

                    // Deep-link data is forwarded with every extra of the incoming intent.
                    // CLEAR_TOP brings an existing instance of the enrollment activity forward
                    // instead of stacking a second one.
                    Uri data = otpIntent.getData();
                    if (data != null) {
                        Intent enrollmentIntent = null;
                        if (type.equals("manual")) {
                            enrollmentIntent = new Intent(getApplicationContext(), SelectAccountIconActivity.class);
                        } else {
                            enrollmentIntent = new Intent(getApplicationContext(), QRCaptureActivity.class);
                        }
                        enrollmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        enrollmentIntent.setData(data);
                        enrollmentIntent.putExtras(otpIntent);
                        startActivity(enrollmentIntent);
                        finish();
                    }

                    setContentView(R.layout.activity_otp);
                    TextView headerText = (TextView) findViewById(R.id.header_main);
                    String name = getString(R.string.company_name);
                    String headerMain = getString(R.string.header_main, name);
                    headerText.setText(headerMain);

                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setTitle(R.string.app_name);

                    // The deregister dialog is shown over the screen being built, before accounts
                    // are loaded.
                    boolean updateRequired = MFAUtility.hasFailedUpdate7To8Accounts();
                    /* unsuccessful update was detected */
                    if (updateRequired) {
                        showDeregisterDialog();
                    }

                    addFab = (FloatingActionButton) findViewById(R.id.addButton);
                    manualAddButton = (Button) findViewById(R.id.manualAdd);
                    // With "deeplink_only" both add controls are hidden and no click listener is
                    // attached; otherwise both route to onClick.
                    if (type.equals("deeplink_only")) {
                        addFab.hide();
                        manualAddButton.setVisibility(View.GONE);
                    } else {
                        addFab.setOnClickListener(this);
                        manualAddButton.setOnClickListener(this);
                    }

                    // Must be set before drawFirstScreen, which reads accounts through it.
                    accountStore = OMAApplication.getInstance().getAccountDatabase();

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                    // Recomputes the expanded row index only when the caller flags that an account
                    // was just added.
                    boolean isAccountAdded = getIntent().getBooleanExtra(OMAConstants.accountAddedKey, false);
                    Log.v(TAG, "isAccountAdded" + isAccountAdded);
                    if (isAccountAdded) {
                        updateExpandedPosition();
                    }

                    // syncState aligns the hamburger icon with the drawer's current open or closed
                    // state.
                    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    drawer.setDrawerListener(toggle);
                    toggle.syncState();

                    navigationView = (NavigationView) findViewById(R.id.nav_view);
                    navigationView.setNavigationItemSelectedListener(this);

                    SharedPreferences prefs = getPreferences();
                    String viewTypeName = prefs.getString("otpView", OMAConstants.OtpViewType.LIST.name());
                    otpViewType = OMAConstants.OtpViewType.valueOf(viewTypeName);

                    Menu m = navigationView.getMenu();
                    // Notification history is hidden from the drawer whenever push is disabled.
                    boolean isPushEnabled = MFAUtility.isPushNotificationEnabled();
                    if (!isPushEnabled) {
                        MenuItem pushNotificationToggle = m.findItem(R.id.mnu_notification_history);
                        pushNotificationToggle.setVisible(false);
                    }

                    // The title names the other mode: LIST shows the grid-view label and GRID
                    // shows the list-view label, matching toggleOtpView.
                    MenuItem otpViewToggle = m.findItem(R.id.mnu_otp_view);
                    if (otpViewType == OMAConstants.OtpViewType.LIST) {
                        otpViewToggle.setTitle(R.string.mnu_grid_view);
                    } else if (otpViewType == OMAConstants.OtpViewType.GRID) {
                        otpViewToggle.setTitle(R.string.mnu_list_view);
                    }

                    // Needs navigationView and addFab already assigned, because the empty-state
                    // branch uses both.
                    drawFirstScreen();
                    MFAUtility.syncIdcsNotificationAccounts(this);

                    // Policy polling, deleted-account cleanup and background init all start after
                    // the first screen is drawn.
                    PolicyPollingScheduler.pollPolicyIfDue();
                    runDeletedAccountCleanup();
                    /* run initialization in the background */
                    new BackgroundInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Push enrollment runs on every authenticated launch with push enabled; it
                    // acts only if the intent carries a configuration and a sender id.
                    boolean isPushNotificationEnabled = MFAUtility.isPushNotificationEnabled();
                    if (isPushNotificationEnabled) {
                        handleNotificationEnrollment();
                    }
                } else {
                    Log.v(TAG, "Finish current activity " +
                            "as user is not yet authenticated. authenticationStatus = " +
                            authStatus);
                    finish();

                }
            }
        }
    }

    /**
     * setIntent replaces the stored intent, so getIntent and handleNotificationEnrollment read the
     * new extras rather than those from launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "Inside onNewIntent()");
        super.onNewIntent(intent);
        setIntent(intent);

        Uri data = getIntent().getData();
        if (data != null) {
            Intent otpIntent = null;
            /* check enrollment type */
            String type = AccountPrefs.getEnrollmentType();
            if (type.equals("manual")) {
                otpIntent = new Intent(getApplicationContext(), SelectAccountIconActivity.class);
            } else {
                otpIntent = new Intent(getApplicationContext(), QRCaptureActivity.class);
            }
            otpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            otpIntent.setData(data);
            otpIntent.putExtras(getIntent());
            startActivity(otpIntent);
            finish();
        }

        // Authentication is checked again for each new intent; when the status is not
        // AUTHENTICATED the activity finishes without redrawing.
        AuthenticationStatus authStatus = resolveAuthenticationStatus(false, true);

        if (authStatus != AuthenticationStatus.AUTHENTICATED) {
            finish();
        } else {
            boolean isAccountAdded = intent.getBooleanExtra(OMAConstants.accountAddedKey, false);
            Log.v(TAG, "isAccountAdded" + isAccountAdded);
            if (isAccountAdded) {
                updateExpandedPosition();
            }
            // The account list is reloaded so an account added before this intent appears without
            // recreating the activity.
            drawFirstScreen();

            handleNotificationEnrollment();
        }
    }

    /**
     * With wasInBackground false and a policy update already flagged, force is false and a pull
     * happens only if refreshPending is set. Coming back from the background, or with no update
     * flagged yet, forces a pull.
     */
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");

        applyScreenProtection();

        OMAApplication application = OMAApplication.getInstance();
        boolean wasInBackground = application.isInBackground();
        boolean isAutoPullOnAppStartDone = application.isPolicyUpdateInProgress();

        Log.v(TAG, "onResume: wasInBackground = " + wasInBackground +
                " isAutoPullOnAppStartDone = " + isAutoPullOnAppStartDone);

        boolean force = wasInBackground || !isAutoPullOnAppStartDone;

        handleRegistrationTokenChange();

        super.onResume();

        // refreshOtpFragment reads the inherited authStatus only after super.onResume has run; if
        // it is not AUTHENTICATED then, the pull waits in refreshPending.
        refreshOtpFragment(force);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");

        super.onStart();

        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // it inside this process reach it.
        final IntentFilter filter = new IntentFilter("oracle.idm.mobile.authenticator.notification.ACTION_REGISTRATION_TOKEN_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with registration in onStart, so a stopped activity receives no
        // token-change broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    public void openAppProtection() {
        startActivity(new Intent(this, AppProtectionActivity.class));
    }

    /**
     * Showing the empty state removes the fragment and hides the add button and the view toggle.
     * With "deeplink_only" the title points the user to self-service instead. Hiding the empty
     * state only restores the toggle; callers must rebuild the fragment and the button themselves.
     */
    public void setEmptyStateVisible(boolean visible) {
        RelativeLayout emptyState = (RelativeLayout) findViewById(R.id.layout_empty_state);
        MenuItem otpViewToggle = navigationView.getMenu().findItem(R.id.mnu_otp_view);
        if (visible) {
            if (otpFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(otpFragment).commit();
            }
            emptyState.setVisibility(View.VISIBLE);
            adjustHeaderSizes();
            addFab.hide();
            otpViewToggle.setVisible(false);
            String type = AccountPrefs.getEnrollmentType();
            if (type.equals("deeplink_only")) {
                TextView title = (TextView) findViewById(R.id.tv_empty_title);
                title.setText(R.string.msg_navigate_to_selfservice);
            }
        } else {
            emptyState.setVisibility(View.GONE);
            otpViewToggle.setVisible(true);
        }
    }

    /**
     * Inner, not static, because it calls the activity's handleRegistrationTokenChange.
     */
    private class RegistrationTokenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again so any other intent delivered to this receiver is
            // ignored.
            if ("oracle.idm.mobile.authenticator.notification.ACTION_REGISTRATION_TOKEN_CHANGED".equals(intent.getAction())) {
                handleRegistrationTokenChange();
            }
        }
    }
}
