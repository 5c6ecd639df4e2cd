/*
 * Lets the user add an account by typing an account name, a company name and a base32 secret, or
 * edit an account whose values arrive in intent extras. On the add menu item the fields are
 * validated, and the account is then created or updated in AccountDb before the account list
 * opens. For stored MFAAccounts with a login URL and a device id, a policy section shows a push
 * switch. Toggling the switch runs PushChannelTask with this activity as its ResultCallback, and a
 * save button runs AccountPolicySyncTask, which reports through taskCallback. oldAccountName and
 * oldCompanyName, set in readIntentExtras, key every database lookup, so readIntentExtras must run
 * before the edit-mode setup.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import app.otp.Base32Decoder;
import callback.TaskCallback;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.configuration.PushChannelEnableRequestFailedException;
import oracle.idm.mobile.authenticator.configuration.PushChannelTask;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.policy.AccountPolicySyncTask;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.connection.SSLExceptionEvent;

/**
 * Activity for adding a new account or editing an existing one.
 */
public class AddAccountActivity extends AuthenticationBaseActivity implements View.OnClickListener, ResultCallback<ConnectionResult> {

    private static final String TAG = AddAccountActivity.class.getSimpleName();
    /**
     * Request code used when launching SelectAccountIconActivity and matched in onActivityResult;
     * both sides read this one static.
     */
    public static int ICON_REQUEST_CODE = 1;
    private EditText companyNameField;
    private EditText accountNameField;
    private EditText secretKeyField;
    private EditText issuerNameField;
    private LinearLayout issuerLayout;
    private TextView issuerLabel;
    private ImageView companyIconView;
    private ImageView progressIconView;
    /**
     * In edit mode, oldAccountName and oldCompanyName are the database key of the account being
     * edited. Each AccountDb lookup below uses this pair, and updateAccount uses it to find the
     * row to rename.
     */
    private String oldAccountName;
    private String oldCompanyName;
    /**
     * The existing secret from the intent. Whenever it is non-null the field only shows a fixed
     * mask, and the real key is swapped back in at save time.
     */
    private String oldSecretKey;
    /**
     * Either a file name in the private companyIcon directory or a drawable resource name, as
     * loadCompanyIcon resolves it. It comes from the intent or the icon picker and is saved with
     * the account.
     */
    private String companyIconName;
    private AlertDialog dialog;
    LinearLayout policySection;
    private View saveButton;
    private TextView pushStatusText;
    private Switch pushChannelSwitch;
    /**
     * The status text captured just before the user toggles the switch, so revertPushChannelSwitch
     * can restore "enabled" rather than "enabling".
     */
    private String previousPushStatus;
    private AnimationDrawable progressAnimation;
    private boolean editMode = false;
    /**
     * The account serialized into the intent. It picks the issuer label and is matched by device
     * id in NotificationEnabledReceiver; it stays null when no such extra was passed.
     */
    private UserAccount account;
    private NotificationEnabledReceiver notificationReceiver = new NotificationEnabledReceiver();

