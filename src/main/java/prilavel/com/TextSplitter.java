package prilavel.com;

/**
 * Prepares a typed text for measuring and drawing, in place. The shipped fonts draw each glyph
 * code as it is, with no other form for it to take, so the text is left as typed: a line end
 * typed in the question editor (-32) stays a line end, and the search words stay the words typed.
 */
public final class TextSplitter {

    /**
     * Changes nothing, whatever the text or length, including an empty text.
     */
    public final void split(byte[] text, int length) {
    }
}
