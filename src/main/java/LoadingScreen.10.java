import javax.microedition.lcdui.Image;

public final class LoadingScreen {
  /**
   * Indices below 10 are the player side, which is synced back to actors. Indices 10 and up are
   * the other side.
   */
  public Unit[] units = new Unit[20];
  public int menuState = 0;
  boolean needsRedraw = false;
  private int counter;
  private boolean attacking;
  private Image backgroundImage;
  private Image cursorImage;
  private Image arrowImage2;
  private Image arrowIcon;
  private Image buttonSheet;
  private AnimPlayer captureSprite;
  private Image heroFrame;
  private Image panelImage;
  private Image emblem;
  private Image backImage;
  private Image iconImage;
  private int[] layout;
  private LicenseCheck attackFrame;
  private LicenseCheck counterEffect;
  private int currentId;
  /**
   * One row per unit. Column 0 is a unit id, 1 the order kind (1, 4 or 8 handled here), 2 the
   * target id, 3 the skill id, and 4 an amount passed to castSkill and added to skill exp. -1
   * marks an empty field.
   */
  private int[][] orders;
  /**
   * Turn order, where column 0 of each row is the id of the unit acting at that step.
   */
  private short[][] queue;
  private AnimPlayer attackAnim;
  private AnimPlayer effectSprite;
  public Character[] actors;
  public short[] fixedPetIds;
  private int actionTimer;

