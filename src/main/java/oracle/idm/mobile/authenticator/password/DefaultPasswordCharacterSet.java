/*
 * Four fixed alphabets for PasswordGenerator; no character is in two of them.
 */
package oracle.idm.mobile.authenticator.password;

/**
 * Character sets a generated password draws from.
 */
public enum DefaultPasswordCharacterSet {
    LOWER_CASE("abcdefghijklmnopqrstuvwxyz"),
    UPPER_CASE("ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
    DIGITS("0123456789"),
    SYMBOLS("!@#$%^&*()-_=+");

    private final char[] characters;

    DefaultPasswordCharacterSet(String characters) {
        this.characters = characters.toCharArray();
    }

    public char[] getCharacters() {
        // Returns a copy, so a caller changing the array cannot change the set for everyone else.
        return characters.clone();
    }
}
