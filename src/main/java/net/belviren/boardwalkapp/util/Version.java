package net.belviren.boardwalkapp.util;

/**
 * A dotted version such as "1.10.2", compared number by number, so 1.10 is above 1.9 and 1.0
 * equals 1.
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        // Null gives no parts, which compares equal to "0". split drops trailing empty parts, so
        // "1." is read as "1".
        String[] texts = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // A part that is not a number, such as "1-beta", counts by its leading digits.
            String digits = texts[i].replaceAll("^(\\d*).*$", "$1");
            // A part with no leading digits, such as "beta", counts as 0. Digits beyond int range
            // make parseInt throw.
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        // The shorter version is padded with zeros, so "1.0.0" equals "1".
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
