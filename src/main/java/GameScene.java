/*
 * Runs one map of the world and the screens opened over it. enterMap reads /map/<id>.txt and
 * rebuilds the tiles, the actors (with GameState.party[0] as leader), the chests and the events,
 * then sets state to 2. update, keyPressed and paint do nothing, or draw black, until that point.
 * mode then decides who gets each frame's update, keys, touches and paint: the battle, the SMS
 * shop, the pet menu, or the map with one of its overlays. updateFocus runs after every step and
 * works out what the leader faces, for the key handlers to act on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the map with its tiles, sprites, chests and events, and the screens opened over it.
 * mode: 1 map, 2 dialog, 3 text view, 4 hero and pet menu, 5 battle, 7 SMS shop, 8 settlement,
 * 9 tasks, 10 pay prompt. state is 2 once a map runs.
 *
 * A map is /map/&lt;id&gt;.txt, lines of key=value: name, size (tiles), tile (sheet), tiles (ids),
 * blocked (tile ids), music, flight (2: flying allowed), entryN=x,y,dir, npcN=roleId,x,y,dir,sprite,name,
 * chestN=key,type,x,y,coins,items,equips (rows "id:count|..."), eventN=x,y,w,h,repeat;row;row
 * (fields of a row split by ',').
 */
public final class GameScene {
    /**
     * Positions are in pixels and tiles are 16 pixels square, so a tile index is the pixel
     * position divided by TILE.
     */
    static final int TILE = 16;
    public int state;
    public int mode;
    public boolean taskReady;
    public ScriptRunner hitTester = new ScriptRunner();
    public StoryPlayer choicePanel = new StoryPlayer();
    public boolean choiceVisible;
    public int scale = 2;
    public boolean showingHint;
    public Effect effect;
    public String[] messages;
    public int scrollOffset;
    public TextBox textBox;
    public int statusPage;
    public boolean hasHighlight;
    public Role hoverSprite;
    public PetMenuScreen petPanel;
    public ResourceLoader screen;
    public DialogBox dialog;
    public String title;
    public int[] rewardData;
    public boolean skillEffectActive;
    public String[] rewardMessages;
    public String petRewardName;
    public int panelType;
    public int rewardTaskId;
    public short[] taskIds;
    public TaskList taskList;
    public boolean skillActive;
    public int effectKind;
    public String lastMapName;
    public ActorManager actorManager = new ActorManager();
    public EventManager eventManager = new EventManager();
    public AnimPlayer mapEffect;
    public int effectX;
    public int effectY;
    public LoadingScreen battle;
    public boolean teachMode;
    /** Battles give no exp while set. */
    public boolean noExperience;
    /** A task fight runs: winning it gives the task's reward. */
    public boolean rewardPending;
    private Effect[] chests;
    private int mapWidth;
    private int mapHeight;
    private short[] tiles;
    private short[] blocked;
    private Image tileSheet;
    private int viewX;
    private int viewY;
    private String music;
    private boolean talkEnded;
    private String banner;
    private int bannerFrames;
    private String[] shownMessages;
    private int shownFrames;

