/*
 * Draws the in-car dashboard for the player's car. The static loadImages picks panel and steering
 * frame images by car type. updateNeedle and updateFrame turn the car's speed, steering and rpm
 * into a needle angle and a frame index, which render draws together with the race time,
 * countdown, status images and lap times. The constructor copies the car type into the static
 * level, and loadImages and every per-car table read it from there, so the images follow whichever
 * car the last constructed Cockpit stored. loadTable fills kokTable and the static minValue from a
 * per-car resource.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Cockpit {
   /**
    * Indexed by level, like the other per-car tables here; a direction of -1 flips the sign of the
    * steering frame, so car type 0 picks the mirrored side for each steering direction.
    */
   public static final byte[] directions = new byte[]{-1, 1, 1};
   public static final int[] offsetsX = new int[]{-10, 3, 0};
   public RaceCanvas game;
   public Car player;
   public int frameIndex;
   public static int level;
   public int width;
   public short[][] kokTable;
   public static int minValue;
   /**
    * Steering frames loaded per car type; car type 2 loads two more after these for its rpm
    * display.
    */
   public static final int[] frameCounts = new int[]{5, 5, 4};
   /**
    * Per car type, the y of the race time, the record lap, the last lap when a record is shown,
    * and the last lap otherwise.
    */
   public static final int[][] timeY = new int[][]{{8, 22, 44, 30}, {5, 20, 42, 28}, {5, 20, 42, 28}};
   /**
    * Centres of the status images: index 0 for bonus sprites, 1 for the countdown, fuel, pit and
    * lap images, 2 for the type-20 bonus and 3 for the finish image.
    */
   public static final int[] drawX = new int[]{92, 92, 98, 92};
   public static final int[] drawY = new int[]{50, 60, 60, 76};
   /**
    * The dial pivot's x, 28 pixels left of the right edge; render puts the pivot 28 pixels down.
    */
   public static final int dialX = RaceCanvas.screenWidth - 28;
   public static final int[] topOffsets = new int[]{6, 0, 0};
   public int needleAngle;

   public Cockpit(RaceCanvas game) {
      this.game = game;
      this.player = this.game.car;
      level = this.player.carType;
      // -100 marks that updateNeedle has not run yet, so its first call jumps straight to the
      // target.
      this.needleAngle = -100;
      this.loadTable();
   }

   /**
    * Reads the static level, so it loads images for whichever car type the constructor last
    * stored. A missing top or left image is allowed and left null; a missing panel or frame image
    * throws to the caller.
    */
   public static void loadImages() throws Exception {
      int n;
      // Car type 2 loads only rpm frames and clears the panel images of the car before.
      if (level != 2) {
         Images.panelImage = Image.createImage("/k" + level + "_d.png");

         try {
            Images.topImage = Image.createImage("/k" + level + "_t.png");
         } catch (Exception e) {
            Images.topImage = null;
         }

         try {
            Images.leftImage = Image.createImage("/k" + level + "_l.png");
         } catch (Exception e) {
            Images.leftImage = null;
         }

         Images.frames = new Image[frameCounts[level]];

         for(n = 0; n < frameCounts[level]; ++n) {
            Images.frames[n] = Image.createImage("/kr" + level + "_" + n + ".png");
         }
      } else {
         // this car has two extra frames and no panel images
         Images.panelImage = Images.topImage = Images.leftImage = null;
         // For car type 2 this is 6 frames, kr2_0 to kr2_5; frames 4 and 5 are the rpm frames that
         // updateFrame selects.
         n = 2 + frameCounts[level];
         Images.frames = new Image[n];

         for(int k = 0; k < n; ++k) {
            Images.frames[k] = Image.createImage("/kr" + level + "_" + k + ".png");
         }
      }

   }

   public void loadTable() {
      try {
         minValue = 220;
         // Resource layout: a row count byte, then for each row a short width that must be 176,
         // followed by 88 unsigned bytes, which is half the width.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/kok" + level + ".tab"));
         byte count = stream.readByte();
         // A count of zero or less returns at once and leaves kokTable as it was.
         if (count <= 0) {
            return;
         }

         this.width = 176;
         int half = this.width >> 1;
         this.kokTable = new short[count][half];

         int col;
         for(int row = 0; row < count; ++row) {
            if (stream.readShort() != this.width) {
               throw new Exception("Kokpit Width");
            }

            for(col = 0; col < half; ++col) {
               // readByte is signed, so adding 256 to negative values gives 0 to 255.
               int value = stream.readByte();
               if (value < 0) {
                  value += 256;
               }

               this.kokTable[row][col] = (short)value;
               // minValue starts at 220, so it drops only when some byte is below 220.
               if (minValue > this.kokTable[row][col]) {
                  minValue = this.kokTable[row][col];
               }
            }
         }

         // With several rows, minValue is reset to 0 and the rows stay raw. A single row is
         // shifted down by its minimum, capped at 220: bytes 230 to 250 become 10 to 30 with
         // minValue 220, and bytes 40 to 90 become 0 to 50 with minValue 40.
         if (count != 1) {
            minValue = 0;
         } else {
            for(col = 0; col < half; ++col) {
               this.kokTable[0][col] = (short)(this.kokTable[0][col] - minValue);
            }
         }

         stream.close();
      } catch (Exception e) {
         Util.logError(e, "Tablica kokpitu " + level);
      }

   }

   public void updateNeedle(int time, int delta) {
      // Speed 0 gives 220 and a speed magnitude of 14336 gives 20, a sweep of 200; higher speeds
      // go below 20.
      int target = 220 - 200 * Math.abs(this.player.speed) / 14336;
      if (this.needleAngle == -100) {
         this.needleAngle = target;
      } else {
         int diff = target - this.needleAngle;
         // The needle moves at most 140 units per 1024 of delta. With delta 50 the step is 6, so
         // from 220 toward a target of 120 it moves to 214, and it snaps to the target once within
         // 6.
         int step = 140 * delta >> 10;
         if (diff < -step) {
            this.needleAngle -= step;
         } else if (diff <= step) {
            this.needleAngle = target;
         } else {
            this.needleAngle += step;
         }
      }
   }

   public void updateFrame() {
      // Steering frames are used for every car type, except car type 2 when the player's mode is
      // not 0, which shows rpm frames instead.
      if (level != 2 || this.player.mode == 0) {
         if (directions[level] == 0) {
            // Maps steer from -maxSteer..maxSteer onto 0..count.
            this.frameIndex = frameCounts[level] * (this.player.steer + this.player.maxSteer) / (this.player.maxSteer << 1);
         } else {
            // A signed index with the sign of steer times direction. With 5 frames and maxSteer
            // 100, steer 50 gives 2 and steer 100 gives 5, clamped to 4. Negative results make
            // render mirror the frame.
            this.frameIndex = frameCounts[level] * (directions[level] * this.player.steer) / this.player.maxSteer;
         }

         if (this.frameIndex >= frameCounts[level]) {
            this.frameIndex = frameCounts[level] - 1;
         }

         if (this.frameIndex <= -frameCounts[level]) {
            this.frameIndex = -(frameCounts[level] - 1);
         }
      } else {
         // rpm below 250 picks frame 4 and higher rpm picks frame 5, the two extra frames;
         // negative steer makes the index negative so render mirrors it.
         this.frameIndex = frameCounts[level] + this.player.rpm / 250;
         if (this.frameIndex >= frameCounts[level] + 2) {
            this.frameIndex = frameCounts[level] + 2 - 1;
         }

         if (this.player.steer < 0) {
            this.frameIndex = -this.frameIndex;
         }
      }

   }

   public void render(Graphics graphics) {
      if (Images.panelImage != null) {
         // Every cockpit layer anchors its bottom edge at y 219.
         graphics.drawImage(Images.panelImage, 0, 219, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (Images.topImage != null) {
         graphics.drawImage(Images.topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (Images.leftImage != null) {
         // The left image sits directly above the panel, so this reads the panel's height.
         graphics.drawImage(Images.leftImage, 0, 219 - Images.panelImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
      }

      if (this.frameIndex >= 0) {
         graphics.drawImage(Images.frames[this.frameIndex], 0, 219, Graphics.BOTTOM | Graphics.LEFT);
      } else {
         // negative frames reuse the positive ones mirrored
         Image image = Images.frames[-this.frameIndex];
         int offset = offsetsX[level];
         // offsetsX moves the mirrored image to line it up.
         graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, offset, 219, Graphics.BOTTOM | Graphics.LEFT);
      }

      // The dial image is pinned to the top-right corner. The needle runs from the pivot (dialX,
      // 28) by the Trig values scaled by 15, and since dy is subtracted, angle 0 points straight
      // up.
      graphics.drawImage(Images.needleBase, RaceCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
      graphics.setColor(15615010);
      int dx = Trig.sin(this.needleAngle) * 15 >> 10;
      int dy = Trig.cos(this.needleAngle) * 15 >> 10;
      graphics.drawLine(dialX, 28, dialX + dx, 28 - dy);
      // The second and third lines are shifted one pixel left and up to thicken the needle.
      graphics.drawLine(dialX - 1, 28, dialX + dx - 1, 28 - dy);
      graphics.drawLine(dialX, 27, dialX + dx, 28 - dy - 1);
      RaceState state = this.game.raceState;
      Images.drawNumber(graphics, state.raceTime, 0, 1, timeY[level][0], Graphics.TOP | Graphics.LEFT);
      boolean showLap = true;
      // The countdown digit is seconds left. After the countdown, the image at index 3 stays up
      // until raceTime reaches 1000.
      if (state.countdown > 0 || state.raceTime < 1000) {
         int digit = 3;
         if (state.countdown > 0) {
            digit = state.countdown / 1000;
         }

         graphics.drawImage(Images.countdownImages[digit], drawX[1], drawY[1], Graphics.HCENTER | Graphics.VCENTER);
      } else if (state.finished) {
         graphics.drawImage(Images.finishImage, drawX[3], drawY[3], Graphics.HCENTER | Graphics.VCENTER);
      } else {
         // Once racing, only the first of these is shown: empty fuel, player mode 1, pit stop, an
         // active bonus. The first three also hide the lap times.
         if (state.fuel <= 0) {
            graphics.drawImage(Images.fuelImage, drawX[1], drawY[1], Graphics.HCENTER | Graphics.VCENTER);
            showLap = false;
         } else if (this.player.mode == 1) {
            graphics.drawImage(Images.pitImage, drawX[1], drawY[1], Graphics.HCENTER | Graphics.VCENTER);
            showLap = false;
         } else if (state.pitStop) {
            // Blinks: drawn only in the second half of each 1000 of elapsed.
            if (state.elapsed % 1000 > 500) {
               graphics.drawImage(Images.lapImage, drawX[1], drawY[1], Graphics.HCENTER | Graphics.VCENTER);
            }

            showLap = false;
         } else if (state.bonusType >= 0 && state.bonusTimer < 3000) {
            if (state.bonusType == 20) {
               if (this.game.raceState.hazard == 0) {
                  graphics.drawImage(Images.bonusImage, drawX[2], drawY[2], Graphics.HCENTER | Graphics.VCENTER);
               }
            } else if (state.bonusType < Images.bonusLimit) {
               Images.drawSprite(graphics, state.bonusType, drawX[0], drawY[0], Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

      // When there is a new record, the record time takes timeY[level][1] and the last lap time
      // moves down to timeY[level][2].
      if (state.lapTimer > 0 && showLap) {
         int y = timeY[level][3];
         if (state.newRecord) {
            Images.drawNumber(graphics, this.game.raceState.bestLap, 1, 1, timeY[level][1], Graphics.TOP | Graphics.LEFT);
            y = timeY[level][2];
         }

         // Indexes lapTimes by lap - 1, so lap must be at least 1 whenever lapTimer is positive.
         Images.drawNumber(graphics, this.game.raceState.lapTimes[this.game.raceState.lap - 1], 0, 1, y, Graphics.TOP | Graphics.LEFT);
      }

   }
}