  private void runTurn() {
    // Unit 0 at state 128 restarts the battle, or opens the SMS panel first when enabled. Quest
    // mode returns straight after the restart.
    if (this.units[0].state == 128) {
      this.resetUnits();
      this.resetAllUnits();
      this.startBattle();
      if (GameScene.state.hud.hitTester.questMode) return;
      if (ResourceLoader.smsEnabled) {
        ResourceLoader.loadConfig("/bin/smsmenu.bin");
        GameScene.state.hud.smsPanel.open(7);
        this.menuState = 1;
      } else {
        this.startBattle();
      }
      return;
    } else {
      if (allEnemiesDefeated()) {
        this.resetUnits();
        this.endBattle();
        return;
      }
      if (this.counter >= this.queue.length) {
        this.resetUnits();
        this.advanceBattleTurn();
        return;
      }

      // Column 0 is left alone because it is read as a unit id. Only the order fields of dead
      // units are reset.
      for (int ii = 0; ii < this.units.length; ++ii) {
        if (this.units[ii] != null && this.units[ii].dead) {
          this.units[ii].sprite.hidden = true;

          for (int iii = 1; iii < this.orders[ii].length; ++iii) {
            this.orders[ii][iii] = -1;
          }
        }
      }

      if (this.units[this.currentId] != null) {
        int order;
        byte[] idResult;
        int randomAction;
        // Stunned units fall through with no action, and their order is still cleared below.
        if ((order = this.orders[this.currentId][1]) == 1 && this.units[this.currentId].stunTurns == 0) {
          if (this.orders[this.currentId][2] != -1) {
            // a confused unit picks a random target other than itself
            if (this.units[this.currentId].confusedTurns != 0) {
              idResult = this.collectAlive(0, this.units.length);
              byte[] row = TextUtil.remove(idResult, this.currentId);
              if (row.length > 1) {
                randomAction = DrawUtil.randomInt(0, row.length);
                this.orders[this.currentId][2] = row[randomAction];
              } else {
                this.orders[this.currentId][2] = row[0];
              }
            }
            Log.print("位置1");
            this.units[this.currentId].targetId = this.pickTarget(this.orders[this.currentId][2]);
            this.orders[this.currentId][2] = this.units[this.currentId].targetId;
            this.units[this.currentId].targetId = this.orders[this.currentId][2];
            this.units[this.currentId].hitPoint = this.calcHitPoint(this.units[this.currentId].targetId, this.currentId);

            // Only ids below 9 can crit. A roll no greater than critRate sets critical, and
            // alwaysCrit forces it regardless of the roll.
            if (this.currentId < 9) {
              if ((randomAction = DrawUtil.randomInt(1, 100)) <= this.units[this.currentId].critRate) {
                this.units[this.currentId].critical = true;
              }

              if (this.units[this.currentId].alwaysCrit) {
                this.units[this.currentId].critical = true;
              }
            }

            this.attack(this.currentId, this.units[this.currentId].targetId);

            // A confused unit whose target is on its own side (both ids above 9, or both below 10)
            // runs to it with its own hit effect in state 5. A target on the other side takes the
            // ordinary state 6 path.
            if (this.units[this.currentId].confusedTurns != 0) {
              byte[] targetidd;
              if (this.currentId > 9) {
                if (this.units[this.currentId].targetId > 9) {
                  this.units[this.currentId].moveToTarget = true;
                  targetidd = new byte[1];
                  targetidd[0] = (byte) this.units[this.currentId].targetId;
                  this.units[this.currentId].effects = new AnimPlayer[1];
                  this.units[this.currentId].effects[0] = new AnimPlayer();
                  this.units[this.currentId].effects[0].load("/ft/gongji1.av", 1);
                  this.units[this.currentId].targets = targetidd;
                  this.units[this.currentId].state = 5;
                  System.out.println("敵方中混亂currentId：："+this.currentId+"混亂攻擊目標：："+this.units[this.currentId].targetId);
                  this.units[this.currentId].sprite.setAction(4);
                } else {
                  this.units[this.currentId].state = 6;
                  this.units[this.currentId].sprite.setAction(1);
                }
              } else if (this.units[this.currentId].targetId < 10) {
                targetidd = new byte[1];
                targetidd[0] = (byte) this.units[this.currentId].targetId;
                this.units[this.currentId].effects = new AnimPlayer[1];
                this.units[this.currentId].effects[0] = new AnimPlayer();
                this.units[this.currentId].effects[0].load("/ft/gongji1.av");
                this.units[this.currentId].targets = targetidd;
                this.units[this.currentId].moveToTarget = true;
                this.units[this.currentId].playAction(4, 0);
                this.units[this.currentId].state = 5;
              } else {
                this.units[this.currentId].state = 6;
                this.units[this.currentId].sprite.setAction(1);
              }
            } else {
              this.units[this.currentId].state = 6;
              this.units[this.currentId].sprite.setAction(1);
            }

            this.orders[this.currentId][1] = -1;
            this.orders[this.currentId][2] = -1;
          }
        } else if (order == 4 && this.units[this.currentId].stunTurns == 0) {
          int skillIndex;
          if (this.orders[this.currentId][3] != -1) {
            if (this.units[this.currentId].confusedTurns == 0) {
              // skill 39 is the combined attack of all able party members
              if (this.orders[this.currentId][3] == 39) {
                byte[] attackers = this.collectAttackers();
                this.units[this.currentId].comboMembers = attackers;
                this.units[this.currentId].targetId = this.orders[this.currentId][2];
                Log.print(attackers, "合擊");
                Log.print(this.orders, "指令");
                this.applyGroupAttack(attackers, this.orders[this.currentId][2]);

                // Each attacker is a row index into orders, and column 0 of that row gives the
                // unit id. Living members take the leader's target, get their own hitPoint, and
                // have their orders cleared so they do not act again this turn.
                for (int index = 0; index < attackers.length; ++index) {
                  if (!this.units[this.orders[attackers[index]][0]].dead) {
                    this.units[this.orders[attackers[index]][0]].targetId = this.units[this.currentId].targetId;
                    this.units[this.orders[attackers[index]][0]].hitPoint = this.calcHitPoint(this.units[this.currentId].targetId, this.orders[attackers[index]][0]);
                    this.units[this.orders[attackers[index]][0]].comboJoined = true;
                    this.units[this.orders[attackers[index]][0]].state = 6;
                    this.units[this.orders[attackers[index]][0]].sprite.setAction(1);
                    this.orders[this.orders[attackers[index]][0]][1] = -1;
                    this.orders[this.orders[attackers[index]][0]][2] = -1;
                    Log.print("2currentId=" + this.currentId + ",order=" + this.orders[this.currentId][1]);
                  }
                }

                // The leader is dropped from comboMembers by its slot value, not by its unit id.
                this.units[this.currentId].comboMembers = TextUtil.remove(this.units[this.currentId].comboMembers, this.units[this.currentId].slot);
              } else {
                // randomAction is reused here to hold the skill's table index.
                randomAction = GameState.skillIndexOf(this.orders[this.currentId][3]);
                // A self-target skill keeps the chosen target only while it exists and is alive,
                // otherwise it falls back on the caster. Other skills need the target to exist,
                // not to be alive.
                if (SkillData.selfTarget[randomAction] == 1) {
                  if (this.orders[this.currentId][2] != -1 && this.units[this.orders[this.currentId][2]] != null && !this.units[this.orders[this.currentId][2]].dead) {
                    this.units[this.currentId].targetId = this.orders[this.currentId][2];
                  } else {
                    this.units[this.currentId].targetId = this.currentId;
                  }
                } else if (this.orders[this.currentId][2] != -1 && this.units[this.orders[this.currentId][2]] != null) {
                  this.units[this.currentId].targetId = this.orders[this.currentId][2];
                } else {
                  this.units[this.currentId].targetId = this.currentId;
                }

                this.units[this.currentId].skillId = this.orders[this.currentId][3];
                this.castSkill(this.units[this.currentId], this.units[this.currentId].skillId, this.orders[this.currentId][4]);
                // Self-target skills play action 5 in place with state 17. Slot 0 casts without
                // moving, and every other slot runs to the target.
                if (SkillData.selfTarget[randomAction] == 1) {
                  this.units[this.currentId].playAction(5, 0);
                  this.units[this.currentId].state = 17;
                } else if (this.units[this.currentId].slot == 0) {
                  this.units[this.currentId].state = 5;
                } else {
                  this.units[this.currentId].moveToTarget = true;
                  this.units[this.currentId].playAction(4, 0);
                  this.units[this.currentId].state = 5;
                }

                if (this.units[this.currentId].skillId != 39 && this.currentId < 10) {
                  skillIndex = -1;

                  for (int index = 0; index < this.units[this.currentId].skills.length; ++index) {
                    if (this.units[this.currentId].skills[index].id == this.orders[this.currentId][3]) {
                      skillIndex = index;
                      break;
                    }
                  }

                  // using a skill gains it experience; a full bar raises its level
                  if (skillIndex != -1 && this.units[this.currentId].skills[skillIndex].level <= this.units[this.currentId].skills[skillIndex].maxLevel) {
                    byte levelUp = 0;
                    // The gain is orders column 4, doubled when doubleExp is on.
                    if (ResourceLoader.doubleExp) {
                      this.units[this.currentId].skills[skillIndex].exp += 2 * this.orders[this.currentId][4];
                    } else {
                      this.units[this.currentId].skills[skillIndex].exp += this.orders[this.currentId][4];
                    }

                    if (this.units[this.currentId].skills[skillIndex].exp >= this.units[this.currentId].skills[skillIndex].expNeeded) {
                      levelUp = (byte)(this.units[this.currentId].skills[skillIndex].level < this.units[this.currentId].skills[skillIndex].maxLevel ? 0 : 1);
                      if (levelUp == 0) {
                        levelUp = 1;
                      } else {
                        this.units[this.currentId].skills[skillIndex].exp = this.units[this.currentId].skills[skillIndex].expNeeded;
                      }

                      // Skill level never goes past 10. The message shows the old and new level.
                      if (levelUp != 0 && this.units[this.currentId].skills[skillIndex].level < 10) {
                        ++this.units[this.currentId].skills[skillIndex].level;
                        this.units[this.currentId].skills[skillIndex].exp = 0;
                        // Multiplication binds tighter than the shift, so this is 2*(level+1)^2.
                        // For example, reaching level 3 sets expNeeded to 2*16 = 32.
                        this.units[this.currentId].skills[skillIndex].expNeeded = (this.units[this.currentId].skills[skillIndex].level + 1) * (this.units[this.currentId].skills[skillIndex].level + 1) << 1;
                        int nameIndex = GameState.skillIndexOf(this.units[this.currentId].skills[skillIndex].id);
                        String message = SkillData.names[nameIndex] + "  " + (this.units[this.currentId].skills[skillIndex].level - 1) + "级->" + this.units[this.currentId].skills[skillIndex].level + "级";
                        GameScene.state.showMessage(message, 10);
                      }
                    }
                  }
                }

                this.orders[this.currentId][1] = -1;
                this.orders[this.currentId][2] = -1;
              }
            } else {
              // A confused caster casts nothing and instead attacks a random other living unit,
              // with the same own-side rule as a plain attack.
              idResult = this.collectAlive(0, this.units.length);
              byte[] result = TextUtil.remove(idResult, this.currentId);
              if (result.length > 1) {
                int skillIdx = DrawUtil.randomInt(0, result.length);
                this.orders[this.currentId][2] = result[skillIdx];
              } else {
                this.orders[this.currentId][2] = result[0];
              }
              Log.print("位置2");
              this.units[this.currentId].targetId = this.pickTarget(this.orders[this.currentId][2]);
              this.attack(this.currentId, this.units[this.currentId].targetId);
              this.units[this.currentId].hitPoint = this.calcHitPoint(this.units[this.currentId].targetId, this.currentId);
              byte[] targetList;
              if (this.currentId > 9) {
                if (this.units[this.currentId].targetId > 9) {
                  Log.print("技能目标>9 id为" + this.units[this.currentId].targetId);
                  this.units[this.currentId].moveToTarget = true;
                  targetList = new byte[1];
                  targetList[0] = (byte)this.units[this.currentId].targetId;
                  this.units[this.currentId].effects = new AnimPlayer[1];
                  this.units[this.currentId].effects[0] = new AnimPlayer();
                  this.units[this.currentId].effects[0].load("/ft/gongji1.av", 1);
                  this.units[this.currentId].targets = targetList;
                  this.units[this.currentId].playAction(4, 0);
                  this.units[this.currentId].state = 5;
                  System.out.println("技能回合敵方中混亂currentId：："+this.currentId+"混亂攻擊目標：："+this.units[this.currentId].targetId);
                } else {
                  this.units[this.currentId].state = 6;
                  this.units[this.currentId].sprite.setAction(1);
                }
              } else if (this.units[this.currentId].targetId < 10) {
                targetList = new byte[1];
                targetList[0] = (byte)this.units[this.currentId].targetId;
                this.units[this.currentId].effects = new AnimPlayer[1];
                this.units[this.currentId].effects[0] = new AnimPlayer();
                this.units[this.currentId].effects[0].load("/ft/gongji1.av", 1);
                this.units[this.currentId].targets = targetList;
                this.units[this.currentId].moveToTarget = true;
                this.units[this.currentId].playAction(4, 0);
                this.units[this.currentId].state = 5;
                System.out.println("技能回合我方中混亂currentId：："+this.currentId+"混亂攻擊目標：："+this.units[this.currentId].targetId);
              } else {
                this.units[this.currentId].state = 6;
                this.units[this.currentId].sprite.setAction(1);
              }
            }
          }
        } else if (order == 8) {
          this.units[this.currentId].targetId = this.orders[this.currentId][2];
          this.units[this.currentId].playAction(4, 0);
          this.units[this.currentId].state = 18;
          this.orders[this.currentId][1] = -1;
          this.orders[this.currentId][2] = -1;
          Log.print("4currentId=" + this.currentId + ",order=" + this.orders[this.currentId][1]);
        }

        // Orders are cleared on every call, so later calls for the same unit skip every branch
        // above and only wait here for its state to return to 0 or for it to die.
        this.orders[this.currentId][1] = -1;
        this.orders[this.currentId][2] = -1;
        // The counter moves on only once the current unit's state is back to 0. A dead unit next
        // in the queue leaves currentId unchanged while the counter still advances.
        if (this.units[this.currentId].state == 0 && this.orders[this.currentId][1] == -1) {
          ++this.counter;
          this.actionTimer = 0;
          if (this.counter < this.queue.length) {
            if (!this.units[this.queue[this.counter][0]].dead) {
              this.currentId = this.queue[this.counter][0];
              return;
            }

            if (this.units[0].state == 128) {
              this.resetUnits();
              this.resetAllUnits();
              if (GameScene.state.hud.hitTester.questMode) {
                this.startBattle();
                return;
              }

              if (ResourceLoader.smsEnabled) {
                ResourceLoader.loadConfig("/bin/smsmenu.bin");
                GameScene.state.hud.smsPanel.open(7);
                this.menuState = 1;
              } else {
                this.startBattle();
              }

              return;
            }

            if (allEnemiesDefeated()) {
              this.resetUnits();
              this.endBattle();
              return;
            }
          }
        } else if (this.units[this.currentId].state == 128 || this.units[this.currentId].dead) {
          if (this.units[0].state == 128 || this.units[0].dead) {
            this.resetUnits();
            this.resetAllUnits();
            if (GameScene.state.hud.hitTester.questMode) {
              this.startBattle();
              return;
            }

            if (ResourceLoader.smsEnabled) {
              ResourceLoader.loadConfig("/bin/smsmenu.bin");
              GameScene.state.hud.smsPanel.open(7);
              this.menuState = 1;
            } else {
              this.startBattle();
            }

            return;
          }

          if (allEnemiesDefeated()) {
            this.resetUnits();
            this.endBattle();
            return;
          }
          ++this.counter;
          for (int y = 0; y < this.units.length; y++) {
            if (this.units[y] != null && this.units[y].marked) {
              this.units[y].marked = false;
            }
          }
          Log.print("111Subscript="+this.counter);
          Log.print(this.queue, "111queue=");
          if (this.counter < this.queue.length && !this.units[this.queue[this.counter][0]].dead) {
            this.currentId = this.queue[this.counter][0];
          }
        }
      }
    }
  }

