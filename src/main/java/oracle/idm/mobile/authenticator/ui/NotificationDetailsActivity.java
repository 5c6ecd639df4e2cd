/*
 * Shows one login or transaction approval request and sends the user's allow or deny answer to its
 * server. onCreate gets the notification and its account from the launching intent or the store,
 * and seeds the per-notification authentication status in PolicyManager. It then either renders
 * the notification with showNotification or, while the payload is still encrypted, waits for
 * authentication and runs AccountLinkTask to decrypt it first. Buttons, intent actions, the PIN
 * dialog and the deny-reason list all lead into sendResponse, which may stop so app authentication
 * can run; authReceiver then resends the saved answer. The network tasks report back through
 * onResult, which swaps the ViewFlipper content to the final state or shows a toast.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Iterator;

import logging.AppLogger;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.AccountDeletedException;
import oracle.idm.mobile.authenticator.account.OAMAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.notification.NotificationAccountMissingException;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.authenticator.notification.OamNotificationHandler;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.connection.SSLExceptionEvent;
import applock.AppSession;
import notification.db.NotificationStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import notification.push.NotificationResponseTask;
import notification.push.PushEnrollTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the click listener for the allow and deny buttons and as the ResultCallback of the
 * response tasks, so every server reply arrives in onResult.
 */