    /**
     * Reports AccountPolicySyncTask progress. onTaskStarted shows and runs the progress animation,
     * and onTaskComplete re-enables save, picks a toast message and stops the animation.
     */
    private TaskCallback<Void, Void> taskCallback = new TaskCallback<Void, Void>() {

        @Override
        public void onTaskComplete(Void result, Exception exception) {
            // onClick made the save button unclickable when the sync started; it is released here
            // on both success and failure.
            saveButton.setClickable(true);
            // Default message for any failure not matched below, including exceptions that are not
            // OMMobileSecurityException.
            String message = getString(R.string.policy_update_error);
            if (exception != null) {
                if (exception instanceof OMMobileSecurityException) {
                    OMMobileSecurityException oamEx = (OMMobileSecurityException) exception;
                    // Only the three connection error codes get specific text; an SSL exception
                    // event means a handshake failure, and any other event means the network was
                    // unreachable.
                    if (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(oamEx.getErrorCode()) || OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(oamEx.getErrorCode()) ||
                            OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION.getErrorCode().equals(oamEx.getErrorCode())) {
                        if (oamEx.getExceptionEvent() instanceof SSLExceptionEvent) {
                            message = getString(R.string.ssl_handshake_error);
                        } else {
                            message = getString(R.string.unable_connect_network_error);
                        }
                    }
                }
            } else {
                // consider success response if there is no exception
                loadCompanyIcon();
                message = getString(R.string.policy_update_success);
                // A missing exception counts as success, so the icon is reloaded and RESULT_OK is
                // recorded for whichever activity started this one.
                setResult(RESULT_OK);
            }
            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
            // The running check means the view is only hidden when onTaskStarted actually started
            // the animation.
            if (progressAnimation.isRunning()) {
                progressAnimation.stop();
                progressIconView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onTaskStarted() {
            // Guards against restarting an animation that is already running if the task signals
            // start twice.
            if (!progressAnimation.isRunning()) {
                progressIconView.setVisibility(View.VISIBLE);
                progressAnimation.start();
            }
        }

        @Override
        public void onTaskResult(Void result) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result carrying data is used. The returned name is resolved as
        // a drawable in this package rather than a file, unlike loadCompanyIcon.
        if (data != null && requestCode == ICON_REQUEST_CODE && resultCode == RESULT_OK) {
            companyIconName = data.getStringExtra("companyIconName");
            int defaultIconId = getResources().getIdentifier(companyIconName, "drawable", getPackageName());
            companyIconView.setImageDrawable(ContextCompat.getDrawable(this, defaultIconId));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The sync runs asynchronously, and the button stays unclickable until
            // taskCallback.onTaskComplete. It is only visible for accounts that syncAccountPolicy
            // accepts (see displaySaveButton).
            case R.id.save_button:
                syncAccountPolicy();
                saveButton.setClickable(false);
                break;

            // Both the icon row and the header open the icon picker, passing iconEditMode and the
            // current edit mode.
            case R.id.add_account_icon_layout:
            case R.id.header_system:
                Intent accountIconIntent = new Intent(getApplicationContext(), SelectAccountIconActivity.class);
                accountIconIntent.putExtra("iconEditMode", true);
                accountIconIntent.putExtra("editMode", editMode);
                startActivityForResult(accountIconIntent, ICON_REQUEST_CODE);
                break;

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account);
        accountNameField = (EditText) findViewById(R.id.account_name);
        companyNameField = (EditText) findViewById(R.id.issuer);
        secretKeyField = (EditText) findViewById(R.id.secret_key);
        TextView secretKeyLabel = (TextView) findViewById(R.id.secret_key_label);
        companyIconView = (ImageView) findViewById(R.id.add_account_icon);
        issuerLayout = (LinearLayout) findViewById(R.id.issuer_layout);
        issuerLabel = (TextView) findViewById(R.id.issuer_label);
        issuerNameField = (EditText) findViewById(R.id.issuer_name);
        policySection = (LinearLayout) findViewById(R.id.policy_section);
        saveButton = findViewById(R.id.save_button);
        progressIconView = (ImageView) findViewById(R.id.progress_icon);
        // The layout must give progressIconView an AnimationDrawable background, or this cast
        // throws.
        progressAnimation = (AnimationDrawable) progressIconView.getBackground();
        saveButton.setOnClickListener(this);

        LinearLayout addAccountIconLayout = (LinearLayout) findViewById(R.id.add_account_icon_layout);
        LinearLayout companyAccountIcon = (LinearLayout) findViewById(R.id.header_system);
        pushStatusText = (TextView) findViewById(R.id.push_channel_status);
        pushChannelSwitch = (Switch) findViewById(R.id.policy_switch_button_id);
        // Every user toggle first records the current status text, then updates the text and sends
        // the request to the server.
        pushChannelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                previousPushStatus = pushStatusText.getText().toString();
                if (isChecked) {
                    setPushChannelStatus(PushChannelStatus.IN_PROGRESS, true);
                } else {
                    setPushChannelStatus(PushChannelStatus.DISABLED, true);
                }
            }
        });

        // These views are optional in the layout, so the click wiring is skipped when either is
        // absent.
        if (addAccountIconLayout != null && companyAccountIcon != null) {
            addAccountIconLayout.setOnClickListener(this);
            companyAccountIcon.setOnClickListener(this);
        }

        // Must follow the findViewById calls because it fills those fields, and must precede the
        // edit-mode block, which reads oldAccountName, oldCompanyName and oldSecretKey.
        readIntentExtras();

