/*
 * Builds a password by taking one random character from each chosen set and filling the rest from
 * all the sets together. It then shuffles the result.
 */
package oracle.idm.mobile.authenticator.password;

import java.security.SecureRandom;
import java.util.Set;

/**
 * Generates random passwords with at least one character of each given set.
 */
public class PasswordGenerator {

    private final SecureRandom random = new SecureRandom();
    private final char[][] sets;
    private final char[] all;
    private final int minLength;
    private final int maxLength;

    public PasswordGenerator(Set<DefaultPasswordCharacterSet> characterSets, int minLength, int maxLength) {
        // minLength must be at least the number of sets, so that each set gets a place.
        if (characterSets.isEmpty() || minLength < characterSets.size() || maxLength < minLength) {
            throw new IllegalArgumentException("Invalid password rules");
        }
        sets = new char[characterSets.size()][];
        StringBuilder allChars = new StringBuilder();
        int i = 0;
        for (DefaultPasswordCharacterSet set : characterSets) {
            sets[i++] = set.getCharacters();
            allChars.append(set.getCharacters());
        }
        all = allChars.toString().toCharArray();
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public char[] generate() {
        // The length is uniform in minLength..maxLength: with 8 and 12, nextInt(5) gives 0..4, so
        // 8 to 12 characters.
        char[] password = new char[minLength + random.nextInt(maxLength - minLength + 1)];
        for (int i = 0; i < password.length; i++) {
            // Places after the first sets.length draw from all, where each set weighs by its size:
            // with lower case and digits, a digit comes 10 times in 36.
            char[] from = i < sets.length ? sets[i] : all;
            password[i] = from[random.nextInt(from.length)];
        }
        // Shuffle so the characters taken from each set are not at fixed places.
        for (int i = password.length - 1; i > 0; i--) {
            // A Fisher–Yates shuffle: j is uniform in 0..i, so every order is equally likely.
            int j = random.nextInt(i + 1);
            char c = password[i];
            password[i] = password[j];
            password[j] = c;
        }
        return password;
    }
}
