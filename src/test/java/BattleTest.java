/*
 * Drives whole battles through the game's own key and frame handling and checks both the fight's
 * state and what reaches GameState afterwards. Each test starts a fresh game on map 2 and faces a
 * beast whose script starts a fight. It then waits out the loading state (28) and steers the fight
 * through dial commands picked by DOWN presses. Fields of the battle screen that are not public
 * are read through Harness.get and Harness.num. Unit slots follow Unit: 0 and up are the party, 10
 * and up the enemies.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Battles, from the world into a fight and back. */
public class BattleTest {
    private GameScene scene;
    private LoadingScreen battle;

    /**
     * Runs before every test, so no fight or GameState change carries over from one test to the
     * next.
     */
    @Before
    public void newGame() throws Exception {
        scene = Harness.newGame();
        scene.enterMap(2, 1);
        Harness.frames(2);
    }

    /** Talks to the beast on the field: its script starts a fight; runs the loading bar. */
    private void enterFight() throws Exception {
        enterFight(120);
    }

    /**
     * Faces the beast standing at (npcX, 216), talks to it, and leaves the loaded battle in the
     * battle field; npcX 120 reaches a fight with one enemy in slot 10, and npcX 56 one with a
     * second enemy in slot 11.
     */
    private void enterFight(int npcX) throws Exception {
        // A sturdy hero, so that a test's fight is not lost by chance.
        GameState.party[0].stats[10] = GameState.party[0].stats[3] = 999;
        EventsTest.face(npcX, 216, Harness.UP_RAW);
        // The first FIRE starts the talk; after 30 frames the second FIRE moves the script on to
        // its fight row, and one more frame switches the scene to mode 5.
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(30);
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        assertEquals(5, scene.mode);
        battle = scene.battle;
        // While the state stays 28 the fight is still loading; this waits at most 400 frames, 5 ms
        // apart, so a load that never ends reaches the asserts below instead of hanging the test.
        for (int i = 0; i < 400 && battle.state == 28; i++) {
            Harness.frames(1);
            Thread.sleep(5);
        }
    }

    @Test
    public void scriptStartsAFightThatLoads() throws Exception {
        enterFight();
        // State 0 with action 0 is the point where the hero chooses a command, as untilChoosing
        // checks.
        assertEquals(0, battle.state);
        assertNotNull(battle.units[0]);
        assertNotNull(battle.units[10]);
        assertEquals("小火狐", battle.units[10].name);
        Harness.screenshot("battle");
    }

    /** Gives the attack order on the first live enemy whenever the hero may choose. */
    private void fightUntil(int... states) throws Exception {
        // Gives up after 3000 frames; the target states are checked before each frame, so a state
        // that is already reached returns at once.
        for (int i = 0; i < 3000; i++) {
            for (int k = 0; k < states.length; k++) if (battle.state == states[k]) return;
            // The first FIRE picks the attack command (action 1) and the second confirms the
            // target the cursor starts on, which the next test shows is slot 10.
            if (battle.state == 0 && Harness.num(battle, "action") == 0) {
                Harness.key(Harness.FIRE_RAW);
                Harness.key(Harness.FIRE_RAW);
            }
            Harness.frames(1);
        }
        StringBuffer sb = new StringBuffer();
        // On a timeout, builds a dump of every present unit: its state, bar HP, sprite frame and
        // action, and its cast and effect flags, so the failure message shows which fighter got
        // stuck.
        for (int u = 0; u < 20; u++) if (battle.units[u] != null) sb.append(" u" + u + ":" + battle.units[u].state + " hp=" + battle.units[u].hp + " f=" + battle.units[u].sprite.getFrame() + "/" + battle.units[u].sprite.actionIndex() + " c=" + battle.units[u].casting + " d=" + battle.units[u].done + " ed=" + battle.units[u].effectDone + " ep=" + battle.units[u].effectPlaying);
        fail("the fight did not end, state " + battle.state + " cur=" + Harness.num(battle, "currentId") + sb);
    }