    /** Enters map id at its entry point entry (0: where the party stands). */
    public void enterMap(int id, int entry) {
        // When the file is missing, nothing changes and the current map stays as it was.
        String text = TextUtil.readText("/map/" + id + ".txt");
        if (text == null) return;
        // state stays 1 while the map is being built, so update, keys and paint ignore the world
        // until state is set to 2 at the end.
        state = 1;
        GameState.mapId = id;
        GameState.mapName = String.valueOf(id);
        GameState.locationName = TextUtil.findValue(text, "name");
        GameState.nameTable[0] = GameState.mapName;
        GameState.flightState = TextUtil.readByte(text, "flight");
        short[] size = TextUtil.parseShorts(TextUtil.findValue(text, "size"), ",");
        mapWidth = size[0];
        mapHeight = size[1];
        tiles = TextUtil.parseShorts(TextUtil.findValue(text, "tiles"), ",");
        blocked = TextUtil.parseShorts(TextUtil.findValue(text, "blocked"), ",");
        tileSheet = ImageLoader.load(TextUtil.findValue(text, "tile"));
        // Everything the previous map placed is dropped before the new map's entries are read.
        actorManager.actors = new Role[0];
        eventManager.events = null;
        chests = null;
        mapEffect = null;
        Character leader = GameState.party[0];
        // Entry 0 keeps the leader where it stands, which is how a loaded save puts the party
        // back.
        if (entry > 0) {
            short[] e = TextUtil.parseShorts(TextUtil.findValue(text, "entry" + entry), ",");
            leader.setPosition(e[0], e[1]);
            leader.direction = (byte) e[2];
        }
        // The leader's sprite is loaded once and kept across maps. Only its direction is set again
        // here.
        if (leader.sprite == null) {
            leader.sprite = new AnimPlayer();
            leader.sprite.load(leader.spriteFile);
        }
        leader.setDirection(leader.direction);
        actorManager.add(leader);
        // Keys are read from 1 upward and the loop stops at the first missing one. With npc1, npc2
        // and npc4, npc4 is never read.
        for (int i = 1; TextUtil.findValue(text, "npc" + i) != null; i++) {
            // The fields are roleId, x, y, direction, sprite file and name, so the direction
            // (f[3]) is set after the sprite (f[4]) exists.
            String[] f = TextUtil.split(TextUtil.findValue(text, "npc" + i), ",");
            Role npc = new Role();
            npc.roleId = TextUtil.parseInt(f[0]);
            npc.posX = TextUtil.parseShort(f[1]);
            npc.posY = TextUtil.parseShort(f[2]);
            npc.sprite = new AnimPlayer();
            npc.sprite.load(f[4]);
            npc.setDirection((byte) TextUtil.parseInt(f[3]));
            npc.name = f[5];
            actorManager.add(npc);
        }
        for (int i = 1; TextUtil.findValue(text, "chest" + i) != null; i++) {
            String[] f = TextUtil.split(TextUtil.findValue(text, "chest" + i), ",");
            Effect box = new Effect();
            box.keyText = f[0];
            box.type = TextUtil.parseInt(f[1]);
            box.x = TextUtil.parseShort(f[2]);
            box.y = TextUtil.parseShort(f[3]);
            box.coins = TextUtil.parseInt(f[4]);
            box.itemRewards = rewardRows(f[5]);
            box.equipRewards = rewardRows(f[6]);
            // A chest whose key is already in the save is shown open at once (opened 1, frame 1).
            if (TextUtil.containsKey(GameState.openedBoxes, box.keyText)) {
                box.opened = 1;
                box.setFrame(1);
            }
            Effect[] grown = new Effect[chests == null ? 1 : chests.length + 1];
            if (chests != null) System.arraycopy(chests, 0, grown, 0, chests.length);
            grown[grown.length - 1] = box;
            chests = grown;
        }
        for (int i = 1; TextUtil.findValue(text, "event" + i) != null; i++) {
            // The part before the first ';' is the area and repeat flag, and each later part is a
            // script row. For example "10,20,32,16,1;a,b;c" gives bounds {10,20,32,16}, repeat
            // true, and the two rows {a,b} and {c}.
            String[] rows = TextUtil.split(TextUtil.findValue(text, "event" + i), ";");
            String[] f = TextUtil.split(rows[0], ",");
            ScriptEvent ev = new ScriptEvent();
            ev.bounds = new short[]{TextUtil.parseShort(f[0]), TextUtil.parseShort(f[1]), TextUtil.parseShort(f[2]), TextUtil.parseShort(f[3])};
            ev.repeat = TextUtil.parseInt(f[4]) == 1;
            ev.script = new String[rows.length - 1][];
            for (int r = 1; r < rows.length; r++) ev.script[r - 1] = TextUtil.split(rows[r], ",");
            appendEvent(ev);
        }
        String newMusic = TextUtil.findValue(text, "music");
        // The music restarts only when its name differs from the track already playing, so maps
        // that share a track keep it going without a break.
        if (Device.musicOn && newMusic != null && !newMusic.equals(music)) {
            music = newMusic;
            Main.self.playMusic(music, -1, GameState.musicVolume);
        }
        lastMapName = GameState.mapName;
        // Sorting by the feet gives the drawing order before the first paint.
        actorManager.reset();
        DrawUtil.showNameAt(GameState.focusPos[0], GameState.focusPos[1], TextUtil.getName(GameState.nameTable[0]));
        mode = 1;
        taskReady = true;
        state = 2;
        // The focus is worked out on arrival, so an event under the entry point or a facing NPC is
        // known before the first key.
        updateFocus();
    }

