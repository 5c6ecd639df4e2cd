package oracle.idm.mobile.auth;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import config.ConfigurationProvider;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.connection.SSLExceptionEvent;

/**
 * Runs the authentications of one OMMobileSecurityService: collects the input through the
 * challenges, authenticates off the main thread, turns an untrusted server certificate into the
 * UNTRUSTED_SERVER_CERTIFICATE challenge (any answer retries: the app has trusted it by then), and
 * reports the result to the app callback. Callbacks run on the callback's handler.
 */
public class AuthFlowController {
    private static AuthFlowController instance;

    private final String identifier = UUID.randomUUID().toString();
    private final AuthContext authContext;
    private final AuthListener resultListener = new AuthListener() {
        @Override
        public void onSuccess(Map<String, Object> resultMap) {
            report(null);
        }

        @Override
        public void onError(OMErrorCode errorCode) {
            report(new OMMobileSecurityException(errorCode));
        }
    };

    public AuthFlowController(OMMobileSecurityService service) {
        authContext = new AuthContext(service);
        authContext.addAuthService(new OAuthResourceOwnerService(authContext,
                new ChallengeHandler(service.getConfiguration(), service.getCallback())));
    }

    /** The controller whose flow ran last. */
    public static AuthFlowController getInstance() {
        return instance;
    }

    /** Names this controller's flows: a context is valid only for the controller that made it. */
    public String getIdentifier() {
        return identifier;
    }

    /** Runs the task on the callback's handler, or on the main thread when it has none. */
    public static void post(ConfigurationProvider callback, Runnable task) {
        Handler handler = callback.getHandler();
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(task);
    }

    /** Hands a challenge to the app callback's onChallenge; the handler's handleResponse resumes the flow. */
    public static void processChallenge(final OMMobileSecurityService service, final ChallengeParams params,
                                        final UsernamePasswordChallengeHandler challengeHandler) {
        post(service.getCallback(), () -> service.getCallback().onChallenge(service, params, challengeHandler));
    }

    /** Authenticates anew, or passes a still valid context through. */
    public void authenticate() {
        instance = this;
        OMAuthenticationContext context = authContext.getAuthenticationContext();
        AuthenticationService authService;
        if (context != null && context.isValid(identifier, true)) {
            authService = new PassthroughAuthenticationService(authContext, null);
        } else {
            authContext.setAuthenticationContext(new OMAuthenticationContext(identifier));
            authService = authContext.getAuthService(AuthenticationService.Type.OAUTH20_RO_SERVICE);
        }
        authService.collectChallengeInput(new HashMap<String, Object>(), resume(authService));
    }

    public void logout() {
        OMAuthenticationContext context = authContext.getAuthenticationContext();
        if (context != null) {
            context.getTokens().clear();
            context.getContextParams().clear();
        }
        authContext.setAuthenticationContext(null);
    }

    /** Goes on with the input a challenge collected, or reports the error it was refused with. */
    private AuthListener resume(final AuthenticationService authService) {
        return new AuthListener() {
            @Override
            public void onSuccess(Map<String, Object> input) {
                proceed(authService, input);
            }

            @Override
            public void onError(OMErrorCode errorCode) {
                report(new OMMobileSecurityException(errorCode));
            }
        };
    }

    private void proceed(final AuthenticationService authService, Map<String, Object> input) {
        final OMAuthenticationContext context = authContext.getAuthenticationContext();
        if (input != null) {
            context.getContextParams().putAll(input);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                authService.handleAuthentication(resultListener, context);
                if (context.getStatus() == OMAuthenticationContext.Status.SUCCESS) {
                    report(null);
                }
            } catch (OMMobileSecurityException e) {
                if (e.getExceptionEvent() instanceof SSLExceptionEvent) {
                    challengeCertificate((SSLExceptionEvent) e.getExceptionEvent(), authService);
                } else {
                    report(e);
                }
            }
        });
    }

    private void challengeCertificate(SSLExceptionEvent event, AuthenticationService authService) {
        OMMobileSecurityService service = authContext.getMobileSecurityService();
        ChallengeParams params = new ChallengeParams(OMAuthenticationChallengeType.UNTRUSTED_SERVER_CERTIFICATE);
        params.putParameter("untrusted_server_certificate_chain_key", event.getCertificateChain());
        params.putParameter("untrusted_server_url_key", event.getServerUrl());
        new CertificateChallengeHandler(service).handleChallenge(service, params, resume(authService));
    }

    private void report(final OMMobileSecurityException exception) {
        final OMMobileSecurityService service = authContext.getMobileSecurityService();
        final OMAuthenticationContext context = exception == null ? authContext.getAuthenticationContext() : null;
        post(service.getCallback(), () -> service.getCallback().onAuthenticationResult(service, context, exception));
    }

    /** The UNTRUSTED_SERVER_CERTIFICATE challenge: any answer, null too, means the certificate is trusted now. */
    private static class CertificateChallengeHandler extends UsernamePasswordChallengeHandler {
        private AuthListener listener;

        CertificateChallengeHandler(OMMobileSecurityService service) {
            super(service.getConfiguration(), service.getCallback());
        }

        @Override
        protected void handleChallenge(OMMobileSecurityService service, ChallengeParams params, AuthListener listener) {
            this.listener = listener;
            processChallenge(service, params, this);
        }

        @Override
        public void handleResponse(Map<String, Object> response) {
            listener.onSuccess(response);
        }

        @Override
        public void verifyResponse(Map<String, Object> response) {
        }
    }
}
