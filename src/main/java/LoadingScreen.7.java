import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle overlays chosen by mode. layout holds the panel as x, y, width, height, and
 * blinkPhase is the 0-or-3 pixel bob shared by the arrows and cursor markers.
 */
public final class LoadingScreen {

    public Unit[] heroSquads = new Unit[20];
    public int roundCount;
    private static byte battleMap;
    private int cursor;
    boolean locked = false;
    private static byte[][] mapData;
    private int frameCounter = 0;
    private Image backgroundImage;
    private Image arrowImage;
    private Image cursorImage;
    private Image attrIcon;
    private Image arrowIcon;
    private Image buttonSheet;
    private Image dialSheet;
    private Image frameImage;
    private Image numberSheet;
    private Image heroFrame;
    private Image borderImage;
    private Image panelImage;
    private int animState;
    private int mode;
    private Image itemIcon;
    private Image backImage;
    private Image iconImage;
    private int[] layout;
    private LicenseCheck actionPicker;
    private LicenseCheck attackFrame;
    private LicenseCheck counterEffect;
    private LicenseCheck defenseEffect;
    private TextBox textPanel;
    private int activeIndex;
    private int blinkPhase;
    private Image cursorIcon;
    private AnimPlayer effectSprite;
    private AnimPlayer dialog;
    private short[] attackValues;
    private short[] baseMp;
    public Actor[] captured;
    private short[] rowWidths;
    private short[] captureIds;
    private String[][] labels;
    private static byte battleType;
    private int attackPower;
    private AnimPlayer animPlayer;
    private String[] itemNames;
    private int stepState;
    private int xpTarget;
    private AnimPlayer damageSprite;
    private int cursorIndex;
    private boolean actionPending;

