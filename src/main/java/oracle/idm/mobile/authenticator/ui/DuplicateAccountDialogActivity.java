/*
 * Handles an incoming account, passed as an intent extra, whose name and service match an existing
 * one. The user can replace the old account, save the new one under another name, or cancel.
 * Replacing an MFA account that has a login URL runs an AccountDeletionTask with this activity as
 * callback, and onTaskComplete then stores the new account; other replacements and renames write
 * to AccountDb directly. Successful saves end in returnToMain. Cancelling either runs a deletion
 * task for the new MFA account or sends a local cancel broadcast. The activity is sized like a
 * dialog and keeps its two dialogs in fields so onDestroy can dismiss them.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.AccountDeletionTask;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import callback.TaskCallback;

/**
 * Represents the UI to ask for new account name if existing account name matches with the new
 * account name.
 */
public class DuplicateAccountDialogActivity extends AuthenticationBaseActivity
        implements View.OnClickListener, TaskCallback<Boolean, Void> {

    private final static String TAG = DuplicateAccountDialogActivity.class.getSimpleName();

    private Dialog renameDialog;

    //UX to submit duplicate account
    private UserAccount account;
    private AlertDialog duplicateDialog;
    private AccountDb accountDatabase;

    /**
     * The toast uses the application context, so it stays visible after finish(). OMAActivity
     * receives the senderId and configuration extras this activity was started with, which may be
     * null.
     */
    private void returnToMain() {
        // Show account added message for both MFA and Credential Account
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.account_added_msg), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getApplicationContext(), OMAActivity.class);
        intent.putExtra("senderId", getIntent().getStringExtra("senderId"));
        intent.putExtra("configuration", getIntent().getSerializableExtra("configuration"));
        startActivity(intent);
        finish();
    }

    //Return unique account name
    private String generateUniqueName() {
        // Appends a numeric suffix to the incoming name, looking for a value that no account of
        // the same service uses, compared case-insensitively. The sorted list is walked once, and
        // each account equal to name-count raises count. With bob-1 and bob-2 under that service,
        // the walk hits bob-1, then bob-2, and returns bob-3. A match is only noticed if it is
        // visited while count equals its suffix, so the result depends on the sort order. If the
        // accounts cannot be read, the name comes back with no suffix.
        OMAApplication app = OMAApplication.getInstance();
        AccountDb accountDb = app.getAccountDatabase();
        String accName = account.getName();
        String service = account.getServiceName();
        StringBuilder dupAccName = new StringBuilder(accName);
        int count = 1;
        try {
            List<UserAccount> userAccountList = accountDb.getAllAccounts();
            Collections.sort(userAccountList, UserAccount.userNameComparator);
            for (UserAccount userAccount : userAccountList) {
                String dupName = accName + "-" + count;
                if (userAccount.getName().equalsIgnoreCase(dupName) && userAccount.getServiceName().equalsIgnoreCase(service)) {
                    count++;
                }
            }
            dupAccName.append("-");
            dupAccName.append(count);
        } catch (OMAuthenticationManagerException | IllegalStateException e) {
            Log.w(TAG, "error in fetching accounts", e);
        }
        return dupAccName.toString();
    }

    /**
     * Keeps touches outside from finishing the activity. Sizes the window to 90% of the display
     * width and half its height, so a 1080 by 1920 display gives 972 by 960.
     */
    private void configureDialogWindow() {
        this.setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        int maxWidth = (int) (width * 0.9);
        int maxHeight = (int) (height * 0.5);
        getWindow().setLayout(maxWidth, maxHeight);
    }

    /**
     * Shown when the chosen rename already exists. OK only dismisses it, leaving the rename dialog
     * open for another try.
     */
    private void showDuplicateAlert() {
        duplicateDialog = new AlertDialog.Builder(DuplicateAccountDialogActivity.this).create();

        duplicateDialog.setCanceledOnTouchOutside(false);
        View v = View.inflate(this, R.layout.dialog_duplicate_rename_ok, null);
        duplicateDialog.setView(v);

        Button ok = (Button) v.findViewById(R.id.okButton1);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                duplicateDialog.dismiss();
            }
        });
        duplicateDialog.show();
    }

    /**
     * Logs the message and shows an alert whose neutral OK button only closes it.
     */
    private void showErrorAlert(String message) {
        Log.e(TAG, message);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.error_title).setNeutralButton(R.string.ok_txt,
                null);
        alertDialog.show();
    }

    @Override
    public void onTaskStarted() {

    }

    public void onRenameRequested() {
        showRenameDialog();
    }

    //Click listener for the rename, replace and cancel buttons
    @Override
    public void onClick(View v) {
        // Rename returns without finishing, because the rename dialog belongs to this activity;
        // unknown ids also return. Replace and cancel fall through to finish().
        switch (v.getId()) {
            case R.id.replace_duplicate_account:

                replaceDuplicateAccount();
                break;
            case R.id.rename_duplicate_account:

                onRenameRequested();
                return;
            case R.id.cancelButton1:

                // An MFA account with a login URL gets a deletion task with no callback. Any other
                // account is reported through a local broadcast instead.
                if (account instanceof MFAAccount && account.getLoginUrl() != null) {
                    //Remove pairing details if user cancels duplicate account
                    MFAAccount mfaAccount = (MFAAccount) account;
                    new AccountDeletionTask(mfaAccount.getName(), mfaAccount.getServiceName(), mfaAccount.getDeviceId(), mfaAccount.getIssuer(), mfaAccount.getRequestSigningAlgorithm(), account.getLoginUrl(), null, true)
                            .execute();
                } else {
                    //Send broadcaster for cancel button click for CredentialAccount
                    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DuplicateAccountDialogActivity.this);
                    localBroadcaster.sendBroadcast(new Intent("oracle.idm.mobile.authenticator.ACTION_DUPLICATE_ACCOUNT_DIALOG_CANCELLED"));
                }
                break;
            default:
                return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //UX to submit duplicate account
        account = (UserAccount) getIntent().getSerializableExtra(OMAConstants.accountKey);
        setContentView(R.layout.duplicate_account_alert);

        configureDialogWindow();
        //INIT
        findViewById(R.id.rename_duplicate_account).setOnClickListener(this);
        findViewById(R.id.replace_duplicate_account).setOnClickListener(this);
        findViewById(R.id.cancelButton1).setOnClickListener(this);
        accountDatabase = OMAApplication.getInstance().getAccountDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs still showing are dismissed, so their windows do not outlive the activity.
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
            renameDialog = null;
        }

        if (duplicateDialog != null && duplicateDialog.isShowing()) {
            duplicateDialog.dismiss();
            duplicateDialog = null;
        }
    }

    @Override
    public void onTaskComplete(Boolean aBoolean, Exception e) {

        // When the task reports false and the incoming account is MFA, the old record is
        // soft-deleted locally. The incoming account shares its name and service, so those
        // identify it. Creation follows in both cases, then policies are merged. A failed create
        // only shows a toast, and the activity stays.
        if (!aBoolean) {
            //Delete the account
            if (account instanceof MFAAccount) {
                accountDatabase.softDeleteAccount(account.getName(), account.getServiceName());
            }
        }
        //Create duplicate account
        try {
            OMAApplication.getInstance().getAccountDatabase().createAccount(account);
            PolicyManager.getInstance().mergePolicies();
            returnToMain();
        } catch (OMMobileSecurityException err) {
            Log.e(TAG, err.getMessage(), err);
            Toast.makeText(this, R.string.provisioning_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTaskResult(Void aVoid) {

    }


    /**
     * UX replace duplicate account, deletes the existing account with the same name and adds the
     * account passed to the duplicate dialog
     */
    public void replaceDuplicateAccount() {
        // Looked up by the incoming account's name and service. The type and login URL of this
        // stored account, not of the new one, decide which path runs.
        UserAccount dbAccount = accountDatabase.getAccount(account.getName(), account.getServiceName());
        // An existing MFA account with a login URL is removed through an asynchronous task, and
        // onTaskComplete creates the new account afterwards. Other accounts are replaced
        // synchronously.
        if (dbAccount instanceof MFAAccount && dbAccount.getLoginUrl() != null) {
            MFAAccount mfaDbAccount = (MFAAccount) dbAccount;
            new AccountDeletionTask(mfaDbAccount.getName(), mfaDbAccount.getServiceName(), mfaDbAccount.getDeviceId(), mfaDbAccount.getIssuer(),
                    mfaDbAccount.getRequestSigningAlgorithm(), dbAccount.getLoginUrl(), this, false).execute();
        } else {
            //Delete the existing account directly
            accountDatabase.deleteAccount(account.getName(), account.getServiceName());
            //Create duplicate account
            try {
                accountDatabase.createAccount(account);
                returnToMain();
            } catch (OMMobileSecurityException err) {
                Log.e(TAG, err.getMessage(), err);
                Toast.makeText(this, R.string.provisioning_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * UX rename duplicate account, prompts the user to enter a new name
     */
    public void showRenameDialog() {
        renameDialog = new Dialog(this);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renameDialog.setContentView(R.layout.dialog_renamemfaaccount);

        final EditText input = (EditText) renameDialog.findViewById(R.id.account_name);
        // The field is prefilled with a suggested free name and focused. The keyboard request is
        // posted, so it runs after the dialog's view is attached.
        String uniqueName = generateUniqueName();
        input.setText(uniqueName);
        input.requestFocus();
        input.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        TextView ok = (TextView) renameDialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = input.getText().toString();
                // Blank or whitespace-only names raise an error alert and keep the dialog open.
                // The check trims, but the text is saved as typed.
                if (TextUtils.isEmpty(name.trim())) {
                    showErrorAlert(getResources().getString(R.string.account_name_empty));
                    return;
                } else {
                    // A name already used for this service shows the duplicate alert instead of
                    // saving.
                    if (accountDatabase.accountExists(name, account.getServiceName())) {
                        showDuplicateAlert();
                    } else {
                        // The new name is written into the incoming account before it is stored.
                        // Policies are merged only for MFA accounts, and the dialog is dismissed
                        // before leaving.
                        account.setUserName(name);

                        try {
                            accountDatabase.createAccount(account);
                            if (account instanceof MFAAccount)
                                PolicyManager.getInstance().mergePolicies();
                            if (renameDialog.isShowing()) {
                                renameDialog.dismiss();
                            }
                            returnToMain();
                        } catch (OMMobileSecurityException err) {
                            Log.e(TAG, err.getMessage(), err);
                            Toast.makeText(DuplicateAccountDialogActivity.this, R.string.provisioning_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        renameDialog.show();
    }
}
