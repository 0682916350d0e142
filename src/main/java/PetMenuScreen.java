/*
 * Paints and sets up a 240 by 320 menu area centred on the device screen, and the static
 * screenMode chooses what it shows: hero stats, the pet list and its sub-views, hero equipment and
 * gem embedding, the item grid, quest lists, a pet album, the system menu with save slots, skill
 * and item shops, pet storage and equipment enhancing. setMode switches mode and sub-mode and
 * builds the panel objects the new view needs, while enterScreen loads the pet table and rebuilds
 * every list in one pass. paint reads the many static cursor, step and state fields, which the
 * rest of the game shares, and hands each mode to its own painter before drawing a timed message
 * overlay on top. The static hero must be set before construction, and petData must be loaded
 * before pet lists are rebuilt, since both are dereferenced without checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetMenuScreen implements Screen {
    /**
     * The five deltas are rebuilt by paintSkillScreen from the Equipment bonus getters: A from
     * getAttackBonus, B getDefenseBonus, C getSpeedBonus, D getHpBonus and E getMpBonus. Each
     * holds the selected bag item's bonus minus the equipped one's, the bag item's bonus alone for
     * an empty slot, or the negated equipped bonus when no bag item is selected. They persist
     * across frames, so a frame that takes none of those branches shows the previous values.
     */
    private int statDeltaA = 0;
    private int statDeltaB = 0;
    private int statDeltaC = 0;
    private int statDeltaD = 0;
    private int statDeltaE = 0;
    /**
     * One text box serves every painter; each painter clears it, or creates it on first use,
     * before adding lines, so text from the previous frame never piles up.
     */
    private TextBox textBox;
    /**
     * Counts paints in the pet rebirth view (sub-mode 7) up to 7 before the rebirth effect starts;
     * its parity drives the full-screen flashes drawn until then.
     */
    public int frameCounter = 0;
    /**
     * Counts paints once the rebirth has finished (rebirthStep 1); after it passes 10 the success
     * message is requested on every paint.
     */
    public int messageTimer = 0;
    /**
     * hero is the character whose stats, skills and equipment most views draw, pets holds the
     * scene pets that the pet lists index into, and petsInBag feeds the list views of modes 12 and
     * 13.
     */
    public static Character hero;
    public static Actor[] pets;
    public static Actor[] petsInBag;
    /**
     * Selection and scroll positions of the many lists. The painters here only read them, except
     * that refreshChrAnim resets selectedSlot, setMode resets pageIndex and detailIndex, and
     * loadPetEntry and buildShopList set petIndex.
     */
    static byte optionIndex;
    static byte selectedSlot;
    static short selectedItem;
    static byte scrollRow;
    static byte listCursor;
    static byte tabIndex;
    static byte pageIndex;
    static byte detailIndex;
    static byte listIndex;
    static byte taskTab;
    static byte spareByte;
    static byte optionCursor;
    static byte cardIndex;
    static int petIndex;
    static byte selectionRow;
    static byte scrollOffset;
    /**
     * Entries of the system menu in mode 8, built by initMenuLabels and dropped by clearCaches.
     */
    static String[] menuLabels;
    /**
     * Set at the top of each paint: 3 on frames whose count is a multiple of 12, otherwise 0.
     * Cursors and arrows add it to their x, so they jump 3 pixels once every 12 frames.
     */
    private byte blinkOffset;
    /**
     * Chooses which view paint draws and which panels setMode builds; 0 is the side menu, and
     * values 1 to 16 select the other views.
     */
    public static byte screenMode;
    public boolean flagA = false;
    public boolean flagB = false;
    /**
     * enhanceStep 0 keeps the cursor in the weapon grid, and 1 to 3 show the chosen weapon in its
     * slot, with 2 adding the confirm box and 3 the result text. storageStep 1 opens the confirm
     * box in paintStorageScreen, and storageTab 0 lists the bag pets while 1 lists the stored
     * ones.
     */
    public byte enhanceStep;
    public byte storageStep;
    public byte storageTab;
    /**
     * confirmIndex is the highlighted entry of confirmOptions, settingsMode the system-menu page,
     * subMode the pet-list page, rebirthStep the rebirth progress (0 running, 2 pet swapped, 1
     * finished) and skillMode the equipment page (0 slots, 1 bag grid, 2 option box, 3 gem
     * embedding).
     */
    public static byte confirmIndex;
    public static byte settingsMode;
    public static byte subMode;
    public static byte rebirthStep;
    public static byte skillMode;
    /**
     * 0 while a confirmed gem may still be applied, 1 once it has been, which keeps the success
     * box on screen.
     */
    public static byte tradeState = 0;
    /**
     * actionMode is the item-grid page (0 tabs, 1 grid cursor, 2 option box, 3 and 4 count
     * dialogs), taskMode the quest page, shopType selects item (0), equipment (1) or skill (2)
     * shop data, and petPanelMode the album page (0 list, anything else detail).
     */
    public static byte actionMode;
    public static byte taskMode;
    public static byte shopType;
    public static byte petPanelMode;
    /**
     * Album tab: 0 shows only discovered species, 1 shows every species, with a placeholder name
     * for unknown ones.
     */
    public int albumTab = 0;
    /**
     * skillState 0 shows the skills for sale, and 1 and 2 show the hero or pet list, with 2 adding
     * the confirm box. enhanceState 1 adds the count dialog to the mode 14 shop.
     */
    public static byte skillState = 0;
    /**
     * 1 or 2 makes the mode 13 list show the hero alone, and 4 shows the bag pets; it also picks
     * the requirement row in paintEmptyBag and which list buildPetList fills.
     */
    public static int listMode;
    /**
     * Only shown as the denominator of the stored and bag counts, e.g. 3/6 or 2/4; nothing here
     * enforces them.
     */
    public int storageCapacity = 6;
    public int bagCapacity = 4;
    public static byte enhanceState = 0;
    static String messageText;
    /**
     * gemItems rows are {item id, count}. gemCursor is the highlighted row, gemScroll the first
     * visible row, gemRows how many rows fit (3, set by setMode mode 4 and refreshChrAnim) and
     * selectedGem the chosen gem's item id, with 0 meaning none.
     */
    public static short[][] gemItems;
    public static int gemCursor = 0;
    public static int gemScroll = 0;
    public static int gemRows = 0;
    public static int selectedGem = 0;
    /**
     * Screen size captured at the end of the constructor; the centred overlays and dialogs use
     * these copies rather than Device.screenSize.
     */
    private int screenWidth;
    private int screenHeight;
    public byte menuCursor = 0;
    /**
     * taskList holds quests of types 2 and 3, taskPanel quests of type 1, and taskDetail the log
     * of one quest; buildTaskLists and setMode build them.
     */
    TaskList taskList;
    TaskPanel taskPanel;
    Log taskDetail;
    /**
     * Static, so the animation loaded by the first constructor is reused by later instances until
     * clearCaches or releaseImages drops it; drawAttrBars draws it behind the four attribute
     * values.
     */
    private static AnimPlayer titleAnim;
    /**
     * tabCursorAnim marks the album tab, chrAnim previews the selected pet, zhenchaAnim is the
     * rebirth effect and chrFrameAnim the hero animation loaded by refreshChrAnim.
     */
    private AnimPlayer tabCursorAnim;
    AnimPlayer chrAnim;
    private AnimPlayer zhenchaAnim;
    private AnimPlayer chrFrameAnim;
    /**
     * The preview animation of the hero views, the album detail and mode 11; the constructor,
     * loadPetEntry and setMode mode 11 replace it.
     */
    static AnimPlayer petPreview;
    /**
     * One animation per save slot, drawn only when its entry is non-null; the selected slot plays
     * action 0 and the others action 4.
     */
    static AnimPlayer[] slotAnims;
    private Image iconD23;
    private Image slotImage;
    private Image countIcon;
    private Image digitsImage;
    private Image backgroundImage;
    private Image menuBarImage;
    Image cursorIcon;
    private Image partInfoImage;
    private Image starImage;
    private Image taskNameImage1;
    private Image traitImage;
    private Image taskNameImage;
    private Image flagIcon;
    private Image goodsImage;
    private Image goodsSelImage;
    private Image taozImage;
    /**
     * Index 0 is a frame strip for unselected option rows and index 1 for the selected row, each
     * cut into 17 stacked frames by option id; a null entry makes drawOptionList draw the
     * commandLabels text instead.
     */
    private Image[] listFrames = new Image[2];
    private Image menuItemsImage;
    private Image menuItemsHiImage;
    private Image cornerImage;
    private Image back2Image;
    private Image scrollBarImage;
    private Image backImage;
    private Image tjItemImage;
    private Image dialogBg;
    private Image iconD02;
    private Image iconD11;
    private Image backIcon;
    private Image statBarImage;
    private Image setupImage;
    private Image toggleImage;
    private Image sepImage;
    private Image trainImage;
    private Image gradeImage;
    private Image levelIcon;
    private Image portraitImage;
    private Image headerImage;
    private Image tabFrameImage;
    private Image tabLabelImage;
    private Image digitsImage2;
    private Image numberImage;
    private Image plusImage;
    private Image minusImage;
    /**
     * Option ids index these 19 labels: every id in shopOptionIds, skillOptionIds, equipOptionIds,
     * enhanceOptionIds and the task pair {15, 16} lies between 0 and 18. Entries 8, 9 and 10 are
     * the three labels paintSkillScreen compares to decide whether to preview stat changes.
     */
    private String[] commandLabels = {
        "\u5c5e\u6027",
        "\u6280\u80fd",
        "\u51fa\u6218",
        "\u4f11\u606f",
        "\u629b\u5f03",
        "\u6539\u540d",
        "\u8f6c\u751f",
        "\u63d0\u70bc",
        "\u7a7f\u4e0a",
        "\u5378\u4e0b",
        "\u66ff\u6362",
        "\u9576\u5d4c",
        "\u4e22\u5f03",
        "\u4f7f\u7528",
        "\u51fa\u552e",
        "\u67e5\u770b",
        "\u653e\u5f03",
        "\u786e\u5b9a",
        "\u53d6\u6d88"
    };
    private int unusedZ = 0;
    private int unusedA = 0;
    int menuGap = 0;
    /**
     * Set to 191 by the constructor; drawPetDetail passes bodyHeight / 2 - 8, which is 87, as the
     * width that centres the stat icon numbers.
     */
    private int bodyHeight = 0;
    /**
     * itemListPanel is the mode 11 list. buildShopList builds the other three: shopListPanel lists
     * every species, petListPanel only discovered ones and allItemsPanel species grouped by
     * attribute.
     */
    public ItemList itemListPanel;
    public ItemList shopListPanel;
    private ItemList allItemsPanel;
    public ItemList petListPanel;
    /**
     * Ids gathered by loadShopType, which appends to what is already here; in this class only
     * clearCaches resets it, so two loadShopType calls list both sections. enterScreen reads it
     * for modes 13 and 14 and needs it non-null.
     */
    public static short[] shopIds;
    /**
     * {x, y, width, height} of the 240 by 320 menu area centred on the screen; the constructor
     * works out the numbers.
     */
    int[] bounds;
    /**
     * Multi-column list panels: itemIds runs parallel to the rows, and idAt(selectedIndex()) turns
     * the cursor into a skill, item or equipment id. skillPanel backs the skill shop, enhancePanel
     * the item or equipment shop, traitPanel the hero's skills and detailPanel the selected pet's
     * skills.
     */
    public static LicenseCheck skillPanel;
    public static LicenseCheck enhancePanel;
    public LicenseCheck traitPanel;
    public LicenseCheck detailPanel;
    /**
     * Each entry carries the pet's index in pets, so selectedIndex() is read as an index into
     * pets, as in pets[bagPets.selectedIndex()]. shopPets lists party members instead.
     */
    public PetList storedPets;
    public PetList bagPets;
    private PetList shopPets;
    /**
     * Fallback text for the side menu when menuItemsHiImage is missing; mode 0 draws only the
     * first eight.
     */
    private String[] petTabLabels = {"\u72b6\u6001", "\u5e7b\u517d",
        "\u6280\u80fd", "\u88c5\u5907", "\u5305\u88f9", "\u4efb\u52a1",
        "\u56fe\u9274", "\u7cfb\u7edf", "\u5546\u5e97"};
    /**
     * Quantity shown in the mode 14 count dialog; it is multiplied by the unit price for the
     * total.
     */
    public static int buyCount = 1;
    /**
     * Cached Equipment for the selected row of the mode 14 equipment shop, rebuilt only when the
     * selected id changes so that a new object is not made every frame.
     */
    private Equipment shownEquipment;
    /**
     * rowsPerPage and rowOffset page the mode 13 hero or pet list, and cursorRow is its selected
     * row; visibleRows is the same count for the mode 12 list.
     */
    public static int rowsPerPage;
    public static int cursorRow;
    public static int rowOffset;
    static byte visibleRows;
    /**
     * Table parsed from /bin/petdata.bin, one row per species at row speciesId - 1. By its use,
     * column 0 is the name, column 2 a four-character attribute string, columns 4, 6, 8, 10 and 12
     * start with the grade values, column 18 lists gene item ids and column 19 holds rebirth data
     * or -1.
     */
    static String[][] petData;
    /**
     * One name per petData row, with a placeholder for species not in GameState.discoveredPets;
     * the album detail indexes it by petIndex.
     */
    private static String[] petNameList;
    /**
     * petAttrs holds four attribute values and petGrades five star counts for the album detail,
     * both filled by loadPetEntry.
     */
    static byte[] petAttrs;
    static byte[] petGrades;
    public static String[] rankLabels = {"\u6700\u65b0", "\u5168\u90e8"};
    /**
     * trading and tradeStartTime delay applying a chosen gem: the embedding view applies it on the
     * first paint at least 1000 ms after tradeStartTime.
     */
    static boolean trading;
    static long tradeStartTime;
    /**
     * Set by loadPetDetail to the number of hero skills.
     */
    static short taskCount;
    static byte slotMode;
    int mainMenuIndex;
    static String[] taskNames;
    static int[] taskMarks;
    int taskIndex;
    private String[] taskTabLabels;
    /**
     * The mode 5 item grid is gridCols by gridRows slots, 7 by 5.
     */
    public static short gridCols = 7;
    public static short gridRows = 5;
    /**
     * Bag contents per tab: skillTable[tab][row] is {item id, count}. refreshSkillData rebuilds it
     * and decides which categories go to which tab.
     */
    static short[][][] skillTable = null;
    static String[] enhanceOptions;
    /**
     * Option ids for the item-grid option box; enhanceOptions must be set by the time that box is
     * drawn, since its length sizes the box.
     */
    static int[] enhanceOptionIds = {13, 14, 12};
    /**
     * Quantity shown in the item-grid count dialogs; setMode mode 5 starts it at 1.
     */
    static short maxCount;
    private String[] taskCategoryLabels;
    /**
     * The equipment bag grid is bagCols by bagRows, 7 by 2.
     */
    static short bagCols;
    static short bagRows;
    static String[] equipOptions;
    static int[] equipOptionIds;
    public static String[] shopOptions;
    public static int[] shopOptionIds;
    public static int[] skillOptionIds;
    public static String confirmText;
    /**
     * Shown as the cost in the enhance confirm box; set to 100 at class load.
     */
    public static short enhanceCost;
    /**
     * Shown as a percentage in the enhance confirm box; 90 after construction.
     */
    public short successRate;
    /**
     * Result text shown when enhanceStep is 3.
     */
    public static String refineText;
    /**
     * The two rows of the stored-pet confirm box in paintStorageScreen; confirmIndex picks the
     * highlighted one.
     */
    public static String[] confirmOptions;
    /**
     * Frame of toggleImage, which has three, drawn for one of the two bottom soft-key icons;
     * setMode puts it back to 0.
     */
    private int pendingAction;
    /**
     * The timed overlay: showMessage stores the text and a count of paints, and
     * paintMessageOverlay draws it until the count runs out.
     */
    private String pendingMessage;
    private boolean messageVisible;
    private int messageFrames;

    static {
        int[] spareIds = {17, 18};
        // Class-load defaults; the constructor sets bagCols, bagRows and the grid sizes again, so
        // every new screen starts from 7 by 2 and 7 by 5.
        bagCols = 7;
        bagRows = 2;
        equipOptionIds = new int[]{10, 9, 12, 11};
        shopOptionIds = new int[]{0, 1, 2, 4, 5, 6, 7};
        skillOptionIds = new int[]{0, 1, 2, 4, 5, 7};
        enhanceCost = 100;
        confirmOptions = new String[]{"\u53d6\u51fa", "\u4e22\u5f03"};
    }

    /**
     * Loads the screen's images and animations and fixes the layout rectangle. It reads
     * hero.spriteFile, so the static hero must be set before any instance is made, and a
     * spriteFile without a dot makes substring throw StringIndexOutOfBoundsException. Image fields
     * start null on a new instance, so each guarded load below runs, while the static titleAnim
     * loads only once per class.
     */
    public PetMenuScreen() {
        String[] roleNames = {"\u7537\u4e3b\u89d2", "\u5973\u4e3b\u89d2", "\u6cd5\u5e08", "\u5ba0\u7269"};
        mainMenuIndex = 0;
        taskIndex = -1;
        taskTabLabels = new String[]{"\u4e3b\u7ebf", "\u652f\u7ebf"};
        taskCategoryLabels = new String[]{"\u9053\u5177", "\u7d20\u6750", "\u5176\u4ed6"};
        int[] colorValues = {
            16660536,
            12175614,
            15964940,
            9693914
        };
        successRate = 90;
        String[] emptyLabels = {
            "",
            ""
        };
        pendingAction = 0;
        bagCols = 7;
        bagRows = 2;
        gridCols = 7;
        gridRows = 5;
        bodyHeight = 191;
        // A translucent layer two pixels larger than the screen, drawn centred behind the side
        // menu of mode 0.
        backgroundImage = DrawUtil.createTranslucentImage(Device.screenSize[0] + 2, Device.screenSize[1] + 2, 2959909, 50);
        bounds = new int[4];
        // Centring a 240 by 320 area: a 360 by 640 screen gives x 60 and y 160, a 240 by 320
        // screen gives 0 and 0, and a smaller screen such as 176 by 208 gives -32 and -56, so the
        // area overhangs the edges.
        bounds[0] = (Device.screenSize[0] - 240) / 2;
        bounds[1] = (Device.screenSize[1] - 320) / 2;
        bounds[2] = 240;
        bounds[3] = 320;
        if (menuBarImage == null)
            menuBarImage = ImageLoader.load("/pic/menubar.gf");
        if (backImage == null)
            backImage = ImageLoader.load("/pic/back.jpg");
        if (menuItemsImage == null)
            menuItemsImage = ImageLoader.load("/pic/xttb.gf");
        if (menuItemsHiImage == null)
            menuItemsHiImage = ImageLoader.load("/pic/ui11.gf");
        if (slotImage == null)
            slotImage = ImageLoader.load("/pic/slot.gf");
        if (back2Image == null)
            back2Image = ImageLoader.load("/pic/back2.gf");
        if (cornerImage == null)
            cornerImage = ImageLoader.load("/pic/corner.gf");
        if (scrollBarImage == null)
            scrollBarImage = ImageLoader.load("/pic/ui05.gf");
        if (tabFrameImage == null)
            tabFrameImage = ImageLoader.load("/pic/D20.gf");
        if (tabLabelImage == null)
            tabLabelImage = ImageLoader.load("/pic/D21.gf");
        if (backIcon == null)
            backIcon = ImageLoader.load("/pic/D23.gf");
        // The number strips, the star strip, the arrow and D02 go through loadWithMode with mode
        // 2; the other images use the plain load.
        if (iconD02 == null)
            iconD02 = ImageLoader.loadWithMode("/pic/D02.gf", 2);
        if (tjItemImage == null)
            tjItemImage = ImageLoader.load("/pic/tjitem.gf");
        if (iconD11 == null)
            iconD11 = ImageLoader.load("/pic/D11.gf");
        if (partInfoImage == null)
            partInfoImage = ImageLoader.load("/pic/partInfo.gf");
        if (goodsImage == null)
            goodsImage = ImageLoader.load("/pic/goodsPc.gf");
        if (goodsSelImage == null)
            goodsSelImage = ImageLoader.load("/pic/goodsPc1.gf");
        if (starImage == null)
            starImage = ImageLoader.loadWithMode("/pic/star.gf", 2);
        if (flagIcon == null)
            flagIcon = ImageLoader.load("/pic/D15.gf");
        if (taskNameImage == null)
            taskNameImage = ImageLoader.load("/pic/taskNameArr.gf");
        if (statBarImage == null)
            statBarImage = ImageLoader.load("/pic/D05.gf");
        if (headerImage == null)
            headerImage = ImageLoader.load("/pic/D10.gf");
        if (portraitImage == null)
            portraitImage = ImageLoader.load("/pic/D09.gf");
        if (toggleImage == null)
            toggleImage = ImageLoader.load("/pic/D06.gf");
        if (taskNameImage1 == null)
            taskNameImage1 = ImageLoader.load("/pic/taskNameArr1.gf");
        if (plusImage == null)
            plusImage = ImageLoader.loadWithMode("/pic/number04.gf", 2);
        if (numberImage == null)
            numberImage = ImageLoader.loadWithMode("/pic/number03.gf", 2);
        if (digitsImage2 == null)
            digitsImage2 = ImageLoader.loadWithMode("/pic/number02.gf", 2);
        if (levelIcon == null)
            levelIcon = ImageLoader.load("/pic/D08.gf");
        if (iconD11 == null)
            iconD11 = ImageLoader.load("/pic/D11.gf");
        if (trainImage == null)
            trainImage = ImageLoader.load("/pic/shulian.gf");
        if (gradeImage == null)
            gradeImage = ImageLoader.load("/pic/D07.gf");
        if (sepImage == null)
            sepImage = ImageLoader.load("/pic/D13.gf");
        if (taozImage == null)
            taozImage = ImageLoader.load("/pic/taoz.gf");
        if (cursorIcon == null)
            cursorIcon = ImageLoader.loadWithMode("/pic/arrow.gf", 2);
        if (traitImage == null)
            traitImage = ImageLoader.load("/pic/tzjy.gf");
        // countIcon and headerImage come from the same file, as do iconD23 and backIcon.
        if (countIcon == null)
            countIcon = ImageLoader.load("/pic/D10.gf");
        if (iconD23 == null)
            iconD23 = ImageLoader.load("/pic/D23.gf");
        if (digitsImage == null)
            digitsImage = ImageLoader.loadWithMode("/pic/number01.gf", 2);
        // A 193 by 30 translucent strip built in code rather than loaded from a file.
        if (dialogBg == null)
            dialogBg = DrawUtil.createTranslucentImage(193, 30, 2959909, 85);
        menuGap = 28;
        if (setupImage == null)
            setupImage = ImageLoader.load("/pic/setup.gf");
        if (minusImage == null)
            minusImage = ImageLoader.loadWithMode("/pic/number05.gf", 2);
        // The static title animation is loaded only while it is null, so later constructors reuse
        // it.
        if (titleAnim == null) {
            titleAnim = new AnimPlayer();
            titleAnim.load("/pic/D01.av");
        }
        // The preview path is the hero's sprite path with everything from the first dot replaced
        // by .av, e.g. /chr/hero1.png becomes /chr/hero1.av.
        petPreview = new AnimPlayer();
        int dot = hero.spriteFile.indexOf(".");
        String s = hero.spriteFile.substring(0, dot) + ".av";
        petPreview.load(s);
        if (tabCursorAnim == null) {
            tabCursorAnim = new AnimPlayer();
            tabCursorAnim.load("/pic/D24.av");
        }
        // Captured last; everything above still reads Device.screenSize directly.
        screenWidth = Device.screenSize[0];
        screenHeight = Device.screenSize[1];
    }

    /**
     * Switches the view to mode and its sub-view to sub, then builds whatever that pair needs.
     * Mode 1, mode 3 and any mode without a branch only set screenMode. Some branches rely on
     * earlier state: sub-views 1 and 5 of mode 2 need bagPets from an earlier rebuild, and task
     * sub-views 1 to 3 need the lists from sub-view 0 and a valid taskIndex.
     */
    public final void setMode(byte mode, byte sub) {
        screenMode = mode;
        // Console trace of the new mode.
        System.out.println("\u7576\u524d\u72c0\u614b" + screenMode);
        // Any soft-key highlight from the previous view is dropped.
        if (pendingAction != 0) {
            pendingAction = 0;
        }
        if (screenMode != 1) {
            if (screenMode == 2) {
                subMode = sub;
                if (sub == 0) {
                    // Sub-view 0 of the pet list rereads pets and rebuilds both lists, and the bag
                    // list is shown without a cursor image.
                    rebuildPetLists();
                    if (bagPets != null)
                        bagPets.cursorImage = null;
                } else if (subMode == 1) {
                    bagPets.cursorImage = null;
                } else if (subMode == 5) {
                    int x = bounds[0];
                    int y = bounds[1];
                    int w = bounds[2];
                    int panelY = y + bounds[3] / 2;
                    int panelW = w - 15;
                    detailPanel = new LicenseCheck(x, panelY, panelW, 96);
                    int[][] colors = {
                        {
                            9106415,
                            1128657
                        }, {
                            16580583,
                            6036810
                        }
                    };
                    CardPanel labelPanel = new CardPanel((byte) 1, colors);
                    ImageRow iconRow = new ImageRow(true);
                    // Skill names load lazily; a null SkillData.names is the only trigger for
                    // SkillData.load() here.
                    if (SkillData.names == null)
                        SkillData.load();
                    if (pets[bagPets.selectedIndex()].skills != null) {
                        detailPanel.itemIds = new int[pets[bagPets.selectedIndex()].skills.length];
                        for (int j = 0; j < pets[bagPets.selectedIndex()].skills.length; j++) {
                            // skillIndexOf maps a skill id to its row in the SkillData arrays,
                            // while the id itself goes into itemIds so that idAt can return it
                            // later.
                            int idx = GameState.skillIndexOf(pets[bagPets.selectedIndex()].skills[j].id);
                            labelPanel.add(SkillData.names[idx] + "  " + pets[bagPets.selectedIndex()].skills[j].level + " \u7ea7");
                            Image iconImg = ImageLoader.load("/icon/" + SkillData.iconFiles[idx] + ".gf");
                            detailPanel.itemIds[j] = pets[bagPets.selectedIndex()].skills[j].id;
                            iconRow.add(iconImg);
                        }
                        // Both columns use the same row height, so each skill's icon and label
                        // line up.
                        iconRow.setRowHeight(TextUtil.lineHeight + 3);
                        labelPanel.setRowHeight(TextUtil.lineHeight + 3);
                        iconRow.setBounds(x + 10, panelY + 2, 40, 96);
                        labelPanel.setBounds(x - 40, panelY + 2, panelW, 96);
                        detailPanel.addColumn(iconRow);
                        detailPanel.addColumn(labelPanel);
                    }
                }
            } else if (screenMode == 4) {
                // The equipment view: gemRows 3, equipment data and icons loaded, and skillMode
                // taken from sub.
                gemRows = 3;
                Equipment.init();
                Equipment.loadIcons();
                skillMode = 0;
                skillMode = sub;
            } else if (screenMode != 3) {
                if (screenMode == 6) {
                    // Quest view: sub-view 0 rebuilds both lists, 2 gives taskList its cursor, 1
                    // gives taskPanel its cursor, and 3 builds the detail log for
                    // GameState.quests[taskIndex]. The constructor starts taskIndex at -1, so it
                    // must hold a real index before sub-view 3.
                    taskMode = sub;
                    if (sub == 0)
                        buildTaskLists();
                    else if (taskMode == 2) {
                        taskList.cursorImage = cursorIcon;
                    } else if (taskMode == 1) {
                        taskPanel.cursorImage = cursorIcon;
                    } else if (taskMode == 3) {
                        int x = bounds[0];
                        int y = bounds[1] + 90;
                        taskDetail = new Log(x, y, 198, 170);
                        int[] colors = {16514974, 10571302, 16705870, 9194010};
                        taskDetail.setColors(colors);
                        // The log gets two headed sections, filled from the quest's description
                        // and reward.
                        taskDetail.setContent("\u4efb\u52a1\u8bf4\u660e", GameState.quests[taskIndex].description, "\u4efb\u52a1\u5956\u52b1", GameState.quests[taskIndex].reward);
                    }
                } else if (screenMode == 5) {
                    // Item grid: item text, icons and the per-tab table are refreshed, page and
                    // cursor go back to the first slot, the count starts at 1 and the tab row gets
                    // the cursor.
                    GameState.loadItemText();
                    GameState.loadItemIcons();
                    refreshSkillData();
                    pageIndex = 0;
                    detailIndex = 0;
                    maxCount = 1;
                    actionMode = 0;
                    if (goodsImage == null)
                        goodsImage = ImageLoader.load("/pic/goodsPc.gf");
                    if (goodsSelImage == null)
                        goodsSelImage = ImageLoader.load("/pic/goodsPc1.gf");
                } else if (screenMode == 8) {
                    // System menu: the arrow image is always reloaded here, the labels are built
                    // if needed and settingsMode is set to sub.
                    iconD11 = ImageLoader.load("/pic/D11.gf");
                    initMenuLabels();
                    settingsMode = 0;
                    if (iconD11 == null)
                        iconD11 = ImageLoader.load("/pic/D11.gf");
                    settingsMode = sub;
                } else if (screenMode == 7) {
                    // Album: sub-view 0 rebuilds the three species lists and gives each the cursor
                    // image; other sub-views build nothing here.
                    petPanelMode = sub;
                    if (sub == 0) {
                        buildShopList();
                        if (shopListPanel != null)
                            shopListPanel.setImages(cursorIcon, digitsImage);
                        if (petListPanel != null)
                            petListPanel.setImages(cursorIcon, digitsImage);
                        if (allItemsPanel != null)
                            allItemsPanel.setImages(cursorIcon, digitsImage);
                    }
                } else if (screenMode == 12) {
                    // The hero-and-pets list of mode 12 reads the bag pets afresh.
                    petsInBag = DrawUtil.getBagPets();
                } else if (screenMode == 11) {
                    // Mode 11 lists each species among the first 140 table rows that appears in
                    // GameState.discoveredPets, keyed by its 1-based id, so row 4 becomes id 5;
                    // petData must therefore have at least 140 rows. The preview then shows the
                    // list's selected id.
                    itemListPanel = new ItemList();
                    if (petData == null) {
                        String s = TextUtil.readText("/bin/petdata.bin");
                        petData = TextUtil.parseTable(s, "petdata", "end", null, "\t");
                    }
                    for (int i = 0; i < 140; i++) {
                        String name = petData[i][0];
                        if (TextUtil.contains(GameState.discoveredPets, i + 1))
                            itemListPanel.add(i + 1, name);
                    }

                    itemListPanel.setBounds(bounds[0] + 8, bounds[1] + bounds[3], bounds[2], 0);
                    itemListPanel.setImages(cursorIcon, digitsImage);
                    itemListPanel.layout();
                    petPreview = new AnimPlayer();
                    petPreview = DrawUtil.loadFrameAnim(itemListPanel.selectedId(), true);
                }
            }
        }
    }

    /**
     * Rebuilds the bag and stored pet lists from pets, splitting on inBag. Each entry keeps the
     * pet's index in pets, which is what selectedIndex() returns to every caller. It also fills
     * rebirthInfo from column 19 of petData, so petData must be loaded first, and it loads the
     * rebirth effect and the selected pet's preview the first time through.
     */
    public final void rebuildPetLists() {
        // pets is read again, so a pet hatched, reborn or dropped since is listed as the game holds it.
        pets = DrawUtil.getScenePets();
        if (storedPets != null)
            storedPets = null;
        if (bagPets != null)
            bagPets = null;
        storedPets = new PetList();
        bagPets = new PetList();
        storedPets.cursorImage = null;
        bagPets.cursorImage = null;
        // In storage mode both lists share one rectangle, since only the current tab's list is
        // painted; elsewhere only the bag list gets a position.
        if (screenMode == 15) {
            storedPets.setBounds(bounds[0] + 30, 114, bounds[2] - 40, 180);
            bagPets.setBounds(bounds[0] + 30, 114, bounds[2] - 40, 180);
        } else {
            bagPets.setBounds(bounds[0], 74, bounds[2] - 40, 180);
        }
        if (pets != null) {
            for (int i = 0; i < pets.length; i++) {
                // A pet whose column 19 is not -1 gets its rebirth data parsed from the comma
                // list: index 0 is the species it becomes, and 1 and 2 are the two numbers shown
                // in the rebirth hint.
                if (!petData[pets[i].speciesId - 1][19].equals("-1"))
                    pets[i].rebirthInfo = TextUtil.parseShorts(petData[pets[i].speciesId - 1][19], ",");
                // Entries record speciesId, the index into pets, the active flag, the name and
                // stats[0], which the list draws.
                if (pets[i] != null)
                    if (pets[i].inBag)
                        bagPets.addEntry(pets[i].speciesId, i, pets[i].active, pets[i].name, pets[i].stats[0]);
                    else
                        storedPets.addEntry(pets[i].speciesId, i, pets[i].active, pets[i].name, pets[i].stats[0]);
            }

            // The rebirth effect is loaded once and kept across rebuilds.
            if (zhenchaAnim == null) {
                zhenchaAnim = new AnimPlayer();
                zhenchaAnim.load("/ft/zhencha.av");
            }
            // The preview of the selected bag pet is loaded only while chrAnim is null, so later
            // rebuilds keep whatever animation is there; the rebirth view replaces it when a pet
            // changes species.
            if (chrAnim == null) {
                chrAnim = new AnimPlayer();
                // Console markers around the animation load.
                Log.print("\u4e4b\u524d");
                if (bagPets.size() > 0)
                    chrAnim = DrawUtil.loadFrameAnim(pets[bagPets.selectedIndex()].speciesId, true);
                Log.print("\u4e4b\u540e");
            }
        }
    }

    /**
     * Reloads equipment data and the hero's chr animation, e.g. roleId 2 reads /ft/chr2.av, and
     * puts the equipment cursor back on slot 0 with skillMode 0.
     */
    private void refreshChrAnim() {
        gemRows = 3;
        Equipment.init();
        Equipment.loadIcons();
        chrFrameAnim = new AnimPlayer();
        chrFrameAnim.load("/ft/chr" + hero.roleId + ".av");
        selectedSlot = 0;
        skillMode = 0;
    }

    /**
     * Builds traitPanel from the hero's skills: a column of preloaded SkillData icons beside
     * labels made of name plus level, with itemIds holding the skill ids in row order. Without
     * hero skills the panel stays empty and taskCount is left alone; otherwise taskCount becomes
     * the skill count. The layout matches setMode's pet skill panel, except that the label column
     * starts 10 pixels further right.
     */
    private void loadPetDetail() {
        SkillData.load();
        SkillData.loadIcons();
        if (traitPanel != null)
            traitPanel = null;
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int panelY = y + bounds[3] / 2;
        int panelW = w - 15;
        traitPanel = new LicenseCheck(x, panelY, panelW, 96);
        int[][] colors = {
            {
                9106415,
                1128657
            }, {
                16777215,
                16777215
            }
        };
        CardPanel labelPanel = new CardPanel((byte) 1, colors);
        ImageRow iconRow = new ImageRow(true);
        if (hero.skills != null) {
            traitPanel.itemIds = new int[hero.skills.length];
            for (int i = 0; i < hero.skills.length; i++) {
                int idx = GameState.skillIndexOf(hero.skills[i].id);
                traitPanel.itemIds[i] = hero.skills[i].id;
                labelPanel.add(SkillData.names[idx] + " " +
                        hero.skills[i].level + "\u7ea7");
                iconRow.add(SkillData.icons[idx]);
            }

            iconRow.setRowHeight(TextUtil.lineHeight + 3);
            labelPanel.setRowHeight(TextUtil.lineHeight + 3);
            iconRow.setBounds(x + 10, panelY + 2, 40, 96);
            labelPanel.setBounds(x - 30, panelY + 2, panelW, 96);
            traitPanel.addColumn(iconRow);
            traitPanel.addColumn(labelPanel);
            taskCount = (short) hero.skills.length;
        }
    }

    /**
     * Rebuilds the two quest lists from GameState.quests and GameState.completedQuests. Type 1
     * quests go to taskPanel keyed by quest id, with state 0 for listed quests and 1 for those
     * found through completedQuests. Types 2 and 3 go to taskList keyed by their index in quests,
     * which is how setMode later reads quests[taskIndex]. Other types are skipped.
     */
    public final void buildTaskLists() {
        if (taskList != null) {
            taskList.clear();
            taskList = null;
        }
        if (taskPanel != null) {
            taskPanel.clear();
            taskPanel = null;
        }
        taskPanel = new TaskPanel();
        taskPanel.cursorImage = null;
        taskList = new TaskList();
        taskList.cursorImage = null;
        for (int i = 0; GameState.quests != null && i < GameState.quests.length; i++) {
            taskNames = TextUtil.appendString(taskNames, GameState.quests[i].name);
            if (GameState.quests[i].type == 1)
                taskPanel.addEntry(GameState.quests[i].id, 0, GameState.quests[i].name);
            else if (GameState.quests[i].type == 2 || GameState.quests[i].type == 3)
                taskList.addEntry(i, GameState.quests[i].type, GameState.quests[i].name, GameState.quests[i].completed);
        }

        if (GameState.completedQuests != null && GameState.completedQuests.length > 0) {
            for (int i = 0; i < GameState.completedQuests.length; i++) {
                // findQuest is given the id with -1 as its second argument; the result is
                // dereferenced, so each completed id must resolve to a quest.
                Quest quest = GameState.findQuest(GameState.completedQuests[i], -1);
                if (quest.type == 1)
                    taskPanel.addEntry(quest.id, 1, quest.name);
            }
        }
        // Both lists sit 90 pixels below the area's top; the panel is 10 pixels wider than the
        // list and starts 20 further left.
        int x = bounds[0];
        int y = bounds[1] + 90;
        taskList.setBounds(x + 15, y, 218, 170);
        taskPanel.setBounds(x - 5, y, 228, 170);
    }

    /**
     * Reloads item text and icons and rebuilds the per-tab bag table.
     */
    public final void refreshData() {
        GameState.loadItemText();
        GameState.loadItemIcons();
        refreshSkillData();
    }

    /**
     * Fills menuLabels for the system menu: five entries with a music entry at index 3, or four
     * without it.
     */
    private static void initMenuLabels() {
        // The music entry is shown only when the device has music. The labels are built once, so a
        // later change to musicLevel is not shown until menuLabels is cleared.
        if (Device.musicAvailable) {
            if (menuLabels == null) {
                menuLabels = (new String[]{
                    "\u8d85\u503c\u670d\u52a1",
                    "\u50a8\u5b58\u8fdb\u5ea6",
                    "\u8bfb\u53d6\u8fdb\u5ea6",
                    "\u97f3\u4e50\u8bbe\u7f6e",
                    "\u8fd4\u56de\u6807\u9898"
                });
                // Index 3 shows the music label for the current level, e.g. musicLevel 1 shows
                // GameState.musicLabels[1].
                menuLabels[3] = GameState.musicLabels[GameState.musicLevel];
            }
        } else if (menuLabels == null) {
            menuLabels = (new String[]{
                "\u8d85\u503c\u670d\u52a1",
                "\u50a8\u5b58\u8fdb\u5ea6",
                "\u8bfb\u53d6\u8fdb\u5ea6",
                "\u8fd4\u56de\u6807\u9898"
            });
        }
    }

    /**
     * Prepares the album detail for species pid, which is 1-based. Row pid - 1 of petData supplies
     * the four attribute values and five grades, the preview animation is loaded, the species' new
     * flag is cleared and petIndex points at the row. petData must already be loaded.
     */
    public static void loadPetEntry(int pid) {
        petAttrs = null;
        petGrades = null;
        petPreview = new AnimPlayer();
        petPreview = DrawUtil.loadFrameAnim(pid, false);
        if (petData[pid - 1][2] != null) {
            // Each of the first four characters of column 2 becomes one value, with 'a' meaning 10
            // and anything else parsed as a digit: 30a1 gives {3, 0, 10, 1}.
            for (int i = 0; i < 4; i++) {
                String key = petData[pid - 1][2].substring(i, i + 1);
                if (key.equals("a"))
                    petAttrs = TextUtil.appendByte(petAttrs, 10);
                else
                    petAttrs = TextUtil.appendByte(petAttrs, TextUtil.parseInt(key));
            }

        }
        // Grades come from the first '|'-separated value of columns 4, 6, 8, 10 and 12, e.g. 5|2
        // contributes 5.
        for (int i = 0; i < 5; i++) {
            byte[] grade = TextUtil.parseBytes(petData[pid - 1][4 + i * 2], "|");
            petGrades = TextUtil.appendByte(petGrades, grade[0]);
        }

        // Viewing a species clears its new flag.
        if (GameState.newPetFlags[pid - 1])
            GameState.newPetFlags[pid - 1] = false;
        petIndex = pid - 1;
    }

    /**
     * Builds the three album lists from petData: petListPanel holds only discovered species and
     * stays null when none are, shopListPanel holds every species with a placeholder for
     * undiscovered ones, and allItemsPanel holds species grouped by attribute. Ids in every list
     * are 1-based row numbers. It also rebuilds petNameList in row order and sets petIndex back to
     * 0.
     */
    public final void buildShopList() {
        int x = bounds[0];
        int y = bounds[1] + 60;
        petIndex = 0;
        if (petData == null) {
            String s = TextUtil.readText("/bin/petdata.bin");
            petData = TextUtil.parseTable(s, "petdata", "end", null, "\t");
        }
        shopListPanel = new ItemList();
        short[] idx = null;
        short[] atk = null;
        short[] df = null;
        short[] spd = null;
        petNameList = null;
        petListPanel = null;
        allItemsPanel = null;
        for (int i = 0; i < petData.length; i++) {
            String name = petData[i][0];
            short[] attrs = null;
            // The attribute string is decoded as in loadPetEntry, with 'a' counting as 10.
            for (int j = 0; j < 4; j++) {
                String ch = petData[i][2].substring(j, j + 1);
                if (ch.equals("a"))
                    attrs = TextUtil.appendShort(attrs, 10);
                else
                    attrs = TextUtil.appendShort(attrs, TextUtil.parseInt(ch));
            }

            // A species whose first attribute exceeds 5 joins the first group, and likewise for
            // the other three. One with several high attributes joins several groups, so 6070
            // lands in groups one and three and is listed twice.
            if (attrs[0] > 5)
                idx = TextUtil.appendShort(idx, i);
            if (attrs[1] > 5)
                atk = TextUtil.appendShort(atk, i);
            if (attrs[2] > 5)
                df = TextUtil.appendShort(df, i);
            if (attrs[3] > 5)
                spd = TextUtil.appendShort(spd, i);
            // GameState.discoveredPets holds 1-based ids, hence i + 1.
            if (TextUtil.contains(GameState.discoveredPets, i + 1)) {
                if (petListPanel == null)
                    petListPanel = new ItemList();
                petListPanel.add(i + 1, name);
                petNameList = TextUtil.appendString(petNameList, name);
                shopListPanel.add(i + 1, name);
            } else {
                petNameList = TextUtil.appendString(petNameList, "\uff1f\uff1f\uff1f");
                shopListPanel.add(i + 1, "\uff1f\uff1f\uff1f");
            }
        }

        if (allItemsPanel == null)
            allItemsPanel = new ItemList();
        short[] sorted = null;
        // The four groups are joined in order, so allItemsPanel lists first-attribute species
        // first, then the second, third and fourth groups; a species with no attribute above 5 is
        // not in it.
        sorted = TextUtil.concatShorts(sorted, idx);
        sorted = TextUtil.concatShorts(sorted, atk);
        sorted = TextUtil.concatShorts(sorted, df);
        sorted = TextUtil.concatShorts(sorted, spd);
        for (int i = 0; i < sorted.length; i++) {
            short id = sorted[i];
            String name = petData[id][0];
            if (TextUtil.contains(GameState.discoveredPets, sorted[i] + 1))
                allItemsPanel.add(sorted[i] + 1, name);
            else
                allItemsPanel.add(sorted[i] + 1, "\uff1f\uff1f\uff1f");
        }

        if (petListPanel != null) {
            // Each list starts one text line below y + 60, leaving room for the count header, and
            // its height shrinks from 178 by the same amount.
            petListPanel.setBounds(x, y + TextUtil.lineHeight, 230, 178 - TextUtil.lineHeight);
            petListPanel.setImages(null, digitsImage);
            petListPanel.layout();
        }
        shopListPanel.setBounds(x, y + TextUtil.lineHeight, 230, 178 - TextUtil.lineHeight);
        shopListPanel.setImages(null, digitsImage);
        shopListPanel.layout();
        allItemsPanel.setBounds(x, y + TextUtil.lineHeight, 230, 178 - TextUtil.lineHeight);
        allItemsPanel.setImages(null, digitsImage);
        allItemsPanel.layout();
    }

    /**
     * Appends the ids of one section of /bin/shop.bin to shopIds, choosing the section from
     * shopType: 0 reads itemShop<cat>:, 1 reads equipShop<cat>: and 2 reads skillShop<cat>:, so
     * shopType 1 with cat 3 reads equipShop3:. Any other shopType adds nothing. It also resets
     * hero to the first party member and rereads the scene pets.
     */
    public static void loadShopType(int cat) {
        String text = TextUtil.readText("/bin/shop.bin");
        hero = GameState.party[0];
        pets = null;
        pets = DrawUtil.getScenePets();
        short[] ids = null;
        if (shopType == 0)
            ids = DrawUtil.loadShortArray(text, "itemShop" +
                    cat + ":", "end", ",", "lib");
        else if (shopType == 1)
            ids = DrawUtil.loadShortArray(text, "equipShop" +
                    cat + ":", "end", ",", "lib");
        else if (shopType == 2)
            ids = DrawUtil.loadShortArray(text, "skillShop" +
                    cat + ":", "end", ",", "lib");
        // Ids are added one by one after anything already in shopIds.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++)
                shopIds = TextUtil.appendShort(shopIds, ids[i]);

        }
    }

    /**
     * Drops the static tables, option arrays and panels so they can be rebuilt later. enterScreen
     * reloads petData and the pet, skill, task and album lists, and initMenuLabels rebuilds the
     * labels, but shopIds stays null until loadShopType runs again.
     */
    public final void clearCaches() {
        titleAnim = null;
        petData = null;
        slotAnims = null;
        petPreview = null;
        skillTable = null;
        shopIds = null;
        menuLabels = null;
        equipOptions = null;
        shopOptions = null;
        taskNames = null;
        if (petNameList != null)
            petNameList = null;
        if (enhanceOptions != null)
            enhanceOptions = null;
        if (traitPanel != null)
            traitPanel = null;
        if (detailPanel != null)
            detailPanel = null;
        if (petListPanel != null)
            petListPanel = null;
        if (allItemsPanel != null)
            allItemsPanel = null;
        if (itemListPanel != null)
            itemListPanel = null;
        if (bagPets != null)
            bagPets = null;
        if (shopPets != null)
            shopPets = null;
    }

    /**
     * Puts each existing list back on its first row and hides its cursor image; the bag list is
     * moved only when it has entries, and null lists are skipped.
     */
    public final void updateScrollers() {
        if (shopPets != null) {
            shopPets.cursorImage = null;
            shopPets.select(0);
        }
        if (bagPets != null) {
            bagPets.cursorImage = null;
            if (bagPets.size() > 0)
                bagPets.select(0);
        }
        if (traitPanel != null) {
            traitPanel.setCursor(null, bounds[0]);
            traitPanel.select(0);
        }
        if (shopListPanel != null) {
            shopListPanel.setImages(null, digitsImage);
            shopListPanel.select(0);
        }
        if (petListPanel != null) {
            petListPanel.setImages(null, digitsImage);
            petListPanel.select(0);
        }
        if (allItemsPanel != null) {
            allItemsPanel.setImages(null, digitsImage);
            allItemsPanel.select(0);
        }
    }

    /**
     * listMode 4 fills bagPets with every scene pet, ignoring inBag, keyed by index in pets. Any
     * other mode fills shopPets with the party, keyed by index in GameState.party and using roleId
     * where pets use speciesId. Both lists are placed at the bottom edge of the area with zero
     * height.
     */
    public final void buildPetList() {
        if (listMode == 4) {
            if (bagPets != null)
                bagPets = null;
            bagPets = new PetList();
            bagPets.cursorImage = null;
            bagPets.setBounds(bounds[0], bounds[1] + bounds[3], bounds[2], 0);
            if (pets != null) {
                for (int i = 0; i < pets.length; i++)
                    bagPets.addEntry(pets[i].speciesId, i, pets[i].active, pets[i].name, pets[i].stats[0]);

            }
        } else {
            if (shopPets != null)
                shopPets = null;
            shopPets = new PetList();
            shopPets.cursorImage = null;
            shopPets.setBounds(bounds[0], bounds[1] + bounds[3], bounds[2], 0);
            if (GameState.party != null) {
                for (int j = 0; j < GameState.party.length; j++)
                    shopPets.addEntry(GameState.party[j].roleId, j, false, GameState.party[j].name, GameState.party[j].stats[0]);

            }
        }
    }

    /**
     * Drops the overlay strip, the static tables and the title animation; unlike clearCaches it
     * keeps the lists and option arrays.
     */
    public final void releaseImages() {
        dialogBg = null;
        petData = null;
        titleAnim = null;
        skillTable = null;
    }

    /**
     * Prepares the screen on entry. The pet table loads first because rebuildPetLists and
     * buildShopList index it. Modes 13 and 14 then build their shop panels from shopIds, which
     * loadShopType must have filled. Finally every list is rebuilt whatever the mode: pet lists,
     * hero animation, hero skill panel, quest lists, bag table, menu labels and album lists.
     */
    public final void enterScreen() {
        if (petData == null) {
            String s = TextUtil.readText("/bin/petdata.bin");
            petData = TextUtil.parseTable(s, "petdata", "end", null, "\t");
        }
        if (screenMode == 13) {
            if (SkillData.names == null)
                SkillData.load();
            if (SkillData.icons == null)
                SkillData.loadIcons();
            // The skill shop rereads pets and starts on its list page.
            pets = null;
            pets = DrawUtil.getScenePets();
            skillState = 0;
            int x = bounds[0];
            int y = bounds[1] + 70;
            // Three aligned columns fill the shop panel: the icon at x + 10, the name from x in
            // 115 pixels and the price from x + 172 in 57, each row lineHeight + 8 tall; itemIds
            // keeps the skill ids in row order.
            skillPanel = new LicenseCheck(x, y, 230, 183);
            int[][] colors = {
                {
                    16711680,
                    16777215
                }, {
                    16580583,
                    6036810
                }
            };
            CardPanel labelPanel = new CardPanel((byte) 1, colors);
            ImageRow iconRow = new ImageRow(true);
            NumberRow numberRow = new NumberRow((byte) 1, 10, numberImage);
            skillPanel.itemIds = new int[shopIds.length];
            String shopName = "\u6280\u80fd\u4fbf\u5229\u5e97";
            if (shopIds == null) {
                System.out.println(shopName + " is null!");
            } else {
                // Console dump of the shop's ids, with a comma after each but the last, followed
                // by their count.
                System.out.println(shopName + "={");
                for (int i = 0; i < shopIds.length; i++)
                    if (i < shopIds.length - 1)
                        System.out.println("" + shopIds[i] + ",");
                    else
                        System.out.println("" + shopIds[i]);

                System.out.println(" }");
                System.out.println("length=" + shopIds.length);
            }
            for (int i = 0; i < shopIds.length; i++) {
                // Each id goes through skillIndexOf three times to pick its icon, name and price
                // from the SkillData arrays.
                iconRow.add(SkillData.icons[GameState.skillIndexOf(shopIds[i])]);
                labelPanel.add(SkillData.names[GameState.skillIndexOf(shopIds[i])]);
                numberRow.add(String.valueOf(SkillData.prices[GameState.skillIndexOf(shopIds[i])]));
                skillPanel.itemIds[i] = shopIds[i];
            }

            iconRow.setRowHeight(TextUtil.lineHeight + 8);
            labelPanel.setRowHeight(TextUtil.lineHeight + 8);
            numberRow.setRowHeight(TextUtil.lineHeight + 8);
            iconRow.setBounds(x + 10, y + 4, 230, 183);
            labelPanel.setBounds(x, y + 4, 115, 183);
            numberRow.setBounds(x + 172, y + 4, 57, 183);
            skillPanel.addColumn(iconRow);
            skillPanel.addColumn(labelPanel);
            skillPanel.addColumn(numberRow);
            // The cursor image is set last, after the columns exist.
            skillPanel.setCursor(cursorIcon, bounds[0]);
        } else if (screenMode == 14) {
            int x = bounds[0];
            int y = bounds[1] + 70;
            // shopType 0 fills the same three-column layout from the item arrays, loading item
            // data only if it is missing.
            if (shopType == 0) {
                if (GameState.itemNames == null)
                    GameState.loadItemText();
                if (GameState.itemIcons == null)
                    GameState.loadItemIcons();
                enhancePanel = new LicenseCheck(x, y, 230, 183);
                int[][] colors = {
                    {
                        16580583,
                        6036810
                    }, {
                        16580583,
                        5247562
                    }
                };
                CardPanel labelPanel = new CardPanel((byte) 1, colors);
                ImageRow iconRow = new ImageRow(true);
                NumberRow numberRow = new NumberRow((byte) 1, 10, numberImage);
                enhancePanel.itemIds = new int[shopIds.length];
                for (int i = 0; i < shopIds.length; i++) {
                    iconRow.add(GameState.itemIcons[GameState.itemIndexOf(shopIds[i])]);
                    labelPanel.add(GameState.itemNames[GameState.itemIndexOf(shopIds[i])]);
                    numberRow.add(String.valueOf(GameState.itemPrices[GameState.itemIndexOf(shopIds[i])]));
                    enhancePanel.itemIds[i] = shopIds[i];
                }

                iconRow.setRowHeight(TextUtil.lineHeight + 8);
                labelPanel.setRowHeight(TextUtil.lineHeight + 8);
                numberRow.setRowHeight(TextUtil.lineHeight + 8);
                iconRow.setBounds(x + 10, y + 4, 230, 183);
                labelPanel.setBounds(x, y + 4, 115, 183);
                numberRow.setBounds(x + 172, y + 4, 57, 183);
                enhancePanel.addColumn(iconRow);
                enhancePanel.addColumn(labelPanel);
                enhancePanel.addColumn(numberRow);
                enhancePanel.setCursor(cursorIcon, bounds[0]);
            } else if (shopType == 1) {
                if (Equipment.names == null)
                    Equipment.init();
                if (Equipment.icons == null)
                    Equipment.loadIcons();
                enhancePanel = new LicenseCheck(x, y, 230, 183);
                int[][] colors = {
                    {
                        16580583,
                        6036810
                    }, {
                        16580583,
                        5247562
                    }
                };
                CardPanel labelPanel = new CardPanel((byte) 1, colors);
                ImageRow iconRow = new ImageRow(true);
                NumberRow numberRow = new NumberRow((byte) 1, 10, numberImage);
                enhancePanel.itemIds = new int[shopIds.length];
                for (int i = 0; i < shopIds.length; i++) {
                    iconRow.add(Equipment.icons[GameState.equipIndexOf(shopIds[i])]);
                    labelPanel.add(Equipment.names[GameState.equipIndexOf(shopIds[i])]);
                    numberRow.add(String.valueOf(Equipment.prices[GameState.equipIndexOf(shopIds[i])]));
                    enhancePanel.itemIds[i] = shopIds[i];
                }

                iconRow.setRowHeight(TextUtil.lineHeight + 8);
                labelPanel.setRowHeight(TextUtil.lineHeight + 8);
                numberRow.setRowHeight(TextUtil.lineHeight + 8);
                iconRow.setBounds(x + 10, y + 4, 230, 183);
                labelPanel.setBounds(x, y + 4, 115, 183);
                numberRow.setBounds(x + 172, y + 4, 57, 183);
                enhancePanel.addColumn(iconRow);
                enhancePanel.addColumn(labelPanel);
                enhancePanel.addColumn(numberRow);
                enhancePanel.setCursor(cursorIcon, bounds[0]);
            }
        }
        // This run of rebuilds happens on every entry, after the mode-specific panels above.
        rebuildPetLists();
        refreshChrAnim();
        loadPetDetail();
        buildTaskLists();
        refreshData();
        initMenuLabels();
        buildShopList();
    }

    /**
     * Draws one frame. Mode 0 is the side menu over the translucent layer; every other mode first
     * draws the framed area, header icons, soft-key icons and gold, then the view for screenMode.
     * The message overlay is painted last so it covers whatever view is up.
     */
    public final void paint(Graphics g) {
        // blinkOffset is 3 on every twelfth frame and 0 otherwise.
        if (Game.instance.frameCount % 12 == 0)
            blinkOffset = 3;
        else
            blinkOffset = 0;
        if (screenMode == 0) {
            // On screens narrower than 240 the location text moves 110 pixels right.
            int xOffset;
            if (Device.screenSize[0] < 240)
                xOffset = 110;
            else
                xOffset = 0;
            if (backgroundImage != null) {
                // Anchor 3 is HCENTER | VCENTER, so the layer is centred on the screen.
                g.drawImage(backgroundImage, Device.screenSize[0] / 2,
                        Device.screenSize[1] / 2, 3);
            }
            TextUtil.drawOutlined(g, GameState.locationName, xOffset + 2, 2, 65370, 0, 20);
            // The eight entries sit 25 pixels apart, starting 200 pixels above the bottom: on a
            // 320-pixel screen the first starts at y 120 and the last at 295.
            int menuY = Device.screenSize[1] - 200;
            // Devices whose model string is E2 get no back icons.
            if (!Device.model.equals("E2")) {
                if (backIcon != null) {
                    // backIcon holds two side-by-side frames: frame 0 at the bottom left and frame
                    // 1 at the bottom right.
                    TextUtil.drawFrame(g, backIcon, backIcon.getWidth() / 2, backIcon.getHeight(), 0, 2, Device.screenSize[1] - 10, 20, 0);
                    TextUtil.drawFrame(g, backIcon, backIcon.getWidth() / 2, backIcon.getHeight(), 1, Device.screenSize[0] - 15, Device.screenSize[1] - 15, 20, 0);
                } else {
                    TextUtil.drawOutlined(g, "\u8fd4\u56de", Device.screenSize[0] - 35, Device.screenSize[1] - 30, 16777050, 0, 20);
                }
            }
            for (int i = 0; i < 8; i++) {
                // The selected entry's bar is drawn at x 0, with its label 11 pixels and its icon
                // 20 pixels further right than on the unselected entries, whose bars start at x
                // -20, so the current entry sticks out.
                if (menuCursor == i) {
                    g.drawImage(menuBarImage, 0, menuY + i * 25, 20);
                    // menuItemsImage is cut into eight frames side by side (width >> 3) and
                    // menuItemsHiImage into eight stacked frames (height >> 3); entry i uses frame
                    // i of each.
                    TextUtil.drawFrame(g, menuItemsImage, menuItemsImage.getWidth() >> 3, menuItemsImage.getHeight(), i, menuBarImage.getWidth() - 12 - (menuItemsImage.getWidth() >> 3), menuY - 8 + menuBarImage.getHeight() + i * 25, 36, 0);
                    if (menuItemsHiImage != null) {
                        TextUtil.drawFrame(g, menuItemsHiImage, menuItemsHiImage.getWidth(), menuItemsHiImage.getHeight() >> 3, i, 15, menuY - 8 + menuBarImage.getHeight() + i * 25, 36, 0);
                    } else {
                        TextUtil.drawOutlined(g, petTabLabels[i], 15, menuY - 3 + menuBarImage.getHeight() + i * 25, 16711423, 8957126, 36);
                    }
                } else {
                    g.drawImage(menuBarImage, -20, menuY + i * 25, 20);
                    TextUtil.drawFrame(g, menuItemsImage, menuItemsImage.getWidth() >> 3, menuItemsImage.getHeight(), i, menuBarImage.getWidth() - 20 - 12 - (menuItemsImage.getWidth() >> 3), menuY - 8 + menuBarImage.getHeight() + i * 25, 36, 0);
                    if (menuItemsHiImage != null) {
                        TextUtil.drawFrame(g, menuItemsHiImage, menuItemsHiImage.getWidth(), menuItemsHiImage.getHeight() >> 3, i, 4, menuY - 8 + menuBarImage.getHeight() + i * 25, 36, 0);
                    } else {
                        TextUtil.drawOutlined(g, petTabLabels[i], 4, menuY - 3 + menuBarImage.getHeight() + i * 25, 16711423, 8957126, 36);
                    }
                }
            }

        } else {
            int xOffset = bounds[0];
            int yOffset = bounds[1];
            int contentWidth = bounds[2];
            int contentHeight = bounds[3];
            // On screens wider than 240, a black border 2 pixels wide is filled around the area
            // first.
            if (Device.screenSize[0] > 240) {
                g.setColor(0);
                g.fillRect(xOffset - 2, yOffset - 2, contentWidth + 4, contentHeight + 4);
            }
            if (backImage != null)
                g.drawImage(backImage, xOffset, yOffset, 20);
            // In most modes the header frames follow menuCursor. Storage uses frame 1 of both
            // strips, and modes 13, 14 and 16 draw only frame 8 of the nine-frame scroll-bar
            // strip.
            if (screenMode != 13 && screenMode != 14 && screenMode != 16) {
                if (screenMode == 15) {
                    TextUtil.drawFrame(g, menuItemsImage, menuItemsImage.getWidth() >> 3, menuItemsImage.getHeight(), 1, xOffset + contentWidth - 95, yOffset + 42, 36, 0);
                    TextUtil.drawFrame(g, scrollBarImage, scrollBarImage.getWidth(), scrollBarImage.getHeight() / 9, 1, xOffset + contentWidth - 35, yOffset + 32, 3, 0);
                } else {
                    TextUtil.drawFrame(g, menuItemsImage, menuItemsImage.getWidth() >> 3, menuItemsImage.getHeight(), menuCursor, xOffset + contentWidth - 95, yOffset + 42, 36, 0);
                    TextUtil.drawFrame(g, scrollBarImage, scrollBarImage.getWidth(), scrollBarImage.getHeight() / 9, menuCursor, xOffset + contentWidth - 35, yOffset + 32, 3, 0);
                }
            } else {
                TextUtil.drawFrame(g, scrollBarImage, scrollBarImage.getWidth(), scrollBarImage.getHeight() / 9, 8, xOffset + contentWidth - 35, yOffset + 32, 3, 0);
            }
            // toggleImage has three stacked frames. On most devices the left icon shows frame
            // pendingAction and the right icon frame 1; on E2 and V8 the two swap sides.
            if (!Device.model.equals("E2") && !Device.model.equals("V8")) {
                TextUtil.drawFrame(g, toggleImage, toggleImage.getWidth(), toggleImage.getHeight() / 3, pendingAction, xOffset + 26, yOffset + contentHeight - 19, 3, 0);
                TextUtil.drawFrame(g, toggleImage, toggleImage.getWidth(), toggleImage.getHeight() / 3, 1, xOffset + contentWidth - 26, yOffset + contentHeight - 19, 3, 0);
            } else {
                TextUtil.drawFrame(g, toggleImage, toggleImage.getWidth(), toggleImage.getHeight() / 3, 1, xOffset + 26, yOffset + contentHeight - 19, 3, 0);
                TextUtil.drawFrame(g, toggleImage, toggleImage.getWidth(), toggleImage.getHeight() / 3, pendingAction, xOffset + contentWidth - 26, yOffset + contentHeight - 19, 3, 0);
            }
            // Anchor 24 is TOP | RIGHT, so headerImage ends 5 pixels left of centre and the gold
            // number follows it at the centre.
            g.drawImage(headerImage, xOffset + contentWidth / 2 - 5, yOffset + contentHeight - 23, 24);
            TextUtil.drawNumber(g, GameState.gold, xOffset + contentWidth / 2, yOffset + contentHeight - 20, numberImage, 6, 8, 20);
            // Hero view: three bars of current over maximum, taken from stats 3 and 10, 5 and 11,
            // and 1 and 2; three values from stats 12 to 14 below them; and the element values
            // from hero.elements around the title animation.
            if (screenMode == 1) {
                int x = bounds[0];
                int y = bounds[1];
                int w = bounds[2];
                int[][] barValues = new int[3][2];
                barValues[0][0] = hero.stats[3];
                barValues[0][1] = hero.stats[10];
                barValues[1][0] = hero.stats[5];
                barValues[1][1] = hero.stats[11];
                barValues[2][0] = hero.stats[1];
                barValues[2][1] = hero.stats[2];
                int[] iconValues = new int[3];
                iconValues[0] = hero.stats[12];
                iconValues[1] = hero.stats[13];
                iconValues[2] = hero.stats[14];
                int infoY = y + 185;
                TextUtil.drawFrame(g, portraitImage, portraitImage.getWidth(), portraitImage.getHeight() / 2, hero.roleId - 1, x + 5, y + 5, 20, 0);
                // The preview is clipped to a 140 by 150 box right of centre, and the clip goes
                // back to the whole screen before anything else is drawn.
                g.setClip(x + (w >> 1) - 20, y + 50, 140, 150);
                DrawUtil.drawAnim(g, petPreview, x + (w >> 1) + 55, infoY - 5, true, 0);
                g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
                drawFramedPanel(g, x, infoY, 224, 92, 2240828);
                TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() >> 2, 3, x + 3, 70, 20, 0);
                // stats[0] is drawn with levelIcon beside it at a fixed y of 58, not relative to
                // the area.
                TextUtil.drawNumber(g, hero.stats[0], x + statBarImage.getWidth() / 2, 58, digitsImage, 6, 7, 17);
                TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 0, x + 5, 58, 20, 0);
                g.drawImage(levelIcon, x + statBarImage.getWidth() - 13, 58, 24);
                drawAttrBars(g, x + w - 70, infoY + 46, hero.elements);
                drawStatBars(g, x + 3, y + 100, 28, barValues);
                drawStatIcons(g, x + 5, infoY + 23, 23, w / 2, iconValues);
            } else if (screenMode == 2) {
                // The pet views need scene pets and at least one bag entry; otherwise only the
                // no-pets text is drawn. Every pet read below is pets[bagPets.selectedIndex()].
                if (pets != null && bagPets.size() > 0) {
                    int x = bounds[0];
                    int y = bounds[1];
                    int w = bounds[2];
                    // Sub-views 0, 1, 3 and 8 share the list page below; 7 is the rebirth, 2 the
                    // stat detail and 5 the skill detail.
                    if (subMode != 0 && subMode != 1 && subMode != 3 && subMode != 8) {
                        if (subMode == 7) {
                            // rebirth animation: flash, then swap the pet when the effect reaches frame 8
                            Actor pet = pets[bagPets.selectedIndex()];
                            if (pet.rebirthInfo == null) {
                                if (petData == null) {
                                    String s = TextUtil.readText("/bin/petdata.bin");
                                    petData = TextUtil.parseTable(s, "petdata", "end", null, "\t");
                                }
                                // The row of the pet's own species, as in rebuildPetLists.
                                pet.rebirthInfo = TextUtil.parseShorts(petData[pet.speciesId - 1][19], ",");
                            }
                            // The preview is clipped to a quarter of the area, shifted 60 right
                            // and 30 down, and centred in it.
                            int animX = bounds[0] + 60;
                            int animY = bounds[1] + 30;
                            int animW = bounds[2];
                            int animH = bounds[3];
                            if (chrAnim != null) {
                                g.setClip(animX, animY, bounds[2] / 2, animH / 2);
                                DrawUtil.drawAnim(g, chrAnim, animX + (animW >> 2), animY + animH / 2, true, 0);
                                g.setClip(0, 0, screenWidth, screenHeight);
                            }
                            // Seven paints raise frameCounter from 0 to 7, and from the next paint
                            // on the effect is drawn each time.
                            if (rebirthStep != 1) {
                                if (frameCounter < 7) {
                                    frameCounter++;
                                } else {
                                    DrawUtil.drawAnim(g, zhenchaAnim, animX + (animW >> 2), animY + animH / 2, true, 0);
                                    // At frame 8 of the effect, the pet's species becomes the
                                    // first rebirth entry and a reborn copy is added to the party,
                                    // once: the effect holds frame 8 for more than one paint, and
                                    // step 2 marks the copy as given.
                                    if (zhenchaAnim.getFrame() == 8 && rebirthStep == 0) {
                                        rebirthStep = 2;
                                        int newSpecies = pet.rebirthInfo[0];
                                        pet.speciesId = newSpecies;
                                        Actor reborn = GameState.clonePet(pet);
                                        reborn.reborn = true;
                                        GameState.addPets(new Actor[]{reborn});
                                        chrAnim = DrawUtil.loadFrameAnim(newSpecies, true);
                                        if (!TextUtil.contains(GameState.discoveredPets, reborn.speciesId)) {
                                            GameState.discoveredPets = TextUtil.appendShort(GameState.discoveredPets, reborn.speciesId);
                                        }
                                    }
                                    // The effect wrapping back to frame 0 after frame 8 means it
                                    // has finished, and the state moves on to the success message.
                                    if (zhenchaAnim.getFrame() == 0 && rebirthStep == 2) {
                                        rebirthStep = 1;
                                    }
                                }
                                // The fill covers the screen only on even counts: from 0 the
                                // counter becomes 1, 2, up to 7 over seven paints, so paints 2, 4
                                // and 6 flash, and the counter then stays at an odd 7. setColor
                                // keeps only the low 24 bits, all set here, so the fill is white.
                                if (frameCounter % 2 == 0) {
                                    g.setColor(268435455);
                                    g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
                                    g.fillRect(0, 0, Device.screenSize[0], Device.screenSize[1]);
                                }
                            } else if (rebirthStep == 1) {
                                messageTimer++;
                                if (messageTimer > 10) {
                                    Game.instance.scene.petPanel.showMessage("\u8f6c\u751f\u6210\u529f", 5);
                                }
                            }
                        } else if (subMode == 2) {
                            // Stat detail: the name at the top left, stats[0] with levelIcon at
                            // the centre, and drawPetDetail for the rest.
                            g.setColor(16777215);
                            g.drawString(pets[bagPets.selectedIndex()].name, x + 3, y + 2, 20);
                            g.drawImage(levelIcon, x + w / 2, y + 3, 20);
                            TextUtil.drawNumber(g, pets[bagPets.selectedIndex()].stats[0], x - 5 + w / 2, y + 5, digitsImage, 6, 7, 24);
                            drawPetDetail(g, pets[bagPets.selectedIndex()]);
                        } else if (subMode == 5) {
                            // Skill detail: the selected skill's exp and needed exp appear at the
                            // bottom of the lower panel, after trainImage when it is loaded.
                            g.setColor(16777215);
                            g.drawString(pets[bagPets.selectedIndex()].name, x + 3, y + 2, 20);
                            g.drawImage(levelIcon, x + w / 2, y + 3, 20);
                            TextUtil.drawNumber(g, pets[bagPets.selectedIndex()].stats[0], x - 5 + w / 2, y + 5, digitsImage, 6, 7, 24);
                            bagPets.selectedIndex();
                            int px = bounds[0];
                            int py = bounds[1];
                            int pw = bounds[2];
                            int ph = bounds[3];
                            int panelY = py + ph / 2;
                            drawFramedPanel(g, px, panelY, pw - 15, 110, 2240828);
                            if (trainImage != null) {
                                g.drawImage(trainImage, px + 2, panelY + 110, 36);
                                px += trainImage.getWidth() + 40;
                            }
                            // The exp value and the needed value are drawn on either side of the 6
                            // by 7 cell at x 60 of digitsImage.
                            TextUtil.drawNumber(g, pets[bagPets.selectedIndex()].skills[detailPanel.selectedIndex()].exp, px, panelY + 110, digitsImage, 6, 7, 40);
                            g.drawRegion(digitsImage, 60, 0, 6, 7, 0, px, panelY + 110, 36);
                            int maxValue = 0;
                            // Skills with ids 7, 29 to 32 and 35 to 38 show 0 as the needed value;
                            // others show expNeeded.
                            if (!TextUtil.contains(new short[]{7, 29, 30, 31, 32, 35, 36, 37, 38}, detailPanel.idAt(detailPanel.selectedIndex()))) {
                                maxValue = pets[bagPets.selectedIndex()].skills[detailPanel.selectedIndex()].expNeeded;
                            }
                            TextUtil.drawNumber(g, maxValue, px + 6, panelY + 110, digitsImage, 6, 7, 36);
                            int leftX = bounds[0];
                            if (chrAnim != null) {
                                g.setClip(leftX, py, pw / 2, ph / 2);
                                DrawUtil.drawAnim(g, chrAnim, leftX + pw / 4, py - 10 + ph / 2, true, 0);
                                g.setClip(0, 0, screenWidth, screenHeight);
                            }
                            if (detailPanel != null) {
                                detailPanel.paint(g);
                            }
                            // The skill's description fills a box in the right half, 100 pixels
                            // tall with 100 / lineHeight rows, e.g. 6 rows for a 16-pixel line.
                            if (textBox != null) {
                                textBox.clear();
                            } else {
                                textBox = new TextBox();
                            }
                            int top = bounds[1];
                            int idx = GameState.skillIndexOf(detailPanel.idAt(detailPanel.selectedIndex()));
                            textBox.addText(SkillData.descriptions[idx], pw / 2 - 4, null, 16777215);
                            textBox.setBounds(leftX + pw / 2, top + 60, pw / 2 - 10, 100, 100 / TextUtil.lineHeight);
                            textBox.paint(g, textBox, 1, true, false);
                        }
                    } else {
                        // List page: the bag list over a 224 by 180 panel, the bag count out of
                        // bagCapacity, and a hint built from rebirthInfo[1] and rebirthInfo[2] for
                        // pets that have rebirth data and are not reborn yet.
                        int listY = y + 54;
                        drawFramedPanel(g, x, listY, 224, 180, 2240828);
                        TextUtil.drawOutlined(g, "\u80cc\u5305\u7a7a\u95f4" + bagPets.size() + "/" + bagCapacity, Device.screenSize[0] >> 1, Device.screenSize[1] - 85 - TextUtil.lineHeight, 15987164, 6036307, 17);
                        if (bagPets != null) {
                            bagPets.paint(g);
                            if (textBox != null) {
                                textBox.clear();
                            } else {
                                textBox = new TextBox();
                            }
                            if (pets[bagPets.selectedIndex()].rebirthInfo != null && !pets[bagPets.selectedIndex()].reborn) {
                                textBox.addText("\u8f6c\u751f\u7b49\u7ea7" + pets[bagPets.selectedIndex()].rebirthInfo[1] + "\u9700\u8981\u8f6c\u751f\u77f3" + pets[bagPets.selectedIndex()].rebirthInfo[2] + "\u4e2a", w - 10, null, 16777215);
                            }
                            textBox.setBounds(x + 4, listY + 180 + 20, w - 10, 50, 50 / TextUtil.lineHeight);
                            textBox.paint(g, textBox, 1, true, false);
                        }
                        if (subMode != 0) {
                            if (subMode == 1) {
                                // The option box is ten pixels wider than two characters of the
                                // font. Its height counts 16 pixels per id in shopOptionIds plus 2
                                // per gap between shopOptions: if shopOptions also has 7 labels,
                                // that is 112 + 12 = 124.
                                short optWidth = (short) (10 + TextUtil.font.stringWidth("\u4f73\u4f73"));
                                short optHeight = (short) ((shopOptionIds.length << 4) + (shopOptions.length - 1 << 1));
                                short optY = (short) ((screenHeight - optHeight) / 2 - 2 * TextUtil.lineHeight);
                                // Pets with rebirth data get the seven shop option ids, which
                                // include id 6; others get the six skill option ids without it and
                                // a box 10 pixels shorter.
                                if (pets[bagPets.selectedIndex()].rebirthInfo != null) {
                                    drawOptionList(g, shopOptionIds, optionIndex, screenWidth / 2, optY + 6, optWidth, optHeight);
                                } else {
                                    drawOptionList(g, skillOptionIds, optionIndex, screenWidth / 2, optY + 6, optWidth, optHeight - 10);
                                }
                            } else if (subMode == 3) {
                                // Sub-views 3 and 8 ask for confirmation with fixed texts, and 3
                                // includes the pet's name.
                                DrawUtil.drawMessageBox(g, "\u786e\u5b9a\u8981\u629b\u5f03\u5ba0\u7269\uff1a " + pets[bagPets.selectedIndex()].name + "\uff1f", screenWidth, screenHeight);
                            } else if (subMode == 8) {
                                DrawUtil.drawMessageBox(g, "\u662f\u5426\u63d0\u70bc\u83b7\u5f97\u8be5\u5ba0\u7269\u80fd\u529b\u57fa\u56e0\uff0c\u63d0\u70bc\u540e\u5ba0\u7269\u4f1a\u6d88\u5931\uff1f", screenWidth, screenHeight);
                            } else if (subMode == 4) {
                                DrawUtil.drawMessageBox(g, confirmText, screenWidth, screenHeight);
                            }
                        }
                    }
                } else {
                    g.setColor(16777215);
                    g.drawString("\u6ca1\u6709\u5ba0\u7269", screenWidth / 2, screenHeight / 2, 17);
                }
            } else if (screenMode == 8) {
                paintMainMenu(g);
            } else if (screenMode == 4) {
                paintSkillScreen(g);
            } else if (screenMode == 5) {
                paintShopScreen(g);
            } else if (screenMode == 6) {
                paintTaskScreen(g);
            } else if (screenMode == 3) {
                // Mode 3 is the hero's skill detail, built like the pet skill detail but reading
                // hero.skills through traitPanel; skill id 39 also shows 0 as the needed value.
                int x = bounds[0];
                int y = bounds[1];
                int w = bounds[2];
                int panelY = y + bounds[3] / 2;
                drawFramedPanel(g, x, panelY, w - 15, 110, 2240828);
                TextUtil.drawFrame(g, portraitImage, portraitImage.getWidth(), portraitImage.getHeight() / 2, hero.roleId - 1, x + 5, y + 5, 20, 0);
                g.drawImage(levelIcon, x + w / 2, y + 3, 20);
                TextUtil.drawNumber(g, hero.stats[0], x - 5 + w / 2, y + 5, digitsImage, 6, 7, 24);
                DrawUtil.drawAnim(g, petPreview, x + 60, panelY, true, 0);
                if (trainImage != null) {
                    g.drawImage(trainImage, x + 2, panelY + 110, 36);
                    x += trainImage.getWidth() + 40;
                }
                TextUtil.drawNumber(g, hero.skills[traitPanel.selectedIndex()].exp, x, panelY + 110, digitsImage, 6, 7, 40);
                g.drawRegion(digitsImage, 60, 0, 6, 7, 0, x, panelY + 110, 36);
                int maxValue = 0;
                if (!TextUtil.contains(new short[]{7, 29, 30, 31, 32, 35, 36, 37, 38}, traitPanel.idAt(traitPanel.selectedIndex()))) {
                    maxValue = hero.skills[traitPanel.selectedIndex()].expNeeded;
                }
                if (traitPanel.idAt(traitPanel.selectedIndex()) == 39) {
                    maxValue = 0;
                }
                TextUtil.drawNumber(g, maxValue, x + 6, panelY + 110, digitsImage, 6, 7, 36);
                int leftX = bounds[0];
                if (traitPanel != null && traitPanel.size() > 0) {
                    traitPanel.paint(g);
                }
                if (textBox != null) {
                    textBox.clear();
                } else {
                    textBox = new TextBox();
                }
                int top = bounds[1];
                int idx = GameState.skillIndexOf(traitPanel.idAt(traitPanel.selectedIndex()));
                textBox.addText(SkillData.descriptions[idx], w / 2 - 4, null, 16777215);
                textBox.setBounds(leftX + w / 2, top + 60, w / 2 - 10, 100, 100 / TextUtil.lineHeight);
                textBox.paint(g, textBox, 1, true, false);
            } else if (screenMode == 15) {
                paintStorageScreen(g);
            } else if (screenMode == 16) {
                paintEnhanceScreen(g);
            } else if (screenMode == 7) {
                paintPetGrid(g);
            } else if (screenMode == 12) {
                paintShopList(g);
            } else if (screenMode == 11) {
                // Mode 11: the discovered species list, with the selected species' preview centred
                // at the bottom and a caption under the area.
                itemListPanel.paint(g);
                int panelX = bounds[0];
                int baseY = bounds[1] + bounds[3] - 20;
                int panelWidth = bounds[2];
                DrawUtil.drawAnim(g, petPreview, panelX + (panelWidth >> 1), baseY, true, 0);
                TextUtil.drawOutlined(g, "\u5c06\u6539\u53d8\u6210\u4ee5\u4e0b\u5f62\u8c61", bounds[0] + bounds[2] / 2 + 10, bounds[1] + bounds[3], 9240572, 2315140, 17);
            } else if (screenMode == 13) {
                // Skill shop: state 0 shows the skill list, 1 and 2 show the hero or pet list, and
                // 2 adds a box naming the selected skill.
                if (skillState == 0) {
                    paintEmptyBag(g);
                } else if (skillState == 1 || skillState == 2) {
                    paintCapacity(g);
                    if (skillState == 2) {
                        int boxX = bounds[0] + bounds[2] / 4;
                        int boxY = bounds[3] / 2 - 25;
                        int boxW = bounds[2] / 2 + 10;
                        DrawUtil.drawShadowBox(g, boxX - 5, boxY + 2, boxW + 15, 47);
                        g.setColor(14017767);
                        g.drawString("\u786e\u8ba4\u5b66\u4e60\u6280\u80fd", boxX + boxW / 2, boxY, 17);
                        int idx = GameState.skillIndexOf(skillPanel.idAt(skillPanel.selectedIndex()));
                        TextUtil.drawOutlined(g, SkillData.names[idx], boxX + boxW / 2, boxY + 15 + 6, 16510027, 8866072, 17);
                        g.setColor(14017767);
                        // The trailing mark is placed half the name's width plus 4 right of the
                        // box centre, so it follows the centred name.
                        g.drawString(" \uff1f", boxX + boxW / 2 + 4 + TextUtil.font.stringWidth(SkillData.names[idx]) / 2, boxY + 15 + 6, 17);
                    }
                }
            } else if (screenMode == 14) {
                // Item or equipment shop: the panel plus a one-line description under it; state 1
                // adds the count dialog.
                if (enhanceState == 0 || enhanceState == 1) {
                    if (textBox != null) {
                        textBox.clear();
                    } else {
                        textBox = new TextBox();
                    }
                    int x = bounds[0];
                    int panelY = bounds[1] + 70;
                    drawFramedPanel(g, x, panelY, 230, 183, 2240828);
                    enhancePanel.paint(g);
                    if (shopType == 0) {
                        int itemIdx = GameState.itemIndexOf(enhancePanel.idAt(enhancePanel.selectedIndex()));
                        textBox.addText(GameState.itemDescriptions[itemIdx], 220, null, 16777215);
                        textBox.setBounds(x + 4, panelY + 183 - 2, 220, TextUtil.lineHeight, 1);
                        textBox.paint(g, textBox, 1, true, false);
                    } else if (shopType == 1) {
                        int equipIdx = GameState.equipIndexOf(enhancePanel.idAt(enhancePanel.selectedIndex()));
                        if (shownEquipment == null || shownEquipment.id != enhancePanel.idAt(enhancePanel.selectedIndex())) {
                            shownEquipment = new Equipment(enhancePanel.idAt(enhancePanel.selectedIndex()));
                        }
                        textBox.addText(Equipment.names[equipIdx] + " " + Equipment.descriptions[equipIdx], 220, null, 16777215);
                        textBox.addText(Equipment.describe(shownEquipment), 220, null, 16777215);
                        textBox.setBounds(x + 4, panelY + 183 - 2, 220, TextUtil.lineHeight, 1);
                        textBox.paint(g, textBox, 1, true, false);
                    }
                    if (enhanceState == 1) {
                        short price;
                        // The unit price comes from Equipment.prices in the equipment shop and
                        // from GameState.itemPrices otherwise.
                        if (shopType == 1) {
                            int equipIdx = GameState.equipIndexOf(enhancePanel.idAt(enhancePanel.selectedIndex()));
                            price = Equipment.prices[equipIdx];
                        } else {
                            int itemIdx = GameState.itemIndexOf(enhancePanel.idAt(enhancePanel.selectedIndex()));
                            price = GameState.itemPrices[itemIdx];
                        }
                        // The count dialog here passes buyCount as the quantity and a fixed 99
                        // as the available amount.
                        drawCountDialog(g, true, 99, price, buyCount);
                    }
                }
            }
        }
        paintMessageOverlay(g);
    }

    /**
     * Lists the hero alone (listMode 1 or 2) or the bag pets (listMode 4) in two-line rows, with a
     * scroll bar when the rows overflow. Any other listMode draws no rows but still counts one
     * item and draws the cursor. rowsPerPage is recomputed each frame from the font.
     */
    private void paintCapacity(Graphics g) {
        int xOffset = bounds[0];
        int yOffset = bounds[1] + 80;
        drawFramedPanel(g, xOffset, yOffset, 230, 178, 2240828);
        int totalItems = 1;
        if (listMode != 1 && listMode != 2) {
            if (listMode == 4 && petsInBag != null)
                totalItems = petsInBag.length;
        } else {
            totalItems = 1;
        }
        yOffset += 20;
        // Each row is two text lines; with a 16-pixel line that is 32 pixels, so 178 / 32 gives 5
        // rows per page.
        short rowHeight = (short) (TextUtil.lineHeight << 1);
        rowsPerPage = (byte) (178 / rowHeight);
        if (totalItems > rowsPerPage)
            DrawUtil.drawScrollBar(g, null, null,
                    bounds[0] + bounds[2] - 25, yOffset, rowHeight * rowsPerPage, totalItems, rowsPerPage, rowOffset);
        if (listMode != 1 && listMode != 2) {
            if (listMode == 4) {
                if (petsInBag == null)
                    petsInBag = DrawUtil.getBagPets();
                for (int i = 0; i < rowsPerPage; i++) {
                    // Rows past the end of petsInBag are left empty on the last page.
                    if (rowOffset + i < petsInBag.length) {
                        // A name line, then stats[0] with levelIcon, then two number pairs:
                        // stats[1] and stats[2] after separator frame 1, and stats[4] and stats[5]
                        // after frame 2.
                        TextUtil.drawShadowText(g, petsInBag[rowOffset + i].name, bounds[0] + 5, yOffset + rowHeight * i, 9502459, 540331, 20);
                        if (sepImage == null)
                            sepImage = ImageLoader.load("/pic/D13.gf");
                        if (levelIcon == null)
                            levelIcon = ImageLoader.load("/pic/D08.gf");
                        if (levelIcon != null) {
                            g.drawImage(levelIcon, screenWidth / 2 + 26 + 50, yOffset + rowHeight * i + TextUtil.lineHeight / 2, 3);
                        }
                        TextUtil.drawNumber(g, petsInBag[rowOffset + i].stats[0], screenWidth / 2 + 26 + 30, yOffset + rowHeight * i + TextUtil.lineHeight / 2, digitsImage, 6, 7, 3);
                        TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 1, xOffset + 25, yOffset + 6 + TextUtil.lineHeight + 4 + rowHeight * i, 3, 0);
                        g.drawRegion(digitsImage, 60, 0, 6, 7, 0, xOffset + 15 + 57, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, 20);
                        TextUtil.drawNumber(g, petsInBag[rowOffset + i].stats[1], xOffset + 15 + 57 - 6, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 24);
                        TextUtil.drawNumber(g, petsInBag[rowOffset + i].stats[2], xOffset + 15 + 57 + 6, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 20);
                        TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 2, xOffset + 6 + bounds[2] / 2, yOffset + 6 + TextUtil.lineHeight + 4 + rowHeight * i, 3, 0);
                        g.drawRegion(digitsImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 2 + 24 + 2, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, 20);
                        TextUtil.drawNumber(g, petsInBag[rowOffset + i].stats[4], screenWidth / 2 + 26 + 2 + 24, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 24);
                        TextUtil.drawNumber(g, petsInBag[rowOffset + i].stats[5], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 20);
                    }
                }
            }
        } else {
            // The hero row uses stats 3 and 10 and stats 5 and 11 for the same two pairs.
            TextUtil.drawShadowText(g, hero.name, xOffset + 5, yOffset, 9502459, 540331, 20);
            TextUtil.drawNumber(g, hero.stats[0], screenWidth / 2 + 26 + 30, yOffset + TextUtil.lineHeight / 2, digitsImage, 6, 7, 3);
            if (levelIcon == null)
                levelIcon = ImageLoader.load("/pic/D08.gf");
            if (levelIcon != null) {
                g.drawImage(levelIcon, screenWidth / 2 + 26 + 50, yOffset + TextUtil.lineHeight / 2, 3);
            }
            if (sepImage == null)
                sepImage = ImageLoader.load("/pic/D13.gf");
            TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 1, xOffset + 25, yOffset + 6 + TextUtil.lineHeight + 4, 3, 0);
            g.drawRegion(digitsImage, 60, 0, 6, 7, 0, xOffset + 15 + 57, yOffset + 3 + TextUtil.lineHeight + 4, 20);
            TextUtil.drawNumber(g, hero.stats[3], xOffset + 15 + 57 - 6, yOffset + 3 + TextUtil.lineHeight + 4, digitsImage, 6, 7, 24);
            TextUtil.drawNumber(g, hero.stats[10], xOffset + 15 + 57 + 6, yOffset + 3 + TextUtil.lineHeight + 4, digitsImage, 6, 7, 20);
            TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 2, xOffset + 6 + 115, yOffset + 6 + TextUtil.lineHeight + 4, 3, 0);
            g.drawRegion(digitsImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 6 + 24 + 2, yOffset + 3 + TextUtil.lineHeight + 4, 20);
            TextUtil.drawNumber(g, hero.stats[5], screenWidth / 2 + 26 + 2 + 24, yOffset + 3 + TextUtil.lineHeight + 4, digitsImage, 6, 7, 24);
            TextUtil.drawNumber(g, hero.stats[11], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, yOffset + 3 + TextUtil.lineHeight + 4, digitsImage, 6, 7, 20);
        }
        // The cursor is drawn on screen row cursorRow - rowOffset.
        if (cursorIcon != null)
            g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, bounds[0] + 8 + blinkOffset, yOffset + rowHeight / 2 + rowHeight * (cursorRow - rowOffset), 3);
    }

    /**
     * Draws the skill shop list and a one-line description of the selected skill, ending with its
     * level requirement for listMode, when there is one, and its price.
     */
    private void paintEmptyBag(Graphics g) {
        if (textBox != null) {
            textBox.clear();
        } else {
            textBox = new TextBox();
        }
        int xOffset = bounds[0];
        int yOffset = bounds[1] + 70;
        drawFramedPanel(g, xOffset, yOffset, 230, 183, 2240828);
        if (skillPanel != null && skillPanel.size() > 0) {
            skillPanel.paint(g);
            String text = "";
            int index = GameState.skillIndexOf(skillPanel.idAt(skillPanel.selectedIndex()));
            short[][] array = SkillData.requirements[index];
            int totalItem = array.length;
            // SkillData.requirements[index] rows are {listMode value, level}; the first row that
            // matches listMode adds its level, so rows {1, 10} and {4, 15} with listMode 4 add 15.
            // With no match the level is left out.
            for (int i = 0; i < totalItem; i++) {
                if (array[i][0] == listMode) {
                    text = text + ",\u7b49\u7ea7:" + array[i][1];
                    break;
                }
            }
            String priceText = text + ";\u9700\u91d1\u5e01:" + SkillData.prices[index] + "\u3002";
            textBox.addText(SkillData.descriptions[index] + priceText, 220, null, 16777215);
            textBox.setBounds(xOffset + 4, yOffset + 183, 220, TextUtil.lineHeight, 1);
            textBox.paint(g, textBox, 1, true, false);
        }
    }

    /**
     * Draws the mode 12 list: the hero on row 0 and the bag pets after it, in two-line rows with a
     * scroll bar when they overflow, and the cursor on selectionRow.
     */
    private void paintShopList(Graphics g) {
        int xOffset = bounds[0];
        int yOffset = bounds[1] + 80;
        drawFramedPanel(g, xOffset, yOffset, 230, 178, 2240828);
        int totalItem = 1;
        // Row 0 is always the hero, so the list is one longer than petsInBag and item rows are
        // read at scrollOffset + row - 1.
        if (petsInBag != null)
            totalItem = 1 + petsInBag.length;
        int rowHeight = TextUtil.lineHeight << 1;
        yOffset += 15;
        visibleRows = (byte) (178 / rowHeight);
        int rowCount = visibleRows;
        // rowCount is the smaller of the page size and the list length, so 5 rows per page and 3
        // entries draw 3 rows.
        if (totalItem < rowCount)
            rowCount = totalItem;
        if (totalItem > visibleRows)
            DrawUtil.drawScrollBar(g, null, null, xOffset + 230 - 10, yOffset, rowHeight * visibleRows, totalItem, visibleRows, scrollOffset);
        for (int i = 0; i < rowCount; i++)
            if (i + scrollOffset == 0) {
                TextUtil.drawShadowText(g, hero.name, xOffset + 5, yOffset + rowHeight * i, 9502459, 540331, 20);
                TextUtil.drawNumber(g, hero.stats[0], screenWidth / 2 + 26 + 30, yOffset + rowHeight * i + TextUtil.lineHeight / 2, digitsImage, 6, 7, 3);
                if (levelIcon == null)
                    levelIcon = ImageLoader.load("/pic/D08.gf");
                if (levelIcon != null) {
                    g.drawImage(levelIcon, screenWidth / 2 + 26 + 50, yOffset + rowHeight * i + TextUtil.lineHeight / 2, 3);
                }
                if (sepImage == null)
                    sepImage = ImageLoader.load("/pic/D13.gf");
                TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 1, xOffset + 25, yOffset + 6 + TextUtil.lineHeight + 4 + rowHeight * i, 3, 0);
                g.drawRegion(digitsImage, 60, 0, 6, 7, 0, xOffset + 15 + 57, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, 20);
                TextUtil.drawNumber(g, hero.stats[3], xOffset + 15 + 57 - 6, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 24);
                TextUtil.drawNumber(g, hero.stats[10], xOffset + 15 + 57 + 6, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 20);
                TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 2, xOffset + 6 + 115, yOffset + 6 + TextUtil.lineHeight + 4 + rowHeight * i, 3, 0);
                g.drawRegion(digitsImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 6 + 24 + 2, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, 20);
                TextUtil.drawNumber(g, hero.stats[5], screenWidth / 2 + 26 + 2 + 24, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 24);
                TextUtil.drawNumber(g, hero.stats[11], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 20);
            } else {
                // Pet rows use stats 1 and 2 and stats 4 and 5, as in paintCapacity.
                TextUtil.drawShadowText(g, petsInBag[scrollOffset + i - 1].name, xOffset + 5, yOffset + rowHeight * i, 9502459, 540331, 20);
                if (sepImage == null)
                    sepImage = ImageLoader.load("/pic/D13.gf");
                if (levelIcon == null)
                    levelIcon = ImageLoader.load("/pic/D08.gf");
                TextUtil.drawNumber(g, petsInBag[scrollOffset + i - 1].stats[0], screenWidth / 2 + 26 + 30, yOffset + rowHeight * i + TextUtil.lineHeight / 2, digitsImage, 6, 7, 3);
                if (levelIcon != null)
                    g.drawImage(levelIcon, screenWidth / 2 + 26 + 50, yOffset + rowHeight * i + TextUtil.lineHeight / 2, 3);
                TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 1, xOffset + 25, yOffset + 6 + TextUtil.lineHeight + 4 + rowHeight * i, 3, 0);
                g.drawRegion(digitsImage, 60, 0, 6, 7, 0, xOffset + 15 + 57, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, 20);
                TextUtil.drawNumber(g, petsInBag[scrollOffset + i - 1].stats[1], xOffset + 15 + 57 - 6, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 24);
                TextUtil.drawNumber(g, petsInBag[scrollOffset + i - 1].stats[2], xOffset + 15 + 57 + 6, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 20);
                TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, 2, xOffset + 6 + bounds[2] / 2, yOffset + 6 + TextUtil.lineHeight + 4 + rowHeight * i, 3, 0);
                g.drawRegion(digitsImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 2 + 24 + 2, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, 20);
                TextUtil.drawNumber(g, petsInBag[scrollOffset + i - 1].stats[4], screenWidth / 2 + 26 + 2 + 24, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 24);
                TextUtil.drawNumber(g, petsInBag[scrollOffset + i - 1].stats[5], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, yOffset + 3 + TextUtil.lineHeight + 4 + rowHeight * i, digitsImage, 6, 7, 20);
            }

        if (cursorIcon != null)
            g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, xOffset + 8 + blinkOffset, yOffset + rowHeight / 2 + rowHeight * (selectionRow - scrollOffset), 3);
    }

    /**
     * Album view. Page 0 shows the discovered count over 140, two tabs and the list for albumTab.
     * Any other petPanelMode shows the species at petIndex with its attributes, five star rows,
     * gene item and preview, from what loadPetEntry prepared.
     */
    private void paintPetGrid(Graphics g) {
        int xOffset = bounds[0];
        int yOffset = bounds[1];
        int contentWidth = bounds[2];
        int contentHeight = bounds[3];
        if (petPanelMode == 0) {
            int listX = xOffset;
            int listY = yOffset + 60;
            drawFramedPanel(g, xOffset, listY, 230, 178, 2240828);
            int tabY = yOffset + 250;
            drawFramedPanel(g, listX, tabY, 190, 30, 2240828);
            int sum = 0;
            if (petListPanel != null)
                sum = petListPanel.size();
            if (tjItemImage != null) {
                TextUtil.drawFrame(g, tjItemImage, tjItemImage.getWidth(), tjItemImage.getHeight() >> 1, 0, xOffset + 10, listY + 8, 6, 0);
                TextUtil.drawFrame(g, tjItemImage, tjItemImage.getWidth(), tjItemImage.getHeight() >> 1, 1, xOffset + 115, listY + 8, 3, 0);
                // The count is drawn as sum, a separator cell and the fixed 140, around x + 186.
                TextUtil.drawNumber(g, sum, xOffset - 6 + 14 + 172, listY + 8, digitsImage, 6, 7, 10);
                g.drawRegion(digitsImage, 60, 0, 6, 7, 0, xOffset + 14 + 172, listY + 8, 6);
                TextUtil.drawNumber(g, 140, xOffset + 6 + 14 + 172, listY + 8, digitsImage, 6, 7, 6);
            } else {
                TextUtil.drawOutlined(g, "\u53d1\u73b0\u6570\uff1a", xOffset + 57, listY + 4, 16771916, 8931863, 17);
                TextUtil.drawOutlined(g, " " + sum + "/140", xOffset + 115, listY + 4, 16646121, 7545885, 17);
            }
            if (tabFrameImage != null) {
                TextUtil.drawFrame(g, tabFrameImage, tabFrameImage.getWidth() / 2, tabFrameImage.getHeight(), 0, listX + 4, tabY + 15, 6, 0);
                TextUtil.drawFrame(g, tabFrameImage, tabFrameImage.getWidth() / 2, tabFrameImage.getHeight(), 1, listX - 8 + 190, tabY + 15, 10, 0);
            }
            if (tabLabelImage != null) {
                // tabLabelImage holds one stacked frame per rank label; tabs sit 55 pixels apart,
                // starting 57 right of the list's x.
                for (int i = 0; i < rankLabels.length; i++)
                    TextUtil.drawFrame(g, tabLabelImage, tabLabelImage.getWidth(), tabLabelImage.getHeight() / rankLabels.length, i, listX + 10 + 47 + i * 55, tabY + 15, 3, 0);

                // The tab cursor is an animation when one is loaded, otherwise a green outline
                // around the tab.
                if (tabCursorAnim != null) {
                    DrawUtil.drawAnim(g, tabCursorAnim, listX + 10 + 47 + albumTab * 55, tabY + 15, true, 0);
                } else {
                    g.setColor(65280);
                    g.drawRect(listX + 12 + 47 - TextUtil.charWidth - 4 + albumTab * 55, tabY + 15 - TextUtil.lineHeight / 2, TextUtil.charWidth << 1, TextUtil.lineHeight - 2);
                }
            } else {
                for (int j = 0; j < rankLabels.length; j++)
                    TextUtil.drawOutlined(g, rankLabels[j], listX + 10 + 47 + j * 55, tabY + 15 - TextUtil.lineHeight / 2, 16771916, 8931863, 17);

                g.setColor(65280);
                g.drawRect(listX + 10 + 47 - TextUtil.charWidth - 4 + albumTab * 55, tabY + 15 - TextUtil.lineHeight / 2, (TextUtil.charWidth << 1) + 4, TextUtil.lineHeight + 2);
            }
            int bottom = yOffset + contentHeight;
            // Tab 0 shows only discovered species, or a notice when none are; tab 1 shows every
            // species, and other albumTab values draw no list.
            switch (albumTab) {
            case 0:
                if (petListPanel != null)
                    petListPanel.paint(g);
                else {
                    g.setColor(16777215);
                    g.drawString("\u60a8\u8fd8\u6ca1\u5f00\u542f\u56fe\u96c6", xOffset + bounds[2] / 2, bottom / 2, 17);
                }
                break;
            case 1:
                if (shopListPanel != null)
                    shopListPanel.paint(g);
                break;
            }
        } else {
            if (GameState.itemNames == null)
                GameState.loadItemText();
            if (textBox != null) {
                textBox.clear();
            } else {
                textBox = new TextBox();
            }
            int infoY = yOffset + 185;
            // The name comes from petNameList, so an undiscovered species shows its placeholder.
            TextUtil.drawShadowText(g, petNameList[petIndex], xOffset + 4, yOffset + 3, 16646122, 6102605, 20);
            drawFramedPanel(g, xOffset, infoY, 224, 92, 2240828);
            drawAttrBars(g, xOffset + contentWidth - 70, infoY + 46, petAttrs);
            // Five rows 25 pixels apart use label frames 1 and 2 for the first two rows and then
            // 4, 5 and 6 (k + 2), each with a bar and the grade as stars.
            for (int k = 0; k < 5; k++) {
                if (sepImage != null) {
                    if (k < 2)
                        TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, k + 1, xOffset + contentWidth / 2 + 10, yOffset + 60 + k * 25, 20, 0);
                    else
                        TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, k + 2, xOffset + contentWidth / 2 + 10, yOffset + 60 + k * 25, 20, 0);
                }
                TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() >> 2, 3, xOffset + contentWidth / 2 + 10, yOffset + 75 + k * 25, 20, 0);
                // Stars start to the right of the label's width; a grade of 5 draws two full stars
                // and a half.
                drawStarRow(g, starImage, sepImage.getWidth() + xOffset + contentWidth / 2 + 25, yOffset + 65 + k * 25, petGrades[k], 3);
            }

            int offsetX;
            if (traitImage != null) {
                g.drawImage(traitImage, xOffset + 4, infoY + 4, 20);
                offsetX = traitImage.getWidth() + 5;
            } else {
                TextUtil.drawShadowText(g, "\u7279\u5f81\u57fa\u56e0:", xOffset + 4, infoY + 2, 16706636, 9128217, 20);
                offsetX = TextUtil.font.stringWidth("\u7279\u5f81\u57fa\u56e0:");
            }
            // The first id in column 18 is the gene item; its icon, name and description come from
            // the item arrays.
            byte[] geneInfo = TextUtil.parseBytes(petData[petIndex][18], ",");
            if (GameState.itemNames == null)
                GameState.loadItemText();
            int itemId = GameState.itemIndexOf(geneInfo[0]);
            g.setColor(16777215);
            g.drawImage(GameState.itemIcons[itemId], xOffset + 4 + offsetX, infoY + 2, 20);
            g.setColor(16777215);
            textBox.addText(GameState.itemNames[itemId] + GameState.itemDescriptions[itemId], 102, null, 9502459);
            // The text box is 102 pixels wide and holds the lines that fit below the heading, (92
            // - lineHeight) / lineHeight, e.g. 4 for a 16-pixel line.
            textBox.setBounds(bounds[0] + 4, infoY - 3 + TextUtil.lineHeight, 102, 92 - TextUtil.lineHeight, (92 - TextUtil.lineHeight) / TextUtil.lineHeight);
            int pictureWidth = bounds[2];
            if (petPreview != null)
                DrawUtil.drawAnim(g, petPreview, xOffset + (pictureWidth >> 2), yOffset + contentHeight / 2, true, 0);
            textBox.paint(g, textBox, 1, true, false);
        }
    }

    // draws value / 2 full stars followed by a half star for odd values
    private static void drawStarRow(Graphics g, Image source, int x, int y, int value, int anchor) {
        // Each star is half the image's width: full stars use the left half, and the odd half star
        // uses the right half right after them, so value 5 puts full stars at x and x + w/2 and
        // the half at x + w, where w is the image width.
        int full = value / 2;
        for (int i = 0; full > 0 && i < full; i++)
            g.drawRegion(source, 0, 0, source.getWidth() / 2, source.getHeight(), 0, x + i * source.getWidth() / 2, y, 3);
        if (value % 2 != 0)
            g.drawRegion(source, source.getWidth() / 2, 0, source.getWidth() / 2, source.getHeight(), 0, x + full * source.getWidth() / 2, y, 3);
    }

    /**
     * System menu. Page 0 lists menuLabels, 3 is the volume control, 4 and 6 are confirmation
     * boxes, and 1, 2 and 5 are the save-slot page, with 5 adding messageText on top. Other
     * settingsMode values draw nothing.
     */
    private void paintMainMenu(Graphics g) {
        int xOffset = bounds[0];
        int yOffset = bounds[1];
        if (settingsMode == 0) {
            int top = yOffset + 80;
            drawFramedPanel(g, xOffset, top, 230, 178, 2240828);
            for (int i = 0; i < menuLabels.length; i++)
                if (mainMenuIndex == i) {
                    // Rows are spread over 138 pixels by label count: five labels sit 0, 27, 55,
                    // 82 and 110 below top + 20, and four sit at 0, 34, 69 and 103.
                    TextUtil.drawShadowText(g, menuLabels[i], xOffset + 115, top + 20 + i * 138 / menuLabels.length, 13695224, 1393321, 17);
                    if (cursorIcon != null)
                        g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, xOffset + blinkOffset + 57, top + 20 + i * 138 / menuLabels.length, 17);
                } else {
                    g.setColor(13629944);
                    g.drawString(menuLabels[i], xOffset + 115, top + 20 + i * 138 / menuLabels.length, 17);
                }

            return;
        }
        if (settingsMode != 1 && settingsMode != 2 && settingsMode != 5) {
            if (settingsMode == 3) {
                if (setupImage != null)
                    TextUtil.drawFrame(g, setupImage, setupImage.getWidth(), setupImage.getHeight() / 2, 1, screenWidth / 2, bounds[1] + bounds[3], 3, 0);
                else
                    TextUtil.drawShadowText(g, "\u6e38\u620f\u97f3\u91cf", screenWidth / 2, bounds[1] + bounds[3] - TextUtil.lineHeight / 2, 14286332, 2979009, 17);
                g.setColor(12961221);
                int volumeY = screenHeight / 2 + 20;
                // Volume shows as a number only when music is on and musicVolume is at least 10,
                // so 5 counts as off; the arrows on either side move outward by blinkOffset.
                int volumeLevel = GameState.musicVolume / 10;
                if (Device.musicOn && volumeLevel != 0)
                    TextUtil.drawNumber(g, GameState.musicVolume, screenWidth / 2, volumeY + 5 + 4 + TextUtil.lineHeight / 2, digitsImage, 6, 7, 3);
                else {
                    g.setColor(16777215);
                    g.drawString("\u5173", screenWidth / 2, volumeY + 5 + 4, 17);
                }
                TextUtil.drawFrame(g, iconD11, iconD11.getWidth() / 2, iconD11.getHeight(), 0, screenWidth / 2 - TextUtil.lineHeight - blinkOffset, volumeY + 5 + 2 + TextUtil.lineHeight / 2, 20, 0);
                TextUtil.drawFrame(g, iconD11, iconD11.getWidth() / 2, iconD11.getHeight(), 1, screenWidth / 2 + TextUtil.lineHeight + blinkOffset, volumeY + 5 + 2 + TextUtil.lineHeight / 2, 24, 0);
                return;
            }
            if (settingsMode == 4) {
                DrawUtil.drawMessageBox(g, "\u786e\u5b9a\u8fd4\u56de\u5230\u4e3b\u5355\u83dc\u754c\u9762\uff1f", screenWidth, screenHeight);
                return;
            }
            if (settingsMode == 6) {
                DrawUtil.drawMessageBox(g, "\u5f53\u524d\u79ef\u5206: " + GameState.battleScore + "\uff0c\u662f\u5426\u4e0a\u4f20\uff1f", screenWidth, screenHeight);
            }
            return;
        }
        int titleY = yOffset + 50;
        drawFramedPanel(g, xOffset, titleY, 140, 30, 2240828);
        int startY = yOffset + 80;
        drawFramedPanel(g, xOffset, startY, 230, 178, 2240828);
        // One title is drawn when settingsMode or slotMode is 1, and another when either is 2;
        // settingsMode 5 with slotMode 0 gets no title.
        if (settingsMode != 1 && slotMode != 1) {
            if (settingsMode == 2 || slotMode == 2)
                TextUtil.drawOutlined(g, "\u8bfb\u53d6\u8bb0\u5f55", xOffset + 70, titleY + 15 - TextUtil.lineHeight / 2, 14286332, 2979009, 17);
        } else {
            TextUtil.drawOutlined(g, "\u4fdd\u5b58\u8bb0\u5f55", xOffset + 70, titleY + 15 - TextUtil.lineHeight / 2, 14286332, 2979009, 17);
        }
        // Each slot takes 89 pixels. The cursor is drawn only with slotMode 0 in mode 8, placed by
        // cardIndex in 81-pixel steps.
        for (int i = 0; i < Device.slotCount; i++) {
            int slotX = bounds[0];
            if (slotMode == 0 && cursorIcon != null && screenMode == 8)
                g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, slotX + 15 + blinkOffset, startY + 44 + cardIndex * 81, 3);
            // Without a loaded summary every slot shows the empty label; with one, only slots
            // marked used that have an animation are drawn, and the others stay blank.
            if (GameState.summaryLoaded) {
                if (GameState.slotUsed[i] == 1 && slotAnims != null && slotAnims[i] != null) {
                    slotAnims[i].x = (short) (slotX + 45);
                    slotAnims[i].y = (short) (startY - TextUtil.lineHeight + 89 + i * 89);
                    // The selected slot's animation plays action 0 and the rest action 4;
                    // nextFrame advances each one after it is painted.
                    if (i == cardIndex)
                        slotAnims[i].setAction(0);
                    else
                        slotAnims[i].setAction(4);
                    slotAnims[i].paint(g);
                    slotAnims[i].nextFrame(true);
                    int textX = bounds[0] + 115;
                    TextUtil.drawOutlined(g, GameState.slotName[i], Device.screenSize[0] >> 1, startY + TextUtil.lineHeight + i * 89, 3532779, 146244, 20);
                    int textY = startY + i * 89 + TextUtil.lineHeight * 3;
                    short year = GameState.slotYear[i];
                    byte month = GameState.slotMonth[i];
                    byte day = GameState.slotDay[i];
                    byte hour = GameState.slotHour[i];
                    byte minute = GameState.slotMinute[i];
                    // The save time is drawn as year, month, day, hour and minute, with separator
                    // cells from digitsImage at x 60 and 78; month, day, hour and minute under 10
                    // get the cell at x 0 drawn in front, keeping them two cells wide.
                    if (digitsImage != null) {
                        TextUtil.drawNumber(g, year, textX, textY, digitsImage, 6, 7, 20);
                        g.drawRegion(digitsImage, 60, 0, 6, 7, 0, textX + 26, textY, 20);
                        if (month < 10) {
                            g.drawRegion(digitsImage, 0, 0, 6, 7, 0, textX + 30, textY, 20);
                            TextUtil.drawNumber(g, month, textX + 36, textY, digitsImage, 6, 7, 20);
                        } else
                            TextUtil.drawNumber(g, month, textX + 30, textY, digitsImage, 6, 7, 20);
                        g.drawRegion(digitsImage, 60, 0, 6, 7, 0, textX + 42, textY, 20);
                        if (day < 10) {
                            g.drawRegion(digitsImage, 0, 0, 6, 7, 0, textX + 48, textY, 20);
                            TextUtil.drawNumber(g, day, textX + 53, textY, digitsImage, 6, 7, 20);
                        } else
                            TextUtil.drawNumber(g, day, textX + 48, textY, digitsImage, 6, 7, 20);
                        TextUtil.drawNumber(g, hour, textX + 75, textY, digitsImage, 6, 7, 24);
                        if (hour < 10)
                            g.drawRegion(digitsImage, 0, 0, 6, 7, 0, textX + 60, textY, 20);
                        g.drawRegion(digitsImage, 78, 0, 6, 7, 0, textX + 75, textY, 20);
                        TextUtil.drawNumber(g, minute, textX + 93, textY, digitsImage, 6, 7, 24);
                        if (minute < 10)
                            g.drawRegion(digitsImage, 0, 0, 6, 7, 0, textX + 78, textY, 20);
                    }
                    String heroName = "";
                    // slotHero 1 and 2 pick one of two fixed names; any other value leaves the
                    // name empty.
                    if (GameState.slotHero[i] == 1)
                        heroName = "\u7384\u4fe1";
                    else if (GameState.slotHero[i] == 2)
                        heroName = "\u68a6\u96e8";
                    TextUtil.drawOutlined(g, heroName, textX - 10, startY + TextUtil.lineHeight + i * 89, 16776937, 257041742, 24);
                    TextUtil.drawOutlined(g, "" + GameState.slotLevel[i] + "\u7ea7", textX - 10, startY + TextUtil.lineHeight + i * 89 + 30, 16776937, 257041742, 24);
                }
            } else {
                g.setColor(16777215);
                g.drawString(" \u7a7a ", screenWidth / 2, startY + i * 89, 17);
            }
        }

        if (settingsMode == 5) {
            DrawUtil.drawMessageBox(g, messageText, screenWidth, screenHeight);
        }
    }

    /**
     * Quest view. taskMode 3 shows one quest's title, a flag (frame 0 when completed, frame 1 when
     * not) and the detail log. Modes 0, 1, 2, 4 and 5 show two tabs and the current tab's list,
     * with 4 adding an option box and 5 a delete confirmation. Other taskMode values draw only the
     * two panels.
     */
    private void paintTaskScreen(Graphics g) {
        int xOffset = bounds[0];
        int yOffset = bounds[1];
        int tabX = xOffset;
        int tabY = yOffset + 50;
        drawFramedPanel(g, xOffset, tabY, 140, 30, 2240828);
        tabX += 10;
        int listY = yOffset + 90;
        drawFramedPanel(g, xOffset, listY, 228, 170, 2240828);
        if (taskMode != 0 && taskMode != 1 && taskMode != 2 && taskMode != 4 && taskMode != 5) {
            if (taskMode == 3) {
                Device.model.equals("N5800");
                g.setColor(9306109);
                g.drawString(GameState.quests[taskIndex].name, tabX + 4, tabY + 6, 20);
                if (GameState.quests[taskIndex].completed)
                    TextUtil.drawFrame(g, flagIcon, flagIcon.getWidth() / 2, flagIcon.getHeight(), 0, xOffset + 228 - 25, listY + 170 - 25, 3, 0);
                else
                    TextUtil.drawFrame(g, flagIcon, flagIcon.getWidth() / 2, flagIcon.getHeight(), 1, xOffset + 228 - 25, listY + 170 - 25, 3, 0);
                if (taskDetail != null)
                    taskDetail.paint(g);
            }
        } else {
            // Tabs sit 70 pixels apart (140 / 2). With taskNameImage1 loaded, the current tab uses
            // taskNameImage and the other taskNameImage1, one stacked frame per tab; without it
            // both tabs are text in two colour pairs.
            for (int i = 0; i < 2; i++) {
                if (taskNameImage1 != null) {
                    if (taskTab == i) {
                        if (cursorIcon != null && screenMode == 6 && taskMode == 0)
                            g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, tabX + 10 + blinkOffset + 70, tabY + 15, 3);
                        TextUtil.drawFrame(g, taskNameImage, taskNameImage.getWidth(), taskNameImage.getHeight() >> 1, i, tabX + 35 + i * 140 / 2, tabY + 15, 3, 0);
                    } else {
                        TextUtil.drawFrame(g, taskNameImage1, taskNameImage1.getWidth(), taskNameImage1.getHeight() >> 1, i, tabX + 35 + i * 140 / 2, tabY + 15, 3, 0);
                    }
                } else if (taskTab == i) {
                    if (cursorIcon != null && screenMode == 6 && taskMode == 0)
                        g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, tabX + 10 + blinkOffset + i * 140 / 2, tabY + 15, 3);
                    TextUtil.drawOutlined(g, taskTabLabels[i], tabX - 4 + 35 + i * 140 / 2, tabY + (30 - TextUtil.lineHeight >> 1), 15987164, 6036307, 17);
                } else {
                    TextUtil.drawOutlined(g, taskTabLabels[i], tabX - 4 + 35 + i * 140 / 2, tabY + (30 - TextUtil.lineHeight >> 1), 9306107, 2380419, 17);
                }
            }

            // Tab 0 shows the type 1 quests in taskPanel and tab 1 the type 2 and 3 quests in
            // taskList, each with a centred notice when empty.
            if (taskTab == 0) {
                if (taskPanel != null && taskPanel.size() > 0)
                    taskPanel.paint(g);
                else {
                    g.setColor(16777215);
                    g.drawString("\u4efb\u52a1\u5217\u8868\u4e3a\u7a7a", Device.screenSize[0] >> 1, Device.screenSize[1] >> 1, 17);
                }
            } else if (taskList != null && taskList.size() > 0)
                taskList.paint(g);
            else {
                g.setColor(16777215);
                g.drawString("\u4efb\u52a1\u5217\u8868\u4e3a\u7a7a", Device.screenSize[0] >> 1, Device.screenSize[1] >> 1, 17);
            }
            if (taskMode == 4) {
                short boxWidth = (short) (10 + TextUtil.font.stringWidth("\u4f73\u4f73"));
                short boxY = (short) ((screenHeight - 34) / 2 - 2 * TextUtil.lineHeight);
                // The option box shows command labels 15 and 16 at a fixed height of 44 pixels.
                drawOptionList(g, new int[]{
                    15, 16
                }, optionCursor, screenWidth / 2, boxY, boxWidth, 44);
            } else if (taskMode == 5) {
                DrawUtil.drawMessageBox(g, "\u786e\u5b9a\u5220\u9664\u5f53\u524d\u6240\u9009\u4efb\u52a1\uff1f", screenWidth, screenHeight);
            }
        }
    }

    /**
     * Item grid of mode 5: three category tabs, a gridCols by gridRows slot grid paged by
     * pageIndex, and icons with counts from skillTable[tabIndex]. actionMode 1 to 4 add the
     * selected item's description, and respectively the grid cursor, the option box and the two
     * count dialogs.
     */
    private void paintShopScreen(Graphics g) {
        int xOffset = bounds[0];
        int yOffset = bounds[1];
        int tabX = xOffset;
        int tabY = yOffset + 50;
        drawFramedPanel(g, xOffset, tabY, 140, 30, 2240828);
        tabX += 10;
        int listY = yOffset + 90;
        drawFramedPanel(g, xOffset, listY, 228, 150, 2240828);
        // goodsImage and goodsSelImage each hold three stacked tab frames, drawn 46 pixels apart;
        // the selected tab uses goodsSelImage and gets the cursor while actionMode is 0. Without
        // goodsSelImage the tabs fall back to text.
        for (int i = 0; i < 3; i++)
            if (goodsSelImage != null) {
                if (i == tabIndex) {
                    g.drawRegion(goodsSelImage, 0, goodsSelImage.getHeight() / 3 * i, goodsSelImage.getWidth(), goodsSelImage.getHeight() / 3, 0, tabX + goodsImage.getWidth() / 2 + i * 46, tabY + 15, 3);
                    if (cursorIcon != null && screenMode == 5 && actionMode == 0)
                        g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, tabX - 5 + blinkOffset + i * 46, tabY + 15, 3);
                } else {
                    g.drawRegion(goodsImage, 0, goodsImage.getHeight() / 3 * i, goodsImage.getWidth(), goodsImage.getHeight() / 3, 0, tabX + goodsImage.getWidth() / 2 + i * 46, tabY + 15, 3);
                }
            } else if (i == tabIndex) {
                TextUtil.drawOutlined(g, taskCategoryLabels[i], tabX + 12 + i * 46, tabY + 15 - TextUtil.lineHeight / 2, 15987164, 6036307, 17);
                if (cursorIcon != null && screenMode == 5 && actionMode == 0)
                    g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, tabX - 8 + blinkOffset + i * 46, tabY + 15, 3);
            } else {
                TextUtil.drawOutlined(g, taskCategoryLabels[i], tabX + 12 + i * 46, tabY + 15 - TextUtil.lineHeight / 2, 9306107, 2380419, 17);
            }

        int gridTop = listY + 3;
        int gridX = bounds[0] + 15;
        int gridY = gridTop + 10;
        // Each slot in the item grid takes 27 pixels; textY is the y just below the last grid row,
        // where the text goes.
        int textY = gridY + 27 * gridRows;
        for (int j = 0; j < gridRows; j++) {
            for (int k = 0; k < gridCols; k++)
                drawSlotFrame(g, gridX + k * 27, gridY + j * 27, 15589356, 6963805);

        }

        // The scrollbar counts whole rows, Config.bagCapacity / gridCols; with a capacity of 35
        // and 7 columns that is 5 rows.
        DrawUtil.drawScrollBar(g, null, null, gridX + 27 * gridCols, gridY, gridRows * 27 - 7, Config.bagCapacity / gridCols, gridRows, pageIndex);
        if (skillTable != null && skillTable[tabIndex] != null) {
            for (int j = 0; j < gridRows; j++) {
                for (int k = 0; k < gridCols; k++)
                    if (pageIndex * gridCols + k + j * gridCols < skillTable[tabIndex].length) {
                        int type = GameState.itemIndexOf(skillTable[tabIndex][pageIndex * gridCols + k + j * gridCols][0]);
                        if (GameState.itemIcons[type] != null)
                            g.drawImage(GameState.itemIcons[type], gridX + 11 + k * 27, gridY + 11 + j * 27, 3);
                        TextUtil.drawNumber(g, skillTable[tabIndex][pageIndex * gridCols + k + j * gridCols][1], gridX + 11 + k * 27, gridY + 20 + j * 27, digitsImage, 6, 7, 33);
                    }

            }

        } else {
            TextUtil.drawOutlined(g, "\u6ca1\u6709\u76f8\u5173\u7269\u54c1", Device.screenSize[0] >> 1, textY + 2, 13695223, 1196461, 17);
        }
        if (actionMode != 0 && (actionMode == 1 || actionMode == 2 || actionMode == 4 || actionMode == 3)) {
            // The description needs detailIndex inside the tab; outside it the box is skipped.
            if (skillTable != null && skillTable[tabIndex] != null && detailIndex < skillTable[tabIndex].length) {
                if (textBox != null) {
                    textBox.clear();
                } else {
                    textBox = new TextBox();
                }
                int type = GameState.itemIndexOf(skillTable[tabIndex][detailIndex][0]);
                textBox.addText(GameState.itemNames[type] + ":" + GameState.itemDescriptions[type], bounds[2] - 14, null, 218103807);
                textBox.setBounds(gridX, textY + 10, bounds[2] - 14, 30, 30 / TextUtil.lineHeight);
                textBox.paint(g, textBox, 1, true, false);
            }
            if (actionMode == 1) {
                // Cursor cell: detailIndex 16 with pageIndex 1 gives column 16 % 7 = 2 and screen
                // row 16 / 7 - 1 = 1.
                short cursorCol = (short) (detailIndex % gridCols);
                short cursorRow = (short) (detailIndex / gridCols - pageIndex);
                if (cursorIcon != null)
                    g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, gridX + cursorCol * 27 + blinkOffset, gridY + 11 + cursorRow * 27, 3);
            } else if (actionMode == 2) {
                short boxWidth = (short) (10 + TextUtil.font.stringWidth("\u7530\u7530"));
                // Height counts 16 pixels per option id plus 4 per gap between enhanceOptions; if
                // enhanceOptions has three labels, that is 48 + 8 = 56.
                short boxHeight = (short) ((enhanceOptionIds.length << 4) + (enhanceOptions.length - 1 << 2));
                short boxY = (short) ((screenHeight - boxHeight) / 2 - 2 * TextUtil.lineHeight);
                drawOptionList(g, enhanceOptionIds, listIndex, screenWidth / 2, boxY, boxWidth, boxHeight);
            } else if (actionMode == 4) {
                // actionMode 4 shows the count against the stack size with no price, and
                // actionMode 3 adds the total from GameState.itemSellPrices.
                drawCountDialog(g, false, skillTable[tabIndex][detailIndex][1], 0, maxCount);
            } else if (actionMode == 3) {
                drawCountDialog(g, true, skillTable[tabIndex][detailIndex][1], GameState.itemSellPrices[GameState.itemIndexOf(skillTable[tabIndex][detailIndex][0])], maxCount);
            }
        }
    }

    /**
     * Rebuilds skillTable from GameState.inventory, whose rows are {item id, count}. Category 1
     * goes to tab 0, categories 2, 5 and 6 to tab 1, and 3 and 4 to tab 2; items of any other
     * category are left out. Order within a tab follows the inventory.
     */
    public static void refreshSkillData() {
        short[][] consumables = null;
        short[][] materials = null;
        short[][] others = null;
        if (GameState.inventory != null) {
            for (int i = 0; i < GameState.inventory.length; i++) {
                int itemIdx = GameState.itemIndexOf(GameState.inventory[i][0]);
                // Each entry is a two-element {id, count} array built from the inventory row.
                short[] entry = TextUtil.appendShort(TextUtil.appendShort(null, GameState.inventory[i][0]), GameState.inventory[i][1]);
                if (GameState.itemCategories[itemIdx] == 1) {
                    consumables = TextUtil.appendRow(consumables, entry);
                } else if (GameState.itemCategories[itemIdx] == 2) {
                    materials = TextUtil.appendRow(materials, entry);
                } else if (GameState.itemCategories[itemIdx] == 3) {
                    others = TextUtil.appendRow(others, entry);
                } else if (GameState.itemCategories[itemIdx] == 4) {
                    others = TextUtil.appendRow(others, entry);
                } else if (GameState.itemCategories[itemIdx] == 5) {
                    materials = TextUtil.appendRow(materials, entry);
                } else if (GameState.itemCategories[itemIdx] == 6) {
                    materials = TextUtil.appendRow(materials, entry);
                }
            }
        }
        // The table is rebuilt from the bag: tabs 0 to 2, read through tabIndex.
        skillTable = null;
        // The nested calls append the three groups in order, so tabs 0, 1 and 2 hold the first,
        // second and third group.
        skillTable = DrawUtil.appendTable(skillTable = DrawUtil.appendTable(skillTable = DrawUtil.appendTable(skillTable, consumables), materials), others);
    }

    /**
     * Draws three bars lineSpacing apart. params[i] is {current, maximum}, and bar frame i is cut
     * to width * current / maximum, so a 100-pixel bar at 30 of 120 shows 25 pixels. No maximum
     * may be 0, since integer division by zero throws. Each bar gets a border, its two numbers
     * around a separator cell, and label frame i + 1 above it.
     */
    private void drawStatBars(Graphics g, int x, int y, int lineSpacing, int[][] params) {
        for (int i = 0; i < 3; i++) {
            int rowY = y + lineSpacing * i;
            TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth() * params[i][0] / params[i][1], statBarImage.getHeight() >> 2, i, x, rowY, 20, 0);
            int barWidth = statBarImage.getWidth();
            int barHeight = statBarImage.getHeight() >> 2;
            g.setColor(4664337);
            g.drawRect(x - 1, rowY - 1, barWidth + 1, barHeight + 1);
            g.setColor(15988459);
            g.drawRoundRect(x - 2, rowY - 2, barWidth + 3, barHeight + 3, 4, 4);
            int current = params[i][0];
            int max = params[i][1];
            int valueX = x + sepImage.getWidth() * 5 / 2;
            int valueY = rowY - 12;
            g.drawRegion(digitsImage, 60, 0, 6, 7, 0, valueX, valueY, 17);
            TextUtil.drawNumber(g, current, valueX - 3, valueY, digitsImage, 6, 7, 24);
            TextUtil.drawNumber(g, max, valueX + 3, valueY, digitsImage, 6, 7, 20);
            TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, i + 1, x, rowY - 16, 20, 0);
        }

    }

    /**
     * Draws label frames 4, 5 and 6 of sepImage lineSpacing apart, each with its value centred
     * count / 2 to the right; drawPetDetail passes 87, so the values sit 43 pixels in.
     */
    private void drawStatIcons(Graphics g, int x, int y, int lineSpacing, int count, int[] indices) {
        for (int i = 0; i < 3; i++) {
            int textTop = y + i * lineSpacing;
            TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, i + 4, x, textTop - 8, 20, 0);
            TextUtil.drawNumber(g, indices[i], x + count / 2, textTop - 4, digitsImage, 6, 7, 17);
        }

    }

    /**
     * Selects the toggleImage frame for the soft-key icon; the strip has three frames, so values 0
     * to 2.
     */
    public final void setPendingAction(int value) {
        pendingAction = value;
    }

    private static void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Fills a width by height panel whose right-hand corners come from cornerImage, which has two
     * stacked frames for top-right and bottom-right, then draws 1-pixel lines along the top, right
     * and bottom. With a 16 by 32 corner image and width 224, the top strip is 208 by 16 and the
     * corner sits at x + 208. Nothing is drawn when cornerImage is null.
     */
    private void drawFramedPanel(Graphics g, int x, int y, int width, int height, int color) {
        if (cornerImage != null) {
            fillColorRect(g, x, y, width - cornerImage.getWidth(),
                    cornerImage.getHeight() >> 1, 2240828);
            TextUtil.drawFrame(g, cornerImage, cornerImage.getWidth(),
                    cornerImage.getHeight() >> 1, 0, x + width - cornerImage.getWidth(), y, 20, 0);
            fillColorRect(g, x, y + (cornerImage.getHeight() >> 1),
                    width, height - cornerImage.getHeight(), 2240828);
            fillColorRect(g, x, y + height - (cornerImage.getHeight() >> 1),
                    width - cornerImage.getWidth(), cornerImage.getHeight() >> 1, 2240828);
            TextUtil.drawFrame(g, cornerImage, cornerImage.getWidth(),
                    cornerImage.getHeight() >> 1, 1, x + width - cornerImage.getWidth(), y + height - (cornerImage.getHeight() >> 1), 20, 0);
            fillColorRect(g, x, y, width - cornerImage.getWidth(), 1, 9357526);
            fillColorRect(g, x + width, y + (cornerImage.getHeight() >> 1),
                    1, height - cornerImage.getHeight(), 9357526);
            fillColorRect(g, x, y + height, width - cornerImage.getWidth(), 1, 9357526);
        }
    }

    /**
     * Draws the 140 by 56 quantity box a third of the way down: qty and available on either side
     * of a separator, with the two halves of iconD11 as arrows that move outward by blinkOffset.
     * withPrice adds countIcon and the total itemPrice * qty, e.g. 25 * 4 = 100.
     */
    private void drawCountDialog(Graphics g, boolean withPrice, int available,
            int itemPrice, int qty) {
        int yOffset = screenHeight / 3;
        int xOffset = (screenWidth - 140) / 2;
        DrawUtil.drawShadowBox(g, xOffset - 5, yOffset, 140, 56);
        TextUtil.drawOutlined(g, "\u6570\u76ee:", xOffset + 10, yOffset + 8, 2547412, 411780, 20);
        // The arrow image is reloaded here if it was dropped.
        if (iconD11 == null)
            iconD11 = ImageLoader.load("/pic/D11.gf");
        if (iconD11 != null) {
            g.drawRegion(iconD11, 0, 0, iconD11.getWidth() / 2,
                    iconD11.getHeight(), 0, xOffset + TextUtil.font.stringWidth("\u6570\u76ee:") + 20 - blinkOffset, yOffset + 8 + TextUtil.lineHeight / 2, 3);
            g.drawRegion(digitsImage, 60, 0, 6, 7, 0, xOffset + TextUtil.font.stringWidth("\u6570\u76ee:") + 20 + 25, yOffset + 8 + TextUtil.lineHeight / 2, 3);
            TextUtil.drawNumber(g, qty, xOffset + TextUtil.font.stringWidth("\u6570\u76ee:") + 20 + 12, yOffset + 8 + TextUtil.lineHeight / 2, digitsImage, 6, 7, 3);
            TextUtil.drawNumber(g, available, xOffset + TextUtil.font.stringWidth("\u6570\u76ee:") + 20 + 25 + 12, yOffset + 8 + TextUtil.lineHeight / 2, digitsImage, 6, 7, 3);
            g.drawRegion(iconD11, iconD11.getWidth() / 2, 0, iconD11.getWidth() / 2,
                    iconD11.getHeight(), 0, xOffset + TextUtil.font.stringWidth("\u6570\u76ee:") + 70 + blinkOffset, yOffset + 8 + TextUtil.lineHeight / 2, 3);
        }
        if (withPrice) {
            if (countIcon != null)
                g.drawImage(countIcon, xOffset + 16, yOffset + 8 + TextUtil.lineHeight + 6, 20);
            TextUtil.drawNumber(g, itemPrice * qty, screenWidth / 2, yOffset + 8 + TextUtil.lineHeight + 6 + countIcon.getHeight() / 2, digitsImage, 6, 7, 3);
        }
    }

    /**
     * Draws a shadow box centred across the screen at y, then one row per option id, 17 pixels
     * apart and centred on x. The selected row uses frame strip 1 or bright text and gets the
     * cursor at the box's left edge; other rows use strip 0 or dim text. Ids index both the frame
     * strips and commandLabels.
     */
    private void drawOptionList(Graphics g, int[] options, int selected, int x, int y, int width, int height) {
        DrawUtil.drawShadowBox(g, (screenWidth - width) / 2, y + 1, width, height);
        for (int i = 0; i < options.length; i++) {
            if (i == selected) {
                if (listFrames[1] != null) {
                    TextUtil.drawFrame(g, listFrames[1], listFrames[1].getWidth(), listFrames[1].getHeight() / 17, options[i], x, y + 5 + i * 17, 17, 0);
                } else {
                    TextUtil.drawOutlined(g, commandLabels[options[i]], x + 3, y + i * 17, 16711573, 11469828, 17);
                }
                if (cursorIcon != null)
                    g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, (screenWidth - width) / 2 + blinkOffset, y + 5 + 6 + i * 17, 3);
            } else if (listFrames[0] != null) {
                TextUtil.drawFrame(g, listFrames[0], listFrames[0].getWidth(), listFrames[0].getHeight() / 17, options[i], x, y + 5 + i * 17, 17, 0);
            } else {
                TextUtil.drawOutlined(g, commandLabels[options[i]], x + 3, y + i * 17, 9306107, 2380419, 17);
            }
        }
    }

    /**
     * Equipment view. skillMode 0 to 2 show the hero, five stat values and six equipment slots; 1
     * and 2 add the selected slot's bag grid with stat differences, 2 also adds the option box and
     * projected stats, and 0 describes the selected slot. skillMode 3 is the gem embedding page,
     * which also applies a confirmed gem once a second has passed.
     */
    private void paintSkillScreen(Graphics g) {
        if (textBox != null) {
            textBox.clear();
        } else {
            textBox = new TextBox();
        }
        int xOffset = bounds[0];
        int yOffset = bounds[1];
        int panelWidth = bounds[2];
        if (skillMode != 3) {
            TextUtil.drawFrame(g, portraitImage, portraitImage.getWidth(), portraitImage.getHeight() / 2, hero.roleId - 1, xOffset + 5, yOffset + 5, 20, 0);
            g.drawImage(levelIcon, xOffset + panelWidth / 2, yOffset + 3, 20);
            TextUtil.drawNumber(g, hero.stats[0], xOffset - 5 + panelWidth / 2, yOffset + 5, digitsImage, 6, 7, 24);
            int infoHeight = yOffset + 185;
            TextUtil.drawFrame(g, portraitImage, portraitImage.getWidth(), portraitImage.getHeight() / 2, hero.roleId - 1, xOffset + 5, yOffset + 5, 20, 0);
            // The preview is clipped to a 140 by 150 box, and the clip goes back to the full
            // screen straight after.
            g.setClip(xOffset + (panelWidth >> 1) - 20, yOffset + 50, 140, 150);
            DrawUtil.drawAnim(g, petPreview, xOffset + (panelWidth >> 1) + 55, infoHeight - 5, true, 0);
            g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
            drawFramedPanel(g, xOffset, infoHeight, 224, 92, 2240828);
            for (int j = 0; j < 5; j++)
                TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth() - 10, statBarImage.getHeight() >> 2, 3, xOffset + 3, 70 + j * 25, 20, 0);

            int infoY = yOffset + 50;
            int infoX = xOffset + 20;
            // The five values are hero.stats[10] to stats[14]; they are hidden while the skillMode
            // 2 option box shows its own projected values.
            int[] statValues = {
                hero.stats[10], hero.stats[11], hero.stats[12], hero.stats[13], hero.stats[14]
            };
            for (int j = 0; j < 5; j++) {
                if (sepImage != null) {
                    // Label frames 1 and 2 serve the first two rows, then 4, 5 and 6.
                    if (j < 2) {
                        TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, j + 1, infoX, infoY + j * 25 + 12, 3, 0);
                        if (skillMode != 2)
                            TextUtil.drawNumber(g, statValues[j], infoX + 5 + sepImage.getWidth(), infoY + 12 + j * 25, digitsImage, 6, 7, 3);
                    } else {
                        TextUtil.drawFrame(g, sepImage, sepImage.getWidth(), sepImage.getHeight() / 7, j + 2, infoX, infoY + 12 + j * 25, 3, 0);
                        if (skillMode != 2)
                            TextUtil.drawNumber(g, statValues[j], infoX + 5 + sepImage.getWidth(), infoY + 12 + j * 25, digitsImage, 6, 7, 3);
                    }
                }
            }
            // cardHeight works out to yOffset + 59. leftWidth spans the two slot columns: on a
            // 360-pixel screen bounds[0] is 60 and leftWidth is 240 - 60 - 30 = 150, while on a
            // 240-pixel screen it is 240 - 96 - 0 = 144.
            int cardHeight = infoHeight + 10 - 136;
            int cardWidth = xOffset + 96;
            int leftWidth;
            if (Device.screenSize[0] > 240)
                leftWidth = bounds[2] - bounds[0] - 30;
            else
                leftWidth = bounds[2] - cardWidth - bounds[0];
            // Slots form three rows k and two columns m, and slot index k + m * 3 puts slots 0 to
            // 2 on the left and 3 to 5 on the right; the partInfo label frame works out to the
            // same index on both sides.
            for (int k = 0; k < 3; k++)
                for (int m = 0; m < 2; m++) {
                    if (m == 0) {
                        TextUtil.drawFrame(g, slotImage, slotImage.getWidth() >> 1, slotImage.getHeight(), m, cardWidth, cardHeight + k * 45, 20, 0);
                        TextUtil.drawFrame(g, partInfoImage, partInfoImage.getWidth(), partInfoImage.getHeight() / 6, (m << 1) + k, cardWidth + (slotImage.getWidth() >> 2), cardHeight - 3 + slotImage.getHeight() / 2 + k * 45, 20, 0);
                    } else {
                        TextUtil.drawFrame(g, slotImage, slotImage.getWidth() >> 1, slotImage.getHeight(), m, cardWidth + leftWidth - 5, cardHeight + k * 45, 24, 0);
                        TextUtil.drawFrame(g, partInfoImage, partInfoImage.getWidth(), partInfoImage.getHeight() / 6, m * 3 + k, cardWidth + leftWidth - 5 - (slotImage.getWidth() >> 2), cardHeight - 3 + slotImage.getHeight() / 2 + k * 45, 24, 0);
                    }
                    if (hero.equipment[k + m * 3] != null) {
                        int equipIdx = GameState.equipIndexOf(hero.equipment[k + m * 3].id);
                        if (Equipment.icons[equipIdx] != null) {
                            if (m == 0)
                                g.drawImage(Equipment.icons[equipIdx], cardWidth + 13, cardHeight + 12 + k * 45, 3);
                            else
                                g.drawImage(Equipment.icons[equipIdx], cardWidth + leftWidth - 18, cardHeight + 12 + k * 45, 3);
                        }
                    }
                }

            if (skillMode != 0) {
                if (skillMode == 1 || skillMode == 2) {
                    // Three branches: a valid bag item with a filled slot gives bag minus
                    // equipped, a valid bag item with an empty slot gives the bag item's bonuses,
                    // and no valid bag item with a filled slot gives the equipped bonuses negated,
                    // as for taking it off. An empty slot with no bag item leaves the deltas
                    // unchanged.
                    if (GameState.equipIds[selectedSlot] != null && selectedItem < GameState.equipIds[selectedSlot].length) {
                        if (hero.equipment[selectedSlot] != null) {
                            statDeltaA = GameState.equipment[selectedSlot][selectedItem].getAttackBonus() - hero.equipment[selectedSlot].getAttackBonus();
                            statDeltaB = GameState.equipment[selectedSlot][selectedItem].getDefenseBonus() - hero.equipment[selectedSlot].getDefenseBonus();
                            statDeltaC = GameState.equipment[selectedSlot][selectedItem].getSpeedBonus() - hero.equipment[selectedSlot].getSpeedBonus();
                            statDeltaD = GameState.equipment[selectedSlot][selectedItem].getHpBonus() - hero.equipment[selectedSlot].getHpBonus();
                            statDeltaE = GameState.equipment[selectedSlot][selectedItem].getMpBonus() - hero.equipment[selectedSlot].getMpBonus();
                        } else {
                            statDeltaA = GameState.equipment[selectedSlot][selectedItem].getAttackBonus();
                            statDeltaB = GameState.equipment[selectedSlot][selectedItem].getDefenseBonus();
                            statDeltaC = GameState.equipment[selectedSlot][selectedItem].getSpeedBonus();
                            statDeltaD = GameState.equipment[selectedSlot][selectedItem].getHpBonus();
                            statDeltaE = GameState.equipment[selectedSlot][selectedItem].getMpBonus();
                        }
                    } else if (hero.equipment[selectedSlot] != null) {
                        statDeltaA = -hero.equipment[selectedSlot].getAttackBonus();
                        statDeltaB = -hero.equipment[selectedSlot].getDefenseBonus();
                        statDeltaC = -hero.equipment[selectedSlot].getSpeedBonus();
                        statDeltaD = -hero.equipment[selectedSlot].getHpBonus();
                        statDeltaE = -hero.equipment[selectedSlot].getMpBonus();
                    }
                    int gridX = bounds[0] + 26 - 10;
                    int gridY = infoHeight + 3;
                    // The grid is bagRows by bagCols 26-pixel cells; the text below gets 92 - 26 *
                    // bagRows, which is 40 pixels for two rows.
                    int textHeight = 92 - 26 * bagRows;
                    for (int m = 0; m < bagRows; m++)
                        for (int col = 0; col < bagCols; col++) {
                            drawSlotFrame(g, gridX + col * 26, gridY + m * 26, 15589356, 6963805);
                            // Cell (row m, column col) shows bag entry col + m * bagCols + bagCols
                            // * scrollRow, so scrollRow moves by whole rows of seven.
                            if (GameState.equipIds[selectedSlot] != null && col + m * bagCols + bagCols * scrollRow < GameState.equipIds[selectedSlot].length) {
                                int equipIdx = GameState.equipIndexOf(GameState.equipIds[selectedSlot][col + m * bagCols + bagCols * scrollRow]);
                                if (Equipment.icons[equipIdx] != null)
                                    g.drawImage(Equipment.icons[equipIdx], gridX + 11 + col * 26, gridY + 11 + m * 26, 3);
                            }
                        }

                    if (GameState.equipment[selectedSlot] != null && selectedItem < GameState.equipment[selectedSlot].length) {
                        int equipIdx = GameState.equipIndexOf(GameState.equipment[selectedSlot][selectedItem].id);
                        TextUtil.drawOutlined(g, Equipment.names[equipIdx], bounds[0] + 4, gridY + 26 * bagRows, 13695224, 1130666, 20);
                        // The description column is 212 pixels less the name's width and starts to
                        // the right of the name.
                        textBox.addText(Equipment.describe(GameState.equipment[selectedSlot][selectedItem]), 212 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), null, 16777215);
                        textBox.addText(Equipment.descriptions[equipIdx], 212 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), null, 16777215);
                        textBox.setBounds(xOffset + 4 + TextUtil.font.stringWidth(Equipment.names[equipIdx]), gridY + 26 * bagRows, 212 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), textHeight, textHeight / TextUtil.lineHeight);
                        textBox.paint(g, textBox, 1, true, false);
                    }
                    // The scroll bar counts whole bag rows, Config.bagCapacity / bagCols, with
                    // bagRows of them visible from scrollRow.
                    DrawUtil.drawScrollBar(g, null, null, gridX + 26 * (bagCols - 1) + 22 + 5, gridY, 26 * (bagRows - 1) + 22, Config.bagCapacity / bagCols, bagRows, scrollRow);
                    if (skillMode == 1) {
                        // Cursor cell for selectedItem: 9 with scrollRow 1 gives column 2 and
                        // screen row 0.
                        short cursorCol = (short) (selectedItem % bagCols);
                        short cursorRow = (short) (selectedItem / bagCols - scrollRow);
                        if (cursorIcon != null)
                            g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, gridX + cursorCol * 26 + blinkOffset, gridY + 11 + cursorRow * 26, 3);
                        return;
                    }
                    if (skillMode == 2) {
                        short boxWidth = (short) (10 + TextUtil.font.stringWidth("\u4f73\u4f73"));
                        // Height counts 18 pixels per id in equipOptionIds plus 2 per gap between
                        // equipOptions; if equipOptions has four labels, that is 72 + 6 = 78.
                        short boxHeight = (short) (equipOptionIds.length * 18 + (equipOptions.length - 1 << 1));
                        short boxY = (short) ((screenHeight - boxHeight) / 2 + 2 * TextUtil.lineHeight);
                        drawOptionList(g, equipOptionIds, listCursor, screenWidth / 2, boxY, boxWidth, boxHeight);
                        int statX = bounds[0] + 20 + sepImage.getWidth();
                        // When the highlighted label equals commandLabels 10, 8 or 9, the five
                        // values are drawn as they would be after the change, stat plus delta:
                        // plusImage glyphs for a gain, minusImage for a loss and plain digits
                        // otherwise. With stats[12] at 50 and statDeltaA at 8, 58 is drawn in
                        // plusImage.
                        if (equipOptions[listCursor].equals("\u66ff\u6362") || equipOptions[listCursor].equals("\u7a7f\u4e0a") || equipOptions[listCursor].equals("\u5378\u4e0b")) {
                            // The deltas are reordered D, E, A, B, C to line up with stats[10] to
                            // stats[14].
                            int[] deltas = {
                                statDeltaD, statDeltaE, statDeltaA, statDeltaB, statDeltaC
                            };
                            int[] newStats = {
                                statDeltaD + hero.stats[10], statDeltaE + hero.stats[11], statDeltaA + hero.stats[12], statDeltaB + hero.stats[13], statDeltaC + hero.stats[14]
                            };
                            int statY = bounds[1] + 58 + sepImage.getWidth() / 5;
                            for (int i = 0; i < deltas.length; i++)
                                if (deltas[i] > 0)
                                    TextUtil.drawNumber(g, newStats[i], statX + 7, statY + i * 25, plusImage, plusImage.getWidth() / 11, plusImage.getHeight(), 3);
                                else if (deltas[i] < 0)
                                    TextUtil.drawNumber(g, newStats[i], statX + 7, statY + i * 25, minusImage, minusImage.getWidth() / 11, minusImage.getHeight(), 3);
                                else
                                    TextUtil.drawNumber(g, newStats[i], statX + 5, statY + i * 25, digitsImage, 6, 7, 3);
                            return;
                        }
                        // Any other option shows the current stats unchanged.
                        int statY = bounds[1] + 58 + sepImage.getWidth() / 5;
                        TextUtil.drawNumber(g, hero.stats[10], statX + 5, statY, digitsImage, 6, 7, 3);
                        TextUtil.drawNumber(g, hero.stats[11], statX + 5, statY + 25, digitsImage, 6, 7, 3);
                        TextUtil.drawNumber(g, hero.stats[12], statX + 5, statY + 50, digitsImage, 6, 7, 3);
                        TextUtil.drawNumber(g, hero.stats[13], statX + 5, statY + 75, digitsImage, 6, 7, 3);
                        TextUtil.drawNumber(g, hero.stats[14], statX + 5, statY + 100, digitsImage, 6, 7, 3);
                    }
                }
                return;
            }
            // In skillMode 0 the deltas take the equipped item's own bonuses, for slots 0 to 5
            // only.
            if (selectedSlot < 6 && hero.equipment[selectedSlot] != null) {
                statDeltaA = hero.equipment[selectedSlot].getAttackBonus();
                statDeltaE = hero.equipment[selectedSlot].getMpBonus();
                statDeltaB = hero.equipment[selectedSlot].getDefenseBonus();
                statDeltaC = hero.equipment[selectedSlot].getSpeedBonus();
                statDeltaD = hero.equipment[selectedSlot].getHpBonus();
            }
            xOffset += 96;
            int cursorTop = infoHeight + 10 - 136;
            int cursorSpan;
            if (Device.screenSize[0] > 240)
                cursorSpan = bounds[2] - bounds[0] - 30;
            else
                cursorSpan = bounds[2] - xOffset - bounds[0];
            // The slot cursor is drawn only in mode 4: slots 0 to 2 go down the left column and 3
            // to 5 down the right at cursorSpan - 60, 45 pixels per row.
            if (screenMode == 4) {
                if (selectedSlot < 3) {
                    if (cursorIcon != null) {
                        g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, xOffset + blinkOffset, cursorTop - 3 + 22 + 45 * selectedSlot, 3);
                    }
                } else if (selectedSlot < 6 && cursorIcon != null) {
                    g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, xOffset + blinkOffset + cursorSpan - 60, cursorTop - 3 + 22 + 45 * (selectedSlot - 3), 3);
                }
            }
            // A filled slot shows the item's name in green, its describe() text and its
            // description; an empty one shows a label from a six-entry list indexed by
            // selectedSlot.
            if (selectedSlot < 6) {
                if (hero.equipment[selectedSlot] != null) {
                    int equipIdx = GameState.equipIndexOf(hero.equipment[selectedSlot].id);
                    textBox.addText(Equipment.names[equipIdx], 214, null, 65280);
                    textBox.addText(Equipment.describe(hero.equipment[selectedSlot]), 214, null, 16777215);
                    textBox.addText(Equipment.descriptions[equipIdx], 214, null, 16777215);
                } else {
                    String[] arr = {
                        "\u6b66\u5668", "\u5e3d\u5b50", "\u8863\u670d", "\u978b\u5b50", "\u9879\u94fe", "\u6212\u6307"
                    };
                    textBox.addText(arr[selectedSlot] + "\u90e8\u4f4d", 214, null, 16777215);
                }
            }
            textBox.setBounds(bounds[0] + 2, infoHeight, 214, 88, 88 / TextUtil.lineHeight);
            textBox.paint(g, textBox, 1, true, false);
            return;
        }
        // Gem embedding page: the weapon from the selected slot's bag entry, the chosen gem, and a
        // list of gemItems rows with their counts.
        int boxX = xOffset;
        int boxY = yOffset + 45;
        drawFramedPanel(g, xOffset, boxY, 155, 30, 2240828);
        drawFramedPanel(g, xOffset, boxY + 30 + 10, 155, 30, 2240828);
        boxX += 10;
        int listY = yOffset + 120;
        drawFramedPanel(g, xOffset, listY, 228, 120, 2240828);
        int rowStep = TextUtil.lineHeight + 5;
        TextUtil.drawOutlined(g, "\u6b66\u5668: ", boxX, boxY + 2, 9240572, 2315140, 20);
        TextUtil.drawOutlined(g, "\u5b9d\u77f3\uff1a", boxX, boxY + 42, 16711585, 10570787, 20);
        int labelWidth = TextUtil.font.stringWidth("\u7530\u7530:");
        drawSlotFrame(g, boxX + labelWidth, boxY + 2, 15589356, 6963805);
        drawSlotFrame(g, boxX + labelWidth, boxY + 40 + 2, 15589356, 6963805);
        int equipIdx = GameState.equipIndexOf(GameState.equipIds[selectedSlot][selectedItem]);
        if (Equipment.icons[equipIdx] != null) {
            g.drawImage(Equipment.icons[equipIdx], boxX + labelWidth + 10, boxY + 2 + 10, 3);
            TextUtil.drawOutlined(g, Equipment.names[equipIdx], boxX + 140 - 15, boxY, 16311264, 5899082, 24);
        }
        // selectedGem 0 means no gem is chosen, so the gem slot stays empty.
        if (selectedGem > 0) {
            g.drawImage(GameState.itemIcons[GameState.itemIndexOf(selectedGem)], boxX + labelWidth + 10, boxY + 42 + 10, 3);
            TextUtil.drawOutlined(g, GameState.itemNames[GameState.itemIndexOf(selectedGem)], boxX + 140 - 15, boxY + 42, 16311264, 5899082, 24);
        }
        int rows = gemRows;
        int rowTop;
        if (gemItems != null) {
            // At most gemRows rows are shown, fewer when gemItems is shorter, and row m shows
            // entry gemScroll + m.
            if (gemItems.length < gemRows)
                rows = gemItems.length;
            TextUtil.drawOutlined(g, "\u5b9d\u77f3\u7d20\u6750", xOffset + 4, listY, 16640843, 8997145, 20);
            TextUtil.drawOutlined(g, "\u6570\u91cf", xOffset - 10 + 228 - 40, listY, 16640843, 8997145, 20);
            rowTop = listY + TextUtil.lineHeight;
            for (int m = 0; m < rows; m++) {
                drawSlotFrame(g, xOffset + 20, rowTop + rowStep * m, 15589356, 6963805);
                if (m + gemScroll < gemItems.length) {
                    int type = GameState.itemIndexOf(gemItems[gemScroll + m][0]);
                    g.drawImage(GameState.itemIcons[type], xOffset + 30, rowTop + 10 + rowStep * m, 3);
                    // The highlighted row draws its name in a brighter pair and puts its name and
                    // description into the text box.
                    if (m + gemScroll == gemCursor) {
                        if (cursorIcon != null)
                            g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, xOffset + 10 + blinkOffset, rowTop + 10 + rowStep * m, 3);
                        TextUtil.drawOutlined(g, GameState.itemNames[type], screenWidth >> 1, rowTop + rowStep * m, 16773120, 15867651, 17);
                        textBox.addText(GameState.itemNames[type] + " " + GameState.itemDescriptions[type], bounds[2] - 8, null, 16777215);
                    } else {
                        TextUtil.drawOutlined(g, GameState.itemNames[type], screenWidth >> 1, rowTop + rowStep * m, 16311264, 5899082, 17);
                    }
                    TextUtil.drawNumber(g, gemItems[gemScroll + m][1], xOffset + 228 - 35, rowTop + 10 + rowStep * m, digitsImage, 6, 7, 3);
                }
            }

            if (gemItems.length > gemRows)
                DrawUtil.drawScrollBar(g, null, null, xOffset + 228 - 20, rowTop - 10 + (rowStep >> 1), gemRows * TextUtil.lineHeight, gemItems.length, gemRows, gemScroll);
        } else {
            rowTop = listY + TextUtil.lineHeight;
            g.setColor(16777215);
            g.drawString("\u65e0\u53ef\u4f9b\u9009\u62e9\u5b9d\u77f3", Device.screenSize[0] >> 1, rowTop + (rowStep >> 1), 17);
        }
        textBox.addText("\u4e2d\u952e\u9009\u4e2d\u7684\u5b9d\u77f3,\u4e0a\u4e0b\u952e\u79fb\u52a8\u9009\u62e9\u5b9d\u77f3,\u786e\u5b9a\u8fdb\u884c\u9576\u5d4c,\u8fd4\u56de\u53d6\u6d88", bounds[2], null, 16777215);
        textBox.setBounds(bounds[0] + 4, rowTop - TextUtil.lineHeight + 120, bounds[2] - 8, 30, 1);
        textBox.paint(g, textBox, 1, true, false);
        // the gem is applied one second after the embedding was confirmed
        if (trading && tradeState == 0 && System.currentTimeMillis() - tradeStartTime >= 1000L) {
            // Trading is cleared first, so this block runs once per confirmation. The gem's effect
            // is a kind,amount list: kind 1 to 6 adds amount to the equipment's strength,
            // vitality, intellect, spirit, agility or luck, so 3,5 adds 5 to intellect; other
            // kinds add nothing.
            trading = false;
            GameState.consumeItem(selectedGem, 1);
            Equipment equip = GameState.equipment[selectedSlot][selectedItem];
            String effect = GameState.itemEffects[GameState.itemIndexOf(selectedGem)];
            short[] effectValues = TextUtil.parseShorts(effect, ",");
            if (effectValues[0] == 1)
                equip.strength += effectValues[1];
            else if (effectValues[0] == 2)
                equip.vitality += effectValues[1];
            else if (effectValues[0] == 3)
                equip.intellect += effectValues[1];
            else if (effectValues[0] == 4)
                equip.spirit += effectValues[1];
            else if (effectValues[0] == 5)
                equip.agility += effectValues[1];
            else if (effectValues[0] == 6)
                equip.luck += effectValues[1];
            // The socket count rises whatever the kind, the chosen gem goes back to none, and
            // tradeState 1 keeps the success box on screen.
            equip.socketsUsed++;
            selectedGem = 0;
            tradeState = 1;
        }
        if (tradeState == 1)
            DrawUtil.drawMessageBox(g, "\u606d\u559c\u60a8,\u88c5\u5907\u9576\u5d4c\u6210\u529f", screenWidth, screenHeight);
    }

    /**
     * Draws the title animation at (x, y) and up to four values around it: attrs[0] lower left,
     * attrs[1] above, attrs[2] lower right and attrs[3] below, each between the digit cells at x
     * 66 and 72. Values of 0 or less are skipped, and attrs needs at least four entries.
     */
    private void drawAttrBars(Graphics g, int x, int y, byte[] attrs) {
        DrawUtil.drawAnim(g, titleAnim, x, y, true, 0);
        if (attrs[0] > 0) {
            g.drawRegion(digitsImage, 66, 0, 6, 7, 0, x - 40, y + 13, 3);
            TextUtil.drawNumber(g, attrs[0], x - 32, y + 13, digitsImage, 6, 7, 3);
            g.drawRegion(digitsImage, 72, 0, 6, 7, 0, x - 24, y + 13, 3);
        }
        if (attrs[1] > 0) {
            g.drawRegion(digitsImage, 66, 0, 6, 7, 0, x - 8, y - 13, 3);
            TextUtil.drawNumber(g, attrs[1], x, y - 13, digitsImage, 6, 7, 3);
            g.drawRegion(digitsImage, 72, 0, 6, 7, 0, x + 8, y - 13, 3);
        }
        if (attrs[2] > 0) {
            g.drawRegion(digitsImage, 66, 0, 6, 7, 0, x + 24, y + 13, 3);
            TextUtil.drawNumber(g, attrs[2], x + 32, y + 13, digitsImage, 6, 7, 3);
            g.drawRegion(digitsImage, 72, 0, 6, 7, 0, x + 40, y + 13, 3);
        }
        if (attrs[3] > 0) {
            g.drawRegion(digitsImage, 66, 0, 6, 7, 0, x - 8, y + 38, 3);
            TextUtil.drawNumber(g, attrs[3], x, y + 38, digitsImage, 6, 7, 3);
            g.drawRegion(digitsImage, 72, 0, 6, 7, 0, x + 8, y + 38, 3);
        }
    }

    /**
     * Draws one item slot: a 21-pixel outer outline, a 19-pixel inner outline one pixel in, and a
     * 17 by 17 fill two pixels in.
     */
    private static void drawSlotFrame(Graphics g, int x, int y, int borderColor, int fillColor) {
        g.setColor(6963805);
        g.drawRect(x, y, 20, 20);
        g.setColor(15589356);
        g.drawRect(x + 1, y + 1, 18, 18);
        g.setColor(2697251);
        g.fillRect(x + 2, y + 2, 17, 17);
    }

    /**
     * Enhance view for steps 0 to 3: the weapon bag grid with a slot for the chosen weapon, its
     * description or a fixed note, the confirm box on step 2 and refineText on step 3. Any other
     * enhanceStep draws nothing.
     */
    private void paintEnhanceScreen(Graphics g) {
        if (textBox != null) {
            textBox.clear();
        } else {
            textBox = new TextBox();
        }
        int xOffset = bounds[0];
        int yOffset = bounds[1];
        if (enhanceStep == 0 || enhanceStep == 1 || enhanceStep == 2 || enhanceStep == 3) {
            int labelX = xOffset;
            int boxY = yOffset + 45;
            drawFramedPanel(g, xOffset, boxY + 30, 140, 30, 2240828);
            labelX += 10;
            int listY = yOffset + 120;
            drawFramedPanel(g, xOffset, listY, 228, 120, 2240828);
            TextUtil.drawOutlined(g, "\u5f3a\u5316\u6b66\u5668: ", labelX, boxY + 32, 9240572, 2315140, 20);
            int labelWidth = TextUtil.font.stringWidth("\u7530\u7530\u7530\u7530:");
            drawSlotFrame(g, labelX + labelWidth + 15, boxY + 35, 15589356, 6963805);
            // The weapon grid always reads equipIds[0] and equipment[0], whatever selectedSlot
            // is.
            int gridX = bounds[0] + 26 - 10;
            // Cursor cell as in the equipment grid: column selectedItem % bagCols, screen row
            // selectedItem / bagCols - scrollRow.
            short cursorCol = (short) (selectedItem % bagCols);
            short cursorRow = (short) (selectedItem / bagCols - scrollRow);
            int textHeight = 120 - 26 * bagRows;
            for (int i = 0; i < bagRows; i++)
                for (int col = 0; col < bagCols; col++) {
                    drawSlotFrame(g, gridX + col * 26, listY + i * 26 + 5, 15589356, 6963805);
                    if (GameState.equipIds[0] != null && col + i * bagCols + bagCols * scrollRow < GameState.equipIds[0].length) {
                        int equipIdx = GameState.equipIndexOf(GameState.equipIds[0][col + i * bagCols + bagCols * scrollRow]);
                        if (Equipment.icons[equipIdx] != null)
                            g.drawImage(Equipment.icons[equipIdx], gridX + 11 + col * 26, listY + 16 + i * 26, 3);
                    }
                }

            // From step 1 on, selectedItem must index an existing weapon, since equipIds[0] is
            // read here without a length check.
            if (enhanceStep != 0) {
                int equipIdx = GameState.equipIndexOf(GameState.equipIds[0][selectedItem]);
                if (Equipment.icons[equipIdx] != null)
                    g.drawImage(Equipment.icons[equipIdx], labelX + labelWidth + 17, boxY + 37, 20);
            }
            if (cursorIcon != null) {
                if (enhanceStep == 0) {
                    g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, gridX + cursorCol * 26 + blinkOffset, listY + 16 + cursorRow * 26, 3);
                } else {
                    g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, labelX + labelWidth + 6 + blinkOffset, boxY + 38, 20);
                }
            }
            // Step 0 describes the weapon under the cursor; later steps show a fixed note instead.
            if (GameState.equipment[0] != null && selectedItem < GameState.equipment[0].length) {
                int equipIdx = GameState.equipIndexOf(GameState.equipment[0][selectedItem].id);
                if (enhanceStep == 0) {
                    if (textBox != null) {
                        textBox.clear();
                    } else {
                        textBox = new TextBox();
                    }
                    TextUtil.drawOutlined(g, Equipment.names[equipIdx], bounds[0] + 4, listY + 26 * bagRows, 13695224, 1130666, 20);
                    textBox.addText(Equipment.describe(GameState.equipment[0][selectedItem]), 216 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), null, 16777215);
                    textBox.addText(Equipment.descriptions[equipIdx], 216 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), null, 16777215);
                    textBox.setBounds(xOffset + 8 + TextUtil.font.stringWidth(Equipment.names[equipIdx]), listY + 26 * bagRows, 216 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), textHeight, textHeight / TextUtil.lineHeight);
                } else {
                    String msgText = "\u6b66\u5668\u5c06\u968f\u673a\u589e\u52a0\u5c5e\u6027";
                    if (textBox != null) {
                        textBox.clear();
                    } else {
                        textBox = new TextBox();
                    }
                    TextUtil.drawOutlined(g, Equipment.names[equipIdx], bounds[0] + 4, listY + 26 * bagRows, 13695224, 1130666, 20);
                    textBox.addText(msgText, 216 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), null, 16777215);
                    textBox.setBounds(xOffset + 8 + TextUtil.font.stringWidth(Equipment.names[equipIdx]), listY + 26 * bagRows, 216 - TextUtil.font.stringWidth(Equipment.names[equipIdx]), textHeight, textHeight / TextUtil.lineHeight);
                }
                textBox.paint(g, textBox, 1, true, false);
            }
            DrawUtil.drawScrollBar(g, null, null, gridX + 26 * (bagCols - 1) + 22 + 5, listY, 26 * (bagRows - 1) + 22, Config.bagCapacity / bagCols, bagRows, scrollRow);
            // Step 2 box: four centred lines, starting two lines above the middle of the screen:
            // the rate, the cost from enhanceCost, the question naming the weapon, and a fixed
            // last line.
            if (enhanceStep == 2) {
                int equipIdx = GameState.equipIndexOf(GameState.equipment[0][selectedItem].id);
                TextUtil.font.stringWidth("\u7530");
                String msgText = "\u786e\u5b9a\u5f3a\u5316" + Equipment.names[equipIdx] + "\u5417?";
                String costText = "\u5f3a\u5316\u8d39\u7528 " + enhanceCost;
                String rateText = "\u6210\u529f\u7387 " + successRate + "%";
                String failNote = "\u5931\u8d25\u653b\u51fb\u5c06\u53d8\u4e3a20";
                DrawUtil.drawShadowBox(g, 15, Device.screenSize[1] / 2 - 2 * TextUtil.lineHeight - 5, Device.screenSize[0] - 30, 4 * TextUtil.lineHeight + 10);
                g.setColor(16777215);
                g.drawString(rateText, Device.screenSize[0] / 2, Device.screenSize[1] / 2 - 2 * TextUtil.lineHeight, 17);
                g.drawString(costText, Device.screenSize[0] / 2, Device.screenSize[1] / 2 - TextUtil.lineHeight, 17);
                g.drawString(msgText, Device.screenSize[0] / 2, Device.screenSize[1] / 2, 17);
                g.drawString(failNote, Device.screenSize[0] / 2, Device.screenSize[1] / 2 + TextUtil.lineHeight, 17);
            }
            // Step 3 shows refineText in the same box, wrapped to at most four lines.
            if (enhanceStep == 3) {
                if (textBox != null) {
                    textBox.clear();
                } else {
                    textBox = new TextBox();
                }
                DrawUtil.drawShadowBox(g, 15, Device.screenSize[1] / 2 - 2 * TextUtil.lineHeight - 5, Device.screenSize[0] - 30, 4 * TextUtil.lineHeight + 10);
                textBox.addText(refineText, Device.screenSize[0] - 30 - 10, null, 16777215);
                textBox.setBounds(20, Device.screenSize[1] / 2 - 2 * TextUtil.lineHeight, Device.screenSize[0] - 30 - 10, 4 * TextUtil.lineHeight, 4);
                textBox.paint(g, textBox, 0, true, false);
            }
        }
    }

    /**
     * Pet storage. storageTab 0 lists the bag pets with the stored count out of storageCapacity,
     * and tab 1 lists the stored pets with the bag count out of bagCapacity; storageStep 1 adds
     * the confirm box for the selected pet. The centred origin is worked out the same way as in
     * the constructor.
     */
    private void paintStorageScreen(Graphics g) {
        int xOffset = (Device.screenSize[0] - 240) / 2;
        int yOffset = (Device.screenSize[1] - 320) / 2;
        drawFramedPanel(g, xOffset, yOffset + 84, 224, 180, 2240828);
        int tabY = yOffset + 50;
        drawFramedPanel(g, xOffset, tabY, 140, 30, 2240828);
        if (storageStep == 0 || storageStep == 1) {
            if (storageTab == 0) {
                TextUtil.drawOutlined(g, "\u5bc4\u5b58\u5e7b\u517d", xOffset + 10 + 35, tabY + (30 - TextUtil.lineHeight >> 1), 15987164, 6036307, 17);
                if (bagPets != null) {
                    if (bagPets.size() > 0)
                        bagPets.paint(g);
                    else {
                        g.setColor(16777215);
                        g.drawString("\u6ca1\u6709\u5e7b\u517d", screenWidth / 2, screenHeight / 2, 17);
                    }
                } else {
                    g.setColor(16777215);
                    g.drawString("\u5217\u8868\u4e3a\u7a7a", screenWidth / 2, screenHeight / 2, 17);
                }
                // Both storedPets and bagPets must exist here, as rebuildPetLists leaves them.
                TextUtil.drawOutlined(g, "\u5bc4\u5b58\u7a7a\u95f4" + storedPets.size() + "/" + storageCapacity, Device.screenSize[0] >> 1, yOffset + 84 + 182, 15987164, 6036307, 17);
            } else if (storageTab == 1) {
                TextUtil.drawOutlined(g, "\u53d6\u51fa\u5e7b\u517d", xOffset + 10 + 35, tabY + (30 - TextUtil.lineHeight >> 1), 15987164, 6036307, 17);
                if (storedPets != null) {
                    if (storedPets.size() > 0)
                        storedPets.paint(g);
                    else {
                        g.setColor(16777215);
                        g.drawString("\u6ca1\u6709\u5e7b\u517d", screenWidth / 2, screenHeight / 2, 17);
                    }
                } else {
                    g.setColor(16777215);
                    g.drawString("\u5217\u8868\u4e3a\u7a7a", screenWidth / 2, screenHeight / 2, 17);
                }
                TextUtil.drawOutlined(g, "\u80cc\u5305\u7a7a\u95f4" + bagPets.size() + "/" + bagCapacity, Device.screenSize[0] >> 1, yOffset + 84 + 182, 15987164, 6036307, 17);
            }
            if (storageStep == 1) {
                if (storageTab == 0) {
                    // The tab 0 box names the selected bag pet and adds a fixed second line; its
                    // width is the first line's text width plus 10.
                    if (bagPets.size() > 0) {
                        short boxWidth = (short) (10 + TextUtil.font.stringWidth("\u662f\u5426\u5bc4\u5b58\u5e7b\u517d " + pets[bagPets.selectedIndex()].name));
                        DrawUtil.drawShadowBox(g, screenWidth / 2 - boxWidth / 2, screenHeight / 2, boxWidth, 30 + TextUtil.lineHeight);
                        g.setColor(16777215);
                        g.drawString("\u662f\u5426\u5bc4\u5b58\u5e7b\u517d " + pets[bagPets.selectedIndex()].name, screenWidth / 2, screenHeight / 2, 17);
                        g.drawString("\u5e76\u652f\u4ed8300\u5143", screenWidth / 2, screenHeight / 2 + TextUtil.lineHeight, 17);
                    }
                } else if (storageTab == 1 && storedPets.size() > 0) {
                    // The tab 1 box lists both confirmOptions, redraws the one at confirmIndex
                    // outlined and puts the cursor beside it; storedPets.selectedIndex() is an
                    // index into pets, like the bag list's.
                    short boxWidth = (short) (10 + TextUtil.font.stringWidth("\u662f\u5426\u53d6\u51fa\u5e7b\u517d" + pets[storedPets.selectedIndex()].name));
                    DrawUtil.drawShadowBox(g, screenWidth / 2 - boxWidth / 2, screenHeight / 2, boxWidth, 60);
                    g.setColor(16777215);
                    for (int i = 0; i < confirmOptions.length; i++)
                        g.drawString(confirmOptions[i], screenWidth / 2, 5 + screenHeight / 2 + TextUtil.lineHeight * i, 17);

                    TextUtil.drawOutlined(g, confirmOptions[confirmIndex], screenWidth / 2, 5 + screenHeight / 2 + TextUtil.lineHeight * confirmIndex, 9502459, 540331, 17);
                    if (cursorIcon != null)
                        g.drawRegion(cursorIcon, 0, 0, 15, 15, 0, screenWidth / 2 + blinkOffset - 25, 15 + screenHeight / 2 + TextUtil.lineHeight * confirmIndex, 3);
                }
            }
        }
    }

    /**
     * Draws a pet's stats page: bars of current over maximum for stats 1 and 2, 4 and 5, and 13
     * and 14, the values of stats 7, 9 and 11, element values around the title animation, the gene
     * item and chrAnim as preview. geneInfo is parsed from column 18 of petData the first time and
     * kept on the Actor.
     */
    private void drawPetDetail(Graphics g, Actor pet) {
        int xOffset = bounds[0];
        int yOffset = bounds[1];
        int pictureWidth = bounds[2];
        int pictureHeight = bounds[3];
        int[][] attrArr = new int[3][2];
        attrArr[0][0] = pet.stats[1];
        attrArr[0][1] = pet.stats[2];
        attrArr[1][0] = pet.stats[4];
        attrArr[1][1] = pet.stats[5];
        attrArr[2][0] = pet.stats[13];
        attrArr[2][1] = pet.stats[14];
        int[] iconIndices = new int[3];
        iconIndices[0] = pet.stats[7];
        iconIndices[1] = pet.stats[9];
        iconIndices[2] = pet.stats[11];
        if (GameState.itemNames == null) {
            GameState.loadItemText();
        }
        if (textBox != null) {
            textBox.clear();
        } else {
            textBox = new TextBox();
        }
        if (pet.geneInfo == null) {
            if (petData == null) {
                String s = TextUtil.readText("/bin/petdata.bin");
                petData = TextUtil.parseTable(s, "petdata", "end", null, "\t");
            }
            pet.geneInfo = TextUtil.parseBytes(petData[pet.speciesId - 1][18], ",");
        }
        int infoY = yOffset + 185;
        drawFramedPanel(g, xOffset, infoY, 224, 92, 2240828);
        drawAttrBars(g, xOffset + pictureWidth - 70, infoY + 46, pet.elements);
        drawStatBars(g, xOffset + 10 + pictureWidth / 2, yOffset + 65, 22, attrArr);
        drawStatIcons(g, xOffset + 10 + pictureWidth / 2, yOffset + 65 + 60, 20, bodyHeight / 2 - 8, iconIndices);
        // Three more bar frames, 20 pixels apart, under the stat values.
        for (int i = 0; i < 3; i++) {
            TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() >> 2, 3, xOffset + pictureWidth / 2 + 10, yOffset + 65 + 65 + i * 20, 20, 0);
        }

        int textStartX;
        if (traitImage != null) {
            g.drawImage(traitImage, xOffset + 4, infoY + 4, 20);
            textStartX = traitImage.getWidth() + 5;
        } else {
            TextUtil.drawShadowText(g, "\u7279\u5f81\u57fa\u56e0:", xOffset + 4, infoY + 2, 16706636, 9128217, 20);
            textStartX = TextUtil.font.stringWidth("\u7279\u5f81\u57fa\u56e0:");
        }
        int geneIdx = GameState.itemIndexOf(pet.geneInfo[0]);
        g.setColor(16777215);
        g.drawImage(GameState.itemIcons[geneIdx], xOffset + 4 + textStartX, infoY + 2, 20);
        g.setColor(16777215);
        textBox.addText(GameState.itemNames[geneIdx] + GameState.itemDescriptions[geneIdx], 102, null, 9502459);
        textBox.setBounds(bounds[0] + 4, infoY - 3 + TextUtil.lineHeight, 102, 92 - TextUtil.lineHeight, (92 - TextUtil.lineHeight) / TextUtil.lineHeight);
        int animWidth = bounds[2];
        if (chrAnim != null)
            DrawUtil.drawAnim(g, chrAnim, xOffset + (animWidth >> 2), yOffset + pictureHeight / 2, true, 0);
        textBox.paint(g, textBox, 1, true, false);
    }

    /**
     * Applies a rename result: cancelBtn 0 gives the selected bag pet newName, rebuilds the lists
     * so the entry shows it and returns to sub-view 0; any other value changes nothing.
     */
    public final void showResult(int cancelBtn, String newName) {
        if (cancelBtn == 0) {
            pets[bagPets.selectedIndex()].name = newName;
            rebuildPetLists();
            subMode = 0;
        }
    }

    /**
     * duration counts paints, not time: paintMessageOverlay shows the text on that many paints and
     * hides it on the next one.
     */
    public final void showMessage(String msg, int duration) {
        pendingMessage = msg;
        messageFrames = duration;
        messageVisible = true;
    }

    /**
     * Draws the message in a box centred on the screen, wrapped to screenWidth - 32, and counts
     * messageFrames down once per paint. Duration 5 shows the text on five paints, and the sixth
     * clears the message and the flag. A null or empty message still uses up its frames without
     * drawing anything.
     */
    private void paintMessageOverlay(Graphics g) {
        g.translate(0, 0);
        if (messageVisible)
            if (messageFrames > 0) {
                if (pendingMessage != null && !pendingMessage.equals("")) {
                    String[] lines;
                    lines = TextUtil.wrap(pendingMessage, screenWidth - 32);
                    // The box is lines * lineHeight + 10 tall, centred vertically, with 12-pixel
                    // margins at the sides.
                    DrawUtil.drawShadowBox(g, 12, screenHeight / 2 - lines.length * TextUtil.lineHeight / 2 - 5, screenWidth - 24, lines.length * TextUtil.lineHeight + 10);
                    for (int i = 0; i < lines.length; i++)
                    {
                        g.setColor(16777215);
                        g.drawString(lines[i], screenWidth / 2,
                                screenHeight / 2 - lines.length * TextUtil.lineHeight / 2 + i * TextUtil.lineHeight, 17);
                    }

                }
                messageFrames--;
            } else {
                pendingMessage = null;
                messageVisible = false;
            }
    }

}