public class NotificationDetailsActivity extends AuthenticationBaseActivity implements View.OnClickListener,
        ResultCallback<ConnectionResult> {

    private static final String TAG = NotificationDetailsActivity.class.getSimpleName();
    private OMANotification notification;
    private UserAccount account;
    /**
     * Last answer requested in sendResponse, kept even when sending stops for authentication so
     * authReceiver can resend it; onResult reads it to choose the allowed or denied view.
     */
    private OMAConstants.NotificationStatus responseStatus;
    /**
     * Reason code paired with responseStatus for that resend; it is empty for the Allow path and
     * for OAM denials.
     */
    private String denyReason;
    /**
     * Assigned in showNotification; onResult and showExpiredState write into it, so they rely on
     * the notification having been shown first.
     */
    private ViewFlipper contentFlipper;
    /**
     * Replaced by each showPinDialog call; the listeners built in createPinView dismiss whichever
     * dialog is current.
     */
    private AlertDialog pinDialog;
    /**
     * Set at the end of showNotification; while it is false, a successful authentication broadcast
     * starts AccountLinkTask to decrypt and show the notification.
     */
    private boolean notificationLoaded;


    /**
     * Decrypts an encrypted notification and saves it off the UI thread, then shows it or closes
     * the screen. It holds the activity weakly so a finished activity is not kept alive, and each
     * step does nothing once the activity has been collected.
     */
    private static class AccountLinkTask extends AsyncTask<Void, Void, Void> {


        private WeakReference<Activity> activityRef;
        private OMANotification notification;
        /**
         * True only when both decryption and the store update finish without
         * NotificationAccountMissingException.
         */
        private boolean linked = false;

        public AccountLinkTask(Activity activty, OMANotification notification) {

            this.activityRef = new WeakReference<Activity>(activty);
            this.notification = notification;
        }

        @Override
        protected Void doInBackground(Void... params) {

            Activity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            // Uses the application context, so the handler keeps no reference to the activity.
            OamNotificationHandler handler = new OamNotificationHandler(activity.getApplicationContext());
            try {
                handler.decryptNotification(notification);
                // Stores the decrypted notification under its own notification id.
                handler.updateNotification(notification.getNotificationId(), notification);
                linked = true;
            } catch (NotificationAccountMissingException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The cast requires the task to have been built with a NotificationDetailsActivity, as
            // both callers in this class do.
            NotificationDetailsActivity notificationDetailsActivity = (NotificationDetailsActivity) activity;

            notificationDetailsActivity.dismissProgress();
            if (linked) {
                notificationDetailsActivity.showNotification(notification);
            } else {
                // Without a matching account there is nothing to display, so the screen closes.
                activity.finish();
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            ((NotificationDetailsActivity) activity).showProgress();
        }
    }

    /**
     * Reacts to the outcome of app authentication, using notificationId as the key into
     * PolicyManager's status map.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("oracle.idm.mobile.authenticator.AUTHENTICATION_SUCCESSFUL")) {
                PolicyManager.NotificationAuthenticationStatus notificationAuthenticationStatus = PolicyManager.getInstance().getNotificationStatuses()
                        .get(notificationId);
                Log.v(TAG, "Inside mAuthenticationStatusReceiver: notificationAuthenticationStatus = " + notificationAuthenticationStatus);

                // Only AUTHENTICATION_UI_SHOWN counts here; any other value is logged and no
                // response is sent.
                if (notificationAuthenticationStatus == PolicyManager.NotificationAuthenticationStatus.AUTHENTICATION_UI_SHOWN) {
                    // schedule authentication validity time check
                    PolicyManager.getInstance().scheduleAuthenticationValidInterval(notificationId);
                    if (responseStatus != null) {
                        // Resends the answer the user chose before authenticating; verified=true
                        // makes sendResponse skip its authentication check.
                        sendResponse(responseStatus, denyReason, true, null);
                    }
                } else {
                    Log.e(TAG,
                            "notificationAuthenticationStatus for " + notificationId + " is in inconsistent state");
                }

                // Runs even when the status was inconsistent, so an encrypted notification still
                // gets decrypted once the user is authenticated.
                if (!notificationLoaded) {
                    new AccountLinkTask(NotificationDetailsActivity.this, notification).execute();
                }
            } else if (intent.getAction().equals("oracle.idm.mobile.authenticator.AUTHENTICATION_CANCELLED")) {
                // Marks the authentication UI as not shown, so a later success broadcast for this
                // id fails the check above and sends nothing until authentication is shown again.
                PolicyManager.getInstance().getNotificationStatuses()
                        .put(notificationId, PolicyManager.NotificationAuthenticationStatus.AUTHENTICATION_UI_NOT_SHOWN);
            }
        }
    };

    /**
     * Closes the screen 2000 ms later so the allowed or denied state stays visible; the Handler is
     * created on the UI thread and runs finish there.
     */
    private void finishDelayed() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                finish();
            }
        }, 2000);
    }

    /**
     * Builds the number-matching PIN view. Its listeners call pinDialog, so showPinDialog assigns
     * the dialog before calling this.
     */
    private View createPinView() {

        View pinView = getLayoutInflater().inflate(R.layout.dialog_number_match_pin, null);
        final EditText pinEditText = (EditText) pinView.findViewById(R.id.pinEditText);
        final Button submitButton = (Button) pinView.findViewById(R.id.submitButton);
        Button cancelButton = (Button) pinView.findViewById(R.id.cancelButton);
        // The input is limited to 4 characters. Submit stays disabled while the field is empty,
        // and the keyboard Done action sends nothing then either.
        pinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done with text such as "42" sends ACCEPTED with that passcode; with an empty
                // field the method returns false and the keyboard keeps its default behavior.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0) {
                    String pin = v.getText().toString();
                    sendResponse(OMAConstants.NotificationStatus.ACCEPTED, "", false, pin);
                    pinDialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Keeps Submit enabled exactly when the field holds at least one character.
                if (submitButton != null) {
                    if (s.length() > 0) {
                        submitButton.setEnabled(true);
                    } else {
                        submitButton.setEnabled(false);
                    }
                }
            }
        });
        // Starts disabled because the field begins empty and afterTextChanged has not run yet.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pin = pinEditText.getText().toString();
                // The length is checked again here, so a click never sends an empty passcode.
                if (pin.length() > 0) {
                    sendResponse(OMAConstants.NotificationStatus.ACCEPTED, "", false, pin);
                    pinDialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel only closes the dialog; no response is sent and the request stays
                // pending.
                pinDialog.dismiss();
            }
        });
        return pinView;
    }

    /**
     * Records the chosen answer, then either stops so app authentication can run first or sends
     * the answer to the server. verified is true only on the resend from authReceiver; passcode is
     * the number-matching PIN or null.
     */
    private void sendResponse(OMAConstants.NotificationStatus status, String denyReason, boolean verified, String passcode) {

        responseStatus = status;
        this.denyReason = denyReason;
        PolicyManager policyManager = PolicyManager.getInstance();
        PolicyManager.NotificationAuthenticationStatus notificationAuthenticationStatus = policyManager.getNotificationStatuses()
                .get(notificationId);
        Log.v(TAG, "sendResponseToServer: From policy: notificationAuthenticationStatus = " + notificationAuthenticationStatus);
        AuthenticationStatus authenticationStatus = authenticateByLockType(AppSession.getInstance().getLockType(), false, OMAApplication.getInstance().isLocked(), true, policyManager.getDeviceProtectionPolicy(), false);
        // When an authentication or policy-violation screen was just shown, sending waits;
        // authReceiver calls back with verified=true after success.
        if (!verified && (authenticationStatus == AuthenticationStatus.AUTHENTICATION_UI_SHOWN || authenticationStatus == AuthenticationStatus.POLICY_VIOLATION_UI_SHOWN)) {
            return;
        }

        // The authentication validity interval is cancelled because the response is now being
        // sent.
        PolicyManager.getInstance().cancelAuthenticationValidInterval(notificationId);
        String message = getString(status == OMAConstants.NotificationStatus.ACCEPTED ? R.string.allowing_login : R.string.denying_login);
        showProgressMessage(message);
        // IDCS answers go through PushEnrollTask on the thread pool, with the reason and passcode.
        // OAM answers use NotificationResponseTask, which takes the account as an OAMAccount. Both
        // report to onResult.
        if (notification.getServerType() == OMANotification.ServerType.IDCS) {
            new PushEnrollTask(getApplicationContext(), notification, OMAConstants.AuthScenario.LOGIN, status, denyReason, this, passcode)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new NotificationResponseTask(getApplicationContext(), notification, status, (OAMAccount) account, this)
                    .execute();
        }
    }

    /**
     * Lists the deny reasons; choosing one sends REJECTED with its reason code.
     */
    private void showDenyReasons() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.deny_login)
                .setItems(R.array.deny_reasons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String denyReason = "";

                        // Items 0 and 1 map to reason codes; any later item leaves the reason
                        // empty.
                        if (which == 0) {
                            denyReason = "idcs.oma.denyReason.fraudulentRequest";
                        } else if (which == 1) {
                            denyReason = "idcs.oma.denyReason.myMistake";
                        }
                        sendResponse(OMAConstants.NotificationStatus.REJECTED, denyReason, false, null);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces whatever the flipper holds with the expired view; onResult calls this when the
     * server reports that the request is gone or the account was deleted.
     */
    private void showExpiredState() {

        contentFlipper.removeAllViews();
        contentFlipper.addView(getLayoutInflater().inflate(R.layout.notification_state_expired, null));

    }

    /**
     * Turns the task outcome into a final view or an error toast. Only the paths that return early
     * change the screen; every other path ends at the toast.
     */
    @Override
    public void onResult(ConnectionResult result, Exception exception) {

        AppLogger.debug(TAG, "Inside onTaskComplete: result: " + result + " exception:" + exception);
        dismissProgress();
        // Default text for every case not matched below, such as an OAM reply of 500.
        String message = getString(R.string.internal_error);
        if (exception != null) {
            // Excpetion occurred
            if (exception instanceof OMMobileSecurityException) {
                OMMobileSecurityException ome = (OMMobileSecurityException) exception;
                // Connection-failure codes get their own message, chosen by whether the failure
                // event was an SSLExceptionEvent.
                if (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(ome.getErrorCode())
                        || OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(ome.getErrorCode())
                        || OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION.getErrorCode().equals(ome.getErrorCode())) {
                    message = getString(ome.getExceptionEvent() instanceof SSLExceptionEvent ?
                            R.string.ssl_exception : R.string.unable_to_connect_to_server);
                }
            } else if (exception instanceof AccountDeletedException) {
                showExpiredState();
                return;
            } else {
                message = exception.getLocalizedMessage();
            }
        } else if (result != null) {
            int statusCode = result.getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                contentFlipper.removeAllViews();
                // responseStatus holds the answer just sent; a status other than ACCEPTED or
                // REJECTED leaves the flipper empty before the delayed finish.
                if (responseStatus == OMAConstants.NotificationStatus.ACCEPTED) {
                    contentFlipper.addView(getLayoutInflater().inflate(R.layout.notification_state_allowed, null));
                } else if (responseStatus == OMAConstants.NotificationStatus.REJECTED) {
                    contentFlipper.addView(getLayoutInflater().inflate(R.layout.notification_state_denied, null));
                }
                finishDelayed();
                return;
            } else if (((statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == 422) && notification.getServerType() == OMANotification.ServerType.OAM) ||
                    (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && notification.getServerType() == OMANotification.ServerType.IDCS)) {
                // Reached for OAM 404 or 422 and for any IDCS code of 400 or more; for example,
                // IDCS 500 shows the expired state, while OAM 500 falls through to the
                // internal-error toast.
                showExpiredState();
                return;
            }
        }

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Allow with number matching opens the PIN dialog instead of sending, and Deny for IDCS opens
     * the reason list. Other cases send at once with an empty reason and no passcode.
     */
    @Override
    public void onClick(View v) {

        OMAConstants.NotificationStatus notificationStatus = null;
        switch (v.getId()) {
            case R.id.allowButton:
                if (notification.getNumberMatchingEnabled()) {
                    showPinDialog();
                    return;
                } else {
                    notificationStatus = OMAConstants.NotificationStatus.ACCEPTED;
                    break;
                }
            case R.id.denyButton:
                if (notification.getServerType() == OMANotification.ServerType.IDCS) {
                    showDenyReasons();
                    return;
                } else {
                    notificationStatus = OMAConstants.NotificationStatus.REJECTED;
                    break;
                }
            default:
                return;
        }

        sendResponse(notificationStatus, "", false, null);
    }


    /**
     * authReceiver is registered before super.onCreate and unregistered in onDestroy, which also
     * runs after the early finish calls below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        IntentFilter authenticationStatusFilter = new IntentFilter("oracle.idm.mobile.authenticator.AUTHENTICATION_SUCCESSFUL");
        authenticationStatusFilter.addAction("oracle.idm.mobile.authenticator.AUTHENTICATION_CANCELLED");
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver,
                authenticationStatusFilter);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The notification comes as a parcelable extra or, failing that, by id from the app's
        // NotificationStore; -1 marks an absent id.
        notification = getIntent().getParcelableExtra("notification");
        if (notification == null) {
            Log.d(TAG, "EXTRA_NOTIFICATION is null");
            NotificationStore sessionStore = ((OMAApplication) getApplication()).getNotificationStore();
            int notificationId = getIntent().getIntExtra("notificationId", -1);
            if (notificationId != -1) {
                notification = sessionStore.getById(notificationId);
            } else {
                Log.e(TAG, "EXTRA_NOTIFICATION_ID is invalid");
            }

            if (notification == null) {
                Toast.makeText(this, getString(R.string.internal_error), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        getSupportActionBar().setTitle(notification.getTitle());

        // When no account is passed in, OAM looks it up by account and company name, both of which
        // must be non-null, and IDCS looks it up by device id. The account may stay null, which
        // loadCompanyIcon handles.
        account = getIntent().getParcelableExtra("account");
        if (account == null) {
            if (notification.getServerType() == OMANotification.ServerType.OAM) {
                try {
                    if (notification.getAccountName() != null && notification.getCompanyName() != null) {
                        account = OMAApplication.getInstance().getAccountDatabase().getOAMNotificationAccount(
                                notification.getAccountName(), notification.getCompanyName());
                    }
                } catch (OMMobileSecurityException omse) {
                    Log.e(TAG, omse.getMessage(), omse);
                }
            } else if (notification.getServerType() == OMANotification.ServerType.IDCS) {
                account = OMAApplication.getInstance().getAccountDatabase().getAccountByDeviceId(
                        notification.getDeviceId());
            }
        }

        notificationId = notification.getNotificationId();

        SparseArray<PolicyManager.NotificationAuthenticationStatus> notificationAuthenticationStatuses = PolicyManager.getInstance()
                .getNotificationStatuses();
        // Seeds the status only when none exists, so a status left by an earlier screen for the
        // same id is kept.
        if (notificationAuthenticationStatuses.get(notificationId) == null) {
            notificationAuthenticationStatuses.put(notificationId,
                    PolicyManager.NotificationAuthenticationStatus.AUTHENTICATION_UI_NOT_SHOWN);
        }

        // Cancel notification in the notification pane
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AppLogger.debug(TAG, "Cancelling notification with id: " + notification.getNotificationId());
        // Removes the system notification whose id equals the notification id.
        manager.cancel(notification.getNotificationId());


        // Initially the notification will only contain the encrypted payload.
        // Decrypt it and update it if not already processed.
        if (!TextUtils.isEmpty(notification.getOamEncryptedPayload())) {
            // With an encrypted payload, decryption starts now only if the user is already
            // authenticated. Otherwise onCreate returns with an empty view and authReceiver runs
            // AccountLinkTask after authentication.
            AuthenticationStatus authenticationStatus = resolveAuthenticationStatus(false, false);
            if (authenticationStatus == AuthenticationStatus.AUTHENTICATED) {
                new AccountLinkTask(this, notification).execute();
            }
            return;
        }

        showNotification(notification);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
    }

    /**
     * Up navigation: when nothing is below this activity in its task, OMAActivity is started first
     * so the user lands there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (isTaskRoot()) {
                    startActivity(new Intent(this, OMAActivity.class));
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills the screen from the notification and adds the state view for its status. It is called
     * from onCreate or AccountLinkTask, it only adds to the flipper, and the details ViewStub can
     * be inflated only once.
     */
    void showNotification(OMANotification notification) {

        ((TextView) findViewById(R.id.notificationBodyTextView)).setText(notification.getBody());
        loadCompanyIcon();
        if (notification.getTransactionType() == OMANotification.TransactionType.LOGIN) {
            showLoginDetails(notification);
        } else {
            showTransactionDetails(notification);
        }

        contentFlipper = (ViewFlipper) findViewById(R.id.notificationFlipper);
        switch (notification.getStatus()) {
            case EXPIRED:
                contentFlipper.addView(getLayoutInflater().inflate(R.layout.notification_state_expired, null));
                break;
            case ACCEPTED:
                contentFlipper.addView(getLayoutInflater().inflate(R.layout.notification_state_allowed, null));
                break;
            case REJECTED:
                contentFlipper.addView(getLayoutInflater().inflate(R.layout.notification_state_denied, null));
                break;
            case PENDING:
                contentFlipper.addView(getLayoutInflater().inflate(R.layout.notification_state_pending, null));
                findViewById(R.id.allowButton).setOnClickListener(this);
                findViewById(R.id.denyButton).setOnClickListener(this);
                // A pending notification may be opened with an ALLOW or DENIED action. These
                // follow the same branches as the buttons, with the PIN dialog and the reason list
                // taking precedence over an immediate send.
                String action = getIntent().getAction();
                if (action != null) {
                    if (action.equals("oracle.idm.mobile.authenticator.ui.notification.action.ALLOW")) {
                        if (this.notification.getNumberMatchingEnabled()) {
                            showPinDialog();
                            break;
                        }
                        sendResponse(OMAConstants.NotificationStatus.ACCEPTED, "", false, null);
                    } else if (action.equals("oracle.idm.mobile.authenticator.ui.notification.action.DENIED")) {
                        if (notification.getServerType() == OMANotification.ServerType.IDCS) {
                            showDenyReasons();
                            break;
                        }
                        sendResponse(OMAConstants.NotificationStatus.REJECTED, "", false, null);
                    }
                }
                break;
        }
        // Set after rendering, so authReceiver no longer starts AccountLinkTask for this screen.
        notificationLoaded = true;
    }

    /**
     * Creates a new dialog on each call; a touch outside dismisses it without sending anything.
     */
    private void showPinDialog() {

        pinDialog = new AlertDialog.Builder(this).create();
        pinDialog.setCanceledOnTouchOutside(true);
        View pinView = createPinView();
        pinDialog.setView(pinView);
        pinDialog.show();
    }

    /**
     * Shows the account's icon, trying first a file of that name in the private companyIcon
     * directory and then a drawable resource of the same name. Without an account or an icon name,
     * the view is left unchanged.
     */
    private void loadCompanyIcon() {

        ImageView companyIconImageView = (ImageView) findViewById(R.id.companyIconImageView);
        String iconName = null;
        if (account != null) {
            iconName = account.getIconName();
        }

        if (!TextUtils.isEmpty(iconName)) {
            Bitmap bitmap = null;

            ContextWrapper cw = new ContextWrapper(this);
            File directory = cw.getDir("companyIcon", Context.MODE_PRIVATE);

            File f = new File(directory, iconName);
            try (FileInputStream in = new FileInputStream(f)) {
                // A missing or unreadable file leaves bitmap null, which sends control to the
                // resource fallback.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
            }

            if (bitmap != null) {
                companyIconImageView.setImageBitmap(bitmap);
            } else {
                // getIdentifier returns 0 when no drawable has that name; the lookup failure that
                // follows is caught and the image stays as it was.
                int resourceID = getResources().getIdentifier(iconName, "drawable", getPackageName());
                try {
                    companyIconImageView.setImageDrawable(ContextCompat.getDrawable(this, resourceID));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Inflates the stub's default layout and fills each row. An empty text field, or a received
     * time of 0, hides its container.
     */
    private void showLoginDetails(OMANotification notification) {

        findViewById(R.id.additionalDetailsStub).setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(notification.getTenantName())) {
            findViewById(R.id.tenantContainer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tenantTextView)).setText(notification.getTenantName());
        }

        if (TextUtils.isEmpty(notification.getDomainName())) {
            findViewById(R.id.domainContainer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.domainTextView)).setText(notification.getDomainName());
        }

        if (TextUtils.isEmpty(notification.getLocation())) {
            findViewById(R.id.locationContainer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.locationTextView)).setText(notification.getLocation());
        }

        if (TextUtils.isEmpty(notification.getIpAddress())) {
            findViewById(R.id.ipAddressContainer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.ipAddressTextView)).setText(notification.getIpAddress());
        }

        if (notification.getReceivedTime() == 0) {
            findViewById(R.id.dateTimeContainer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.dateTimeTextView)).setText(MFAUtility.formatDateTime(notification.getReceivedTime()));
        }

        if (TextUtils.isEmpty(notification.getBrowser())) {
            findViewById(R.id.browserContainer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.browserTextView)).setText(notification.getBrowser());
        }
    }

    /**
     * Builds a label and value table from the notification's additional JSON attributes; when
     * there are none, nothing is inflated.
     */
    private void showTransactionDetails(OMANotification notification) {

        final JSONObject additionalAttributes = notification.getAdditionalAttributes();
        if (additionalAttributes == null) {
            return;
        }
        ViewStub transactionDetailsStub = (ViewStub) findViewById(R.id.additionalDetailsStub);
        // The layout must be set before inflate, which replaces the stub with the table.
        transactionDetailsStub.setLayoutResource(R.layout.notification_transaction_table);
        TableLayout transactionDetailsTable = (TableLayout) transactionDetailsStub.inflate();

        Iterator<String> it = additionalAttributes.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = null;
            try {
                // Values that getString rejects are logged and skipped, so the table can have
                // fewer rows than there are keys.
                value = additionalAttributes.getString(key);
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage(), e);
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.notification_transaction_row, null);
            ((TextView) row.findViewById(R.id.labelTextView)).setText(key);
            ((TextView) row.findViewById(R.id.valueTextView)).setText(value);
            transactionDetailsTable.addView(row);
        }
    }
}
