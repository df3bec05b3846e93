package prilavel.com;

/**
 * Prepares a typed text for layout: a soft line break left in the buffer by an earlier layout
 * becomes a word gap again, so the text is wrapped afresh instead of ending lines where it once
 * wrapped.
 */
public final class TextSplitter {

    public final void split(byte[] text, int length) {
        for (int i = 0; i < length && i < text.length; i++) {
            if (text[i] == -32) {
                text[i] = -33;
            }
        }
    }
}
