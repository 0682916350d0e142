import javax.microedition.lcdui.Image;

public final class LoadingScreen {

	private static final int MAX_UNITS = 20;

	private static final int SKILL_AXE_COURAGE = 34;

	private static byte battleFlag;
	private static byte difficulty;

	public Unit[] units = new Unit[MAX_UNITS];

	private int currentId;
	private int activeIndex;
	private int barTarget;
	private int actionType;
	private int attackPower;
	private int blinkPhase;

	private int[] skillCostTable;
	private int[][] orders;

	public boolean battleEnded;
	boolean dirty;
	boolean needsRedraw = false;

	private LicenseCheck actionPicker;
	private LicenseCheck attackFrame;

	private AnimPlayer attackAnim;
	private AnimPlayer damageSprite;
	private AnimPlayer effectSprite;
	private AnimPlayer dialog;

	private Image backgroundImage;
	private Image iconImage;
	private Image panelImage;
	private Image cursorImage;
	private Image statusIcons[] = new Image[3];
	private Image arrowImage2;
	private Image attrIcon;
	private Image borderImage;

	private short[][] queue;
	private short[][] actionTable;
	private short[][] buffTable;
	private short[] bannedSkills;
	private short[] captureIds;

	private String[] itemNames;

	private void castSkill(Unit caster, int skillId, int level) {
		Unit[] targets = null;

		if (level <= 0) {
			level = 1;
		}
		if (SkillData.table == null) {
			SkillData.init();
		}

		int skillType = GameState.skillIndex(skillId);
		Log.print(skillId + "");
		Log.print(caster.targetIndex + "");
		if (caster.targetIndex >= 0) {
			Log.print("判断技能范围为" + SkillData.ranges[skillType]);
			if (SkillData.ranges[skillType] == 1) {
				targets = new Unit[1];
				Log.print("");
				Log.print("单体攻击技能");
				caster.targetIndex = pickTarget(caster.targetIndex);
				targets[0] = units[caster.targetIndex];
			} else {
				Log.print("群体攻击技能");
				if (dirty) {
					dirty = false;
				}
				// side 1 targets the caster's own half, side 2 the opposing half
				if (SkillData.sides[skillType] == 1) {
					if (caster.slot < 10) {

						targets = new Unit[countAlive(0, 10)];
						int i = 0;

						for (int idx = 0; idx < 10; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					} else {
						targets = new Unit[countAlive(10, 20)];
						int i = 0;

						for (int idx = 10; idx < 20; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					}
				} else if (SkillData.sides[skillType] == 2) {
					if (caster.slot < 10) {
						targets = new Unit[countAlive(10, 20)];
						int i = 0;
						for (int idx = 10; idx < 20; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					} else {
						targets = new Unit[countAlive(0, 10)];
						int i = 0;
						for (int idx = 0; idx < 10; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					}
				}
			}

		}
		byte[] targetIds = null;
		if (targets != null) {
			for (int idx = 0; idx < targets.length; idx++) {
				targetIds = TextUtil.append(targetIds, targets[idx].slot);
			}
		}
		caster.targetIds = targetIds;
		caster.hitEffects = null;
		String attackClip = "" + GameState.skillInfo[skillType][3];
		if (targetIds != null && targetIds.length != 0) {
			caster.hitEffects = new AnimPlayer[targetIds.length];
			for (int idx = 0; idx < targetIds.length; idx++) {
				caster.hitEffects[idx] = new AnimPlayer();
				caster.hitEffects[idx].load(attackClip);
				byte tid = targetIds[idx];
				int cx = units[tid].position.x;
				tid = targetIds[idx];
				int cy = units[tid].position.y;
				caster.hitEffects[idx].x = (short) cx;
				caster.hitEffects[idx].y = (short) cy;
			}
		}
		short bloodCost;
		bloodCost = SkillData.mpCosts[skillType][level - 1];
		caster.mp -= bloodCost;
		if (caster.mp < 0) {
			caster.mp = 0;
		}
		if (skillId == 1) {
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);
			if (!targets[0].missed && !hasActiveStatus(targets[0])) {
				targets[0].sleepTurns = (byte) DrawUtil.randomRange(2 + level / 4, 3 + level / 4);
			}
		}

		else if (skillId == 2) {
			targets[0].attackBuff[0] = 3;
			int modifier = 25 + level * 5;
			targets[0].attackBuff[1] = (byte) modifier;
			targets[0].attack = targets[0].baseStats[12]
					* (100 + targets[0].attackBuff[1]) / 100;
		} else if (skillId == 3) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					dealDamage(caster, targets[idx], caster.attack
							* (62 + (level << 3)) / 100, targets[idx].defense, 0,
							false);
				}
			}
		}
		else if (skillId == 4) {
			caster.hitCount = (byte) (2 + (level - 1) / 4);

			if (Device.debug) {
				System.out.println("mainRole.DUOCHONG " + caster.hitCount);
			}

			attack(caster.slot, targets[0].slot);
		} else if (skillId == 5) {
			int multiplier;
			multiplier = 110 + level * 10;
			dealDamage(caster, targets[0],
					caster.attack * multiplier / 100, targets[0].defense,
					-20, false);
		}
		else if (skillId == 6) {
			dealDamage(caster, targets[0], caster.attack, 0, 0, true);

			caster.defenseDebuff[0] = 1;
			caster.defenseDebuff[1] = (byte) (54 - level * 8 / 2);

			caster.defense -= caster.defense * caster.defenseDebuff[1] / 100;
		}

		else if (skillId == 8) {
			int multiplier;
			multiplier = 140 + level * 10;
			dealDamage(caster, targets[0],
					caster.attack * multiplier / 100, targets[0].defense,
					0, false);

			// 15% chance of an instant kill
			if (!targets[0].missed
					&& DrawUtil.randomRange(0, 100) < 15) {
				targets[0].hp = 0;
			}
		} else if (skillId == 9) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)
							&& !hasActiveStatus(targets[idx])) {
						targets[idx].paralysis[0] = (byte) (2 + level / 2);
						targets[idx].paralysis[1] = (byte) (4 + level);
						if (targets[idx].confuseTurns > 0) {
							orders[idx][2] = -1;
						}
					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == SKILL_AXE_COURAGE) {
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);
			if (!targets[0].missed && !hasActiveStatus(targets[0])) {
				targets[0].confuseTurns = (byte) (2 + level / 2);
			}
		} else if (skillId == 10) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)
							&& !hasActiveStatus(targets[idx])) {
						targets[idx].confuseTurns = (byte) (2 + level / 2);
					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 11) {
			if (targets[0].hp > 0) {
				if (rollHit(caster, targets[0], 0)
						&& !hasActiveStatus(targets[0])) {
					targets[0].sleepTurns = (byte) DrawUtil.randomRange(2 + level / 4, 3 + level / 4);
				} else {
					targets[0].missed = true;
				}
			}
		} else if (skillId == 12) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)
							&& !hasActiveStatus(targets[idx])) {
						targets[idx].sleepTurns = (byte) DrawUtil.randomRange(2 + level / 4, 3 + level / 4);
					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 13) {
			targets[0].hp += targets[0].baseStats[10] * (10 + level * 5) / 100
					+ caster.attack * (20 + level * 2) / 100;
			if (targets[0].hp > targets[0].baseStats[10]) {

				targets[0].hp = targets[0].baseStats[10];
			}
		} else if (skillId == 14) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					targets[idx].hp += targets[idx].baseStats[10]
							* (10 + level * 5) / 100 + caster.attack
							* (20 + level * 2) / 100;
				}
				if (targets[idx].hp > targets[idx].baseStats[10]) {
					targets[idx].hp = targets[idx].baseStats[10];
				}
			}
		} else if (skillId == 15) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].paralysis[0] > 0) {
					targets[idx].hp = targets[idx].baseStats[3];
				}
				targets[idx].paralysis = new byte[2];
				targets[idx].sleepTurns = 0;
				if (targets[idx].confuseTurns > 0) {
					byte allies[] = collectAlive(10, units.length);
					orders[idx][1] = 1;
					int iii = DrawUtil.randomInt(0, allies.length);
					orders[idx][2] = allies[iii];
				}

				targets[idx].confuseTurns = 0;
				targets[idx].fieldEffect = 0;
			}
		} else if (skillId == 16) {
			int iii;
			if (level < 6) {
				iii = DrawUtil.randomRange(1, 5);
			} else {
				iii = DrawUtil.randomRange(6, 10);
			}
			for (int idx = 0; idx < units.length; idx++) {
				if (units[idx] != null && !units[idx].dead) {
					if (units[idx].fieldEffect == 0) {
						units[idx].fieldEffect = (byte) iii;
					}
				}
			}
		} else if (skillId == 17) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (targets[idx].powerBuff[0] != 0) {
						;
					} else {
						if (level < 6) {
							targets[idx].powerBuff[0] = 3;
						} else {
							targets[idx].powerBuff[0] = 5;
						}
						targets[idx].powerBuff[1] = (byte) (12 + level * 3);
						targets[idx].attack += targets[idx].baseStats[12]
								* targets[idx].powerBuff[1] / 100;
						targets[idx].defense += targets[idx].baseStats[13]
								* targets[idx].powerBuff[1] / 100;
					}
				}
			}
		} else if (skillId == 18) {
			if (targets[0].hp > 0) {
				if (rollHit(caster, targets[0], 0)) {
					int iii = DrawUtil.randomRange(0, 5);
					int multiplier;
					multiplier = 125 + level * 5;
					int s = caster.attack * multiplier / 100;
					int aaa = s - targets[0].defense + iii;
					if (aaa < 10) {
						aaa = 10;
					}
					targets[0].hp -= aaa;
				} else {
					targets[0].missed = true;
				}
			}
		} else if (skillId == 19) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int multiplier;
						multiplier = 145 + level * 5;
						int s = caster.attack * multiplier / 100;
						int aaa = s - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;
					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 20) {
			int changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].element);

			int multiplier;
			multiplier = 115 + level * 5;
			int ms = caster.attack * multiplier / 100;

			if (rollHit(caster, targets[0], 0)) {
				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {
				targets[0].missed = true;
			}
		} else if (skillId == 21) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					int changeM;
					changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].element);
					int multiplier = 115 + level * 5;
					int ms = caster.attack * multiplier / 100;
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 22) {
			int changeM;
			changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].element);
			int multiplier = 115 + level * 5;
			int ms = caster.attack * multiplier / 100;
			if (rollHit(caster, targets[0], 0)) {
				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {
				targets[0].missed = true;
			}
		} else if (skillId == 23) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {

					int changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].element);
					int multiplier = 115 + level * 5;
					int ms = caster.attack * multiplier / 100;
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 24) {
			int changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].element);
			int multiplier = 145 + level * 5;
			int ms = caster.attack * multiplier / 100;

			if (rollHit(caster, targets[0], 0)) {

				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {

				targets[0].missed = true;
			}
		} else if (skillId == 25) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					int changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].element);

					int multiplier = 115 + level * 5;
					int ms = caster.attack * multiplier / 100;

					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 26) {
			int changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].element);
			int multiplier = 115 + level * 5;
			int ms = caster.attack * multiplier / 100;
			if (rollHit(caster, targets[0], 0)) {

				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {
				targets[0].missed = true;
			}
		} else if (skillId == 27) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					int changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].element);
					int multiplier = 145 + level * 5;
					int ms = caster.attack * multiplier / 100;
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 28) {
			int k = targets[0].hp;
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);

			// drain: the caster regains part of the damage dealt
			if (!targets[0].missed) {
				int tem;
				int modifier = 48 + (level << 1);
				tem = (k - targets[0].hp) * modifier / 100;
				if (tem < 10) {
					tem = 10;
				}
				caster.hp += tem;
				if (caster.hp > caster.baseStats[10]) {
					caster.hp = caster.baseStats[10];
				}
			}
		} else if (skillId == 33) {
			int paralyzeTable[][] = {};
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);

			if (!targets[0].missed && !hasActiveStatus(targets[0])) {
				targets[0].paralysis[0] = (byte) DrawUtil.randomRange(
						paralyzeTable[level - 1][0],
						paralyzeTable[level - 1][1]);
				targets[0].paralysis[1] = (byte) paralyzeTable[level - 1][2];
			}
		}

		for (int idx = 0; idx < units.length; idx++) {
			if (units[idx] != null && units[idx].regenerating) {
				if (units[idx].hp < units[idx].baseStats[3]) {

					int iii = (units[idx].baseStats[3] - units[idx].hp) / 5;
					if (iii == 0) {
						continue;
					}
					units[idx].hp = units[idx].baseStats[3] - iii;
				}
			}
		}
	}

	private boolean hasStunSkill() {
		for (int i = 0; i < orders.length; i++) {
			int id = orders[i][1];
			int iii = orders[activeIndex][3];
			if (id == 2 || id == 6 || iii == 39) {
				return true;
			}
		}
		return false;
	}
}
