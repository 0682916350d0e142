import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter of a battle: slots 0-9 the party, 10-19 the enemies. state 128 is dead.
 *
 * stats: [0] level, [1] exp (for an enemy the exp it gives), [2] exp for the next level, [3] HP,
 * [5] MP, [10] max HP, [11] max MP, [12] attack, [13] defense, [14] speed, [15] exp of the level
 * reached, [16] gauge 0..100. hp and mp are the values the bars move to.
 */
public final class Unit {
    public int state;
    public boolean dead;
    public AnimPlayer sprite;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int speed;
    public int[] stats = new int[Character.STAT_COUNT];
    /** Own slot, and the slot it aims at. */
    public int index;
    public int target;
    public byte[] targets;
    public AnimPlayer[] skillEffects;
    public Point homePos = new Point();
    public Point drawPos = new Point();
    public Point targetPos = new Point();
    public int width;
    public int height;
    /** 0 walks to the target, 1 jumps. */
    public int moveType;
    public short[] hitFrames;
    public AnimPlayer attackAnim;
    public AnimPlayer defenseAnim;
    public AnimPlayer poisonAnim;
    public AnimPlayer confuseAnim;
    public AnimPlayer stunAnim;
    public boolean hitEffectShown;
    public String name;
    public int typeId;
    public int serial;
    public int level;
    /** All abilities, passive ones too; the castable ones; their levels; the skills. */
    public short[] abilities;
    public short[] skillIds;
    public short[] skillLevels;
    public SkillData[] skills;
    public byte[] elements;
    public byte[] elements2;
    public short bonusPower;
    public boolean hasSkill7;
    public boolean hasSkill36;
    public boolean hasSkill37;
    public boolean active = true;
    public int activeIndex;
    /** {turns, % of max HP}. */
    public byte[] poison = new byte[2];
    public int confuseTurns;
    public int sleepTurns;
    public byte[] attackBuff = new byte[2];
    public byte[] defenseDebuff = new byte[2];
    public byte[] growthBuff = new byte[2];
    public int cooldown;
    public int fieldEffect;
    public boolean regenerating;
    public int hitCount;
    public boolean missed;
    public boolean critical;
    public int critRate;
    public boolean alwaysCrit;
    public boolean defending;
    public boolean shielded;
    public boolean guarding;
    public boolean powerUp;
    public boolean stunned;
    public int captureState;
    public int baseValue;
    public boolean statusVisible;
    public Image labelImage;
    public int skillId;
    public AnimPlayer skillAnim;
    public boolean skillDone;
    public boolean effectPlaying;
    public boolean effectDone;
    public boolean done;
    public byte[] comboMembers;
    public boolean comboJoined;
    public boolean marked;
    public boolean ready;
    public boolean casting;
    public int buffLeft;
    public int heading;
    public int[] path;
    public boolean arrived;
    public int waitTicks;
    public int step;
    public boolean moveToTarget;
    public boolean idle;
    public int counter;
    public boolean waiting;
    public byte[] bonusStats = new byte[2];
    public int type;
    public int kind;
    public Unit lastTarget;
    public boolean acting;
    public boolean moving;
    public boolean hurt;
    public SkillData lastSkill;
    public boolean evading;
    public int actionStep;
    public boolean countering;
    public Object lastItem;

    /** Plays an action of the sprite from a frame; action 4 is a cast, which runs to its end. */
    public void setState(int action, int frame) {
        // The casting flag is set for action 4 even when there is no sprite, so a cast still
        // counts as running without one.
        if (sprite != null) playAnim(sprite, action, frame);
        if (action == 4) casting = true;
    }

    /** Plays an action of a sprite from a frame. */
    public static void playAnim(AnimPlayer sprite, int action, int frame) {
        sprite.setAction(action);
        // Steps forward from the start of the action. Frame 0 or less plays it from its first
        // frame. Frames past the end are stepped like any other, because nextFrame is called with
        // true.
        for (int i = 0; i < frame; i++) sprite.nextFrame(true);
    }

    /**
     * Copies the coordinates, so moving p later does not move the unit. The draw position snaps
     * back to home.
     */
    public void setPosition(Point p) {
        homePos.x = p.x;
        homePos.y = p.y;
        drawPos.x = p.x;
        drawPos.y = p.y;
    }

    /** Draws the fighter where it stands now, with its status marks, and steps its action on. */
    public void draw(Graphics g) {
        // A dead or spriteless unit is neither drawn nor stepped, and no status marks show for it.
        if (sprite == null || state == 128) {
            return;
        }
        sprite.paint(g, drawPos.x, drawPos.y);
        // The step comes after the paint, so this tick shows the frame the previous tick left.
        sprite.nextFrame(true);
        // All marks share one spot. Each later one in this list paints over the earlier ones.
        drawMark(g, defending ? defenseAnim : null);
        drawMark(g, poison[0] > 0 ? poisonAnim : null);
        drawMark(g, confuseTurns > 0 ? confuseAnim : null);
        drawMark(g, sleepTurns > 0 ? stunAnim : null);
    }

    private void drawMark(Graphics g, AnimPlayer mark) {
        if (mark != null) {
            // The mark sits height pixels above the draw position.
            mark.paint(g, drawPos.x, drawPos.y - height);
            mark.nextFrame(true);
        }
    }

    /** Clears what the last action left. */
    public void clearState() {
        // Only the outcome of the last action is reset. State, death and status turns are kept.
        missed = false;
        critical = false;
        done = false;
        arrived = false;
        waitTicks = 0;
        step = 0;
    }

    public void init() {
        // Runs clearState first, then brings the unit back to state 0 and alive.
        clearState();
        state = 0;
        dead = false;
    }
}