    /**
     * Turns "id:count|id:count" into rows. For example "3:2|5:1" gives {{3,2},{5,1}}. Empty parts
     * between bars are skipped.
     */
    private static short[][] rewardRows(String field) {
        short[][] rows = null;
        String[] parts = TextUtil.split(field, "|");
        for (int i = 0; parts != null && i < parts.length; i++) {
            if (parts[i].length() > 0) rows = TextUtil.appendRow(rows, TextUtil.parseShorts(parts[i], ":"));
        }
        return rows;
    }

    /**
     * The event array grows by one copy per event, in the order the map lists them.
     */
    void appendEvent(ScriptEvent ev) {
        ScriptEvent[] events = eventManager.events;
        ScriptEvent[] grown = new ScriptEvent[events == null ? 1 : events.length + 1];
        if (events != null) System.arraycopy(events, 0, grown, 0, events.length);
        grown[grown.length - 1] = ev;
        eventManager.events = grown;
    }

    /** Loads a save slot by its store name and enters its map. */
    public void enterMapByName(String slotName) {
        // A failed load leaves the current map untouched. A successful one enters the saved map at
        // entry 0, so the saved position is kept.
        if (GameState.loadGame(slotName) != null) {
            enterMap(GameState.mapId, 0);
        }
    }

    public void loadGame(String slotName) {
        enterMapByName(slotName);
    }

    /** The text at the map's top; the name banner is shown again. */
    public void resetView() {
        lastMapName = null;
        updateFocus();
    }

    /** Lets go of images that only the map needs while a screen covers it. */
    public void clearResources() {
        ImageLoader.setMode(1);
    }

    public void collectGarbage() {
        DrawUtil.collectGarbage();
    }

    /** Saves into the first slot when a screen asks (the SMS shop on leaving). */
    public void saveGame() {
        if (GameState.mapId != 64 && GameState.party != null) GameState.saveSlot(0);
    }

    /** Back from a fight: the map's music again. */
    public void resume() {
        if (Device.musicOn && music != null) Main.self.playMusic(music, -1, GameState.musicVolume);
    }

    public static void stopMusic() {
        Main.stopMusic();
    }

    /** Ends a talk; the script goes on at the next frame, once the map is back (mode 1). */
    public void stopTalk() {
        dialog = null;
        talkEnded = true;
    }

    /** After a settlement: the hero levels up while its exp passed the threshold. */
    public void levelUpSprite(Character c) {
        skillEffectActive = false;
        // A while loop, so one settlement can give several levels. Each level stores the old
        // threshold in stats[15] and takes the next one from expFor. For example, with exp 250 and
        // thresholds 100 then 200, two levels are gained and the loop stops at threshold
        // expFor(level+2) if that exceeds 250.
        while (c.stats[1] >= c.stats[2]) {
            c.stats[0]++;
            c.stats[15] = c.stats[2];
            c.stats[2] = GameState.expFor(c.stats[0]);
            c.stats[4] += c.growth[0];
            c.stats[6] += c.growth[1];
            c.stats[7] += c.growth[2];
            c.stats[8] += c.growth[3];
            c.stats[9] += c.growth[4];
            GameState.recalcStats(c);
            // HP and MP are refilled to the maxima that recalcStats has just worked out.
            c.stats[3] = c.stats[10];
            c.stats[5] = c.stats[11];
            // Set once any level is gained. It stays false when the exp was already below the
            // threshold.
            skillEffectActive = true;
        }
    }

