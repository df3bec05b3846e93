/*
 * Keeps and draws two single-line text fields on a Canvas and edits the focused one from phone
 * keypad presses. initFields must run before setFieldBounds, and the bounds must be set before the
 * first paintFields, which derives the inner padding from the focused field's height. Number keys
 * add characters either directly or by multi-tap cycling. currentText mirrors the focused field
 * and is copied back into fieldTexts after each edit. Direction keys move focus with wrap-around,
 * and startCursor and stopCursor run a 500 ms Timer task while editing is on.
 */
package prilavel.com;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextEditor {
   /**
    * Start and count of the focused field's characters visible at the last paint; drawCursor
    * places the cursor after them.
    */
   private int selStart;
   private int selLength;
   private int textWidth;
   private int padding;
   private int textTop;
   private int textBottom;
   private boolean cursorVisible;
   /**
    * One row per field: x, y, width, height, maximum length and input mode.
    */
   private int[][] fieldBounds;
   private boolean[] fieldEnabled;
   private String[] fieldTexts;
   private int focusIndex;
   private Canvas canvas;
   private Font font;
   private long lastKeyTime;
   private String currentText;
   /**
    * First character of the key row pressed last; a space means no multi-tap cycle is in progress.
    */
   private char lastChar;
   private int tapIndex;
   private Timer timer;
   private TimerTask cursorTask;
   private boolean editing;
   private boolean layoutDirty;
   private static int deleteKey;
   /**
    * Row n lists the characters reached by pressing digit n repeatedly; each row contains the
    * digit itself.
    */
   private char[][] tapChars;

   public TextEditor(Porseman app) {
      this.selStart = 0;
      this.selLength = 0;
      this.cursorVisible = false;
      this.focusIndex = 0;
      this.currentText = "";
      this.lastChar = ' ';
      this.editing = false;
      this.layoutDirty = true;
      this.tapChars = new char[][]{{'0'}, {'.', '_', '1', '@'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
      this.font = Font.getDefaultFont();
   }

   public final void setCanvas(Canvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Two fields are built whatever count is passed, each empty and enabled; any earlier fields and
    * texts are dropped.
    */
   public final boolean initFields(int count) {
      this.fieldBounds = null;
      this.fieldEnabled = null;
      this.fieldTexts = null;
      this.fieldTexts = new String[2];

      for(int field = 0; field < 2; ++field) {
         this.fieldTexts[field] = "";
      }

      this.fieldBounds = new int[2][6];
      this.fieldEnabled = new boolean[2];

      for(int field = 0; field < 2; ++field) {
         this.fieldEnabled[field] = true;
      }

      return true;
   }

   public final void setFieldBounds(int field, int x, int y, int width, int height, int maxLength, int mode) {
      // Field numbers passed in start at 1 and are turned into array indexes here.
      --field;
      this.fieldBounds[field][0] = x;
      this.fieldBounds[field][1] = y;
      this.fieldBounds[field][2] = width;
      this.fieldBounds[field][3] = height;
      this.fieldBounds[field][4] = maxLength;
      this.fieldBounds[field][5] = mode;
      // When the focused field moves, the cursor's top and bottom follow it, using the padding
      // from the last paint.
      if (field == this.focusIndex) {
         this.textTop = this.fieldBounds[this.focusIndex][1] + this.padding;
         this.textBottom = this.fieldBounds[this.focusIndex][1] + this.fieldBounds[this.focusIndex][3] - this.padding;
      }

   }

   final void paintFields(Graphics g) {
      this.font = Font.getDefaultFont();
      g.setFont(this.font);
      // layoutDirty is only set in the constructor, so padding is computed once, from the focused
      // field at the first paint, and reused for every field.
      if (this.layoutDirty) {
         int fontHeight = this.font.getHeight();
         // Example: height 25 and font height 16 give (25 - 16) / 2 = 4, plus 1 because 25 is odd,
         // so padding is 5 and text width is width - 10.
         this.padding = (this.fieldBounds[this.focusIndex][3] - fontHeight) / 2;
         if (this.fieldBounds[this.focusIndex][3] % 2 == 1) {
            ++this.padding;
         }

         this.textWidth = this.fieldBounds[this.focusIndex][2] - (this.padding << 1);
         this.textTop = this.fieldBounds[this.focusIndex][1] + this.padding;
         this.textBottom = this.fieldBounds[this.focusIndex][1] + this.fieldBounds[this.focusIndex][3] - this.padding;
         this.layoutDirty = false;
      }

      g.setFont(this.font);

      for(int field = 0; field < this.fieldBounds.length; ++field) {
         if (this.fieldEnabled[field]) {
            int length = this.fieldTexts[field].length();
            this.textWidth = this.fieldBounds[field][2] - (this.padding << 1);
            int start = 0;
            int visible = length;
            // Only the longest tail that fits is drawn, so the end of the text, where typing
            // happens, stays visible.
            if (this.font.stringWidth(this.fieldTexts[field]) > this.textWidth) {
               // count how many trailing characters still fit into the field
               int fitting;
               // The loop stops at the first tail that is too wide, or at length + 1, and the
               // decrement below steps back to the last tail that fit. Example: six 10 px
               // characters in 35 px stop at 4, giving 3 visible from index 3.
               for(fitting = 1; fitting <= length && this.font.stringWidth(this.fieldTexts[field].substring(length - fitting)) <= this.textWidth; ++fitting) {
               }

               --fitting;
               visible = fitting;
               start = length - fitting;
            }

            drawEditableBackground(g, this.fieldBounds[field]);
            g.setColor(AppConstants.textColor); g.drawString(this.fieldTexts[field].substring(start, start + visible), this.fieldBounds[field][0] + this.padding, this.fieldBounds[field][1] + this.padding, Graphics.TOP | Graphics.LEFT);
            // Only the focused field's window feeds the cursor position.
            if (field == this.focusIndex) {
               this.selStart = start;
               this.selLength = visible;
            }
         }
      }

      if (this.editing) {
         drawCursor(g, this, this.currentText, this.selStart, this.selLength, this.focusIndex, this.cursorVisible, this.padding, this.fieldBounds, this.font);
      }

   }

   private static void drawEditableBackground(Graphics g, int[] box) {
      g.setStrokeStyle(0);
      g.setColor(AppConstants.fieldBackground);
      g.fillRect(box[0], box[1], box[2], box[3]);
      g.setColor(AppConstants.fieldBorder);
      g.drawRect(box[0], box[1], box[2], box[3]);
   }

   private static void drawCursor(Graphics g, TextEditor editor, String text, int start, int length, int focus, boolean visible, int padding, int[][] bounds, Font font) {
      // The cursor goes after the visible window of currentText, clipped to its length, measured
      // from the field's left edge plus padding.
      int count = text.length() < length ? text.length() : length;
      int x = font.stringWidth(text.substring(start, start + count)) + bounds[focus][0] + padding;
      if (visible) {
         g.setStrokeStyle(0);
         g.setColor(AppConstants.textColor);
         g.drawLine(x, editor.textTop, x, editor.textBottom);
      }

   }

   final void handleKey(int keyCode) {
      if (keyCode > 0) {
         if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            char ch;
            // Mode 1 puts the digit in directly; any other mode is multi-tap.
            if (this.fieldBounds[this.focusIndex][5] == 1) {
               // KEY_NUM0 to KEY_NUM9 are the codes of '0' to '9', so the cast gives the digit
               // itself; it is dropped once the field is at its maximum length.
               ch = (char)keyCode;
               if (this.currentText.length() < this.fieldBounds[this.focusIndex][4]) {
                  this.currentText = this.currentText + ch;
               }
            } else {
               // multi-tap: pressing the same key within a second cycles through its characters
               if ((ch = this.tapChars[keyCode - Canvas.KEY_NUM0][0]) == this.lastChar) {
                  long elapsed;
                  if ((elapsed = System.currentTimeMillis() - this.lastKeyTime) < 1000L) {
                     // Example for key 2: the first press adds 'a' and sets tapIndex to 1. A quick
                     // second press replaces it with 'b' and sets 2, then 'c', then '2', after
                     // which tapIndex wraps to 0 and 'a' follows.
                     ch = this.tapChars[keyCode - Canvas.KEY_NUM0][this.tapIndex];
                     this.currentText = this.currentText.substring(0, this.currentText.length() - 1);
                     this.tapIndex = this.tapIndex < this.tapChars[keyCode - Canvas.KEY_NUM0].length - 1 ? this.tapIndex + 1 : 0;
                  } else {
                     // Pressing the same key after the pause starts a new character; on a full
                     // field the last character is dropped, so the new one replaces it.
                     if (this.currentText.length() == this.fieldBounds[this.focusIndex][4]) {
                        this.currentText = this.currentText.substring(0, this.currentText.length() - 1);
                     }

                     // Cycling resumes at index 1 because index 0 is the character being added
                     // now; key 0 has a single character and stays at 0.
                     this.tapIndex = this.tapChars[keyCode - Canvas.KEY_NUM0].length == 1 ? 0 : 1;
                  }

                  this.lastKeyTime = System.currentTimeMillis();
               } else if (this.currentText.length() != this.fieldBounds[this.focusIndex][4]) {
                  // A different key on a field below its limit starts a new cycle.
                  this.lastChar = ch;
                  this.lastKeyTime = System.currentTimeMillis();
                  this.tapIndex = this.tapChars[keyCode - Canvas.KEY_NUM0].length == 1 ? 0 : 1;
               } else {
                  // A different key on a full field changes nothing and keeps the multi-tap state.
                  this.fieldTexts[this.focusIndex] = this.currentText;
                  return;
               }

               if (this.currentText.length() < this.fieldBounds[this.focusIndex][4]) {
                  this.currentText = this.currentText + ch;
               }
            }
         } else if (keyCode == Canvas.KEY_POUND) {
            // # deletes and ends the cycle, so the next press of the same key adds a new
            // character.
            this.deleteLastChar();
            this.lastChar = ' ';
         }

         this.fieldTexts[this.focusIndex] = this.currentText;
         // Returning here skips the reset at the end, which is what keeps multi-tap state between
         // digit presses.
         return;
      } else if (keyCode != -4 && keyCode != -2) {
         if (keyCode != -3 && keyCode != -1) {
            if (keyCode == deleteKey) {
               this.deleteLastChar();
               this.fieldTexts[this.focusIndex] = this.currentText;
            }
         } else {
            // -1 and -3 move focus back, wrapping from the first field to the last; currentText
            // and the cursor span reload from the newly focused field.
            this.focusIndex = this.focusIndex > 0 ? this.focusIndex - 1 : this.fieldBounds.length - 1;
            this.currentText = this.fieldTexts[this.focusIndex];
            this.textTop = this.fieldBounds[this.focusIndex][1] + this.padding;
            this.textBottom = this.fieldBounds[this.focusIndex][1] + this.fieldBounds[this.focusIndex][3] - this.padding;
         }
      } else {
         // -2 and -4 move focus forward, wrapping from the last field to the first.
         this.focusIndex = this.focusIndex < this.fieldBounds.length - 1 ? this.focusIndex + 1 : 0;
         this.currentText = this.fieldTexts[this.focusIndex];
         this.textTop = this.fieldBounds[this.focusIndex][1] + this.padding;
         this.textBottom = this.fieldBounds[this.focusIndex][1] + this.fieldBounds[this.focusIndex][3] - this.padding;
      }

      // Every negative key code ends any multi-tap cycle.
      this.lastChar = ' ';
   }

   private void deleteLastChar() {
      int length;
      if ((length = this.currentText.length()) > 0) {
         this.currentText = this.currentText.substring(0, length - 1);
      }

   }

   /**
    * Takes a zero-based index, unlike setFieldBounds and the getFieldX family, which take numbers
    * starting at 1.
    */
   public final String getFieldText(int field) {
      return this.fieldTexts[field];
   }

   public final int getFontHeight() {
      return this.font.getHeight();
   }

   public final int getFocusIndex() {
      return this.focusIndex;
   }

   public final void startCursor() {
      this.editing = true;
      // A second start while a task exists keeps the running task and its Timer.
      if (this.cursorTask == null) {
         this.timer = new Timer();
         this.cursorTask = new ToggleTask(this);
         // The task first runs after 500 ms and then every 500 ms.
         this.timer.schedule(this.cursorTask, 500L, 500L);
      }

   }

   public final void stopCursor() {
      this.editing = false;
      if (this.cursorTask != null) {
         // The Timer is cancelled too and the task cleared, so the next startCursor builds a new
         // Timer; a cancelled java.util.Timer cannot schedule again.
         this.cursorTask.cancel();
         this.timer.cancel();
      }

      this.cursorTask = null;
   }

   /**
    * Zero-based index. When it is the focused field, currentText is replaced too; otherwise the
    * next key would write the old text back.
    */
   public final void setFieldText(String text, int field) {
      this.fieldTexts[field] = text;
      if (field == this.focusIndex) {
         this.currentText = text;
      }

   }

   /**
    * Field numbers start at 1; 0 is returned before initFields or for a number past the last
    * field.
    */
   public final int getFieldX(int field) {
      int index = field - 1;
      if (this.fieldBounds != null) {
         return index < this.fieldBounds.length ? this.fieldBounds[index][0] : 0;
      } else {
         return 0;
      }
   }

   public final int getFieldY(int field) {
      int index = field - 1;
      if (this.fieldBounds != null) {
         return index < this.fieldBounds.length ? this.fieldBounds[index][1] : 0;
      } else {
         return 0;
      }
   }

   public final int getFieldWidth(int field) {
      int index = field - 1;
      if (this.fieldBounds != null) {
         return index < this.fieldBounds.length ? this.fieldBounds[index][2] : 0;
      } else {
         return 0;
      }
   }

   public final int getFieldHeight(int field) {
      int index = field - 1;
      if (this.fieldBounds != null) {
         return index < this.fieldBounds.length ? this.fieldBounds[index][3] : 0;
      } else {
         return 0;
      }
   }

   /**
    * Static accessors give other classes in the package the cursor flag and the canvas;
    * setCursorVisible returns the value it stored.
    */
   static boolean setCursorVisible(TextEditor editor, boolean visible) {
      return editor.cursorVisible = visible;
   }

   static boolean isCursorVisible(TextEditor editor) {
      return editor.cursorVisible;
   }

   static Canvas getCanvas(TextEditor editor) {
      return editor.canvas;
   }

   static {
      // A negative key code equal to deleteKey removes the last character of the focused field in
      // handleKey.
      deleteKey = -8;
   }
}
