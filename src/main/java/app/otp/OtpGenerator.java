/*
 * Computes HMAC-based one-time passwords. formatTotp calls totp, which turns timestamps into a
 * step count and passes it to hotp. hotp encodes the counter as bytes for dynamicTruncate, which
 * computes the HMAC, pulls a 31-bit value from it and reduces it to the requested number of
 * decimal digits. zeroPad then restores any leading zeros.
 */
package app.otp;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.idm.mobile.crypto.CryptoException;
import oracle.idm.mobile.crypto.CryptoScheme;

public abstract class OtpGenerator {

    /**
     * Null or empty data or key raise IllegalArgumentException rather than CryptoException. A
     * missing JCA algorithm, a rejected key or a failed doFinal are wrapped in CryptoException.
     */
    public static byte[] hmac(byte[] data, byte[] key, CryptoScheme scheme) throws CryptoException {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Data cannot be null or empty");
        }
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        // Builds the JCA MAC name by prefixing "Hmac" and dropping hyphens, so an algorithm name
        // of "SHA-256" becomes "HmacSHA256".
        String algo = "Hmac" + scheme.getAlgorithmName().replace("-", "");
        Mac mac = null;
        try {
            mac = Mac.getInstance(algo);
            SecretKeySpec spec = new SecretKeySpec(key, algo);
            mac.init(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        }
        try {
            return mac.doFinal(data);
        } catch (IllegalStateException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Prepends zeros until the string reaches length, so zeroPad(4321, 6) gives "004321". A number
     * already at or past length is returned unchanged.
     */
    private static String zeroPad(int number, int length) {
        String num = String.valueOf(number);
        int rem = length - num.length();
        StringBuilder str = new StringBuilder(num);
        while (rem > 0) {
            str.insert(0, "0");
            --rem;
        }
        return str.toString();
    }

    public static int hotp(Context ctx,
                           long counter,
                           byte[] key,
                           int windowSize,
                           boolean tolerateNegativeOtp, CryptoScheme scheme) throws CryptoException {
        byte[] data = ByteUtils.toBytes(counter);
        return dynamicTruncate(ctx, data, key, windowSize, tolerateNegativeOtp, scheme);
    }

    public static int dynamicTruncate(Context ctx,
                                      byte[] data,
                                      byte[] key,
                                      int windowSize,
                                      boolean tolerateNegativeOtp, CryptoScheme scheme) throws CryptoException {
        byte[] hmac = hmac(data, key, scheme);
        // The low nibble of the last byte selects the 4-byte window to read
        final int offset = hmac[hmac.length - 1] & 0xf;
        // Masking the top bit keeps the combined value non-negative, so the modulo below never
        // yields a negative code. The offset is at most 15, so up to byte 18 is read, which needs
        // an HMAC of at least 19 bytes.
        final int b1 = (hmac[offset] & 0x7f) << 24;
        final int b2 = (hmac[offset + 1] & 0xff) << 16;
        final int b3 = (hmac[offset + 2] & 0xff) << 8;
        final int b4 = (hmac[offset + 3] & 0xff);
        final int nrOfDigits = 6;
        // A windowSize below 1 falls back to 6 digits: windowSize 0 takes the value modulo
        // 1,000,000, and windowSize 8 takes it modulo 100,000,000.
        return (b1 | b2 | b3 | b4) % (int) Math.pow(10, windowSize < 1 ? nrOfDigits : windowSize);
    }

    public static int totp(Context ctx,
                           long timestampSec,
                           long timestampStartSec,
                           long interval,
                           byte[] key,
                           int windowSize,
                           boolean tolerateNegativeOtp, CryptoScheme scheme) throws CryptoException {
        // Integer division floors the elapsed time into whole steps: timestamp 95, start 0 and
        // interval 30 give step 3. An interval of zero throws ArithmeticException.
        final long count = (timestampSec - timestampStartSec) / interval;
        return hotp(ctx, count, key, windowSize, tolerateNegativeOtp, scheme);
    }

    public static String formatTotp(Context ctx,
                                    long timestampSec,
                                    long timestampStartSec,
                                    long interval,
                                    byte[] key,
                                    int windowSize,
                                    boolean tolerateNegativeOtp, CryptoScheme scheme) throws CryptoException {
        final int totp = totp(ctx, timestampSec, timestampStartSec, interval,
                key, windowSize, tolerateNegativeOtp, scheme);
        // Padding puts back the leading zeros lost in the int result, so a code of 42 with
        // windowSize 6 becomes "000042".
        return zeroPad(totp, windowSize);
    }

}
