/*
 * Keeps the best total and best lap times per track and cup, loads and saves them as one record
 * store entry, and shows them on a browsing screen. Both arrays are flat grids indexed by row
 * times cupCount plus col, and getTime, recordTime and the stored layout all share that order.
 * recordTime only changes memory; saveScores must be called to keep the result. select switches
 * the game to screen 12, and handleKey changes the cup or track that render shows.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Best total and lap times kept as a grid of a row per track by a column per cup, stored as pairs
 * of ints under the record name "HiRa".
 */
public class HiScores {
   public RaceCanvas game;
   public int trackCount;
   public int cupCount;
   /**
    * Zero means no time recorded; clearScores fills both arrays with it.
    */
   public int[] bestTimes;
   public int[] bestLaps;
   public int focusRow;
   public int track;
   public int cup;

   public HiScores(RaceCanvas game) {
      this.game = game;
      this.cupCount = 3;
      this.trackCount = game.trackCount;
      this.loadScores();
   }

   public void loadScores() {
      this.bestTimes = new int[this.trackCount * this.cupCount];
      this.bestLaps = new int[this.trackCount * this.cupCount];
      byte[] data = Util.loadRecord("HiRa");
      if (data == null || data.length == 0) {
         this.clearScores();
      } else {
         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // Slots are read in the same interleaved order saveScores writes them, a total int
            // then a lap int each. A record with fewer than trackCount times cupCount slots hits
            // the end of the stream and wipes every score.
            int total = this.trackCount * this.cupCount;

            for(int i = 0; i < total; ++i) {
               this.bestTimes[i] = stream.readInt();
               this.bestLaps[i] = stream.readInt();
            }

            stream.close();
         } catch (Exception e) {
            this.clearScores();
         }
      }

   }

   public void saveScores() {
      byte[] data;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         int total = this.trackCount * this.cupCount;

         for(int i = 0; i < total; ++i) {
            stream.writeInt(this.bestTimes[i]);
            stream.writeInt(this.bestLaps[i]);
         }

         data = bytes.toByteArray();
         stream.close();
      } catch (Exception e) {
         // On a write failure the in-memory scores are cleared and nothing is saved.
         this.clearScores();
         return;
      }

      Util.saveRecord("HiRa", data);
   }

   public int getTime(int row, int col, boolean lap) {
      // Track 2, cup 1 with three cups gives slot 7.
      int index = row * this.cupCount + col;
      return lap ? this.bestLaps[index] : this.bestTimes[index];
   }

   // returns the slot index when the time is a new record, otherwise -1
   public int recordTime(int row, int col, int time, boolean lap) {
      int index = row * this.cupCount + col;
      if (lap) {
         // A slot at 0 or below accepts any time; a tie does not replace the record.
         if (this.bestLaps[index] <= 0 || time < this.bestLaps[index]) {
            this.bestLaps[index] = time;
            return index;
         }
      } else if (this.bestTimes[index] <= 0 || time < this.bestTimes[index]) {
         this.bestTimes[index] = time;
         return index;
      }

      return -1;
   }

   public void clearScores() {
      int total = this.trackCount * this.cupCount;

      for(int i = 0; i < total; ++i) {
         this.bestTimes[i] = 0;
         this.bestLaps[i] = 0;
      }

   }

   public void resetSelection() {
      this.select(0, 0);
   }

   public void select(int cup, int track) {
      // Focus restarts on the cup row every time the screen opens.
      this.focusRow = 0;
      this.cup = cup;
      this.track = track;
      this.game.setScreen(12);
   }

   public void render(Graphics graphics) {
      Images.drawBackground(graphics);
      graphics.setColor(16777215);
      graphics.drawString("HI SCORES", RaceCanvas.halfWidth, 4, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(Images.arrowLeft, 16, Layout.rowY[this.focusRow] + 2, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(Images.arrowRight, 160, Layout.rowY[this.focusRow] + 2, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(0);
      // The cup names the column and the track the row, as getTime takes them.
      graphics.drawString(CarNames.carNames[this.cup], RaceCanvas.halfWidth, Layout.rowY[0], Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(this.game.trackNames[this.track], RaceCanvas.halfWidth, Layout.rowY[1], Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("BEST TIME:", RaceCanvas.halfWidth, Layout.rowY[2], Graphics.TOP | Graphics.HCENTER);
      Images.drawNumber(graphics, this.getTime(this.track, this.cup, false), -2, RaceCanvas.halfWidth, Layout.rowY[3], Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("BEST LAP:", RaceCanvas.halfWidth, Layout.rowY[4], Graphics.TOP | Graphics.HCENTER);
      Images.drawNumber(graphics, this.getTime(this.track, this.cup, true), -2, RaceCanvas.halfWidth, Layout.rowY[5], Graphics.TOP | Graphics.HCENTER);
      MenuScreen.drawSoftkeys(graphics, -1, 1);
   }

   public void handleKey(int key, int repeat) {
      if (key == -2 || key == -1) {
         // Evaluates as (focusRow + 1) & 1, which toggles between the cup row 0 and the track row
         // 1.
         this.focusRow = this.focusRow + 1 & 1;
      }

      if (key == -4 || key == -3) {
         int step = 1;
         if (key == -3) {
            step = -1;
         }

         if (this.focusRow == 0) {
            // Java's % keeps the sign of the left side, so -1 is wrapped round to cupCount-1 by
            // hand.
            this.cup = (this.cup + step) % this.cupCount;
            if (this.cup < 0) {
               this.cup += this.cupCount;
            }
         }

         if (this.focusRow == 1) {
            // The same wrap applies to tracks: stepping back from track 0 gives trackCount - 1.
            this.track = (this.track + step) % this.trackCount;
            if (this.track < 0) {
               this.track += this.trackCount;
            }
         }
      }

      if (key == -7) {
         this.game.openMenu(0, 2, true);
      }

      // Input is reset after every key, handled or not.
      this.game.resetInput();
   }
}
