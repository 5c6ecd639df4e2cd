package util;

public final class CharArrayUtils {

    private CharArrayUtils() {
    }

    /**
     * @return true if the array is null or has no characters
     */
    public static boolean isEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }
}