        ActionBar actionBar = getSupportActionBar();
        // All title and edit-mode setup sits inside this null check, so without an action bar the
        // key-field and policy setup are skipped too.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (editMode) {
                actionBar.setTitle(getResources().getString(R.string.edit_account));
                AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
                // Manually added accounts keep an editable key. Other accounts either hide the key
                // entirely when none was passed, or show the mask read-only.
                boolean isManuallyAdded = accountDb.isManuallyAdded(oldAccountName, oldCompanyName);
                if (isManuallyAdded) {
                    secretKeyField.setEnabled(true);
                } else {
                    if (TextUtils.isEmpty(oldSecretKey)) {
                        // disabled entry, no secret key
                        secretKeyField.setVisibility(View.GONE);
                        secretKeyLabel.setVisibility(View.GONE);
                    } else {
                        secretKeyField.setEnabled(false);
                    }
                }
                // These two methods decide from the stored account whether the policy section and
                // the save button appear.
                setupInitialAccountPolicyConfiguration();
                displaySaveButton();
            } else {
                actionBar.setTitle(getResources().getString(R.string.add_account));
            }
        }

        // The local broadcast that marks notifications as enabled; it is unregistered in onDestroy
        // so the receiver does not outlive the activity.
        IntentFilter filter = new IntentFilter("oracle.idm.mobile.authenticator.ACTION_NOTIFICATION_ENABLED");
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_account_activity_menu, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every path returns true. Home finishes the activity, and the add button validates the
        // fields and saves, with each failure shown as an error dialog.
        int id = item.getItemId();

        // Home does not return here; it falls to the add check, which fails for this id, and then
        // returns true.
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.add_button) {
            // read accountName,issuer , secret key from field and add to
            // account db
            String onAddAccountErrorMessage = null;
            String errorOnAddAccount = null;
            String invalidSecretKeyErrorMessage = null;
            String accountName = accountNameField.getText().toString().trim();
            String companyName = companyNameField.getText().toString().trim();
            // Whitespace and hyphens are removed, so "abcd efgh-ijkl" becomes "abcdefghijkl"
            // before the length and base32 checks.
            String secretKey = stripSecretFormatting(secretKeyField.getText().toString().trim());

            // The first failing check wins, in this order: company name required and at most 50
            // characters, account name required and at most 100, then the key required and at most
            // 512. For example, a 51-character company name yields the limit message with 50.
            if (TextUtils.isEmpty(companyName)) {
                onAddAccountErrorMessage = getResources().getString(R.string.company_name_error);
            } else if (50 < companyName.length()) {
                onAddAccountErrorMessage = getResources().getString(R.string.company_name_character_limit_exceeded_error,
                        50);
            } else if (TextUtils.isEmpty(accountName)) {
                onAddAccountErrorMessage = getResources().getString(R.string.account_name_error);
            } else if (100 < accountName.length()) {
                onAddAccountErrorMessage = getResources().getString(R.string.account_name_character_limit_exceeded_error, 100);
            } else if (editMode && TextUtils.isEmpty(oldSecretKey)) {
                // edited account without a secret key: no key checks
            } else if (TextUtils.isEmpty(secretKey)) {
                onAddAccountErrorMessage = getResources().getString(R.string.secret_key_error);
            } else if (512 < secretKey.length()) {
                onAddAccountErrorMessage = getResources().getString(R.string.secret_key_character_limit_exceeded_error, 512);
            }

            if (onAddAccountErrorMessage != null) {
                showError(onAddAccountErrorMessage);
                return true;
            }

            // An unchanged mask means the user kept the existing key, so the real key replaces it
            // before validation.
            if (editMode && secretKey.equals("**********")) {
                secretKey = oldSecretKey;
            }

            // The base32 check covers new accounts and edited accounts that have a key; keyless
            // edits skip it, matching the earlier empty-key exemption.
            if ((!editMode || !TextUtils.isEmpty(oldSecretKey))) {
                if (!isValidSecretKey(secretKey)) {
                    invalidSecretKeyErrorMessage = getResources().getString(R.string.invalid_secret_key_error);
                    showError(invalidSecretKeyErrorMessage);
                    return true;
                }
            }

            AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
            // The duplicate check runs only when the name or company changed (a new account always
            // counts as changed). Re-saving an unchanged edit therefore does not collide with its
            // own row.
            if (hasUnsavedChanges() && accountDb.accountExists(accountName, companyName)) {
                showAccountExistsDialog();
                return true;
            }

            // write to account db
            if (editMode && oldAccountName != null && oldCompanyName != null) {
                try {
                    // we do not want to update key if non manually added
                    boolean isManuallyAdded = secretKeyField.isEnabled();
                    String updateSecretKey = isManuallyAdded ? secretKey : null;
                    accountDb.updateAccount(oldAccountName, accountName, oldCompanyName, companyName, updateSecretKey, companyIconName);
                    openAccountList();
                    return true;
                } catch (OMMobileSecurityException | SQLiteException ex) {
                    // A database failure falls through to the generic save-error dialog below.
                    Log.w(TAG, "exception while updating account to db.", ex);
                }
            } else {
                // A new account uses the company name as both service name and issuer, and is
                // flagged as manually added.
                UserAccount account = new UserAccount();
                account.setUserName(accountName);
                account.setServiceName(companyName);
                account.setIssuer(companyName);
                account.setKey(secretKey);
                account.setIconName(companyIconName);
                account.setManuallyAdded(true);
                try {
                    accountDb.createAccount(account);
                    openAccountList();
                    return true;
                } catch (OMMobileSecurityException sExp) {
                }
            }

            // Reached only when updateAccount or createAccount threw.
            errorOnAddAccount = getResources().getString(R.string.unable_save_account_error);
            showError(errorOnAddAccount);
            return true;
        }
        return true;
    }

    @Override
    public synchronized void onResume() {
        // The window flag is set before super.onResume, on every resume, so a change to the
        // preference takes effect when the user returns.
        applyScreenProtection();
        super.onResume();
    }

    /**
     * gets the shared preferences
     */
    public SharedPreferences getAppPreferences() {
        // Defaults are read from the application-wide default preferences file, the same file
        // applyScreenProtection consults.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void readIntentExtras() {
        Intent intentFromAccountListActivity = getIntent();
        // The intent carries the edit values. A non-null AccountName extra forces edit mode even
        // when the editMode extra is absent or false.
        account = (UserAccount) intentFromAccountListActivity.getSerializableExtra(OMAConstants.accountKey);
        String oldAccountName = intentFromAccountListActivity.getStringExtra("AccountName");
        String oldCompanyName = intentFromAccountListActivity.getStringExtra("CompanyName");
        String issuerName = intentFromAccountListActivity.getStringExtra("IssuerName");
        String secretKey = intentFromAccountListActivity.getStringExtra("secret_key");
        companyIconName = intentFromAccountListActivity.getStringExtra("companyIconName");
        editMode = intentFromAccountListActivity.getBooleanExtra("editMode", false);
        Log.v(TAG, "isEditMode is " + editMode);
        if (oldAccountName != null) {
            Log.v(TAG, "oldAccountName is " + oldAccountName);
            editMode = true;
            this.oldAccountName = oldAccountName;
            accountNameField.setText(oldAccountName);
        }

        if (oldCompanyName != null) {
            this.oldCompanyName = oldCompanyName;
            companyNameField.setText(oldCompanyName);
        }

        // The issuer row appears only when an issuer name was passed. It is labelled as an app tag
        // for MFA accounts with a device id, and as a display name otherwise.
        if (!TextUtils.isEmpty(issuerName)) {
            if (account instanceof MFAAccount && !TextUtils.isEmpty(((MFAAccount) account).getDeviceId())) {
                issuerLabel.setText(R.string.app_tag_label);
            } else {
                issuerLabel.setText(R.string.display_name_label);
            }
            issuerNameField.setText(issuerName);
            issuerLayout.setVisibility(View.VISIBLE);
        }

        // A null key leaves the field empty. Any non-null key, even an empty one, shows the
        // ten-asterisk mask that the save path later recognises.
        oldSecretKey = secretKey;
        if (oldSecretKey != null) {
            secretKeyField.setText("**********");
        }

        // The icon is loaded here rather than in onCreate because companyIconName was just read
        // from the intent.
        loadCompanyIcon(); // fetch icon
    }

    /**
     * Rejects a key containing '*' (an edited mask such as "***X"), a key of length 1, or a key
     * the Base32Decoder turns into null or zero bytes. The decode still runs after an early
     * failure, but the result stays false.
     */
    private boolean isValidSecretKey(String key) {
        boolean validKey = true;
        if (key.contains("*") || key.length() == 1) {
            validKey = false;
        }
        Base32Decoder decoder = new Base32Decoder();
        byte[] decodedKey = decoder.decode(key);
        if (decodedKey == null || decodedKey.length == 0) {
            validKey = false;
        }

        return validKey;
    }

    private void applyScreenProtection() {
        // Screen protection defaults to on when the preference was never written. FLAG_SECURE
        // blocks screenshots and hides the content in the recent-apps view.
        if (getAppPreferences().getBoolean("isScreenProtectionEnabled", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Tries the name as a bitmap file in the app-private companyIcon directory first. If no bitmap
     * results, it treats the name as a drawable resource, and if that lookup throws it falls back
     * to the OMAConstants.iconKey drawable.
     */
    private void loadCompanyIcon() {
        if (!TextUtils.isEmpty(companyIconName)) {
            ContextWrapper cw = new ContextWrapper(this);
            File directory = cw.getDir("companyIcon", Context.MODE_PRIVATE);
            File imageFile = new File(directory, companyIconName);
            Bitmap bitmap = null;
            // try-with-resources closes the stream. A missing or unreadable file lands in the
            // catch and leaves bitmap null, which selects the drawable path.
            try (FileInputStream fis = new FileInputStream(imageFile)) {
                bitmap = BitmapFactory.decodeStream(fis);
            } catch (IOException e) {
            }

            if (bitmap != null) {
                companyIconView.setImageBitmap(bitmap);
            } else {
                int defaultIconId = getResources().getIdentifier(companyIconName, "drawable", getPackageName());
                try {
                    companyIconView.setImageDrawable(ContextCompat.getDrawable(this, defaultIconId));
                } catch (Exception e) {
                    defaultIconId = getResources().getIdentifier(OMAConstants.iconKey, "drawable", getPackageName());
                }
                // Runs after either outcome of the try, setting the drawable again with whichever
                // id was finally chosen.
                companyIconView.setImageDrawable(ContextCompat.getDrawable(this, defaultIconId));
            }
        }
    }

    /**
     * Strips whitespace and dashes from the secret key.
     */
    private String stripSecretFormatting(String secret) {
        // \s+ covers spaces, tabs and line breaks; hyphens are stripped in a second pass.
        String stripWhiteSpacesKey = secret.replaceAll("\\s+", "");
        return stripWhiteSpacesKey.replaceAll("-", "");
    }

    /**
     * A new account always counts as changed. In edit mode the result is false only when both
     * trimmed fields equal the values from the intent.
     */
    private boolean hasUnsavedChanges() {
        boolean hasUnsavedChanges = true;
        if (editMode) {
            String newAccountName = accountNameField.getText().toString().trim();
            String newCompanyName = companyNameField.getText().toString().trim();
            if (oldAccountName.equals(newAccountName) && oldCompanyName.equals(newCompanyName)) {
                hasUnsavedChanges = false;
            }
        }
        return hasUnsavedChanges;
    }

    private void showAccountExistsDialog() {
        // Kept in a field so the OK button's listener can dismiss it. Touching outside does not
        // close it.
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.edit_account_dialog, null);
        dialog.setView(view);
        final Button okButton = (Button) view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // Getting the focus to Textview
        accountNameField.requestFocus();
    }

    private void showError(String message) {
        Log.e(TAG, message);
        showErrorDialog(message, null);
    }

    /**
     * Shown when enabling push fails. "Try again" reloads the account from the database and reruns
     * PushChannelTask with enable set to true. "Cancel" undoes the toggle, and because the dialog
     * is not cancelable one of the two must be chosen.
     */
    private void showPushChannelRetryDialog(OMMobileSecurityException sExp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.auth_failed_error).setMessage(getErrorMessage(sExp));
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
                UserAccount account = accountDb.getAccount(oldAccountName, oldCompanyName);
                new PushChannelTask(AddAccountActivity.this, AddAccountActivity.this, true,
                        (MFAAccount) account, false)
                        .execute(new Void[]{});
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                revertPushChannelSwitch();
            }
        });
        builder.setCancelable(false);

        AlertDialog retryDialog = builder.create();
        retryDialog.show();
    }

    /**
     * Maps error codes to text: the three connection codes split into SSL and network messages, a
     * server error gets its own text, and anything else gets the generic message.
     */
    private String getErrorMessage(OMMobileSecurityException sExp) {
        int resourceId = R.string.unable_to_process_your_request;
        if (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(sExp.getErrorCode())
                || OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(sExp.getErrorCode())
                || OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION.getErrorCode().equals(sExp.getErrorCode())) {
            if (sExp.getExceptionEvent() instanceof SSLExceptionEvent) {
                resourceId = R.string.ssl_handshake_error;
            } else {
                resourceId = R.string.unable_connect_network_error;
            }
        } else if (OMErrorCode.SERVER_RETURNED_ERROR.getErrorCode().equals(sExp.getErrorCode())) {
            resourceId = R.string.server_returned_error;
        }
        return getString(resourceId);
    }

    /**
     * Edit and add show different toasts. Only an add sets accountAddedKey on the intent that
     * opens OMAActivity.
     */
    private void openAccountList() {
        Intent accountListIntent = new Intent(getApplicationContext(), OMAActivity.class);
        String message;
        if (editMode) {
            message = getResources().getString(R.string.account_save_success);
        } else {
            message = getResources().getString(R.string.account_add_success);
            accountListIntent.putExtra(OMAConstants.accountAddedKey, true);
        }
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();

        // show the account list screen
        startActivity(accountListIntent);
    }

    /**
     * Shows the policy section only for stored MFA accounts with a login URL and a device id.
     * ENROLLED turns the switch on with "enabled", INITIATED turns it on with "enabling", and any
     * other status, including null, turns it off with "disabled".
     */
    public void setupInitialAccountPolicyConfiguration() {
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        UserAccount account = accountDb.getAccount(oldAccountName, oldCompanyName);
        pushChannelSwitch.setTextOff("");
        pushChannelSwitch.setTextOn("");

        if (account instanceof MFAAccount && account.getLoginUrl() != null) {
            MFAAccount mfaAccount = (MFAAccount) account;
            if (mfaAccount.getDeviceId() != null) {
                policySection.setVisibility(View.VISIBLE);
                if (mfaAccount.getPushEnrollmentStatus() != null && mfaAccount.getPushEnrollmentStatus() == OMAConstants.EnrollmentStatus.ENROLLED) {
                    pushChannelSwitch.setCheckedSilently(true, false);
                    pushStatusText.setText(getString(R.string.notifications_enabled));
                } else if (mfaAccount.getPushEnrollmentStatus() != null && mfaAccount.getPushEnrollmentStatus() == OMAConstants.EnrollmentStatus.INITIATED) {
                    pushChannelSwitch.setCheckedSilently(true, false);
                    pushStatusText.setText(getString(R.string.notifications_enabling));
                } else {
                    pushChannelSwitch.setCheckedSilently(false, false);
                    pushStatusText.setText(getString(R.string.notifications_disabled));
                }
                SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                // When the device details preference was never written it defaults to true. When
                // it is false the switch cannot be tapped.
                boolean isDeviceEnrolled = appPreferences.getBoolean("isDeviceDetailsSentToServer", true);
                if (isDeviceEnrolled) {
                    pushChannelSwitch.setClickable(true);
                } else {
                    pushChannelSwitch.setClickable(false);
                }
            }
        }
    }

    /**
     * Applies the same eligibility test as displaySaveButton. For any other account it returns
     * without starting the task, so taskCallback is never called.
     */
    private void syncAccountPolicy() {
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        UserAccount account = accountDb.getAccount(oldAccountName, oldCompanyName);
        if (!(account instanceof MFAAccount) || account.getLoginUrl() == null || ((MFAAccount) account).getDeviceId() == null) {
            return;
        }
        new AccountPolicySyncTask(taskCallback, ((MFAAccount) account)).execute();
    }

    private void displaySaveButton() {
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        UserAccount account = accountDb.getAccount(oldAccountName, oldCompanyName);
        if (!(account instanceof MFAAccount) || account.getLoginUrl() == null || ((MFAAccount) account).getDeviceId() == null) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ENABLED and IN_PROGRESS both send an enable request, and DISABLED sends a disable request.
     * With notifyServer set, PushChannelTask starts and the switch stays locked until onResult.
     */
    private void setPushChannelStatus(PushChannelStatus pushChannelStatus, boolean notifyServer) {
        boolean isPushEnabled = false;
        switch (pushChannelStatus) {
            case ENABLED:
                pushStatusText.setText(getResources().getString(R.string.notifications_enabled));
                isPushEnabled = true;
                break;
            case DISABLED:
                pushStatusText.setText(getResources().getString(R.string.notifications_disabled));
                break;
            case IN_PROGRESS:
                pushStatusText.setText(getResources().getString(R.string.notifications_enabling));
                isPushEnabled = true;
                break;
        }

        if (notifyServer) {
            AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
            UserAccount account = accountDb.getAccount(oldAccountName, oldCompanyName);
            new PushChannelTask(this, this, isPushEnabled, (MFAAccount) account)
                    .execute(new Void[]{});

            //disable the switch for time being. Once we get the status(success/failure) it
            //will enabled again.
            pushChannelSwitch.setClickable(false);
        }
    }

    @Override
    public void onResult(ConnectionResult result, Exception exception) {
        Log.v(TAG, "Inside onTaskComplete: result: " + result + " exception:" + exception);
        if (isFinishing()) {
            Log.d(TAG, "Activity is finishing.");
            return;
        }

        String message = getString(R.string.unable_to_process_your_request);
        Toast toast;
        if (exception != null) {
            // A failed enable request opens the retry dialog instead of a toast, and the switch
            // stays locked until the user picks an option.
            if (exception instanceof PushChannelEnableRequestFailedException) {
                PushChannelEnableRequestFailedException pushEx = (PushChannelEnableRequestFailedException) exception;
                showPushChannelRetryDialog(pushEx);
                return;
            } else if (exception instanceof OMMobileSecurityException) {
                message = getErrorMessage((OMMobileSecurityException) exception);
            }
            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
            // failure case
            revertPushChannelSwitch();
        } else {
            // Success requires no exception, a non-null result and HTTP 200; anything else shows
            // the generic message and reverts the switch.
            if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // success
                pushChannelSwitch.setClickable(true);
            } else {
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
                revertPushChannelSwitch();
            }
        }
    }

    /**
     * Undoes a user toggle without contacting the server. A checked switch goes back to off with
     * "disabled"; an unchecked one goes back on, with "enabled" if that was the captured text and
     * "enabling" otherwise.
     */
    private void revertPushChannelSwitch() {
        pushChannelSwitch.setClickable(true);
        PushChannelStatus pushStatus;
        if (pushChannelSwitch.isChecked()) {
            pushChannelSwitch.setCheckedSilently(false, false);
            pushStatus = PushChannelStatus.DISABLED;
        } else {
            pushChannelSwitch.setCheckedSilently(true, false);
            // Example: the user turns the switch off from "enabled" and the request fails, so the
            // switch goes back on and the text is "enabled" again.
            if (previousPushStatus.equals(getResources().getString(R.string.notifications_enabled))) {
                pushStatus = PushChannelStatus.ENABLED;
            } else {
                pushStatus = PushChannelStatus.IN_PROGRESS;
            }
        }
        setPushChannelStatus(pushStatus, false);
    }

    /**
     * Drives only the status text and the enable flag that setPushChannelStatus sends.
     */
    enum PushChannelStatus {

        IN_PROGRESS, ENABLED, DISABLED
    }

    private class NotificationEnabledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only when the device id in the broadcast equals the device id of the intent's
            // MFA account. It then shows "enabled" without another server call; in add mode the
            // account is null, so nothing matches.
            if (intent.getAction() != null && intent.getAction().equals("oracle.idm.mobile.authenticator.ACTION_NOTIFICATION_ENABLED")) {
                Log.d(TAG, "Inside NotificationEnabledReceiver#onReceive");
                String deviceId = intent.getStringExtra("deviceId");
                if (!TextUtils.isEmpty(deviceId) && account instanceof MFAAccount &&
                        deviceId.equals(((MFAAccount) account).getDeviceId())) {
                    setPushChannelStatus(PushChannelStatus.ENABLED, false);
                }
            }
        }
    }
}
