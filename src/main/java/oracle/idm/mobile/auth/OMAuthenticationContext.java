package oracle.idm.mobile.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of an authentication: its status, the tokens it got, and the input its challenges
 * collected. It is valid for the flow controller (identifier) that made it.
 */
public class OMAuthenticationContext {

    public enum Status {
        IN_PROGRESS,
        SUCCESS
    }

    private final String identifier;
    private final List<OAuthToken> tokens = new ArrayList<>();
    private final Map<String, Object> contextParams = new HashMap<>();
    private Status status = Status.IN_PROGRESS;

    OMAuthenticationContext(String identifier) {
        this.identifier = identifier;
    }

    /** Authenticated, with tokens of which none has expired. */
    public boolean isValid() {
        return status == Status.SUCCESS && isValid(identifier, true);
    }

    /** Holds tokens of the flow with this identifier; with checkExpiry, none of them expired. */
    public boolean isValid(String identifier, boolean checkExpiry) {
        if (!this.identifier.equals(identifier) || tokens.isEmpty()) {
            return false;
        }
        for (OAuthToken token : tokens) {
            if (checkExpiry && token.isExpired()) {
                return false;
            }
        }
        return true;
    }

    public List<OAuthToken> getTokens() {
        return tokens;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