    /**
     * Modes 0, 1, 2, 3, 4, 5, 21, 41, 51 and 66 draw something; any other mode leaves the frame
     * untouched.
     */
    private void paintScene(Graphics g) {
        switch (mode) {
        case 0:
        {
            drawTopBar(g);
            // An empty slot at activeIndex still gets the top bar and the dial, just no name or
            // status row.
            if (heroSquads[activeIndex] != null) {
                if (heroSquads[activeIndex].stats[3] > 0) {
                    String l = heroSquads[activeIndex].name + "\u5f00\u59cb\u653b\u51fb";
                    // Names too wide for the screen fall back to a scrolling marquee instead of
                    // being clipped.
                    if (TextUtil.font.stringWidth(l) <= Device.screenSize[0]) {
                        g.setColor(15987162);
                        g.drawString(l, Device.screenSize[0] / 2, 6 + TextUtil.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        DrawUtil.drawMarquee(g, l, 2);
                    }
                    int sx, sy, row;
                    // row counts the badges already drawn, so each later badge shifts right and no
                    // gap is left for a zero counter.
                    sx = 2; sy = 11 + TextUtil.lineHeight; row = 0;
                    if (heroSquads[activeIndex].stunTurns > 0) {
                        g.drawImage(backImage, sx, sy, 0x14);
                        TextUtil.drawNumber(g, heroSquads[activeIndex].stunTurns, sx + 4, sy + 4, backgroundImage, 6, 7, 0x14);
                        row = 1;
                    }
                    if (heroSquads[activeIndex].statusTurns[0] > 0) {
                        g.drawImage(iconImage, sx + row * 20, sy, 0x14);
                        TextUtil.drawNumber(g, heroSquads[activeIndex].statusTurns[0], sx + 4 + row * 21, sy + 4, backgroundImage, 6, 7, 0x14);
                        row++;
                    }
                    if (heroSquads[activeIndex].poisonTurns[0] > 0) {
                        g.drawImage(iconImage, sx + row * 20, sy, 0x14);
                        TextUtil.drawNumber(g, heroSquads[activeIndex].poisonTurns[0], sx + 4 + row * 21, sy + 4, backgroundImage, 6, 7, 0x14);
                    }
                } else {
                    TextUtil.drawText(g, heroSquads[activeIndex].name + "\u6b7b\u4ea1", Device.screenSize[0] / 2, 6 + TextUtil.lineHeight, stepState, xpTarget, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            if (effectSprite != null) {
                effectSprite.draw(g, Device.screenSize[0] / 2, Device.screenSize[1] / 2);
                if (Game.instance.frameCount % 2 == 0) {
                    effectSprite.setBlinking(true);
                }
            }
            int x0 = Device.screenSize[0] / 2;
            // the first squad's dial has 7 frames, the others use all 11
            if (activeIndex != 0) {
                for (int s = 0; s < 3; s++) {
                    if (s == 0) {
                        // animState picks the centre frame; the frames above and below show its
                        // neighbours, wrapping at 11.
                        TextUtil.drawFrame(g, dialSheet, dialSheet.getWidth() / 11, dialSheet.getHeight(), (0 + animState) % 11, x0, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else if (s == 1) {
                        // Adding 11 before the modulo keeps the index non-negative: animState 0
                        // gives frame 10 instead of -1.
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), ((animState - 1) + 11) % 11, x0, Device.screenSize[1] / 2 - 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else {
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), (animState + 1) % 11, x0, Device.screenSize[1] / 2 + 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                    // numberSheet is cut into 11 rows and indexed by animState without wrapping,
                    // so animState must stay within 0..10 in both branches.
                    TextUtil.drawFrame(g, numberSheet, numberSheet.getWidth(), numberSheet.getHeight() / 11, animState, x0 + 34, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            } else {
                for (int s = 0; s < 3; s++) {
                    if (s == 0) {
                        TextUtil.drawFrame(g, dialSheet, dialSheet.getWidth() / 11, dialSheet.getHeight(), (0 + animState) % 7, x0, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else if (s == 1) {
                        // Same wrap with 7 frames: animState 0 gives frame 6.
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), ((animState - 1) + 7) % 7, x0, Device.screenSize[1] / 2 - 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else {
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), (animState + 1) % 7, x0, Device.screenSize[1] / 2 + 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                    TextUtil.drawFrame(g, numberSheet, numberSheet.getWidth(), numberSheet.getHeight() / 11, animState, x0 + 34, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
        break;
        case 2:
            drawArrowButtons(g);
            if (attackFrame != null) {
                attackFrame.draw(g);
                // The panel text is rebuilt every frame from the current selection, reusing one
                // TextBox once it exists.
                String text = SkillData.skillDescriptions[attackFrame.toIndex(attackFrame.getIndex())];
                if (textPanel != null) {
                    textPanel.clear();
                } else {
                    textPanel = new TextBox();
                }
                // Text width is the panel width less 5 px on each side, placed 40 px above the
                // panel's bottom edge.
                textPanel.setText(text, layout[2] - 10, null, 0xffffff);
                textPanel.setBounds(layout[0] + 5, layout[1] + layout[3] - 40, layout[2] - 10, TextUtil.lineHeight, 1);
                textPanel.draw(g, textPanel, Graphics.HCENTER, true, false);
            }
            break;
        case 3:
            drawArrowButtons(g);
            if (counterEffect != null) {
                counterEffect.draw(g);
                g.setColor(13629944);
                // Reads attackFrame's selection as well, so attackFrame must be non-null whenever
                // counterEffect is; the row is the skill, the column the chosen level.
                g.drawString("\u6b64\u7b49\u7ea7\u9700\u6c14\u529b : " + SkillData.skillCosts[attackFrame.toIndex(attackFrame.getIndex())][counterEffect.getIndex()], Device.screenSize[0] >> 1, layout[1] + layout[3] - 35, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case 1:
        case 21:
            drawUnitInfo(g, cursor);
            break;
        case 4:
            drawArrowButtons(g);
            if (actionPicker != null) {
                actionPicker.draw(g);
                if (textPanel != null) {
                    textPanel.clear();
                } else {
                    textPanel = new TextBox();
                }
                textPanel.setText(GameState.itemNames[actionPicker.toIndex(actionPicker.getIndex())], layout[2] - 10,
                        null, 0xffffff);
                textPanel.setBounds(layout[0] + 5, layout[1] + layout[3] - 40, layout[2] - 10, TextUtil.lineHeight, 1);
                textPanel.draw(g, textPanel, Graphics.HCENTER, true, false);
            }
            break;
        case 41:
            // attackPower is used here as a slot index into heroSquads.
            drawUnitInfo(g, attackPower);
            break;
        case 66:
            drawTopBar(g);
            if (!actionPending) {
                // The second 15x15 cell of cursorIcon marks the active squad, bobbing by
                // blinkPhase.
                g.drawRegion(cursorIcon, 15, 0, 15, 15, 0, heroSquads[activeIndex].difficulty.x, heroSquads[activeIndex].difficulty.y - heroSquads[activeIndex].spriteHeight + blinkPhase, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
        case 51:
            if (!actionPending) {
                // attackValues and baseMp supply the marker's x and y for the entry at
                // cursorIndex.
                g.drawRegion(cursorIcon, 15, 0, 15, 15, 0, attackValues[cursorIndex], baseMp[cursorIndex] - 20 + blinkPhase, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
        case 5:
        {
            if (defenseEffect == null) break;
            int px = layout[0];
            int py = layout[1];
            int pw = layout[2];
            int ph = layout[3];
            DrawUtil.drawPanel(g, px, py, pw, ph);
            // Toggling every 5 frames makes the side arrows and markers bob by 3 px.
            if (Game.instance.frameCount % 5 == 0) {
                blinkPhase = blinkPhase == 0 ? 3 : 0;
            }
            // portrait box of the captured unit
            int boxX = px + 32;
            int boxY = py + 17;
            g.setColor(0);
            g.fillRect(boxX, boxY, 110, 94);
            // Clipping keeps the animation inside the 110x94 portrait box; the clip is reset to
            // the full screen before the name is drawn below the box.
            g.setClip(boxX, boxY, 110, 94);
            DrawUtil.drawAnim(g, animPlayer, boxX + 55, boxY + 94 - 15, true, 0);
            // Page numbers are 1-based: selection index 2 of 7 captured units shows 3, then the
            // separator glyph, then 7.
            int page = defenseEffect.getIndex() + 1;
            int total = captured.length;
            int pageY = boxY + 94 - 10;
            int pageX = boxX + 5 + 55;
            g.drawRegion(heroFrame, 60, 0, 6, 7, 0, pageX, pageY, Graphics.TOP | Graphics.HCENTER);
            TextUtil.drawNumber(g, page, pageX - 6, pageY, heroFrame, 6, 7, Graphics.TOP | Graphics.RIGHT);
            TextUtil.drawNumber(g, total, pageX + 6, pageY, heroFrame, 6, 7, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
            TextUtil.drawText(g, captured[defenseEffect.getIndex()].name + captured[defenseEffect.getIndex()].stats[0] + "\u7ea7", Device.screenSize[0] / 2, boxY + 94, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
            for (int s = 0; s < 2; s++) {
                if (s == 0) {
                    // Arrow frames 0 and 1 sit on the box's left and right edges and move outward
                    // by blinkPhase.
                    TextUtil.drawFrame(g, arrowIcon, arrowIcon.getWidth() / 2, arrowIcon.getHeight(), 0, boxX - blinkPhase, boxY + 47, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else {
                    TextUtil.drawFrame(g, arrowIcon, arrowIcon.getWidth() / 2, arrowIcon.getHeight(), 1, boxX + blinkPhase + 110, boxY + 47, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
            int statY = boxY + 94 + 10 + TextUtil.lineHeight;
            Actor d = captured[defenseEffect.getIndex()];
            int colWidth = pw - 20;
            int ty = statY;
            int tx = px + 20;
            // Order matters: val[0] and val[1] go in the left column, val[2] to val[4] in the
            // right column.
            int[] val = new int[]{d.stats[1], d.stats[4], d.stats[7], d.stats[9], d.stats[11]};
            int drawX = tx;
            // cursorImage is a 2x2 sheet. elements 0 to 3 use the bottom-right, top-right,
            // top-left and bottom-left quarters, and only positive counts are drawn, each taking
            // 20 px.
            if (d.elements != null && cursorImage != null) {
                if (d.elements[0] > 0) {
                    g.drawRegion(cursorImage, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[0], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                    drawX += 20;
                }
                if (d.elements[1] > 0) {
                    g.drawRegion(cursorImage, cursorImage.getWidth() / 2, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[1], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                    drawX += 20;
                }
                if (d.elements[2] > 0) {
                    g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[2], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                    drawX += 20;
                }
                if (d.elements[3] > 0) {
                    g.drawRegion(cursorImage, 0, cursorImage.getHeight() / 2, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[3], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            // attrIcon holds 7 stacked frames. Frames 1 and 2 fill the left column's second and
            // third rows, because its first row holds the element badges.
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 1, tx, ty + 20, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[0], tx + attrIcon.getWidth(), ty + 20, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 2, tx, ty + 40, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[1], tx + attrIcon.getWidth(), ty + 40, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 4, tx + colWidth / 2, ty, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[2], tx + colWidth / 2 + attrIcon.getWidth(), ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 5, tx + colWidth / 2, ty + 20, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[3], tx + colWidth / 2 + attrIcon.getWidth(), ty + 20, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 6, tx + colWidth / 2, ty + 40, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[4], tx + colWidth / 2 + attrIcon.getWidth(), ty + 40, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            // Buttons sit 15 px above the panel bottom, centred 15 px in from each side: with pw
            // 200 they land at px+15 and px+185.
            int bottomY = py + (ph - 15);
            for (int s = 0; s < 2; s++) {
                if (Device.model.equals("E2") || Device.model.equals("V8")) {
                    TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), s, px + 15 + (pw - 30) * s, bottomY - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else {
                    TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), s, px + 15 + (pw - 30) * s, bottomY - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
        break;
        }
    }

    /**
     * Draws the tiled panel from layout plus the two corner buttons, 10 px above its bottom edge.
     */
    private void drawArrowButtons(Graphics g) {
        DrawUtil.drawTiledPanel(g, borderImage, panelImage, layout[0], layout[1], layout[2], layout[3]);
        int sy = layout[1] + layout[3] - 10;
        for (int i = 0; i < 2; i++) {
            if (Device.model.equals("E2") || Device.model.equals("V8")) {
                TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), i, layout[0] + 15 + (layout[2] - 30) * i, sy - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
            } else {
                TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), i, layout[0] + 15 + (layout[2] - 30) * i, sy - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
    }

    /**
     * n is a slot index into heroSquads; the counter check also reads heroSquads[activeIndex], so
     * the active slot must be non-null.
     */
    private void drawUnitInfo(Graphics g, int n) {
        drawTopBar(g);
        if (heroSquads[n] != null) {
            int sy = TextUtil.lineHeight - 2;
            if (cursorImage != null) {
                byte[] skill = heroSquads[n].attrCounts;
                int sx = 8; int y = sy - 2; int x = sx;
                if (cursorImage != null) {
                    if (skill[0] > 0) {
                        g.drawRegion(cursorImage, cursorImage.getWidth() / 2,
                                cursorImage.getHeight() / 2, cursorImage.getWidth() / 2,
                                cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        // Offsetting by a quarter of the sheet puts the count at the bottom-right
                        // corner of the centred quarter icon.
                        TextUtil.drawNumber(g, skill[0], x + cursorImage.getWidth() / 4,
                                y + cursorImage.getHeight() / 4, arrowImage, 6, 8,
                                Graphics.VCENTER | Graphics.HCENTER);
                        x += 20;
                    }
                    if (skill[1] > 0) {
                        g.drawRegion(cursorImage, cursorImage.getWidth() / 2, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        TextUtil.drawNumber(g, skill[1], x + cursorImage.getWidth() / 4, y + cursorImage.getHeight() / 4, arrowImage, 6, 8, Graphics.VCENTER | Graphics.HCENTER);
                        x += 20;
                    }
                    if (skill[2] > 0) {
                        g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        TextUtil.drawNumber(g, skill[2], x + cursorImage.getWidth() / 4, y + cursorImage.getHeight() / 4, arrowImage, 6, 8, Graphics.VCENTER | Graphics.HCENTER);
                        x += 20;
                    }
                    if (skill[3] > 0) {
                        g.drawRegion(cursorImage, 0, cursorImage.getHeight() / 2, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        TextUtil.drawNumber(g, skill[3], x + cursorImage.getWidth() / 4, y + cursorImage.getHeight() / 4, arrowImage, 6, 8, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            sy += 8;
            // positive: the active squad counters this one, negative: it is countered
            int _soft = checkCommanderSkill(heroSquads[activeIndex].commander, heroSquads[n].commander);
            String prefix = "";
            // Results between -9 and 9 add no prefix.
            if (_soft >= 10) {
                prefix = "[克]";
            } else if (_soft <= -10) {
                prefix = "[被克]";
            }
            g.setColor(15987162);
            g.drawString(prefix + heroSquads[n].name + heroSquads[n].stats[0] + "\u7ea7",
                    Device.screenSize[0] >> 1, sy, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(16773874);
            g.drawRect(Device.screenSize[0] - 40, 9, 37, 5);
            g.setColor(15626599);
            // The fill is scaled to the 36 px inside the outline: 45 of 90 gives 18 px. stats[10]
            // must be non-zero, and stats[3] must not exceed it, or the fill overruns the frame.
            g.fillRect(Device.screenSize[0] - 40 + 1, 9 + 1,
                    heroSquads[n].stats[3] * 36 / heroSquads[n].stats[10], 4);
            // backgroundImage is a strip of 14 equal glyph cells.
            TextUtil.drawNumber(g, heroSquads[n].stats[3], Device.screenSize[0] - 40 + 10, 9 + 2,
                    backgroundImage, backgroundImage.getWidth() / 14, backgroundImage.getHeight(),
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(16773874);
            g.drawRect(Device.screenSize[0] - 40, 21, 37, 5);
            g.setColor(6793964);
            // The same scaling applies to the second bar, with stats[5] over stats[11].
            g.fillRect(Device.screenSize[0] - 40 + 1, 21 + 1,
                    heroSquads[n].stats[5] * 36 / heroSquads[n].stats[11], 4);
            TextUtil.drawNumber(g, heroSquads[n].stats[5], Device.screenSize[0] - 40 + 10,
                    21 + 2, backgroundImage,
                    backgroundImage.getWidth() / 14, backgroundImage.getHeight(),
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(cursorIcon, 15, 0, 15, 15, 0, heroSquads[n].labelPos.x,
                    heroSquads[n].labelPos.y - 50 + blinkPhase,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * The bar is drawn only on screens at least 240 px wide; narrower screens get no background
     * behind the top text.
     */
    private static void drawTopBar(Graphics g) {
        if (Device.screenSize[0] >= 240) {
            DrawUtil.drawButtonFrame(g, 0, 0, Device.screenSize[0],
                    TextUtil.lineHeight + 10, 1317669, 80, false);
        }
    }

}
