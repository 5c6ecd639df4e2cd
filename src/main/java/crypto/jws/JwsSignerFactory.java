package crypto.jws;

import app.jws.RSAProvider;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.KeyTypeException;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.crypto.impl.MACProvider;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.proc.JWSVerifierFactory;

import jws.verifier.ECDSAVerifier;
import jws.verifier.MACVerifier;
import jws.verifier.RSAVerifier;

import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates a JWS verifier for the header's algorithm from a secret key,
 * an RSA public key or an EC public key.
 */
@ThreadSafe
public class JwsSignerFactory implements JWSVerifierFactory {


    /**
     * The supported JWS algorithms.
     *
     * @see MACProvider#SUPPORTED_ALGORITHMS
     * @see RSAProvider#SUPPORTED_ALGORITHMS
     * @see ECDSAProvider#SUPPORTED_ALGORITHMS
     */
    public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS;


    static {
        // A LinkedHashSet keeps the first-seen order of the three groups and drops any algorithm
        // listed in more than one of them.
        Set<JWSAlgorithm> algs = new LinkedHashSet<>();
        algs.addAll(MACProvider.SUPPORTED_ALGORITHMS);
        algs.addAll(RSAProvider.SUPPORTED_ALGORITHMS);
        algs.addAll(ECDSAProvider.SUPPORTED_ALGORITHMS);
        // Callers get a read-only view, so the set cannot be changed after class initialisation.
        SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(algs);
    }


    /**
     * The JCA context.
     */
    private final JCAContext jcaContext = new JCAContext();


    @Override
    public JWSVerifier createJWSVerifier(JWSHeader header, Key key)
            throws JOSEException {

        final JWSVerifier verifier;
        // The groups are checked in this order, so an algorithm present in two groups gets the key
        // type and verifier of the first group that contains it.
        if (MACProvider.SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
            if (! (key instanceof SecretKey)) {
                throw new KeyTypeException(SecretKey.class);
            }
            SecretKey secretKey = (SecretKey)key;
            verifier = new MACVerifier(secretKey);
        } else if (RSAProvider.SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
            if (! (key instanceof RSAPublicKey)) {
                throw new KeyTypeException(RSAPublicKey.class);
            }
            RSAPublicKey rsaKey = (RSAPublicKey)key;
            verifier = new RSAVerifier(rsaKey);
        } else if (ECDSAProvider.SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
            if (! (key instanceof ECPublicKey)) {
                throw new KeyTypeException(ECPublicKey.class);
            }
            ECPublicKey ecKey = (ECPublicKey)key;
            verifier = new ECDSAVerifier(ecKey);
        } else {
            // An algorithm outside all three groups is rejected before any verifier exists, so no
            // provider is set in that case.
            throw new JOSEException("Unsupported JWS algorithm: " + header.getAlgorithm());
        }
        // Every verifier built here uses the provider supplied by this factory's JCA context, which
        // is shared by all calls.
        verifier.getJCAContext().setProvider(jcaContext.getProvider());
        return verifier;
    }


    @Override
    public Set<JWSAlgorithm> supportedJWSAlgorithms() {
        return SUPPORTED_ALGORITHMS;
    }


    @Override
    public JCAContext getJCAContext() {
        return jcaContext;
    }
}
