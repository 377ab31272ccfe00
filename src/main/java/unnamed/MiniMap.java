/*
 * Shows a full-screen map of the terrain height grid with an arrow at the car's position and
 * heading. open takes a snapshot of the car's position and heading, so the arrow stays put while
 * the map is shown. paint draws the tiles and then the arrow, and update handles the keys that
 * leave the screen. Map pixels are built in the renderer's shared pixel array, which serves here
 * as a scratch buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MiniMap {
   public RaceCanvas game;
   public static int zoomLevel = 2;
   public static int minZoom = 1;
   public static int zoomShift;
   public int[] palette;
   public int mapX;
   public int mapY;
   public int heading;
   /**
    * This is the renderer's array, so drawTiles overwrites what the renderer had there; it must
    * hold a 32 by 32 block, 1024 ints.
    */
   public static int[] pixelBuffer;
   public int cellShift;
   public int stride;
   public int sourceHeight;

   public MiniMap(RaceCanvas game) {
      this.game = game;
      pixelBuffer = this.game.renderer.pixels;
      this.cellShift = this.game.terrain.cellShift;
      this.stride = this.game.terrain.stride;
      this.sourceHeight = this.game.terrain.height;
      // A cell is 1 << cellShift world units and two pixels on the map.
      zoomShift = this.cellShift - minZoom;
      // Heights are signed bytes, so 128 plus a height covers indices 0 to 255; the entry for
      // height 0 is forced to 0.
      this.palette = Draw.gradient(new int[][]{{84, 37, 120, 0}, {174, 76, 120, 48}, {220, 139, 187, 127}, {84, 37, 0, 128}, {174, 76, 0, 176}, {220, 139, 67, 256}}, 256);
      this.palette[128] = 0;
   }

   public void open() {
      this.mapX = this.game.car.mapX;
      this.mapY = this.game.car.mapY;
      this.heading = this.game.car.heading;
   }

   public void update() {
      int key = this.game.getHeldKey();
      // Reacts only to a fresh press, not to a repeat.
      if (!this.game.keyRepeatFlag && key != 0) {
         switch(key) {
         case -7:
            this.game.openMenu(0, 0, true);
            break;
         case -6:
         case -5:
            this.game.setScreen(20);
            this.game.resetInput();
         }

      }
   }

   public void paint(Graphics graphics) {
      Images.drawBackground(graphics);
      graphics.setColor(16777215);
      graphics.drawString(this.game.trackNames[this.game.selectedTrackId] + " - " + "MAP", RaceCanvas.halfWidth, 4, Graphics.TOP | Graphics.HCENTER);
      this.drawTiles(graphics);
      int x = this.toScreenX(this.mapX);
      int y = this.toScreenY(this.mapY);
      int leftCos = Trig.cos(this.heading - 20);
      int leftSin = Trig.sin(this.heading - 20);
      int rightCos = Trig.cos(this.heading + 20);
      int rightSin = Trig.sin(this.heading + 20);
      int cos = Trig.cos(this.heading);
      int sin = Trig.sin(this.heading);
      // The tip lies 120 units ahead along the heading and the two barbs 70 units out at 20 to
      // either side, with the same shift, so the barbs sit at 70/120 of the tip's distance.
      int tipX = x + (120 * sin >> 13);
      int tipY = y - (120 * cos >> 13);
      graphics.setColor(16772727);
      graphics.fillRect(x - 1, y - 1, 3, 3);
      graphics.drawLine(x, y, tipX, tipY);
      int leftX = x + (70 * leftSin >> 13);
      int leftY = y - (70 * leftCos >> 13);
      int rightX = x + (70 * rightSin >> 13);
      int rightY = y - (70 * rightCos >> 13);
      graphics.drawLine(leftX, leftY, tipX, tipY);
      graphics.drawLine(rightX, rightY, tipX, tipY);
      MenuScreen.drawSoftkeys(graphics, 0, 2);
   }

   public int toScreenX(int value) {
      // With cellShift 8 the shift is 7, so mapX 3200 lands at 24 + 25 = 49; the origins 24 and 54
      // match where drawTiles puts its first block.
      return 24 + (value >> zoomShift);
   }

   public int toScreenY(int value) {
      return 54 + (value >> zoomShift);
   }

   // renders the height map in 4x4 blocks, each source cell scaled to 2x2 pixels
   public void drawTiles(Graphics graphics) {
      int tileWidth = 16;
      int tileHeight = 16;
      int cols = 4;
      int rows = 4;
      byte[] heights = this.game.terrain.heights;

      for(int row = 0; row < rows; ++row) {
         int top = row * tileHeight;
         int bottom = top + tileHeight;
         // Clamping to the last row and column keeps the reads at src + stride and src + 1 inside
         // the grid, so the last row and column are never drawn as cells; a height of 60 leaves
         // the fourth block 22 pixels tall.
         if (bottom >= this.sourceHeight) {
            bottom = this.sourceHeight - 1;
         }

         int blockHeight = bottom - top << 1;

         for(int col = 0; col < cols; ++col) {
            int left = col * tileWidth;
            int right = left + tileWidth;
            if (right >= this.stride) {
               right = this.stride - 1;
            }

            int blockWidth = right - left << 1;
            if (blockHeight > 0 && blockWidth > 0) {
               int out = 0;

               // Each source row fills two output rows at once: out walks the first and out +
               // blockWidth the second, and the add after the row skips past the second.
               for(int sy = top; sy < bottom; ++sy) {
                  int src = left + sy * this.stride;

                  for(int sx = left; sx < right; ++src) {
                     pixelBuffer[out] = this.palette[128 + heights[src]];
                     // The right, lower and diagonal pixels average the cell with its neighbours;
                     // + binds before >>, so the sum is halved or quartered.
                     pixelBuffer[out + 1] = this.palette[128 + (heights[src] + heights[src + 1] >> 1)];
                     pixelBuffer[out + blockWidth] = this.palette[128 + (heights[src] + heights[src + this.stride] >> 1)];
                     pixelBuffer[out + blockWidth + 1] = this.palette[128 + (heights[src] + heights[src + 1] + heights[src + this.stride] + heights[src + this.stride + 1] >> 2)];
                     ++sx;
                     out += 2;
                  }

                  out += blockWidth;
               }

               // Each 16-cell block lands 32 pixels from the one before, matching two pixels per
               // cell.
               Draw.drawRgb(graphics, pixelBuffer, 0, blockWidth, 24 + col * 32, 54 + row * 32, blockWidth, blockHeight, false);
            }
         }
      }

   }
}
