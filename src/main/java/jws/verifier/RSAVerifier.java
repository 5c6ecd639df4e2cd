package jws.verifier;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.util.Base64URL;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.CriticalHeaderParamsDeferral;
import com.nimbusds.jose.crypto.impl.RSASSA;

import app.jws.RSAProvider;

/**
 * RSA verifier of {@link com.nimbusds.jose.JWSObject JSON Web Signature (JWS)}
 * objects.
 * 
 * <p>This class is thread-safe.
 */
@ThreadSafe
public class RSAVerifier extends RSAProvider
	implements JWSVerifier {

	/**
	 * The critical header policy.
	 */
	private final CriticalHeaderParamsDeferral criticalHeaderChecker = new CriticalHeaderParamsDeferral();

	/**
	 * The public RSA key.
	 */
	private final RSAPublicKey publicKey;


	/**
	 * Creates a new RSA verifier.
	 *
	 * @param publicKey The public RSA key. Must not be {@code null}.
	 */
	public RSAVerifier(final RSAPublicKey publicKey) {

		this (publicKey, null);
	}


	/**
	 * Creates a new RSA verifier.
	 *
	 * @param publicKey      The public RSA key. Must not be {@code null}.
	 * @param defCritHeaders The names of the critical header parameters that
	 *                       must be understood and processed by the JWS
	 *                       processor. May be {@code null} or empty.
	 */
	public RSAVerifier(final RSAPublicKey publicKey, 
			   final Set<String> defCritHeaders) {

		// Checked here because nothing else in this constructor uses the key before verify.
		if (publicKey == null)
			throw new IllegalArgumentException("The public RSA key must not be null");

		this.publicKey = publicKey;

		criticalHeaderChecker.setDeferredCriticalHeaderParams(defCritHeaders);
	}


	@Override
	public boolean verify(final JWSHeader header,
			      final byte[] signingInput,
			      final Base64URL signature)
		throws JOSEException {

		// Unhandled critical header parameters fail the check before the key is used.
		if (! criticalHeaderChecker.headerPasses(header)) {
			return false;
		}

		Signature verifier = RSASSA.getSignerAndVerifier(header.getAlgorithm(), getJCAContext().getProvider());

		try {
			// Kept in its own try so an unusable key throws, while a SignatureException below only
			// returns false.
			verifier.initVerify(publicKey);
		} catch (InvalidKeyException e) {
			throw new JOSEException("Invalid public RSA key: " + e.getMessage(), e);
		}

		try {
			verifier.update(signingInput);
			// No length check precedes this, unlike the ECDSA verifier; a malformed signature that
			// makes the provider throw SignatureException yields false.
			return verifier.verify(signature.decode());
		} catch (SignatureException e) {
			return false;
		}
	}
}
