/*
 * Runnable that exports the owning reader's current question through QuestionExporter and clears
 * the stored text. It then opens the owner's edit mode 5 with a message byte array chosen by the
 * export result.
 */
package prilavel.com;

final class SendQuestionTask implements Runnable {
    private final ReaderCanvas owner;

    SendQuestionTask(ReaderCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        QuestionExporter exporter = new QuestionExporter();
        exporter.setQuestion(ReaderCanvas.getQuestionText(owner), ReaderCanvas.getQuestionNumber(owner));
        byte errorCode = exporter.export();
        // The text is cleared whether the export succeeded or failed.
        ReaderCanvas.clearQuestionText(owner, null);
        byte[] failedMessage = new byte[]{59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 54, 1, 18, 17, 113, -33, 21, 33, 66, 13, -33, 24, 22, 31, -33, 2, 1, 68, 11, -33, -51};
        byte[] driveCMessage = new byte[]{59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 54, 1, 18, 17, 113, -33, 5, 110, 95, 112, -33, 29, 22, 13, 0, 28, -33, 2, 1, -33, 21, 27, 18, 99, 33, 41, -33, 2, 113, -33, 0, 5, 22, 1, 20, -33, 12, 15, 33, 11, -33, -51};
        byte[] driveEMessage = new byte[]{59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 102, 1, 12, 4, -33, 54, 1, 18, 17, 113, -33, 2, 1, -33, 21, 27, 18, 99, 33, 41, -33, 2, 113, -33, 0, 5, 22, 1, 20, -33, 12, 15, 33, 11, -33, -51};
        // A result of 1 shows driveCMessage, 2 shows driveEMessage, and -1 shows failedMessage.
        // Any other value shows nothing.
        switch (errorCode) {
            case 2:
                ReaderCanvas.startEditMode(owner, (byte) 5, driveEMessage);
                break;
            case -1:
                ReaderCanvas.startEditMode(owner, (byte) 5, failedMessage);
                break;
            case 1:
                ReaderCanvas.startEditMode(owner, (byte) 5, driveCMessage);
                break;
        }
    }
}
