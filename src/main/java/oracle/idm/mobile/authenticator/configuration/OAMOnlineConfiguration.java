/*
 * Enrolls an OAM account on the device over two paths that can run together. PushEnrollmentTask
 * sends device details with Basic credentials to the push preferences endpoint and keeps the
 * encryption key and IV in mEncryptionKey/mEncryptionIv. With both TOTP and push it then chains
 * NotificationEnrollmentTask to the login URL. startEnrollment instead runs an OAuth
 * resource-owner flow: setup, then authenticate, then ResourceAccessTask fetches the login URL
 * with the bearer token. Both paths meet in handleEnrollmentResult, processSecretKey and
 * saveAccount, which read the shared key fields, so push registration must run before saving a
 * push-capable account. Each outcome goes to the callback when set; otherwise it falls back to
 * toasts, a local broadcast or the home screen.
 */
package oracle.idm.mobile.authenticator.configuration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import android.support.v4.content.LocalBroadcastManager;
import challenge.ChallengeEvent;
import certificate.CertificateDecisionListener;
import app.localauth.LocalAuthCrypto;
import network.ConnectionFlags;
import notification.push.PushRegistrationManager;
import config.ConfigurationProvider;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.ChallengeParams;
import oracle.idm.mobile.auth.OAuthToken;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.UsernamePasswordChallengeHandler;
import oracle.idm.mobile.authenticator.ConnectionService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.OAMAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.ui.AuthenticationBaseActivity;
import oracle.idm.mobile.authenticator.ui.DuplicateAccountDialogActivity;
import oracle.idm.mobile.authenticator.ui.OAMOnlineConfigActivity;
import oracle.idm.mobile.authenticator.ui.OMAActivity;
import oracle.idm.mobile.authenticator.ui.RetryPushEnrollmentActivity;
import oracle.idm.mobile.configuration.AuthConfiguration;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.connection.SSLExceptionEvent;
import oracle.idm.mobile.crypto.CryptoException;
import oracle.idm.mobile.crypto.CryptoScheme;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrollment of an OAM account: obtains an OAuth token, fetches the secret key with it,
 * registers the device for push notifications and saves the account.
 */
public class OAMOnlineConfiguration implements Serializable {

    private final static String TAG = OAMOnlineConfiguration.class.getSimpleName();

    /**
     * Read by saveAccount and getEnrollmentType, so it decides the account's names, OTP
     * parameters, push endpoints and enrollment type.
     */
    private OAMConfiguration configuration;

    private String userName;
    /**
     * Kept as a plain field, not transient, so it is written along with the object when the object
     * is serialized into the retry Intent.
     */
    private String password;

    /**
     * Set by PushEnrollmentTask.doInBackground and read by saveAccount for push-capable accounts;
     * they stay null if that task has not run on this instance.
     */
    private String mEncryptionKey;
    private String mEncryptionIv;


    /**
     * Set by startEnrollment and logged out in handleEnrollmentResult. Being transient, it is null
     * in a deserialized copy, so the logout is skipped there.
     */
    private transient OMMobileSecurityService service;
    /**
     * Transient, so a copy that went through an Intent has no callback. Every result path checks
     * for null and then uses its own UI fallback instead.
     */
    private transient ResultCallback<ConnectionResult> callback;

    /**
     * callback may be null; in that case outcomes are shown through toasts, broadcasts and
     * activity launches rather than reported.
     */
    public OAMOnlineConfiguration(String userName, String password, OAMConfiguration configuration, ResultCallback<ConnectionResult> callback) {
        this.userName = userName;
        this.password = password;
        this.configuration = configuration;
        this.callback = callback;
    }

