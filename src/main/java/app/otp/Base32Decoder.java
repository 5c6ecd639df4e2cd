package app.otp;

import java.util.Locale;

/**
 * Base32 decoder (RFC 4648 alphabet), case-insensitive, with optional '=' padding.
 */
public class Base32Decoder {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * @return the decoded bytes; null if the input is null or holds a character outside the
     * alphabet; empty if it holds fewer than 8 bits
     */
    public byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        String data = encoded.trim().toUpperCase(Locale.US);
        int end = data.length();
        while (end > 0 && data.charAt(end - 1) == '=') {
            end--;
        }
        byte[] out = new byte[end * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < end; i++) {
            int value = ALPHABET.indexOf(data.charAt(i));
            if (value < 0) {
                return null;
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }
}
