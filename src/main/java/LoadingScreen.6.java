import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
   public Unit[] units = new Unit[20];
   boolean needsRedraw = false;
   private int counter;
   private static byte[][] animFrames;
   private Image[] statusIcons = new Image[3];
   private Image backgroundImage;
   private Image elementDigitsImage;
   private Image cursorImage;
   private Image nameImage;
   private Image buttonSheet;
   private AnimPlayer damageSprite;
   private short[] baseMp;
   private short[][] particles;
   private Image raindropImage;
   private Image snowflakeImage;

   /**
    * Each particle is {x, y, kind}. Kind 1 draws a raindrop, kind 2 a snowflake, and any other
    * kind draws nothing but still moves and respawns.
    */
   private void drawParticles(Graphics g) {
      int particleCount = 5;
      if (Device.screenSize[0] > 240) {
         particleCount = 10;
      }

      // The array is sized only on the first call, so a later change to the screen width does not
      // change the particle count.
      if (this.particles == null) {
         this.particles = new short[particleCount][3];

         for (int i = 0; i < this.particles.length; i++) {
            this.particles[i][0] = (short)DrawUtil.randomRange(5, Device.screenSize[0] - 10);
            this.particles[i][1] = (short)DrawUtil.randomRange(Device.screenSize[1] >> 2, Device.screenSize[1] - 20);
            this.particles[i][2] = (short)DrawUtil.randomRange(0, 2);
         }
      }

      for (int ix = 0; this.particles != null && ix < this.particles.length; ix++) {
         if (this.particles[ix][2] == 1) {
            g.drawImage(this.raindropImage, this.particles[ix][0], this.particles[ix][1], 3);
         } else if (this.particles[ix][2] == 2) {
            g.drawImage(this.snowflakeImage, this.particles[ix][0], this.particles[ix][1], 3);
         }

         // Particles rise one pixel per call and respawn once y drops below 5.
         this.particles[ix][1]--;
         if (this.particles[ix][1] < 5) {
            this.particles[ix][0] = (short)DrawUtil.randomRange(5, Device.screenSize[0] - 10);
            // The respawn band is narrower than the initial one. On a 320-pixel-tall screen,
            // initial y is 80..300, but respawn y is 80..(640/3 - 10) = 80..203.
            this.particles[ix][1] = (short)DrawUtil.randomRange(Device.screenSize[1] / 4, (Device.screenSize[1] << 1) / 3 - 10);
            this.particles[ix][2] = (short)DrawUtil.randomRange(0, 2);
         }
      }
   }

   private void drawUnitPanel(Graphics g, Unit unit) {
      // Rows are {current, max}, and the third row always has a max of 100. Each max must be
      // nonzero because it divides the bar width.
      int[][] hpMpData = new int[][]{{unit.stats[3], unit.stats[10]}, {unit.stats[5], unit.stats[11]}, {unit.stats[16], 100}};
      g.drawImage(this.statusIcons[0], 0, Device.screenSize[1], 36);
      int hpCount = 3;
      if (unit.type == 0) {
         // Without damageSprite, a type 0 unit gets no name drawn at all.
         if (this.damageSprite != null) {
            DrawUtil.drawAnim(g, this.damageSprite, Device.screenSize[0] - 50, Device.screenSize[1], true, 0);
            if (this.nameImage != null) {
               // nameImage holds two frames stacked vertically, and nameIndex counts from 1.
               TextUtil.drawFrame(g, this.nameImage, this.nameImage.getWidth(), this.nameImage.getHeight() >> 1, unit.nameIndex - 1, Device.screenSize[0] - 5, Device.screenSize[1] - 5, 40, 0);
            } else {
               TextUtil.drawTextBox(g, unit.name, Device.screenSize[0] - 5, Device.screenSize[1] - 5, 9502459, 540331, 40);
            }
         }
      } else {
         hpCount = 2;
         g.drawImage(this.buttonSheet, Device.screenSize[0], Device.screenSize[1], 40);
         TextUtil.drawTextBox(g, unit.name, Device.screenSize[0] - 5, Device.screenSize[1] - 5, 9502459, 540331, 40);
      }

      int n = 54;
      // Row spacing is 18 px with three bars and 27 px with two.
      int s = n / hpCount;
      // The bar block is 54 px tall and sits 3 px above the bottom edge.
      int hpY = Device.screenSize[1] - 3 - 54;
      if (this.cursorImage != null) {
         byte[] mpBonus = unit.elements;
         int rowY = hpY + 15;
         // each element icon is one quadrant of the image
         if (mpBonus != null) {
            if (mpBonus[0] > 0) {
               g.drawRegion(
                  this.cursorImage,
                  this.cursorImage.getWidth() / 2,
                  this.cursorImage.getHeight() / 2,
                  this.cursorImage.getWidth() / 2,
                  this.cursorImage.getHeight() / 2,
                  0,
                  12,
                  rowY,
                  3
               );
               TextUtil.drawNumber(g, mpBonus[0], 12 + this.cursorImage.getWidth() / 2, rowY, this.elementDigitsImage, 6, 8, 3);
               // rowY advances only after an icon is drawn, so elements with a count of zero leave
               // no gap.
               rowY += 28;
            }

            if (mpBonus[1] > 0) {
               g.drawRegion(
                  this.cursorImage,
                  this.cursorImage.getWidth() / 2,
                  0,
                  this.cursorImage.getWidth() / 2,
                  this.cursorImage.getHeight() / 2,
                  0,
                  12,
                  rowY,
                  3
               );
               TextUtil.drawNumber(g, mpBonus[1], 12 + this.cursorImage.getWidth() / 2, rowY, this.elementDigitsImage, 6, 8, 3);
               rowY += 28;
            }

            if (mpBonus[2] > 0) {
               g.drawRegion(this.cursorImage, 0, 0, this.cursorImage.getWidth() / 2, this.cursorImage.getHeight() / 2, 0, 12, rowY, 3);
               TextUtil.drawNumber(g, mpBonus[2], 12 + this.cursorImage.getWidth() / 2, rowY, this.elementDigitsImage, 6, 8, 3);
               rowY += 28;
            }

            if (mpBonus[3] > 0) {
               g.drawRegion(
                  this.cursorImage, 0, this.cursorImage.getHeight() / 2, this.cursorImage.getWidth() / 2, this.cursorImage.getHeight() / 2, 0, 12, rowY, 3
               );
               TextUtil.drawNumber(g, mpBonus[3], 12 + this.cursorImage.getWidth() / 2, rowY, this.elementDigitsImage, 6, 8, 3);
            }
         }
      } else {
         System.out.println("地水火風圖片為空");
      }

      for (int i = 0; i < hpCount; i++) {
         // statusIcons[1] and [2] each hold three stacked frames, one per row.
         TextUtil.drawFrame(g, this.statusIcons[1], this.statusIcons[1].getWidth(), this.statusIcons[1].getHeight() / 3, i, 35, hpY + i * s, 20, 0);
         TextUtil.drawFrame(
            g,
            this.statusIcons[2],
            hpMpData[i][0] * this.statusIcons[2].getWidth() / hpMpData[i][1],
            this.statusIcons[2].getHeight() / 3,
            i,
            40 + this.statusIcons[1].getWidth() - 2,
            hpY + 3 + i * s,
            20,
            0
         );
         int barX = 40 + this.statusIcons[1].getWidth() - 2;
         int barY = hpY + 3 + i * s;
         int barWidth = this.statusIcons[2].getWidth() - 2;
         int barHeight = this.statusIcons[2].getHeight() / 3;
         g.setColor(16773874);
         g.drawRect(barX, barY, barWidth, barHeight - 2);
         g.setColor(6509908);
         g.drawRoundRect(barX - 1, barY - 1, barWidth + 2, barHeight, 4, 4);
         // backgroundImage is a strip of 14 equal-width digit glyphs, and each row's number shifts
         // right by 2 px.
         TextUtil.drawNumber(
            g,
            hpMpData[i][0],
            50 + this.statusIcons[1].getWidth() + 2 + (i << 1),
            hpY + i * s,
            this.backgroundImage,
            this.backgroundImage.getWidth() / 14,
            this.backgroundImage.getHeight(),
            20
         );
      }
   }
}
