/*
 * Routes each key press to the handler for the current in-game menu screen, using static state on
 * PetMenuScreen and GameState and the panel held in Game.instance.scene.petPanel. handleKey acts
 * only while scene.state is 2. It dispatches first on PetMenuScreen.screenMode and then on a
 * nested sub-state such as subMode, skillState, actionMode, taskMode, skillMode, settingsMode,
 * storageStep, enhanceStep or enhanceState, and it hands the larger screens to private helpers.
 * Screens change mostly through petPanel.setMode(screen, sub) or by writing the mode fields
 * directly, and leaving goes through closeMenu, which drops the panel and puts the scene back in
 * mode 1. All menu state is static, so each branch relies on fields set by the step before it,
 * such as the selected bag pet, the grid cell in skillTable, or the chosen equipment slot and
 * piece.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static methods. Every value it reads or writes lives in static fields of
 * PetMenuScreen, GameState and other classes, or on the current scene and its panel.
 */
public final class KeyInputHandler {
    /**
     * Entry point for one key code. While the scene is in state 2 but has no panel, the scene mode
     * is set to 1 and nothing else happens. Otherwise the draw scroll is reset and screenMode
     * selects a branch. A key that the current branch does not list is ignored, so the screen only
     * changes on its own keys.
     */
    public static void handleKey(int keyCode) {
        // Any scene state other than 2 makes the whole handler a no-op.
        if (Game.instance.scene.state == 2) {
            if (Game.instance.scene.petPanel == null) {
                Game.instance.scene.mode = 1;
                return;
            }
            // The scroll reset runs on every key while the panel is open, before any
            // screen-specific handling.
            DrawUtil.resetScroll();
            // screenMode 0 is the main grid of eight entries. FIRE or the left soft key opens the
            // entry under menuCursor, the right soft key closes the menu, and UP and DOWN move the
            // cursor.
            if (PetMenuScreen.screenMode == 0) {
                if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                    // gridIndex is the cursor plus one, so cursor 0..7 maps to entries 1..8.
                    // Entries 1, 3 and 4 fall to the hero checks, entry 2 to the bag check and
                    // entry 6 to the quest check, and the rest go straight to setMode. For
                    // example, cursor 5 gives entry 6, which is refused with a message while
                    // GameState.quests is null.
                    byte gridIndex = (byte) (Game.instance.scene.petPanel.menuCursor + 1);
                    // The nesting is inverted: this test is false for entries 1, 3 and 4, which
                    // the else-if chain further down handles. Entries 2 and 6 are checked inside
                    // this block.
                    if (gridIndex != 1 && gridIndex != 3 && gridIndex != 4) {
                        if (gridIndex != 2) {
                            if (gridIndex == 6 && GameState.quests == null) {
                                Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u4efb\u52a1", 10);
                                PetMenuScreen.screenMode = 0;
                                return;
                            }
                        } else if (PetMenuScreen.pets == null || Game.instance.scene.petPanel.bagPets.size() <= 0) {
                            // Entry 2 needs at least one pet. When the pet array is null or the
                            // bag list is empty, a message is shown, screenMode stays 0 and
                            // setMode is skipped.
                            Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5e7b\u517d", 10);
                            PetMenuScreen.screenMode = 0;
                            return;
                        }
                    } else if (gridIndex == 3 && PetMenuScreen.hero.skills == null) {
                        // Entry 3 with a hero whose skills array is null shows its message through
                        // Game rather than the panel, and the grid stays open.
                        Game.instance.showMessage("\u6ca1\u6709\u5b66\u4f1a\u6280\u80fd", 8);
                        PetMenuScreen.screenMode = 0;
                        return;
                    } else if (PetMenuScreen.hero.spriteFile.endsWith(".av")) {
                        // For the remaining hero entries, a sprite name ending in .av gets a fresh
                        // preview player. The file name is rebuilt from the text before the first
                        // dot plus .av, so hero.av loads hero.av.
                        PetMenuScreen.petPreview = new AnimPlayer();
                        int dotIndex = PetMenuScreen.hero.spriteFile.indexOf(".");
                        String animFile = new StringBuffer().append(PetMenuScreen.hero.spriteFile.substring(0, dotIndex)).append(".av").toString();
                        PetMenuScreen.petPreview.load(animFile);
                    }
                    // setMode receives the 1-based entry number as the new screen and 0 as the
                    // sub-state. Every entry that failed a check has already returned above.
                    Game.instance.scene.petPanel.setMode(gridIndex, (byte) 0);
                    return;
                }
                // The right soft key leaves the menu altogether through closeMenu.
                if (keyCode == KeyCodes.SOFT_RIGHT) {
                    closeMenu();
                } else if (keyCode == Canvas.DOWN) {
                    // UP and DOWN wrap the cursor over eight entries. 7 plus 1 gives 8 % 8 = 0. 0
                    // minus 1 gives -1, then (-1 + 8) % 8 = 7. The added 8 is needed because
                    // Java's % keeps the sign of the left operand.
                    Game.instance.scene.petPanel.menuCursor = (byte) (Game.instance.scene.petPanel.menuCursor + 1);
                    Game.instance.scene.petPanel.menuCursor = (byte) (Game.instance.scene.petPanel.menuCursor % 8);
                } else if (keyCode == Canvas.UP) {
                    Game.instance.scene.petPanel.menuCursor = (byte) (Game.instance.scene.petPanel.menuCursor - 1);
                    Game.instance.scene.petPanel.menuCursor = (byte) ((Game.instance.scene.petPanel.menuCursor + 8) % 8);
                }
            } else if (PetMenuScreen.screenMode == 1) {
                // screenMode 1 leaves on FIRE or either soft key. When flagA is set, the whole
                // menu closes and the scene's hitTester receives code 5. Otherwise the grid is
                // shown again with its scrollers refreshed.
                if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT) {
                    if (Game.instance.scene.petPanel.flagA) {
                        // flagA is cleared before closeMenu runs, because closeMenu sets petPanel
                        // to null and the flag could no longer be reached through it.
                        Game.instance.scene.petPanel.flagA = false;
                        closeMenu();
                        // This call goes through the scene only, as the panel reference is already
                        // null after closeMenu.
                        Game.instance.scene.hitTester.handle(5);
                    } else {
                        Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                        Game.instance.scene.petPanel.updateScrollers();
                    }
                }
            } else if (PetMenuScreen.screenMode == 2) {
                // On the bag screen (screenMode 2), a null pet array sends any key back to the
                // grid before subMode is looked at.
                if (PetMenuScreen.pets == null) {
                    Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                    Game.instance.scene.petPanel.updateScrollers();
                } else if (PetMenuScreen.subMode == 0) {
                    // subMode 0 is the bag pet list. Confirm builds the option list for the
                    // selected pet: seven labels when the pet has rebirthInfo, six otherwise. The
                    // third label and the id written at index 2 depend on whether the pet is
                    // active. optionIndex then resets and sub-state 1 opens.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        // The bag list's selectedIndex is used as the index into
                        // PetMenuScreen.pets for every bag action in this screen and in the
                        // storage screen.
                        if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].rebirthInfo != null) {
                            if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].active) {
                                PetMenuScreen.shopOptions = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u4f11\u606f", "\u629b\u5f03", "\u6539\u540d", "\u8f6c\u751f", "\u63d0\u70bc"};
                                PetMenuScreen.shopOptionIds[2] = 3;
                            } else {
                                PetMenuScreen.shopOptions = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u51fa\u6218", "\u629b\u5f03", "\u6539\u540d", "\u8f6c\u751f", "\u63d0\u70bc"};
                                PetMenuScreen.shopOptionIds[2] = 2;
                            }
                        } else if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].active) {
                            PetMenuScreen.shopOptions = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u4f11\u606f", "\u629b\u5f03", "\u6539\u540d", "\u63d0\u70bc"};
                            PetMenuScreen.skillOptionIds[2] = 3;
                        } else {
                            PetMenuScreen.shopOptions = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u51fa\u6218", "\u629b\u5f03", "\u6539\u540d", "\u63d0\u70bc"};
                            PetMenuScreen.skillOptionIds[2] = 2;
                        }
                        // optionIndex resets so the cursor starts on the first label of the new
                        // list, whatever length the previous list had.
                        PetMenuScreen.optionIndex = 0;
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 1);
                        return;
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                        Game.instance.scene.petPanel.updateScrollers();
                        return;
                    } else if (keyCode == Canvas.UP) {
                        // UP and DOWN are passed to the bag list, which owns its own cursor
                        // limits.
                        Game.instance.scene.petPanel.bagPets.moveUp();
                        return;
                    } else if (keyCode == Canvas.DOWN) {
                        Game.instance.scene.petPanel.bagPets.moveDown();
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 1) {
                    // subMode 1 acts on the label at optionIndex, matched by string. The labels
                    // tested here must stay identical to the ones built in subMode 0, or the
                    // option does nothing.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        if (PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u51fa\u6218")) {
                            // at most two pets may fight at once
                            if (DrawUtil.countActiveItems() < 2) {
                                // With fewer than two active pets, the selected pet is marked
                                // active and the list reopens.
                                PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].active = true;
                                Game.instance.scene.petPanel.setMode((byte) 2, (byte) 0);
                                return;
                            }
                            // When two or more pets are already active, the refusal text is stored
                            // in confirmText and also shown as a panel message. The option list
                            // stays open.
                            PetMenuScreen.confirmText = "\u53c2\u6218\u5e7b\u517d\u6570\u76ee\u5df2\u6ee1\uff01\u64cd\u4f5c\u5931\u8d25\uff01";
                            Game.instance.scene.petPanel.showMessage("\u53c2\u6218\u5e7b\u517d\u6570\u76ee\u5df2\u6ee1\uff01\u64cd\u4f5c\u5931\u8d25\uff01", 8);
                            return;
                        } else if (PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u5c5e\u6027")) {
                            // The animation shown is the one loadFrameAnim returns for the pet's
                            // speciesId with the false flag. Sub-state 2 shows it and waits for a
                            // soft key to go back to the options.
                            Game.instance.scene.petPanel.chrAnim = new AnimPlayer();
                            Game.instance.scene.petPanel.chrAnim = DrawUtil.loadFrameAnim(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].speciesId, false);
                            Game.instance.scene.petPanel.setMode((byte) 2, (byte) 2);
                            return;
                        } else if (PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u4f11\u606f")) {
                            // Clearing active needs no count check, because it only lowers the
                            // number of active pets.
                            PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].active = false;
                            Game.instance.scene.petPanel.setMode((byte) 2, (byte) 0);
                            return;
                        } else if (PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u6280\u80fd")) {
                            // A pet whose skills array is null gets a message. Otherwise its
                            // animation loads, sub-state 5 opens, and then the skill tables and
                            // icons are loaded.
                            if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].skills == null) {
                                Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5b66\u4f1a\u6280\u80fd", 8);
                                return;
                            }
                            Game.instance.scene.petPanel.chrAnim = new AnimPlayer();
                            Game.instance.scene.petPanel.chrAnim = DrawUtil.loadFrameAnim(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].speciesId, false);
                            Game.instance.scene.petPanel.setMode((byte) 2, (byte) 5);
                            SkillData.load();
                            SkillData.loadIcons();
                            return;
                        } else if (PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u629b\u5f03")) {
                            // subMode 3 is a confirm step. Nothing is removed until confirm is
                            // pressed there.
                            PetMenuScreen.subMode = 3;
                            return;
                        } else if (PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u6539\u540d")) {
                            // Builds a rename form holding one TextField of at most 4 characters
                            // with constraint 0 (TextField.ANY in MIDP). It gets two commands of
                            // types 4 and 2, which are Command.OK and Command.BACK. The dialog
                            // listens to its own form and owner points back at the panel, so the
                            // command handling lives in RenameDialog.
                            RenameDialog dialog = new RenameDialog();
                            dialog.owner = Game.instance.scene.petPanel;
                            dialog.form = null;
                            dialog.textField = null;
                            dialog.form = new Form("\u5e7b\u517d\u6539\u540d");
                            dialog.textField = new TextField("1-4\u4f4d", "", 4, 0);
                            dialog.form.append(dialog.textField);
                            dialog.form.addCommand(new Command("\u786e\u5b9a", 4, 1));
                            dialog.form.addCommand(new Command("\u8fd4\u56de", 2, 1));
                            dialog.form.setCommandListener(dialog);
                            Game.instance.showScreen(dialog.form);
                            return;
                        } else if (!PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u8f6c\u751f")) {
                            if (PetMenuScreen.shopOptions[PetMenuScreen.optionIndex].equals("\u63d0\u70bc")) {
                                PetMenuScreen.subMode = 8;
                                return;
                            }
                            return;
                        } else if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].stats[0] < PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].rebirthInfo[1] || PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].reborn || GameState.countOf(7) < PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].rebirthInfo[2]) {
                            Game.instance.scene.petPanel.showMessage("\u8f6c\u751f\u6761\u4ef6\u4e0d\u7b26", 8);
                            return;
                        } else {
                            // On success, skillTable is cleared before refreshSkillData runs.
                            // rebirthInfo[2] of item 7 is consumed, and subMode 7 starts at
                            // rebirthStep 0 with the species animation loaded using the true flag.
                            PetMenuScreen.skillTable = null;
                            GameState.consumeItem(7, PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].rebirthInfo[2]);
                            PetMenuScreen.refreshSkillData();
                            PetMenuScreen.subMode = 7;
                            PetMenuScreen.rebirthStep = 0;
                            Game.instance.scene.petPanel.chrAnim = DrawUtil.loadFrameAnim(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].speciesId, true);
                            Game.instance.scene.petPanel.setMode((byte) 2, (byte) 7);
                            return;
                        }
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        // The right soft key returns to the pet list without acting.
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 0);
                        return;
                    } else if (keyCode == Canvas.UP) {
                        // UP and DOWN keep optionIndex within 0..length-1 and do not wrap.
                        if (PetMenuScreen.optionIndex > 0) {
                            PetMenuScreen.optionIndex--;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.DOWN && PetMenuScreen.optionIndex < PetMenuScreen.shopOptions.length - 1) {
                        PetMenuScreen.optionIndex++;
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 7) {
                    // subMode 7 waits for a soft key. Then frameCounter and messageTimer are
                    // zeroed before the list reopens.
                    if (keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.SOFT_LEFT) {
                        Game.instance.scene.petPanel.frameCounter = 0;
                        Game.instance.scene.petPanel.messageTimer = 0;
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 0);
                        return;
                    }
                    return;
                } else if (PetMenuScreen.subMode == 2) {
                    // subMode 2 returns to the option list on either soft key and ignores every
                    // other key.
                    if (keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 1);
                        return;
                    }
                    return;
                } else if (PetMenuScreen.subMode == 3) {
                    // Confirming subMode 3 passes the pet's itemId to removeItem and dropItem and
                    // rebuilds the pet array with DrawUtil.getScenePets. If pets remain, a message
                    // is shown and the list reopens. Otherwise screenMode goes to 0 without
                    // setMode, so the next key is read by the grid branch.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        GameState.removeItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        GameState.dropItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        PetMenuScreen.pets = null;
                        PetMenuScreen.pets = DrawUtil.getScenePets();
                        if (PetMenuScreen.pets != null && Game.instance.scene.petPanel.bagPets.size() > 0) {
                            System.out.println("\u629b\u5f03");
                            Game.instance.scene.petPanel.showMessage("\u629b\u5f03\u64cd\u4f5c\u6210\u529f\uff01", 10);
                            Game.instance.scene.petPanel.setMode((byte) 2, (byte) 0);
                            return;
                        }
                        Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5e7b\u517d", 10);
                        PetMenuScreen.screenMode = 0;
                        return;
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        // The right soft key cancels back to the option list and leaves the pet in
                        // place.
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 1);
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 8) {
                    // Confirming subMode 8 first refreshes geneInfo when column 18 of the species
                    // row in petData is not "-1", parsing it as a comma list. A row holding "-1"
                    // keeps the geneInfo the pet already has. geneInfo[0] is then granted as an
                    // item, and the pet is removed the same way as in subMode 3.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        // speciesId is 1-based, so its row in petData is speciesId - 1. Species 1
                        // reads row 0.
                        if (!PetMenuScreen.petData[PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].speciesId - 1][18].equals("-1")) {
                            PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].geneInfo = TextUtil.parseBytes(PetMenuScreen.petData[PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].speciesId - 1][18], ",");
                        }
                        // itemId is copied to a local because the pet array is replaced further
                        // down, after which pets at the selected index may be a different pet. The
                        // message at the end still needs the granted id.
                        byte itemId = PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].geneInfo[0];
                        GameState.addItem(itemId, 1);
                        GameState.removeItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        GameState.dropItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        PetMenuScreen.skillTable = null;
                        Game.instance.scene.petPanel.refreshData();
                        PetMenuScreen.pets = null;
                        PetMenuScreen.pets = DrawUtil.getScenePets();
                        // With no pets left, screenMode goes to 0 and the grid is restored.
                        // Otherwise the list reopens and its cursor image is reset from
                        // cursorIcon. Both paths rebuild the pet lists and name the granted item
                        // through itemIndexOf.
                        if (PetMenuScreen.pets == null) {
                            Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u83b7\u5f97\u7269\u54c1").append(GameState.itemNames[GameState.itemIndexOf(itemId)]).toString(), 10);
                            PetMenuScreen.screenMode = 0;
                            Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                            Game.instance.scene.petPanel.rebuildPetLists();
                            return;
                        }
                        Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u83b7\u5f97\u7269\u54c1").append(GameState.itemNames[GameState.itemIndexOf(itemId)]).toString(), 10);
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 0);
                        Game.instance.scene.petPanel.rebuildPetLists();
                        Game.instance.scene.petPanel.bagPets.cursorImage = Game.instance.scene.petPanel.cursorIcon;
                        return;
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 1);
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 4) {
                    // subMode 4 goes back to the pet list on either soft key.
                    if (keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 0);
                        return;
                    }
                    return;
                } else if (PetMenuScreen.subMode == 5) {
                    // subMode 5 returns to the options on either soft key and restores the bag
                    // cursor image when the bag list exists. UP and DOWN step through detailPanel.
                    if (keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.setMode((byte) 2, (byte) 1);
                        if (Game.instance.scene.petPanel.bagPets != null) {
                            Game.instance.scene.petPanel.bagPets.cursorImage = Game.instance.scene.petPanel.cursorIcon;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.UP) {
                        Game.instance.scene.petPanel.detailPanel.prev();
                        return;
                    } else if (keyCode == Canvas.DOWN) {
                        Game.instance.scene.petPanel.detailPanel.next();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (PetMenuScreen.screenMode == 13) {
                // screenMode 13 is a skill shop with three states. State 0 browses skillPanel.
                // State 1 chooses the learner: the hero, or a pet from petsInBag when listMode is
                // 4. State 2 confirms and charges.
                switch (PetMenuScreen.skillState) {
                    case 0:
                        // In state 0, the right soft key closes the menu and sends code 5 to the
                        // hitTester. UP and DOWN move through skillPanel.
                        if (keyCode != Canvas.FIRE && keyCode != KeyCodes.SOFT_LEFT) {
                            if (keyCode == KeyCodes.SOFT_RIGHT) {
                                closeMenu();
                                Game.instance.scene.hitTester.handle(5);
                                return;
                            } else if (keyCode == Canvas.UP) {
                                PetMenuScreen.skillPanel.prev();
                                return;
                            } else if (keyCode == Canvas.DOWN) {
                                PetMenuScreen.skillPanel.next();
                                return;
                            } else {
                                return;
                            }
                        } else if (!canLearnSkill()) {
                            // canLearnSkill fails when no requirement row of the selected skill
                            // has the current listMode in column 0. The shop stays in state 0.
                            Game.instance.scene.petPanel.showMessage("\u672c\u804c\u4e1a\u4e0d\u80fd\u5b66\u4e60\u6b64\u6280\u80fd", 12);
                            return;
                        } else if (PetMenuScreen.listMode == 4 && (PetMenuScreen.pets == null || Game.instance.scene.petPanel.bagPets.size() <= 0)) {
                            // With listMode 4 the learner must be a pet, so an empty bag stops
                            // here before the chooser is built.
                            Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5e7b\u517d", 10);
                            return;
                        } else {
                            // State 1 opens with the scroll at the top. cursorRow is not reset
                            // here; the exits from states 1 and 2 set it back to 0.
                            PetMenuScreen.skillState = 1;
                            PetMenuScreen.rowOffset = 0;
                            Game.instance.scene.petPanel.buildPetList();
                            return;
                        }
                    case 1:
                        // Confirm in state 1 runs three checks in order: the skill is already
                        // known, the learner fails the requirement, and the gold is too low. Only
                        // when all pass does the shop move to state 2.
                        if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                            // hasSkillItem checks the hero when listMode is not 4 and the pet at
                            // cursorRow when it is. A null skills array counts as knowing no
                            // skills.
                            if (hasSkillItem(PetMenuScreen.listMode, PetMenuScreen.cursorRow, PetMenuScreen.skillPanel.selectedIndex())) {
                                Game.instance.scene.petPanel.showMessage("\u6280\u80fd\u5df2\u5b66", 10);
                                return;
                            } else if (!meetsSkillRequirement(PetMenuScreen.listMode, PetMenuScreen.cursorRow)) {
                                // The failure message depends on listMode. With listMode 4 the
                                // learner is a pet, whose requirement also needs fewer than five
                                // skills.
                                if (PetMenuScreen.listMode != 4) {
                                    Game.instance.scene.petPanel.showMessage(" \u7b49\u7ea7\u4e0d\u7b26\u5408\u8981\u6c42", 10);
                                    return;
                                }
                                Game.instance.scene.petPanel.showMessage("\u5e7b\u517d\u4e0d\u7b26\u5408\u5b66\u4e60\u8981\u6c42\u6216\u6280\u80fd\u6570\u5df2\u8fbe\u4e0a\u96505\u4e2a", 10);
                                return;
                            } else if (GameState.gold < SkillData.prices[GameState.skillIndexOf(PetMenuScreen.skillPanel.idAt(PetMenuScreen.skillPanel.selectedIndex()))]) {
                                // The price is SkillData.prices at the index that skillIndexOf
                                // returns for the selected skill id. For example, 450 gold against
                                // a price of 500 shows this message and stays in state 1.
                                Game.instance.scene.petPanel.showMessage("\u91d1\u5e01\u4e0d\u8db3,\u65e0\u6cd5\u5b66\u4e60\u6280\u80fd", 10);
                                return;
                            } else {
                                // State 2 repeats none of these checks, so they are made only
                                // here, when the learner is chosen.
                                PetMenuScreen.skillState = 2;
                                return;
                            }
                        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                            // The right soft key goes back to browsing skills with cursorRow at 0.
                            PetMenuScreen.skillState = 0;
                            PetMenuScreen.cursorRow = 0;
                            return;
                        } else if (keyCode == Canvas.UP && PetMenuScreen.listMode == 4) {
                            // rowOffset is the first visible row. Pressing up while the cursor sits
                            // on that row scrolls before the cursor moves.
                            if (PetMenuScreen.rowOffset > 0 && PetMenuScreen.rowOffset == PetMenuScreen.cursorRow) {
                                // For example, with rowOffset 2 and cursorRow 2, UP gives
                                // rowOffset 1 and cursorRow 1, so the cursor stays on the first
                                // visible row.
                                PetMenuScreen.rowOffset--;
                            }
                            // At row 0 the cursor stays where it is, with no wrap.
                            if (PetMenuScreen.cursorRow > 0) {
                                PetMenuScreen.cursorRow--;
                                return;
                            }
                            return;
                        } else if (keyCode == Canvas.DOWN && PetMenuScreen.listMode == 4) {
                            // This branch is only reached for listMode 4, so itemCount always
                            // becomes petsInBag.length.
                            int itemCount = 1;
                            if (PetMenuScreen.listMode == 4) {
                                itemCount = PetMenuScreen.petsInBag.length;
                            }
                            // cursorRow stops at the last pet, itemCount - 1.
                            if (PetMenuScreen.cursorRow < itemCount - 1) {
                                PetMenuScreen.cursorRow++;
                            }
                            // When the cursor passes the last visible row, the window moves down
                            // one. With rowsPerPage 4 and rowOffset 0, moving to cursorRow 4 gives
                            // rowOffset 1, so rows 1..4 are visible.
                            if (PetMenuScreen.rowOffset + PetMenuScreen.rowsPerPage == PetMenuScreen.cursorRow) {
                                PetMenuScreen.rowOffset++;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case 2:
                        // Confirming state 2 adds the skill id from SkillData.ids with a final
                        // argument of 1, takes the price from gold and shows a message. The shop
                        // then returns to the chooser with cursor and scroll at the top.
                        if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                            if (PetMenuScreen.listMode != 4) {
                                // For kinds other than 4, the player learns the skill. For kind 4,
                                // the pet at cursorRow learns it.
                                GameState.addSkill(GameState.party[0], SkillData.ids[GameState.skillIndexOf(PetMenuScreen.skillPanel.idAt(PetMenuScreen.skillPanel.selectedIndex()))], 1);
                            } else {
                                // The pet learner is petsInBag[cursorRow], the same row that
                                // meetsSkillRequirement checked in state 1.
                                GameState.addSkill(PetMenuScreen.petsInBag[PetMenuScreen.cursorRow], SkillData.ids[GameState.skillIndexOf(PetMenuScreen.skillPanel.idAt(PetMenuScreen.skillPanel.selectedIndex()))], 1);
                            }
                            // The price uses the same lookup as the check in state 1. The skill
                            // selection cannot move in state 2, because only confirm and the right
                            // soft key are handled here, so the amount charged is the amount
                            // checked.
                            GameState.gold -= SkillData.prices[GameState.skillIndexOf(PetMenuScreen.skillPanel.idAt(PetMenuScreen.skillPanel.selectedIndex()))];
                            Game.instance.scene.petPanel.showMessage("\u5b66\u4e60\u6210\u529f", 10);
                            PetMenuScreen.cursorRow = 0;
                            PetMenuScreen.skillState = 1;
                            PetMenuScreen.rowOffset = 0;
                            return;
                        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                            // The right soft key cancels without charging and returns to the
                            // chooser at the top.
                            PetMenuScreen.cursorRow = 0;
                            PetMenuScreen.rowOffset = 0;
                            PetMenuScreen.skillState = 1;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            } else if (PetMenuScreen.screenMode == 8) {
                // screenMode 8 is the system menu, handled in handleSystemKey.
                handleSystemKey(keyCode);
            } else if (PetMenuScreen.screenMode == 4) {
                // screenMode 4 is the equipment screen, handled in handleEquipKey.
                handleEquipKey(keyCode);
            } else if (PetMenuScreen.screenMode == 5) {
                // screenMode 5 is the bag. actionMode 0 picks one of three tabs, 1 moves over the
                // item grid, and 2 lists actions for a cell. actionMode 3 sets a count to sell for
                // gold, and 4 sets a count to remove without payment.
                if (PetMenuScreen.actionMode == 0) {
                    // Confirm enters the grid of the current tab at cell 0 and page 0.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        PetMenuScreen.detailIndex = 0;
                        PetMenuScreen.pageIndex = 0;
                        PetMenuScreen.actionMode = 1;
                        return;
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        // The right soft key resets the tab to 0 and returns to the main grid.
                        PetMenuScreen.tabIndex = 0;
                        Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                        Game.instance.scene.petPanel.updateScrollers();
                        return;
                    } else if (keyCode == Canvas.LEFT) {
                        // tabIndex wraps over 0..2. LEFT from 0 gives 2 and RIGHT from 2 gives 0.
                        PetMenuScreen.tabIndex--;
                        if (PetMenuScreen.tabIndex < 0) {
                            PetMenuScreen.tabIndex = 2;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.RIGHT) {
                        PetMenuScreen.tabIndex++;
                        if (PetMenuScreen.tabIndex > 2) {
                            PetMenuScreen.tabIndex = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.actionMode == 1) {
                    // Confirm opens the action list only when skillTable and the tab's rows exist,
                    // detailIndex lies inside that tab, and the item's category is not 3. An empty
                    // cell or a category-3 item does nothing.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        if (PetMenuScreen.skillTable != null && PetMenuScreen.skillTable[PetMenuScreen.tabIndex] != null && PetMenuScreen.detailIndex < PetMenuScreen.skillTable[PetMenuScreen.tabIndex].length && GameState.itemCategories[GameState.itemIndexOf(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0])] != 3) {
                            PetMenuScreen.listIndex = 0;
                            // The default list has three actions with ids 13, 14 and 12. On tab 1,
                            // an item whose category is not 6 drops the first action and keeps the
                            // other two.
                            PetMenuScreen.enhanceOptions = new String[]{"\u4f7f\u7528", "\u51fa\u552e", "\u4e22\u5f03"};
                            PetMenuScreen.enhanceOptionIds = new int[]{13, 14, 12};
                            if (PetMenuScreen.tabIndex == 1 && GameState.itemCategories[PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] - 1] != 6) {
                                PetMenuScreen.enhanceOptions = new String[]{"\u51fa\u552e", "\u4e22\u5f03"};
                                PetMenuScreen.enhanceOptionIds = new int[]{14, 12};
                            }
                            // listIndex was reset above, so the action cursor starts on the first
                            // entry.
                            PetMenuScreen.actionMode = 2;
                            return;
                        }
                        return;
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        // The right soft key goes back to the tab row through setMode(5, 0) with
                        // cell and page reset.
                        PetMenuScreen.detailIndex = 0;
                        PetMenuScreen.pageIndex = 0;
                        Game.instance.scene.petPanel.setMode((byte) 5, (byte) 0);
                        Game.instance.scene.petPanel.updateScrollers();
                        return;
                    } else if (keyCode == Canvas.RIGHT) {
                        // RIGHT moves up to cell Config.maxItems - 1. The grid always spans
                        // Config.maxItems cells, whether or not they hold items.
                        if (PetMenuScreen.detailIndex < Config.maxItems - 1) {
                            PetMenuScreen.detailIndex++;
                        }
                        // detailIndex is a flat cell index and pageIndex is the first visible row.
                        // The window shows gridCols * gridRows cells. For example, with 4 columns
                        // and 3 rows, moving to cell 12 while pageIndex is 0 scrolls to row 1.
                        if (PetMenuScreen.detailIndex - (PetMenuScreen.pageIndex * PetMenuScreen.gridCols) >= PetMenuScreen.gridCols * PetMenuScreen.gridRows) {
                            PetMenuScreen.pageIndex++;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.LEFT) {
                        // LEFT on the first cell of the top visible row scrolls up one row first.
                        // With 4 columns and pageIndex 2, cell 8 becomes cell 7 and pageIndex
                        // becomes 1.
                        if (PetMenuScreen.pageIndex > 0 && PetMenuScreen.detailIndex == PetMenuScreen.pageIndex * PetMenuScreen.gridCols) {
                            PetMenuScreen.pageIndex--;
                        }
                        if (PetMenuScreen.detailIndex > 0) {
                            PetMenuScreen.detailIndex--;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.DOWN) {
                        // DOWN jumps a whole row when the result stays inside the grid, and
                        // otherwise steps one cell toward the last. With 4 columns and 30 cells,
                        // cell 27 cannot add 4 (31 is past 29), so it becomes 28. The page then
                        // scrolls if the cell falls below the window.
                        if (PetMenuScreen.detailIndex + PetMenuScreen.gridCols <= Config.maxItems - 1) {
                            PetMenuScreen.detailIndex += PetMenuScreen.gridCols;
                        } else if (PetMenuScreen.detailIndex < Config.maxItems - 1) {
                            PetMenuScreen.detailIndex++;
                        }
                        if (PetMenuScreen.detailIndex - (PetMenuScreen.pageIndex * PetMenuScreen.gridCols) >= PetMenuScreen.gridCols * PetMenuScreen.gridRows) {
                            PetMenuScreen.pageIndex++;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.UP) {
                        // UP mirrors DOWN: a whole row back when possible, otherwise one cell
                        // back, so on the top row cell 2 becomes 1. The page scrolls up when the
                        // cell moves above the window.
                        if (PetMenuScreen.detailIndex - PetMenuScreen.gridCols >= 0) {
                            PetMenuScreen.detailIndex -= PetMenuScreen.gridCols;
                        } else if (PetMenuScreen.detailIndex > 0) {
                            PetMenuScreen.detailIndex--;
                        }
                        if (PetMenuScreen.pageIndex > 0 && PetMenuScreen.detailIndex < PetMenuScreen.pageIndex * PetMenuScreen.gridCols) {
                            PetMenuScreen.pageIndex--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.actionMode == 2) {
                    // actionMode 2 acts on the label at listIndex, again matched by string against
                    // the lists built in actionMode 1.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        if (PetMenuScreen.enhanceOptions[PetMenuScreen.listIndex].equals("\u4f7f\u7528")) {
                            // The nets can only be used in battle.
                            if (GameState.isNet(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0])) {
                                Game.instance.scene.petPanel.showMessage("\u6b64\u9053\u5177\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 10);
                                System.out.println("\u4e07\u80fd\u53ef\u4e50");
                                return;
                            } else if (GameState.itemCategories[GameState.itemIndexOf(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0])] == 3) {
                                Game.instance.scene.petPanel.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", 10);
                                return;
                            } else if (GameState.itemCategories[GameState.itemIndexOf(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0])] == 4) {
                                // A category-4 item is used at once on the hero, party[0]. Item id
                                // 14 first rebuilds the pet lists and is refused when the bag
                                // already holds bagCapacity pets.
                                if (PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 14) {
                                    Game.instance.scene.petPanel.rebuildPetLists();
                                    if (PetMenuScreen.pets != null && Game.instance.scene.petPanel.bagPets.size() >= Game.instance.scene.petPanel.bagCapacity) {
                                        Game.instance.scene.petPanel.showMessage("\u5e7b\u517d\u80cc\u5305\u5df2\u6ee1", 8);
                                        return;
                                    }
                                }
                                // After use, skillTable is cleared. While the panel is still set,
                                // the table is rebuilt, the pet lists are refreshed and the bag
                                // stays on the grid in actionMode 1.
                                GameState.useItem(GameState.party[0], PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0]);
                                PetMenuScreen.skillTable = null;
                                if (Game.instance.scene.petPanel != null) {
                                    PetMenuScreen.refreshSkillData();
                                    Game.instance.scene.petPanel.rebuildPetLists();
                                    PetMenuScreen.actionMode = 1;
                                    PetMenuScreen.screenMode = 5;
                                }
                                return;
                            } else {
                                // Any other usable category opens screen 12 to choose a target,
                                // starting on row 0, the hero, with the list scrolled to the top.
                                Game.instance.scene.petPanel.setMode((byte) 12, (byte) 0);
                                PetMenuScreen.selectionRow = 0;
                                PetMenuScreen.scrollOffset = 0;
                                return;
                            }
                        } else if (PetMenuScreen.enhanceOptions[PetMenuScreen.listIndex].equals("\u51fa\u552e")) {
                            // Selling starts at a count of 1. Removal starts at the full stack
                            // size from column 1 of the cell.
                            PetMenuScreen.maxCount = 1;
                            PetMenuScreen.actionMode = 3;
                            return;
                        } else if (PetMenuScreen.enhanceOptions[PetMenuScreen.listIndex].equals("\u4e22\u5f03")) {
                            PetMenuScreen.maxCount = PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][1];
                            PetMenuScreen.actionMode = 4;
                            return;
                        } else if (PetMenuScreen.enhanceOptions[PetMenuScreen.listIndex].equals("\u53d6\u6d88")) {
                            PetMenuScreen.actionMode = 1;
                            return;
                        } else {
                            return;
                        }
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        // The right soft key closes the action list and goes back to the grid.
                        PetMenuScreen.actionMode = 1;
                        Game.instance.scene.petPanel.updateScrollers();
                        return;
                    } else if (keyCode == Canvas.DOWN) {
                        // UP and DOWN keep listIndex inside the action list and do not wrap.
                        if (PetMenuScreen.listIndex < PetMenuScreen.enhanceOptions.length - 1) {
                            PetMenuScreen.listIndex++;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.UP && PetMenuScreen.listIndex > 0) {
                        PetMenuScreen.listIndex--;
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.actionMode == 4) {
                    // Confirm removes maxCount of the item through consumeItem unless its category
                    // is 3, which only shows a message. Either way the count resets to 1 and the
                    // grid is shown.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        if (GameState.itemCategories[GameState.itemIndexOf(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0])] != 3) {
                            PetMenuScreen.skillTable = consumeItem(PetMenuScreen.skillTable, PetMenuScreen.tabIndex, PetMenuScreen.detailIndex, PetMenuScreen.maxCount);
                        } else {
                            Game.instance.scene.petPanel.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!", 8);
                        }
                        PetMenuScreen.maxCount = 1;
                        PetMenuScreen.actionMode = 1;
                        return;
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        // The right soft key returns through setMode with sub-state 2 and does not
                        // write actionMode directly.
                        Game.instance.scene.petPanel.setMode((byte) 5, (byte) 2);
                        return;
                    } else if (keyCode == Canvas.RIGHT) {
                        // RIGHT and LEFT cycle maxCount over 1..stack size. With a stack of 5,
                        // RIGHT from 5 gives 1 and LEFT from 1 gives 5.
                        PetMenuScreen.maxCount++;
                        if (PetMenuScreen.maxCount > PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][1]) {
                            PetMenuScreen.maxCount = 1;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.LEFT) {
                        PetMenuScreen.maxCount--;
                        if (PetMenuScreen.maxCount <= 0) {
                            PetMenuScreen.maxCount = PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][1];
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.actionMode == 3) {
                    // Selling adds itemSellPrices at the item's index times maxCount to gold
                    // before the items are removed. For example, price 12 and count 3 adds 36.
                    // Category 3 only shows a message.
                    if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                        if (GameState.itemCategories[GameState.itemIndexOf(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0])] != 3) {
                            GameState.gold += GameState.itemSellPrices[GameState.itemIndexOf(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0])] * PetMenuScreen.maxCount;
                            PetMenuScreen.skillTable = consumeItem(PetMenuScreen.skillTable, PetMenuScreen.tabIndex, PetMenuScreen.detailIndex, PetMenuScreen.maxCount);
                        } else {
                            Game.instance.scene.petPanel.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u51fa\u552e!", 8);
                        }
                        PetMenuScreen.maxCount = 1;
                        PetMenuScreen.actionMode = 1;
                        return;
                    } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.setMode((byte) 5, (byte) 2);
                        return;
                    } else if (keyCode == Canvas.RIGHT) {
                        PetMenuScreen.maxCount++;
                        if (PetMenuScreen.maxCount > PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][1]) {
                            PetMenuScreen.maxCount = 1;
                            return;
                        }
                        return;
                    } else if (keyCode == Canvas.LEFT) {
                        PetMenuScreen.maxCount--;
                        if (PetMenuScreen.maxCount <= 0) {
                            PetMenuScreen.maxCount = PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][1];
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (PetMenuScreen.screenMode == 6) {
                // screenMode 6 is the quest screen, handled in handleTaskKey.
                handleTaskKey(keyCode);
            } else if (PetMenuScreen.screenMode == 15) {
                // screenMode 15 moves pets between bag and storage. storageTab 0 lists bag pets to
                // store and tab 1 lists stored pets. storageStep 0 browses and step 1 confirms.
                if (Game.instance.scene.petPanel.storageStep == 0) {
                    if (Game.instance.scene.petPanel.storageTab == 0) {
                        if (keyCode == KeyCodes.SOFT_LEFT || keyCode == Canvas.FIRE) {
                            // Storing needs room in storage (storedPets below storageCapacity) and
                            // at least one bag pet. With an empty bag, the key is ignored without
                            // a message.
                            if (Game.instance.scene.petPanel.storedPets.size() < Game.instance.scene.petPanel.storageCapacity) {
                                if (Game.instance.scene.petPanel.bagPets.size() > 0) {
                                    Game.instance.scene.petPanel.storageStep = 1;
                                    return;
                                }
                                return;
                            }
                            Game.instance.showMessage("\u5bc4\u5b58\u7a7a\u95f4\u5df2\u6ee1", 10);
                            return;
                        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.mode = 1;
                            closeMenu();
                            Game.instance.scene.hitTester.handle(5);
                            return;
                        } else if (keyCode == Canvas.UP) {
                            Game.instance.scene.petPanel.bagPets.moveUp();
                            return;
                        } else if (keyCode == Canvas.DOWN) {
                            Game.instance.scene.petPanel.bagPets.moveDown();
                            return;
                        } else {
                            return;
                        }
                    } else if (Game.instance.scene.petPanel.storageTab == 1) {
                        if (keyCode == KeyCodes.SOFT_LEFT || keyCode == Canvas.FIRE) {
                            // Taking a pet out needs room in the bag (bagPets below bagCapacity)
                            // and at least one stored pet.
                            if (Game.instance.scene.petPanel.bagPets.size() < Game.instance.scene.petPanel.bagCapacity) {
                                if (Game.instance.scene.petPanel.storedPets.size() > 0) {
                                    Game.instance.scene.petPanel.storageStep = 1;
                                    return;
                                }
                                return;
                            }
                            Game.instance.showMessage("\u5e7b\u517d\u80cc\u5305\u5df2\u6ee1", 10);
                            return;
                        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.mode = 1;
                            closeMenu();
                            Game.instance.scene.hitTester.handle(5);
                            return;
                        } else if (keyCode == Canvas.UP) {
                            Game.instance.scene.petPanel.storedPets.moveUp();
                            return;
                        } else if (keyCode == Canvas.DOWN) {
                            Game.instance.scene.petPanel.storedPets.moveDown();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (Game.instance.scene.petPanel.storageStep == 1) {
                    if (Game.instance.scene.petPanel.storageTab == 0) {
                        // On the store step only the left soft key confirms; FIRE is ignored here.
                        if (keyCode == KeyCodes.SOFT_LEFT) {
                            // storing a pet costs 300 gold
                            if (GameState.gold >= 300) {
                                // Storing clears inBag and active together, so a stored pet no
                                // longer counts toward the two-active limit. The lists are rebuilt
                                // and the step reset before the 300 gold is taken.
                                PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].inBag = false;
                                PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].active = false;
                                Game.instance.scene.petPanel.rebuildPetLists();
                                Game.instance.scene.petPanel.storageStep = 0;
                                GameState.gold -= 300;
                                return;
                            }
                            // Too little gold shows a message and returns to browsing.
                            Game.instance.showMessage("\u91d1\u94b1\u4e0d\u8db3", 10);
                            Game.instance.scene.petPanel.storageStep = 0;
                            return;
                        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.petPanel.storageStep = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (Game.instance.scene.petPanel.storageTab == 1) {
                        if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                            // Option 0 only moves the pet back into the bag. Option 1 drops the pet
                            // from the game.
                            if (PetMenuScreen.confirmIndex == 0) {
                                // storedPets.selectedIndex indexes PetMenuScreen.pets here, just
                                // as bagPets does on the bag tab.
                                PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].inBag = true;
                                Game.instance.scene.petPanel.rebuildPetLists();
                                Game.instance.scene.petPanel.storageStep = 0;
                                PetMenuScreen.confirmIndex = 0;
                                return;
                            } else if (PetMenuScreen.confirmIndex == 1) {
                                // Option 1 passes the pet's itemId to removeItem and dropItem,
                                // then sets inBag true before the lists are rebuilt. A
                                // confirmIndex other than 0 or 1 does nothing.
                                GameState.removeItem(PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].itemId);
                                GameState.dropItem(PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].itemId);
                                PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].inBag = true;
                                Game.instance.scene.petPanel.rebuildPetLists();
                                Game.instance.scene.petPanel.storageStep = 0;
                                PetMenuScreen.confirmIndex = 0;
                                return;
                            } else {
                                return;
                            }
                        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.petPanel.storageStep = 0;
                            return;
                        } else if (keyCode == Canvas.UP) {
                            // The option cursor wraps across confirmOptions.
                            PetMenuScreen.confirmIndex--;
                            if (PetMenuScreen.confirmIndex >= 0) {
                                return;
                            }
                            // For example, with two options, UP from 0 gives -1, which becomes 1.
                            // DOWN from 1 gives 2, which becomes 0.
                            PetMenuScreen.confirmIndex = (byte) (PetMenuScreen.confirmOptions.length - 1);
                            return;
                        } else if (keyCode == Canvas.DOWN) {
                            PetMenuScreen.confirmIndex++;
                            if (PetMenuScreen.confirmIndex > PetMenuScreen.confirmOptions.length - 1) {
                                PetMenuScreen.confirmIndex = 0;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (PetMenuScreen.screenMode == 16) {
                // screenMode 16 is the weapon refine screen, handled in handleRefineKey.
                handleRefineKey(keyCode);
            } else if (PetMenuScreen.screenMode == 3) {
                // With taskCount 0, any key sets screenMode back to 0 without calling setMode.
                // Otherwise confirm or either soft key resets traitPanel to entry 0, clears it and
                // returns to the grid, and UP and DOWN step through it.
                if (PetMenuScreen.taskCount == 0) {
                    PetMenuScreen.screenMode = 0;
                } else if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT) {
                    Game.instance.scene.petPanel.traitPanel.select(0);
                    Game.instance.scene.petPanel.traitPanel.clear();
                    Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                    Game.instance.scene.petPanel.updateScrollers();
                } else if (keyCode == Canvas.UP) {
                    Game.instance.scene.petPanel.traitPanel.prev();
                } else if (keyCode == Canvas.DOWN) {
                    Game.instance.scene.petPanel.traitPanel.next();
                }
            } else if (PetMenuScreen.screenMode == 7) {
                // screenMode 7 is the pet album, handled in handleListKey.
                handleListKey(keyCode);
            } else if (PetMenuScreen.screenMode == 12) {
                // screenMode 12 chooses the target of an item. Row 0 is the hero and rows 1..n are
                // petsInBag, so the row count is 1 + petsInBag.length, or 1 when the array is
                // null.
                int itemCount2 = 1;
                if (PetMenuScreen.petsInBag != null) {
                    itemCount2 = 1 + PetMenuScreen.petsInBag.length;
                }
                if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                    if (PetMenuScreen.selectionRow > 0) {
                        // Item 52 aimed at a pet opens the appearance grid of screen 11 instead,
                        // as long as GameState.discoveredPets is not null. The item is consumed
                        // there, not here.
                        if (PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 52) {
                            if (GameState.discoveredPets == null) {
                                Game.instance.scene.petPanel.showMessage("\u56fe\u96c6\u4e2d\u65e0\u53ef\u4f9b\u9009\u62e9\u7684\u5f62\u8c61", 10);
                                return;
                            } else {
                                Game.instance.scene.petPanel.setMode((byte) 11, (byte) 0);
                                return;
                            }
                        } else {
                            // The material is set on the selected entry at selectionRow - 1.
                            GameState.setMaterial(PetMenuScreen.petsInBag[PetMenuScreen.selectionRow - 1], PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0]);
                        }
                    } else if (PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 20 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 21 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 22 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 23 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 24 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 25 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 26 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 27 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 28 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 29 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 30 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 31 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 32 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 33 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 34 || PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0] == 35) {
                        // items 20..35 may only be used on pets
                        Game.instance.scene.petPanel.showMessage("\u4e0d\u80fd\u5bf9\u4e3b\u89d2\u4f7f\u7528", 10);
                        return;
                    } else {
                        // Any other item aimed at row 0 is used on the hero.
                        GameState.useItem(GameState.party[0], PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0]);
                    }
                    // After a use on either target, the table is rebuilt, the target list returns
                    // to the top and the bag grid opens through setMode(5, 1).
                    PetMenuScreen.skillTable = null;
                    PetMenuScreen.refreshSkillData();
                    PetMenuScreen.scrollOffset = 0;
                    PetMenuScreen.selectionRow = 0;
                    Game.instance.scene.petPanel.setMode((byte) 5, (byte) 1);
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    // The right soft key goes back to the tab row, resetting tab, page and cell.
                    PetMenuScreen.tabIndex = 0;
                    PetMenuScreen.pageIndex = 0;
                    PetMenuScreen.detailIndex = 0;
                    Game.instance.scene.petPanel.setMode((byte) 5, (byte) 0);
                } else if (keyCode == Canvas.UP) {
                    // Scrolling works like the skill chooser: scrollOffset follows selectionRow so
                    // that visibleRows rows show. With visibleRows 3 and offset 0, moving down to
                    // row 3 gives offset 1.
                    if (PetMenuScreen.scrollOffset > 0 && PetMenuScreen.scrollOffset == PetMenuScreen.selectionRow) {
                        PetMenuScreen.scrollOffset--;
                    }
                    if (PetMenuScreen.selectionRow > 0) {
                        PetMenuScreen.selectionRow--;
                    }
                } else if (keyCode == Canvas.DOWN) {
                    if (PetMenuScreen.selectionRow < itemCount2 - 1) {
                        PetMenuScreen.selectionRow++;
                    }
                    if (PetMenuScreen.selectionRow - PetMenuScreen.scrollOffset == PetMenuScreen.visibleRows) {
                        PetMenuScreen.scrollOffset++;
                    }
                }
            } else if (PetMenuScreen.screenMode == 14) {
                // screenMode 14 is a shop. State 0 browses enhancePanel and state 1 chooses a
                // quantity and buys through handleBuyKey.
                switch (PetMenuScreen.enhanceState) {
                    case 0:
                        if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                            PetMenuScreen.enhanceState = 1;
                            return;
                        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                            // Leaving the shop also resets buyCount to 1, so the next visit starts
                            // at one.
                            closeMenu();
                            PetMenuScreen.buyCount = 1;
                            Game.instance.scene.hitTester.handle(5);
                            return;
                        } else if (keyCode == Canvas.UP) {
                            PetMenuScreen.enhancePanel.prev();
                            return;
                        } else if (keyCode == Canvas.DOWN) {
                            PetMenuScreen.enhancePanel.next();
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        handleBuyKey(keyCode);
                        return;
                    default:
                        return;
                }
            } else if (PetMenuScreen.screenMode == 11) {
                if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                    // One of the item is consumed, and the pet at selectionRow - 1 takes the
                    // appearance chosen in the grid.
                    GameState.consumeItem(PetMenuScreen.skillTable[PetMenuScreen.tabIndex][PetMenuScreen.detailIndex][0], 1);
                    // The pet's new speciesId is the id selected in itemListPanel. The message
                    // uses the pet's name, and the bag then reopens with the table rebuilt.
                    PetMenuScreen.petsInBag[PetMenuScreen.selectionRow - 1].speciesId = Game.instance.scene.petPanel.itemListPanel.selectedId();
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append(PetMenuScreen.petsInBag[PetMenuScreen.selectionRow - 1].name).append("\u5f62\u8c61\u5df2\u6539\u53d8").toString(), 10);
                    PetMenuScreen.skillTable = null;
                    Game.instance.scene.petPanel.rebuildPetLists();
                    PetMenuScreen.refreshSkillData();
                    Game.instance.scene.petPanel.setMode((byte) 5, (byte) 1);
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    PetMenuScreen.tabIndex = 0;
                    PetMenuScreen.pageIndex = 0;
                    PetMenuScreen.detailIndex = 0;
                    Game.instance.scene.petPanel.setMode((byte) 5, (byte) 0);
                } else if (keyCode == Canvas.UP) {
                    // Each move rebuilds petPreview for the newly selected id, so the preview
                    // follows the cursor in all four directions.
                    Game.instance.scene.petPanel.itemListPanel.moveUp();
                    PetMenuScreen.petPreview = new AnimPlayer();
                    PetMenuScreen.petPreview = DrawUtil.loadFrameAnim(Game.instance.scene.petPanel.itemListPanel.selectedId(), true);
                } else if (keyCode == Canvas.DOWN) {
                    Game.instance.scene.petPanel.itemListPanel.moveDown();
                    PetMenuScreen.petPreview = new AnimPlayer();
                    PetMenuScreen.petPreview = DrawUtil.loadFrameAnim(Game.instance.scene.petPanel.itemListPanel.selectedId(), true);
                } else if (keyCode == Canvas.LEFT) {
                    Game.instance.scene.petPanel.itemListPanel.moveLeft();
                    PetMenuScreen.petPreview = new AnimPlayer();
                    PetMenuScreen.petPreview = DrawUtil.loadFrameAnim(Game.instance.scene.petPanel.itemListPanel.selectedId(), true);
                } else if (keyCode == Canvas.RIGHT) {
                    Game.instance.scene.petPanel.itemListPanel.moveRight();
                    PetMenuScreen.petPreview = new AnimPlayer();
                    PetMenuScreen.petPreview = DrawUtil.loadFrameAnim(Game.instance.scene.petPanel.itemListPanel.selectedId(), true);
                }
            }
        }
    }

    /**
     * Handles quantity and purchase in the shop. shopType 0 buys items as a stack, and shopType 1
     * buys equipment one piece per addEquip call. LEFT and RIGHT cycle buyCount over 1..99, and a
     * purchase or cancel sets it back to 1.
     */
    private static void handleBuyKey(int keyCode) {
        if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
            if (PetMenuScreen.shopType == 0) {
                // Gold is checked against the price times the requested buyCount. For example, a
                // price of 30 with count 4 needs 120 gold.
                if (GameState.gold < GameState.itemPrices[GameState.itemIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))] * PetMenuScreen.buyCount) {
                    Game.instance.scene.petPanel.showMessage("\u91d1\u5e01\u4e0d\u8db3", 15);
                    return;
                } else if (GameState.inventory != null) {
                    int itemIndex = GameState.itemIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()));
                    if (GameState.bagWeight(GameState.weights[itemIndex]) > Config.maxItems) {
                        Game.instance.scene.petPanel.showMessage("\u80cc\u5305\u5df1\u6ee1", 10);
                        return;
                    }
                    // a stack holds at most 99 items
                    if (GameState.countOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex())) + PetMenuScreen.buyCount > 99) {
                        // The count is trimmed so the stack ends at 99. Holding 97 and asking for
                        // 5 buys 2. Holding 99 trims it to 0, which the next check refuses with a
                        // message.
                        PetMenuScreen.buyCount = 99 - GameState.countOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()));
                    }
                    if (PetMenuScreen.buyCount <= 0) {
                        Game.instance.showMessage("\u7269\u54c1\u6570\u76ee\u5df2\u8fbe\u4e0a\u965099", 10);
                        PetMenuScreen.buyCount = 1;
                        return;
                    }
                    // Items are added, then the price times the trimmed count is taken from gold.
                    // The message shows name and count before buyCount returns to 1 and the shop
                    // goes back to browsing.
                    GameState.addItem(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()), PetMenuScreen.buyCount);
                    GameState.gold -= GameState.itemPrices[GameState.itemIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))] * PetMenuScreen.buyCount;
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u8d2d\u4e70").append(GameState.itemNames[GameState.itemIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))]).append("x").append(PetMenuScreen.buyCount).toString(), 12);
                    PetMenuScreen.buyCount = 1;
                    PetMenuScreen.enhanceState = 0;
                    return;
                } else if (GameState.inventory == null) {
                    // With no inventory yet, the weight check is skipped. The cap, purchase and
                    // reset steps match the branch above.
                    if (GameState.countOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex())) + PetMenuScreen.buyCount > 99) {
                        PetMenuScreen.buyCount = 99 - GameState.countOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()));
                    }
                    if (PetMenuScreen.buyCount <= 0) {
                        Game.instance.showMessage("\u7269\u54c1\u6570\u76ee\u5df2\u8fbe\u4e0a\u965099", 10);
                        PetMenuScreen.buyCount = 1;
                        return;
                    }
                    GameState.addItem(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()), PetMenuScreen.buyCount);
                    GameState.gold -= GameState.itemPrices[GameState.itemIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))] * PetMenuScreen.buyCount;
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u8d2d\u4e70").append(GameState.itemNames[GameState.itemIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))]).append("x").append(PetMenuScreen.buyCount).toString(), 12);
                    PetMenuScreen.buyCount = 1;
                    PetMenuScreen.enhanceState = 0;
                    return;
                }
            } else if (PetMenuScreen.shopType == 1) {
                // Equipment prices come from Equipment.prices through equipIndexOf. Gold below
                // price times buyCount shows a message.
                if (GameState.gold < Equipment.prices[GameState.equipIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))] * PetMenuScreen.buyCount) {
                    Game.instance.scene.petPanel.showMessage("\u91d1\u5e01\u4e0d\u8db3", 15);
                } else if (GameState.equipIds != null) {
                    for (int i = 0; i < PetMenuScreen.buyCount; i++) {
                        GameState.addEquip(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()), 1);
                    }
                    GameState.gold -= Equipment.prices[GameState.equipIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))] * PetMenuScreen.buyCount;
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u8d2d\u4e70").append(Equipment.names[GameState.equipIndexOf(PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()))]).toString(), 12);
                    PetMenuScreen.buyCount = 1;
                    PetMenuScreen.enhanceState = 0;
                }
            }
        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
            // The right soft key cancels the quantity step and resets the count.
            PetMenuScreen.enhanceState = 0;
            PetMenuScreen.buyCount = 1;
        } else if (keyCode == Canvas.LEFT) {
            // LEFT from 1 wraps to 99 and RIGHT from 99 wraps to 1.
            if (PetMenuScreen.buyCount > 1) {
                PetMenuScreen.buyCount--;
            } else {
                PetMenuScreen.buyCount = 99;
            }
        } else if (keyCode == Canvas.RIGHT) {
            if (PetMenuScreen.buyCount < 99) {
                PetMenuScreen.buyCount++;
            } else {
                PetMenuScreen.buyCount = 1;
            }
        }
    }

    /**
     * A skill can be learned when any of its requirement rows has column 0 equal to the current
     * listMode.
     */
    private static boolean canLearnSkill() {
        // requirements is indexed by skillIndexOf of the selected skill id. Each of its rows is
        // compared on column 0 only.
        short[][] rows = SkillData.requirements[GameState.skillIndexOf(PetMenuScreen.skillPanel.idAt(PetMenuScreen.skillPanel.selectedIndex()))];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == PetMenuScreen.listMode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first requirement row whose column 0 equals kind and compares its column 1 with
     * stats[0]. For any kind other than 4 that is the hero's stats[0]. Kind 4 uses the pet at
     * petIndex, which must also have fewer than five skills, and a null skills array counts as
     * none. No matching row returns false. For example, row {4, 10} and a pet with stats[0] 12 and
     * three skills passes.
     */
    private static boolean meetsSkillRequirement(int kind, int petIndex) {
        short[][] rows = SkillData.requirements[GameState.skillIndexOf(PetMenuScreen.skillPanel.idAt(PetMenuScreen.skillPanel.selectedIndex()))];
        int match = -1;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == kind) {
                match = i;
                break;
            }
        }
        if (match != -1) {
            if (kind != 4) {
                if (rows[match][1] <= GameState.party[0].stats[0]) {
                    return true;
                }
                return false;
            } else if (rows[match][1] <= PetMenuScreen.petsInBag[petIndex].stats[0] && (PetMenuScreen.petsInBag[petIndex].skills == null || PetMenuScreen.petsInBag[petIndex].skills.length < 5)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Reports whether the learner already has the skill whose id is SkillData.ids at
     * skillIndexOf(shopIds[skillIndex]). The hero is checked for any kind but 4 and the pet at
     * petIndex for kind 4. A null skills array gives false.
     */
    private static boolean hasSkillItem(int kind, int petIndex, int skillIndex) {
        if (kind != 4) {
            for (int i = 0; GameState.party[0].skills != null && i < GameState.party[0].skills.length; i++) {
                if (GameState.party[0].skills[i].id == SkillData.ids[GameState.skillIndexOf(PetMenuScreen.shopIds[skillIndex])]) {
                    return true;
                }
            }
        } else {
            for (int j = 0; PetMenuScreen.petsInBag[petIndex].skills != null && j < PetMenuScreen.petsInBag[petIndex].skills.length; j++) {
                if (PetMenuScreen.petsInBag[petIndex].skills[j].id == SkillData.ids[GameState.skillIndexOf(PetMenuScreen.shopIds[skillIndex])]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * petPanelMode 0 browses the album across two tabs, picked by albumTab. Each tab's label in
     * rankLabels decides whether shopListPanel or petListPanel receives a move, and keys 7 and 9
     * switch tabs. petPanelMode 1 shows a single entry and returns on a soft key.
     */
    private static void handleListKey(int keyCode) {
        if (PetMenuScreen.petPanelMode == 0) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                // Leaving clears petAttrs and petGrades, so the next entry builds them from
                // nothing instead of appending to old values.
                PetMenuScreen.petAttrs = null;
                PetMenuScreen.petGrades = null;
                Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.updateScrollers();
                return;
            }
            if (keyCode != Canvas.FIRE && keyCode != KeyCodes.SOFT_LEFT) {
                if (keyCode == Canvas.DOWN) {
                    // Each direction goes to shopListPanel on one tab, or to petListPanel on the
                    // other when that panel exists. A tab whose label matches neither test ignores
                    // the key.
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.shopListPanel.moveDown();
                        return;
                    }
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u6700\u65b0") && Game.instance.scene.petPanel.petListPanel != null) {
                        Game.instance.scene.petPanel.petListPanel.moveDown();
                        return;
                    }
                } else if (keyCode == Canvas.UP) {
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.shopListPanel.moveUp();
                        return;
                    }
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u6700\u65b0") && Game.instance.scene.petPanel.petListPanel != null) {
                        Game.instance.scene.petPanel.petListPanel.moveUp();
                        return;
                    }
                } else if (keyCode == Canvas.RIGHT) {
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.shopListPanel.moveRight();
                        return;
                    }
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u6700\u65b0") && Game.instance.scene.petPanel.petListPanel != null) {
                        Game.instance.scene.petPanel.petListPanel.moveRight();
                        return;
                    }
                } else if (keyCode == Canvas.LEFT) {
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.shopListPanel.moveLeft();
                        return;
                    }
                    if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u6700\u65b0") && Game.instance.scene.petPanel.petListPanel != null) {
                        Game.instance.scene.petPanel.petListPanel.moveLeft();
                        return;
                    }
                } else {
                    if (keyCode == Canvas.KEY_NUM7) {
                        // albumTab wraps over 0 and 1. Key 7 from 0 gives (-1 + 2) % 2 = 1, and
                        // key 9 from 1 gives 2 % 2 = 0.
                        Game.instance.scene.petPanel.albumTab--;
                        Game.instance.scene.petPanel.albumTab = (Game.instance.scene.petPanel.albumTab + 2) % 2;
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM9) {
                        Game.instance.scene.petPanel.albumTab++;
                        Game.instance.scene.petPanel.albumTab = Game.instance.scene.petPanel.albumTab % 2;
                        return;
                    }
                }
            } else {
                if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u5168\u90e8")) {
                    ItemList albumList = Game.instance.scene.petPanel.shopListPanel;
                    // The selected element is cast to AlbumEntry, so shopListPanel's items must
                    // hold AlbumEntry objects.
                    AlbumEntry entry = (AlbumEntry) albumList.items.elementAt(albumList.selectedIndex());
                    String name = entry.name;
                    int petId = Game.instance.scene.petPanel.shopListPanel.selectedId();
                    // unknown pets are listed as empty or "???"
                    if (!name.equals("") && !name.equals("\uff1f\uff1f\uff1f")) {
                        // A known entry loads through PetMenuScreen.loadPetEntry and opens the
                        // detail view with setMode(7, 1).
                        PetMenuScreen.loadPetEntry(petId);
                        Game.instance.scene.petPanel.setMode((byte) 7, (byte) 1);
                    }
                    return;
                }
                if (PetMenuScreen.rankLabels[Game.instance.scene.petPanel.albumTab].equals("\u6700\u65b0") && Game.instance.scene.petPanel.petListPanel != null) {
                    // On the other tab the detail data is built here. The preview is loaded for
                    // petId, and petData is read from /bin/petdata.bin on first use and parsed as
                    // a tab-separated table.
                    int petId = Game.instance.scene.petPanel.petListPanel.selectedId();
                    PetMenuScreen.petAttrs = null;
                    PetMenuScreen.petGrades = null;
                    PetMenuScreen.petPreview = new AnimPlayer();
                    PetMenuScreen.petPreview = DrawUtil.loadFrameAnim(petId, false);
                    if (PetMenuScreen.petData == null) {
                        String text = TextUtil.readText("/bin/petdata.bin");
                        PetMenuScreen.petData = TextUtil.parseTable(text, "petdata", "end", null, "\t");
                    }
                    // The first four characters of column 2 are decoded one by one: a digit is
                    // appended as its value and "a" as 10. For example, "12a3" gives {1, 2, 10,
                    // 3}.
                    if (PetMenuScreen.petData[petId - 1][2] != null) {
                        for (int i = 0; i < 4; i++) {
                            String digit = PetMenuScreen.petData[petId - 1][2].substring(i, i + 1);
                            if (digit.equals("a")) {
                                PetMenuScreen.petAttrs = TextUtil.appendByte(PetMenuScreen.petAttrs, 10);
                            } else {
                                PetMenuScreen.petAttrs = TextUtil.appendByte(PetMenuScreen.petAttrs, TextUtil.parseInt(digit));
                            }
                        }
                    }
                    // petGrades takes the first "|"-separated value from columns 4, 6, 8, 10 and
                    // 12, one per pass. For example, a cell "3|7" adds 3.
                    for (int i = 0; i < 5; i++) {
                        byte[] parts = TextUtil.parseBytes(PetMenuScreen.petData[petId - 1][4 + i * 2], "|");
                        PetMenuScreen.petGrades = TextUtil.appendByte(PetMenuScreen.petGrades, parts[0]);
                    }
                    // Viewing an entry clears its new flag, indexed by petId - 1 like the petData
                    // row.
                    if (GameState.newPetFlags[petId - 1]) {
                        GameState.newPetFlags[petId - 1] = false;
                    }
                    System.out.println(new StringBuffer().append("petID").append(petId).toString());
                    // petIndex stores the 0-based row, which is petId - 1.
                    PetMenuScreen.petIndex = petId - 1;
                    Game.instance.scene.petPanel.setMode((byte) 7, (byte) 1);
                    return;
                }
            }
        } else if (PetMenuScreen.petPanelMode == 1 && (keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.SOFT_LEFT)) {
            // With flagB clear, the view returns to browsing. With it set, the flag is cleared,
            // the whole menu closes and code 5 goes to the hitTester.
            if (!Game.instance.scene.petPanel.flagB) {
                PetMenuScreen.petPanelMode = 0;
                return;
            }
            Game.instance.scene.petPanel.flagB = false;
            closeMenu();
            Game.instance.scene.hitTester.handle(5);
        }
    }

    /**
     * taskMode 0 picks one of two tabs: taskTab 0 uses taskPanel and taskTab 1 uses taskList.
     * Modes 1 and 2 browse those lists, and mode 3 shows scrolling details. Mode 4 is a two-option
     * choice for a quest of kind 1, and mode 5 confirms completing the quest at taskIndex.
     */
    private static void handleTaskKey(int keyCode) {
        if (PetMenuScreen.taskMode == 0) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                if (PetMenuScreen.taskTab == 1) {
                    // A missing or empty list for the chosen tab shows a message instead of
                    // opening.
                    if (Game.instance.scene.petPanel.taskList == null || Game.instance.scene.petPanel.taskList.size() == 0) {
                        Game.instance.scene.petPanel.showMessage("\u5f53\u524d\u6ca1\u6709\u63a5\u53d7\u652f\u7ebf\u4efb\u52a1", 10);
                        return;
                    }
                } else if (PetMenuScreen.taskTab == 0 && (Game.instance.scene.petPanel.taskPanel == null || Game.instance.scene.petPanel.taskPanel.size() == 0)) {
                    Game.instance.scene.petPanel.showMessage("\u5f53\u524d\u6ca1\u6709\u63a5\u53d7\u4e3b\u7ebf\u4efb\u52a1", 10);
                    return;
                }
                Game.instance.scene.petPanel.setMode((byte) 6, (byte) (PetMenuScreen.taskTab + 1));
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                PetMenuScreen.taskMarks = null;
                PetMenuScreen.taskTab = 0;
                Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.updateScrollers();
            } else if (keyCode == Canvas.RIGHT) {
                // LEFT and RIGHT both toggle between the two tabs.
                PetMenuScreen.taskTab = (byte) (PetMenuScreen.taskTab == 1 ? 0 : 1);
            } else if (keyCode == Canvas.LEFT) {
                PetMenuScreen.taskTab = (byte) (PetMenuScreen.taskTab == 0 ? 1 : 0);
            }
        } else if (PetMenuScreen.taskMode != 1 && PetMenuScreen.taskMode != 2) {
            if (PetMenuScreen.taskMode == 3) {
                if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT) {
                    // Leaving the details goes back to the list mode of the current tab: taskTab 0
                    // gives mode 1 and taskTab 1 gives mode 2.
                    PetMenuScreen.taskMode = (byte) (PetMenuScreen.taskTab + 1);
                } else if (keyCode == Canvas.DOWN) {
                    Game.instance.scene.petPanel.taskDetail.scrollDown();
                } else if (keyCode == Canvas.UP) {
                    Game.instance.scene.petPanel.taskDetail.scrollUp();
                }
            } else if (PetMenuScreen.taskMode == 4) {
                if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                    // Option 0 opens the details of the selected quest. Option 1 moves to the
                    // confirm step of mode 5 and hides the list cursor. optionCursor only takes
                    // the values 0 and 1.
                    if (PetMenuScreen.optionCursor == 0) {
                        Game.instance.scene.petPanel.taskIndex = Game.instance.scene.petPanel.taskList.selectedValue();
                        Game.instance.scene.petPanel.setMode((byte) 6, (byte) 3);
                        return;
                    }
                    Game.instance.scene.petPanel.taskIndex = Game.instance.scene.petPanel.taskList.selectedValue();
                    PetMenuScreen.taskMode = 5;
                    Game.instance.scene.petPanel.taskList.cursorImage = null;
                    PetMenuScreen.optionCursor = 0;
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    PetMenuScreen.optionCursor = 0;
                    Game.instance.scene.petPanel.setMode((byte) 6, (byte) 2);
                } else if (keyCode == Canvas.DOWN) {
                    if (PetMenuScreen.optionCursor <= 0) {
                        PetMenuScreen.optionCursor++;
                    }
                } else if (keyCode == Canvas.UP && PetMenuScreen.optionCursor > 0) {
                    PetMenuScreen.optionCursor--;
                }
            } else if (PetMenuScreen.taskMode == 5) {
                if (keyCode != Canvas.FIRE && keyCode != KeyCodes.SOFT_LEFT) {
                    if (keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.setMode((byte) 6, (byte) 2);
                    }
                } else {
                    // The quest id is read before completeQuest runs and is then appended to
                    // completedQuests. buildTaskLists rebuilds the lists, and a 0 is appended to
                    // taskMarks.
                    short questId = GameState.quests[Game.instance.scene.petPanel.taskIndex].id;
                    GameState.completeQuest(GameState.quests[Game.instance.scene.petPanel.taskIndex]);
                    GameState.completedQuests = TextUtil.appendShort(GameState.completedQuests, questId);
                    Game.instance.scene.petPanel.buildTaskLists();
                    PetMenuScreen.taskMarks = TextUtil.appendInt(PetMenuScreen.taskMarks, 0);
                    // If the rebuilt list still has entries, the cursor is restored and browsing
                    // resumes in mode 2. Otherwise the tab picker opens through setMode(6, 0).
                    if (Game.instance.scene.petPanel.taskList != null && Game.instance.scene.petPanel.taskList.size() != 0) {
                        Game.instance.scene.petPanel.taskList.cursorImage = Game.instance.scene.petPanel.cursorIcon;
                        PetMenuScreen.taskMode = 2;
                        return;
                    }
                    Game.instance.scene.petPanel.setMode((byte) 6, (byte) 0);
                }
            }
        } else {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                if (PetMenuScreen.taskMode == 2) {
                    // In mode 2, the selected text is matched by name against GameState.quests,
                    // and the first match decides. Kind 1 opens the two-option step of mode 4, and
                    // any other kind opens the details. taskIndex comes from the list's selected
                    // value either way, not from the loop index.
                    boolean choosable = false;
                    int i = 0;
                    while (i < GameState.quests.length) {
                        if (!GameState.quests[i].name.equals(Game.instance.scene.petPanel.taskList.selectedText())) {
                            i++;
                            continue;
                        }
                        if (GameState.quests[i].kind == 1) {
                            choosable = true;
                        }
                        break;
                    }
                    if (choosable) {
                        PetMenuScreen.taskMode = 4;
                        Game.instance.scene.petPanel.taskIndex = Game.instance.scene.petPanel.taskList.selectedValue();
                        return;
                    }
                    Game.instance.scene.petPanel.taskIndex = Game.instance.scene.petPanel.taskList.selectedValue();
                    Game.instance.scene.petPanel.setMode((byte) 6, (byte) 3);
                    return;
                }
                // In mode 1, a selected value of 1 marks a finished quest and only shows a
                // message. Otherwise taskIndex becomes the index in GameState.quests of the first
                // quest with the selected name. Without a match, nothing opens.
                if (Game.instance.scene.petPanel.taskPanel.selectedValue() == 1) {
                    Game.instance.scene.petPanel.showMessage("\u5df2\u5b8c\u6210!", 10);
                    return;
                }
                boolean found = false;
                for (int i = 0; GameState.quests != null && i < GameState.quests.length; i++) {
                    if (GameState.quests[i].name.equals(Game.instance.scene.petPanel.taskPanel.selectedText()) && Game.instance.scene.petPanel.taskPanel.selectedValue() != 1) {
                        Game.instance.scene.petPanel.taskIndex = i;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    Game.instance.scene.petPanel.setMode((byte) 6, (byte) 3);
                }
                return;
            }
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                // The right soft key resets spareByte and returns to the tab picker.
                PetMenuScreen.spareByte = 0;
                Game.instance.scene.petPanel.setMode((byte) 6, (byte) 0);
                Game.instance.scene.petPanel.updateScrollers();
                return;
            }
            if (keyCode == Canvas.UP) {
                // UP and DOWN go to taskPanel in mode 1 and to taskList in mode 2.
                if (PetMenuScreen.taskMode == 1) {
                    Game.instance.scene.petPanel.taskPanel.moveUp();
                    return;
                }
                Game.instance.scene.petPanel.taskList.moveUp();
                return;
            }
            if (keyCode == Canvas.DOWN) {
                if (PetMenuScreen.taskMode == 1) {
                    Game.instance.scene.petPanel.taskPanel.moveDown();
                    return;
                }
                Game.instance.scene.petPanel.taskList.moveDown();
            }
        }
    }

    /**
     * Removes count of the item in cell (page, row) from GameState and from the table. When count
     * reaches or passes the stack size in column 1, the row is removed with TextUtil.removeRow;
     * otherwise column 1 shrinks. For example, a stack of 5 minus 2 leaves 3, and minus 5 removes
     * the row. A count of 0 or less changes nothing. The passed array is changed in place and also
     * returned.
     */
    private static short[][][] consumeItem(short[][][] items, int page, int row, int count) {
        if (count <= 0) {
            return items;
        }
        GameState.consumeItem(items[page][row][0], count);
        if (items[page][row][1] <= count) {
            items[page] = TextUtil.removeRow(items[page], row);
        } else {
            items[page][row][1] -= count;
        }
        return items;
    }

    /**
     * skillMode 0 picks one of six slots, 1 moves over the stored pieces for that slot, 2 lists
     * actions for the chosen piece, and 3 picks a gem to set into it. selectedSlot and
     * selectedItem carry the choice from one mode to the next.
     */
    private static void handleEquipKey(int keyCode) {
        if (PetMenuScreen.skillMode == 0) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // Slots run 0..5, and a higher value is ignored.
                if (PetMenuScreen.selectedSlot >= 6) {
                    return;
                }
                // A slot with nothing worn and nothing stored shows a message naming it, from a
                // six-entry array indexed by slot.
                if (PetMenuScreen.hero.equipment[PetMenuScreen.selectedSlot] == null && GameState.equipment[PetMenuScreen.selectedSlot] == null) {
                    String[] eName = {"\u6b66\u5668", "\u5e3d\u5b50", "\u8863\u670d", "\u978b\u5b50", "\u9879\u94fe", "\u6212\u6307"};
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u6ca1\u6709").append(eName[PetMenuScreen.selectedSlot]).toString(), 10);
                    return;
                }
                // The piece list opens at item 0 with row 0 at the top.
                PetMenuScreen.selectedItem = 0;
                PetMenuScreen.scrollRow = 0;
                PetMenuScreen.skillMode = 1;
                if (GameState.equipment != null && GameState.equipment[PetMenuScreen.selectedSlot] != null) {
                    return;
                }
                return;
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                PetMenuScreen.selectedSlot = 0;
                Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.updateScrollers();
                return;
            } else if (keyCode == Canvas.DOWN) {
                // UP and DOWN walk the slots in order within 0..5 without wrapping.
                if (PetMenuScreen.selectedSlot < 5) {
                    PetMenuScreen.selectedSlot = (byte) (PetMenuScreen.selectedSlot + 1);
                    return;
                }
                return;
            } else if (keyCode == Canvas.UP) {
                if (PetMenuScreen.selectedSlot > 0) {
                    PetMenuScreen.selectedSlot = (byte) (PetMenuScreen.selectedSlot - 1);
                    return;
                }
                return;
            } else if (keyCode == Canvas.RIGHT) {
                // slots form two rows of three
                if (PetMenuScreen.selectedSlot < 3) {
                    // RIGHT adds 3 to slots 0..2, maps 3 to 1 and 4 to 2, and leaves 5 unchanged.
                    // LEFT subtracts 3 from slots 3..5, maps 2 to 4 and 1 to 3, and leaves 0
                    // unchanged.
                    PetMenuScreen.selectedSlot = (byte) (PetMenuScreen.selectedSlot + 3);
                    return;
                } else if (PetMenuScreen.selectedSlot == 3) {
                    PetMenuScreen.selectedSlot = 1;
                    return;
                } else if (PetMenuScreen.selectedSlot == 4) {
                    PetMenuScreen.selectedSlot = 2;
                    return;
                } else {
                    return;
                }
            } else if (keyCode == Canvas.LEFT) {
                if (PetMenuScreen.selectedSlot >= 3 && PetMenuScreen.selectedSlot <= 5) {
                    PetMenuScreen.selectedSlot = (byte) (PetMenuScreen.selectedSlot - 3);
                    return;
                } else if (PetMenuScreen.selectedSlot == 2) {
                    PetMenuScreen.selectedSlot = 4;
                    return;
                } else if (PetMenuScreen.selectedSlot == 1) {
                    PetMenuScreen.selectedSlot = 3;
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (PetMenuScreen.skillMode == 1) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // The action list depends on what exists. A selectedItem past the stored list for
                // this slot offers only id 9. A stored piece with nothing worn offers ids 8, 11
                // and 12. Otherwise the default 10, 12 and 11 stays.
                PetMenuScreen.listCursor = 0;
                PetMenuScreen.equipOptions = new String[]{"\u66ff\u6362", "\u4e22\u5f03", "\u9576\u5d4c"};
                PetMenuScreen.equipOptionIds = new int[]{10, 12, 11};
                if (GameState.equipment[PetMenuScreen.selectedSlot] == null || PetMenuScreen.selectedItem >= GameState.equipment[PetMenuScreen.selectedSlot].length) {
                    PetMenuScreen.equipOptions = new String[]{"\u5378\u4e0b"};
                    PetMenuScreen.equipOptionIds = new int[]{9};
                } else if (PetMenuScreen.hero.equipment[PetMenuScreen.selectedSlot] == null) {
                    PetMenuScreen.equipOptions = new String[]{"\u7a7f\u4e0a", "\u9576\u5d4c", "\u4e22\u5f03"};
                    PetMenuScreen.equipOptionIds = new int[]{8, 11, 12};
                }
                Log.print(new StringBuffer().append("SystemMenu.equipIndex = ").append(PetMenuScreen.selectedSlot).toString());
                Log.print(new StringBuffer().append("SystemMenu.equipChangIndex = ").append(PetMenuScreen.selectedItem).toString());
                // The action list opens when something is worn or a stored piece is under the
                // cursor, with listCursor at 0.
                if (PetMenuScreen.hero.equipment[PetMenuScreen.selectedSlot] != null || PetMenuScreen.selectedItem < GameState.equipment[PetMenuScreen.selectedSlot].length) {
                    PetMenuScreen.skillMode = 2;
                    return;
                }
                return;
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                // The right soft key goes back to the slot picker.
                Game.instance.scene.petPanel.setMode((byte) 4, (byte) 0);
                Game.instance.scene.petPanel.updateScrollers();
                return;
            } else if (keyCode == Canvas.RIGHT || keyCode == Canvas.LEFT || keyCode == Canvas.DOWN || keyCode == Canvas.UP) {
                if (keyCode == Canvas.RIGHT) {
                    if (PetMenuScreen.selectedItem < Config.maxItems - 1) {
                        PetMenuScreen.selectedItem++;
                    }
                    // This uses the same flat-index paging as the bag grid, with bagCols * bagRows
                    // cells per window.
                    if (PetMenuScreen.selectedItem - (PetMenuScreen.scrollRow * PetMenuScreen.bagCols) >= PetMenuScreen.bagCols * PetMenuScreen.bagRows) {
                        PetMenuScreen.scrollRow++;
                        return;
                    }
                    return;
                } else if (keyCode == Canvas.LEFT) {
                    // LEFT on the first cell of the top visible row scrolls up first. With bagCols
                    // 5 and scrollRow 1, item 5 becomes 4 and scrollRow becomes 0.
                    if (PetMenuScreen.scrollRow > 0 && PetMenuScreen.selectedItem == PetMenuScreen.scrollRow * PetMenuScreen.bagCols) {
                        PetMenuScreen.scrollRow--;
                    }
                    if (PetMenuScreen.selectedItem > 0) {
                        PetMenuScreen.selectedItem--;
                        return;
                    }
                    return;
                } else if (keyCode == Canvas.DOWN) {
                    if (PetMenuScreen.selectedItem + PetMenuScreen.bagCols <= Config.maxItems - 1) {
                        PetMenuScreen.selectedItem += PetMenuScreen.bagCols;
                    } else if (PetMenuScreen.selectedItem < Config.maxItems - 1) {
                        PetMenuScreen.selectedItem++;
                    }
                    if (PetMenuScreen.selectedItem - (PetMenuScreen.scrollRow * PetMenuScreen.bagCols) >= PetMenuScreen.bagCols * PetMenuScreen.bagRows) {
                        PetMenuScreen.scrollRow++;
                        return;
                    }
                    return;
                } else if (keyCode == Canvas.UP) {
                    if (PetMenuScreen.selectedItem - PetMenuScreen.bagCols >= 0) {
                        PetMenuScreen.selectedItem -= PetMenuScreen.bagCols;
                    } else if (PetMenuScreen.selectedItem > 0) {
                        PetMenuScreen.selectedItem--;
                    }
                    if (PetMenuScreen.scrollRow > 0 && PetMenuScreen.selectedItem < PetMenuScreen.scrollRow * PetMenuScreen.bagCols) {
                        PetMenuScreen.scrollRow--;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (PetMenuScreen.skillMode == 2) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // Replace and wear both go through equipItem, which may refuse with a message.
                // Either way the piece list is shown again.
                if (PetMenuScreen.equipOptions[PetMenuScreen.listCursor].equals("\u66ff\u6362")) {
                    equipItem(PetMenuScreen.hero, PetMenuScreen.selectedSlot, PetMenuScreen.selectedItem);
                    PetMenuScreen.skillMode = 1;
                    return;
                } else if (PetMenuScreen.equipOptions[PetMenuScreen.listCursor].equals("\u5378\u4e0b")) {
                    // Removal puts the worn id and Equipment at the end of this slot's stored
                    // lists, clears the worn entries and recalculates stats. A worn id of 0 or
                    // less means nothing is worn, and nothing changes.
                    Character character = PetMenuScreen.hero;
                    byte i = PetMenuScreen.selectedSlot;
                    if (character.equippedIds[i] > 0) {
                        GameState.equipIds[i] = TextUtil.appendShort(GameState.equipIds[i], character.equippedIds[i]);
                        GameState.equipment[i] = GameState.appendEquip(GameState.equipment[i], character.equipment[i]);
                        character.equippedIds[i] = 0;
                        character.equipment[i] = null;
                        GameState.recalcStats(character);
                    }
                    PetMenuScreen.skillMode = 1;
                    return;
                } else if (PetMenuScreen.equipOptions[PetMenuScreen.listCursor].equals("\u7a7f\u4e0a")) {
                    equipItem(PetMenuScreen.hero, PetMenuScreen.selectedSlot, PetMenuScreen.selectedItem);
                    PetMenuScreen.skillMode = 1;
                    return;
                } else if (PetMenuScreen.equipOptions[PetMenuScreen.listCursor].equals("\u4e22\u5f03")) {
                    // Discarding removes the same index from equipIds and from equipment for the
                    // slot, keeping the two parallel arrays aligned.
                    GameState.equipIds[PetMenuScreen.selectedSlot] = TextUtil.removeAt(GameState.equipIds[PetMenuScreen.selectedSlot], PetMenuScreen.selectedItem);
                    GameState.equipment[PetMenuScreen.selectedSlot] = GameState.removeEquipAt(GameState.equipment[PetMenuScreen.selectedSlot], PetMenuScreen.selectedItem);
                    PetMenuScreen.skillMode = 1;
                    return;
                } else if (PetMenuScreen.equipOptions[PetMenuScreen.listCursor].equals("\u9576\u5d4c")) {
                    // Item text and icons load on first use, because the gem filter below reads
                    // itemCategories and itemEffects.
                    if (GameState.itemCategories == null) {
                        GameState.loadItemText();
                        GameState.loadItemIcons();
                    }
                    // A piece with socketCount 0 cannot take gems, and one whose socketsUsed has
                    // reached socketCount is full.
                    if (GameState.equipment[PetMenuScreen.selectedSlot][PetMenuScreen.selectedItem].socketCount == 0) {
                        Game.instance.scene.petPanel.showMessage("\u6b64\u88c5\u5907\u4e0d\u53ef\u9576\u5d4c", 8);
                        return;
                    } else if (GameState.equipment[PetMenuScreen.selectedSlot][PetMenuScreen.selectedItem].socketsUsed >= GameState.equipment[PetMenuScreen.selectedSlot][PetMenuScreen.selectedItem].socketCount) {
                        Game.instance.scene.petPanel.showMessage("\u9576\u5d4c\u6b21\u6570\u5df2\u6ee1", 8);
                        return;
                    } else {
                        // collect the gems in the bag
                        boolean exist = false;
                        PetMenuScreen.gemItems = null;
                        for (int j = 0; GameState.inventory != null && j < GameState.inventory.length; j++) {
                            // A bag item counts as a gem when its category is 5 and its effect
                            // text is neither empty nor "-1". Each such item is copied into
                            // gemItems as an {id, count} row, so later changes to those rows leave
                            // the inventory untouched.
                            if (GameState.itemCategories[GameState.itemIndexOf(GameState.inventory[j][0])] == 5 && !GameState.itemEffects[GameState.itemIndexOf(GameState.inventory[j][0])].equals("") && !GameState.itemEffects[GameState.itemIndexOf(GameState.inventory[j][0])].equals("-1")) {
                                PetMenuScreen.gemItems = TextUtil.appendRow(PetMenuScreen.gemItems, new short[]{GameState.inventory[j][0], GameState.inventory[j][1]});
                                exist = true;
                            }
                        }
                        if (!exist) {
                            Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5b9d\u77f3", 8);
                            return;
                        }
                        // The gem picker opens at the top with no gem chosen (selectedGem 0) and
                        // tradeState 0.
                        PetMenuScreen.gemScroll = 0;
                        PetMenuScreen.gemCursor = 0;
                        PetMenuScreen.selectedGem = 0;
                        Game.instance.scene.petPanel.setMode((byte) 4, (byte) 3);
                        PetMenuScreen.tradeState = 0;
                        return;
                    }
                } else {
                    return;
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.setMode((byte) 4, (byte) 1);
                Game.instance.scene.petPanel.updateScrollers();
                return;
            } else if (keyCode == Canvas.UP) {
                if (PetMenuScreen.listCursor > 0) {
                    PetMenuScreen.listCursor--;
                    return;
                }
                return;
            } else if (keyCode == Canvas.DOWN && PetMenuScreen.listCursor < PetMenuScreen.equipOptions.length - 1) {
                PetMenuScreen.listCursor++;
                return;
            } else {
                return;
            }
        } else if (PetMenuScreen.skillMode == 3) {
            if (PetMenuScreen.tradeState == 0) {
                // FIRE takes one of the gem under the cursor from its row count. A gem that was
                // already chosen is given back first, either by raising its row count or by adding
                // a row at the end, so only one gem is held at a time.
                if (keyCode == Canvas.FIRE) {
                    if (PetMenuScreen.gemItems == null) {
                        return;
                    }
                    // len keeps the length before the change, so the cursor fix below can tell
                    // whether a row was removed.
                    int len = PetMenuScreen.gemItems.length;
                    // put the previously chosen gem back before taking the new one
                    if (PetMenuScreen.selectedGem > 0) {
                        // The previous gem id is captured before the list is changed. A new row is
                        // only ever appended at the end, so gemCursor still points at the same row.
                        short oldSel = PetMenuScreen.gemItems[PetMenuScreen.gemCursor][0];
                        boolean modified = false;
                        for (int k = 0; k < PetMenuScreen.gemItems.length; k++) {
                            if (PetMenuScreen.gemItems[k][0] == PetMenuScreen.selectedGem) {
                                PetMenuScreen.gemItems[k][1]++;
                                modified = true;
                                break;
                            }
                        }
                        if (!modified) {
                            short[][] gemListTemp = new short[PetMenuScreen.gemItems.length + 1][2];
                            System.arraycopy(PetMenuScreen.gemItems, 0, gemListTemp, 0, PetMenuScreen.gemItems.length);
                            gemListTemp[gemListTemp.length - 1][0] = (short) PetMenuScreen.selectedGem;
                            gemListTemp[gemListTemp.length - 1][1] = 1;
                            PetMenuScreen.gemItems = gemListTemp;
                        }
                        PetMenuScreen.selectedGem = oldSel;
                    } else {
                        PetMenuScreen.selectedGem = PetMenuScreen.gemItems[PetMenuScreen.gemCursor][0];
                    }
                    // A count that drops to 0 removes the row. For example, rows {7,1} and {9,2}
                    // with the cursor on row 0 and no gem chosen: gem 7 is chosen, its row goes,
                    // and {9,2} remains.
                    for (int m = 0; m < PetMenuScreen.gemItems.length; m++) {
                        if (PetMenuScreen.gemItems[m][0] == PetMenuScreen.selectedGem) {
                            PetMenuScreen.gemItems[m][1]--;
                            if (PetMenuScreen.gemItems[m][1] <= 0) {
                                PetMenuScreen.gemItems = TextUtil.removeRow(PetMenuScreen.gemItems, m);
                            }
                            break;
                        }
                    }
                    int newLen = 0;
                    if (PetMenuScreen.gemItems != null) {
                        newLen = PetMenuScreen.gemItems.length;
                    }
                    // The list shrank, so the scroll and cursor are pulled back to keep gemCursor
                    // inside the shorter list.
                    if (newLen < len && PetMenuScreen.gemItems != null) {
                        if (PetMenuScreen.gemScroll > 0) {
                            PetMenuScreen.gemScroll--;
                        }
                        if (PetMenuScreen.gemCursor > PetMenuScreen.gemItems.length - 1) {
                            PetMenuScreen.gemCursor--;
                            return;
                        }
                        return;
                    }
                    return;
                } else if (keyCode == KeyCodes.SOFT_LEFT) {
                    // The left soft key starts the timed setting only when a gem is chosen:
                    // trading becomes true and the current time is stored. With no gem chosen, a
                    // message is shown instead.
                    if (PetMenuScreen.selectedGem > 0) {
                        PetMenuScreen.trading = true;
                        PetMenuScreen.tradeStartTime = System.currentTimeMillis();
                        return;
                    }
                    Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u9009\u62e9\u6750\u6599", 8);
                    return;
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    // The right soft key drops the choice and the gem list and returns to the
                    // piece list.
                    PetMenuScreen.selectedGem = 0;
                    PetMenuScreen.gemItems = null;
                    Game.instance.scene.petPanel.setMode((byte) 4, (byte) 1);
                    Game.instance.scene.petPanel.updateScrollers();
                    return;
                } else if (keyCode == Canvas.UP) {
                    if (PetMenuScreen.gemItems == null) {
                        return;
                    }
                    // UP scrolls the gem window when the cursor sits on its first visible row,
                    // then moves the cursor if it is above 0.
                    if (PetMenuScreen.gemCursor == PetMenuScreen.gemScroll && PetMenuScreen.gemScroll > 0) {
                        PetMenuScreen.gemScroll--;
                    }
                    if (PetMenuScreen.gemCursor > 0) {
                        PetMenuScreen.gemCursor--;
                        return;
                    }
                    return;
                } else if (keyCode == Canvas.DOWN) {
                    if (PetMenuScreen.gemItems == null) {
                        return;
                    }
                    if (PetMenuScreen.gemCursor < PetMenuScreen.gemItems.length - 1) {
                        PetMenuScreen.gemCursor++;
                    }
                    // DOWN scrolls when the cursor passes the window. With gemRows 4 and gemScroll
                    // 0, moving to gemCursor 4 gives gemScroll 1.
                    if (PetMenuScreen.gemCursor == PetMenuScreen.gemScroll + PetMenuScreen.gemRows) {
                        PetMenuScreen.gemScroll++;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if (PetMenuScreen.tradeState == 1 && (keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT)) {
                // tradeState 1 ends on either soft key, which clears the choice and cursor and
                // returns to the piece list with tradeState back at 0.
                PetMenuScreen.selectedGem = 0;
                PetMenuScreen.gemCursor = 0;
                PetMenuScreen.gemScroll = 0;
                Game.instance.scene.petPanel.setMode((byte) 4, (byte) 1);
                PetMenuScreen.tradeState = 0;
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Moves stored piece n of slot type onto theChar after two checks. The first needs a job id of
     * 0 or theChar.job in the piece's comma list in Equipment.classes. The second needs
     * theChar.stats[0] at least the piece's level, unless ParamsHolder.forceTrain is set. On
     * success, any piece worn before goes to the end of the stored lists and stats are
     * recalculated. On failure, a message is shown and nothing moves.
     */
    private static void equipItem(Character theChar, int type, int n) {
        String[] jobNames = {"\u6218\u58eb", "\u5492\u672f\u5e08", "\u6cd5\u5e08"};
        Equipment equip = GameState.equipment[type][n];
        boolean profMatched = false;
        // Equipment tables load on first use. levels is checked the same way before it is read.
        if (Equipment.classes == null) {
            Equipment.init();
        }
        // a job id of 0 means any job may wear it
        short[] professions = TextUtil.parseShorts(Equipment.classes[GameState.equipIndexOf(equip.id)], ",");
        for (int i = 0; i < professions.length; i++) {
            if (professions[i] == 0 || professions[i] == theChar.job) {
                profMatched = true;
                break;
            }
        }
        if (!profMatched) {
            Game.instance.scene.petPanel.showMessage("\u89d2\u8272\u4e0d\u7b26", 8);
            return;
        }
        boolean levelOk = false;
        if (Equipment.levels == null) {
            Equipment.init();
        }
        short equipLevel = Equipment.levels[GameState.equipIndexOf(GameState.equipment[type][n].id)];
        if (ParamsHolder.forceTrain || theChar.stats[0] >= equipLevel) {
            levelOk = true;
        }
        if (levelOk) {
            // The old worn id and object are saved before being overwritten so they can be stored
            // again. An eid of 0 or less means the slot was empty.
            short eid = theChar.equippedIds[type];
            Equipment oldequip = theChar.equipment[type];
            theChar.equippedIds[type] = GameState.equipIds[type][n];
            theChar.equipment[type] = new Equipment();
            theChar.equipment[type] = GameState.equipment[type][n];
            // The stored piece is removed at n from both parallel arrays before the old piece is
            // appended, so the old piece lands at the end. For example, stored ids {3, 5} while
            // wearing 8, equipping n 0, leaves stored {5, 8} with 3 worn.
            GameState.equipIds[type] = TextUtil.removeAt(GameState.equipIds[type], n);
            GameState.equipment[type] = GameState.removeEquipAt(GameState.equipment[type], n);
            if (eid > 0) {
                GameState.equipIds[type] = TextUtil.appendShort(GameState.equipIds[type], eid);
                GameState.equipment[type] = GameState.appendEquip(GameState.equipment[type], oldequip);
            }
            GameState.recalcStats(theChar);
            return;
        }
        Game.instance.scene.petPanel.showMessage("\u7b49\u7ea7\u4e0d\u8db3!", 8);
    }

    /**
     * This scans the record store names for the summary store. When a save exists, it loads one
     * preview animation per character id.
     */
    private static void loadSaveSlots() {
        // cardIndex resets to the first slot before the store names are scanned.
        PetMenuScreen.cardIndex = 0;
        int i = 0;
        String[] temp = RecordStore.listRecordStores();
        while (temp != null && i < temp.length) {
            if (temp[i].equals(GameState.summaryStore)) {
                GameState.summaryLoaded = true;
                GameState.loadSummary();
            }
            i++;
        }
        if (GameState.summaryLoaded) {
            // One AnimPlayer is built per entry in slotHero, loaded from /av/chr plus the id plus
            // .av. For example, id 3 loads /av/chr3.av.
            PetMenuScreen.slotAnims = new AnimPlayer[GameState.slotHero.length];
            int j = 0;
            while (j < PetMenuScreen.slotAnims.length) {
                PetMenuScreen.slotAnims[j] = new AnimPlayer();
                PetMenuScreen.slotAnims[j].load(new StringBuffer().append("/av/chr").append(GameState.slotHero[j]).append(".av").toString());
                j++;
            }
        }
    }

    /**
     * enhanceStep 0 chooses a weapon from the stored pieces of slot 0, using the same grid paging
     * as the equipment list. Step 1 shows the chance and cost, step 2 pays and rolls, and step 3
     * shows the result.
     */
    private static void handleRefineKey(int keyCode) {
        if (Game.instance.scene.petPanel.enhanceStep == 0) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // Confirm needs a stored slot-0 piece at selectedItem. Otherwise a message is
                // shown and the step stays at 0.
                if (GameState.equipment[0] == null) {
                    Game.instance.showMessage("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 10);
                    return;
                } else if (PetMenuScreen.selectedItem >= GameState.equipment[0].length) {
                    Game.instance.showMessage("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 10);
                    return;
                } else {
                    Game.instance.scene.petPanel.enhanceStep = 1;
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.mode = 1;
                closeMenu();
                Game.instance.scene.hitTester.handle(5);
            }
            // This is a separate if chain, so direction keys are tested after the confirm and
            // leave tests in step 0.
            if (keyCode == Canvas.RIGHT) {
                if (PetMenuScreen.selectedItem < Config.maxItems - 1) {
                    PetMenuScreen.selectedItem++;
                }
                // This is the same list paging as the equipment list. Both share selectedItem and
                // scrollRow, and closeMenu resets them.
                if (PetMenuScreen.selectedItem - (PetMenuScreen.scrollRow * PetMenuScreen.bagCols) >= PetMenuScreen.bagCols * PetMenuScreen.bagRows) {
                    PetMenuScreen.scrollRow++;
                }
            } else if (keyCode == Canvas.LEFT) {
                if (PetMenuScreen.scrollRow > 0 && PetMenuScreen.selectedItem == PetMenuScreen.scrollRow * PetMenuScreen.bagCols) {
                    PetMenuScreen.scrollRow--;
                }
                if (PetMenuScreen.selectedItem > 0) {
                    PetMenuScreen.selectedItem--;
                }
            } else if (keyCode == Canvas.DOWN) {
                if (PetMenuScreen.selectedItem + PetMenuScreen.bagCols <= Config.maxItems - 1) {
                    PetMenuScreen.selectedItem += PetMenuScreen.bagCols;
                } else if (PetMenuScreen.selectedItem < Config.maxItems - 1) {
                    PetMenuScreen.selectedItem++;
                }
                if (PetMenuScreen.selectedItem - (PetMenuScreen.scrollRow * PetMenuScreen.bagCols) >= PetMenuScreen.bagCols * PetMenuScreen.bagRows) {
                    PetMenuScreen.scrollRow++;
                }
            } else if (keyCode == Canvas.UP) {
                if (PetMenuScreen.selectedItem - PetMenuScreen.bagCols >= 0) {
                    PetMenuScreen.selectedItem -= PetMenuScreen.bagCols;
                } else if (PetMenuScreen.selectedItem > 0) {
                    PetMenuScreen.selectedItem--;
                }
                if (PetMenuScreen.scrollRow > 0 && PetMenuScreen.selectedItem < PetMenuScreen.scrollRow * PetMenuScreen.bagCols) {
                    PetMenuScreen.scrollRow--;
                }
            }
        } else if (Game.instance.scene.petPanel.enhanceStep == 1) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // successRate starts at 90 and falls by 15 per refineLevel, with a floor of 10.
                // Level 2 gives 60, and level 6 gives 0, which becomes 10. The cost is one fifth
                // of the piece's Equipment price in integer math, so a price of 1249 costs 249.
                Game.instance.scene.petPanel.enhanceStep = 2;
                Log.print(new StringBuffer().append("\u9009\u4e2d\u7684\u88c5\u5907id\u4e3a ").append(GameState.equipment[0][PetMenuScreen.selectedItem].id).toString());
                Log.print(new StringBuffer().append("\u9009\u4e2d\u7684\u88c5\u5907\u5f3a\u5316\u6b21\u6570\u4e3a ").append(GameState.equipment[0][PetMenuScreen.selectedItem].refineLevel).toString());
                // success chance drops by 15 per refine level, never below 10
                Game.instance.scene.petPanel.successRate = (short) (90 - 15 * GameState.equipment[0][PetMenuScreen.selectedItem].refineLevel);
                if (Game.instance.scene.petPanel.successRate < 10) {
                    Game.instance.scene.petPanel.successRate = 10;
                }
                PetMenuScreen.enhanceCost = (short) (Equipment.prices[GameState.equipIndexOf(GameState.equipment[0][PetMenuScreen.selectedItem].id)] / 5);
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.enhanceStep = 0;
            }
        } else if (Game.instance.scene.petPanel.enhanceStep == 2) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // Too little gold returns to step 0 without charging.
                if (GameState.gold < PetMenuScreen.enhanceCost) {
                    Game.instance.showMessage("\u91d1\u94b1\u4e0d\u8db3", 10);
                    Game.instance.scene.petPanel.enhanceStep = 0;
                    return;
                }
                // bonusType is drawn before the gold is taken and the roll made, and it only
                // matters on success.
                int bonusType = DrawUtil.randomRange(0, 4);
                GameState.gold -= PetMenuScreen.enhanceCost;
                int r = DrawUtil.randomRange(0, 100);
                // Success when the roll is at or below successRate, so a higher successRate means
                // a higher chance.
                if (r <= Game.instance.scene.petPanel.successRate) {
                    // On success, attack grows by a tenth of itself in integer math. For example,
                    // 55 becomes 60, and an attack below 10 gains nothing.
                    GameState.equipment[0][PetMenuScreen.selectedItem].refineLevel++;
                    GameState.equipment[0][PetMenuScreen.selectedItem].attack += GameState.equipment[0][PetMenuScreen.selectedItem].attack / 10;
                    PetMenuScreen.refineText = new StringBuffer().append("\u7cbe\u70bc\u6210\u529f\uff0c\u653b\u51fb\u589e\u52a0").append(GameState.equipment[0][PetMenuScreen.selectedItem].attack / 10).toString();
                    // bonusType picks the extra stat. 0 gives hp and 1 gives magic, each drawn
                    // from randomRange(100, 300). 2 gives defense and 4 gives agility from
                    // randomRange(10, 20), and 3 gives crit from randomRange(1, 3). The gain is
                    // appended to refineText.
                    if (bonusType == 0) {
                        int gain = DrawUtil.randomRange(100, 300);
                        GameState.equipment[0][PetMenuScreen.selectedItem].hp += gain;
                        PetMenuScreen.refineText = new StringBuffer().append(PetMenuScreen.refineText).append(" \u751f\u547d\u589e\u52a0").append(gain).toString();
                    } else if (bonusType == 1) {
                        int gain = DrawUtil.randomRange(100, 300);
                        GameState.equipment[0][PetMenuScreen.selectedItem].magic += gain;
                        PetMenuScreen.refineText = new StringBuffer().append(PetMenuScreen.refineText).append(" \u9b54\u6cd5\u589e\u52a0").append(gain).toString();
                    } else if (bonusType == 2) {
                        int gain = DrawUtil.randomRange(10, 20);
                        GameState.equipment[0][PetMenuScreen.selectedItem].defense += gain;
                        PetMenuScreen.refineText = new StringBuffer().append(PetMenuScreen.refineText).append(" \u9632\u5fa1\u589e\u52a0").append(gain).toString();
                    } else if (bonusType == 3) {
                        int gain = DrawUtil.randomRange(1, 3);
                        GameState.equipment[0][PetMenuScreen.selectedItem].crit += gain;
                        PetMenuScreen.refineText = new StringBuffer().append(PetMenuScreen.refineText).append(" \u66b4\u51fb\u7387\u589e\u52a0").append(gain).toString();
                    } else if (bonusType == 4) {
                        int gain = DrawUtil.randomRange(10, 20);
                        GameState.equipment[0][PetMenuScreen.selectedItem].agility += gain;
                        PetMenuScreen.refineText = new StringBuffer().append(PetMenuScreen.refineText).append(" \u654f\u6377\u589e\u52a0").append(gain).toString();
                    }
                    Game.instance.scene.petPanel.enhanceStep = 3;
                    return;
                }
                // a failed refine resets the weapon
                Game.instance.showMessage("\u7cbe\u70bc\u5931\u8d25,\u653b\u51fb\u529b\u53d8\u4e3a20", 20);
                // A failed roll resets the piece: refineLevel 0, attack 20, and defense, hp, crit,
                // agility and magic 0. successRate goes back to 90 and the flow returns to step 0.
                // The gold has already been taken.
                GameState.equipment[0][PetMenuScreen.selectedItem].refineLevel = 0;
                GameState.equipment[0][PetMenuScreen.selectedItem].attack = 20;
                GameState.equipment[0][PetMenuScreen.selectedItem].defense = 0;
                GameState.equipment[0][PetMenuScreen.selectedItem].hp = 0;
                GameState.equipment[0][PetMenuScreen.selectedItem].crit = 0;
                GameState.equipment[0][PetMenuScreen.selectedItem].agility = 0;
                GameState.equipment[0][PetMenuScreen.selectedItem].magic = 0;
                Game.instance.scene.petPanel.successRate = 90;
                Game.instance.scene.petPanel.enhanceStep = 0;
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                // The right soft key at step 2 goes back to step 1 without charging.
                Game.instance.scene.petPanel.enhanceStep = 1;
            }
        } else if (Game.instance.scene.petPanel.enhanceStep == 3) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT) {
                // Step 3 returns to the weapon choice on confirm or either soft key.
                Game.instance.scene.petPanel.enhanceStep = 0;
            }
        }
    }

    /**
     * settingsMode 0 is the system menu, where the label at mainMenuIndex, matched by string,
     * decides the action. Mode 1 picks a slot to save and 2 a slot to load, and 5 confirms either.
     * Mode 4 leaves for the cover screen, and 3 sets the music volume. Mode 6 returns to 0 on
     * confirm and to the menu screen on the right soft key.
     */
    private static void handleSystemKey(int keyCode) {
        if (PetMenuScreen.settingsMode == 6) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.setMode((byte) 8, (byte) 0);
            } else if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                PetMenuScreen.settingsMode = 0;
            }
        } else if (PetMenuScreen.settingsMode == 0) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.setMode((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.updateScrollers();
                return;
            } else if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                int sysINdex = Game.instance.scene.petPanel.mainMenuIndex;
                // This label clears the panel's caches and releases its images, except on a fixed
                // list of device models. It then drops the panel and hero, clears cached images
                // and loads /bin/smsmenu.bin through ResourceLoader.
                if (PetMenuScreen.menuLabels[sysINdex].equals("\u8d85\u503c\u670d\u52a1")) {
                    Game.instance.scene.petPanel.clearCaches();
                    if (!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62") && !Device.model.equals("W958C") && Game.instance.scene.petPanel != null) {
                        Game.instance.scene.petPanel.releaseImages();
                    }
                    Game.instance.scene.petPanel = null;
                    PetMenuScreen.hero = null;
                    DrawUtil.clearCachedImages();
                    ResourceLoader.loadConfig("/bin/smsmenu.bin");
                } else if (PetMenuScreen.menuLabels[sysINdex].equals("\u50a8\u5b58\u8fdb\u5ea6")) {
                    // The save and load labels open the slot list, then read any save summary
                    // through loadSaveSlots.
                    Game.instance.scene.petPanel.setMode((byte) 8, (byte) 1);
                    loadSaveSlots();
                } else if (PetMenuScreen.menuLabels[sysINdex].equals("\u8bfb\u53d6\u8fdb\u5ea6")) {
                    Game.instance.scene.petPanel.setMode((byte) 8, (byte) 2);
                    loadSaveSlots();
                } else if (PetMenuScreen.menuLabels[sysINdex].startsWith("\u97f3\u4e50")) {
                    // each press raises the volume by 30 and wraps to 0
                    GameState.musicLevel++;
                    GameState.musicVolume += 30;
                    if (GameState.musicLevel > GameState.musicLabels.length - 1) {
                        GameState.musicLevel = 0;
                        GameState.musicVolume = 0;
                    }
                    if (GameState.musicVolume > 90) {
                        GameState.musicVolume = 0;
                    }
                    PetMenuScreen.menuLabels[sysINdex] = GameState.musicLabels[GameState.musicLevel];
                    // The new volume is applied to the playing music when one exists.
                    if (Main.music != null) {
                        Main.music.setVolume(GameState.musicVolume);
                    }
                    Log.print(new StringBuffer().append("\u6e38\u620f\u97f3\u4e50\u5927\u5c0f\u4e3a ").append(GameState.musicVolume).toString());
                    Log.print(new StringBuffer().append("\u6e38\u620f\u97f3\u4e50\u663e\u793a\u4e3a ").append(GameState.musicLevel).toString());
                } else if (PetMenuScreen.menuLabels[sysINdex].equals("\u8fd4\u56de\u6807\u9898")) {
                    PetMenuScreen.settingsMode = 4;
                } else {
                    // The label tested here refreshes the scrollers and switches to mode 6. Any
                    // other label does nothing.
                    if (PetMenuScreen.menuLabels[sysINdex].equals("QQ\u79ef\u5206\u4e0a\u4f20")) {
                        Game.instance.scene.petPanel.updateScrollers();
                        PetMenuScreen.settingsMode = 6;
                    }
                    return;
                }
            } else if (keyCode == Canvas.UP) {
                // mainMenuIndex wraps over menuLabels.length in both directions.
                Game.instance.scene.petPanel.mainMenuIndex--;
                Game.instance.scene.petPanel.mainMenuIndex = (Game.instance.scene.petPanel.mainMenuIndex + PetMenuScreen.menuLabels.length) % PetMenuScreen.menuLabels.length;
                return;
            } else if (keyCode == Canvas.DOWN) {
                Game.instance.scene.petPanel.mainMenuIndex++;
                Game.instance.scene.petPanel.mainMenuIndex = Game.instance.scene.petPanel.mainMenuIndex % PetMenuScreen.menuLabels.length;
                return;
            } else {
                return;
            }
        } else if (PetMenuScreen.settingsMode == 1) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // saving is not allowed on map 64
                if (GameState.mapId == 64) {
                    Game.instance.scene.petPanel.showMessage("\u5f53\u524d\u573a\u666f\u4e0d\u80fd\u5b58\u6863", 10);
                    return;
                } else if (GameState.slotUsed[PetMenuScreen.cardIndex] == 1) {
                    // An occupied slot asks for confirmation in mode 5 with slotMode 1. An empty
                    // slot is saved at once and reloaded with loadSlot, and the preview animations
                    // are rebuilt while staying in mode 1.
                    PetMenuScreen.slotMode = 1;
                    PetMenuScreen.messageText = "\u786e\u5b9a\u8986\u76d6\u5f53\u524d\u5b58\u6863\uff1f";
                    PetMenuScreen.settingsMode = 5;
                    return;
                } else {
                    GameState.summaryLoaded = true;
                    GameState.saveSlot(PetMenuScreen.cardIndex);
                    GameState.loadSlot(PetMenuScreen.cardIndex);
                    if (GameState.summaryLoaded) {
                        PetMenuScreen.slotAnims = new AnimPlayer[GameState.slotHero.length];
                        for (int i = 0; i < PetMenuScreen.slotAnims.length; i++) {
                            PetMenuScreen.slotAnims[i] = new AnimPlayer();
                            PetMenuScreen.slotAnims[i].load(new StringBuffer().append("/av/chr").append(GameState.slotHero[i]).append(".av").toString());
                        }
                    }
                    PetMenuScreen.settingsMode = 1;
                    return;
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.setMode((byte) 8, (byte) 0);
                return;
            } else if (keyCode == Canvas.DOWN) {
                // cardIndex moves within 0..Device.slotCount - 1 without wrapping.
                if (PetMenuScreen.cardIndex < Device.slotCount - 1) {
                    PetMenuScreen.cardIndex++;
                    return;
                }
                return;
            } else if (keyCode == Canvas.UP && PetMenuScreen.cardIndex > 0) {
                PetMenuScreen.cardIndex--;
                return;
            } else {
                return;
            }
        } else if (PetMenuScreen.settingsMode == 2) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // Loading needs a used slot, and an empty one ignores the key. A used slot moves
                // to mode 5 with slotMode 2.
                if (GameState.slotUsed[PetMenuScreen.cardIndex] == 1) {
                    PetMenuScreen.slotMode = 2;
                    PetMenuScreen.settingsMode = 5;
                    PetMenuScreen.messageText = "\u786e\u5b9a\u8bfb\u53d6\u5f53\u524d\u5b58\u6863\uff1f";
                    return;
                }
                return;
            } else if (keyCode != KeyCodes.SOFT_RIGHT) {
                if (keyCode == Canvas.DOWN) {
                    if (PetMenuScreen.cardIndex < Device.slotCount - 1) {
                        PetMenuScreen.cardIndex++;
                        return;
                    }
                    return;
                } else if (keyCode == Canvas.UP && PetMenuScreen.cardIndex > 0) {
                    PetMenuScreen.cardIndex--;
                    return;
                } else {
                    return;
                }
            } else {
                Game.instance.scene.petPanel.setMode((byte) 8, (byte) 0);
                return;
            }
        } else if (PetMenuScreen.settingsMode == 4) {
            if (keyCode != Canvas.FIRE && keyCode != KeyCodes.SOFT_LEFT) {
                if (keyCode == KeyCodes.SOFT_RIGHT) {
                    Game.instance.scene.petPanel.setMode((byte) 8, (byte) 0);
                    return;
                } else {
                    return;
                }
            }
            // Leaving for the cover sets scene mode 0, drops the panel and pauses 300 ms. It then
            // stops scene music, shows the cover, resets GameState, and plays menu music at the
            // current volume when music is on.
            Game.instance.scene.mode = 0;
            Game.instance.scene.petPanel = null;
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (Game.instance.scene != null) {
                GameScene.stopMusic();
            }
            Main.self.showCover();
            GameState.reset();
            if (Device.musicOn) {
                Main.self.playMusic(Config.menuMusic, -1, GameState.musicVolume);
            }
        } else if (PetMenuScreen.settingsMode == 3) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.setMode((byte) 8, (byte) 0);
            }
            // RIGHT turns music on and raises the volume by 30 up to 90, starting menu music if
            // none is playing. LEFT lowers it by 30 down to 0. The right soft key returns to the
            // system menu screen.
            if (keyCode == Canvas.RIGHT) {
                if (!Device.musicOn) {
                    Device.musicOn = true;
                }
                if (GameState.musicVolume < 90) {
                    GameState.musicVolume += 30;
                }
                if (GameState.musicVolume >= 90) {
                    GameState.musicVolume = 90;
                }
                if (Main.music != null) {
                    Main.music.setVolume(GameState.musicVolume);
                } else {
                    Main.self.playMusic(Config.menuMusic, -1, GameState.musicVolume);
                }
            }
            if (keyCode == Canvas.LEFT) {
                if (GameState.musicVolume > 0) {
                    GameState.musicVolume -= 30;
                }
                if (GameState.musicVolume <= 0) {
                    GameState.musicVolume = 0;
                }
                if (Main.music != null) {
                    Main.music.setVolume(GameState.musicVolume);
                }
            }
        } else if (PetMenuScreen.settingsMode == 5) {
            if (keyCode == Canvas.FIRE || keyCode == KeyCodes.SOFT_LEFT) {
                // A slotMode of 2 means load. Any other value means save.
                if (PetMenuScreen.slotMode != 2) {
                    // Saving writes the slot, returns to the slot list in mode 1 and shows a
                    // message.
                    saveGame();
                    PetMenuScreen.slotMode = 0;
                    PetMenuScreen.settingsMode = 1;
                    Game.instance.scene.petPanel.showMessage("\u4fdd\u5b58\u6210\u529f", 8);
                    return;
                }
                // Loading resets to mode 0, closes the menu, drops the panel and last map name,
                // and resets GameState. It then loads the slot named by one of three fixed names
                // indexed by cardIndex, so only cardIndex 0..2 has a name.
                PetMenuScreen.slotMode = 0;
                PetMenuScreen.settingsMode = 0;
                if (GameState.slotUsed[PetMenuScreen.cardIndex] == 1) {
                    String[] slotNames = {"\u8fdb\u5ea6\u4e00", "\u8fdb\u5ea6\u4e8c", "\u8fdb\u5ea6\u4e09"};
                    Game.instance.scene.mode = 0;
                    closeMenu();
                    Game.instance.scene.petPanel = null;
                    Game.instance.scene.lastMapName = null;
                    GameState.reset();
                    Game.instance.scene.loadGame(slotNames[PetMenuScreen.cardIndex]);
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                // Back restores settingsMode from slotMode, so cancelling returns to the save list
                // (1) or load list (2) it came from.
                PetMenuScreen.settingsMode = PetMenuScreen.slotMode;
                PetMenuScreen.slotMode = 0;
            }
        }
    }

    /**
     * Writes the slot at cardIndex, reloads it and rebuilds one preview animation per slotHero
     * entry. Every path returns true.
     */
    private static boolean saveGame() {
        GameState.summaryLoaded = true;
        GameState.saveSlot(PetMenuScreen.cardIndex);
        GameState.loadSlot(PetMenuScreen.cardIndex);
        if (GameState.summaryLoaded) {
            int i = 0;
            PetMenuScreen.slotAnims = new AnimPlayer[GameState.slotHero.length];
            while (i < PetMenuScreen.slotAnims.length) {
                PetMenuScreen.slotAnims[i] = new AnimPlayer();
                PetMenuScreen.slotAnims[i].load(new StringBuffer().append("/av/chr").append(GameState.slotHero[i]).append(".av").toString());
                i++;
            }
        }
        return true;
    }

    /**
     * Tears down the menu. The panel must be set on entry, since clearCaches is called on it
     * first. Images are released except on a fixed list of device models, petPanel and
     * PetMenuScreen.hero become null, and DrawUtil's cached images are cleared. It resets the view
     * when Device.resetOnExit is set, pauses 30 ms, resets the shared selectedItem and scrollRow,
     * and sets scene mode 1. It always returns true.
     */
    public static boolean closeMenu() {
        Game.instance.scene.petPanel.clearCaches();
        if (!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62") && !Device.model.equals("W958C") && Game.instance.scene.petPanel != null) {
            Game.instance.scene.petPanel.releaseImages();
        }
        Game.instance.scene.petPanel = null;
        PetMenuScreen.hero = null;
        DrawUtil.clearCachedImages();
        if (Device.resetOnExit) {
            Game.instance.scene.resetView();
        }
        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PetMenuScreen.selectedItem = 0;
        PetMenuScreen.scrollRow = 0;
        Game.instance.scene.mode = 1;
        return true;
    }

    /**
     * True only when (vx, vy) lies strictly inside the rectangle at (rx, ry) of size rw by rh, so
     * points on any edge count as outside. With rx 10 and rw 20, vx 10 and vx 30 fail while vx 29
     * passes.
     */
    public static boolean isPointInRect(int vx, int vy, int rx, int ry, int rw, int rh) {
        if (rx >= vx || vx >= rx + rw || ry >= vy || vy >= ry + rh) {
            return false;
        }
        return true;
    }
}
