/*
 * Turns the data URI of an incoming intent into an account configuration. The scheme and authority
 * choose the kind of account. A TOTP authority under either accepted scheme gives an
 * MFAConfiguration, any other authority under oraclemobileauthenticator gives an OAMConfiguration,
 * and anything else yields null. Each query entry is split into a key and a value, the value is
 * URL-decoded, and the key, matched without regard to case, picks the setter; several settings
 * accept two key spellings. After all entries are read, the issuer stands in for a missing service
 * name.
 */
package oracle.idm.mobile.authenticator.configuration;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAConstants;

/**
 * Extracts the account configuration from the configuration uri contained in the intent passed by the other activity
 */
public class ConfigurationUriParser {

    private static final String TAG = ConfigurationUriParser.class.getSimpleName();

    private Intent intent;

    /**
     * Create instance of configuration parser
     *
     * @param intent The intent object passed by the other activity
     */
    public ConfigurationUriParser(Intent intent) {
        this.intent = intent;
    }

    /**
     * Parse the configuration uri contained in the intent
     *
     * @return The account configuration object
     */
    public AccountConfiguration parseConfigurationUri() {

        Log.v(TAG, "parseConfigurationUri");

        // Returned as is, with no fields set, when the intent has no data URI; once the URI's kind
        // is known it is replaced by a typed configuration.
        AccountConfiguration accountConfiguration = new AccountConfiguration();

        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            String authority = data.getAuthority();
            String path = data.getPath();
            // A URI without a scheme or authority cannot be classified, so null is returned
            // instead of a configuration.
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(authority)) {
                return null;
            }

            scheme = scheme.toLowerCase();
            // The raw query is split on '&' before any decoding, so an escaped %26 inside a value
            // does not split it; a URI with no query leaves queryStrings null and skips the key
            // loop entirely.
            String encodedQuery = data.getEncodedQuery();
            String queryStrings[] = null;
            if(encodedQuery != null) {
                queryStrings = encodedQuery.split("&");
            }
            String accountNameFromPath = MFAUtility.extractName(path);

            if (authority.equalsIgnoreCase("TOTP") && (scheme.equals("oraclemobileauthenticator") || scheme.equals("otpauth"))) {
                //MFA account creation
                accountConfiguration = new MFAConfiguration();
                accountConfiguration.setServerType("mfa");
            }
            else if (scheme.equals("oraclemobileauthenticator") && !authority.equalsIgnoreCase("TOTP")) {
                //OAM account creation
                accountConfiguration = new OAMConfiguration();
                accountConfiguration.setServerType("oam");
            }
            else {
                return null;
            }

