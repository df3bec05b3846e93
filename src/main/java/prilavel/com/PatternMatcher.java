/*
 * Finds successive occurrences of a byte needle inside a region of a byte array, comparing bytes
 * after normalizeByte and skipping haystack bytes from -23 to -16. The expected order is
 * setNeedle, setHaystack, rewind, then find until it returns -1. Each hit moves matchPosition on
 * by needleLength from the match start, so the next find resumes there.
 */
package prilavel.com;

public final class PatternMatcher {
    private byte[] haystack;
    private byte[] needle;
    private byte needleLength;
    private final byte[] primaryTable;
    private final byte[] secondaryTable;
    private int startOffset;
    private int endOffset;
    private int matchPosition;

    public PatternMatcher() {
        haystack = null;
        needle = null;
        // Each code maps to itself, so matching is exact.
        primaryTable = new byte[119];
        for (int i = 0; i < primaryTable.length; i++) {
            primaryTable[i] = (byte) i;
        }
        secondaryTable = new byte[8];
        for (int i = 0; i < secondaryTable.length; i++) {
            secondaryTable[i] = (byte) (i - 31);
        }
        matchPosition = 0;
    }

    /**
     * Codes 0 to 118 and -31 to -24 pass through the identity tables. Codes -75 to -66 drop by 10,
     * e.g. -70 becomes -80. Codes of 119 and up, and of -112 and below, gain 26 with byte wrap,
     * e.g. 120 becomes -110. Everything else is unchanged.
     */
    private byte normalizeByte(byte b) {
        if (b >= 0 && b < 119) {
            return primaryTable[b];
        } else if (b >= -31 && b <= -24) {
            return secondaryTable[b + 31];
        } else if (b < 119 && b > -112) {
            if (b >= -75 && b <= -66) {
                return (byte) (b - 10);
            } else {
                return b;
            }
        } else {
            return (byte) (b + 26);
        }
    }

    public final int find() {
        int pos = matchPosition;
        int max = endOffset;

        if (haystack != null && needle != null && haystack.length != 0 && needle.length != 0) {
            // Start positions stop where needleLength bytes still fit before endOffset. For
            // haystack {5, -20, 7} with needle {5, 7}, the -20 is skipped, 0 is returned and
            // matchPosition becomes 2.
            for (int pos1 = pos; pos1 < max - needleLength + 1; pos1++) {
                byte matched = 1;
                // a match never starts on a diacritic
                if (haystack[pos1] >= -23 && haystack[pos1] <= -16) {
                    continue;
                }

                int nidx = 0;
                for (int hidx = pos1; hidx < max && nidx < needle.length; hidx++, nidx++) {
                    while (hidx < max && haystack[hidx] >= -23 && haystack[hidx] <= -16) {
                        hidx++;
                        // At the end of the region the index steps back, so the last byte is still
                        // compared.
                        if (hidx >= max) {
                            hidx--;
                            break;
                        }
                    }
                    if (normalizeByte(haystack[hidx]) != normalizeByte(needle[nidx])) {
                        matched = 0;
                        break;
                    }
                }
                if (matched != 0 && nidx == needle.length) { // match
                    matchPosition = pos1 + needleLength;
                    return pos1;
                }
            }

        }
        return -1;
    }

    public final void setNeedle(byte[] text) {
        needle = text;
        needleLength = (byte) needle.length;
    }

    public final void setHaystack(byte[] text, int start, int end) {
        haystack = null;
        haystack = text;
        startOffset = start;
        endOffset = end;
    }

    /**
     * Must follow setHaystack, which does not reset matchPosition.
     */
    public final void rewind() {
        matchPosition = startOffset;
    }
}
