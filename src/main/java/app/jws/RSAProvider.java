/*
 * Supplies an abstract base for RSA JWS providers, whose constructor hands the parent one shared,
 * read-only set of RSASSA-PKCS1 and PSS algorithms.
 */
package app.jws;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.impl.BaseJWSProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base for RSA verifiers; every subclass advertises the same fixed algorithm set to the parent.
 */
public abstract class RSAProvider extends BaseJWSProvider {
    public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS;

    static {
        // Insertion order is kept, so the set lists RS256 to RS512 before PS256 to PS512.
        Set set = new LinkedHashSet<>();
        set.add(JWSAlgorithm.RS256);
        set.add(JWSAlgorithm.RS384);
        set.add(JWSAlgorithm.RS512);
        set.add(JWSAlgorithm.PS256);
        set.add(JWSAlgorithm.PS384);
        set.add(JWSAlgorithm.PS512);
        SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(set);
    }

    protected RSAProvider() {
        super(SUPPORTED_ALGORITHMS);
    }
}
