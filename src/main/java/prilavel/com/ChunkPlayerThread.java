/*
 * Splits the editor screen's content into pieces and sends them one after another on a background
 * thread, starting a new SmsSender for each piece and blocking until wake() is called. The loop
 * stops early once the owner's dialog is no longer shown. When it ends, the dialog is hidden and
 * the screen reset. A successful send that came from data returns to the main menu, and a failed
 * send shows the failure notice.
 */
package prilavel.com;

final class ChunkPlayerThread extends Thread {

    private final EditorScreen owner;

    public ChunkPlayerThread(EditorScreen owner) {
        this.owner = owner;

    }

    // Sends the content in chunks, waiting for each sender to finish before the next one.
    public final void run() {
        // Pieces hold 960 characters when the content comes from data and 420 otherwise.
        int maxLen;
        if (EditorScreen.isFromData(owner)) {
            maxLen = 960;
        } else {
            maxLen = 420;
        }

        String remaining = EditorScreen.getContent(owner);
        int totalLen;
        // The count is rounded up. A length of 1000 with pieces of 420 gives 1000 / 420 = 2 with
        // 160 left over, so there are 3 pieces: 420, 420 and 160. Empty content gives 0 pieces and
        // skips the loop.
        int numChunks = (totalLen = remaining.length()) / maxLen;
        if (totalLen % maxLen != 0) {
            ++numChunks;
        }

        int chunkIndex = 1;
        while (chunkIndex <= numChunks && EditorScreen.isDialogShown(owner)) {
            String chunk;
            // The last piece is whatever is left, so it may be shorter than maxLen.
            if (chunkIndex == numChunks) {
                chunk = remaining;
            } else {
                chunk = remaining.substring(0, maxLen);
                remaining = remaining.substring(maxLen, remaining.length());
            }

            EditorScreen.setSender(owner, null);
            EditorScreen.setSender(owner, new SmsSender(owner, chunk));

            synchronized (this) {
                // The sender starts while this thread holds the lock, so its wake cannot come
                // before the wait below and be lost.
                EditorScreen.getSender(owner).start();
                try {
                    wait();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    EditorScreen.getDialog(owner).hide();
                    owner.reset();
                }
                ++chunkIndex;
            }
        }

        EditorScreen.getDialog(owner).hide();
        owner.reset();
        // When the content came from data, a successful send returns here without showing anything
        // else.
        if (EditorScreen.isFromData(owner) && EditorScreen.isSendSucceeded(owner)) {
            EditorScreen.getMidlet(owner).setCurrent(EditorScreen.getMidlet(owner).mainMenu);
            return;
        }

        if (!EditorScreen.isSendSucceeded(owner)) {
            EditorScreen.showSendFailed(owner);
        }
    }

    /**
     * Synchronized on this thread object, the same monitor run() waits on, so notify wakes that
     * wait.
     */
    public final synchronized void wake() {
        notify();
    }
}
