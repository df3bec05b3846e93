/*
 * Reads the whole resource once to count the -10 ends and size the array, then copies each span
 * before an end into its own array. A missing resource gives no entries, and bytes after the last
 * -10 join no entry.
 */
package prilavel.com;

/**
 * Reads a list resource: entries in glyph codes, each ended by the line end code -10.
 */
public final class ResourceLoader {

    public ResourceLoader(Porseman app) {
    }

    public final byte[][] loadEntries(String folder, String name) {
        byte[] data = DataReader.readResource(folder + name);
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == -10) {
                count++;
            }
        }
        byte[][] entries = new byte[count][];
        int start = 0;
        int entry = 0;
        // Two -10 codes in a row give an empty entry; start always points just past the last end
        // seen.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == -10) {
                entries[entry] = new byte[i - start];
                System.arraycopy(data, start, entries[entry++], 0, i - start);
                start = i + 1;
            }
        }
        return entries;
    }
}
