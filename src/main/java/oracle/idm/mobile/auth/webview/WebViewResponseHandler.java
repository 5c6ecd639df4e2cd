package oracle.idm.mobile.auth.webview;

import java.util.Map;

import oracle.idm.mobile.auth.AuthContext;
import oracle.idm.mobile.auth.AuthListener;
import oracle.idm.mobile.auth.OMAuthenticationContext;

/**
 * Takes the web view the app gave for an embedded login: it is kept in the authentication context,
 * where the login page is shown, and the flow goes on.
 */
public class WebViewResponseHandler {
    private final AuthContext authContext;

    public WebViewResponseHandler(AuthContext authContext, boolean isWebviewProgressDialogEnabled) {
        this.authContext = authContext;
    }

    public void processResponse(Map<String, Object> response, AuthListener listener) {
        OMAuthenticationContext context = authContext.getAuthenticationContext();
        if (context != null) {
            context.getContextParams().put("webview_key", response.get("webview_key"));
        }
        listener.onSuccess(response);
    }
}
