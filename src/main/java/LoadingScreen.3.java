import javax.microedition.lcdui.Image;

public final class LoadingScreen {

	public Unit[] units = new Unit[20];
	private static byte battleFlag;
	boolean active = false;
	private static byte[][] animFrames;
	private Image cursorImage;
	private Image heroFrame;
	private Image borderImage;
	private int activeIndex;
	private int currentId;
	private int[][] orders;
	private short[][] queue;
	private Image backgroundImage;

	private static boolean rollHit(Unit attacker, Unit defender, int bonus) {
		boolean hit = false;
		int roll = GameMath.randomInt(1, 100);

		// hit chance grows with the attacker's share of the combined speed
		int atk = 0 + attacker.speed;
		int chance;
		// Worked example: speeds 30 and 30 give 30*100/60 + 30 = 80, plus 20 = 100 before the
		// bonus. The total is floored at 20, so a roll of 20 or less always hits.
		int total = (chance = atk * 100 / (atk + (0 + defender.speed)) + atk) + bonus;
		total += 20;
		if (total < 20)
			total = 20;
		if (roll <= total)
			hit = true;
		return hit;
	}

	public final void attack(int i1, int i2) {
		dealDamage(units[i1], units[i2], units[i1].attack, units[i2].defense, 0, false);
	}

	private void applyGroupAttack(byte[] attackers, int target) {
		int total = 0;
		for (int idx = 0; idx < attackers.length; idx++) {
			int bonus = 200 + adjacencyBonus(
				units[attackers[idx]].elements, units[target].elements);
			int variance = GameMath.randomRange(0, 5);
			int id;
			total += (id = units[attackers[idx]].attack) * bonus / 100
				- units[target].defense + variance;
		}
		// Tripling, the shield and the floor of 10 all come before the 110% step, so the hp loss
		// is at least 11.
		int dmg = total * 3;
		if (units[target].shielded)
			dmg /= 5;
		if (dmg < 10)
			dmg = 10;
		units[target].hp -= dmg * 110 / 100;
		// Only slot 0's gauge is emptied, whichever units attacked.
		units[0].stats[16] = 0;
	}

	private void dealDamage(Unit attacker, Unit defender, int power,
	int defense, int bonusChance, boolean force) {
		if (rollHit(attacker, defender, bonusChance) || force) {
			int bonus = 200 + adjacencyBonus(
				attacker.elements, defender.elements);
			int variance = GameMath.randomRange(0, 5);
			int power2 = power;
			if (attacker.powerUp)
				power2 = power * 2;
			// Worked example: power 20, adjacency 0, defense 15, variance 3 gives 20*200/100 - 15
			// + 3 = 28. A shielded defender takes 28/5 = 5, which the floor below raises to 10.
			int dmg = power2 * bonus / 100 - defense + variance;
			int roll = GameMath.randomRange(0, 100);
			if (defender.guarding && roll < 15)
				dmg /= 2;
			if (defender.shielded)
				dmg /= 5;
			if (defender.defending)
				dmg /= 2;
			// The floor comes after every reduction, so a hit always costs at least 10 hp.
			if (dmg < 10)
				dmg = 10;
			defender.hp -= dmg;
			Log.play("dropBlood");
			// the active unit's gauge fills faster when the defender is one of the first ten slots
			if (defender.index < 10) {
				// The gauge in stats[16] is capped at 100.
				units[activeIndex].stats[16] += 4 + 4 * battleFlag;
				if (units[activeIndex].stats[16] > 100) {
					units[activeIndex].stats[16] = 100;
					return;
				}
			} else {
				units[activeIndex].stats[16] += 2 + 2 * battleFlag;
				if (units[activeIndex].stats[16] > 100)
					units[activeIndex].stats[16] = 100;
			}
		} else {
			defender.missed = true;
		}
	}

