package prilavel.com;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Timer task that scans all pages for the search words, updating
 * the result list progressively and removing the progress overlay
 * when finished.
 */
final class SearchTask extends TimerTask {

	private final ScreenCanvas owner;
	private short threshold;
	private Vector matches;

	public final void run() {
		matches = new Vector();
		threshold = ScreenCanvas.getOptionList(owner).getVisibleCount();
		ScreenCanvas.setReviewData(owner, ScreenCanvas.splitWords(owner, ScreenCanvas.getInputBytes(owner)));
		scanPages();
	}

	public SearchTask(ScreenCanvas canvas) {
		owner = canvas;
		matches = null;
	}

	private void scanPages() {
		short startPage = ScreenCanvas.getFirstPage(owner);
		short totalPages = ScreenCanvas.getLastPage(owner);

		byte[] searchLabel = {0x0A, 0x0C, -0x21, 0x36, 0x01, 0x6C, -0x21, 0x08, 0x42, 0x06, 0x2F, 0x1B, -0x33, -0x33, -0x33};
		ScreenCanvas.startPopup(owner, (byte) 1, searchLabel);
		ScreenCanvas.redrawOptions(owner);
		ScreenCanvas.getOptionList(owner).setScrollEnabled(false);
		ScreenCanvas.setMatchesPerRow(owner, (byte) 1);
		ScreenCanvas.setColumnsPerRow(owner, (byte) 1);

		ScreenCanvas.setOverlay(owner, new Overlay(ScreenCanvas.getApp(owner)));
		ScreenCanvas.getOverlay(owner).setWidth((short) (ScreenCanvas.getPopup(owner).getPopupWidth() - 20), (short) 10);
		ScreenCanvas.getOverlay(owner).setPosition((short) ((Config.screenWidth - ScreenCanvas.getOverlay(owner).getWidth()) / 2), (short) (50 + Config.screenHeight / 2 - 20));

		ScreenCanvas.getApp(owner).dataReader.startScan();

		// The loop also stops once the message is no longer shown, so closing the popup cancels
		// the scan.
		for (short pg = startPage; ScreenCanvas.isMessageShown(owner) && pg <= totalPages; pg++) {
			ScreenCanvas.getApp(owner).dataReader.scanTo(pg);

			byte[] rawPage;

			if (ScreenCanvas.isReadOnly(owner)) {
				rawPage = ScreenCanvas.getApp(owner).dataReader.readScanQuestion();
			} else {
				rawPage = ScreenCanvas.getApp(owner).dataReader.readScanAnswer();
			}

			boolean found;

			// modes 0 and 2 match on any word; mode 1 needs every word
			if (ScreenCanvas.getLastAction(owner) == 0 || ScreenCanvas.getLastAction(owner) == 2) {
				found = false;
			} else {
				found = true;
			}

			// Each search word is fed to the matcher with the whole page; a position of -1 means
			// the word is absent.
			for (int i = 0; i < ScreenCanvas.getReviewData(owner).length; i++) {
				ScreenCanvas.getMatcher(owner).setNeedle(ScreenCanvas.getReviewData(owner)[i]);
				ScreenCanvas.getMatcher(owner).setHaystack(rawPage, 0, rawPage.length);
				ScreenCanvas.getMatcher(owner).rewind();

				short pos = (short) ScreenCanvas.getMatcher(owner).find();

				if ((ScreenCanvas.getLastAction(owner) == 0 || ScreenCanvas.getLastAction(owner) == 2) && pos != -1) {
					found = true;
					break;
				}

				if (ScreenCanvas.getLastAction(owner) == 1 && pos == -1) {
					found = false;
					break;
				}
			}

			if (found) {
				matches.addElement(new Integer(pg));

				// Results are counted in groups of matchesPerRow entries; with matchesPerRow at 1, three
				// matches give three groups.
				int matchGroups = matches.size() / ScreenCanvas.getMatchesPerRow(owner);

				// The list is only rebuilt while the results still fit in the visible rows, which
				// keeps redraws cheap during a long scan.
				if (matchGroups <= threshold) {
					buildMatrix();

					ScreenCanvas.getOptionList(owner).setCodeRows(ScreenCanvas.getOptionTable(owner));
					ScreenCanvas.redrawOptions(owner);
				}
			}

			// Progress is a percentage of totalPages; page 25 of 50 gives 50.
			byte progress = (byte) (pg * 100 / totalPages);

			ScreenCanvas.getOverlay(owner).setPercent(progress);
			// serviceRepaints forces the overlay to draw now, since the scan keeps the timer
			// thread busy.
			owner.repaint();
			owner.serviceRepaints();
		}

		// dataReader.endScan runs after the loop whether the scan finished or was cancelled.
		ScreenCanvas.getApp(owner).dataReader.endScan();
		finishScan();
	}

