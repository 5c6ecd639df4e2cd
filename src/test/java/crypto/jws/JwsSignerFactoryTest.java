/*
 * Checks that JwsSignerFactory builds a verifier from a JWS header's algorithm and a key.
 * Signatures made with Nimbus signers for HS256, RS256 and ES256 must verify. Copies with a
 * swapped payload must not verify. An RSA key offered for an HMAC algorithm must be refused. The
 * sign, tampered and verify helpers build, alter and check compact JWS objects for the tests.
 */
package crypto.jws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyTypeException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.Curve;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class JwsSignerFactoryTest {

    private final JwsSignerFactory factory = new JwsSignerFactory();

    private boolean verify(JWSObject signed, Key key) throws Exception {
        // The verifier is chosen from the header alone, so one helper serves all three algorithms.
        return factory.createJWSVerifier(signed.getHeader(), key)
                .verify(signed.getHeader(), signed.getSigningInput(), signed.getSignature());
    }

    private static JWSObject sign(JWSAlgorithm alg, JWSSigner signer) throws Exception {
        JWSObject object = new JWSObject(new JWSHeader(alg), new Payload("{\"sub\":\"alice\"}"));
        object.sign(signer);
        return object;
    }

    private static JWSObject tampered(JWSObject signed) throws Exception {
        // The compact form is header.payload.signature. The dot is escaped because split takes a
        // regular expression.
        String[] parts = signed.serialize().split("\\.");
        // The header and signature stay as signed while the payload changes, so a correct verifier
        // must reject the result.
        return JWSObject.parse(parts[0] + "." + new Payload("{\"sub\":\"mallory\"}").toBase64URL() + "." + parts[2]);
    }

    @Test
    public void verifiesHmacRsaAndEcSignaturesAndRefusesTamperedOnes() throws Exception {
        // The 32 ASCII characters give a 256-bit key, the smallest key Nimbus's MACSigner accepts
        // for HS256.
        SecretKeySpec secret = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes("UTF-8"), "HmacSHA256");
        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        // 2048 bits is the smallest RSA key size that Nimbus's RSA signer accepts.
        rsaGen.initialize(2048);
        KeyPair rsa = rsaGen.generateKeyPair();
        KeyPairGenerator ecGen = KeyPairGenerator.getInstance("EC");
        // ES256 signs on the P-256 curve, so the EC key pair is generated on that curve.
        ecGen.initialize(Curve.P_256.toECParameterSpec());
        KeyPair ec = ecGen.generateKeyPair();

        JWSObject hs = sign(JWSAlgorithm.HS256, new MACSigner(secret));
        JWSObject rs = sign(JWSAlgorithm.RS256, new RSASSASigner(rsa.getPrivate()));
        JWSObject es = sign(JWSAlgorithm.ES256, new ECDSASigner((ECPrivateKey) ec.getPrivate()));

        assertTrue(verify(hs, secret));
        assertTrue(verify(rs, rsa.getPublic()));
        assertTrue(verify(es, ec.getPublic()));
        // Each tampered copy must fail with the same key that verifies the original.
        assertFalse(verify(tampered(hs), secret));
        assertFalse(verify(tampered(rs), rsa.getPublic()));
        assertFalse(verify(tampered(es), ec.getPublic()));
    }

    @Test
    public void refusesAKeyOfTheWrongType() throws Exception {
        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        rsaGen.initialize(2048);
        try {
            // An RSA public key cannot check an HMAC signature, so the factory must throw
            // KeyTypeException rather than return a verifier.
            factory.createJWSVerifier(new JWSHeader(JWSAlgorithm.HS256), rsaGen.generateKeyPair().getPublic());
            fail("an RSA key was taken for HS256");
        } catch (KeyTypeException expected) {
        }
    }
}
