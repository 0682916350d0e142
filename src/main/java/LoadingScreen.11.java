import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {

    private int cursor;
    private int actionType;
    private boolean attacking;
    boolean needsRedraw = false;
    public int state;
    private int action;

    private int counter;
    private int frameCounter = 0;
    private Image backgroundImage;
    private Image arrowImage;
    private Image cursorImage;
    private Image arrowImage2;
    private Image attrIcon;
    private Image arrowIcon;
    private Image heroFrame;
    private Image arrowImage3;
    private Image iconImage;
    private Image panelImage;
    private Image frameImage;
    private int[] slotValues;
    private Effect hitEffect;
    private Effect skillEffect;
    private Effect healEffect;

    private int activeIndex;
    private int currentId;
    private int[][] orders;
    private int blinkPhase;
    private static byte battleFlag ;
    private AnimPlayer attackAnim;
    private int animFrame;
    public BattleActor[] actors;
    public boolean autoBattle;
    private short[][] skillTable;
    private byte exitCode;
    private int messageIndex;

    private String[] messages;
    private short[][] bufferTable;
    private Vector entries;
    private int activeIndex2;
    private AnimPlayer dialog;
	private short[] captureIds;
	private byte battleType = 0;
	private short[] bannedSkills;
	private String[] itemNames;
	private short[][] actionTable;
	private static int battleCount = 0;
	/**
	 * Slots 0-9 hold the hero's side, with the hero at 0. Slots 10-19 hold enemies. Empty slots
	 * are null.
	 */
	public Unit[] units = new Unit[20];
//把hpLast和mpLast写回statusData，并处理死亡和上限
	private void clampFighterStats()
	{
		int k = 0;
		do
		{
			if(k >= units.length)
				break;
			if(units[k] != null)
			{
				units[k].statusData[3] = units[k].hpLast;
				// Death is checked before the max caps, so a dead unit keeps HP 0. The HP cap
				// changes statusData[3] but not hpLast.
				if(units[k].statusData[3] <= 0)
				{
					units[k].statusData[3] = 0;
					units[k].hpLast = 0;
					units[k].dead = true;
					units[k].state = 128;
					units[k].sprite.visible = false;
					units[k].defending = false;
				}
				units[k].statusData[5] = units[k].mpLast;
				// MP is capped by statusData[11] and HP by statusData[10].
				if(units[k].statusData[5] > units[k].statusData[11])
					units[k].statusData[5] = units[k].statusData[11];
				if(units[k].statusData[3] > units[k].statusData[10])
					units[k].statusData[3] = units[k].statusData[10];
			}
			k++;
		} while(true);
		// Copies MP to an actor only when the unit at the same index has the same id.
		for(int l = 0; actors != null && l < actors.length; l++)
			if(actors[l] != null && actors[l].id == units[l].id)
				actors[l].statusData[5] = units[l].mpLast;

	}
//把攻击的对象重新选择一次
//1，判断对象是否是死人
//2，是死人得话
//3，从同一方活着的人里随机重新选择一个
	private int pickTarget(int i)
	{
		// A live target is returned unchanged. A dead one is replaced by a random live unit from
		// the same side, so attacks never land on a corpse.
		if(units[i].dead)
		{
			if(i > 9)
			{
				int aliveCount = countAlive(10, units.length);
				int candidates[] = new int[aliveCount];
				int found = 0;
				for(int idx = 10; idx < units.length; idx++)
					if(units[idx] != null && !units[idx].dead)
					{
						candidates[found] = idx;
						found++;
					}

				Log.printArray(candidates, "重選對手陣列");
				// A random draw is made only with several candidates; a single live unit is used
				// directly.
				if(candidates.length > 1)
					i = candidates[DrawUtil.randomInt(0, candidates.length)];
				else
					i = candidates[0];
			} else
			{
				int aliveCount = countAlive(0, 10);
				int candidates[] = new int[aliveCount];
				int found = 0;
				for(int idx = 0; idx < 10; idx++)
					if(units[idx] != null && !units[idx].dead)
					{
						candidates[found] = idx;
						found++;
					}

				if(candidates.length > 1)
					i = candidates[DrawUtil.randomInt(0, candidates.length)];
				else
					i = candidates[0];
			}
		}
		Log.print((new StringBuffer()).append("返回的目标id为").append(i).toString());
		return i;
	}

    public final void advanceBattleTurn()
    {
        phaseDone = false;
        actionTimer = 0;
        filterSkills();
        // Copies hpLast/mpLast into statusData and clears per-turn action flags before any end
        // check reads them.
        for(int n = 0; n < this.units.length; n++)
        {
            if(this.units[n] == null)
                continue;
            this.units[n].statusData[3] = this.units[n].hpLast;
            this.units[n].statusData[5] = this.units[n].mpLast;
            this.units[n].target = null;
            this.units[n].acting = false;
            this.units[n].moving = false;
            this.units[n].casting = false;
            this.units[n].hurt = false;
            this.units[n].skill = null;
            this.units[n].evading = false;
            this.units[n].actionStep = 0;
            this.units[n].countering = false;
            this.units[n].item = null;
            activeIndex2 = 0;
        }
        //如果所有怪都死光了的话
        if(allEnemiesDefeated())
        {
            endTurn();
            loadImages();
            resetUnits();
            return;
        }

        //如果主角死了的话
        if(this.units[0].dead || this.units[0].state == 128)
        {
            resetUnits();
            resetAllUnits();
            handleDefeat();
            return;
        }
        
        LoadingScreen screen = this;

        for(int i = 0; i < screen.units.length; i++)
        {
            if(screen.units[i] == null)
                continue;
            if(screen.units[i].defending)
            {
                screen.units[i].defending = false;
            }
            if(!hasActiveStatus(screen.units[i]))
            {
                screen.units[i].statusShown = false;
            }
            // State 3 ends each turn, making the unit visible again and putting it in state 0.
            if(screen.units[i].state == 3 )
            {
                screen.units[i].sprite.visible = true;
                screen.units[i].state = 0;
            }
            if(screen.units[i].stunned)
            {
                screen.units[i].stunned = false;
            }
            //结算中毒和各种增减益状态的回合
            if(screen.units[i].statusData[3] > 0)
            {
                if(screen.units[i].attackBuff[0] > 0)
                {
                    screen.units[i].attackBuff[0]--;
                    if(screen.units[i].attackBuff[0] == 0)
                    {
                        // On expiry, removes the attack bonus, computed as a percentage of
                        // statusData[12]; base 80 at 25% takes 20 back off. Attack is then floored
                        // at 0.
                        screen.units[i].attack -= (screen.units[i].statusData[12] * screen.units[i].attackBuff[1]) / 100;
                        screen.units[i].attackBuff = new byte[2];
                    }
                    if(screen.units[i].attack < 0)
                    {
                        screen.units[i].attack = 0;
                    }
                }
                if(screen.units[i].poison[0] > 0)
                {
                    // Poison drains a percentage of max HP (statusData[10]) from hpLast, at least
                    // 1; max HP 150 at 5% gives 7, since integer division drops the .5. The loss
                    // reaches statusData[3] only at the next sync.
                    int lostBlood = (screen.units[i].statusData[10] * screen.units[i].poison[1]) / 100;
                    if(lostBlood <= 0)
                    {
                        lostBlood = 1;
                    }
                    System.out.println((new StringBuffer()).append("中毒lostBlood").append(lostBlood).toString());
                    screen.units[i].hpLast -= lostBlood;
                    System.out.println((new StringBuffer()).append("_fighter[i].hpLast ").append(screen.units[i].hpLast).append("_fighter[j].statusData[MySprite.STATUS_HP]").append(screen.units[i].statusData[3]).toString());
                    screen.units[i].poison[0]--;
                    if(screen.units[i].poison[0] == 0)
                    {
                        screen.units[i].poison = new byte[2];
                    }
                }
                if(screen.units[i].confuseTurns > 0)
                {
                    screen.units[i].confuseTurns--;
                }
                if(screen.units[i].charmTurns > 0)
                {
                    screen.units[i].charmTurns--;
                }
                if(screen.units[i].defenseDebuff[0] > 0)
                {
                    screen.units[i].defenseDebuff[0]--;
                    if(screen.units[i].defenseDebuff[0] == 0)
                    {
                        // Defense debuff expiry restores the same percentage of statusData[13]
                        // that it removed.
                        screen.units[i].defense += (screen.units[i].statusData[13] * screen.units[i].defenseDebuff[1]) / 100;
                        screen.units[i].defenseDebuff = new byte[2];
                    }
                }
                // Each tick that leaves turns remaining adds another percentage step of attack and
                // defense; the tick that reaches zero subtracts one step and clears the buff.
                if(screen.units[i].growthBuff[0] > 0)
                {
                    screen.units[i].growthBuff[0]--;
                    if(screen.units[i].growthBuff[0] == 0)
                    {
                        screen.units[i].attack -= (screen.units[i].statusData[12] * screen.units[i].growthBuff[1]) / 100;
                        screen.units[i].defense -= (screen.units[i].statusData[13] * screen.units[i].growthBuff[1]) / 100;
                        screen.units[i].growthBuff = new byte[2];
                    } else
                    {
                        screen.units[i].attack += (screen.units[i].statusData[12] * screen.units[i].growthBuff[1]) / 100;
                        screen.units[i].defense += (screen.units[i].statusData[13] * screen.units[i].growthBuff[1]) / 100;
                    }
                }
                if(screen.units[i].cooldown > 0)
                {
                    screen.units[i].cooldown--;
                }
            } else
            {
                if(screen.units[i].statusData[3] <= 0)
                {
                    screen.units[i].state = 128;
                    screen.units[i].dead = true;
                    screen.units[i].sprite.visible = false;
                }
                continue;
            }
        }

        battleType++;
        //scene 是否需要使用teach
        if(!(!Game.instance.scene.teachMode || battleType >= 4))
        {
            messages = null;
            String raw = TextUtil.readText("/bin/enemy.bin");
            raw = TextUtil.replaceAll(raw, "teachMode:", "teachModeEnd");
            String s = TextUtil.replaceAll(raw, (new StringBuffer()).append("teach").append(battleType).append(":").toString(), (new StringBuffer()).append("teach").append(battleType).append("End").toString());
            messages = TextUtil.split(s, "\r\n");
            if(messages != null)
            {
                exitCode = 1;
                loadMessages(messages);
            }
            resetGrid();
            buildSortedUnits();
            // The cursor starts on the first live enemy slot.
            cursor = nextLiveIndex(10, 20);
            counter = 0;
            return;
        }
        resetGrid();
        buildSortedUnits();
        if(attacking)
        {
            attacking = false;
        }
        cursor = nextLiveIndex(10, 20);
        counter = 0;
        if(!isAllReady())
        {
            // With no usable skills, every live ally gets order 1 against a random live unit other
            // than itself. That unit may be an ally.
            if(hasNoSkills())
            {
                byte allies[] = collectAlive(0, 10);
                byte everyone[] = collectAlive(0, units.length);
                for(int n = 0; n < allies.length; n++)
                {
                    orders[allies[n]][1] = 1;
                    byte others[] = TextUtil.excludeValue(everyone, allies[n]);
                    if(others.length > 1)
                    {
                        int pick = DrawUtil.randomInt(0, others.length);
                        orders[allies[n]][2] = others[pick];
                    } else
                    {
                        orders[allies[n]][2] = others[0];
                    }
                }

                state = 2;
                return;
            }
            //主角状态正常时交给玩家操作
            if(this.units[0].confuseTurns == 0 && this.units[0].charmTurns == 0)
            {
                activeIndex = 0;
                state = 0;
                action = 0;
                actionType = 0;
                return;
            }
            byte party[] = collectAlive(0, 10);
            byte partners[] = TextUtil.excludeValue(party, 0);
            // actionTypeOf: -1 hands input to that partner with actionType 7; 1 gives the unit a
            // random order 1 target; 0 leaves its order unset.
            if(actionTypeOf(0) == 0)
            {
                if(partners.length != 1)
                {
                    if(actionTypeOf(partners[0]) == -1)
                    {
                        activeIndex = partners[0];
                        state = 0;
                        action = 0;
                        actionType = 7;
                        return;
                    }
                    if(actionTypeOf(partners[0]) == 0 && actionTypeOf(partners[1]) == 1)
                    {
                        byte everyone[] = collectAlive(0, units.length);
                        orders[partners[1]][1] = 1;
                        byte others[] = TextUtil.excludeValue(everyone, partners[1]);
                        int pick = DrawUtil.randomInt(0, others.length);
                        orders[partners[1]][2] = others[pick];
                        state = 2;
                    } else
                    if(actionTypeOf(partners[0]) == 1 && actionTypeOf(partners[1]) == 0)
                    {
                        byte everyone[] = collectAlive(0, units.length);
                        orders[partners[0]][1] = 1;
                        byte others[] = TextUtil.excludeValue(everyone, partners[0]);
                        int pick = DrawUtil.randomInt(0, others.length);
                        orders[partners[0]][2] = others[pick];
                    } else
                    if(actionTypeOf(partners[0]) == 1 && actionTypeOf(partners[1]) == 1)
                    {
                        byte everyone[] = collectAlive(0, units.length);
                        for(int n = 0; n < partners.length; n++)
                        {
                            orders[partners[n]][1] = 1;
                            byte others[] = TextUtil.excludeValue(everyone, partners[n]);
                            if(others.length > 1)
                            {
                                int pick = DrawUtil.randomInt(0, others.length);
                                orders[partners[n]][2] = others[pick];
                            } else
                            {
                                orders[partners[n]][2] = others[0];
                            }
                        }
                    }
                    state = 2;
                    return;
                }
                if(actionTypeOf(partners[0]) == -1)
                {
                    activeIndex = partners[0];
                    state = 0;
                    action = 0;
                    actionType = 7;
                    return;
                }
                // Returns without setting state 2 when the single partner's type is not 1.
                if(actionTypeOf(partners[0]) != 1)
                    return;
                byte everyone[] = collectAlive(0, units.length);
                orders[partners[0]][1] = 1;
                byte others[] = TextUtil.excludeValue(everyone, partners[0]);
                int pick = DrawUtil.randomInt(0, others.length);
                orders[partners[0]][2] = others[pick];
            } else
            {
                if(actionTypeOf(0) != 1)
                    return;
                byte everyone[] = collectAlive(0, units.length);
                orders[0][1] = 1;
                byte others[] = TextUtil.excludeValue(everyone, 0);
                int pick = DrawUtil.randomInt(0, others.length);
                orders[0][2] = others[pick];
                if(partners.length == 1)
                {
                    if(actionTypeOf(partners[0]) == -1)
                    {
                        activeIndex = partners[0];
                        state = 0;
                        action = 0;
                        actionType = 7;
                        return;
                    }
                    if(actionTypeOf(partners[0]) != 0)
                        return;
                } else
                {
                    if(actionTypeOf(partners[0]) == -1)
                    {
                        activeIndex = partners[0];
                        state = 0;
                        action = 0;
                        actionType = 7;
                        return;
                    }
                    if(actionTypeOf(partners[0]) == 0 && actionTypeOf(partners[1]) == 1)
                    {
                        orders[partners[1]][1] = 1;
                        byte rest[] = TextUtil.excludeValue(everyone, partners[1]);
                        int choice = DrawUtil.randomInt(0, rest.length);
                        orders[partners[1]][2] = rest[choice];
                        state = 2;
                    } else
                    if(actionTypeOf(partners[0]) == 1 && actionTypeOf(partners[1]) == 0)
                    {
                        orders[partners[0]][1] = 1;
                        byte rest[] = TextUtil.excludeValue(everyone, partners[0]);
                        int choice = DrawUtil.randomInt(0, rest.length);
                        orders[partners[0]][2] = rest[choice];
                    }
                }
            }
        }
        // Reaching here means all orders are set, so the turn moves to execution.
        state = 2;
    }

    /**
     * Null slots are ignored; only state 128 counts as defeated.
     */
    private boolean allEnemiesDefeated()
    {
        for(int i = 10; i < units.length; i++)
        {
            if(units[i] == null)
                continue;
            if(units[i].state != 128)
                return false;
        }

        return true;
    }

    /**
     * Scans every slot, enemies included. Returns true when each present unit is dead or in state
     * 0.
     */
    private boolean allAlliesDefeated()
    {
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null)
                continue;
            if(!units[i].dead && units[i].state != 0)
                return false;
        }

        return true;
    }

    /**
     * A null poison array is treated as no poison; confuse and charm are still checked.
     */
    private static boolean hasActiveStatus(Unit unit)
    {
        if(unit.poison != null)
        {
            if(unit.poison[0] > 0)
                return true;
            if(unit.confuseTurns > 0)
                return true;
            if(unit.charmTurns > 0)
                return true;
        } else
        {
            if(unit.confuseTurns > 0)
                return true;
            if(unit.charmTurns > 0)
                return true;
        }
        return false;
    }

    private boolean phaseDone;
    private int actionTimer;
}
