/*
 * Collects either two typed numbers or a supplied byte array, turns the chosen content into text,
 * counts how many pages it fills, and walks the user through popup dialogs before starting a
 * ChunkPlayerThread. open or openWithData picks the mode. The first paint then builds the
 * TextEditor, the layout and the cached background behind the loading screen, and in data mode it
 * submits at once. The byte state selects how keyPressed reads keys: 0 edits the fields, and 1 to
 * 5 answer the dialog shown by showDialog. Pointer taps, gestures and the on-screen keypad are all
 * turned into keyPressed calls.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EditorScreen extends Canvas {
    private Porseman midlet;

    /**
     * Non-null only while a dialog is up; showDialog creates a fresh one each time and reset drops
     * it.
     */
    private PopupView dialog;
    private FontRenderer textRenderer;
    /**
     * Created lazily in the first paint, so reset, keyPressed and the pointer handlers rely on
     * that paint having run.
     */
    private TextEditor inputForm;

    private ChunkPlayerThread worker;
    private SmsSender sender;

    /**
     * Screen restored by the cancel keys in field mode.
     */
    private Canvas returnCanvas;

    private String content;

    /**
     * Number of pages computed by countPages; buildPayload turns it into the confirmation message.
     */
    private byte pageCount;

    /**
     * Top-left of the first input box; the second box and both labels are placed relative to it.
     */
    private short boxX;
    private short boxY;
    /**
     * Where keypadImage is drawn, centred in the footer band; these are only set when touch is
     * enabled.
     */
    private short imageX;
    private short imageY;

    /**
     * True until the first paint has built the editor; sizeChanged does nothing while it holds.
     */
    private boolean initializing;
    /**
     * While true, paint shows only the loading screen and keyPressed drops every key.
     */
    private boolean loading;
    private boolean dialogShown;
    private boolean keypadVisible;
    /**
     * Set when the cached background must be redrawn under the fields on the next paint.
     */
    private boolean repaintNeeded;

    /**
     * 0 means the fields take input; 1 to 5 name the dialog currently shown and choose how
     * keyPressed reacts.
     */
    private byte state;

    /**
     * Set by openWithData and cleared by open; in data mode the fields are neither painted nor
     * validated, and cancel leaves the screen differently.
     */
    private boolean fromData;
    private boolean sendSucceeded;

    private KeypadWidget virtualKeypad;
    /**
     * Height of each input box: the number font's height plus 10 pixels of padding.
     */
    private int titleHeight;
    /**
     * Value put into the first field on layout; -1 means no prefill.
     */
    private int selectedNumber;
    private byte[] data;

    /**
     * Only stores shared objects from the midlet and sets the flags; the text editor is built
     * later, in paint.
     */
    public EditorScreen(Porseman midlet) {
        this.content = "";
        this.pageCount = 0;
        this.boxX = 0;
        this.boxY = 0;
        this.imageX = 0;
        this.imageY = 0;
        this.initializing = true;
        this.loading = false;
        this.dialogShown = false;
        this.keypadVisible = false;
        this.repaintNeeded = false;
        this.state = 0;
        this.fromData = false;
        this.sendSucceeded = true;
        this.titleHeight = 0;
        this.selectedNumber = 0;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.virtualKeypad = midlet.virtualKeypad;

        this.textRenderer = midlet.titleFont;
    }

    /**
     * Returns to field editing after a dialog. The cursor is restarted because showDialog stopped
     * it, and the background is redrawn to wipe the dialog away.
     */
    public final void reset() {
        dialogShown = false;
        dialog = null;
        state = 0;
        repaintNeeded = true;
        inputForm.startCursor();
    }

    /**
     * Prepares field mode; the number is written into the first field when layoutInput runs, e.g.
     * open(12, menu) shows 12 there.
     */
    public final void open(int selectedNumber, Canvas returnTo) {
        this.fromData = false;
        this.returnCanvas = returnTo;
        this.selectedNumber = selectedNumber;
        this.data = null;
    }

    /**
     * Prepares data mode; the first paint will call submit with these bytes instead of waiting for
     * input.
     */
    public final void openWithData(Canvas returnTo, byte[] data) {
        this.fromData = true;
        this.returnCanvas = returnTo;
        this.data = data;
        this.selectedNumber = -1;
    }

    public final void paint(Graphics g) {
        if (loading) {
            midlet.loading.draw(g);
            return;
        }
        // Lazy setup runs inside the first paint and is flagged as loading, so keys are ignored
        // until it ends.
        if (initializing) {
            loading = true;
            EditorScreen self = this;
            self.midlet.loading.start(self, 2);
            self.midlet.loading.step();
            self.inputForm = new TextEditor(self.midlet);
            self.inputForm.setCanvas(self);
            self.inputForm.initFields(2);
            self.layoutInput();
            self.buildBackground();
            if (Config.touchEnabled) {
                self.virtualKeypad.setup((byte) 1, self, false);
            }
            self.inputForm.startCursor();
            self.loading = false;
            self.initializing = false;
            self.repaintNeeded = true;
            // The finished screen is painted before any data-mode dialog is created; this call
            // then returns without drawing further.
            self.repaint();
            self.serviceRepaints();
            if (self.fromData) {
                self.submit();
            }
            return;
        }

        // The background is a full-screen image, so it is drawn only when flagged; otherwise the
        // fields and overlays paint over the previous frame.
        if (repaintNeeded) {
            g.drawImage(midlet.mainMenu.backgroundImage, 0, 0, 0);
            repaintNeeded = false;
        }

        if (!fromData) {
            inputForm.paintFields(g);
        }

        if (Config.touchEnabled) {
            g.drawImage(Config.keypadImage, imageX, imageY, 0);
            if (keypadVisible) {
                midlet.virtualKeypad.paint(g);
            }
        }

        // The dialog is painted last so it stays on top.
        if (dialogShown) {
            dialog.paint(g);
        }
    }

    private void layoutInput() {
        // The box width fits twelve wide digits plus 10 pixels, and boxX centres it.
        short phoneWidth = (short) (midlet.numFont.stringWidth("888888888888") + 10);
        this.titleHeight = midlet.numFont.getHeight() + 10;
        this.boxX = (short) ((Config.screenWidth - phoneWidth) / 2);
        // Centres the two boxes plus one title line vertically, then lifts the result by one line;
        // e.g. height 320, titleHeight 30 and lineHeight 20 give (320 - 60 + 20) / 2 - 20 = 120.
        this.boxY = (short) ((short) ((Config.screenHeight - (this.titleHeight << 1) + midlet.titleFont.lineHeight) / 2) - midlet.titleFont.lineHeight);
        // Geometry calls number the fields 1 and 2, while text and focus use 0 and 1.
        inputForm.setFieldBounds(
                1, this.boxX, this.boxY, phoneWidth, this.titleHeight,
                4, 1
        );
        // The second box sits one title line below the first, leaving room for the label drawn
        // between them.
        inputForm.setFieldBounds(
                2, this.boxX, this.boxY + midlet.titleFont.lineHeight + this.titleHeight,
                phoneWidth, this.titleHeight,
                11, 1
        );

        if (selectedNumber != -1) {
            inputForm.setFieldText(Integer.toString(selectedNumber), 0);
        }

        if (Config.touchEnabled) {
            // Centres keypadImage horizontally and within the footer; e.g. height 320, footer 40
            // and an image 30 high give y = 280 + 5 = 285.
            imageX = (short) ((Config.screenWidth - Config.keypadImage.getWidth()) / 2);
            imageY = (short) (Config.screenHeight - Config.footerHeight + (Config.footerHeight - Config.keypadImage.getHeight()) / 2);
        }
    }

    @Override
    protected final void sizeChanged(int w, int h) {
        // The old size is read before resizeLayout runs, so a swap of width and height can be
        // detected.
        int oldHeight = Config.screenHeight;
        int oldWidth = Config.screenWidth;

        // react only when the screen was rotated
        if (midlet.getCurrentDisplay() == this) {
            // Only a swap of width and height counts, e.g. 240x320 to 320x240; other size changes,
            // and any before setup, are ignored.
            if (w == oldHeight && h == oldWidth) {
                if (initializing == false) {
                    loading = true;
                    // layoutInput and buildBackground read Config.screenWidth and screenHeight, so
                    // they run after mainMenu.resizeLayout has been given the new size.
                    midlet.mainMenu.resizeLayout(w, h, this, 2);
                    midlet.loading.step();
                    layoutInput();
                    buildBackground();
                    loading = false;
                    EditorScreen self = this;
                    self.repaint();
                    self.serviceRepaints();
                }
            }
        }
    }

    /**
     * Draws into a new image that replaces mainMenu.backgroundImage, so the shared cached
     * background then holds this screen's title and labels.
     */
    private void buildBackground() {
        midlet.mainMenu.backgroundImage = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics g = midlet.mainMenu.backgroundImage.getGraphics();
        midlet.mainMenu.drawBackground(g, false);

        MainMenu mm = midlet.mainMenu;
        mm.drawTitle(g, 6);

        mm = midlet.mainMenu;
        mm.drawMenuTitles(g, (byte) 10, (byte) 0, (byte) 3);

        // Labels are drawn only in field mode. One ends at the top of the first box and one starts
        // at its bottom, in the gap before the second box; each is centred by its measured width.
        if (!fromData) {
            byte[] str;
            short tw;

            str = new byte[]{};
            tw = midlet.imageUtil.measureText(str, 0, str.length);

            textRenderer.setGraphics(g);
            textRenderer.setLineWidth(tw);
            textRenderer.setBreakLimit(1);
            textRenderer.setText(str, 0, str.length);
            textRenderer.setBase(
                    (Config.screenWidth - tw) / 2,
                    boxY - textRenderer.lineHeight
            );
            textRenderer.drawText();

            str = new byte[]{};
            tw = midlet.imageUtil.measureText(str, 0, str.length);

            textRenderer.setGraphics(g);
            textRenderer.setLineWidth(tw);
            textRenderer.setBreakLimit(1);
            textRenderer.setText(str, 0, str.length);
            textRenderer.setBase(
                    (Config.screenWidth - tw) / 2,
                    boxY + titleHeight
            );
            textRenderer.drawText();
        }

        // Makes the next paint copy the new image to the screen.
        repaintNeeded = true;
    }

    /**
     * Replaces any open dialog, sets state before choosing its options, and stops the cursor.
     * States 1 and 4 use the same options, as do states 2 and 5.
     */
    private void showDialog(byte showState, byte[] message) {
        dialog = new PopupView(midlet);
        dialogShown = true;
        state = showState;
        inputForm.stopCursor();
        switch (state) {
            case 1:
                dialog.show(this, (byte) 9, message, (byte) 2, (byte) 3, 0);
                break;
            case 2:
                dialog.show(this, (byte) 9, message, (byte) 1, (byte) 1, 0);
                break;
            case 3:
                dialog.show(this, (byte) 9, message, (byte) 2, (byte) 2, 0);
                break;
            case 4:
                dialog.show(this, (byte) 9, message, (byte) 2, (byte) 3, 0);
                break;
            case 5:
                dialog.show(this, (byte) 9, message, (byte) 1, (byte) 1, 0);
                break;
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        if (loading) {
            return;
        } else {
            int key = keyCode;
            // With a dialog up, the state decides which keys count; unlisted keys are ignored.
            if (state != 0) {
                EditorScreen self = this;
                switch (state) {
                    // Confirmation after submit: cancel closes it, and in data mode also returns
                    // to the main menu.
                    case 1:
                        switch (key) {
                            case -22:
                            case -11:
                            case -7: // cancel
                                self.dialog.hide();
                                self.reset();
                                if (self.fromData) {
                                    self.midlet.setCurrent(self.midlet.mainMenu);
                                }
                                break;
                            case -21:
                            case -6:
                            case -5: // ok
                                // reset drops the confirmation before the progress dialog replaces
                                // it; the forced paint shows that dialog before the worker starts.
                                self.reset();
                                self.showDialog((byte) 3,
                                        new byte[]{});
                                self.repaint();
                                self.serviceRepaints();
                                self.worker = new ChunkPlayerThread(self);
                                self.worker.start();
                                break;

                            default:
                        }
                        break;
                    // Invalid input notice: only the ok keys dismiss it.
                    case 2:
                        switch (key) {
                            case -21:
                            case -6:
                            case -5:
                                self.dialog.hide();
                                self.reset();
                                break;
                            default:
                        }
                        break;
                    // Progress dialog: cancel wakes the worker and forgets it, then leaves the
                    // dialog the same way as state 1.
                    case 3:
                        switch (key) {
                            case -22:
                            case -11:
                            case -7:
                                if (self.fromData) {
                                    self.worker.wake();
                                    self.worker = null;
                                    self.dialog.hide();
                                    self.reset();
                                    self.midlet.setCurrent(self.midlet.mainMenu);
                                } else {
                                    self.worker.wake();
                                    self.worker = null;
                                    self.dialog.hide();
                                    self.reset();
                                }
                                break;
                            default:
                        }
                        break;
                    // Cancel goes to the main menu without calling reset. The -6 and -21 keys
                    // restart the process as in state 1, while -5 does nothing here.
                    case 4:
                        switch (key) {
                            case -22:
                            case -11:
                            case -7:
                                self.midlet.setCurrent(self.midlet.mainMenu);
                                break;
                            case -6:
                            case -21:
                                self.reset();
                                self.showDialog((byte) 3,
                                        new byte[]{});
                                self.repaint();
                                self.serviceRepaints();
                                self.worker = new ChunkPlayerThread(self);
                                self.worker.start();
                                break;
                            default:
                        }
                        break;
                    // Send failure: in data mode the ok keys open the state 4 dialog in place of
                    // this one; otherwise they close it.
                    case 5:
                        switch (key) {
                            case -21:
                            case -6:
                                if (self.fromData) {
                                    self.showDialog(
                                            (byte) 4,
                                            new byte[]{});
                                } else {
                                    self.dialog.hide();
                                    self.reset();
                                }
                                break;
                            default:
                        }
                        break;
                    default:
                }
            } else {
                // No dialog is up, so keys edit the fields or leave the screen.
                switch (key) {
                    case -11:
                    case -22:
                    case -7: // cancel, C, Back
                        EditorScreen self = this;
                        // Data mode calls finalexit on the midlet; field mode stops the cursor and
                        // returns to the screen given to open.
                        if (fromData) {
                            self.midlet.finalexit();
                        } else {
                            self.inputForm.stopCursor();
                            self.midlet.setCurrent(self.returnCanvas);
                        }
                        break;

                    case -5:
                        // With touch enabled, fire toggles the on-screen keypad and breaks;
                        // without touch, the case falls through to submit.
                        if (Config.touchEnabled) {
                            keypadVisible = !keypadVisible;
                            if (keypadVisible) {
                                virtualKeypad.setup((byte) 1, this, false);
                                updateKeypad();
                            }
                            repaintNeeded = true;
                            repaint();
                            break;
                        }
                    case -21:
                    case -6: // soft keys, or fire without a virtual keypad
                        submit();
                        break;

                    default:
                        // Other keys go to the editor, and the first field is then clamped; e.g.
                        // with maxNumber 500, typing 734 leaves 500.
                        inputForm.handleKey(key);

                        if (inputForm.getFieldText(0).length() > 0) {
                            if (Integer.parseInt(inputForm.getFieldText(0)) > Config.maxNumber) {
                                inputForm.setFieldText(Config.maxNumber + "", 0);
                            }
                        }

                        // Focus may have changed, so the keypad is moved to match.
                        updateKeypad();
                        repaintNeeded = true;
                        repaint();
                }
            }
        }
    }

    /**
     * Acts only when the keypad is shown. Focus on the first field puts the keypad just above the
     * footer, e.g. 320 - 40 - 150 = 130 for a 150-pixel keypad; focus on the second field, or any
     * other index, puts it at the top.
     */
    private void updateKeypad() {
        if (keypadVisible) {
            int offsetY = 0;
            int focusIndex = inputForm.getFocusIndex();
            if (focusIndex == 0) {
                offsetY = Config.screenHeight - Config.footerHeight
                        - virtualKeypad.getImageHeight();
            } else if (focusIndex == 1) {
                offsetY = 0;
            }

            virtualKeypad.setOffsetY(offsetY);
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        // Only -8 repeats while held, by replaying keyPressed; other held keys act once.
        switch (keyCode) {
            case -8:
                keyPressed(keyCode);
                break;
        }
    }

    /**
     * Both modes fill content and pageCount and show the state 1 confirmation. Only field mode
     * validates, showing state 2 on failure.
     */
    private void submit() {
        if (fromData) {
            content = midlet.imageUtil.toText(data, true);
            // The prefix is part of content, so it counts toward the page total.
            content = new StringBuffer().append("Porseman2").append(content).toString();
            pageCount = (byte) countPages();
            showDialog((byte) 1, buildPayload());
            return;
        } else {
            String phoneInput = inputForm.getFieldText(1);
            boolean valid = false;
            // Valid input needs a second field of at least 11 characters starting with 09, e.g.
            // 09123456789, and a first field that parses to 1 through maxNumber.
            if (phoneInput.length() >= 11 &&
                    phoneInput.charAt(0) == '0' && phoneInput.charAt(1) == '9'
                    && inputForm.getFieldText(0).length() > 0) {
                int number = Integer.parseInt(inputForm.getFieldText(0));
                if (number > 0 && number <= Config.maxNumber) {
                    valid = true;
                }
            }

            if (valid) {
                // The first field's number selects which record dataReader reads.
                byte[] bytes = midlet.dataReader.readRecord(Integer.parseInt(inputForm.getFieldText(0)));
                content = midlet.imageUtil.toText(bytes, true);
                pageCount = (byte) countPages();
                showDialog((byte) 1, buildPayload());
            } else {
                showDialog((byte) 2,
                        new byte[]{});
            }
        }
    }

    /**
     * Joins before, the page count's bytes and after, in that order, into one array sized to their
     * total length, for use as the dialog message.
     */
    private byte[] buildPayload() {
        byte[] before = new byte[]{};
        byte[] after = new byte[]{};
        byte[] between = ImageUtil.numberToBytes(pageCount);
        byte[] packet = new byte[before.length + after.length + between.length];
        System.arraycopy(before, 0, packet, 0, before.length);
        System.arraycopy(between, 0, packet, before.length, between.length);
        System.arraycopy(after, 0, packet, before.length + between.length, after.length);
        return packet;
    }

    /**
     * Ceiling division of the content length by the page size: 160 characters in data mode, 70
     * otherwise. E.g. 150 characters at 70 give 2 full pages plus a remainder of 10, so 3; empty
     * content gives 0.
     */
    private int countPages() {
        int length = content.length();
        int maxPerPage = this.fromData ? 160 : 70;
        int pages = length / maxPerPage;
        if (length % maxPerPage != 0) {
            pages++;
        }
        return pages;
    }

    /**
     * Recognised drag gestures 21 to 24 are replayed as key codes -2, -4, -1 and -3, so swipes go
     * through keyPressed; other gestures are ignored.
     */
    @Override
    protected final void pointerDragged(int mouseX, int mouseY) {
        midlet.pointerManager.setPointerMove(mouseX, mouseY);
        switch (midlet.pointerManager.getGesture()) {
            case 21:
                keyPressed(-2);
                break;
            case 22:
                keyPressed(-4);
                break;
            case 23:
                keyPressed(-1);
                break;
            case 24:
                keyPressed(-3);
                break;
        }
    }

    @Override
    protected final void pointerPressed(int mouseX, int mouseY) {
        // The down point is stored so that pointerReleased can classify the gesture.
        midlet.pointerManager.setDownPoint(mouseX, mouseY);
    }

    @Override
    protected final void pointerReleased(int mouseX, int mouseY) {
        midlet.pointerManager.setPointerUp(mouseX, mouseY);
        // A visible keypad gets the tap first: 300 lets it fall through to gesture handling, 301
        // and 302 are swallowed, and any other value is sent as a key code.
        if (keypadVisible) {
            short kc = virtualKeypad.keyAt(mouseX, mouseY);
            if (kc != 300) {
                if (kc != 301 && kc != 302) {
                    keyPressed(kc);
                }
                return;
            }
        }
        int action;
        action = midlet.pointerManager.getGesture();
        switch (action) {
            // Gesture 20 on a box: if that field already has focus the tap acts as -5, otherwise
            // -2 is sent to the editor; the strict comparisons exclude the box edges.
            case 20:
                EditorScreen self = this;

                int x = inputForm.getFieldX(1);
                int y = inputForm.getFieldY(1);
                int w = inputForm.getFieldWidth(1);
                int h = inputForm.getFieldHeight(1);
                if (mouseX > x && mouseY > y && mouseX < x + w && mouseY < y + h) {
                    if (self.inputForm.getFocusIndex() + 1 == 1) {
                        self.keyPressed(-5);
                    } else {
                        self.keyPressed(-2);
                    }
                    break;
                }

                x = inputForm.getFieldX(2);
                y = inputForm.getFieldY(2);
                w = inputForm.getFieldWidth(2);
                h = inputForm.getFieldHeight(2);
                if (mouseX > x && mouseY > y && mouseX < x + w && mouseY < y + h) {
                    if (self.inputForm.getFocusIndex() + 1 == 2) {
                        self.keyPressed(-5);
                    } else {
                        self.keyPressed(-2);
                    }
                    break;
                }
                // A tap outside both boxes hides the keypad.
                if (keypadVisible) {
                    keypadVisible = false;
                    repaint();
                }
                break;
            // Gestures 31 to 33 map to key codes -6, -5 and -7.
            case 31:
                keyPressed(-6);
                break;
            case 32:
                keyPressed(-5);
                break;
            case 33:
                keyPressed(-7);
                break;
        }
    }

    /**
     * Static accessors give package classes read and write access to the mode, content, dialog,
     * sender, send result, midlet, editor and worker.
     */
    static boolean isFromData(EditorScreen screen) {
        return screen.fromData;
    }

    static String getContent(EditorScreen screen) {
        return screen.content;
    }

    static boolean isDialogShown(EditorScreen screen) {
        return screen.dialogShown;
    }

    static PopupView getDialog(EditorScreen screen) {
        return screen.dialog;
    }

    static SmsSender getSender(EditorScreen screen) {
        return screen.sender;
    }

    static SmsSender setSender(EditorScreen screen, SmsSender sender) {
        return screen.sender = sender;
    }

    static boolean isSendSucceeded(EditorScreen screen) {
        return screen.sendSucceeded;
    }

    static boolean setSendSucceeded(EditorScreen screen, boolean succeeded) {
        return screen.sendSucceeded = succeeded;
    }

    static Porseman getMidlet(EditorScreen screen) {
        return screen.midlet;
    }

    static TextEditor getInputForm(EditorScreen screen) {
        return screen.inputForm;
    }

    static ChunkPlayerThread getWorker(EditorScreen screen) {
        return screen.worker;
    }

    /**
     * Stores the given worker and returns it, so passing null clears the field.
     */
    static ChunkPlayerThread clearWorker(EditorScreen screen, ChunkPlayerThread worker) {
        return screen.worker = worker;
    }

    // A failed send shows the failure dialog, whose keys are handled in state 5.
    static void showSendFailed(EditorScreen screen) {
        screen.showDialog((byte) 5, new byte[]{});
        screen.repaint();
    }
}