            if (queryStrings != null) {
                boolean serviceNameFound = false;
                for (String queryString : queryStrings) {
                    // here is the server type is either oam OR mfa server
                    String[] parameter = null;
                    if (accountConfiguration.getServerType().equalsIgnoreCase("mfa")) {
                        parameter = queryString.split("=");
                    }
                    else if (accountConfiguration.getServerType().equalsIgnoreCase("oam")) {
                        parameter = queryString.split("::=");
                    }

                    // Take AccountName form url path, if it has value
                    if (!TextUtils.isEmpty(accountNameFromPath)) {
                        accountConfiguration.setName(accountNameFromPath);
                    }

                    // Only entries that split into exactly two parts are used. A bare key, an
                    // empty value such as Issuer= (the trailing empty part is dropped, leaving one
                    // part) or a value holding the separator such as k=a=b (three parts) is
                    // skipped.
                    if (parameter != null && parameter.length == 2) {
                        try {
                            // Only the value is URL-decoded, so '+' becomes a space and %xx
                            // escapes are resolved; the key is compared as received. A value
                            // with a malformed escape is kept as received.
                            parameter[1] = URLDecoder.decode(parameter[1], "UTF8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        // Keys are tried in order and the first match wins. Keys guarded by
                        // instanceof apply to one configuration kind only, so otp on an OAM URI or
                        // SenderId on an MFA URI matches nothing and is ignored, like any unknown
                        // key.
                        if (parameter[0].equalsIgnoreCase("Issuer")) {
                            accountConfiguration.setIssuer(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("ServiceName") || parameter[0].equalsIgnoreCase("CompanyName")) {
                            // An empty service name neither sets the field nor counts as found, so
                            // the issuer fallback still applies.
                            if (!TextUtils.isEmpty(parameter[1])) {
                                accountConfiguration.setServiceName(parameter[1]);
                                serviceNameFound = true;
                            }
                        }
                        else if (parameter[0].equalsIgnoreCase("LoginURL")) {
                            accountConfiguration.setLoginUrl(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("digits") || parameter[0].equalsIgnoreCase("OTPLength")) {
                            // The value must be a decimal integer; otherwise Integer.parseInt
                            // throws NumberFormatException, which this method does not catch. The
                            // same holds for KeyPairLength, and for period and TimeStep through
                            // Long.parseLong.
                            accountConfiguration.setOtpLength(Integer.parseInt(parameter[1]));
                        }
                        else if (parameter[0].equalsIgnoreCase("otp") && accountConfiguration instanceof MFAConfiguration) {
                            ((MFAConfiguration) accountConfiguration).setOtp(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("deviceId") && accountConfiguration instanceof MFAConfiguration) {
                            ((MFAConfiguration) accountConfiguration).setDeviceId(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("KeyPairLength") && accountConfiguration instanceof MFAConfiguration) {
                            ((MFAConfiguration) accountConfiguration).setKeyPairLength(Integer.parseInt(parameter[1]));
                        }
                        else if (parameter[0].equalsIgnoreCase("RSA") && accountConfiguration instanceof MFAConfiguration) {
                            ((MFAConfiguration) accountConfiguration).setRequestSigningAlgorithm(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("RequestId") && accountConfiguration instanceof MFAConfiguration) {
                            ((MFAConfiguration) accountConfiguration).setRequestId(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("AccountName")) {
                            // Used only when neither the path nor an earlier AccountName entry
                            // gave a name, so the first name found wins.
                            if (TextUtils.isEmpty(accountConfiguration.getName())) {
                                accountConfiguration.setName(parameter[1]);
                            }
                        }
                        else if (parameter[0].equalsIgnoreCase("SharedSecretEncoding") || parameter[0].equalsIgnoreCase("SSE")) {
                            accountConfiguration.setSharedSecretEncoding(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("ServiceType")) {
                            String parameterValue = null;
                            // Compared after decoding, so the URI must carry the value as
                            // TOTP%2BPUSH; a literal '+' decodes to a space and then passes
                            // through unchanged. A match is stored as the enum name TOTPAndPUSH,
                            // and other values are stored as given.
                            if ("TOTP+PUSH".equalsIgnoreCase(parameter[1])) {
                                parameterValue = OMAConstants.EnrollmentType.TOTPAndPUSH.name();
                            }
                            else {
                                parameterValue = parameter[1];
                            }

                            accountConfiguration.setServiceType(parameterValue);
                        }
                        else if (parameter[0].equalsIgnoreCase("algorithm") || parameter[0].equalsIgnoreCase("HashingAlgorithm")) {
                            accountConfiguration.setHashingAlgorithm(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("period") || parameter[0].equalsIgnoreCase("TimeStep")) {
                            accountConfiguration.setOtpDuration(Long.parseLong(parameter[1]));
                        }
                        else if (parameter[0].equalsIgnoreCase("SharedSecretValue") || parameter[0].equalsIgnoreCase("secret")) {
                            accountConfiguration.setSharedSecret(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("SharedSecretAuthServerType") && accountConfiguration instanceof OAMConfiguration) {
                            ((OAMConfiguration) accountConfiguration).setSsAuthType(OMMobileSecurityService.AuthServerType.getAuthServerType(parameter[1]));
                        }
                        else if (parameter[0].equalsIgnoreCase("NotificationAuthServerType") && accountConfiguration instanceof OAMConfiguration) {
                            ((OAMConfiguration) accountConfiguration).setNotificationAuthType(OMMobileSecurityService.AuthServerType.getAuthServerType(parameter[1]));
                        }
                        else if (parameter[0].equalsIgnoreCase("OTPAlgorithm")) {
                            accountConfiguration.setOtpAlgorithm(parameter[1]) ;
                        }
                        else if (parameter[0].equalsIgnoreCase("PushPreferencesEndpoint") && accountConfiguration instanceof OAMConfiguration) {
                            ((OAMConfiguration) accountConfiguration).setPushPreferencesEndpoint(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("ChallengeAnswerEndpoint") && accountConfiguration instanceof OAMConfiguration) {
                            ((OAMConfiguration) accountConfiguration).setChallengeAnswerEndpoint(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("SenderId") && accountConfiguration instanceof OAMConfiguration) {
                            ((OAMConfiguration) accountConfiguration).setSenderId(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("OAMOAuthServiceEndpoint") && accountConfiguration instanceof OAMConfiguration) {
                            ((OAMConfiguration) accountConfiguration).setServiceEndpoint(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("OAuthClientID") && accountConfiguration instanceof OAMConfiguration) {
                            ((OAMConfiguration) accountConfiguration).setClientId(parameter[1]);
                        }
                        else if (parameter[0].equalsIgnoreCase("OAuthScope") && accountConfiguration instanceof OAMConfiguration) {
                            //Scope Example: OAuthScope=scope1,scope2
                            String[] seperatedScopes = parameter[1].split(",");
                            // Each comma-separated scope is decoded again with Uri.decode,
                            // although the whole value was already URL-decoded. The HashSet drops
                            // duplicates and keeps no order: scope1,scope2,scope1 yields the two
                            // scopes scope1 and scope2.
                            Set<String> scopes = new HashSet<String>();
                            for (String scope : seperatedScopes) {
                                scopes.add(Uri.decode(scope));
                            }

                            ((OAMConfiguration) accountConfiguration).setScope(scopes);
                        }
                    }
                }

                String issuer = accountConfiguration.getIssuer();
                // Example: Issuer=Example with no non-empty ServiceName or CompanyName entry gives
                // the service name Example; a non-empty ServiceName found anywhere in the query is
                // kept instead.
                if (!serviceNameFound && !TextUtils.isEmpty(issuer)) {
                    accountConfiguration.setServiceName(issuer);
                }

                return accountConfiguration;
            }
        }
        // Reached when the intent has no data URI, which gives an empty AccountConfiguration, or
        // when the URI has no query, which gives a typed configuration with only its server type
        // set.
        return accountConfiguration;
    }
}
