package app.otp;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * @return the value as 8 bytes, big-endian (the RFC 4226 counter)
     */
    public static byte[] toBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }
}