    /** Shows lines over the map for a while. */
    public void showMessage(String[] lines) {
        shownMessages = lines;
        // Shown for 20 paints. A null array clears the lines at once.
        shownFrames = lines == null ? 0 : 20;
    }

    /** The map's name, shown for a while. */
    void showBanner(String name) {
        banner = name;
        bannerFrames = 25;
    }

    /** Opens the item (shopType 0) or equipment (1) shop of category cat. */
    public void showShop(String title, int cat, int flag) {
        this.title = title;
        // A title that contains "装备" opens the equipment shop. Any other title opens the item
        // shop.
        PetMenuScreen.shopType = (byte) (title.indexOf("装备") >= 0 ? 1 : 0);
        openMenuScreen(14, cat);
    }

    /** Opens one of the menu's world screens: 13 skill shop, 14 shop, 15 storage, 16 refine. */
    void openMenuScreen(int screenMode, int cat) {
        PetMenuScreen.shopIds = null;
        // The skill shop sets shopType 2 before its category is loaded, because loadShopType reads
        // that type.
        if (screenMode == 13) PetMenuScreen.shopType = 2;
        if (screenMode == 13 || screenMode == 14) PetMenuScreen.loadShopType(cat);
        // The hero menu is opened first. Then the screen mode is set and the panel enters it, in
        // that order.
        KeyHandler.openHeroMenu();
        PetMenuScreen.screenMode = (byte) screenMode;
        // The storage opens on tab 1 when the title contains "取出", and on tab 0 otherwise.
        if (screenMode == 15) petPanel.storageTab = (byte) (title != null && title.indexOf("取出") >= 0 ? 1 : 0);
        petPanel.enterScreen();
    }

    /** A fight with the party and its fighting pets against fixed enemies (null: random ones). */
    public void startBattle(short[] enemyIds, short[] enemyLevels, boolean story) {
        LoadingScreen b = new LoadingScreen();
        // The leader always fights. The loop adds at most two active, living bag pets, in bag
        // order, because it stops once three fighters are set.
        Character[] actors = {GameState.party[0]};
        Actor[] bag = DrawUtil.getBagPets();
        for (int i = 0; bag != null && i < bag.length && actors.length < 3; i++) {
            if (bag[i].active && !bag[i].dead) {
                Character[] grown = new Character[actors.length + 1];
                System.arraycopy(actors, 0, grown, 0, actors.length);
                grown[actors.length] = GameState.createCharacter(bag[i]);
                // Marks the bag pet as summoned, so it is known to be in the fight.
                bag[i].deployed = true;
                actors = grown;
            }
        }
        b.actors = actors;
        b.captured = GameState.loadCaptured();
        b.enemyIds = enemyIds;
        b.enemyLevels = enemyLevels;
        b.storyBattle = story;
        battle = b;
        // mode 5 sends update, keys, touches and paint to the battle until the mode changes again.
        mode = 5;
        b.state = 28;
        b.start();
    }

    public void update() {
        if (state != 2) return;
        // A finished talk runs its follow-up script only once the map is back in mode 1, and never
        // during the frame in which the dialog closed.
        if (talkEnded && mode == 1) {
            talkEnded = false;
            hitTester.handle(0);
        }
        if (skillActive) {
            // The flight item lifts the leader off or sets it down; then keys work again.
            Character leader = GameState.party[0];
            // Each time the flag is set, flying and grounded swap once, and keys are taken again
            // through taskReady.
            leader.flying = !leader.flying;
            leader.grounded = !leader.flying;
            skillActive = false;
            taskReady = true;
        }
        if (mode == 5 && battle != null) {
            battle.updateBattle();
        }
    }

