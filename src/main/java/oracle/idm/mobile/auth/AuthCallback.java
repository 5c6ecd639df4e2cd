package oracle.idm.mobile.auth;

import java.util.Map;

import oracle.idm.mobile.OMErrorCode;

public interface AuthCallback {

    /**
     * Called once authentication completes; the map keys depend on the caller.
     */
    void onSuccess(Map<String, Object> resultMap);

    void onError(OMErrorCode errorCode);

}