  /**
   * Returns false as soon as one player-side unit has hp above 0 and is not stunned. With every
   * such unit down or stunned it returns true.
   */
  private boolean isAllReady() {
    for (int i = 0; i < 10; ++i) {
      if (units[i] != null) {
        if (units[i].stats[3] > 0 && units[i].stunTurns == 0) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Same rule as above, with confusion in place of stun.
   */
  private boolean hasNoSkills() {
    for (int i = 0; i < 10; ++i) {
      if (units[i] != null) {
        if (units[i].stats[3] > 0 && units[i].confusedTurns == 0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Picks player-side units with hp above 0 whose action type is -1, meaning neither stunned nor
   * confused. Returns null when none qualify.
   */
  private byte[] collectAttackers() {
    byte[] attackers = null;
    for (int i = 0; i < 10; ++i) {
      if (units[i] != null) {
        int type = 0;
        if (units[i].stats[3] > 0) {
          type = this.actionTypeOf(i);
          if ((units[i].stunTurns == 0 || units[i].confusedTurns == 0) && type != 0 && type != 1) {
            attackers = TextUtil.append(attackers, i);
          }
        }
      }
    }
    return attackers;
  }

  /**
   * Stun takes precedence over confusion. -1 means the unit acts normally.
   */
  private int actionTypeOf(int id) {
    int result = -1;
    if (units[id].stunTurns != 0) {
      result = 0;
    } else if (units[id].confusedTurns > 0) {
      result = 1;
    }
    return result;
  }

  /**
   * Restores hp from savedHp before copying, so the actor receives the saved hp rather than the
   * battle's.
   */
  private void syncUnitStats() {
    for(int index = 0; index < units.length / 2; ++index) {
      if (units[index] != null) {
        if (units[index].stats[3] != units[index].savedHp) {
          units[index].stats[3] = units[index].savedHp;
        }
        for(int i = 0; i < actors.length; ++i) {
          // A copy into an actor needs both typeId and serial to match.
          if (actors[i] != null && actors[i].typeId == units[index].typeId && actors[i].serial == units[index].serial) {
            for(int j = 0; j < actors[i].stats.length; ++j) {
              actors[i].stats[j] = units[index].stats[j];
            }
          }
          if (actors[i] != null && actors[i].typeId == units[index].typeId) {
            // This shares the array rather than copying it, so later writes through either the
            // actor or the unit show in both.
            actors[i].stats = units[index].stats;
          }
        }
      }
    }
  }

  /**
   * True when either pet list is present.
   */
  public final boolean hasPendingData() {
    return this.fixedPetIds == null && GameState.pendingPets == null ? false : true;
  }

  private static void updateActors(Character[] actorList) {
    int i;
    if (GameScene.state.hud.hitTester.questMode) {
      // restore the stats kept at indices 10 and 11
      for(i = 0; i < actorList.length; ++i) {
        if (actorList[i] != null) {
          actorList[i].stats[3] = actorList[i].stats[10];
          actorList[i].stats[5] = actorList[i].stats[11];
        }
      }
    }

    GameState.updateParty(actorList);
    GameState.updateRoster(actorList);
    GameState.writeRecord(GameState.record);
    GameScene.state.hud.refresh();
    if (GameScene.state.hud.rewardPending) {
      GameScene.state.hud.rewardPending = false;
      for(i = 0; GameScene.state.hud.map.sprites != null && i < GameScene.state.hud.map.sprites.length; ++i) {
        // Only the first map character matching the quest target type is hidden.
        if (GameScene.state.hud.map.sprites[i] != null && GameScene.state.hud.map.sprites[i].kind == 1 && ((Character)GameScene.state.hud.map.sprites[i]).typeId == GameState.questTargets[0][0]) {
          ((Character)GameScene.state.hud.map.sprites[i]).visible = false;
          break;
        }
      }

      int roll = DrawUtil.randomRange(0, 100);

      // the first drop entry whose chance covers the roll is taken
      for(int entry = 0; GameState.dropTable != null && entry < GameState.dropTable.length; ++entry) {
        GameScene.state.hud.dropEntry = null;
        GameScene.state.hud.dropEntry = TextUtil.splitInts(GameState.dropTable[entry], ",");
        // Field 0 is the drop kind, field 1 a 1-based pet index into petdata, and field 3 the
        // chance compared with the roll.
        if (GameScene.state.hud.dropEntry[3] >= roll) {
          if (GameScene.state.hud.dropEntry[0] == 4) {
            PetMenuScreen.shopItems = null;
            PetMenuScreen.shopItems = DrawUtil.getActiveItems();
            // The pet name is only recorded while the item count is below Config.maxItems.
            if (PetMenuScreen.shopItems == null || PetMenuScreen.shopItems != null && PetMenuScreen.shopItems.length < Config.maxItems) {
              short petIndex = (short)GameScene.state.hud.dropEntry[1];
              String petData = TextUtil.readText("/bin/petdata.bin");
              String petName = TextUtil.parseTable(petData, "petdata", "end", null, "\t")[petIndex - 1][0];
              GameScene.state.hud.rewardPetName = petName;
            }
          }
          break;
        }
      }

      GameScene.state.hud.screenState = 8;
    }

    if (Device.fastMode) {
      GameScene.state.hud.resume();
    } else {
      MusicPlayer.playMusic();
    }

    GameScene.state.hud.hitTester.setMode(0);
  }

  /**
   * Only skills present in the actor's skillIds are updated. The actor's skills array is indexed
   * in step with skillIds.
   */
  private void syncSkillStats() {
    for(int index = 0; index < this.units.length / 2; ++index) {
      if (this.units[index] != null) {
        for(int i = 0; i < this.actors.length; ++i) {
          if (this.actors[i] != null && this.units[index].typeId == this.actors[i].typeId) {
            for(int j = 0; this.units[index].skills != null && j < this.units[index].skills.length; ++j) {
              Character src = this.actors[i];
              SkillData obj = this.units[index].skills[j];
              Character dst = src;

              for(int k = 0; k < dst.skillIds.length; ++k) {
                if (dst.skillIds[k] == obj.id) {
                  dst.skills[k].level = obj.level;
                  dst.skills[k].exp = obj.exp;
                  dst.skills[k].expNeeded = obj.expNeeded;
                }
              }
            }
          }
        }
      }
    }

  }

}