    /** Moves the leader one step in direction dir (0 down, 1 left, 2 right, 3 up). */
    void walk(int dir) {
        Character leader = GameState.party[0];
        leader.setDirection((byte) dir);
        // One step moves 4 pixels. A blocked step still turns the leader and updates the focus,
        // but does not move it.
        int step = 4;
        int x = leader.posX + (dir == 1 ? -step : dir == 2 ? step : 0);
        int y = leader.posY + (dir == 0 ? step : dir == 3 ? -step : 0);
        // blockedAt is not asked while the leader flies.
        if (!leader.flying && blockedAt(x, y)) {
            updateFocus();
            return;
        }
        leader.setPosition((short) x, (short) y);
        leader.sprite.nextFrame(true);
        actorManager.reset();
        updateFocus();
    }

    boolean blockedAt(int x, int y) {
        // Any point outside the map's pixel area counts as blocked.
        if (x < 0 || y < 0 || x >= mapWidth * TILE || y >= mapHeight * TILE) return true;
        // The tile under a point is found row by row. For example, with mapWidth 20, the point
        // (40,70) is tile (70/16)*20+40/16 = 4*20+2 = 82.
        if (TextUtil.contains(blocked, tiles[(y / TILE) * mapWidth + x / TILE])) return true;
        for (int i = 0; i < actorManager.actors.length; i++) {
            Role r = actorManager.actors[i];
            // Other actors block a box within 12 pixels sideways and 8 pixels up or down of their
            // feet. The leader is left out so that it never blocks itself.
            if (r != GameState.party[0] && Math.abs(r.posX - x) < 12 && Math.abs(r.posY - y) < 8) return true;
        }
        for (int i = 0; chests != null && i < chests.length; i++) {
            if (Math.abs(chests[i].x - x) < 12 && Math.abs(chests[i].y - y) < 8) return true;
        }
        return false;
    }

    /** What the leader faces: an NPC, a chest, an event under its feet. */
    void updateFocus() {
        Character leader = GameState.party[0];
        // The point checked lies 16 pixels ahead sideways or 12 pixels ahead vertically. A leader
        // at (100,100) facing up checks (100,88).
        int dx = leader.direction == 1 ? -16 : leader.direction == 2 ? 16 : 0;
        int dy = leader.direction == 0 ? 12 : leader.direction == 3 ? -12 : 0;
        int fx = leader.posX + dx, fy = leader.posY + dy;
        GameState.focusPos[0] = leader.posX;
        GameState.focusPos[1] = leader.posY;
        hasHighlight = false;
        hoverSprite = null;
        for (int i = 0; i < actorManager.actors.length; i++) {
            Role r = actorManager.actors[i];
            r.selected = false;
            // The loop has no break, so when several actors are in range the last one in drawing
            // order becomes the highlight.
            if (r != leader && Math.abs(r.posX - fx) < 14 && Math.abs(r.posY - fy) < 12) {
                hasHighlight = true;
                hoverSprite = r;
                r.selected = true;
            }
        }
        showingHint = false;
        effect = null;
        // As with the actors, the last chest in range wins.
        for (int i = 0; chests != null && i < chests.length; i++) {
            if (Math.abs(chests[i].x - fx) < 14 && Math.abs(chests[i].y - fy) < 12) {
                showingHint = true;
                effect = chests[i];
            }
        }
        // Events are found at the leader's feet, not at the point it faces.
        int ev = eventManager.find(leader.posX, leader.posY);
        hitTester.hasTarget = ev >= 0;
        hitTester.targetIndex = ev;
    }

