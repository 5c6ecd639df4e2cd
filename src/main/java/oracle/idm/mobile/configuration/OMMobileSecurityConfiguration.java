package oracle.idm.mobile.configuration;

import java.net.URL;

/**
 * What an OMMobileSecurityService is set up with: the server URL it authenticates against.
 */
public abstract class OMMobileSecurityConfiguration {

    /** Where a browser-based login shows its pages. */
    public enum BrowserMode {
        EMBEDDED,
        EXTERNAL
    }

    private final URL authenticationUrl;

    protected OMMobileSecurityConfiguration(URL authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    public URL getAuthenticationUrl() {
        return authenticationUrl;
    }

    /** The configuration names no identity domain, so none is asked for. */
    public boolean isIdentityDomainRequired() {
        return false;
    }
}