	private void buildMatrix() {
		int groups = matches.size() / ScreenCanvas.getMatchesPerRow(owner);

		ScreenCanvas.setOptionTable(owner, new int[groups][ScreenCanvas.getColumnsPerRow(owner)]);

		for (int row = 0; row < groups; row++) {
			for (int col = 0; col < ScreenCanvas.getColumnsPerRow(owner); col++) {
				// Rows step by matchesPerRow and columns run to columnsPerRow, so idx stays inside
				// the match list only while columns do not exceed matches per row; with both at 1,
				// idx equals row.
				int idx = (row * ScreenCanvas.getMatchesPerRow(owner)) + col;

				ScreenCanvas.getOptionTable(owner)[row][col] = ((Integer) matches.elementAt(idx)).intValue();
			}
		}
	}

	private void finishScan() {
		int totalMatches = matches.size() / ScreenCanvas.getMatchesPerRow(owner);

		ScreenCanvas.setMessageShown(owner, false);
		ScreenCanvas.setOverlay(owner, null);
		ScreenCanvas.getPopup(owner).hide();
		owner.resetPopup();

		// The table is built once more here, so results past the visible limit still reach the
		// list.
		buildMatrix();

		ScreenCanvas.getOptionList(owner).setScrollEnabled(true);
		ScreenCanvas.getOptionList(owner).setCodeRows(ScreenCanvas.getOptionTable(owner));
		ScreenCanvas.redrawOptions(owner);
		ScreenCanvas.getOptionList(owner).saveScrollState();

		owner.serviceRepaints();

		if (totalMatches > 0) {
			byte[] label = {0x05, 0x58, 0x0B, 0x00, 0x0A, -0x21, -0x21};

			byte[] suffix = {-0x21, -0x21, 0x15, 0x1B, 0x0C, 0x0A, -0x21, 0x20, 0x01, 0x12, 0x29, -0x21, 0x6A, 0x0D, 0x0A, 0x20, 0x0B};
			byte[] count = ImageUtil.numberToBytes(totalMatches);
			byte[] combined = new byte[label.length + suffix.length + count.length];

			System.arraycopy(label, 0, combined, 0, label.length);
			// The count goes between label and suffix, so its offset is label.length and the
			// suffix starts after both.
			System.arraycopy(count, 0, combined, label.length, count.length);
			System.arraycopy(suffix, 0, combined, label.length + count.length, suffix.length);

			ScreenCanvas.startPopup(owner, (byte) 2, combined);
		} else {
			byte[] noResult = {0x1D, 0x21, 0x31, -0x21, 0x15, 0x1B, 0x0C, 0x0A, 0x1E, -0x21, 0x03, 0x21, 0x0B, 0x00,
			                   -0x21, 0x18, 0x6B, 0x0D, 0x0A, 0x20, 0x0B, -0x33};

			ScreenCanvas.startPopup(owner, (byte) 3, noResult);
		}
	}

	// A cancel only ends the task: the scan loop, which sees messageShown false, finishes it.
	static void cancelScan(SearchTask task) {
		task.cancel();
	}
}
