/*
 * A purchase screen for in-game services. loadConfig installs a new instance as the scene's screen
 * and fills static item tables from a text resource. drawScreen and handleKey then branch on the
 * static screenMode to show a main menu, an item list, a payment choice, a confirmation, a result
 * and a spending-reward page. Confirming an item calls startPurchase, which either applies it at
 * once or opens a PayService screen and waits in mode 7 until the flow calls showResult.
 * applyPurchase changes GameState, the party or the current battle by item id. resetState clears
 * the static tables and hands the scene back to mode 1 or 5.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ResourceLoader implements Screen {
    /**
     * Screen states used here: 0 main menu, 1 item list, 5 payment-method choice, 2 send
     * confirmation, 3 purchase result, 7 waiting on the payment flow, 8 spending reward. Mode 7
     * has no draw or key branch, so only the frame is shown until showResult runs.
     */
    public static byte screenMode = 0;
    /**
     * Item ids from column 0 of the smsLib table, in row order, parallel to optionLabels. Ids are
     * 1-based and index itemCodes and itemNames as id - 1, so id 3 uses itemCodes[2], "15".
     */
    public static int[] itemIds;
    /**
     * Indexed by item id minus one. startPurchase appends the code to the order string and also
     * passes it through TextUtil.parseInt as the fifth argument of showPayScreen.
     */
    static String[] itemCodes = {"06", "13", "15", "10", "30", "01", "02", "16"};
    /**
     * Lines of the sureNote block, indexed by item id minus one. They are used for the
     * confirmation text and passed to showPayScreen.
     */
    private static String[] itemNames;
    private static String[] optionLabels;
    private static String[] optionDescriptions;
    /**
     * Set only when the spending reward is taken. Once it is true, main-menu entry 3 shows a
     * message instead of opening mode 8.
     */
    public static boolean rewardClaimed;
    /**
     * Row in the item list, and the index into itemIds whenever a purchase starts.
     */
    byte selectedIndex = 0;
    private byte menuCursor = 0;
    /**
     * Stays 0 or 1: DOWN raises it only from 0 and UP lowers it only above 0.
     */
    private byte payChoice;
    private PayService paymentFlow;
    private TextBox dialog;
    private String[] mainMenuItems = {"无双秘技", "秘宝商店", "超级装备", "领取奖励"};
    static boolean hasTool = false;
    /**
     * applyPurchase sets this straight to 4, and item 2 counts as owned once it reaches 4.
     */
    static byte boughtCount = 0;
    public static boolean hasEquip = false;
    public static boolean fullRestore = false;
    /** Drop and pet chances, and skill exp, doubled. */
    public static boolean doubleDrops;
    public static boolean doubleExp;
    /**
     * Money spent through the payment flow. showResult adds 4 for item 6 and 2 for any other item,
     * so the 12 needed for the reward takes three item-6 buys or six of the others.
     */
    static int spentAmount = 0;
    /**
     * 1-based id of the item being bought. It is set by startPurchase and read later by
     * applyPurchase, showResult and the mode 3 text.
     */
    private int purchaseItem = 0;
    public static String statusTitle = "";
    public static String statusHint = "";

    /**
     * screenMode is static and shared, so each new instance resets it and opens at the main menu.
     */
    public ResourceLoader() {
        screenMode = 0;
        selectedIndex = 0;
        menuCursor = 0;
    }

    /**
     * Installs a new screen with scene mode 7, then reads the file at path. itemNames is re-read
     * on every call. The id, label and description arrays are appended only while optionLabels is
     * null, so a second call before resetState does not add duplicate rows.
     */
    public static void loadConfig(String path) {
        Game.instance.scene.screen = new ResourceLoader();
        Game.instance.scene.mode = 7;
        String text = TextUtil.readText(path);
        String[][] smsLib = TextUtil.parseTable(text, "smsLib:", "smsLibEnd", null, "\t");
        itemNames = TextUtil.parseList(text, "sureNote:", "sureNoteEnd", "\t");
        if (optionLabels == null) {
            // The null check sits in the loop condition, so a missing table leaves the arrays
            // null. Each row needs at least three columns.
            for (int i = 0; smsLib != null && i < smsLib.length; i++) {
                itemIds = TextUtil.appendInt(itemIds, TextUtil.parseInt(smsLib[i][0]));
                optionLabels = TextUtil.appendString(optionLabels, smsLib[i][1]);
                optionDescriptions = TextUtil.appendString(optionDescriptions, smsLib[i][2]);
            }
        }
    }

    /**
     * Paints the header, the footer and the soft-key labels on every frame, then the body for the
     * current mode. The single TextBox is created once and cleared and refilled on each paint.
     */
    public final void drawScreen(Graphics g) {
        SoftKeys.setMode(3);
        g.setColor(0x003e3830);
        g.fillRect(0, 0, Device.screenSize[0], Device.screenSize[1]);
        g.setColor(0x00f2eae1);
        g.fillRect(0, 0, Device.screenSize[0], 30);
        g.setColor(0x00000000);
        g.setStrokeStyle(0);
        g.drawLine(0, 29, Device.screenSize[0], 29);
        g.setColor(0x00000000);
        g.drawString("超值服务", Device.screenSize[0] >> 1, 5, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x00f2eae1);
        g.fillRect(0, Device.screenSize[1] - 30, Device.screenSize[0], 30);
        g.setColor(0x00000000);
        g.setStrokeStyle(0);
        g.drawLine(0, Device.screenSize[1] - 30, Device.screenSize[0], Device.screenSize[1] - 30);
        g.setColor(0x00000000);
        // On models E2 and V8 the back label is drawn on the left and confirm on the right; on
        // every other model the sides are swapped.
        if (Device.model.equals("E2") || Device.model.equals("V8")) {
            g.drawString("返回", 3, Device.screenSize[1] - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("确定", Device.screenSize[0] - 3, Device.screenSize[1] - 2, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            g.drawString("确定", 3, Device.screenSize[1] - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("返回", Device.screenSize[0] - 3, Device.screenSize[1] - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (dialog != null) {
            dialog.clear();
        } else {
            dialog = new TextBox();
        }
        // Mode 8 returns early so nothing else is drawn under the reward text. The last line's
        // wording switches at a spentAmount of 12.
        if (screenMode == 8) {
            dialog.addText("消费达到12元，可领取以后奖励：", Device.screenSize[0] - 20, null, 0x00ffffff);
            dialog.addText("金钱88888 + 战斗中队伍全体能力2倍（生命气力除外）", Device.screenSize[0] - 20, null, 0x0000ff00);
            if (spentAmount >= 12) {
                dialog.addText("当前消费" + spentAmount + "元(可以领取）", Device.screenSize[0] - 20, null, 0x00ffffff);
            } else {
                dialog.addText("当前消费" + spentAmount + "元（消费未达到12元）", Device.screenSize[0] - 20, null, 0x00ffffff);
            }
            // The text area runs from y 30 down to 30 pixels above the bottom. The last argument
            // is that height divided by lineHeight, for example (320 - 30) / 20 = 14 on a
            // 320-pixel screen.
            dialog.setBounds(10, 30, Device.screenSize[0] - 10, Device.screenSize[1] - 10 - 20, (Device.screenSize[1] - 10 - 20) / TextUtil.lineHeight);
            dialog.paint(g, dialog, 1, true, false);
            return;
        }
        if (screenMode == 0) {
            for (int i = 0; i < mainMenuItems.length; i++) {
                if (i == menuCursor) {
                    // Rows start 30 pixels plus two lines above the centre and step lineHeight +
                    // 1. With height 320 and lineHeight 16, the first row is at y 160 - 30 - 32 =
                    // 98 and the next at 115. The row at the cursor is outlined.
                    TextUtil.drawOutlined(g, mainMenuItems[menuCursor], Device.screenSize[0] / 2, Device.screenSize[1] / 2 - (30) - 2 * TextUtil.lineHeight + i * (TextUtil.lineHeight + 1), 0x00fff000, 0x00f21f03, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(0x00ffffff);
                    g.drawString(mainMenuItems[i], Device.screenSize[0] / 2, Device.screenSize[1] / 2 - 30 - 2 * TextUtil.lineHeight + i * (TextUtil.lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (screenMode == 1 || screenMode == 5) {
            // Same row layout as the main menu. In mode 5 the list stays drawn behind the two
            // payment labels.
            for (int i = 0; i < optionLabels.length; i++) {
                if (i == selectedIndex) {
                    TextUtil.drawOutlined(g, optionLabels[i], Device.screenSize[0] / 2, Device.screenSize[1] / 2 - (30) - 2 * TextUtil.lineHeight + i * (TextUtil.lineHeight + 1), 0x00fff000, 0x00f21f03, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(0x00ffffff);
                    g.drawString(optionLabels[i], Device.screenSize[0] / 2, Device.screenSize[1] / 2 - 30 - 2 * TextUtil.lineHeight + i * (TextUtil.lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (screenMode == 5) {
                // The payment labels sit around the screen centre, stepped lineHeight + 3, and the
                // one at payChoice is outlined.
                String[] payLabels = {"手机付费", "逍遥币付费"};
                for (int i = 0; i < payLabels.length; i++) {
                    if (i == payChoice) {
                        TextUtil.drawOutlined(g, payLabels[i], Device.screenSize[0] / 2, Device.screenSize[1] / 2 - TextUtil.lineHeight - 4 + i * (TextUtil.lineHeight + 3), 0x00fff000, 0x00f21f03, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.setColor(0x00ffffff);
                        g.drawString(payLabels[i], Device.screenSize[0] / 2, Device.screenSize[1] / 2 - TextUtil.lineHeight - 4 + i * (TextUtil.lineHeight + 3), Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        } else if (screenMode == 2) {
            // itemIds holds 1-based ids, hence the - 1 into itemNames.
            dialog.addText(itemNames[itemIds[selectedIndex] - 1], Device.screenSize[0] - 20, null, 0x00ffffff);
            dialog.addText(BillingConfig.priceNotice, Device.screenSize[0] - 20, null, 0x0000ff00);
            dialog.addText("已成功发送0条，还需发送1条。是否发送？", Device.screenSize[0] - 20, null, 0x00ffffff);
            dialog.setBounds(10, 30, Device.screenSize[0] - 10, Device.screenSize[1] - 10 - 20, (Device.screenSize[1] - 10 - 20) / TextUtil.lineHeight);
            dialog.paint(g, dialog, 1, true, false);
        } else if (screenMode == 3) {
            // Picks the description at purchaseItem - 1, then adds a fixed success line.
            dialog.addText(optionDescriptions[purchaseItem - 1], Device.screenSize[0] - 20, null, 0x00ffffff);
            dialog.addText("购买成功，请注意及时存档！", Device.screenSize[0] - 20, null, 0x00ffffff);
            dialog.setBounds(10, 30, Device.screenSize[0] - 10, Device.screenSize[1] - 10 - 20, (Device.screenSize[1] - 10 - 20) / TextUtil.lineHeight);
            dialog.paint(g, dialog, 1, true, false);
        }
    }

    /**
     * Branches on screenMode; each branch reacts only to its own keys and ignores the rest.
     * Scrolling is reset first on every key.
     */
    protected final void handleKey(int key) {
        DrawUtil.resetScroll();
        if (screenMode == 1) {
            // FIRE and the left soft key both confirm. UP and DOWN move the cursor.
            if (key == Canvas.FIRE || key == KeyCodes.SOFT_LEFT) {
                // Items 2, 4 and 5 are one-time buys, checked against boughtCount, hasEquip and
                // hasTool, which applyPurchase sets. Other ids can be bought again.
                boolean alreadyOwned = false;
                if (itemIds[selectedIndex] == 2) {
                    if (boughtCount >= 4) alreadyOwned = true;
                } else if (itemIds[selectedIndex] == 4) {
                    if (hasEquip) alreadyOwned = true;
                } else if (itemIds[selectedIndex] == 5) {
                    if (hasTool) alreadyOwned = true;
                }
                if (alreadyOwned) {
                    Game.instance.showMessage("功能已购买", 8);
                    return;
                }
                // When the device needs a payment choice, mode 5 opens with the first option
                // selected; otherwise the purchase starts straight away.
                if (Device.needsPayChoice) {
                    payChoice = 0;
                    screenMode = 5;
                } else {
                    startPurchase(itemIds[selectedIndex]);
                }
            } else if (key == KeyCodes.SOFT_RIGHT) {
                menuCursor = 0;
                screenMode = 0;
            } else if (key == Canvas.UP) {
                if (selectedIndex > 0) selectedIndex--;
            } else if (key == Canvas.DOWN) {
                if (selectedIndex < optionLabels.length - 1) selectedIndex++;
            }
        } else if (screenMode == 5) {
            if (key == Canvas.FIRE || key == KeyCodes.SOFT_LEFT) {
                // Only the first payment option starts a purchase.
                if (payChoice == 0) {
                    startPurchase(itemIds[selectedIndex]);
                }
            } else if (key == KeyCodes.SOFT_RIGHT) {
                screenMode = 1;
            } else if (key == Canvas.UP) {
                if (payChoice > 0) payChoice--;
            } else if (key == Canvas.DOWN) {
                if (payChoice <= 0) payChoice++;
            }
        } else if (screenMode == 2) {
            if (key == KeyCodes.SOFT_LEFT) {
                startPurchase(itemIds[selectedIndex]);
            } else if (key == KeyCodes.SOFT_RIGHT) {
                screenMode = 1;
            }
        } else if (screenMode == 3) {
            if (key == KeyCodes.SOFT_LEFT || key == KeyCodes.SOFT_RIGHT) {
                screenMode = 1;
            }
        } else if (screenMode == 0) {
            // Entry 0 opens the item list and entry 3 the reward page; entries 1 and 2 leave
            // through resetState and open a shop with different arguments.
            if (key == Canvas.FIRE || key == KeyCodes.SOFT_LEFT) {
                if (menuCursor == 0) {
                    selectedIndex = 0;
                    screenMode = 1;
                    return;
                }
                if (menuCursor == 3) {
                    if (!rewardClaimed) {
                        screenMode = 8;
                    } else {
                        Game.instance.showMessage("已领取", 8);
                    }
                    return;
                }
                if (menuCursor == 1) {
                    resetState();
                    Game.instance.scene.showShop("买道具", 9, 1);
                } else if (menuCursor == 2) {
                    resetState();
                    Game.instance.scene.showShop("买装备", 4, 1);
                }
            } else if (key == KeyCodes.SOFT_RIGHT) {
                // The right soft key leaves the screen entirely through resetState.
                resetState();
            } else if (key == Canvas.DOWN) {
                if (menuCursor < mainMenuItems.length - 1) menuCursor++;
            } else if (key == Canvas.UP) {
                if (menuCursor > 0) menuCursor--;
            }
        } else if (screenMode == 8) {
            if (key == KeyCodes.SOFT_LEFT) {
                // On success this adds 88888 gold, sets rewardState to 2 and marks the reward
                // claimed, so the menu blocks a second claim.
                if (spentAmount >= 12) {
                    GameState.gold += 88888;
                    GameState.rewardState = 2;
                    rewardClaimed = true;
                    screenMode = 0;
                    Game.instance.showMessage("领取成功", 8);
                } else {
                    Game.instance.showMessage("消费未达到12元", 8);
                }
            } else if (key == KeyCodes.SOFT_RIGHT) {
                screenMode = 0;
            }
        }
    }

    /**
     * With freePurchase the item is applied at once. Otherwise a PayService screen opens with this
     * object as the callback, and the mode becomes 7 until showResult. The sixth argument is 4 for
     * item 6 and 2 otherwise, the same amounts showResult adds to spentAmount.
     */
    public final void startPurchase(int item) {
        purchaseItem = item;
        if (BillingConfig.freePurchase) {
            applyPurchase();
        } else {
            // SMS order code; assembled here but not handed to the payment flow
            String transId = null;
            // For billingType 1 the order string joins the channel, game code, version code, the
            // pid app property, "S", the item code and "00", plus extraCode if it is set. For item
            // 3 it ends in "S1500".
            if (BillingConfig.billingType == 1) {
                String channel = BillingConfig.channel;
                transId = channel + "D" + BillingConfig.gameCode + BillingConfig.versionCode + Main.self.getAppProperty("pid") + "S" + itemCodes[item - 1] + "00";
                if (BillingConfig.extraCode != null) {
                    transId += BillingConfig.extraCode;
                }
            } else if (BillingConfig.smsCodes != null) {
                transId = BillingConfig.smsCodes[0];
            }
            paymentFlow = new PayService();
            paymentFlow.showPayScreen(Main.self, itemNames[item - 1], "APP_ID", "CHANNEL_ID",
                    TextUtil.parseInt(itemCodes[item - 1]), (item == 6) ? 4 : 2,
                    "幻兽天下-精灵召唤", "13000000000", this);
            screenMode = 7;
        }
    }

    /**
     * Items 1 to 5 change game state and show the result in mode 3. Item 6 always leaves through
     * resetState; items 7 and 8 act only while a battle exists. GameState.switchTo runs for every
     * id afterwards.
     */
    private void applyPurchase() {
        if (purchaseItem == 1) {
            GameState.gold += 8888;
            screenMode = 3;
        } else if (purchaseItem == 5) {
            hasTool = true;
            screenMode = 3;
        } else if (purchaseItem == 2) {
            boughtCount = 4;
            screenMode = 3;
        } else if (purchaseItem == 3) {
            TextUtil.parseTable(TextUtil.readText("/bin/team.bin"), "upgrade:", "upgradeEnd", null, "\t");
            Character leader = GameState.party[0];
            // Five level-ups for the party leader. Each adds 1 to stats[0], moves the old
            // threshold to stats[15] and sets stats[2] to (L+1)^3/2 + (L+1)^2 using the new level.
            // From level 9 to 10 that is 1331/2 + 121 = 665 + 121 = 786. The step then zeroes
            // stats[1], adds the five growth values, recalculates, and copies stats[10] and
            // stats[11] into stats[3] and stats[5].
            for (int i = 0; i < 5; i++) {
                leader.stats[0]++;
                leader.stats[15] = leader.stats[2];
                leader.stats[2] = (leader.stats[0] + 1) * (leader.stats[0] + 1) * (leader.stats[0] + 1) / 2 + (leader.stats[0] + 1) * (leader.stats[0] + 1);
                leader.stats[1] = 0;
                leader.stats[4] += leader.growth[0];
                leader.stats[6] += leader.growth[1];
                leader.stats[7] += leader.growth[2];
                leader.stats[8] += leader.growth[3];
                leader.stats[9] += leader.growth[4];
                GameState.recalcStats(leader);
                leader.stats[3] = leader.stats[10];
                leader.stats[5] = leader.stats[11];
                // Active pets in the current scene level up once per outer pass, so five times in
                // all. They use the same threshold formula in stats[14], zero stats[13], and copy
                // stats[2] and stats[5] into stats[1] and stats[4].
                for (int j = 0; GameState.pets != null && j < GameState.pets.length; j++) {
                    if (GameState.pets[j].sceneId == GameState.sceneId && GameState.pets[j].active) {
                        GameState.levelUpPet(GameState.pets[j]);
                        GameState.pets[j].stats[0]++;
                        GameState.pets[j].stats[15] = GameState.pets[j].stats[14];
                        GameState.pets[j].stats[14] = (GameState.pets[j].stats[0] + 1) * (GameState.pets[j].stats[0] + 1) * (GameState.pets[j].stats[0] + 1) / 2 + (GameState.pets[j].stats[0] + 1) * (GameState.pets[j].stats[0] + 1);
                        GameState.pets[j].stats[13] = 0;
                        GameState.pets[j].stats[1] = GameState.pets[j].stats[2];
                        GameState.pets[j].stats[4] = GameState.pets[j].stats[5];
                    }
                }
            }
            screenMode = 3;
        } else if (purchaseItem == 4) {
            hasEquip = true;
            screenMode = 3;
        } else if (purchaseItem == 6) {
            fullRestore = true;
            resetState();
            Game.instance.scene.hitTester.handle(0);
        } else if (purchaseItem == 8) {
            if (Game.instance.scene.battle != null) {
                resetState();
                Game.instance.scene.battle.resetPets();
                Game.instance.scene.battle.finishBattle();
            }
        } else if (purchaseItem == 7 && Game.instance.scene.battle != null) {
            resetState();
            // Only indices below half the array length are restored; with 8 slots that is 0 to 3.
            // Each unit gets state 0, action 0 and its home position, hp and mp refilled from
            // stats[10] and stats[11], and its sprite made visible again.
            for (int i = 0; i < Game.instance.scene.battle.units.length / 2; i++) {
                if (Game.instance.scene.battle.units[i] != null) {
                    Game.instance.scene.battle.units[i].state = 0;
                    Game.instance.scene.battle.units[i].sprite.setAction(0);
                    Game.instance.scene.battle.units[i].setPosition(Game.instance.scene.battle.units[i].homePos);
                    Game.instance.scene.battle.units[i].idle = false;
                    Game.instance.scene.battle.units[i].stats[3] = Game.instance.scene.battle.units[i].stats[10];
                    Game.instance.scene.battle.units[i].hp = Game.instance.scene.battle.units[i].stats[10];
                    Game.instance.scene.battle.units[i].mp = Game.instance.scene.battle.units[i].stats[11];
                    Game.instance.scene.battle.units[i].stats[5] = Game.instance.scene.battle.units[i].stats[11];
                    Game.instance.scene.battle.units[i].sprite.visible = true;
                    Game.instance.scene.battle.resetUnit(Game.instance.scene.battle.units[i]);
                }
            }
            Game.instance.scene.battle.finishBattle();
            // Battle state is set to 0 after finishBattle, so it is the last value written.
            Game.instance.scene.battle.state = 0;
        }
        GameState.switchTo(GameState.nextScreen);
    }

    /**
     * Clears the static tables so the next loadConfig refills them, and detaches the screen.
     * Without a battle it collects garbage and saves when Device.needsCleanup is set, then uses
     * scene mode 1; inside a battle it uses mode 5.
     */
    private static void resetState() {
        Game.instance.scene.mode = 0;
        optionLabels = null;
        itemIds = null;
        itemNames = null;
        Game.instance.scene.screen = null;
        if (Game.instance.scene.battle == null) {
            if (Device.needsCleanup) {
                Game.instance.scene.collectGarbage();
                Game.instance.scene.saveGame();
            }
            Game.instance.scene.mode = 1;
        } else {
            Game.instance.scene.mode = 5;
        }
    }

    /**
     * Taps are handled only while the scene mode is 7. Soft-key hit kinds 2 and 1 are routed to
     * handleKey as the right and left soft keys.
     */
    public final void handlePointer(int x, int y) {
        if (Game.instance.scene.mode == 7) {
            ScriptData btn = SoftKeys.hitTest(x, y);
            if (btn != null) {
                if (btn.kind == 2) {
                    handleKey(KeyCodes.SOFT_RIGHT);
                } else if (btn.kind == 1) {
                    handleKey(KeyCodes.SOFT_LEFT);
                }
            }
        }
    }

    /**
     * Code 0 is success: spending rises by 4 or 2, 1000 gold is added and applyPurchase runs. On
     * failure inside a battle, resetState runs and menuState decides what follows: 1 restarts the
     * battle, 2 resets pets and finishes with state 24, and 3 does nothing more. Outside a battle,
     * item 6 clears the hitTester script and reruns it from index -1. Any other item returns to
     * the item list.
     */
    public final void showResult(int code, String msg) {
        if (code == 0) {
            if (purchaseItem == 6) {
                spentAmount += 4;
            } else {
                spentAmount += 2;
            }
            GameState.gold += 1000;
            applyPurchase();
        } else {
            System.out.println("购买失败：：");
            if (Game.instance.scene.battle != null) {
                resetState();
                if (Game.instance.scene.battle.menuState == 1) {
                    Game.instance.scene.battle.startBattle();
                    return;
                }
                if (Game.instance.scene.battle.menuState == 2) {
                    Game.instance.scene.battle.resetPets();
                    Game.instance.scene.battle.finishBattle();
                    Game.instance.scene.battle.state = 24;
                    return;
                }
                if (Game.instance.scene.battle.menuState == 3) {
                    return;
                }
            } else {
                if (purchaseItem == 6) {
                    resetState();
                    Game.instance.scene.hitTester.script = null;
                    Game.instance.scene.hitTester.index = -1;
                    Game.instance.scene.hitTester.handle(0);
                    return;
                }
                screenMode = 1;
            }
        }
    }
}