    public void keyPressed(int code) {
        if (state != 2) return;
        if (mode == 4) {
            KeyInputHandler.handleKey(code);
        } else if (mode == 5) {
            if (battle != null) battle.handleKeyPress(code);
        } else if (mode == 7) {
            if (screen != null) screen.handleKey(code);
        } else {
            // Arrow keys walk only on the plain map, when keys are allowed, no script runs and no
            // choice is open. In every other case they go to KeyHandler.
            if (mode == 1 && taskReady && !hitTester.active && !choiceVisible && (code == Canvas.UP || code == Canvas.LEFT || code == Canvas.RIGHT || code == Canvas.DOWN)) {
                walk(code == Canvas.DOWN ? 0 : code == Canvas.LEFT ? 1 : code == Canvas.RIGHT ? 2 : 3);
                return;
            }
            KeyHandler.handleKey(code);
        }
    }

    public void pointerPressed(int x, int y) {
        if (mode == 5 && battle != null) {
            battle.onTouch(x, y);
        } else if (mode == 7 && screen != null) {
            screen.handlePointer(x, y);
        } else {
            ScriptData hit = SoftKeys.hitTest(x, y);
            // On the map, a touch works only through the soft keys: hit.kind 1 acts as the left
            // soft key and anything else as the right one.
            if (hit != null) keyPressed(hit.kind == 1 ? KeyCodes.SOFT_LEFT : KeyCodes.SOFT_RIGHT);
        }
    }