	// each of the four elements gains against the next one and loses against the previous one, cyclically
	private static int adjacencyBonus(byte[] ownGrid, byte[] otherGrid) {
		int total = 0;
		for (int side = 0; side < 4; side++) {
			if (ownGrid[side] > 0) {
				if (side == 0) {
					if (otherGrid[side + 1] > 0)
						total += ownGrid[side]
							* otherGrid[side + 1];
					if (otherGrid[3] > 0)
						total -= ownGrid[side] * otherGrid[3];
				} else if (side == 1) {
					if (otherGrid[side + 1] > 0)
						total += ownGrid[side]
							* otherGrid[side + 1];
					if (otherGrid[side - 1] > 0)
						total -= ownGrid[side]
							* otherGrid[side - 1];
				} else if (side == 2) {
					if (otherGrid[side + 1] > 0)
						total += ownGrid[side]
							* otherGrid[side + 1];
					if (otherGrid[side - 1] > 0)
						total -= ownGrid[side]
							* otherGrid[side - 1];
				} else if (side == 3) {
					if (otherGrid[0] > 0)
						total += ownGrid[side] * otherGrid[0];
					if (otherGrid[side - 1] > 0)
						total -= ownGrid[side]
							* otherGrid[side - 1];
				}
			}
		}
		return total;
	}

	private static int equipmentBonus(Unit unit) {
		int total = 0;
		if (unit.skills != null)
			for (int idx = 0; idx < unit.skills.length; idx++) {
				// Skills 29 to 32 pair with elements 0, 3, 2 and 1. A skill listed twice counts
				// twice.
				if (unit.skills[idx] == 29 && unit.elements[0] > 0)
					total += unit.elements[0] * unit.stats[12] / 10;
				if (unit.skills[idx] == 30 && unit.elements[3] > 0)
					total += unit.elements[3] * unit.stats[12] / 10;
				if (unit.skills[idx] == 31 && unit.elements[2] > 0)
					total += unit.elements[2] * unit.stats[12] / 10;
				if (unit.skills[idx] == 32 && unit.elements[1] > 0)
					total += unit.elements[1] * unit.stats[12] / 10;
			}
		return total;
	}

	private int countAlive(int from, int to) {
		int count = 0;
		for (int idx = from; idx < to; idx++)
			if (units[idx] != null && !units[idx].dead)
				count++;
		return count;
	}

	private byte[] collectAlive(int from, int to) {
		// Returns null, not an empty array, when no unit in the range is alive.
		byte[] alive = null;
		for (int idx = from; idx < to; idx++)
			if (units[idx] != null && !units[idx].dead)
				alive = TextUtil.append(alive, idx);
		return alive;
	}

	private void buildSortedUnits() {
		// Sized from countAlive, so the fill loop below fills every row exactly.
		queue = new short[countAlive(0, units.length)][2];
		int count = 0;
		for (int idx = 0; idx < units.length; idx++) {
			if (units[idx] != null && !units[idx].dead) {
				queue[count][0] = (short) idx;
				queue[count][1] = (short) units[idx].speed;
				count++;
			}
		}
		GameMath.sortRows(queue, 1, 0);
	}

	public final void resetUnit(Unit unit) {
		unit.targets = new byte[2];
		unit.targets[0] = 0;
		unit.targets[1] = 0;
		unit.actionType = 0;
		unit.actionId = 0;
		unit.actionStep = 0;
		unit.buffs = new byte[2];
		unit.attackMods = new byte[2];
		unit.defenseMods = new byte[2];
		// Column 0 is kept; it holds the row's own index, set by resetGrid.
		for (int idx = 1; idx < orders[unit.index].length; idx++)
			orders[unit.index][idx] = -1;
	}

	private void resetAllUnits() {
		for (int idx = 0; idx < units.length; idx++)
			if (units[idx] != null)
				resetUnit(units[idx]);
	}

	private void resetGrid() {
		for (int row = 0; row < orders.length; row++) {
			orders[row][0] = row;
			for (int col = 1; col < orders[row].length; col++)
				orders[row][col] = -1;
		}
	}

	public final void start() {
		new BattleTurn(this);
	}

}
