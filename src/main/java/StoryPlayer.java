/*
 * Loads a numbered story block and paints it either as scrolling text or typed out character by
 * character, under a skip label. loadStory must run first: it cuts the block from story.bin, puts
 * the first player name in place of each &, wraps lines to the screen width minus 10, and sets
 * scene.scale to 2 in scroll mode or 8 otherwise. paint then runs each frame, using scale as the
 * scroll step or typing delay. When the text runs out it hides the choice panel, sends event 5 to
 * hitTester and drops lines.
 */
import javax.microedition.lcdui.Graphics;

public final class StoryPlayer {
	private String storyText;
	/**
	 * Wrapped story lines; set to null once the story finishes.
	 */
	String[] lines;
	private short clipHeight;
	private short scrollStart;
	private short clipX;
	private short clipY;
	private short textY;
	short mode;
	private byte lineIndex;
	private byte charIndex;
	private boolean scrolling = false;
	private short scrollOffset = 0;
	private short visibleLines = 4;

	public final void paint(Graphics g) {
		int rowHeight = TextUtil.font.getHeight();
		if (mode == 1) {
			g.setColor(0xff0000);
			// The listed models draw the skip label bottom-left; all others draw it bottom-right.
			if (Device.model.equals("E2") || Device.model.equals("E398")
					|| Device.model.equals("L6") || Device.model.equals("L7")
					|| Device.model.equals("K1") || Device.model.equals("V8")) {
				g.drawString("跳过", 2, Device.screenSize[1] - 2,
						Graphics.LEFT | Graphics.BOTTOM);
			} else {
				g.drawString("跳过", Device.screenSize[0] - 2, Device.screenSize[1] - 2,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
			g.setClip(clipX, clipY, Device.screenSize[0], clipHeight);
			// Scroll mode moves the text up by scale pixels on every even frame.
			if (Game.instance.frameCount % 2 == 0) {
				textY -= Game.instance.scene.scale;
			}
			// Scrolling ends once textY reaches scrollStart, when the last line has passed above
			// clipY; 10 lines of 12-pixel text with clipY 20 stop at textY -100.
			if (textY > scrollStart) {
				for (int i = 0; lines != null && i < lines.length; i++) {
					g.setColor(0xffffff);
					g.drawString(lines[i], Device.screenSize[0] / 2,
							textY + rowHeight * i, Graphics.HCENTER
									| Graphics.TOP);
				}
			} else {
				Game.instance.scene.choiceVisible = false;
				Game.instance.scene.hitTester.handle(5);
				lines = null;
			}
		} else {
			g.setColor(0xff0000);
			if (Device.model.equals("E2") || Device.model.equals("E398")
					|| Device.model.equals("L6") || Device.model.equals("L7")
					|| Device.model.equals("K1") || Device.model.equals("V8")) {
				g.drawString("跳过", 2, Device.screenSize[1] - 2,
						Graphics.LEFT | Graphics.BOTTOM);
			} else {
				g.drawString("跳过", Device.screenSize[0] - 2, Device.screenSize[1] - 2,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
			// Typed mode clips to visibleLines rows centred vertically on the screen.
			g.setClip(clipX, Device.screenSize[1] / 2 - visibleLines * rowHeight / 2,
					Device.screenSize[0], rowHeight * visibleLines);
			if (lineIndex <= lines.length - 1) {
				// The typing line sits on its own row until visibleLines rows are used; after
				// that, each new line types on the bottom row while finished lines scroll up.
				if (lineIndex <= visibleLines - 1) {
					g.setColor(0xffffff);
					// Only the first charIndex+1 characters are drawn, but x is centred on the
					// full line width, so text does not shift while it types.
					g.drawString(lines[lineIndex].substring(0, charIndex + 1),
							Device.screenSize[0] / 2 - TextUtil.font.stringWidth(lines[lineIndex])
									/ 2,
							Device.screenSize[1] / 2 - visibleLines * rowHeight / 2
									+ rowHeight * lineIndex, Graphics.LEFT
									| Graphics.TOP);
				} else {
					g.setColor(0xffffff);
					g.drawString(lines[lineIndex].substring(0, charIndex + 1),
							Device.screenSize[0] / 2 - TextUtil.font.stringWidth(lines[lineIndex])
									/ 2,
							Device.screenSize[1] / 2 - visibleLines * rowHeight / 2
									+ rowHeight * (visibleLines - 1), Graphics.LEFT
									| Graphics.TOP);
				}
			}
			// Finished lines above lineIndex are redrawn shifted by scrollOffset, which drops one
			// row height for each line started past visibleLines.
			if (scrolling) {
				for (int i = 0; lines != null && i < lineIndex; i++) {
					g.setColor(0xffffff);
					g.drawString(lines[i], Device.screenSize[0] / 2, scrollOffset
							+ Device.screenSize[1] / 2 - visibleLines * rowHeight
							/ 2 + rowHeight * i, Graphics.HCENTER
							| Graphics.TOP);
				}
			}
			g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
			if (charIndex < lines[lineIndex].length() - 1) {
				// A character or line advances only when frameCount is divisible by scale, so a
				// larger scale types more slowly.
				if (Game.instance.frameCount % Game.instance.scene.scale == 0) {
					charIndex++;
				}
			} else {
				if (Game.instance.frameCount % Game.instance.scene.scale == 0) {
					scrolling = true;
					lineIndex++;
					if (lineIndex >= visibleLines) {
						scrollOffset -= rowHeight;
					}
					charIndex = 0;
				}
			}
			// Finishing typed mode also resets the scroll state so the next story starts clean.
			if (lineIndex > lines.length - 1) { // 全部行显示完毕
				Game.instance.scene.choiceVisible = false;
				Game.instance.scene.hitTester.handle(5);
				lines = null;
				scrolling = false;
				scrollOffset = 0;
			}
		}
	}

	/**
	 * 加载剧情
	 * 
	 * @param index
	 *            剧情索引
	 * @param clipX
	 *            剧情绘制区域起点x坐标
	 * @param clipY
	 *            剧情绘制区域起点y坐标
	 * @param clipHeight
	 *            剧情绘制区域高度
	 * @param mode
	 *            绘制模式。1=滚动，其它=逐行
	 */
	public final void loadStory(int index, int clipX, int clipY, int clipHeight, int mode) {
		this.clipX = (short) clipX;
		this.clipY = (short) clipY;
		// Text starts just below the clip area so it scrolls in from the bottom.
		textY = (short) (clipHeight + clipY);
		this.mode = (short) mode;
		storyText = TextUtil.between(TextUtil.readText("/bin/story.bin"),
				"Story" + index + ":", "Story" + index + "End");
		if (storyText.indexOf("&") != -1) {
			storyText = DrawUtil.replaceAll(storyText, "&", GameState.playerNames[0]);
		}
		lines = TextUtil.wrapLines(storyText, "\r\n", (Device.screenSize[0]) - 10);
		storyText = null;
		this.clipHeight = (short) clipHeight;
		// scrollStart is clipY minus the total text height, the textY at which the last line
		// leaves the top.
		this.scrollStart = (short) (-(lines.length * TextUtil.font.getHeight()) + clipY);
		lineIndex = charIndex = 0;
		scrolling = false;
		scrollOffset = 0;
		// scale is both the scroll step in scroll mode and the typing delay otherwise, so 8 types
		// one character every 8 frames.
		if (this.mode == 1) {
			Game.instance.scene.scale = 2;
		} else {
			Game.instance.scene.scale = 8;
		}
	}

}
