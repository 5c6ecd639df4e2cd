package oracle.idm.mobile;

import android.content.Context;

import java.util.Map;

import config.ConfigurationProvider;
import oracle.idm.mobile.auth.AuthFlowController;
import oracle.idm.mobile.configuration.AuthConfiguration;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

/**
 * The identity SDK's entry point: set up with a configuration map, it authenticates the user
 * against the configured server and reports each step to the app callback.
 */
public class OMMobileSecurityService {

    /** The kinds of authentication server, by the value an enrollment link names them with. */
    public enum AuthServerType {
        HTTPBasicAuth("HTTPBasicAuth"),
        OAuth20("OAuth20");

        private final String value;

        AuthServerType(String value) {
            this.value = value;
        }

        /** The type with this value (case ignored), or null. */
        public static AuthServerType getAuthServerType(String value) {
            for (AuthServerType type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    private final Context context;
    private final ConfigurationProvider callback;
    private final AuthConfiguration configuration;
    private final AuthFlowController flowController;

    /**
     * @throws OMMobileSecurityException INVALID_INPUT when the map lacks what the server type needs
     */
    public OMMobileSecurityService(Context context, Map<String, Object> config, ConfigurationProvider callback)
            throws OMMobileSecurityException {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.configuration = new AuthConfiguration(config);
        this.flowController = new AuthFlowController(this);
    }

    /** Reports the configuration to the callback's onSetupResult. */
    public void setup() {
        AuthFlowController.post(callback, () -> callback.onSetupResult(this, configuration, null));
    }

    /** Starts an authentication: its challenges and its result go to the callback. */
    public void authenticate() throws OMMobileSecurityException {
        flowController.authenticate();
    }

    public OMMobileSecurityConfiguration getConfiguration() {
        return configuration;
    }

    /** Drops the tokens and the credentials of the last authentication. */
    public void logout(boolean isForgetDevice) {
        flowController.logout();
    }

    public Context getApplicationContext() {
        return context;
    }

    public ConfigurationProvider getCallback() {
        return callback;
    }
}
