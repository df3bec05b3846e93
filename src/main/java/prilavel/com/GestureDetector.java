/*
 * Turns one pointer press and its latest move or release point into a one-byte gesture code, based
 * on screen zones and drag direction. Callers set the size, margins, edge zones and threshold,
 * then call updateSwipeDistance after the margins, because it reads them. Each pointer event
 * stores a point, and getGesture is then read for the code. The screen splits vertically into a
 * top strip, a middle area and a bottom strip; bottom-strip gestures are further split into left,
 * center and right zones. A long drag in the middle moves the stored press point forward, so one
 * drag can yield several swipes.
 */
package prilavel.com;

public final class GestureDetector {
   private int topMargin = 0;
   private int bottomMargin = 0;
   private int sideZone = 0;
   private int centerZone = 0;
   private int threshold = 0;
   /**
    * -1 marks a point that is not set yet; the setters also store -1 for negative coordinates.
    */
   private int downX = -1;
   private int downY = -1;
   private int upX = -1;
   private int upY = -1;
   private int width = 0;
   private int height = 0;
   private int swipeDistance = 0;

   /**
    * Returns 0 until both points and a nonzero size are set. Equal press and release points count
    * as a tap, classified by the zone of that point. Anything else is a drag, classified only when
    * both ends lie in the middle area or both lie in the bottom strip.
    */
   public final byte getGesture() {
      if (this.downX != -1 && this.downY != -1 && this.upX != -1 && this.upY != -1 && this.width != 0 && this.height != 0) {
         int x;
         int y;
         if (this.downX == this.upX && this.downY == this.upY) {
            x = this.upX;
            y = this.upY;
            byte zone = getVerticalZone(y);
            switch(zone) {
            case 1:
               return 10;
            case 2:
               if (isBelowThreshold(x)) {
                  return 26;
               }

               return 20;
            case 3:
               // Both arguments are the tap point, so the zone test reduces to a single x.
               switch(classifyZone(this.upX, this.upX)) {
               case 1:
                  return 31;
               case 2:
                  return 32;
               case 3:
                  return 33;
               default:
                  return 30;
               }
            default:
               return 0;
            }
         } else {
            x = this.downX;
            y = this.downY;
            int toX = this.upX;
            int toY = this.upY;
            byte startZone = getVerticalZone(y);
            byte endZone = getVerticalZone(toY);
            // The threshold test uses the start x before any distance check, so a middle drag
            // starting left of the threshold always yields 26.
            if (startZone == 2 && endZone == 2) {
               if (isBelowThreshold(x)) {
                  return 26;
               } else {
                  int dx = toX - x;
                  int dy = toY - y;
                  // Squared lengths avoid a square root. With swipeDistance 36, a move of dx 30,
                  // dy 30 gives 1800 > 1296 and counts as a swipe, while dx 20, dy 20 gives 800
                  // and returns 20, like a tap.
                  if (dx * dx + dy * dy > this.swipeDistance * this.swipeDistance) {
                     // Resetting the press point to the current point makes the next move measure
                     // from here, so continued dragging reports further swipes.
                     this.downX = this.upX;
                     this.downY = this.upY;
                     // absolute slope of the drag, scaled by 100
                     int slope;
                     if (dx == 0) {
                        slope = Integer.MAX_VALUE;
                     } else {
                        slope = dy * 100 / dx;
                        if (slope < 0) {
                           slope = -slope;
                        }
                     }

                     // Examples: dx 100, dy 50 gives slope 50, so 22 rightward or 24 leftward. dx
                     // 100, dy 100 gives 100 and returns 25. dx 10, dy 100 gives 1000, then 21
                     // downward or 23 upward.
                     if (slope < 58) {
                        if (toX > x) {
                           return 22;
                        }

                        return 24;
                     }

                     if (slope < 172) {
                        return 25;
                     }

                     if (toY > y) {
                        return 21;
                     }

                     return 23;
                  } else {
                     return 20;
                  }
               }
            } else if (startZone == 3 && endZone == 3) {
               switch(classifyZone(this.downX, this.upX)) {
               case 1:
                  return 31;
               case 2:
                  return 32;
               case 3:
                  return 33;
               default:
                  return 30;
               }
            } else {
               return 0;
            }
         }
      } else {
         return 0;
      }
   }

   /**
    * Returns 1 above the top margin, 3 strictly below height minus bottom margin, else 2. With
    * height 320 and bottom margin 40, y 280 is 2 and y 281 is 3.
    */
   private byte getVerticalZone(int y) {
      if (y < this.topMargin) {
         return 1;
      } else {
         return (byte)(y > this.height - this.bottomMargin ? 3 : 2);
      }
   }

   /**
    * Both x values must fall in the same zone; edges are inclusive, and right is tested before
    * left, then center. With width 240, side 40 and center 60: left is x up to 40, center is 90 to
    * 150, right is 200 and up. Returns 0 when both zone sizes are 0 or the points straddle zones.
    */
   private byte classifyZone(int fromX, int toX) {
      if (this.sideZone > 0 || this.centerZone > 0) {
         int leftEdge = this.sideZone;
         int centerStart = this.width / 2 - this.centerZone / 2;
         int centerEnd = centerStart + this.centerZone;
         int rightEdge = this.width - this.sideZone;
         if (fromX >= rightEdge && toX >= rightEdge) {
            return 3;
         }

         if (fromX <= leftEdge && toX <= leftEdge) {
            return 1;
         }

         if (fromX >= centerStart && fromX <= centerEnd && toX >= centerStart && toX <= centerEnd) {
            return 2;
         }
      }

      return 0;
   }

   private boolean isBelowThreshold(int x) {
      if (x < this.threshold) {
         return true;
      } else {
         return false;
      }
   }

   public final void setDownPoint(int x, int y) {
      this.downX = x >= 0 ? x : -1;
      this.downY = y >= 0 ? y : -1;
   }

   public final void setPointerUp(int x, int y) {
      this.upX = x >= 0 ? x : -1;
      this.upY = y >= 0 ? y : -1;
   }

   /**
    * Moves and releases overwrite the same end point, so getGesture always compares the press with
    * the most recent point.
    */
   public final void setPointerMove(int x, int y) {
      this.upX = x >= 0 ? x : -1;
      this.upY = y >= 0 ? y : -1;
   }

   public final void setTopMargin(int margin) {
      this.topMargin = margin > 0 ? margin : 0;
   }

   public final void setBottomMargin(int margin) {
      this.bottomMargin = margin > 0 ? margin : 0;
   }

   public final void setEdgeZones(int side, int center) {
      this.sideZone = side > 0 ? side : 0;
      this.centerZone = center > 0 ? center : 0;
   }

   public final void setThreshold(int value) {
      this.threshold = 4;
   }

   /**
    * Sets the swipe length to 15 percent of the height left between the margins, e.g. 15 * (320 -
    * 40 - 40) / 100 = 36. The width argument is not used, and a nonpositive height keeps the old
    * value.
    */
   public final void updateSwipeDistance(int screenWidth, int screenHeight) {
      if (screenHeight > 0) {
         this.swipeDistance = 15 * (screenHeight - this.bottomMargin - this.topMargin) / 100;
      }
   }

   public final void setSize(int width, int height) {
      this.width = width > 0 ? width : 0;
      this.height = height > 0 ? height : 0;
   }
}
