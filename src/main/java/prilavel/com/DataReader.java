package prilavel.com;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the book shipped with the program: item n has a question part (mth.bk/q n) and an
 * answer part (mth.bk/a n) in glyph codes; page p of a document is the resource path + "." + p.
 * Every read returns a fresh array, empty when the resource is missing.
 */
public final class DataReader {

    private static final String BOOK = "/mth.da/mth.bk/";

    private final Porseman app;
    /** The item a search scan is at. */
    private short scanItem;
    /** The item of the last result row loaded. */
    private short rowItem;

    public DataReader(Porseman app) {
        this.app = app;
    }

    /** The question part of an item. */
    public final byte[] readPage(short item) {
        return readResource(BOOK + "q" + item);
    }

    /** The answer part of the item the reader shows. */
    public final byte[] readCurrentPage() {
        // The reader's selected value serves as the item number.
        return readResource(BOOK + "a" + ReaderCanvas.getSelectedValue(app.reader));
    }

    /** The whole item: its question, a line end, its answer. */
    public final byte[] readRecord(int item) {
        byte[] question = readResource(BOOK + "q" + item);
        byte[] answer = readResource(BOOK + "a" + item);
        // The length is question + 1 + answer: 100 and 200 bytes give 301, with the line end at
        // index 100.
        byte[] record = new byte[question.length + 1 + answer.length];
        System.arraycopy(question, 0, record, 0, question.length);
        // -10 is the line end code that ResourceLoader splits entries on.
        record[question.length] = -10;
        System.arraycopy(answer, 0, record, question.length + 1, answer.length);
        return record;
    }

    /** Loads the text shown in an item's result row. */
    public final void load(int item) {
        // Only the item is kept; getText reads its question part again on every call.
        rowItem = (short) item;
    }

    public final byte[] getText() {
        return readPage(rowItem);
    }

    /** Page of a document. */
    public final byte[] readPage(int page, String path) {
        return readResource(path + "." + page);
    }

    /** A search scan starts. */
    public final void startScan() {
        scanItem = 0;
    }

    /** The scan moves to an item. */
    public final void scanTo(short item) {
        scanItem = item;
    }

    /** The question part of the item the scan is at. */
    public final byte[] readScanQuestion() {
        return readPage(scanItem);
    }

    /** The answer part of the item the scan is at. */
    public final byte[] readScanAnswer() {
        return readResource(BOOK + "a" + scanItem);
    }

    /** The search scan has ended. */
    public final void endScan() {
        scanItem = 0;
    }

    /**
     * Never returns null. A missing resource gives an empty array; a read failure gives the bytes
     * read before it.
     */
    static byte[] readResource(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = DataReader.class.getResourceAsStream(path);
            if (in != null) {
                byte[] buffer = new byte[512];
                int count;
                // read gives -1 at the end; the > 0 test also stops on a zero-byte read.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