    @Test
    public void attackUntilVictoryThenBackWithTheRewards() throws Exception {
        // Far from his next level, so that no level-up refills his HP.
        GameState.party[0].stats[2] = 9999;
        // Kept for the final check that the victory added exp to stats[1].
        int exp = GameState.party[0].stats[1];
        enterFight();
        int enemyHp = battle.units[10].hp;
        Harness.key(Harness.FIRE_RAW);
        // One FIRE from the command dial moves the action to 1, the attack target choice.
        assertEquals(1, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        // Row 0 of orders is the hero's order: column 1 holds the command (1, attack) and column 2
        // the target slot (10).
        int[][] orders = (int[][]) Harness.get(battle, "orders");
        assertEquals(1, orders[0][1]);
        assertEquals(10, orders[0][2]);
        // State 24 is the victory result; fightUntil keeps ordering attacks until it is reached.
        fightUntil(24);
        assertTrue(battle.units[10].hp <= 0 && enemyHp > 0);
        Harness.screenshot("victory");
        // The bar HP at the end of the fight; GameState must hold the same value once the battle
        // closes.
        int hp = battle.units[0].hp;
        // At most 10 FIRE presses are used to page through the result screens until scene.battle
        // is cleared.
        for (int i = 0; i < 10 && scene.battle != null; i++) Harness.key(Harness.FIRE_RAW);
        assertNull(scene.battle);
        // The hero keeps the HP the fight left him.
        assertEquals(hp, GameState.party[0].stats[3]);
        assertTrue(GameState.party[0].stats[1] > exp);
        // The script goes on to its settlement row.
        assertEquals(8, scene.mode);
    }

    /**
     * Presses DOWN command times from the dial's first command, then FIRE; in these tests 1
     * defends, 2 opens skills, 3 items, 4 pets and 6 flees.
     */
    private void dial(int command) throws Exception {
        for (int i = 0; i < command; i++) Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
    }

    /**
     * Runs frames, at most 2000, until the hero may choose again (state 0, action 0).
     */
    private void untilChoosing() throws Exception {
        for (int i = 0; i < 2000 && !(battle.state == 0 && Harness.num(battle, "action") == 0); i++) Harness.frames(1);
    }

    @Test
    public void defendMarksTheHeroForTheRound() throws Exception {
        enterFight();
        dial(1);
        // Waits for state 3, at which point the hero's defend order has taken effect; he must lose
        // the mark by his next choice.
        for (int i = 0; i < 200 && battle.state != 3; i++) Harness.frames(1);
        assertTrue(battle.units[0].defending);
        untilChoosing();
        assertFalse(battle.units[0].defending);
    }

    @Test
    public void skillWithItsLevelCostsMp() throws Exception {
        // Gives the hero skill 5 at level 1; the skill costs 5 MP, as the check after the cast
        // shows.
        GameState.addSkill(GameState.party[0], (short) 5, 1);
        enterFight();
        int mp = battle.units[0].mp;
        dial(2);
        // The action goes 2 (skill list), then 3, then 21 (target), and the last FIRE confirms the
        // cast.
        assertEquals(2, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        assertEquals(3, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        assertEquals(21, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        untilChoosing();
        assertEquals(mp - 5, battle.units[0].mp);
        // At its top level, a filled bar leaves the level there.
        SkillData skill = battle.units[0].skills[battle.units[0].skills.length - 1];
        // The skill is put at its top level with its exp one short of a full bar, so this cast
        // fills the bar; the level must stay at maxLevel.
        skill.level = skill.maxLevel;
        skill.exp = skill.expNeeded - 1;
        battle.units[0].mp = 99;
        dial(2);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        untilChoosing();
        assertEquals(skill.maxLevel, skill.level);
    }

    @Test
    public void itemOnAnAllyIsUsedUp() throws Exception {
        // Two of item 1, so that using one leaves a count of 1.
        GameState.addItem(1, 2);
        enterFight();
        // HP is lowered to 100 so that the item's healing shows as a rise above 100.
        battle.units[0].hp = 100;
        dial(3);
        assertEquals(4, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        // Action 4 is the item list and 41 the choice of ally.
        assertEquals(41, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        for (int i = 0; i < 200 && battle.state != 3; i++) Harness.frames(1);
        assertEquals(1, GameState.countOf(1));
        assertTrue(battle.units[0].hp > 100);
    }

    @Test
    public void petIsSummonedAndRetreats() throws Exception {
        // Puts one pet in the bag (species 1) for dial 4 to summon.
        GameState.addPet(1, -1);
        enterFight();
        dial(4);
        assertEquals(5, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        assertEquals(51, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        // The first summon places the pet in slot 1, the first place after the hero.
        for (int i = 0; i < 50 && battle.units[1] == null; i++) Harness.frames(1);
        assertNotNull(battle.units[1]);
        assertEquals("小火狐", battle.units[1].name);
        untilChoosing();
        // The pet's own turn: its dial starts at 攻击 (7); 退却 is the fourth command.
        if (Harness.num(battle, "activeIndex") == 0) {
            dial(1);
        }
        assertEquals(1, Harness.num(battle, "activeIndex"));
        dial(3);
        // Action 66 is the retreat order; its FIRE removes the pet from slot 1.
        assertEquals(66, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        for (int i = 0; i < 50 && battle.units[1] != null; i++) Harness.frames(1);
        assertNull(battle.units[1]);
        // The hero keeps his own stats; the pet is free and alive, and comes back.
        assertEquals(999, GameState.party[0].stats[10]);
        assertFalse(GameState.pets[0].deployed);
        assertFalse(GameState.pets[0].dead);
        untilChoosing();
        dial(4);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(51, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        for (int i = 0; i < 50 && battle.units[1] == null; i++) Harness.frames(1);
        assertTrue(GameState.pets[0].deployed);
        // Leaving the fight frees it too.
        untilChoosing();
        // Moves the turn back to the hero before he flees with dial(6).
        if (Harness.num(battle, "activeIndex") != 0) dial(1);
        untilChoosing();
        dial(6);
        assertNull(scene.battle);
        assertFalse(GameState.pets[0].deployed);
    }

    @Test
    public void petSummonedToTheSecondPlaceStandsThere() throws Exception {
        GameState.addPet(1, -1);
        enterFight();
        dial(4);
        Harness.key(Harness.FIRE_RAW);
        // DOWN before FIRE moves the summon from the first place to the second, so the pet stands
        // in slot 2 and slot 1 stays empty.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        for (int i = 0; i < 50 && battle.units[2] == null; i++) Harness.frames(1);
        assertEquals("小火狐", battle.units[2].name);
        assertNull(battle.units[1]);
        untilChoosing();
        // Three actors in the turn list: the hero, the pet and the one enemy.
        assertEquals(3, ((Character[]) Harness.get(battle, "actors")).length);
    }

    @Test
    public void fleeKeepsTheHpOfTheFight() throws Exception {
        GameState.addSkill(GameState.party[0], (short) 5, 1);
        enterFight();
        dial(2);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        untilChoosing();
        // HP is set straight on the battle unit; fleeing must copy it and the MP left after the
        // cast back to stats[3] and stats[5].
        battle.units[0].hp = 40;
        int mp = battle.units[0].mp;
        dial(6);
        assertNull(scene.battle);
        assertEquals(40, GameState.party[0].stats[3]);
        assertEquals(mp, GameState.party[0].stats[5]);
    }

    /** The roll is set just above the plain net's rate: only the better net's +30 catches. */
    @Test
    public void betterNetRaisesTheCatch() throws Exception {
        GameState.addItem(10, 1);
        enterFight();
        dial(3);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(21, Harness.num(battle, "action"));
        Unit enemy = battle.units[10];
        // For example, with stats[10] 60, baseValue 100 and stats[3] 60, 60*100/100/60 is 0, plus
        // 5 is 5, max(5, 5) is 5, plus 20 gives 25, and nextInt then returns 24.
        final int roll = Math.max(5, enemy.stats[10] * 100 / enemy.baseValue / enemy.stats[3] + 5) + 20;
        // DrawUtil's static random is replaced by reflection with a generator whose nextInt always
        // returns roll - 1.
        java.lang.reflect.Field f = DrawUtil.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new java.util.Random() {
            public int nextInt() {
                return roll - 1;
            }
        });
        // finally puts null back in the field whether or not the capture works, so no later test
        // draws from the fixed generator.
        try {
            Harness.key(Harness.FIRE_RAW);
            for (int i = 0; i < 600 && GameState.pets == null; i++) Harness.frames(1);
        } finally {
            f.set(null, null);
        }
        assertEquals(1, GameState.pets.length);
        assertEquals(0, GameState.countOf(10));
    }

    @Test
    public void netCapturesTheEnemyIntoTheBag() throws Exception {
        GameState.addItem(6, 1);
        // Device.cheatEnabled is on only while the net is thrown and off again before the checks.
        Device.cheatEnabled = true;
        enterFight();
        dial(3);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(21, Harness.num(battle, "action"));
        Harness.key(Harness.FIRE_RAW);
        for (int i = 0; i < 600 && GameState.pets == null; i++) Harness.frames(1);
        Device.cheatEnabled = false;
        assertEquals(1, GameState.pets.length);
        assertEquals(1, GameState.pets[0].speciesId);
        assertEquals(0, GameState.countOf(6));
    }

    @Test
    public void aNettedEnemyGivesNoExperience() throws Exception {
        GameState.party[0].stats[2] = 9999;
        int exp = GameState.party[0].stats[1];
        GameState.addItem(6, 1);
        Device.cheatEnabled = true;
        // The fight with two enemies: slot 10 is netted, slot 11 is beaten.
        enterFight(56);
        dial(3);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        for (int i = 0; i < 600 && GameState.pets == null; i++) Harness.frames(1);
        Device.cheatEnabled = false;
        fightUntil(24);
        assertEquals(1, battle.units[10].captureState);
        // Only slot 11's reward exp (stats[1], the exp an enemy gives) is added; the captured slot
        // 10 gives none.
        assertEquals(exp + battle.units[11].stats[1], GameState.party[0].stats[1]);
    }

    @Test
    public void defeatShowsItsTextAndSendsTheHeroHome() throws Exception {
        enterFight();
        GameState.gold = 500;
        // HP 1 overrides the 999 from enterFight, so the enemy's first blow ends the hero.
        battle.units[0].hp = battle.units[0].stats[3] = 1;
        dial(1);
        for (int i = 0; i < 2000 && battle.state != 25; i++) {
            // The hero keeps defending whenever he may choose, so the loss comes from the enemy,
            // within 2000 frames, ending in the defeat state 25.
            if (battle.state == 0 && Harness.num(battle, "action") == 0) dial(1);
            Harness.frames(1);
        }
        assertEquals(25, battle.state);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertNull(scene.battle);
        // The gold goes from 500 to 250 after the defeat, and the hero is back on map 1.
        assertEquals(250, GameState.gold);
        assertEquals(1, GameState.mapId);
        // The fight's script ends: no reward follows a defeat.
        assertEquals(1, scene.mode);
        assertFalse(scene.hitTester.active);
    }

    @Test
    public void enemyCastsOnlyWithTheMpItHas() throws Exception {
        enterFight();
        Unit enemy = battle.units[10];
        int mp = enemy.mp;
        // The hero defends round after round while the enemy spends its MP; it casts at about
        // half its turns, so 30 rounds let even a well-stocked enemy run dry.
        for (int round = 0; round < 30; round++) {
            untilChoosing();
            dial(1);
            for (int i = 0; i < 300 && battle.state != 0; i++) {
                Harness.frames(1);
                // Any drop in the enemy's bar MP within a frame means it cast; the MP it had
                // before must then have been at least 5.
                if (enemy.mp < mp) {
                    assertTrue("cast with " + mp + " MP", mp >= 5);
                }
                mp = enemy.mp;
            }
        }
        assertTrue(mp < 5);
    }

    @Test
    public void twoEnemiesAreFoughtAndWon() throws Exception {
        enterFight(56);
        assertNotNull(battle.units[10]);
        assertNotNull(battle.units[11]);
        // Blows far past an enemy's HP: the first one dead does not end the fight.
        battle.units[0].attack = 5000;
        fightUntil(24);
        assertTrue(battle.units[10].hp <= 0 && battle.units[11].hp <= 0);
    }

    @Test
    public void fleeLeavesWithoutReward() throws Exception {
        enterFight();
        int gold = GameState.gold;
        dial(6);
        assertNull(scene.battle);
        assertEquals(1, scene.mode);
        assertEquals(gold, GameState.gold);
    }

    @Test
    public void touchOnTheResultBoxesActsAsSoftKeys() throws Exception {
        enterFight();
        fightUntil(24);
        int[] layout = (int[]) Harness.get(battle, "layout");
        int page = Harness.num(battle, "resultPage");
        // Presses 5 pixels inside the left edge of the box given by layout and 25 pixels above its
        // bottom edge (layout[1] + layout[3]); the result page must change or the battle close.
        Game.instance.pointerPressed(layout[0] + 5, layout[1] + layout[3] - 25);
        assertTrue(Harness.num(battle, "resultPage") != page || scene.battle == null);
    }
}