    /**
     * Creates the account from the configuration and saves it, unless an identical account already exists.
     *
     * @return false if the account is a duplicate and was not saved
     * @throws OMMobileSecurityException
     */
    private boolean saveAccount(String secretKey, Context context) throws OMMobileSecurityException {
        /* create new account. It will be saved to the account list */
        OAMAccount account = new OAMAccount();
        // The account is keyed by userName and the service name; the duplicate check below uses
        // the same pair.
        account.setNames(userName, configuration.getServiceName());
        OAMConfiguration.OAMSettingType oamSettingType = configuration.getSettingType ();
        // A configuration without a hashing algorithm passes a null crypto scheme to
        // setKeyParameters rather than a default.
        CryptoScheme oamTotpCryptoScheme = configuration.getHashingAlgorithm() != null ? CryptoScheme.getCryptoScheme (configuration.getHashingAlgorithm ()) : null;
        account.setEnrollmentType(getEnrollmentType());
        account.setSenderId (configuration.getSenderId());
        // secretKey is null for a push-only enrollment, because handleResponse saves before any
        // secret is fetched.
        account.setKeyParameters (configuration.getOtpDuration (), secretKey, configuration.getOtpLength (), oamTotpCryptoScheme, configuration.getSharedSecretEncoding ());
        // Only NOTIFICATION and BOTH accounts get the push key, IV and endpoints; these come from
        // the shared fields filled by PushEnrollmentTask.
        if (oamSettingType == OAMConfiguration.OAMSettingType.BOTH || oamSettingType == OAMConfiguration.OAMSettingType.NOTIFICATION) {
            account.configure(mEncryptionKey, mEncryptionIv, configuration.getPushPreferencesEndpoint(), configuration.getChallengeAnswerEndpoint(), true);
        }

        /* Get reference to the Account Database */
        AccountDb db = OMAApplication.getInstance().getAccountDatabase();

        /* check if the account entry is duplicate */
        if (db.accountExists(account.getName(), account.getServiceName())) {
            // A duplicate is not saved; the dialog activity gets the unsaved account instead.
            // NEW_TASK is added because context may be an application context rather than an
            // activity.
            Intent intent = new Intent(context, DuplicateAccountDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(OMAConstants.accountKey, account);
            context.startActivity(intent);
            // false means no callback and no home screen; the caller returns after the dialog is
            // shown.
            return false;
        }
        db.createAccount(account);
        return true;
    }

    /**
     * Builds the HTTP Basic credential value. For example, "user" and "pw" give "user:pw", which
     * encodes to "dXNlcjpwdw==". NO_WRAP keeps the result on one line, so it can go into a header.
     */
    private String encodeBasicCredentials(String username, String password) {
        String credentials = username + ":" + password;
        return Base64.encodeToString(credentials.getBytes (), Base64.NO_WRAP);
    }

    /**
     * Callback of the OAuth flow: answers the challenges and fetches the secret key once authenticated.
     */
    class OAuthFlowCallback implements ConfigurationProvider {

        /**
         * Shadows the outer TAG, so this class logs under its own simple name.
         */
        private final String TAG = OAuthFlowCallback.class.getSimpleName();
        /**
         * The login URL, which ResourceAccessTask later fetches with the bearer token to get the
         * secret key.
         */
        private String url;
        private String username;
        private String password;
        /**
         * Application context, used for toasts and local broadcasts, so they do not depend on the
         * activity being alive.
         */
        private Context context;
        /**
         * Kept for showSslErrorDialog, which casts it to AuthenticationBaseActivity, and as the
         * context handed to ResourceAccessTask.
         */
        private Activity activity;

        public OAuthFlowCallback(Activity activity, String username, String password, OAMConfiguration configuration ) {
            this.activity = activity ;
            this.context = activity.getApplicationContext();
            this.url = configuration.getLoginUrl();
            this.username = username;
            this.password = password;
        }

        /**
         * Starts the authentication once the setup is done, otherwise reports the error to the callback.
         */
        protected void _processSetupResponse(OMMobileSecurityService mobileSecurityService, OMMobileSecurityConfiguration omMobileSecurityConfiguration, OMMobileSecurityException e) {
            // Setup counts as done only when a configuration with an authentication URL comes
            // back. A null configuration, or one without that URL, goes straight to failure
            // reporting.
            if (omMobileSecurityConfiguration != null && omMobileSecurityConfiguration.getAuthenticationUrl () != null) {
                Log.i (TAG, "_processSetupResponse[OAuthFlowMobileServiceCallbackImpl] - setup done!");
                try {
                    // authenticate reports through onAuthenticationResult, so a successful call
                    // returns here and skips the failure reporting below.
                    mobileSecurityService.authenticate();
                    return;
                } catch (OMMobileSecurityException e1) {
                    Log.e(TAG, e1.getMessage());
                    // The authenticate failure replaces the setup exception, so the callback
                    // receives the later error.
                    e = e1;
                }
            } else {
                Log.e (TAG, "_processSetupResponse[OAuthFlowMobileServiceCallbackImpl] - setup failed!");
            }
            /*if the process went wrong notify the callback*/
            if (callback != null) {
                // Failure reaches the callback with a null result, so callers must read the
                // exception, which may itself be null when setup just returned no configuration.
                callback.onResult(null, e);
            } else {
                Toast.makeText (context, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                LocalBroadcastManager.getInstance (context).sendBroadcast (new Intent ("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED"));
            }
        }

        /**
         * Fetches the secret key with <code>ResourceAccessTask</code> once the authentication context is valid
         */
        protected void _processAuthenticationResponse(OMMobileSecurityService omMobileSecurityService, OMAuthenticationContext omAuthenticationContext, OMMobileSecurityException e) {
            /*If it failed to get the authentication context notify the user*/
            if (omAuthenticationContext == null || !omAuthenticationContext.isValid()) {
                // A missing context and an invalid one are treated alike; the exception passed on
                // may be null.
                Log.e (TAG, "_processAuthenticationResponse[OAuthFlowMobileServiceCallbackImpl] - authContext null or invalid!");
                if (callback != null) {
                    callback.onResult(null, e);
                } else {
                    Toast.makeText (context, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                    LocalBroadcastManager.getInstance (context).sendBroadcast (new Intent ("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED"));
                }
                return;
            }

            Log.d (TAG, "_processAuthenticationResponse[OAuthFlowMobileServiceCallbackImpl] - authContext valid!");
            /*send a fetch token request to fetch secret_key*/
            AuthConfiguration authConfiguration = (AuthConfiguration) omMobileSecurityService.getConfiguration();

            // GET comes first; ResourceAccessTask.onPostExecute retries the same URL with POST if
            // GET does not return 2xx.
            new ResourceAccessTask(activity, omAuthenticationContext, url, authConfiguration.getScopes())
                    .execute("GET");
        }

        /**
         * callback to answer either the username password challenge or the untrusted certificate challenge
         * @param omMobileSecurityService
         * @param challengeParams
         * @param usernamePasswordChallengeHandler
         */
        @Override
        public void onChallenge(OMMobileSecurityService omMobileSecurityService, ChallengeParams challengeParams, UsernamePasswordChallengeHandler usernamePasswordChallengeHandler) {
            // With null parameters the handler is never answered, so the flow does not continue.
            if (challengeParams == null)
                return;
            switch(challengeParams.getType()){
                case UNTRUSTED_SERVER_CERTIFICATE:
                    Map<String, Object> parameters = challengeParams.getParameters();
                    // Takes element 0 of the chain stored under this key, and only that
                    // certificate is trusted on accept.
                    final X509Certificate certificate = ((X509Certificate[]) parameters.get("untrusted_server_certificate_chain_key"))[0];
                    ((AuthenticationBaseActivity) activity).showSslErrorDialog(challengeParams, null, new CertificateDecisionListener() {

                        @Override
                        public void onAccept() {
                            try {
                                OMAApplication app = OMAApplication.getInstance();
                                ConnectionService service = app.getConnectionService();
                                //Add the accepted certificate to the trust manager
                                service.getCertificateService().addCertificate (certificate);
                                // The connection service is reset only after the certificate is
                                // added. The challenge is answered after that, so the resumed flow
                                // runs once the new certificate is in place.
                                app.resetConnectionService();
                                // A null response answers the certificate challenge and lets the
                                // flow continue.
                                usernamePasswordChallengeHandler.handleResponse(null);
                            } catch (CertificateException e1) {
                                Log.e (TAG, e1.getMessage (), e1);
                                // If the certificate cannot be added, the challenge is left
                                // unanswered and only a toast is shown.
                                Toast.makeText (context, R.string.certificate_failure_message, Toast.LENGTH_LONG).show ();
                            }
                        }

                        @Override
                        public void onReject() {
                            //Cancel retrieving token from server.
                            // Since the certificate is not accepted.
                            LocalBroadcastManager.getInstance (context).sendBroadcast (new Intent ("oracle.idm.mobile.authenticator.ACTION_REJECT_UNTRUSTED_CERTIFICATE"));
                        }
                    });
                    break;
                case USERNAME_PWD_REQUIRED:
                    // The keys are the ones the username/password handler reads. The values come
                    // from the outer object's userName and password fields, not this callback's
                    // own fields.
                    Map<String ,Object> userNamePassword = new HashMap<> ();
                    userNamePassword.put ("username_key", userName);
                    userNamePassword.put ("password_key", password);
                    usernamePasswordChallengeHandler.handleResponse (userNamePassword);
                    break;
            }
        }

        /**
         * Challenge events are not handled.
         * @param mobileSecurityService mobileSecurityService
         * @param challengeParams challengeParams
         * @param challengeEvent challengeEvent
         */
        @Override
        public void onChallengeEvent(OMMobileSecurityService mobileSecurityService, ChallengeParams challengeParams, ChallengeEvent challengeEvent) {

        }

        /**
         * Setup errors are not handled here.
         *
         * @param service service
         * @param exception exception
         */
        @Override
        public void onSetupError(OMMobileSecurityService service, OMMobileSecurityException exception) {

        }

        /**
         * @return no handler
         */
        @Override
        public Handler getHandler() {
            return null;
        }

        /**
         * callback to return value of authentication flow
         * @param omMobileSecurityService omMobileSecurityService
         * @param omAuthenticationContext omAuthenticationContext
         * @param e e
         */
        @Override
        public void onAuthenticationResult(OMMobileSecurityService omMobileSecurityService, OMAuthenticationContext omAuthenticationContext, OMMobileSecurityException e) {
            // Every authentication outcome, success or failure, goes through
            // _processAuthenticationResponse.
            _processAuthenticationResponse (omMobileSecurityService, omAuthenticationContext, e);
        }

        /**
         * callback to returning values of setup phase of authentication flow
         * @param omMobileSecurityService omMobileSecurityService
         * @param omMobileSecurityConfiguration omMobileSecurityConfiguration
         * @param e e
         */
        @Override
        public void onSetupResult(OMMobileSecurityService omMobileSecurityService, OMMobileSecurityConfiguration omMobileSecurityConfiguration, OMMobileSecurityException e) {
            // Setup outcomes go through _processSetupResponse, which either starts authentication
            // or reports failure.
            _processSetupResponse (omMobileSecurityService, omMobileSecurityConfiguration, e);
        }


    }

    /**
     * Fetches the login URL with the OAuth bearer token. The response goes to
     * handleEnrollmentResult, which reads the secret key from it.
     */
    class ResourceAccessTask extends AsyncTask<String, Void, ConnectionResult> {

        /**
         * The activity from OAuthFlowCallback, later used for toasts, broadcasts and activity
         * launches.
         */
        private Context context;
        /**
         * Stays null on success; when set, it is passed on with whatever result came back.
         */
        private OMMobileSecurityException exception;
        private String url;
        private OMAuthenticationContext authContext;
        private Set<String> scopes;
        /**
         * Set in doInBackground and read in onPostExecute to decide between passing the result on
         * and retrying.
         */
        private String requestMethod;

        public ResourceAccessTask (Context context, OMAuthenticationContext authContext, String url, Set<String> scopes) {
            this.url = url;
            this.authContext = authContext;
            this.scopes = scopes;
            this.context = context;
        }

        @Override
        protected ConnectionResult doInBackground (String ... methods) {
            // Any value other than "GET" is sent as a POST.
            String requestMethod = methods[0];
            List<OAuthToken> oauthTokens = this.authContext.getTokens ();
            Map<String, String> headers = new HashMap<String, String>();
            String header = OMAConstants.HttpHeaders.authorizationHeader;
            // Only the first token of the authentication context becomes the bearer value; the
            // others are ignored.
            String value = "Bearer "  + oauthTokens.get( 0 ).getValue();
            headers.put(header, value);

            //fire actual connection call to service running on back-end server
            ConnectionService connectionService = OMAApplication.getInstance ().getConnectionService ();
            ConnectionResult result =  null;
            URL requestUrl = null;

            try{
                requestUrl = new URL (url);
            } catch (MalformedURLException e) {
                e.printStackTrace ();
            }

            try{
                if(requestMethod.equals("GET")){
                    this.requestMethod = "GET";
                    result = connectionService.fetch (requestUrl, headers);
                }else{
                    this.requestMethod = "POST";
                    String body = null;
                    // The POST carries a null body but still asks for a response, which is parsed
                    // the same way as the GET result.
                    result = connectionService.requestWithMode(requestUrl,headers,body,"application/json",ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);
                }
            } catch (OMMobileSecurityException e) {
                // Kept so onPostExecute can pass it to handleEnrollmentResult together with a null
                // result.
                exception = e;
                Log.d(TAG, "_doInBackground[OAuthResourceAccessTask] request method : " + this.requestMethod + " !",e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConnectionResult result) {
            // A POST result is always passed on, even on failure, while a GET result is passed on
            // only when 2xx. So there is at most one retry. For example, GET returning 405 gives
            // 405/100 = 4, which starts a POST.
            if(requestMethod.equals("POST") || (result != null && result.getStatusCode()/100 == 2)){
                handleEnrollmentResult (result, context, exception);
            }else{
                Log.d(TAG, "_onPostExecute[OAuthResourceAccessTask] result of GET is not OK hence retrying with POST!");
                // A new task is created because an AsyncTask instance can only be executed once.
                new ResourceAccessTask(context, authContext, url, scopes).execute("POST");
            }
        }
    }

    /**
     * Fetches the secret key from the login URL with Basic credentials; it is used after push
     * registration when the setting type is BOTH.
     */
    public class NotificationEnrollmentTask extends AsyncTask<String, Void, ConnectionResult> {

        private final String TAG = NotificationEnrollmentTask.class.getSimpleName();
        private OAMConfiguration.OAMSettingType settingType;
        /**
         * Doubles as a cache: doInBackground sends only while it is null, so a result is never
         * requested twice.
         */
        private ConnectionResult response;
        private Context context;
        private String endpoint;
        private OMMobileSecurityException exception;

        public NotificationEnrollmentTask(Context context, OAMConfiguration.OAMSettingType settingType) {
            this.settingType = settingType;
            this.context = context;
        }

        /**
         * Sends an empty-body POST that expects a JSON response. A null endpoint returns null,
         * which handleEnrollmentResult reports as a failure.
         */
        private ConnectionResult sendRequest(String endpoint, String username, String password) throws MalformedURLException, OMMobileSecurityException {

            // Build header param
            Map<String, String> headers = new HashMap<String, String>();
            String credential = encodeBasicCredentials(username, password);
            headers.put(OMAConstants.HttpHeaders.authorizationHeader, "Basic " + credential);
            if (endpoint == null) {
                return null;
            }

            // Send request to server
            URL url = new URL(endpoint);
            return OMAApplication.getInstance().getConnectionService().requestWithMode(url, headers, "", "application/json", ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, " onPreExecute");
        }


        @Override
        protected ConnectionResult doInBackground(String... params) {
            Log.d(TAG, "Inside doInBackground");
            if (response == null) {
                // Expects exactly username, password and endpoint, in that order; any other count
                // yields null with no exception set.
                if (params.length != 3) {
                    return null;
                }

                endpoint = params[2];
                String username = params[0];
                String password = params[1];

                try {
                    response = sendRequest(endpoint, username, password);
                } catch (MalformedURLException mue) {
                    // A malformed URL is turned into INTERNAL_ERROR, so the callback sees an
                    // OMMobileSecurityException.
                    exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
                    Log.e(TAG, mue.getLocalizedMessage());
                } catch (OMMobileSecurityException omme) {
                    exception = omme;
                    Log.e(TAG, omme.getMessage(), omme);
                }
            }

            return response;
        }



        @Override
        protected void onPostExecute(ConnectionResult response) {
            // Shares the secret-key handling with the OAuth path.
            handleEnrollmentResult (response, context, exception);
        }
    }

    /**
     * The OAuth service is logged out first on every outcome, so the token is dropped whether or
     * not the secret key is read.
     */
    private void handleEnrollmentResult(ConnectionResult response, Context context, Exception exception) {
        if(service != null) {
            service.logout(true);
        }
        //if the response is 2xx, read the secret key
        if (response != null&&response.getStatusCode()/100==2)
            processSecretKey(response, context, exception);
        else {
            if (callback != null)
                callback.onResult(response, exception);
            else {
                Toast.makeText (context, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                LocalBroadcastManager.getInstance (context).sendBroadcast (new Intent ("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED"));
            }
        }
    }

    private void openHomeActivity(Context context) {
        // open the homeActivity
        Intent homeActivity = new Intent(context,  OMAActivity.class);
        // Tells the home activity that an account was just added.
        homeActivity.putExtra(OMAConstants.accountAddedKey, true);
        // NEW_TASK is needed because context may be an application context or a non-activity
        // context.
        homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeActivity);
    }

    /**
     * NOTIFICATION maps to PUSH and BOTH maps to TOTPAndPUSH; any other setting type falls back to
     * TOTP.
     */
    private OMAConstants.EnrollmentType getEnrollmentType() {
        switch (configuration.getSettingType()) {
            case NOTIFICATION:
                return OMAConstants.EnrollmentType.PUSH;
            case BOTH:
                return OMAConstants.EnrollmentType.TOTPAndPUSH;
            default:
                return OMAConstants.EnrollmentType.TOTP;
        }
    }

    /**
     * When the JSONObject response with the 'secret_key' is received,
     * it will add the account to encapsulate the Data
     * @param response : JSONObject response
     * @param context : Context of the application
     * @param e : Exception passed to the callback when no secret key is returned
     */
    private void processSecretKey(ConnectionResult response, Context context, Exception e) {
        try {
            // A body that is not a JSON object, or that has no "secret_key", throws JSONException
            // and is reported through the catch block as INTERNAL_ERROR.
            JSONObject json = new JSONObject (response.getResponseString());
            String secret = json.getString("secret_key");
            /* Check if secret is obtained */
            if (secret != null) {
                /* Create the Account object after retrieving the secret key from Server */
                if(saveAccount(secret, context)) {
                    if(callback != null){
                        // Success passes the raw response with a null exception.
                        callback.onResult(response, null);
                    }else{
                        openHomeActivity(context);
                    }
                }
            } else {
                if(callback != null){
                    callback.onResult(null, e);
                }else{
                    Toast.makeText (context, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                    LocalBroadcastManager.getInstance (context).sendBroadcast (new Intent ("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED"));
                }
            }
        } catch (JSONException | OMMobileSecurityException e1) {
            Log.e (TAG, e1.getMessage());
            OMMobileSecurityException mse = new OMMobileSecurityException (OMErrorCode.INTERNAL_ERROR);
            if(callback != null){
                callback.onResult(null, mse);
            }else {
                Toast.makeText (context, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                LocalBroadcastManager.getInstance (context).sendBroadcast(new Intent ("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED"));
            }
        }
    }

    /**
     *To start the enrollment process for OAM enrollment
     *<code> service.setup() </code>
     * */
    public void startEnrollment(Activity activity, String username, String password, OAMConfiguration  configuration) {
        // These keys configure the SDK for OAuth 2.0 with the resource-owner password grant, the
        // configured client ID and scope, and the OAM OAuth endpoint.
        Map<String, Object> config = new HashMap<String, Object> ();
        config.put("AuthServerType", OMMobileSecurityService.AuthServerType.OAuth20);
        config.put("OAMOAuthServiceEndpoint", configuration.getServiceEndpoint());
        config.put("OAuthAuthorizationGrantType", OAuthAuthorizationGrantType.RESOURCE_OWNER);
        config.put("ApplicationName", "OMA");
        config.put("OAuthClientID", configuration.getClientId());
        config.put("OAuthScope", configuration.getScope());
        try {
            // The service is kept in the field so handleEnrollmentResult can log it out later.
            // setup reports back through OAuthFlowCallback.onSetupResult, not through a return
            // value.
            service = new OMMobileSecurityService(activity.getApplicationContext(), config, new OAuthFlowCallback(activity, username, password, configuration));
            service.setup();
        } catch (OMMobileSecurityException e) {
            Log.e(TAG, e.getLocalizedMessage());
            if (callback != null) {
                callback.onResult(null, e);
            } else {
                Toast.makeText (activity, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                LocalBroadcastManager.getInstance (activity).sendBroadcast (new Intent ("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED"));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            OMMobileSecurityException mosExc = new OMMobileSecurityException (OMErrorCode.INTERNAL_ERROR);
            if (callback != null) {
                callback.onResult(null, mosExc);
            } else {
                Toast.makeText (activity, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                LocalBroadcastManager.getInstance (activity).sendBroadcast (new Intent ("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED"));
            }
        }
    }

    /**
     * Registers the device for push notifications. On success it either saves the account (push
     * only), chains the secret-key fetch (BOTH) or updates an existing account.
     */
    public class PushEnrollmentTask extends AsyncTask<String, Void, ConnectionResult> {

        private final String TAG = PushEnrollmentTask.class.getSimpleName();
        private String username;
        private String password;
        private ConnectionResult response;
        private Context context;
        private OAMConfiguration configuration;
        private OAMConfiguration.OAMSettingType settingType;
        private ProgressDialog progressDialog;
        private OMMobileSecurityException exception;
        private String encryptionIv;
        private String encryptionKey;

        public PushEnrollmentTask(Context context, OAMConfiguration configuration, String username, String password) {
            this.username = username;
            this.password = password;
            this.configuration = configuration;
            this.context = context;
            this.settingType = configuration.getSettingType();
        }

        @Override
        protected ConnectionResult doInBackground (String... strings) {
            String endpoint = configuration.getPushPreferencesEndpoint();
            Log.d(TAG,"prefs endpoint: "+ endpoint);
            AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();

            // A key and IV already stored for this user and service are reused; new ones are
            // generated only when both are missing.
            this.encryptionKey = accountDb.getEncryptionKey(username, configuration.getServiceName());
            this.encryptionIv = accountDb.getEncryptionIv(username, configuration.getServiceName());
            if (this.encryptionKey == null && this.encryptionIv == null) {
                try {
                    /* Generating Encryption Key and Initialization Vector for use by push service */
                    this.encryptionKey = LocalAuthCrypto.generateSecretKeyBase64(context);
                    this.encryptionIv = LocalAuthCrypto.generateSaltString(context);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
            // Copied to the outer fields, where saveAccount reads them when it configures the push
            // account later.
            mEncryptionKey = encryptionKey;
            mEncryptionIv = encryptionIv;
            try {
                response = sendEnrollmentRequest(endpoint, username, password, encryptionKey, encryptionIv);
            } catch (MalformedURLException mue) {
                Log.e(TAG, mue.getLocalizedMessage());
                exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, mue);
            } catch (OMMobileSecurityException omme) {
                Log.e(TAG, omme.getMessage(), omme);
                exception = omme;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                exception = new OMMobileSecurityException (OMErrorCode.INTERNAL_ERROR, e);
            } finally {
                // Runs on every exit from the request, including the error paths; onPostExecute
                // calls it again and the null check makes that second call do nothing.
                dismissProgressDialog();
            }
            return response;
        }

        @Override
        protected void onPostExecute(ConnectionResult response) {
            dismissProgressDialog();
            Log.v (TAG, "Response in push notification configuration : " + response);
            if (exception != null) {
                // Only these three connection-level error codes offer a retry screen; any other
                // error just shows a toast, and the callback is not called on either path.
                if (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(exception.getErrorCode()) || OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(exception.getErrorCode()) || OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION.getErrorCode().equals(exception.getErrorCode())) {

                    Intent intent = new Intent(context, RetryPushEnrollmentActivity.class);
                    intent.putExtra("configuration", configuration);
                    // Passes this outer object through the Intent as a Serializable. The transient
                    // service and callback are not carried over, so the retry runs with a null
                    // callback.
                    intent.putExtra("oamConfiguration", OAMOnlineConfiguration.this);
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    intent.putExtra("errorType", OMAConstants.RetryErrorType.SERVER);
                    // The exception is attached only when its event is an SSL one, so the retry
                    // screen can deal with the certificate.
                    if (exception.getExceptionEvent() instanceof SSLExceptionEvent) {
                        intent.putExtra("sslException", exception);
                    }
                    intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity (intent);
                } else {
                    Toast.makeText (context, R.string.enroll_server_failed_message, Toast.LENGTH_SHORT).show ();
                }
            } else {
                // exception is null on this branch, so a BOTH enrollment continues and any other
                // type goes to handleResponse with no error.
                if (settingType == OAMConfiguration.OAMSettingType.BOTH) {
                    //TOTP and push: the secret key is fetched as well
                    String[] params = {username, password, configuration.getLoginUrl()};
                    new NotificationEnrollmentTask(context, settingType).execute(params);
                } else {
                    handleResponse(response, exception);
                }
            }
        }

        /**
         * Method that send enrollment request to OAM server.
         *
         * @throws MalformedURLException
         * @throws OMMobileSecurityException
         * @throws JSONException
         */
        private ConnectionResult sendEnrollmentRequest(String endpoint, String username, String password, String encryptionKey, String encryptionIv) throws MalformedURLException, OMMobileSecurityException, JSONException {

            // Build header param
            Map<String, String> headers = new HashMap<String, String>();
            String credential = encodeBasicCredentials(username, password);
            headers.put(OMAConstants.HttpHeaders.authorizationHeader, "Basic " + credential);
            // Credentials go in the Authorization header, while the body describes the device and
            // carries the push key material.
            headers.put(OMAConstants.HttpHeaders.acceptHeader, "application/json");

            // Build entity param
            JSONObject json = new JSONObject();
            // A fixed tenant name is sent for every enrollment.
            String businessKey = "tenant-001";
            json.put("tenantName", businessKey);
            json.put("imei", MFAUtility.getDeviceId(context));
            json.put("locale", Locale.getDefault());
            json.put("date", MFAUtility.currentTimestamp());
            // The registration token is looked up from the configured sender ID, so the server can
            // address this device's push channel.
            String registrationToken = PushRegistrationManager.getInstance().resolveSenderId(configuration.getSenderId());
            json.put("omaRegistrationToken", registrationToken);
            json.put("mobileType", "Android");
            json.put("pushServiceProvider", "GCM");
            json.put("osVersion", MFAUtility.getOsVersion());
            json.put("omaVersion", OMAApplication.getInstance().getAppVersionName());
            // replaceFirst removes only the first space; for example, "Pixel 7 Pro" becomes
            // "Pixel7 Pro".
            json.put("friendlyName", Build.MODEL.replaceFirst(" ", ""));
            json.put("primaryDevice", "true");
            json.put("userInfo", username);
            json.put("encKey", encryptionKey);
            json.put("iv", encryptionIv);

            // Send request to server
            URL url = new URL(endpoint);
            // The body is the JSON above, sent with a UTF-8 JSON content type, and a response is
            // requested.
            return OMAApplication.getInstance().getConnectionService().requestWithMode(url, headers, json.toString(), "application/json;charset=UTF-8", ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);
        }

        private void handleResponse(ConnectionResult response, OMMobileSecurityException exception) {
            boolean isAccountUpdate = configuration.isAccountUpdate();
            Log.v(TAG, "isAccountUpdate : " + isAccountUpdate);
            // An update only marks the existing account; it never calls saveAccount.
            if (isAccountUpdate) {
                //The enrollment is for the update the existing account
                if (response != null&&response.getStatusCode()/100==2) {
                    AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
                    //mark as primary device
                    accountDb.updateSyncState(configuration.getName(), configuration.getServiceName(), true);
                    Toast.makeText (context, R.string.account_updated_succesfully_message, Toast.LENGTH_LONG).show ();
                    // The config screen is closed only if the task was started with it as context;
                    // the home screen opens in either case.
                    if (context instanceof OAMOnlineConfigActivity) {
                        OAMOnlineConfigActivity activity = (OAMOnlineConfigActivity) context;
                        activity.close();
                    }
                    openHomeActivity(context);
                } else if (response != null&&response.getStatusCode() == 401) {
                    //authentication failed
                    Toast.makeText (context, R.string.authentication_failure_message, Toast.LENGTH_LONG).show ();
                } else {
                    if (callback != null) {
                        callback.onResult (response, exception);
                    } else {
                        Toast.makeText (context, R.string.account_updation_failed_message, Toast.LENGTH_LONG).show ();
                    }
                }
            } else {
                // BOTH has its own path through NotificationEnrollmentTask, and a TOTP-only
                // configuration stops here with no further action.
                if (configuration.getSettingType() != OAMConfiguration.OAMSettingType.NOTIFICATION) {
                    //Only a push-only enrollment saves the account here.
                    return;
                }
                if (response != null&&response.getStatusCode()/100==2) {
                    try {
                        //Save account with secret key as null
                        if (saveAccount(null, context)) {
                            if(callback != null){
                                callback.onResult(response, exception);
                            }else{
                                openHomeActivity(context);
                            }
                        }
                    } catch (OMMobileSecurityException omme) {
                        // A save failure is passed to the callback together with the successful
                        // push response.
                        exception = omme;
                        if(callback != null){
                            callback.onResult(response, exception);
                        }else{
                            Toast.makeText (context, R.string.fail_to_create_new_account, Toast.LENGTH_LONG).show ();
                        }
                    }
                } else {
                    if(callback != null){
                        callback.onResult(response, exception);
                    }else{
                        Toast.makeText (context, R.string.failed_to_register_push_message, Toast.LENGTH_LONG).show ();
                    }
                }
            }
        }

        /**
         * Nulls the field after dismissing, so repeated calls are harmless.
         */
        private void dismissProgressDialog() {
            if (progressDialog != null) {
                progressDialog.dismiss ();
                progressDialog = null;
            }
        }
    }
}
