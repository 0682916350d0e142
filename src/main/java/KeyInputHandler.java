import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class KeyInputHandler {
    public static void handleKey(int keyCode) {
        // Only state 2 is handled. A missing panel sends the scene back to mode 1.
        if (Game.instance.scene.state == 2) {
            if (Game.instance.scene.petPanel == null) {
                Game.instance.scene.mode = 1;
                return;
            }
            // Input is prepared before any screen mode handles the key.
            DrawUtil.prepareInput();
            if (PetMenuScreen.screenMode == 0) {
                if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                    // Pages are 1-based, so petIndex 0..7 becomes page 1..8.
                    byte gridIndex = (byte) (Game.instance.scene.petPanel.petIndex + 1);
                    // Pages 1, 3 and 4 are checked in the else branch, page 2 needs pets, and page
                    // 6 needs a quest. Any other page opens directly.
                    if (gridIndex != 1 && gridIndex != 3 && gridIndex != 4) {
                        if (gridIndex != 2) {
                            if (gridIndex == 6 && GameState.questItem == null) {
                                Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u4efb\u52a1", 10);
                                PetMenuScreen.screenMode = 0;
                                return;
                            }
                        } else if (PetMenuScreen.pets == null || Game.instance.scene.petPanel.bagPets.size() <= 0) {
                            Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5e7b\u517d", 10);
                            PetMenuScreen.screenMode = 0;
                            return;
                        }
                    } else if (gridIndex == 3 && PetMenuScreen.gameData.learnedSkills == null) {
                        Game.instance.showMessage("\u6ca1\u6709\u5b66\u4f1a\u6280\u80fd", 8);
                        PetMenuScreen.screenMode = 0;
                        return;
                    } else if (PetMenuScreen.gameData.avatarFile.endsWith(".av")) {
                        PetMenuScreen.petAnim = new AnimPlayer();
                        // The rebuilt name keeps the part before the first dot. For example,
                        // "chr1.av" stays "chr1.av".
                        int dotIndex = PetMenuScreen.gameData.avatarFile.indexOf(".");
                        String animFile = new StringBuffer().append(PetMenuScreen.gameData.avatarFile.substring(0, dotIndex)).append(".av").toString();
                        PetMenuScreen.petAnim.load(animFile);
                    }
                    Game.instance.scene.petPanel.showPage(gridIndex, (byte) 0);
                    return;
                }
                if (keyCode == KeyCodes.SOFT_RIGHT) {
                    returnToTitle();
                } else if (keyCode == 6) {
                    Game.instance.scene.petPanel.petIndex = (byte) (Game.instance.scene.petPanel.petIndex + 1);
                    // petIndex wraps within 0..7. For example, 7 + 1 becomes 0.
                    Game.instance.scene.petPanel.petIndex = (byte) (Game.instance.scene.petPanel.petIndex % 8);
                } else if (keyCode == 1) {
                    Game.instance.scene.petPanel.petIndex = (byte) (Game.instance.scene.petPanel.petIndex - 1);
                    // Adding 8 keeps the remainder positive. For example, 0 - 1 = -1, then (-1 +
                    // 8) % 8 = 7.
                    Game.instance.scene.petPanel.petIndex = (byte) ((Game.instance.scene.petPanel.petIndex + 8) % 8);
                }
            } else if (PetMenuScreen.screenMode == 1) {
                if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE || keyCode == KeyCodes.SOFT_RIGHT) {
                    // When the skills page was opened from outside the menu, leaving it exits to
                    // the scene.
                    if (Game.instance.scene.petPanel.exitAfterSkills) {
                        Game.instance.scene.petPanel.exitAfterSkills = false;
                        returnToTitle();
                        Game.instance.scene.hitTester.activate(5);
                    } else {
                        Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                        Game.instance.scene.petPanel.refresh();
                    }
                }
            } else if (PetMenuScreen.screenMode == 2) {
                int labelIndex = keyCode;
                if (PetMenuScreen.pets == null) {
                    Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                    Game.instance.scene.petPanel.refresh();
                } else if (PetMenuScreen.subMode == 0) {
                    if (labelIndex == 8 || labelIndex == KeyCodes.SOFT_MIDDLE) {
                        if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].evolve != null) {
                            if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].fighting) {
                                // With evolve data, a pet gets seven entries; without it, six.
                                // Entry 2 is the fight/rest toggle, and its kind is written to
                                // whichever kinds array matches the list length.
                                PetMenuScreen.menuItems = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u4f11\u606f", "\u629b\u5f03", "\u6539\u540d", "\u8f6c\u751f", "\u63d0\u70bc"};
                                PetMenuScreen.menuKinds[2] = 3;
                            } else {
                                PetMenuScreen.menuItems = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u51fa\u6218", "\u629b\u5f03", "\u6539\u540d", "\u8f6c\u751f", "\u63d0\u70bc"};
                                PetMenuScreen.menuKinds[2] = 2;
                            }
                        } else if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].fighting) {
                            PetMenuScreen.menuItems = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u4f11\u606f", "\u629b\u5f03", "\u6539\u540d", "\u63d0\u70bc"};
                            PetMenuScreen.menuKinds2[2] = 3;
                        } else {
                            PetMenuScreen.menuItems = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u51fa\u6218", "\u629b\u5f03", "\u6539\u540d", "\u63d0\u70bc"};
                            PetMenuScreen.menuKinds2[2] = 2;
                        }
                        PetMenuScreen.cursor = 0;
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 1);
                        return;
                    } else if (labelIndex == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                        Game.instance.scene.petPanel.refresh();
                        return;
                    } else if (labelIndex == 1) {
                        Game.instance.scene.petPanel.bagPets.moveUp();
                        return;
                    } else if (labelIndex == 6) {
                        Game.instance.scene.petPanel.bagPets.moveDown();
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 1) {
                    if (labelIndex == 8 || labelIndex == KeyCodes.SOFT_MIDDLE) {
                        // Actions are chosen by comparing label text, so these strings must match
                        // the entries built into menuItems exactly.
                        if (PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u51fa\u6218")) {
                            // at most two pets may fight at once
                            if (DrawUtil.countActiveItems() < 2) {
                                PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].fighting = true;
                                Game.instance.scene.petPanel.showPage((byte) 2, (byte) 0);
                                return;
                            }
                            PetMenuScreen.message = "\u53c2\u6218\u5e7b\u517d\u6570\u76ee\u5df2\u6ee1\uff01\u64cd\u4f5c\u5931\u8d25\uff01";
                            Game.instance.scene.petPanel.showMessage("\u53c2\u6218\u5e7b\u517d\u6570\u76ee\u5df2\u6ee1\uff01\u64cd\u4f5c\u5931\u8d25\uff01", 8);
                            return;
                        } else if (PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u5c5e\u6027")) {
                            Game.instance.scene.petPanel.previewAnim = new AnimPlayer();
                            Game.instance.scene.petPanel.previewAnim = DrawUtil.loadPetAnim(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].petId, false);
                            Game.instance.scene.petPanel.showPage((byte) 2, (byte) 2);
                            return;
                        } else if (PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u4f11\u606f")) {
                            PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].fighting = false;
                            Game.instance.scene.petPanel.showPage((byte) 2, (byte) 0);
                            return;
                        } else if (PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u6280\u80fd")) {
                            if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].learned == null) {
                                Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5b66\u4f1a\u6280\u80fd", 8);
                                return;
                            }
                            Game.instance.scene.petPanel.previewAnim = new AnimPlayer();
                            Game.instance.scene.petPanel.previewAnim = DrawUtil.loadPetAnim(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].petId, false);
                            Game.instance.scene.petPanel.showPage((byte) 2, (byte) 5);
                            SkillData.loadTables();
                            SkillData.loadImages();
                            return;
                        } else if (PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u629b\u5f03")) {
                            PetMenuScreen.subMode = 3;
                            return;
                        } else if (PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u6539\u540d")) {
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
                        } else if (!PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u8f6c\u751f")) {
                            if (PetMenuScreen.menuItems[PetMenuScreen.cursor].equals("\u63d0\u70bc")) {
                                PetMenuScreen.subMode = 8;
                                return;
                            }
                            return;
                        } else if (PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].stats[0] < PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].evolve[1] || PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].evolved || GameState.countOf(7) < PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].evolve[2]) {
                            Game.instance.scene.petPanel.showMessage("\u8f6c\u751f\u6761\u4ef6\u4e0d\u7b26", 8);
                            return;
                        } else {
                            PetMenuScreen.bagItems = null;
                            // The required count of item 7 is taken before the evolve animation
                            // page is shown.
                            GameState.takeItems(7, PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].evolve[2]);
                            PetMenuScreen.refreshSkillData();
                            PetMenuScreen.subMode = 7;
                            PetMenuScreen.pendingState = 0;
                            // The true argument loads the evolved form's animation.
                            Game.instance.scene.petPanel.previewAnim = DrawUtil.loadPetAnim(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].petId, true);
                            Game.instance.scene.petPanel.showPage((byte) 2, (byte) 7);
                            return;
                        }
                    } else if (labelIndex == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 0);
                        return;
                    } else if (labelIndex == 1) {
                        if (PetMenuScreen.cursor > 0) {
                            PetMenuScreen.cursor--;
                            return;
                        }
                        return;
                    } else if (labelIndex == 6 && PetMenuScreen.cursor < PetMenuScreen.menuItems.length - 1) {
                        PetMenuScreen.cursor++;
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 7) {
                    if (labelIndex == KeyCodes.SOFT_RIGHT || labelIndex == KeyCodes.SOFT_MIDDLE) {
                        Game.instance.scene.petPanel.animFrame = 0;
                        Game.instance.scene.petPanel.animTick = 0;
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 0);
                        return;
                    }
                    return;
                } else if (PetMenuScreen.subMode == 2) {
                    if (labelIndex == KeyCodes.SOFT_MIDDLE || labelIndex == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 1);
                        return;
                    }
                    return;
                } else if (PetMenuScreen.subMode == 3) {
                    if (labelIndex == 8 || labelIndex == KeyCodes.SOFT_MIDDLE) {
                        // The pet's item is removed and then the pet list is rebuilt. If no pets
                        // remain, the screen falls back to the main grid.
                        GameState.removeItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        GameState.dropItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        PetMenuScreen.pets = null;
                        PetMenuScreen.pets = DrawUtil.getSceneItems();
                        if (PetMenuScreen.pets != null && Game.instance.scene.petPanel.bagPets.size() > 0) {
                            System.out.println("\u629b\u5f03");
                            Game.instance.scene.petPanel.showMessage("\u629b\u5f03\u64cd\u4f5c\u6210\u529f\uff01", 10);
                            Game.instance.scene.petPanel.showPage((byte) 2, (byte) 0);
                            return;
                        }
                        Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5e7b\u517d", 10);
                        PetMenuScreen.screenMode = 0;
                        return;
                    } else if (labelIndex == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 1);
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 8) {
                    if (labelIndex == 8 || labelIndex == KeyCodes.SOFT_MIDDLE) {
                        // Rows of petData are indexed by petId - 1, so pet ids start at 1. A value
                        // of "-1" in column 18 keeps the existing dropItems.
                        if (!PetMenuScreen.petData[PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].petId - 1][18].equals("-1")) {
                            PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].dropItems = TextUtil.split(PetMenuScreen.petData[PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].petId - 1][18], ",");
                        }
                        // Only the first drop entry is granted.
                        byte itemId = PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].dropItems[0];
                        // The reward item is added before the pet is removed. itemId is kept in a
                        // local because the pets array is replaced below.
                        GameState.addItem(itemId, 1);
                        GameState.removeItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        GameState.dropItem(PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].itemId);
                        PetMenuScreen.bagItems = null;
                        Game.instance.scene.petPanel.resetPetView();
                        PetMenuScreen.pets = null;
                        PetMenuScreen.pets = DrawUtil.getSceneItems();
                        // If no pets are left, the main grid is shown instead of the now empty pet
                        // list.
                        if (PetMenuScreen.pets == null) {
                            Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u83b7\u5f97\u7269\u54c1").append(GameState.itemNames[GameState.itemIndex(itemId)]).toString(), 10);
                            PetMenuScreen.screenMode = 0;
                            Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                            Game.instance.scene.petPanel.reloadPets();
                            return;
                        }
                        Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u83b7\u5f97\u7269\u54c1").append(GameState.itemNames[GameState.itemIndex(itemId)]).toString(), 10);
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 0);
                        Game.instance.scene.petPanel.reloadPets();
                        Game.instance.scene.petPanel.bagPets.previewImage = Game.instance.scene.petPanel.cursorIcon;
                        return;
                    } else if (labelIndex == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 1);
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subMode == 4) {
                    if (labelIndex == KeyCodes.SOFT_MIDDLE || labelIndex == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 0);
                        return;
                    }
                    return;
                } else if (PetMenuScreen.subMode == 5) {
                    if (labelIndex == KeyCodes.SOFT_MIDDLE || labelIndex == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 2, (byte) 1);
                        if (Game.instance.scene.petPanel.bagPets != null) {
                            Game.instance.scene.petPanel.bagPets.previewImage = Game.instance.scene.petPanel.cursorIcon;
                            return;
                        }
                        return;
                    } else if (labelIndex == 1) {
                        Game.instance.scene.petPanel.scroller.prev();
                        return;
                    } else if (labelIndex == 6) {
                        Game.instance.scene.petPanel.scroller.next();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (PetMenuScreen.screenMode == 13) {
                int labelIndex2 = keyCode;
                switch (PetMenuScreen.learnState) {
                    case 0:
                        if (labelIndex2 != 8 && labelIndex2 != KeyCodes.SOFT_MIDDLE) {
                            if (labelIndex2 == KeyCodes.SOFT_RIGHT) {
                                returnToTitle();
                                Game.instance.scene.hitTester.activate(5);
                                return;
                            } else if (labelIndex2 == 1) {
                                PetMenuScreen.skillList.prev();
                                return;
                            } else if (labelIndex2 == 6) {
                                PetMenuScreen.skillList.next();
                                return;
                            } else {
                                return;
                            }
                        } else if (!canLearnSkill()) {
                            Game.instance.scene.petPanel.showMessage("\u672c\u804c\u4e1a\u4e0d\u80fd\u5b66\u4e60\u6b64\u6280\u80fd", 12);
                            return;
                        } else if (PetMenuScreen.skillKind == 4 && (PetMenuScreen.pets == null || Game.instance.scene.petPanel.bagPets.size() <= 0)) {
                            Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5e7b\u517d", 10);
                            return;
                        } else {
                            PetMenuScreen.learnState = 1;
                            PetMenuScreen.skillTop = 0;
                            Game.instance.scene.petPanel.preparePetSelect();
                            return;
                        }
                    case 1:
                        if (labelIndex2 == 8 || labelIndex2 == KeyCodes.SOFT_MIDDLE) {
                            // Checks run in this order: already learned, level or pet requirement,
                            // then gold. Only when all pass does the next key learn the skill.
                            if (hasSkillItem(PetMenuScreen.skillKind, PetMenuScreen.skillCursor, PetMenuScreen.skillList.selectedIndex())) {
                                Game.instance.scene.petPanel.showMessage("\u6280\u80fd\u5df2\u5b66", 10);
                                return;
                            } else if (!meetsSkillRequirement(PetMenuScreen.skillKind, PetMenuScreen.skillCursor)) {
                                if (PetMenuScreen.skillKind != 4) {
                                    Game.instance.scene.petPanel.showMessage(" \u7b49\u7ea7\u4e0d\u7b26\u5408\u8981\u6c42", 10);
                                    return;
                                }
                                Game.instance.scene.petPanel.showMessage("\u5e7b\u517d\u4e0d\u7b26\u5408\u5b66\u4e60\u8981\u6c42\u6216\u6280\u80fd\u6570\u5df2\u8fbe\u4e0a\u96505\u4e2a", 10);
                                return;
                            } else if (GameState.gold < SkillData.prices[GameState.skillIndex(PetMenuScreen.skillList.itemAt(PetMenuScreen.skillList.selectedIndex()))]) {
                                Game.instance.scene.petPanel.showMessage("\u91d1\u5e01\u4e0d\u8db3,\u65e0\u6cd5\u5b66\u4e60\u6280\u80fd", 10);
                                return;
                            } else {
                                PetMenuScreen.learnState = 2;
                                return;
                            }
                        } else if (labelIndex2 == KeyCodes.SOFT_RIGHT) {
                            PetMenuScreen.learnState = 0;
                            PetMenuScreen.skillCursor = 0;
                            return;
                        } else if (labelIndex2 == 1 && PetMenuScreen.skillKind == 4) {
                            // skillTop is the first visible row. Pressing up while the cursor sits
                            // on that row scrolls before the cursor moves.
                            if (PetMenuScreen.skillTop > 0 && PetMenuScreen.skillTop == PetMenuScreen.skillCursor) {
                                PetMenuScreen.skillTop--;
                            }
                            if (PetMenuScreen.skillCursor > 0) {
                                PetMenuScreen.skillCursor--;
                                return;
                            }
                            return;
                        } else if (labelIndex2 == 6 && PetMenuScreen.skillKind == 4) {
                            // This branch is only reached for skillKind 4, so itemCount always
                            // becomes shopItems.length.
                            int itemCount = 1;
                            if (PetMenuScreen.skillKind == 4) {
                                itemCount = PetMenuScreen.shopItems.length;
                            }
                            if (PetMenuScreen.skillCursor < itemCount - 1) {
                                PetMenuScreen.skillCursor++;
                            }
                            // The list scrolls when the cursor reaches one past the visible
                            // window.
                            if (PetMenuScreen.skillTop + PetMenuScreen.visibleSkills == PetMenuScreen.skillCursor) {
                                PetMenuScreen.skillTop++;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case 2:
                        if (labelIndex2 == 8 || labelIndex2 == KeyCodes.SOFT_MIDDLE) {
                            if (PetMenuScreen.skillKind != 4) {
                                // For kinds other than 4, the player learns the skill. For kind 4,
                                // the pet at skillCursor learns it.
                                GameState.addSkill(GameState.players[0], SkillData.ids[GameState.skillIndex(PetMenuScreen.skillList.itemAt(PetMenuScreen.skillList.selectedIndex()))], 1);
                            } else {
                                GameState.addSkill(PetMenuScreen.pets[PetMenuScreen.skillCursor], SkillData.ids[GameState.skillIndex(PetMenuScreen.skillList.itemAt(PetMenuScreen.skillList.selectedIndex()))], 1);
                            }
                            // The price is read from the same selected list entry that was checked
                            // against gold in state 1.
                            GameState.gold -= SkillData.prices[GameState.skillIndex(PetMenuScreen.skillList.itemAt(PetMenuScreen.skillList.selectedIndex()))];
                            Game.instance.scene.petPanel.showMessage("\u5b66\u4e60\u6210\u529f", 10);
                            PetMenuScreen.skillCursor = 0;
                            PetMenuScreen.learnState = 1;
                            PetMenuScreen.skillTop = 0;
                            return;
                        } else if (labelIndex2 == KeyCodes.SOFT_RIGHT) {
                            PetMenuScreen.skillCursor = 0;
                            PetMenuScreen.skillTop = 0;
                            PetMenuScreen.learnState = 1;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            } else if (PetMenuScreen.screenMode == 8) {
                handleSystemKey(keyCode);
            } else if (PetMenuScreen.screenMode == 4) {
                handleEquipKey(keyCode);
            } else if (PetMenuScreen.screenMode == 5) {
                int labelIndex3 = keyCode;
                if (PetMenuScreen.subState == 0) {
                    if (labelIndex3 == 8 || labelIndex3 == KeyCodes.SOFT_MIDDLE) {
                        PetMenuScreen.bagScroll = 0;
                        PetMenuScreen.bagRow = 0;
                        PetMenuScreen.subState = 1;
                        return;
                    } else if (labelIndex3 == KeyCodes.SOFT_RIGHT) {
                        PetMenuScreen.bagPage = 0;
                        Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                        Game.instance.scene.petPanel.refresh();
                        return;
                    } else if (labelIndex3 == 2) {
                        PetMenuScreen.bagPage--;
                        if (PetMenuScreen.bagPage < 0) {
                            PetMenuScreen.bagPage = 2;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == 5) {
                        PetMenuScreen.bagPage++;
                        if (PetMenuScreen.bagPage > 2) {
                            PetMenuScreen.bagPage = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subState == 1) {
                    if (labelIndex3 == 8 || labelIndex3 == KeyCodes.SOFT_MIDDLE) {
                        // The menu opens only for an existing row on this page whose item type is
                        // not 3.
                        if (PetMenuScreen.bagItems != null && PetMenuScreen.bagItems[PetMenuScreen.bagPage] != null && PetMenuScreen.bagScroll < PetMenuScreen.bagItems[PetMenuScreen.bagPage].length && GameState.itemTypes[GameState.itemIndex(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0])] != 3) {
                            PetMenuScreen.choiceIndex = 0;
                            PetMenuScreen.choiceLabels = new String[]{"\u4f7f\u7528", "\u51fa\u552e", "\u4e22\u5f03"};
                            // The codes run parallel to the labels, but the action is chosen by
                            // the label text further down, so both arrays must stay in the same
                            // order.
                            PetMenuScreen.choiceCodes = new int[]{13, 14, 12};
                            // On bag page 1, items whose type is not 6 lose the first option.
                            if (PetMenuScreen.bagPage == 1 && GameState.itemTypes[PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] - 1] != 6) {
                                PetMenuScreen.choiceLabels = new String[]{"\u51fa\u552e", "\u4e22\u5f03"};
                                PetMenuScreen.choiceCodes = new int[]{14, 12};
                            }
                            PetMenuScreen.subState = 2;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == KeyCodes.SOFT_RIGHT) {
                        PetMenuScreen.bagScroll = 0;
                        PetMenuScreen.bagRow = 0;
                        Game.instance.scene.petPanel.showPage((byte) 5, (byte) 0);
                        Game.instance.scene.petPanel.refresh();
                        return;
                    } else if (labelIndex3 == 5) {
                        if (PetMenuScreen.bagScroll < Config.maxItems - 1) {
                            PetMenuScreen.bagScroll++;
                        }
                        // bagScroll is a flat cell index and bagRow is the first visible row. The
                        // window shows columns * visibleRows cells. For example, with 4 columns
                        // and 3 rows, moving to cell 12 while bagRow is 0 scrolls to row 1.
                        if (PetMenuScreen.bagScroll - (PetMenuScreen.bagRow * PetMenuScreen.columns) >= PetMenuScreen.columns * PetMenuScreen.visibleRows) {
                            PetMenuScreen.bagRow++;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == 2) {
                        // Left from the first cell of the top visible row scrolls up a row before
                        // the index moves.
                        if (PetMenuScreen.bagRow > 0 && PetMenuScreen.bagScroll == PetMenuScreen.bagRow * PetMenuScreen.columns) {
                            PetMenuScreen.bagRow--;
                        }
                        if (PetMenuScreen.bagScroll > 0) {
                            PetMenuScreen.bagScroll--;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == 6) {
                        // Down jumps a whole row when that stays within Config.maxItems cells.
                        // Otherwise it steps one cell toward the last cell.
                        if (PetMenuScreen.bagScroll + PetMenuScreen.columns <= Config.maxItems - 1) {
                            PetMenuScreen.bagScroll += PetMenuScreen.columns;
                        } else if (PetMenuScreen.bagScroll < Config.maxItems - 1) {
                            PetMenuScreen.bagScroll++;
                        }
                        if (PetMenuScreen.bagScroll - (PetMenuScreen.bagRow * PetMenuScreen.columns) >= PetMenuScreen.columns * PetMenuScreen.visibleRows) {
                            PetMenuScreen.bagRow++;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == 1) {
                        // Up moves a whole row, or one cell when near the start. The view scrolls
                        // up if the cursor leaves the top row.
                        if (PetMenuScreen.bagScroll - PetMenuScreen.columns >= 0) {
                            PetMenuScreen.bagScroll -= PetMenuScreen.columns;
                        } else if (PetMenuScreen.bagScroll > 0) {
                            PetMenuScreen.bagScroll--;
                        }
                        if (PetMenuScreen.bagRow > 0 && PetMenuScreen.bagScroll < PetMenuScreen.bagRow * PetMenuScreen.columns) {
                            PetMenuScreen.bagRow--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subState == 2) {
                    if (labelIndex3 == 8 || labelIndex3 == KeyCodes.SOFT_MIDDLE) {
                        if (PetMenuScreen.choiceLabels[PetMenuScreen.choiceIndex].equals("\u4f7f\u7528")) {
                            // Item index 5 can only be used in battle.
                            if (GameState.itemIndex(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0]) == 5) {
                                Game.instance.scene.petPanel.showMessage("\u6b64\u9053\u5177\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 10);
                                System.out.println("\u4e07\u80fd\u53ef\u4e50");
                                return;
                            } else if (GameState.itemTypes[GameState.itemIndex(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0])] == 3) {
                                Game.instance.scene.petPanel.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", 10);
                                return;
                            } else if (GameState.itemTypes[GameState.itemIndex(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0])] == 4) {
                                if (PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 14) {
                                    Game.instance.scene.petPanel.reloadPets();
                                    // Item 14 is refused when the pet bag is already full.
                                    if (PetMenuScreen.pets != null && Game.instance.scene.petPanel.bagPets.size() >= Game.instance.scene.petPanel.bagLimit) {
                                        Game.instance.scene.petPanel.showMessage("\u5e7b\u517d\u80cc\u5305\u5df2\u6ee1", 8);
                                        return;
                                    }
                                }
                                GameState.useItem(GameState.players[0], PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0]);
                                PetMenuScreen.bagItems = null;
                                // The panel may have been cleared by useItem, so the state is
                                // reset only when it still exists.
                                if (Game.instance.scene.petPanel != null) {
                                    PetMenuScreen.refreshSkillData();
                                    PetMenuScreen.subState = 1;
                                    PetMenuScreen.screenMode = 5;
                                }
                                return;
                            } else {
                                Game.instance.scene.petPanel.showPage((byte) 12, (byte) 0);
                                PetMenuScreen.itemCursor = 0;
                                PetMenuScreen.itemScroll = 0;
                                return;
                            }
                        } else if (PetMenuScreen.choiceLabels[PetMenuScreen.choiceIndex].equals("\u51fa\u552e")) {
                            PetMenuScreen.sellCount = 1;
                            PetMenuScreen.subState = 3;
                            return;
                        } else if (PetMenuScreen.choiceLabels[PetMenuScreen.choiceIndex].equals("\u4e22\u5f03")) {
                            // Dropping starts with the whole stack, while selling starts at 1.
                            PetMenuScreen.sellCount = PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][1];
                            PetMenuScreen.subState = 4;
                            return;
                        } else if (PetMenuScreen.choiceLabels[PetMenuScreen.choiceIndex].equals("\u53d6\u6d88")) {
                            PetMenuScreen.subState = 1;
                            return;
                        } else {
                            return;
                        }
                    } else if (labelIndex3 == KeyCodes.SOFT_RIGHT) {
                        PetMenuScreen.subState = 1;
                        Game.instance.scene.petPanel.refresh();
                        return;
                    } else if (labelIndex3 == 6) {
                        if (PetMenuScreen.choiceIndex < PetMenuScreen.choiceLabels.length - 1) {
                            PetMenuScreen.choiceIndex++;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == 1 && PetMenuScreen.choiceIndex > 0) {
                        PetMenuScreen.choiceIndex--;
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subState == 4) {
                    if (labelIndex3 == 8 || labelIndex3 == KeyCodes.SOFT_MIDDLE) {
                        if (GameState.itemTypes[GameState.itemIndex(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0])] != 3) {
                            PetMenuScreen.bagItems = consumeItem(PetMenuScreen.bagItems, PetMenuScreen.bagPage, PetMenuScreen.bagScroll, PetMenuScreen.sellCount);
                        } else {
                            Game.instance.scene.petPanel.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!", 8);
                        }
                        PetMenuScreen.sellCount = 1;
                        PetMenuScreen.subState = 1;
                        return;
                    } else if (labelIndex3 == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 5, (byte) 2);
                        return;
                    } else if (labelIndex3 == 5) {
                        PetMenuScreen.sellCount++;
                        // The quantity wraps within 1..stack size. For a stack of 5, up from 5
                        // gives 1, and down from 1 gives 5.
                        if (PetMenuScreen.sellCount > PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][1]) {
                            PetMenuScreen.sellCount = 1;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == 2) {
                        PetMenuScreen.sellCount--;
                        if (PetMenuScreen.sellCount <= 0) {
                            PetMenuScreen.sellCount = PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][1];
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (PetMenuScreen.subState == 3) {
                    if (labelIndex3 == 8 || labelIndex3 == KeyCodes.SOFT_MIDDLE) {
                        if (GameState.itemTypes[GameState.itemIndex(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0])] != 3) {
                            // The price is read and credited before consumeItem, because
                            // consumeItem can remove the row that holds this item id. For example,
                            // a price of 30 and a count of 3 add 90 gold.
                            GameState.gold += GameState.sellPrice[GameState.itemIndex(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0])] * PetMenuScreen.sellCount;
                            PetMenuScreen.bagItems = consumeItem(PetMenuScreen.bagItems, PetMenuScreen.bagPage, PetMenuScreen.bagScroll, PetMenuScreen.sellCount);
                        } else {
                            Game.instance.scene.petPanel.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u51fa\u552e!", 8);
                        }
                        PetMenuScreen.sellCount = 1;
                        PetMenuScreen.subState = 1;
                        return;
                    } else if (labelIndex3 == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 5, (byte) 2);
                        return;
                    } else if (labelIndex3 == 5) {
                        PetMenuScreen.sellCount++;
                        if (PetMenuScreen.sellCount > PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][1]) {
                            PetMenuScreen.sellCount = 1;
                            return;
                        }
                        return;
                    } else if (labelIndex3 == 2) {
                        PetMenuScreen.sellCount--;
                        if (PetMenuScreen.sellCount <= 0) {
                            PetMenuScreen.sellCount = PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][1];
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
                handleTaskKey(keyCode);
            } else if (PetMenuScreen.screenMode == 15) {
                int labelIndex4 = keyCode;
                if (Game.instance.scene.petPanel.storeStep == 0) {
                    if (Game.instance.scene.petPanel.storeMode == 0) {
                        if (labelIndex4 == KeyCodes.SOFT_MIDDLE || labelIndex4 == 8) {
                            // Storing needs free storage and at least one pet in the bag.
                            if (Game.instance.scene.petPanel.storedPets.size() < Game.instance.scene.petPanel.storeLimit) {
                                if (Game.instance.scene.petPanel.bagPets.size() > 0) {
                                    Game.instance.scene.petPanel.storeStep = 1;
                                    return;
                                }
                                return;
                            }
                            Game.instance.showMessage("\u5bc4\u5b58\u7a7a\u95f4\u5df2\u6ee1", 10);
                            return;
                        } else if (labelIndex4 == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.mode = 1;
                            returnToTitle();
                            Game.instance.scene.hitTester.activate(5);
                            return;
                        } else if (labelIndex4 == 1) {
                            Game.instance.scene.petPanel.bagPets.moveUp();
                            return;
                        } else if (labelIndex4 == 6) {
                            Game.instance.scene.petPanel.bagPets.moveDown();
                            return;
                        } else {
                            return;
                        }
                    } else if (Game.instance.scene.petPanel.storeMode == 1) {
                        if (labelIndex4 == KeyCodes.SOFT_MIDDLE || labelIndex4 == 8) {
                            // Retrieving needs room in the bag and at least one stored pet.
                            if (Game.instance.scene.petPanel.bagPets.size() < Game.instance.scene.petPanel.bagLimit) {
                                if (Game.instance.scene.petPanel.storedPets.size() > 0) {
                                    Game.instance.scene.petPanel.storeStep = 1;
                                    return;
                                }
                                return;
                            }
                            Game.instance.showMessage("\u5e7b\u517d\u80cc\u5305\u5df2\u6ee1", 10);
                            return;
                        } else if (labelIndex4 == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.mode = 1;
                            returnToTitle();
                            Game.instance.scene.hitTester.activate(5);
                            return;
                        } else if (labelIndex4 == 1) {
                            Game.instance.scene.petPanel.storedPets.moveUp();
                            return;
                        } else if (labelIndex4 == 6) {
                            Game.instance.scene.petPanel.storedPets.moveDown();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (Game.instance.scene.petPanel.storeStep == 1) {
                    if (Game.instance.scene.petPanel.storeMode == 0) {
                        if (labelIndex4 == KeyCodes.SOFT_MIDDLE) {
                            // storing a pet costs 300 gold
                            if (GameState.gold >= 300) {
                                // Storing clears the pet's bag and fight flags. The 300 gold is
                                // taken only after the pet has moved.
                                PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].inBag = false;
                                PetMenuScreen.pets[Game.instance.scene.petPanel.bagPets.selectedIndex()].fighting = false;
                                Game.instance.scene.petPanel.reloadPets();
                                Game.instance.scene.petPanel.storeStep = 0;
                                GameState.gold -= 300;
                                return;
                            }
                            Game.instance.showMessage("\u91d1\u94b1\u4e0d\u8db3", 10);
                            Game.instance.scene.petPanel.storeStep = 0;
                            return;
                        } else if (labelIndex4 == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.petPanel.storeStep = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (Game.instance.scene.petPanel.storeMode == 1) {
                        if (labelIndex4 == 8 || labelIndex4 == KeyCodes.SOFT_MIDDLE) {
                            // Option 0 only moves the pet back into the bag. Option 1 also removes
                            // and drops the pet's item before moving it back.
                            if (PetMenuScreen.storageCursor == 0) {
                                PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].inBag = true;
                                Game.instance.scene.petPanel.reloadPets();
                                Game.instance.scene.petPanel.storeStep = 0;
                                PetMenuScreen.storageCursor = 0;
                                return;
                            } else if (PetMenuScreen.storageCursor == 1) {
                                GameState.removeItem(PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].itemId);
                                GameState.dropItem(PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].itemId);
                                PetMenuScreen.pets[Game.instance.scene.petPanel.storedPets.selectedIndex()].inBag = true;
                                Game.instance.scene.petPanel.reloadPets();
                                Game.instance.scene.petPanel.storeStep = 0;
                                PetMenuScreen.storageCursor = 0;
                                return;
                            } else {
                                return;
                            }
                        } else if (labelIndex4 == KeyCodes.SOFT_RIGHT) {
                            Game.instance.scene.petPanel.storeStep = 0;
                            return;
                        } else if (labelIndex4 == 1) {
                            // The option cursor wraps across storageItems.
                            PetMenuScreen.storageCursor--;
                            if (PetMenuScreen.storageCursor >= 0) {
                                return;
                            }
                            PetMenuScreen.storageCursor = (byte) (PetMenuScreen.storageItems.length - 1);
                            return;
                        } else if (labelIndex4 == 6) {
                            PetMenuScreen.storageCursor++;
                            if (PetMenuScreen.storageCursor > ((byte) (PetMenuScreen.storageItems.length - 1))) {
                                PetMenuScreen.storageCursor = 0;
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
                handleRefineKey(keyCode);
            } else if (PetMenuScreen.screenMode == 3) {
                int labelIndex5 = keyCode;
                // With no dialog active, any key returns to the grid.
                if (PetMenuScreen.dialogActive == 0) {
                    PetMenuScreen.screenMode = 0;
                } else if (labelIndex5 == 8 || labelIndex5 == KeyCodes.SOFT_MIDDLE || labelIndex5 == KeyCodes.SOFT_RIGHT) {
                    Game.instance.scene.petPanel.pager.setPage(0);
                    Game.instance.scene.petPanel.pager.clear();
                    Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                    Game.instance.scene.petPanel.refresh();
                } else if (labelIndex5 == 1) {
                    Game.instance.scene.petPanel.pager.prev();
                } else if (labelIndex5 == 6) {
                    Game.instance.scene.petPanel.pager.next();
                }
            } else if (PetMenuScreen.screenMode == 7) {
                handleListKey(keyCode);
            } else if (PetMenuScreen.screenMode == 12) {
                // Cursor 0 targets the player, and cursor k targets entry k - 1. That is why one
                // is added to the count.
                int itemCount2 = 1;
                if (PetMenuScreen.shopItems != null) {
                    itemCount2 = 1 + PetMenuScreen.shopItems.length;
                }
                if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                    if (PetMenuScreen.itemCursor > 0) {
                        // Item 52 opens the appearance page instead of being applied.
                        if (PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 52) {
                            if (GameState.albumEntries == null) {
                                Game.instance.scene.petPanel.showMessage("\u56fe\u96c6\u4e2d\u65e0\u53ef\u4f9b\u9009\u62e9\u7684\u5f62\u8c61", 10);
                                return;
                            } else {
                                Game.instance.scene.petPanel.showPage((byte) 11, (byte) 0);
                                return;
                            }
                        } else {
                            // The material is set on the selected entry at itemCursor - 1.
                            GameState.setMaterial(PetMenuScreen.shopItems[PetMenuScreen.itemCursor - 1], PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0]);
                        }
                    } else if (PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 20 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 21 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 22 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 23 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 24 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 25 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 26 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 27 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 28 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 29 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 30 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 31 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 32 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 33 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 34 || PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0] == 35) {
                        // items 20..35 may only be used on pets
                        Game.instance.scene.petPanel.showMessage("\u4e0d\u80fd\u5bf9\u4e3b\u89d2\u4f7f\u7528", 10);
                        return;
                    } else {
                        GameState.useItem(GameState.players[0], PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0]);
                    }
                    PetMenuScreen.bagItems = null;
                    PetMenuScreen.refreshSkillData();
                    PetMenuScreen.itemScroll = 0;
                    PetMenuScreen.itemCursor = 0;
                    Game.instance.scene.petPanel.showPage((byte) 5, (byte) 1);
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    PetMenuScreen.bagPage = 0;
                    PetMenuScreen.bagRow = 0;
                    PetMenuScreen.bagScroll = 0;
                    Game.instance.scene.petPanel.showPage((byte) 5, (byte) 0);
                } else if (keyCode == 1) {
                    if (PetMenuScreen.itemScroll > 0 && PetMenuScreen.itemScroll == PetMenuScreen.itemCursor) {
                        PetMenuScreen.itemScroll--;
                    }
                    if (PetMenuScreen.itemCursor > 0) {
                        PetMenuScreen.itemCursor--;
                    }
                } else if (keyCode == 6) {
                    if (PetMenuScreen.itemCursor < itemCount2 - 1) {
                        PetMenuScreen.itemCursor++;
                    }
                    // The list scrolls when the cursor moves one past the visible window.
                    if (PetMenuScreen.itemCursor - PetMenuScreen.itemScroll == PetMenuScreen.itemVisible) {
                        PetMenuScreen.itemScroll++;
                    }
                }
            } else if (PetMenuScreen.screenMode == 14) {
                int labelIndex6 = keyCode;
                switch (PetMenuScreen.buyState) {
                    case 0:
                        if (labelIndex6 == 8 || labelIndex6 == KeyCodes.SOFT_MIDDLE) {
                            PetMenuScreen.buyState = 1;
                            return;
                        } else if (labelIndex6 == KeyCodes.SOFT_RIGHT) {
                            returnToTitle();
                            PetMenuScreen.buyCount = 1;
                            Game.instance.scene.hitTester.activate(5);
                            return;
                        } else if (labelIndex6 == 1) {
                            PetMenuScreen.buyList.prev();
                            return;
                        } else if (labelIndex6 == 6) {
                            PetMenuScreen.buyList.next();
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        handleBuyKey(labelIndex6);
                        return;
                    default:
                        return;
                }
            } else if (PetMenuScreen.screenMode == 11) {
                if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                    // One of the item is consumed, and the pet at itemCursor - 1 takes the
                    // appearance chosen in the grid.
                    GameState.takeItems(PetMenuScreen.bagItems[PetMenuScreen.bagPage][PetMenuScreen.bagScroll][0], 1);
                    PetMenuScreen.pets[PetMenuScreen.itemCursor - 1].petId = Game.instance.scene.petPanel.appearanceGrid.selectedId();
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append(PetMenuScreen.pets[PetMenuScreen.itemCursor - 1].name).append("\u5f62\u8c61\u5df2\u6539\u53d8").toString(), 10);
                    PetMenuScreen.bagItems = null;
                    Game.instance.scene.petPanel.reloadPets();
                    PetMenuScreen.refreshSkillData();
                    Game.instance.scene.petPanel.showPage((byte) 5, (byte) 1);
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    PetMenuScreen.bagPage = 0;
                    PetMenuScreen.bagRow = 0;
                    PetMenuScreen.bagScroll = 0;
                    Game.instance.scene.petPanel.showPage((byte) 5, (byte) 0);
                } else if (keyCode == 1) {
                    Game.instance.scene.petPanel.appearanceGrid.moveUp();
                    // The preview animation is reloaded after every grid move, with true selecting
                    // the evolved form.
                    PetMenuScreen.petAnim = new AnimPlayer();
                    PetMenuScreen.petAnim = DrawUtil.loadPetAnim(Game.instance.scene.petPanel.appearanceGrid.selectedId(), true);
                } else if (keyCode == 6) {
                    Game.instance.scene.petPanel.appearanceGrid.moveDown();
                    PetMenuScreen.petAnim = new AnimPlayer();
                    PetMenuScreen.petAnim = DrawUtil.loadPetAnim(Game.instance.scene.petPanel.appearanceGrid.selectedId(), true);
                } else if (keyCode == 2) {
                    Game.instance.scene.petPanel.appearanceGrid.moveLeft();
                    PetMenuScreen.petAnim = new AnimPlayer();
                    PetMenuScreen.petAnim = DrawUtil.loadPetAnim(Game.instance.scene.petPanel.appearanceGrid.selectedId(), true);
                } else if (keyCode == 5) {
                    Game.instance.scene.petPanel.appearanceGrid.moveRight();
                    PetMenuScreen.petAnim = new AnimPlayer();
                    PetMenuScreen.petAnim = DrawUtil.loadPetAnim(Game.instance.scene.petPanel.appearanceGrid.selectedId(), true);
                }
            }
        }
    }

    private static void handleBuyKey(int keyCode) {
        if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
            if (PetMenuScreen.shopType == 0) {
                // The gold check uses the requested count before the 99 cap is applied. The charge
                // further down uses the count after the cap.
                if (GameState.gold < GameState.buyPrice[GameState.itemIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))] * PetMenuScreen.buyCount) {
                    Game.instance.scene.petPanel.showMessage("\u91d1\u5e01\u4e0d\u8db3", 15);
                    return;
                } else if (GameState.bag != null) {
                    int itemIndex = GameState.itemIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()));
                    // The weight check runs before the stack-cap check, and only when a bag
                    // already exists.
                    if (GameState.bagWeight(GameState.weights[itemIndex]) > Config.maxItems) {
                        Game.instance.scene.petPanel.showMessage("\u80cc\u5305\u5df1\u6ee1", 10);
                        return;
                    }
                    // a stack holds at most 99 items
                    if (GameState.countOf(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex())) + PetMenuScreen.buyCount > 99) {
                        PetMenuScreen.buyCount = 99 - GameState.countOf(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()));
                    }
                    // A count cut to 0 or below means the stack is already full. The counter goes
                    // back to 1 and nothing is bought or charged.
                    if (PetMenuScreen.buyCount <= 0) {
                        Game.instance.showMessage("\u7269\u54c1\u6570\u76ee\u5df2\u8fbe\u4e0a\u965099", 10);
                        PetMenuScreen.buyCount = 1;
                        return;
                    }
                    GameState.addItem(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()), PetMenuScreen.buyCount);
                    // The charge uses buyCount after the cap, so it matches what addItem actually
                    // added.
                    GameState.gold -= GameState.buyPrice[GameState.itemIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))] * PetMenuScreen.buyCount;
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u8d2d\u4e70").append(GameState.itemNames[GameState.itemIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))]).append("x").append(PetMenuScreen.buyCount).toString(), 12);
                    PetMenuScreen.buyCount = 1;
                    PetMenuScreen.buyState = 0;
                    return;
                } else if (GameState.bag == null) {
                    if (GameState.countOf(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex())) + PetMenuScreen.buyCount > 99) {
                        PetMenuScreen.buyCount = 99 - GameState.countOf(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()));
                    }
                    if (PetMenuScreen.buyCount <= 0) {
                        Game.instance.showMessage("\u7269\u54c1\u6570\u76ee\u5df2\u8fbe\u4e0a\u965099", 10);
                        PetMenuScreen.buyCount = 1;
                        return;
                    }
                    GameState.addItem(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()), PetMenuScreen.buyCount);
                    GameState.gold -= GameState.buyPrice[GameState.itemIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))] * PetMenuScreen.buyCount;
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u8d2d\u4e70").append(GameState.itemNames[GameState.itemIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))]).append("x").append(PetMenuScreen.buyCount).toString(), 12);
                    PetMenuScreen.buyCount = 1;
                    PetMenuScreen.buyState = 0;
                    return;
                }
            } else if (PetMenuScreen.shopType == 1) {
                if (GameState.gold < Equipment.prices[GameState.equipIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))] * PetMenuScreen.buyCount) {
                    Game.instance.scene.petPanel.showMessage("\u91d1\u5e01\u4e0d\u8db3", 15);
                } else if (GameState.equipIds != null) {
                    // Equipment is added one piece at a time, so each purchase becomes its own
                    // entry.
                    for (int i = 0; i < PetMenuScreen.buyCount; i++) {
                        GameState.addEquip(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()), 1);
                    }
                    GameState.gold -= Equipment.prices[GameState.equipIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))] * PetMenuScreen.buyCount;
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u8d2d\u4e70").append(Equipment.names[GameState.equipIndex(PetMenuScreen.buyList.itemAt(PetMenuScreen.buyList.selectedIndex()))]).toString(), 12);
                    PetMenuScreen.buyCount = 1;
                    PetMenuScreen.buyState = 0;
                }
            }
        } else if (keyCode == KeyCodes.SOFT_RIGHT) {
            PetMenuScreen.buyState = 0;
            PetMenuScreen.buyCount = 1;
        } else if (keyCode == 2) {
            // The quantity wraps within 1..99: left from 1 goes to 99, and right from 99 goes to
            // 1.
            if (PetMenuScreen.buyCount > 1) {
                PetMenuScreen.buyCount--;
            } else {
                PetMenuScreen.buyCount = 99;
            }
        } else if (keyCode == 5) {
            if (PetMenuScreen.buyCount < 99) {
                PetMenuScreen.buyCount++;
            } else {
                PetMenuScreen.buyCount = 1;
            }
        }
    }

    /**
     * A skill can be learned when any of its requirement rows has column 0 equal to the current
     * skillKind.
     */
    private static boolean canLearnSkill() {
        short[][] rows = SkillData.requirements[GameState.skillIndex(PetMenuScreen.skillList.itemAt(PetMenuScreen.skillList.selectedIndex()))];
        for (short[] row : rows) {
            if (row[0] == PetMenuScreen.skillKind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each requirement row holds a kind and a minimum level. The first row whose kind matches
     * decides. For example, a row of {4, 20} needs a pet at level 20 or higher.
     */
    private static boolean meetsSkillRequirement(int kind, int petIndex) {
        short[][] rows = SkillData.requirements[GameState.skillIndex(PetMenuScreen.skillList.itemAt(PetMenuScreen.skillList.selectedIndex()))];
        int match = -1;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == kind) {
                match = i;
                break;
            }
        }
        if (match != -1) {
            if (kind != 4) {
                if (rows[match][1] <= GameState.players[0].stats[0]) {
                    return true;
                }
                return false;
            } else if (rows[match][1] <= PetMenuScreen.pets[petIndex].stats[0] && PetMenuScreen.pets[petIndex].traits.length <= 5) {
                return true;
            } else {
                return false;
            }
        }
        // No row for this kind means the requirement is not met.
        return false;
    }

    /**
     * This returns true when the player (for kinds other than 4) or the given pet already knows
     * the skill whose id comes from bounds[skillIndex]. A null learned list counts as knowing
     * none.
     */
    private static boolean hasSkillItem(int kind, int petIndex, int skillIndex) {
        if (kind != 4) {
            for (int i = 0; GameState.players[0].learnedSkills != null && i < GameState.players[0].learnedSkills.length; i++) {
                if (GameState.players[0].learnedSkills[i].id == SkillData.ids[GameState.skillIndex(PetMenuScreen.bounds[skillIndex])]) {
                    return true;
                }
            }
        } else {
            for (int i2 = 0; PetMenuScreen.pets[petIndex].learned != null && i2 < PetMenuScreen.pets[petIndex].learned.length; i2++) {
                if (PetMenuScreen.pets[petIndex].learned[i2].id == SkillData.ids[GameState.skillIndex(PetMenuScreen.bounds[skillIndex])]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void handleListKey(int keyCode) {
        if (PetMenuScreen.listState == 0) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                PetMenuScreen.albumAttributes = null;
                PetMenuScreen.albumSkills = null;
                Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.refresh();
                return;
            }
            if (keyCode != 8 && keyCode != KeyCodes.SOFT_MIDDLE) {
                if (keyCode == 6) {
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.albumList.moveDown();
                        return;
                    }
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u6700\u65b0") && Game.instance.scene.petPanel.recentList != null) {
                        Game.instance.scene.petPanel.recentList.moveDown();
                        return;
                    }
                } else if (keyCode == 1) {
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.albumList.moveUp();
                        return;
                    }
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u6700\u65b0") && Game.instance.scene.petPanel.recentList != null) {
                        Game.instance.scene.petPanel.recentList.moveUp();
                        return;
                    }
                } else if (keyCode == 5) {
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.albumList.moveRight();
                        return;
                    }
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u6700\u65b0") && Game.instance.scene.petPanel.recentList != null) {
                        Game.instance.scene.petPanel.recentList.moveRight();
                        return;
                    }
                } else if (keyCode == 2) {
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u5168\u90e8")) {
                        Game.instance.scene.petPanel.albumList.moveLeft();
                        return;
                    }
                    if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u6700\u65b0") && Game.instance.scene.petPanel.recentList != null) {
                        Game.instance.scene.petPanel.recentList.moveLeft();
                        return;
                    }
                } else {
                    if (keyCode == 55) {
                        Game.instance.scene.petPanel.tabIndex--;
                        // There are two album tabs. The +2 keeps the result non-negative, so 0 - 1
                        // becomes 1. 55 and 57 are the MIDP key codes for the number keys 7 and 9.
                        Game.instance.scene.petPanel.tabIndex = (Game.instance.scene.petPanel.tabIndex + 2) % 2;
                        return;
                    }
                    if (keyCode == 57) {
                        Game.instance.scene.petPanel.tabIndex++;
                        Game.instance.scene.petPanel.tabIndex = Game.instance.scene.petPanel.tabIndex % 2;
                        return;
                    }
                }
            } else {
                if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u5168\u90e8")) {
                    AlbumListView albumList = Game.instance.scene.petPanel.albumList;
                    AlbumEntry entry = (AlbumEntry) albumList.items.elementAt(albumList.selectedIndex());
                    String name = entry.name;
                    int petId = Game.instance.scene.petPanel.albumList.selectedId();
                    // unknown pets are listed as empty or "???"
                    if (!name.equals("") && !name.equals("\uff1f\uff1f\uff1f")) {
                        PetMenuScreen.showPetInfo(petId);
                        Game.instance.scene.petPanel.showPage((byte) 7, (byte) 1);
                    }
                    return;
                }
                if (PetMenuScreen.albumTabs[Game.instance.scene.petPanel.tabIndex].equals("\u6700\u65b0") && Game.instance.scene.petPanel.recentList != null) {
                    int petId = Game.instance.scene.petPanel.recentList.selectedId();
                    PetMenuScreen.albumAttributes = null;
                    PetMenuScreen.albumSkills = null;
                    PetMenuScreen.petAnim = new AnimPlayer();
                    PetMenuScreen.petAnim = DrawUtil.loadPetAnim(petId, false);
                    // The pet table is loaded on first use and then reused.
                    if (PetMenuScreen.petData == null) {
                        String text = TextUtil.readText("/bin/petdata.bin");
                        PetMenuScreen.petData = TextUtil.parseTable(text, "petdata", "end", null, "\t");
                    }
                    // Column 2 holds four characters, one per attribute. "a" stands for 10 and a
                    // digit stands for itself. For example, "3a05" gives 3, 10, 0, 5.
                    if (PetMenuScreen.petData[petId - 1][2] != null) {
                        for (int i = 0; i < 4; i++) {
                            String digit = PetMenuScreen.petData[petId - 1][2].substring(i, i + 1);
                            if (digit.equals("a")) {
                                PetMenuScreen.albumAttributes = TextUtil.appendInt(PetMenuScreen.albumAttributes, 10);
                            } else {
                                PetMenuScreen.albumAttributes = TextUtil.appendInt(PetMenuScreen.albumAttributes, TextUtil.parseInt(digit));
                            }
                        }
                    }
                    // Skill columns are 4, 6, 8, 10 and 12. Only the first field of each "|" split
                    // is kept.
                    for (int i = 0; i < 5; i++) {
                        byte[] parts = TextUtil.split(PetMenuScreen.petData[petId - 1][4 + i * 2], "|");
                        PetMenuScreen.albumSkills = TextUtil.appendByte(PetMenuScreen.albumSkills, parts[0]);
                    }
                    // Viewing a pet from this tab clears its new flag.
                    if (GameState.newPets[petId - 1]) {
                        GameState.newPets[petId - 1] = false;
                    }
                    System.out.println(new StringBuffer().append("petID").append(petId).toString());
                    PetMenuScreen.selectedPet = petId - 1;
                    Game.instance.scene.petPanel.showPage((byte) 7, (byte) 1);
                    return;
                }
            }
        } else if (PetMenuScreen.listState == 1 && (keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.SOFT_MIDDLE)) {
            if (!Game.instance.scene.petPanel.exitAfterAlbum) {
                PetMenuScreen.listState = 0;
                return;
            }
            Game.instance.scene.petPanel.exitAfterAlbum = false;
            returnToTitle();
            Game.instance.scene.hitTester.activate(5);
        }
    }

    private static void handleTaskKey(int keyCode) {
        if (PetMenuScreen.taskState == 0) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                if (PetMenuScreen.taskTab == 1) {
                    if (Game.instance.scene.petPanel.taskList == null || Game.instance.scene.petPanel.taskList.size() == 0) {
                        Game.instance.scene.petPanel.showMessage("\u5f53\u524d\u6ca1\u6709\u63a5\u53d7\u652f\u7ebf\u4efb\u52a1", 10);
                        return;
                    }
                } else if (PetMenuScreen.taskTab == 0 && (Game.instance.scene.petPanel.taskPanel == null || Game.instance.scene.petPanel.taskPanel.size() == 0)) {
                    Game.instance.scene.petPanel.showMessage("\u5f53\u524d\u6ca1\u6709\u63a5\u53d7\u4e3b\u7ebf\u4efb\u52a1", 10);
                    return;
                }
                // The page argument is tab + 1, so tab 0 opens list 1 and tab 1 opens list 2.
                Game.instance.scene.petPanel.showPage((byte) 6, (byte) (PetMenuScreen.taskTab + 1));
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                PetMenuScreen.taskMarks = null;
                PetMenuScreen.taskTab = 0;
                Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.refresh();
            } else if (keyCode == 5) {
                PetMenuScreen.taskTab = (byte) (PetMenuScreen.taskTab == 1 ? 0 : 1);
            } else if (keyCode == 2) {
                PetMenuScreen.taskTab = (byte) (PetMenuScreen.taskTab == 0 ? 1 : 0);
            }
        } else if (PetMenuScreen.taskState != 1 && PetMenuScreen.taskState != 2) {
            if (PetMenuScreen.taskState == 3) {
                if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE || keyCode == KeyCodes.SOFT_RIGHT) {
                    // Leaving the detail view returns to the list state of the current tab, which
                    // is 1 or 2.
                    PetMenuScreen.taskState = (byte) (PetMenuScreen.taskTab + 1);
                } else if (keyCode == 6) {
                    Game.instance.scene.petPanel.taskDetail.scrollDown();
                } else if (keyCode == 1) {
                    Game.instance.scene.petPanel.taskDetail.scrollUp();
                }
            } else if (PetMenuScreen.taskState == 4) {
                if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                    if (PetMenuScreen.taskChoice == 0) {
                        Game.instance.scene.petPanel.selectedTask = Game.instance.scene.petPanel.taskList.selectedValue();
                        Game.instance.scene.petPanel.showPage((byte) 6, (byte) 3);
                        return;
                    }
                    Game.instance.scene.petPanel.selectedTask = Game.instance.scene.petPanel.taskList.selectedValue();
                    PetMenuScreen.taskState = 5;
                    Game.instance.scene.petPanel.taskList.previewImage = null;
                    PetMenuScreen.taskChoice = 0;
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    PetMenuScreen.taskChoice = 0;
                    Game.instance.scene.petPanel.showPage((byte) 6, (byte) 2);
                } else if (keyCode == 6) {
                    // The choice cursor stays within 0..1.
                    if (PetMenuScreen.taskChoice <= 0) {
                        PetMenuScreen.taskChoice++;
                    }
                } else if (keyCode == 1 && PetMenuScreen.taskChoice > 0) {
                    PetMenuScreen.taskChoice--;
                }
            } else if (PetMenuScreen.taskState == 5) {
                if (keyCode != 8 && keyCode != KeyCodes.SOFT_MIDDLE) {
                    if (keyCode == KeyCodes.SOFT_RIGHT) {
                        Game.instance.scene.petPanel.showPage((byte) 6, (byte) 2);
                    }
                } else {
                    // The id is read before completeQuest is called, and is then recorded in
                    // completedQuests.
                    short questId = GameState.questItem[Game.instance.scene.petPanel.selectedTask].id;
                    GameState.completeQuest(GameState.questItem[Game.instance.scene.petPanel.selectedTask]);
                    GameState.completedQuests = TextUtil.appendId(GameState.completedQuests, questId);
                    Game.instance.scene.petPanel.reloadTasks();
                    // One mark is added for each completed quest.
                    PetMenuScreen.taskMarks = TextUtil.appendInt(PetMenuScreen.taskMarks, 0);
                    // If tasks remain, the screen stays on the side list. Otherwise it returns to
                    // the task tabs.
                    if (Game.instance.scene.petPanel.taskList != null && Game.instance.scene.petPanel.taskList.size() != 0) {
                        Game.instance.scene.petPanel.taskList.previewImage = Game.instance.scene.petPanel.cursorIcon;
                        PetMenuScreen.taskState = 2;
                        return;
                    }
                    Game.instance.scene.petPanel.showPage((byte) 6, (byte) 0);
                }
            }
        } else {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                if (PetMenuScreen.taskState == 2) {
                    boolean choosable = false;
                    int i = 0;
                    // The quest is looked up by the name of the selected row. Only the first match
                    // is checked, and kind 1 opens the two-way choice state.
                    while (i < GameState.questItem.length) {
                        if (!GameState.questItem[i].name.equals(Game.instance.scene.petPanel.taskList.selectedText())) {
                            i++;
                            continue;
                        }
                        if (GameState.questItem[i].kind == 1) {
                            choosable = true;
                        }
                        break;
                    }
                    if (choosable) {
                        PetMenuScreen.taskState = 4;
                        Game.instance.scene.petPanel.selectedTask = Game.instance.scene.petPanel.taskList.selectedValue();
                        return;
                    }
                    Game.instance.scene.petPanel.selectedTask = Game.instance.scene.petPanel.taskList.selectedValue();
                    Game.instance.scene.petPanel.showPage((byte) 6, (byte) 3);
                    return;
                }
                // A value of 1 marks a completed quest. Such a quest shows a message and opens no
                // detail page.
                if (Game.instance.scene.petPanel.taskPanel.selectedValue() == 1) {
                    Game.instance.scene.petPanel.showMessage("\u5df2\u5b8c\u6210!", 10);
                    return;
                }
                boolean found = false;
                for (int i = 0; GameState.questItem != null && i < GameState.questItem.length; i++) {
                    if (GameState.questItem[i].name.equals(Game.instance.scene.petPanel.taskPanel.selectedText()) && Game.instance.scene.petPanel.taskPanel.selectedValue() != 1) {
                        Game.instance.scene.petPanel.selectedTask = i;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    Game.instance.scene.petPanel.showPage((byte) 6, (byte) 3);
                }
                return;
            }
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                PetMenuScreen.taskCursor = 0;
                Game.instance.scene.petPanel.showPage((byte) 6, (byte) 0);
                Game.instance.scene.petPanel.refresh();
                return;
            }
            if (keyCode == 1) {
                if (PetMenuScreen.taskState == 1) {
                    Game.instance.scene.petPanel.taskPanel.moveUp();
                    return;
                }
                Game.instance.scene.petPanel.taskList.moveUp();
                return;
            }
            if (keyCode == 6) {
                if (PetMenuScreen.taskState == 1) {
                    Game.instance.scene.petPanel.taskPanel.moveDown();
                    return;
                }
                Game.instance.scene.petPanel.taskList.moveDown();
            }
        }
    }

    /**
     * This takes count items of the row's id from GameState and updates the page's row list to
     * match. A count of 0 or less changes nothing. The outer array is updated in place and
     * returned.
     */
    private static short[][][] consumeItem(short[][][] items, int page, int row, int count) {
        if (count <= 0) {
            return items;
        }
        GameState.takeItems(items[page][row][0], count);
        // When the whole stack or more is taken, the row is removed. Otherwise only its count
        // shrinks, for example 5 minus 2 leaves 3.
        if (items[page][row][1] <= count) {
            items[page] = TextUtil.removeRow(items[page], row);
        } else {
            items[page][row][1] -= count;
        }
        return items;
    }

    private static void handleEquipKey(int keyCode) {
        if (PetMenuScreen.equipState == 0) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                // Only slots 0..5 can be opened.
                if (PetMenuScreen.equipSlot >= 6) {
                    return;
                }
                // The slot is refused only when nothing is worn there and nothing is held for it.
                if (PetMenuScreen.gameData.equipped[PetMenuScreen.equipSlot] == null && GameState.equipment[PetMenuScreen.equipSlot] == null) {
                    String[] eName = {"\u6b66\u5668", "\u5e3d\u5b50", "\u8863\u670d", "\u978b\u5b50", "\u9879\u94fe", "\u6212\u6307"};
                    Game.instance.scene.petPanel.showMessage(new StringBuffer().append("\u6ca1\u6709").append(eName[PetMenuScreen.equipSlot]).toString(), 10);
                    return;
                }
                PetMenuScreen.listIndex = 0;
                PetMenuScreen.listPage = 0;
                PetMenuScreen.equipState = 1;
                if (GameState.equipment != null && GameState.equipment[PetMenuScreen.equipSlot] != null) {
                    return;
                }
                return;
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                PetMenuScreen.equipSlot = 0;
                Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.refresh();
                return;
            } else if (keyCode == 6) {
                if (PetMenuScreen.equipSlot < 5) {
                    PetMenuScreen.equipSlot = (byte) (PetMenuScreen.equipSlot + 1);
                    return;
                }
                return;
            } else if (keyCode == 1) {
                if (PetMenuScreen.equipSlot > 0) {
                    PetMenuScreen.equipSlot = (byte) (PetMenuScreen.equipSlot - 1);
                    return;
                }
                return;
            } else if (keyCode == 5) {
                // slots form two rows of three
                if (PetMenuScreen.equipSlot < 3) {
                    // The slots are laid out as rows of three. For example, right from 0 goes to
                    // 3, from 3 to 1, from 4 to 2, and 5 stays put.
                    PetMenuScreen.equipSlot = (byte) (PetMenuScreen.equipSlot + 3);
                    return;
                } else if (PetMenuScreen.equipSlot == 3) {
                    PetMenuScreen.equipSlot = 1;
                    return;
                } else if (PetMenuScreen.equipSlot == 4) {
                    PetMenuScreen.equipSlot = 2;
                    return;
                } else {
                    return;
                }
            } else if (keyCode == 2) {
                // Left mirrors right: 3..5 go to 0..2, 2 goes to 4, 1 goes to 3, and 0 stays put.
                if (PetMenuScreen.equipSlot >= 3 && PetMenuScreen.equipSlot <= 5) {
                    PetMenuScreen.equipSlot = (byte) (PetMenuScreen.equipSlot - 3);
                    return;
                } else if (PetMenuScreen.equipSlot == 2) {
                    PetMenuScreen.equipSlot = 4;
                    return;
                } else if (PetMenuScreen.equipSlot == 1) {
                    PetMenuScreen.equipSlot = 3;
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (PetMenuScreen.equipState == 1) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                PetMenuScreen.subCursor = 0;
                PetMenuScreen.equipLabels = new String[]{"\u66ff\u6362", "\u4e22\u5f03", "\u9576\u5d4c"};
                PetMenuScreen.equipCodes = new int[]{10, 12, 11};
                // With the cursor past the held items, only unequip is offered. When nothing is
                // worn, wear is offered instead of replace.
                if (GameState.equipment[PetMenuScreen.equipSlot] == null || PetMenuScreen.listIndex >= GameState.equipment[PetMenuScreen.equipSlot].length) {
                    PetMenuScreen.equipLabels = new String[]{"\u5378\u4e0b"};
                    PetMenuScreen.equipCodes = new int[]{9};
                } else if (PetMenuScreen.gameData.equipped[PetMenuScreen.equipSlot] == null) {
                    PetMenuScreen.equipLabels = new String[]{"\u7a7f\u4e0a", "\u9576\u5d4c", "\u4e22\u5f03"};
                    PetMenuScreen.equipCodes = new int[]{8, 11, 12};
                }
                Log.print(new StringBuffer().append("SystemMenu.equipIndex = ").append(PetMenuScreen.equipSlot).toString());
                Log.print(new StringBuffer().append("SystemMenu.equipChangIndex = ").append(PetMenuScreen.listIndex).toString());
                // The action menu opens only when something is worn or the cursor is on a held
                // item.
                if (PetMenuScreen.gameData.equipped[PetMenuScreen.equipSlot] != null || PetMenuScreen.listIndex < GameState.equipment[PetMenuScreen.equipSlot].length) {
                    PetMenuScreen.equipState = 2;
                    return;
                }
                return;
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.showPage((byte) 4, (byte) 0);
                Game.instance.scene.petPanel.refresh();
                return;
            } else if (keyCode == 5 || keyCode == 2 || keyCode == 6 || keyCode == 1) {
                if (keyCode == 5) {
                    if (PetMenuScreen.listIndex < Config.maxItems - 1) {
                        PetMenuScreen.listIndex++;
                    }
                    // This uses the same flat-index paging as the bag grid, with listColumns *
                    // listVisible cells per window.
                    if (PetMenuScreen.listIndex - (PetMenuScreen.listPage * PetMenuScreen.listColumns) >= PetMenuScreen.listColumns * PetMenuScreen.listVisible) {
                        PetMenuScreen.listPage++;
                        return;
                    }
                    return;
                } else if (keyCode == 2) {
                    if (PetMenuScreen.listPage > 0 && PetMenuScreen.listIndex == PetMenuScreen.listPage * PetMenuScreen.listColumns) {
                        PetMenuScreen.listPage--;
                    }
                    if (PetMenuScreen.listIndex > 0) {
                        PetMenuScreen.listIndex--;
                        return;
                    }
                    return;
                } else if (keyCode == 6) {
                    if (PetMenuScreen.listIndex + PetMenuScreen.listColumns <= Config.maxItems - 1) {
                        PetMenuScreen.listIndex += PetMenuScreen.listColumns;
                    } else if (PetMenuScreen.listIndex < Config.maxItems - 1) {
                        PetMenuScreen.listIndex++;
                    }
                    if (PetMenuScreen.listIndex - (PetMenuScreen.listPage * PetMenuScreen.listColumns) >= PetMenuScreen.listColumns * PetMenuScreen.listVisible) {
                        PetMenuScreen.listPage++;
                        return;
                    }
                    return;
                } else if (keyCode == 1) {
                    if (PetMenuScreen.listIndex - PetMenuScreen.listColumns >= 0) {
                        PetMenuScreen.listIndex -= PetMenuScreen.listColumns;
                    } else if (PetMenuScreen.listIndex > 0) {
                        PetMenuScreen.listIndex--;
                    }
                    if (PetMenuScreen.listPage > 0 && PetMenuScreen.listIndex < PetMenuScreen.listPage * PetMenuScreen.listColumns) {
                        PetMenuScreen.listPage--;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (PetMenuScreen.equipState == 2) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                if (PetMenuScreen.equipLabels[PetMenuScreen.subCursor].equals("\u66ff\u6362")) {
                    equipItem(PetMenuScreen.gameData, PetMenuScreen.equipSlot, PetMenuScreen.listIndex);
                    PetMenuScreen.equipState = 1;
                    return;
                } else if (PetMenuScreen.equipLabels[PetMenuScreen.subCursor].equals("\u5378\u4e0b")) {
                    Character character = PetMenuScreen.gameData;
                    byte i = PetMenuScreen.equipSlot;
                    // An id of 0 means the slot is empty, so there is nothing to take off.
                    if (character.equippedIds[i] > 0) {
                        GameState.equipIds[i] = TextUtil.appendShort(GameState.equipIds[i], character.equippedIds[i]);
                        GameState.equipment[i] = GameState.appendEquip(GameState.equipment[i], character.equipped[i]);
                        character.equippedIds[i] = 0;
                        character.equipped[i] = null;
                        GameState.unequip(character);
                    }
                    PetMenuScreen.equipState = 1;
                    return;
                } else if (PetMenuScreen.equipLabels[PetMenuScreen.subCursor].equals("\u7a7f\u4e0a")) {
                    equipItem(PetMenuScreen.gameData, PetMenuScreen.equipSlot, PetMenuScreen.listIndex);
                    PetMenuScreen.equipState = 1;
                    return;
                } else if (PetMenuScreen.equipLabels[PetMenuScreen.subCursor].equals("\u4e22\u5f03")) {
                    // equipIds and equipment are parallel lists and must lose the same index
                    // together.
                    GameState.equipIds[PetMenuScreen.equipSlot] = TextUtil.removeAt(GameState.equipIds[PetMenuScreen.equipSlot], PetMenuScreen.listIndex);
                    GameState.equipment[PetMenuScreen.equipSlot] = GameState.removeEquipAt(GameState.equipment[PetMenuScreen.equipSlot], PetMenuScreen.listIndex);
                    PetMenuScreen.equipState = 1;
                    return;
                } else if (PetMenuScreen.equipLabels[PetMenuScreen.subCursor].equals("\u9576\u5d4c")) {
                    if (GameState.itemTypes == null) {
                        GameState.init1();
                        GameState.init2();
                    }
                    if (GameState.equipment[PetMenuScreen.equipSlot][PetMenuScreen.listIndex].socketCount == 0) {
                        Game.instance.scene.petPanel.showMessage("\u6b64\u88c5\u5907\u4e0d\u53ef\u9576\u5d4c", 8);
                        return;
                    } else if (GameState.equipment[PetMenuScreen.equipSlot][PetMenuScreen.listIndex].socketsUsed >= GameState.equipment[PetMenuScreen.equipSlot][PetMenuScreen.listIndex].socketCount) {
                        Game.instance.scene.petPanel.showMessage("\u9576\u5d4c\u6b21\u6570\u5df2\u6ee1", 8);
                        return;
                    } else {
                        // collect the gems in the bag
                        boolean exist = false;
                        PetMenuScreen.gemList = null;
                        // Only type-5 items whose hint is neither empty nor "-1" count as gems.
                        // Each gem found is copied as an id and count pair.
                        for (int i_2 = 0; GameState.bag != null && i_2 < GameState.bag.length; i_2++) {
                            if (GameState.itemTypes[GameState.itemIndex(GameState.bag[i_2][0])] == 5 && GameState.itemHints[GameState.itemIndex(GameState.bag[i_2][0])] != "" && !GameState.itemHints[GameState.itemIndex(GameState.bag[i_2][0])].equals("-1")) {
                                PetMenuScreen.gemList = TextUtil.appendRow(PetMenuScreen.gemList, new short[]{GameState.bag[i_2][0], GameState.bag[i_2][1]});
                                exist = true;
                            }
                        }
                        if (!exist) {
                            Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u5b9d\u77f3", 8);
                            return;
                        }
                        PetMenuScreen.gemScroll = 0;
                        PetMenuScreen.gemIndex = 0;
                        PetMenuScreen.gemSel = 0;
                        Game.instance.scene.petPanel.showPage((byte) 4, (byte) 3);
                        PetMenuScreen.selecting = 0;
                        return;
                    }
                } else {
                    return;
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.showPage((byte) 4, (byte) 1);
                Game.instance.scene.petPanel.refresh();
                return;
            } else if (keyCode == 1) {
                if (PetMenuScreen.subCursor > 0) {
                    PetMenuScreen.subCursor--;
                    return;
                }
                return;
            } else if (keyCode == 6 && PetMenuScreen.subCursor < PetMenuScreen.equipLabels.length - 1) {
                PetMenuScreen.subCursor++;
                return;
            } else {
                return;
            }
        } else if (PetMenuScreen.equipState == 3) {
            if (PetMenuScreen.selecting == 0) {
                if (keyCode == 8) {
                    if (PetMenuScreen.gemList == null) {
                        return;
                    }
                    // The length before the swap, compared afterwards to see whether a row was
                    // removed.
                    int len = PetMenuScreen.gemList.length;
                    // put the previously chosen gem back before taking the new one
                    if (PetMenuScreen.gemSel > 0) {
                        // The previous gem id is captured before the list is changed. A new row is
                        // only ever appended at the end, so gemIndex still points at the same row.
                        short oldSel = PetMenuScreen.gemList[PetMenuScreen.gemIndex][0];
                        boolean modified = false;
                        // This returns one unit of the previously chosen gem to its row, or
                        // appends a new row with a count of 1 if that row was removed earlier.
                        for (int i_3 = 0; i_3 < PetMenuScreen.gemList.length; i_3++) {
                            if (PetMenuScreen.gemList[i_3][0] == PetMenuScreen.gemSel) {
                                PetMenuScreen.gemList[i_3][1]++;
                                modified = true;
                                break;
                            }
                        }
                        if (!modified) {
                            short[][] gemListTemp = new short[PetMenuScreen.gemList.length + 1][2];
                            System.arraycopy(PetMenuScreen.gemList, 0, gemListTemp, 0, PetMenuScreen.gemList.length);
                            gemListTemp[gemListTemp.length - 1][0] = (short) PetMenuScreen.gemSel;
                            gemListTemp[gemListTemp.length - 1][1] = 1;
                            PetMenuScreen.gemList = gemListTemp;
                        }
                        PetMenuScreen.gemSel = oldSel;
                    } else {
                        PetMenuScreen.gemSel = PetMenuScreen.gemList[PetMenuScreen.gemIndex][0];
                    }
                    // This takes one unit of the newly chosen gem. The row is dropped when its
                    // count reaches 0, so the list never shows an empty stack.
                    for (int i_4 = 0; i_4 < PetMenuScreen.gemList.length; i_4++) {
                        if (PetMenuScreen.gemList[i_4][0] == PetMenuScreen.gemSel) {
                            PetMenuScreen.gemList[i_4][1]--;
                            if (PetMenuScreen.gemList[i_4][1] <= 0) {
                                PetMenuScreen.gemList = TextUtil.removeRow(PetMenuScreen.gemList, i_4);
                            }
                            break;
                        }
                    }
                    int newLen = 0;
                    if (PetMenuScreen.gemList != null) {
                        newLen = PetMenuScreen.gemList.length;
                    }
                    // The list shrank, so the scroll and cursor are pulled back to keep gemIndex
                    // inside the shorter list.
                    if (newLen < len && PetMenuScreen.gemList != null) {
                        if (PetMenuScreen.gemScroll > 0) {
                            PetMenuScreen.gemScroll--;
                        }
                        if (PetMenuScreen.gemIndex >= PetMenuScreen.gemList.length - 1) {
                            PetMenuScreen.gemIndex--;
                            return;
                        }
                        return;
                    }
                    return;
                } else if (keyCode == KeyCodes.SOFT_MIDDLE) {
                    // Confirming requires a chosen gem. It records when the process started.
                    if (PetMenuScreen.gemSel > 0) {
                        PetMenuScreen.refineReady = true;
                        PetMenuScreen.refineStart = System.currentTimeMillis();
                        return;
                    }
                    Game.instance.scene.petPanel.showMessage("\u6ca1\u6709\u9009\u62e9\u6750\u6599", 8);
                    return;
                } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                    PetMenuScreen.gemSel = 0;
                    PetMenuScreen.gemList = null;
                    Game.instance.scene.petPanel.showPage((byte) 4, (byte) 1);
                    Game.instance.scene.petPanel.refresh();
                    return;
                } else if (keyCode == 1) {
                    if (PetMenuScreen.gemList == null) {
                        return;
                    }
                    if (PetMenuScreen.gemIndex == PetMenuScreen.gemScroll && PetMenuScreen.gemScroll > 0) {
                        PetMenuScreen.gemScroll--;
                    }
                    if (PetMenuScreen.gemIndex > 0) {
                        PetMenuScreen.gemIndex--;
                        return;
                    }
                    return;
                } else if (keyCode == 6) {
                    if (PetMenuScreen.gemList == null) {
                        return;
                    }
                    if (PetMenuScreen.gemIndex < PetMenuScreen.gemList.length - 1) {
                        PetMenuScreen.gemIndex++;
                    }
                    if (PetMenuScreen.gemIndex == PetMenuScreen.gemScroll + PetMenuScreen.gemVisible) {
                        PetMenuScreen.gemScroll++;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if (PetMenuScreen.selecting == 1 && (keyCode == KeyCodes.SOFT_MIDDLE || keyCode == KeyCodes.SOFT_RIGHT)) {
                PetMenuScreen.gemSel = 0;
                PetMenuScreen.gemIndex = 0;
                PetMenuScreen.gemScroll = 0;
                Game.instance.scene.petPanel.showPage((byte) 4, (byte) 1);
                PetMenuScreen.selecting = 0;
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * This checks the job, then the level, which forceTrain bypasses. It then swaps the held item
     * n into the slot and moves the previously worn item to the end of the held list.
     */
    private static void equipItem(Character theChar, int type, int n) {
        String[] jobNames = {"\u6218\u58eb", "\u5492\u672f\u5e08", "\u6cd5\u5e08"};
        Equipment equip = GameState.equipment[type][n];
        boolean profMatched = false;
        if (Equipment.classes == null) {
            Equipment.init();
        }
        // a job id of 0 means any job may wear it
        short[] professions = TextUtil.splitShorts(Equipment.classes[GameState.equipIndex(equip.id)], ",");
        for (int i_2 = 0; i_2 < professions.length; i_2++) {
            if (professions[i_2] == 0 || professions[i_2] == theChar.job) {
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
        short equipLevel = Equipment.levels[GameState.equipIndex(GameState.equipment[type][n].id)];
        if (ParamsHolder.forceTrain || theChar.stats[0] >= equipLevel) {
            levelOk = true;
        }
        if (levelOk) {
            // The worn id and item are captured before they are overwritten, so they can be
            // returned to the held list.
            short eid = theChar.equippedIds[type];
            Equipment oldequip = theChar.equipped[type];
            theChar.equippedIds[type] = GameState.equipIds[type][n];
            theChar.equipped[type] = new Equipment();
            theChar.equipped[type] = GameState.equipment[type][n];
            // Both parallel lists drop index n before the old item is appended, which keeps their
            // indices aligned.
            GameState.equipIds[type] = TextUtil.removeAt(GameState.equipIds[type], n);
            GameState.equipment[type] = GameState.removeEquipAt(GameState.equipment[type], n);
            if (eid > 0) {
                GameState.equipIds[type] = TextUtil.appendShort(GameState.equipIds[type], eid);
                GameState.equipment[type] = GameState.appendEquip(GameState.equipment[type], oldequip);
            }
            GameState.unequip(theChar);
            return;
        }
        Game.instance.scene.petPanel.showMessage("\u7b49\u7ea7\u4e0d\u8db3!", 8);
    }

    /**
     * This scans the record store names for saveName. When a save exists, it loads one preview
     * animation per character id.
     */
    private static void loadSaveSlots() {
        PetMenuScreen.saveSlot = 0;
        int i = 0;
        String[] temp = RecordStore.listRecordStores();
        while (temp != null && i < temp.length) {
            if (temp[i].equals(GameState.saveName)) {
                GameState.hasSave = true;
                GameState.loadSlots();
            }
            i++;
        }
        if (GameState.hasSave) {
            PetMenuScreen.saveSlots = new AnimPlayer[GameState.chrIds.length];
            int i_2 = 0;
            while (i_2 < PetMenuScreen.saveSlots.length) {
                PetMenuScreen.saveSlots[i_2] = new AnimPlayer();
                PetMenuScreen.saveSlots[i_2].load(new StringBuffer().append("/av/chr").append(GameState.chrIds[i_2]).append(".av").toString());
                i_2++;
            }
        }
    }

    private static void handleRefineKey(int keyCode) {
        if (Game.instance.scene.petPanel.refineStep == 0) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                if (GameState.equipment[0] == null) {
                    Game.instance.showMessage("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 10);
                    return;
                } else if (PetMenuScreen.listIndex >= GameState.equipment[0].length) {
                    Game.instance.showMessage("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 10);
                    return;
                } else {
                    Game.instance.scene.petPanel.refineStep = 1;
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.mode = 1;
                returnToTitle();
                Game.instance.scene.hitTester.activate(5);
            }
            // The arrow keys are checked in a separate chain, so they still apply after the select
            // and back handling above.
            if (keyCode == 5) {
                if (PetMenuScreen.listIndex < Config.maxItems - 1) {
                    PetMenuScreen.listIndex++;
                }
                // This is the same list paging as the equipment list. Both share listIndex and
                // listPage, and returnToTitle resets them.
                if (PetMenuScreen.listIndex - (PetMenuScreen.listPage * PetMenuScreen.listColumns) >= PetMenuScreen.listColumns * PetMenuScreen.listVisible) {
                    PetMenuScreen.listPage++;
                }
            } else if (keyCode == 2) {
                if (PetMenuScreen.listPage > 0 && PetMenuScreen.listIndex == PetMenuScreen.listPage * PetMenuScreen.listColumns) {
                    PetMenuScreen.listPage--;
                }
                if (PetMenuScreen.listIndex > 0) {
                    PetMenuScreen.listIndex--;
                }
            } else if (keyCode == 6) {
                if (PetMenuScreen.listIndex + PetMenuScreen.listColumns <= Config.maxItems - 1) {
                    PetMenuScreen.listIndex += PetMenuScreen.listColumns;
                } else if (PetMenuScreen.listIndex < Config.maxItems - 1) {
                    PetMenuScreen.listIndex++;
                }
                if (PetMenuScreen.listIndex - (PetMenuScreen.listPage * PetMenuScreen.listColumns) >= PetMenuScreen.listColumns * PetMenuScreen.listVisible) {
                    PetMenuScreen.listPage++;
                }
            } else if (keyCode == 1) {
                if (PetMenuScreen.listIndex - PetMenuScreen.listColumns >= 0) {
                    PetMenuScreen.listIndex -= PetMenuScreen.listColumns;
                } else if (PetMenuScreen.listIndex > 0) {
                    PetMenuScreen.listIndex--;
                }
                if (PetMenuScreen.listPage > 0 && PetMenuScreen.listIndex < PetMenuScreen.listPage * PetMenuScreen.listColumns) {
                    PetMenuScreen.listPage--;
                }
            }
        } else if (Game.instance.scene.petPanel.refineStep == 1) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                Game.instance.scene.petPanel.refineStep = 2;
                Log.print(new StringBuffer().append("\u9009\u4e2d\u7684\u88c5\u5907id\u4e3a ").append(GameState.equipment[0][PetMenuScreen.listIndex].id).toString());
                Log.print(new StringBuffer().append("\u9009\u4e2d\u7684\u88c5\u5907\u5f3a\u5316\u6b21\u6570\u4e3a ").append(GameState.equipment[0][PetMenuScreen.listIndex].refineLevel).toString());
                // success chance drops by 15 per refine level, never below 10
                Game.instance.scene.petPanel.refineRate = (short) (90 - 15 * GameState.equipment[0][PetMenuScreen.listIndex].refineLevel);
                // For example, refine level 0 gives 90, level 1 gives 75, level 5 gives 15, and
                // level 6 would give 0, so it is raised to 10.
                if (Game.instance.scene.petPanel.refineRate < 10) {
                    Game.instance.scene.petPanel.refineRate = 10;
                }
                // The cost is one fifth of the price. For example, a price of 500 gives 100.
                PetMenuScreen.refineCost = (short) (Equipment.prices[GameState.equipment[0][PetMenuScreen.listIndex].id] / 5);
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.refineStep = 0;
            }
        } else if (Game.instance.scene.petPanel.refineStep == 2) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                if (GameState.gold < PetMenuScreen.refineCost) {
                    Game.instance.showMessage("\u91d1\u94b1\u4e0d\u8db3", 10);
                    Game.instance.scene.petPanel.refineStep = 0;
                    return;
                }
                // The bonus type is drawn before the success roll and is drawn on every attempt,
                // even a failed one. Its values 0 to 4 match the five bonus branches below.
                int bonusType = DrawUtil.randomRange(0, 4);
                // Gold is taken before the roll, so the cost is paid whether the refine succeeds
                // or fails. The cost comes from step 1, and a back press from step 2 returns there
                // to recompute it.
                GameState.gold -= PetMenuScreen.refineCost;
                int r = DrawUtil.randomRange(0, 100);
                // Success when the roll is at or below refineRate, so a higher refineRate means a
                // higher chance.
                if (r <= Game.instance.scene.petPanel.refineRate) {
                    GameState.equipment[0][PetMenuScreen.listIndex].refineLevel++;
                    GameState.equipment[0][PetMenuScreen.listIndex].attack += GameState.equipment[0][PetMenuScreen.listIndex].attack / 10;
                    // The message uses attack / 10 computed from the attack value after the
                    // increase above.
                    PetMenuScreen.refineMessage = new StringBuffer().append("\u7cbe\u70bc\u6210\u529f\uff0c\u653b\u51fb\u589e\u52a0").append(GameState.equipment[0][PetMenuScreen.listIndex].attack / 10).toString();
                    if (bonusType == 0) {
                        int r2 = DrawUtil.randomRange(100, 300);
                        GameState.equipment[0][PetMenuScreen.listIndex].hp += r2;
                        PetMenuScreen.refineMessage = new StringBuffer().append(PetMenuScreen.refineMessage).append(" \u751f\u547d\u589e\u52a0").append(r2).toString();
                    } else if (bonusType == 1) {
                        int r3 = DrawUtil.randomRange(100, 300);
                        GameState.equipment[0][PetMenuScreen.listIndex].magic += r3;
                        PetMenuScreen.refineMessage = new StringBuffer().append(PetMenuScreen.refineMessage).append(" \u9b54\u6cd5\u589e\u52a0").append(r3).toString();
                    } else if (bonusType == 2) {
                        int r4 = DrawUtil.randomRange(10, 20);
                        GameState.equipment[0][PetMenuScreen.listIndex].defense += r4;
                        PetMenuScreen.refineMessage = new StringBuffer().append(PetMenuScreen.refineMessage).append(" \u9632\u5fa1\u589e\u52a0").append(r4).toString();
                    } else if (bonusType == 3) {
                        int r5 = DrawUtil.randomRange(1, 3);
                        GameState.equipment[0][PetMenuScreen.listIndex].crit += r5;
                        PetMenuScreen.refineMessage = new StringBuffer().append(PetMenuScreen.refineMessage).append(" \u66b4\u51fb\u7387\u589e\u52a0").append(r5).toString();
                    } else if (bonusType == 4) {
                        int r6 = DrawUtil.randomRange(10, 20);
                        GameState.equipment[0][PetMenuScreen.listIndex].agility += r6;
                        PetMenuScreen.refineMessage = new StringBuffer().append(PetMenuScreen.refineMessage).append(" \u654f\u6377\u589e\u52a0").append(r6).toString();
                    }
                    Game.instance.scene.petPanel.refineStep = 3;
                    return;
                }
                // a failed refine resets the weapon
                Game.instance.showMessage("\u7cbe\u70bc\u5931\u8d25,\u653b\u51fb\u529b\u53d8\u4e3a20", 20);
                GameState.equipment[0][PetMenuScreen.listIndex].refineLevel = 0;
                GameState.equipment[0][PetMenuScreen.listIndex].attack = 20;
                GameState.equipment[0][PetMenuScreen.listIndex].defense = 0;
                GameState.equipment[0][PetMenuScreen.listIndex].hp = 0;
                GameState.equipment[0][PetMenuScreen.listIndex].crit = 0;
                GameState.equipment[0][PetMenuScreen.listIndex].agility = 0;
                GameState.equipment[0][PetMenuScreen.listIndex].magic = 0;
                Game.instance.scene.petPanel.refineRate = 90;
                Game.instance.scene.petPanel.refineStep = 0;
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.refineStep = 1;
            }
        } else if (Game.instance.scene.petPanel.refineStep == 3) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE || keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.refineStep = 0;
            }
        }
    }

    private static void handleSystemKey(int keyCode) {
        if (PetMenuScreen.systemState == 6) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.showPage((byte) 8, (byte) 0);
            } else if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                PetMenuScreen.systemState = 0;
            }
        } else if (PetMenuScreen.systemState == 0) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.showPage((byte) 0, (byte) 0);
                Game.instance.scene.petPanel.refresh();
                return;
            } else if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                int sysINdex = Game.instance.scene.petPanel.sysCursor;
                if (PetMenuScreen.menuLabels[sysINdex].equals("\u8d85\u503c\u670d\u52a1")) {
                    Game.instance.scene.petPanel.close();
                    String soId = Device.model;
                    // Image release is skipped for the fixed list of model names.
                    if (!soId.equals("N73") && !soId.equals("N7610") && !soId.equals("N5800") && !soId.equals("E62") && !soId.equals("W958C") && Game.instance.scene.petPanel != null) {
                        Game.instance.scene.petPanel.releaseImages();
                    }
                    Game.instance.scene.petPanel = null;
                    PetMenuScreen.gameData = null;
                    DrawUtil.clearCache();
                    ParamsHolder.openScreen("/bin/smsmenu.bin");
                } else if (PetMenuScreen.menuLabels[sysINdex].equals("\u50a8\u5b58\u8fdb\u5ea6")) {
                    Game.instance.scene.petPanel.showPage((byte) 8, (byte) 1);
                    loadSaveSlots();
                } else if (PetMenuScreen.menuLabels[sysINdex].equals("\u8bfb\u53d6\u8fdb\u5ea6")) {
                    Game.instance.scene.petPanel.showPage((byte) 8, (byte) 2);
                    loadSaveSlots();
                } else if (PetMenuScreen.menuLabels[sysINdex].startsWith("\u97f3\u4e50")) {
                    // each press raises the volume by 30 and wraps to 0
                    GameState.musicIndex++;
                    GameState.musicVolume += 30;
                    if (GameState.musicIndex > GameState.musicNames.length - 1) {
                        GameState.musicIndex = 0;
                        GameState.musicVolume = 0;
                    }
                    if (GameState.musicVolume > 90) {
                        GameState.musicVolume = 0;
                    }
                    // The menu label is replaced by the music name, which is why the check above
                    // uses startsWith rather than equals.
                    PetMenuScreen.menuLabels[sysINdex] = GameState.musicNames[GameState.musicIndex];
                    if (Main.music != null) {
                        Main.music.setVolume(GameState.musicVolume);
                    }
                    Log.print(new StringBuffer().append("\u6e38\u620f\u97f3\u4e50\u5927\u5c0f\u4e3a ").append(GameState.musicVolume).toString());
                    Log.print(new StringBuffer().append("\u6e38\u620f\u97f3\u4e50\u663e\u793a\u4e3a ").append(GameState.musicIndex).toString());
                } else if (PetMenuScreen.menuLabels[sysINdex].equals("\u8fd4\u56de\u6807\u9898")) {
                    PetMenuScreen.systemState = 4;
                } else {
                    if (PetMenuScreen.menuLabels[sysINdex].equals("QQ\u79ef\u5206\u4e0a\u4f20")) {
                        Game.instance.scene.petPanel.refresh();
                        PetMenuScreen.systemState = 6;
                    }
                    return;
                }
            } else if (keyCode == 1) {
                Game.instance.scene.petPanel.sysCursor--;
                // Adding the length before taking the remainder makes up from the first entry wrap
                // to the last.
                Game.instance.scene.petPanel.sysCursor = (Game.instance.scene.petPanel.sysCursor + PetMenuScreen.menuLabels.length) % PetMenuScreen.menuLabels.length;
                return;
            } else if (keyCode == 6) {
                Game.instance.scene.petPanel.sysCursor++;
                Game.instance.scene.petPanel.sysCursor = Game.instance.scene.petPanel.sysCursor % PetMenuScreen.menuLabels.length;
                return;
            } else {
                return;
            }
        } else if (PetMenuScreen.systemState == 1) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                // saving is not allowed on map 64
                if (GameState.mapId == 64) {
                    Game.instance.scene.petPanel.showMessage("\u5f53\u524d\u573a\u666f\u4e0d\u80fd\u5b58\u6863", 10);
                    return;
                } else if (GameState.slotUsed[PetMenuScreen.saveSlot] == 1) {
                    PetMenuScreen.pendingSystem = 1;
                    PetMenuScreen.confirmText = "\u786e\u5b9a\u8986\u76d6\u5f53\u524d\u5b58\u6863\uff1f";
                    PetMenuScreen.systemState = 5;
                    return;
                } else {
                    GameState.hasSave = true;
                    GameState.saveSlot(PetMenuScreen.saveSlot);
                    GameState.loadSlot(PetMenuScreen.saveSlot);
                    if (GameState.hasSave) {
                        PetMenuScreen.saveSlots = new AnimPlayer[GameState.chrIds.length];
                        for (int i = 0; i < PetMenuScreen.saveSlots.length; i++) {
                            PetMenuScreen.saveSlots[i] = new AnimPlayer();
                            PetMenuScreen.saveSlots[i].load(new StringBuffer().append("/av/chr").append(GameState.chrIds[i]).append(".av").toString());
                        }
                    }
                    PetMenuScreen.systemState = 1;
                    return;
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.showPage((byte) 8, (byte) 0);
                return;
            } else if (keyCode == 6) {
                // The slot cursor stays within 0..slotCount - 1.
                if (PetMenuScreen.saveSlot < Device.slotCount - 1) {
                    PetMenuScreen.saveSlot++;
                    return;
                }
                return;
            } else if (keyCode == 1 && PetMenuScreen.saveSlot > 0) {
                PetMenuScreen.saveSlot--;
                return;
            } else {
                return;
            }
        } else if (PetMenuScreen.systemState == 2) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                if (GameState.slotUsed[PetMenuScreen.saveSlot] == 1) {
                    PetMenuScreen.pendingSystem = 2;
                    PetMenuScreen.systemState = 5;
                    PetMenuScreen.confirmText = "\u786e\u5b9a\u8bfb\u53d6\u5f53\u524d\u5b58\u6863\uff1f";
                    return;
                }
                return;
            } else if (keyCode != KeyCodes.SOFT_RIGHT) {
                if (keyCode == 6) {
                    if (PetMenuScreen.saveSlot < Device.slotCount - 1) {
                        PetMenuScreen.saveSlot++;
                        return;
                    }
                    return;
                } else if (keyCode == 1 && PetMenuScreen.saveSlot > 0) {
                    PetMenuScreen.saveSlot--;
                    return;
                } else {
                    return;
                }
            } else {
                Game.instance.scene.petPanel.showPage((byte) 8, (byte) 0);
                return;
            }
        } else if (PetMenuScreen.systemState == 4) {
            if (keyCode != 8 && keyCode != KeyCodes.SOFT_MIDDLE) {
                if (keyCode == KeyCodes.SOFT_RIGHT) {
                    Game.instance.scene.petPanel.showPage((byte) 8, (byte) 0);
                    return;
                } else {
                    return;
                }
            }
            // This clears the panel, pauses 300 ms, stops the scene music, shows the cover, resets
            // the game state, and restarts the title music if music is on.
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
                Main.self.playMusic(Config.musicResource, -1, GameState.musicVolume);
            }
        } else if (PetMenuScreen.systemState == 3) {
            if (keyCode == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.petPanel.showPage((byte) 8, (byte) 0);
            }
            if (keyCode == 5) {
                if (!Device.musicOn) {
                    Device.musicOn = true;
                }
                // The volume stays within 0..90 in steps of 30. Turning it up also switches music
                // on and starts playback when no player exists.
                if (GameState.musicVolume < 90) {
                    GameState.musicVolume += 30;
                }
                if (GameState.musicVolume >= 90) {
                    GameState.musicVolume = 90;
                }
                if (Main.music != null) {
                    Main.music.setVolume(GameState.musicVolume);
                } else {
                    Main.self.playMusic(Config.musicResource, -1, GameState.musicVolume);
                }
            }
            if (keyCode == 2) {
                if (GameState.musicVolume > 0) {
                    // Turning it down stops at 0 and only adjusts a player that is already
                    // running. It never starts playback.
                    GameState.musicVolume -= 30;
                }
                if (GameState.musicVolume <= 0) {
                    GameState.musicVolume = 0;
                }
                if (Main.music != null) {
                    Main.music.setVolume(GameState.musicVolume);
                }
            }
        } else if (PetMenuScreen.systemState == 5) {
            if (keyCode == 8 || keyCode == KeyCodes.SOFT_MIDDLE) {
                // A pendingSystem of 2 means load. Any other value means save.
                if (PetMenuScreen.pendingSystem != 2) {
                    saveGame();
                    PetMenuScreen.pendingSystem = 0;
                    PetMenuScreen.systemState = 1;
                    Game.instance.scene.petPanel.showMessage("\u4fdd\u5b58\u6210\u529f", 8);
                    return;
                }
                PetMenuScreen.pendingSystem = 0;
                if (GameState.slotUsed[PetMenuScreen.saveSlot] == 1) {
                    // There are only two slot names, so loading assumes saveSlot is 0 or 1.
                    String[] slotNames = {"\u8fdb\u5ea6\u4e00", "\u8fdb\u5ea6\u4e8c"};
                    Game.instance.scene.mode = 0;
                    returnToTitle();
                    Game.instance.scene.petPanel = null;
                    Game.instance.scene.lastMapName = null;
                    GameState.reset();
                    Game.instance.scene.loadGame(slotNames[PetMenuScreen.saveSlot]);
                }
            } else if (keyCode == KeyCodes.SOFT_RIGHT) {
                // Cancel returns to the state that opened the prompt.
                PetMenuScreen.systemState = PetMenuScreen.pendingSystem;
                PetMenuScreen.pendingSystem = 0;
            }
        }
    }

    /**
     * This saves the current slot, reloads it to refresh the slot previews, and always returns
     * true.
     */
    private static boolean saveGame() {
        GameState.hasSave = true;
        GameState.saveSlot(PetMenuScreen.saveSlot);
        GameState.loadSlot(PetMenuScreen.saveSlot);
        if (GameState.hasSave) {
            int i = 0;
            PetMenuScreen.saveSlots = new AnimPlayer[GameState.chrIds.length];
            while (i < PetMenuScreen.saveSlots.length) {
                PetMenuScreen.saveSlots[i] = new AnimPlayer();
                PetMenuScreen.saveSlots[i].load(new StringBuffer().append("/av/chr").append(GameState.chrIds[i]).append(".av").toString());
                i++;
            }
        }
        return true;
    }

    public static boolean returnToTitle() {
        Game.instance.scene.petPanel.close();
        String soId = Device.model;
        // The null check runs after close, and images are released only for models not in the
        // list.
        if (!soId.equals("N73") && !soId.equals("N7610") && !soId.equals("N5800") && !soId.equals("E62") && !soId.equals("W958C") && Game.instance.scene.petPanel != null) {
            Game.instance.scene.petPanel.releaseImages();
        }
        Game.instance.scene.petPanel = null;
        PetMenuScreen.gameData = null;
        DrawUtil.clearCache();
        if (Device.resetOnExit) {
            Game.instance.scene.resetView();
        }
        try {
            // A short pause before the view state is reset.
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The list cursor and page are shared with the equipment and refine screens, so they are
        // cleared on exit.
        PetMenuScreen.listIndex = 0;
        PetMenuScreen.listPage = 0;
        Game.instance.scene.mode = 1;
        return true;
    }

    /**
     * The test is strict on all four edges. For example, with rx 10 and rw 5, only vx 11..14 is
     * inside.
     */
    public static boolean isPointInRect(int vx, int vy, int rx, int ry, int rw, int rh) {
        if (rx >= vx || vx >= rx + rw || ry >= vy || vy >= ry + rh) {
            return false;
        }
        return true;
    }
}
