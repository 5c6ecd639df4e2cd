package app.jws;

import com.nimbusds.jose.JWSAlgorithm;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base for HMAC signers; every subclass advertises the same fixed algorithm set to the parent.
 */
public abstract class HmacSignerBase extends JwsAlgorithmSupport {
    public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS;

    static {
        Set set = new LinkedHashSet<>();
        set.add(JWSAlgorithm.e);
        set.add(JWSAlgorithm.f);
        set.add(JWSAlgorithm.g);
        set.add(JWSAlgorithm.m);
        set.add(JWSAlgorithm.n);
        set.add(JWSAlgorithm.o);
        // Wrapped read-only so shared static set cannot be changed by callers; insertion order
        // kept.
        SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(set);
    }

    protected HmacSignerBase() {
        super(SUPPORTED_ALGORITHMS);
    }
}
