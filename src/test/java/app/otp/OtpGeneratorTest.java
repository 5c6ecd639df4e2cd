/*
 * Checks OtpGenerator.formatTotp against the SHA-1, SHA-256 and SHA-512 test vectors of RFC 6238,
 * then checks one six-digit code. The seeds go through Base32Decoder first, so the decoder and the
 * generator are tested together.
 */
package app.otp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oracle.idm.mobile.crypto.CryptoScheme;

@RunWith(RobolectricTestRunner.class)
public class OtpGeneratorTest {
    /**
     * Unix times in seconds from the RFC's table, in the same order as each row's expected codes.
     * The last time exceeds the int range (2147483647), so the times are longs.
     */
    private static final long[] TIMES = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};

    /** RFC 6238 appendix B: the seeds (in Base32, as accounts keep them) and their 8-digit codes. */
    @Test
    public void rfc6238VectorsForSha1Sha256AndSha512() throws Exception {
        Object[][] vectors = {
                {CryptoScheme.SHA1, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ",
                        new String[] {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"}},
                {CryptoScheme.SHA256, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====",
                        new String[] {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"}},
                {CryptoScheme.SHA512, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
                        + "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA=",
                        new String[] {"90693936", "25091201", "99943326", "93441116", "38618901", "47863826"}}};
        for (Object[] vector : vectors) {
            // Each row holds the scheme, the Base32 seed and the expected 8-digit codes, read back
            // by index and cast to their types.
            byte[] seed = new Base32Decoder().decode((String) vector[1]);
            for (int i = 0; i < TIMES.length; i++) {
                // Each call passes 0 and 30, matching the RFC's start time and 30-second step, and
                // asks for 8 digits. With a 30-second step, time 59 falls in step 1.
                assertEquals(((String[]) vector[2])[i], OtpGenerator.formatTotp(null, TIMES[i], 0, 30, seed, 8, false,
                        (CryptoScheme) vector[0]));
            }
        }
        // six digits, the hand-added accounts' length: the last six, leading zeros kept
        byte[] seed = new Base32Decoder().decode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        // The 8-digit code at this time is 07081804. Its last six digits, 081804, are expected,
        // with the leading zero kept.
        assertEquals("081804", OtpGenerator.formatTotp(null, 1111111109L, 0, 30, seed, 6, false, CryptoScheme.SHA1));
    }
}
