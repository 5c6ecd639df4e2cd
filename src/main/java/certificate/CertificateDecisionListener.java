package certificate;

/**
 * The user's answer to the untrusted server certificate dialog.
 */
public interface CertificateDecisionListener {

    void onAccept();

    void onReject();
}