    public void paint(Graphics g) {
        int w = Device.screenSize[0], h = Device.screenSize[1];
        g.setClip(0, 0, w, h);
        // The screen is black while a map loads.
        if (state != 2) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        // The full-screen modes return early, so the map, banner, messages and soft keys are not
        // drawn under them.
        if (mode == 5 && battle != null) {
            battle.drawScene(g);
            return;
        }
        if (mode == 7 && screen != null) {
            screen.drawScreen(g);
            return;
        }
        if (mode == 4 && petPanel != null) {
            petPanel.paint(g);
            return;
        }
        paintMap(g, w, h);
        // An open choice blacks out the map before its panel is drawn, then the full clip is
        // restored for the overlays that follow.
        if (choiceVisible) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            choicePanel.paint(g);
            g.setClip(0, 0, w, h);
        }
        if (mode == 2 && dialog != null) {
            dialog.paint(g);
        } else if (mode == 3) {
            paintText(g, w, h);
        } else if (mode == 8 && rewardData != null) {
            paintLines(g, new String[]{"获得奖励", rewardText()}, w, h);
        } else if (mode == 9 && taskList != null) {
            paintTasks(g, w, h);
        } else if (mode == 10) {
            paintLines(g, new String[]{"开启需要超值服务", "确定前往"}, w, h);
        }
        // The banner and the messages count down once per paint.
        if (bannerFrames > 0) {
            bannerFrames--;
            TextUtil.drawOutlined(g, banner, w / 2, 30, 0xffffff, 0, 17);
        }
        if (shownFrames > 0) {
            shownFrames--;
            // h/3 is passed as the height, so the messages are centred in the top third of the
            // screen.
            paintLines(g, shownMessages, w, h / 3);
        }
        SoftKeys.setMode(3);
        SoftKeys.paint(g);
    }

    private void paintMap(Graphics g, int w, int h) {
        Character leader = GameState.party[0];
        // The view centres on the leader but is clamped to the map. For example, on a
        // 480-pixel-wide map with w 240 and leader x 400, the view starts at min(280, 240) = 240.
        viewX = Math.max(0, Math.min(leader.posX - w / 2, mapWidth * TILE - w));
        viewY = Math.max(0, Math.min(leader.posY - h / 2, mapHeight * TILE - h));
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Tile id t sits at column t%cols and row t/cols of the sheet. On a 128-pixel-wide sheet
        // cols is 8, so t 19 is drawn from (48,32).
        int cols = tileSheet.getWidth() / TILE;
        // Only the tiles that reach into the view are drawn.
        for (int ty = viewY / TILE; ty < mapHeight && ty * TILE < viewY + h; ty++) {
            for (int tx = viewX / TILE; tx < mapWidth && tx * TILE < viewX + w; tx++) {
                int t = tiles[ty * mapWidth + tx];
                g.drawRegion(tileSheet, (t % cols) * TILE, (t / cols) * TILE, TILE, TILE, 0, tx * TILE - viewX, ty * TILE - viewY, 20);
            }
        }
        if (mapEffect != null) {
            mapEffect.x = (short) (effectX - viewX);
            mapEffect.y = (short) (effectY - viewY);
            mapEffect.paint(g);
            // The map effect moves on one frame per paint.
            mapEffect.nextFrame(true);
        }
        for (int i = 0; chests != null && i < chests.length; i++) chests[i].paint(g, viewX, viewY);
        for (int i = 0; i < actorManager.actors.length; i++) {
            Role r = actorManager.actors[i];
            r.paint(g, viewX, viewY);
            if (r.selected) {
                g.setColor(0xffff00);
                // A small yellow arrow 34 to 40 pixels above the feet marks the actor the leader
                // faces.
                g.fillTriangle(r.posX - viewX - 4, r.posY - viewY - 40, r.posX - viewX + 4, r.posY - viewY - 40, r.posX - viewX, r.posY - viewY - 34);
            }
        }
        TextUtil.drawOutlined(g, GameState.locationName, 2, 2, 0xffee00, 0, 20);
    }

    private void paintText(Graphics g, int w, int h) {
        if (textBox == null) {
            textBox = new TextBox();
        }
        // New messages are moved into the text box once and then set to null, so later paints keep
        // the same text and scroll position.
        if (messages != null) {
            textBox.clear();
            for (int i = 0; i < messages.length; i++) textBox.addText(messages[i], w - 24, null, 0xffffff);
            messages = null;
        }
        // The text view always shows four rows, and scrollOffset picks the first one.
        statusPage = 4;
        textBox.top = scrollOffset;
        int boxH = TextUtil.lineHeight * statusPage + 12;
        g.setColor(0x1a1e21);
        g.fillRect(4, h - boxH - 24, w - 8, boxH);
        textBox.setBounds(12, h - boxH - 18, w - 24, boxH - 12, statusPage);
        textBox.paint(g, textBox, 0, true, false);
    }

    private String rewardText() {
        // rewardData[0] picks the kind: 1 is an item with its count, 2 is equipment, 3 is coins,
        // and any other value shows petRewardName.
        if (rewardData[0] == 1) return GameState.itemNames[GameState.itemIndexOf(rewardData[1])] + " x" + rewardData[2];
        if (rewardData[0] == 2) return Equipment.names[GameState.equipIndexOf(rewardData[1])];
        if (rewardData[0] == 3) return "金币" + rewardData[1];
        return petRewardName;
    }

    private void paintTasks(Graphics g, int w, int h) {
        g.setColor(0x1a1e21);
        g.fillRect(10, 40, w - 20, h - 80);
        // panelType 0 lists the tasks. 1 shows the description of task rewardTaskId. Any other
        // value asks whether to take that task.
        if (panelType == 0) {
            taskList.setBounds(16, 48, w - 32, h - 96);
            taskList.paint(g);
        } else {
            Quest q = GameState.findQuest(rewardTaskId, -1);
            String[] rows = TextUtil.wrap(panelType == 1 ? q.description : "领取任务 " + q.name + "?", w - 40);
            g.setColor(0xffffff);
            for (int i = 0; rows != null && i < rows.length; i++) g.drawString(rows[i], 20, 50 + i * TextUtil.lineHeight, 20);
        }
    }

    private void paintLines(Graphics g, String[] lines, int w, int h) {
        if (lines == null) return;
        // The box is one line height per line plus 12 pixels, and is centred on h/2.
        int boxH = TextUtil.lineHeight * lines.length + 12;
        g.setColor(0x1a1e21);
        g.fillRect(20, h / 2 - boxH / 2, w - 40, boxH);
        for (int i = 0; i < lines.length; i++) {
            TextUtil.drawOutlined(g, lines[i], w / 2, h / 2 - boxH / 2 + 6 + i * TextUtil.lineHeight, 0xffffff, 0, 17);
        }
    }
}
