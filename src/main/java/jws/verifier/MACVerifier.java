package jws.verifier;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.util.Base64URL;

import java.util.Set;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.CriticalHeaderParamsDeferral;
import com.nimbusds.jose.crypto.impl.HMAC;
import com.nimbusds.jose.crypto.impl.MACProvider;
import com.nimbusds.jose.crypto.utils.ConstantTimeUtils;

/**
 * Message Authentication Code (MAC) verifier of 
 * {@link com.nimbusds.jose.JWSObject JSON Web Signature (JWS)} objects.
 *
 * <p>This class is thread-safe.
 */
@ThreadSafe
public class MACVerifier extends MACProvider
	implements JWSVerifier {

	/**
	 * The critical header policy.
	 */
	private final CriticalHeaderParamsDeferral criticalHeaderChecker = new CriticalHeaderParamsDeferral();


	/**
	 * Creates a new Message Authentication Code (MAC) verifier.
	 *
	 * @param secretKey The secret key used for HMAC signature verification. 
	 *                  Must not be {@code null}.
	 *
	 * @throws KeyLengthException If the secret length is invalid.
	 */
	public MACVerifier(final SecretKey secretKey)
		throws KeyLengthException {

		this(secretKey.getEncoded());
	}


	/**
	 * Creates a new Message Authentication Code (MAC) verifier.
	 *
	 * @param secret The shared secret. Must not be {@code null}.
	 *
	 * @throws KeyLengthException If the secret length is invalid.
	 */
	public MACVerifier(final byte[] secret)
		throws KeyLengthException {

		this(secret, null);
	}
	
	
	/**
	 * Creates a new Message Authentication Code (MAC) verifier.
	 *
	 * @param secret         The shared secret. Must not be {@code null}.
	 * @param defCritHeaders The names of the critical header parameters that
	 *                       must be understood and processed by the JWS
	 *                       processor. May be {@code null} or empty.
	 *
	 * @throws KeyLengthException If the secret length is invalid.
	 */
	public MACVerifier(final byte[] secret, 
			   final Set<String> defCritHeaders)
		throws KeyLengthException {

		// The superclass checks the secret against SUPPORTED_ALGORITHMS and throws
		// KeyLengthException if its length is invalid.
		super(secret, SUPPORTED_ALGORITHMS);

		criticalHeaderChecker.setDeferredCriticalHeaderParams(defCritHeaders);
	}


	@Override
	public boolean verify(final JWSHeader header,
			      final byte[] signingInput, 
			      final Base64URL signature)
		throws JOSEException {

		// A header with critical parameters that are neither handled nor deferred fails before any
		// MAC work.
		if (! criticalHeaderChecker.headerPasses(header)) {
			return false;
		}

		// The header's algorithm picks the HMAC variant; the MAC is recomputed over the exact
		// signing input with the shared secret.
		byte[] expectedHMAC = HMAC.compute(getJCAAlgorithmName(header.getAlgorithm()), getSecret(), signingInput, getJCAContext().getProvider());

		// Constant-time comparison, so the time taken does not depend on how many leading bytes of
		// a guessed MAC are right.
		return ConstantTimeUtils.areEqual(expectedHMAC, signature.decode());
	}
}
