package jws.verifier;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.util.Base64URL;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage;
import com.nimbusds.jose.crypto.impl.CriticalHeaderParamsDeferral;
import com.nimbusds.jose.crypto.impl.ECDSA;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.crypto.utils.ECChecks;

/**
 * Elliptic Curve Digital Signature Algorithm (ECDSA) verifier of
 * {@link com.nimbusds.jose.JWSObject JSON Web Signature (JWS) objects}.
 *
 * <p>This class is thread-safe.
 */
@ThreadSafe
public class ECDSAVerifier extends ECDSAProvider
		implements JWSVerifier {

	/**
	 * The critical header policy.
	 */
	private final CriticalHeaderParamsDeferral criticalHeaderChecker = new CriticalHeaderParamsDeferral();

	/**
	 * The public key.
	 */
	private final ECPublicKey publicKey;


	/**
	 * Creates a new Elliptic Curve Digital Signature Algorithm (ECDSA)
	 * verifier.
	 *
	 * @param publicKey The public key. Must be on the corresponding EC curve
	 *                  and not {@code null}. Must not be {@code null}.
	 *
	 * @throws JOSEException If the EC key is not compatible with any of the 
	 *                       supported JWS ECDSA algorithms.
	 */
	public ECDSAVerifier(final ECPublicKey publicKey)
		throws JOSEException {

		this (publicKey, null);
	}


	/**
	 * Creates a new Elliptic Curve Digital Signature Algorithm (ECDSA)
	 * verifier.
	 *
	 * @param publicKey The public key. Must be on the corresponding EC curve
	 *                  and not {@code null}. Must not be {@code null}.
	 * @param defCritHeaders The names of the critical header parameters that
	 *                       must be understood and processed by the JWS
	 *                       processor. May be {@code null} or empty.
	 *
	 * @throws JOSEException If the EC key is not compatible with any of the
	 *                       supported JWS ECDSA algorithms.
	 */
	public ECDSAVerifier(final ECPublicKey publicKey,
			     final Set<String> defCritHeaders)
		throws JOSEException {

		super(ECDSA.resolveAlgorithm(publicKey));

		this.publicKey = publicKey;

		// Rejects a key whose point is not on the curve of the resolved algorithm, using the first
		// curve listed for it. This runs after super(...), since supportedECDSAAlgorithm() depends
		// on the algorithm passed there.
		if (! ECChecks.isPointOnCurve(publicKey, Curve.forJWSAlgorithm(supportedECDSAAlgorithm()).iterator().next().toECParameterSpec()))
			throw new JOSEException("Curve / public key parameters mismatch");

		criticalHeaderChecker.setDeferredCriticalHeaderParams(defCritHeaders);
	}


	@Override
	public boolean verify(final JWSHeader header, 
			      final byte[] signingInput, 
			      final Base64URL signature)
		throws JOSEException {

		JWSAlgorithm alg = header.getAlgorithm();

		// An algorithm this key cannot serve is an error, unlike a bad signature, which only
		// returns false.
		if (! supportedJWSAlgorithms().contains(alg))
			throw new JOSEException(AlgorithmSupportMessage.unsupportedJWSAlgorithm(alg, supportedJWSAlgorithms()));

		if (! criticalHeaderChecker.headerPasses(header)) {
			return false;
		}

		byte[] jwsSignature = signature.decode();

		// JWS carries ECDSA as fixed-length R and S concatenated, e.g. 64 bytes for ES256 (32 +
		// 32); any other length is rejected before transcoding.
		if (ECDSA.getSignatureByteArrayLength(header.getAlgorithm()) != jwsSignature.length) {
			// Unexpected signature length
			return false;
		}

		try {
			// The JCA verifier expects DER; a signature that cannot be transcoded counts as a
			// mismatch, not an error.
			jwsSignature = ECDSA.transcodeSignatureToDER(jwsSignature);
		} catch (JOSEException e) {
			return false;
		}

		Signature dsa = ECDSA.getSignerAndVerifier(alg, getJCAContext().getProvider());

		try {
			dsa.initVerify(publicKey);
			dsa.update(signingInput);
			return dsa.verify(jwsSignature);
		} catch (InvalidKeyException e) {
			// A key the provider refuses is thrown as an error rather than reported as a failed
			// match.
			throw new JOSEException("Invalid EC public key: " + e.getMessage(), e);
		} catch (SignatureException e) {
			// treat exceptions class SignatureException as verify failure
			return false;
		}
	}
}
