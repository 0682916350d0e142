/*
 * Runs the game's front end as a byte state machine: 0 loading, 6 start animation, 1 main menu, 8
 * link confirmation, 9 prologue, 2 help, 3 settings, 4 about, 5 save choice and 7 recommendation
 * list. start() sets the loading state and builds a Loader with this screen, and loadResources()
 * raises progressTarget in steps while paint() moves progress toward it by one unit per frame.
 * Once loadDone is true and progress reaches 100, paint switches to the start animation or the
 * menu and starts menu music. From then on keyPressed() and pointerPressed() only change state,
 * indices and scroll offsets, and paint() reads them on the next frame, so the state byte is what
 * input and drawing share.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MenuScreen
{
    /**
     * Current screen, one of 0, 1, 2, 3, 4, 5, 6, 7, 8 or 9; paint and keyPressed each branch on
     * it.
     */
    private byte state;
    /**
     * Selected entry of activeMenu. LEFT and RIGHT wrap it, and paint also uses it as the frame
     * index into the menu strip image.
     */
    private byte menuIndex = 0;
    /**
     * keyPressed acts on the selected entry by comparing its text, so these labels double as the
     * command names.
     */
    private String[] menuItems;
    /**
     * Level loadResources has reached (20, 70, 90, then 100); paint moves progress toward it one
     * unit per frame.
     */
    private byte progressTarget;
    //区域进度指示
    private byte progress;
    //动画开始区
    private AnimPlayer startAnim;
    //区域标徽
    private AnimPlayer logoAnim;
    //动画加载中
    private AnimPlayer loadingAnim;
    //动画游戏设置
    private AnimPlayer settingsAnim;
    //区域背景
    private Image menuBack;
    //区域文本
    private Image menuStrip;
    /**
     * Two-frame decoration: paint draws one half on each side of the menu strip.
     */
    private Image sideDecor;
    //区域帮助
    private String helpText;
    /**
     * Help text from the about resource, wrapped by TextUtil.wrapLines with a limit of 170; only
     * these lines are kept.
     */
    private String[] helpLines;

    /**
     * About text from AppConfig, wrapped the same way as the help lines.
     */
    private String[] aboutLines;
    //有残局
    private boolean hasSaves;
    //残局数组
    private byte[] saveSlots;
    //残局数组
    private String[] slotNames;

    /**
     * Menu that is drawn and navigated. loadResources points it at menuItems, so it must be set
     * before the menu states are painted.
     */
    private String[] activeMenu;
    //闪烁
    private byte blinkPhase;
    //忙
    private boolean busy;

    //加载完成
    boolean loadDone = false;
    /**
     * Position in saveSlots and slotNames, moved by UP and DOWN in state 5.
     */
    private byte slotIndex;
    //帮助滚动条
    private short helpScroll;
    //区域精品推荐
    private String[] promoItems;
    //网站路径
    private String[] promoUrls;
    /**
     * Selected recommendation, used both for highlighting in paint and as the index into
     * promoUrls.
     */
    private byte promoIndex;
    //顶部背景
    private Image topBg;
    private Image cornerImage;
    //框架
    private Image frameImage;
    //数字
    private Image digitsImage;
    //箭头
    private Image arrowImage;
    //音乐图标
    private Image musicIcon;
    //页面图标
    private Image pageIcon;
    /**
     * One animation per summary slot, built when "继续游戏" opens state 5; entry i belongs to slot
     * number i + 1.
     */
    private AnimPlayer[] charAnims;
    //对话框
    private TextBox dialog;

    /**
     * 3 on every twelfth frame and 0 otherwise; added to the positions of the side decoration,
     * page icons and arrow to make them twitch.
     */
    private int shake = 0;

    /**
     * Index of the first promoItems row on screen in state 7.
     */
    private byte promoScroll;

    /**
     * Rows of the recommendation list that fit in 188 pixels, set each state 7 frame and read by
     * DOWN to decide when to scroll; with a line height of 16 it is 11.
     */
    private int visibleRows;

    /**
     * Builds the menu for the device layout. The compact layout leaves out "欣赏序章", and a non-empty
     * AppConfig.linkLabel is inserted just before "退出游戏", so the link sits at index 5 in the
     * compact layout and at 6 in the full one, which is what paint assumes.
     */
    public MenuScreen() {
        if (Device.compactMenu) {
            String[] settingsItems = {"音乐开关", "返回"};
            if (AppConfig.linkLabel != null && !AppConfig.linkLabel.equals("")) {
                menuItems = new String[]{"开始游戏", "继续游戏", "游戏设置", "游戏帮助", "关于我们", AppConfig.linkLabel, "退出游戏"};
            } else {
                menuItems = new String[]{"开始游戏", "继续游戏", "游戏设置",
                        "游戏帮助", "关于我们", "退出游戏"};
            }
        } else {
            String[] backItems = {"返回"};
            if (AppConfig.linkLabel != null && !AppConfig.linkLabel.equals("")) {
                menuItems = new String[]{"开始游戏", "继续游戏", "游戏设置",
                        "游戏帮助", "关于我们", "欣赏序章", AppConfig.linkLabel, "退出游戏"};
            } else {
                menuItems = new String[]{"开始游戏", "继续游戏", "游戏设置",
                        "游戏帮助", "关于我们", "欣赏序章", "退出游戏"};
            }
        }
    }

    /**
     * State 0 makes paint draw the loading screen while the Loader runs.
     */
    public final void start() {
        state = 0;
        //加载进度创建
        new Loader(this);
    }

    /** Closes a stream opened only to test that a resource exists. */
    private static void closeProbe(InputStream stream) {
        try {
            stream.close();
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Drops the front-end graphics reloaded by loadResources so their memory can be reclaimed once
     * a game starts; the frame, digits, arrow and icon images stay.
     */
    private void releaseImages() {
        loadingAnim = null;
        startAnim = null;
        menuBack = null;
        menuStrip = null;
        sideDecor = null;
    }

    /**
     * Loads everything the front end needs and raises progressTarget in stages. Only the target is
     * set here; the bar on screen catches up in paint, one unit per frame.
     */
    public final void loadResources() {
        if (loadingAnim == null) {
            // The loading animation comes first so the bar has something to move while the rest
            // loads.
            this.loadingAnim = new AnimPlayer();
            //加载
            this.loadingAnim.load("/av/long1.av");
        }
        this.progressTarget = 0;
        // The first stage of 20 is shown before the larger loads begin.
        this.progressTarget = 20;
        //start.av另外加载
        InputStream stream = Main.self.getClass().getResourceAsStream("/pic/start/start.av");
        if (this.startAnim == null) {
            this.startAnim = new AnimPlayer();
            this.startAnim.load("/pic/start/start.av", 1);
        }
        if (stream == null) {
            this.startAnim = null;
        } else {
            closeProbe(stream);
        }
        //logo_av
        InputStream logoStream = Main.self.getClass().getResourceAsStream("/pic/start/logo.av");
        if (this.logoAnim == null) {
            this.logoAnim = new AnimPlayer();
            this.logoAnim.load("/pic/start/logo.av", 1);
        }
        if (logoStream == null) {
            this.logoAnim = null;
        } else {
            closeProbe(logoStream);
        }
        // These three are reloaded on every call because releaseImages clears them; the images
        // below are guarded by null and loaded only once.
        this.menuBack = ImageLoader.load("/pic/menuBack.jpg");
        this.menuStrip = ImageLoader.load("/pic/hk2.gf");
        this.sideDecor = ImageLoader.load("/pic/D04.gf");
        if (this.topBg == null) {
            this.topBg = ImageLoader.load("/pic/topbj.gf");
        }
        if (this.frameImage == null) {
            this.frameImage = ImageLoader.load("/pic/D23.gf");
        }
        if (this.digitsImage == null) {
            this.digitsImage = ImageLoader.loadWithMode("/pic/number01.gf", 2);
        }
        if (this.arrowImage == null) {
            this.arrowImage = ImageLoader.loadWithMode("/pic/arrow.gf", 2);
        }
        if (this.musicIcon == null) {
            this.musicIcon = ImageLoader.load("/pic/musicIcon.gf");
        }
        if (this.cornerImage == null) {
            this.cornerImage = ImageLoader.load("/pic/D08.gf");
        }
        if (this.pageIcon == null) {
            this.pageIcon = ImageLoader.load("/pic/D11.gf");
        }
        this.progressTarget = 70;
        // Game data is loaded only when a device model is known; the equipment table and base data
        // are each skipped if already present.
        if (Device.model != null) {
            Equipment.init();
            if (Equipment.table == null) {
                Equipment.loadTable();
            }
            SkillData.load();
            SkillData.load();
            if (GameState.baseData == null) {
                GameState.loadBaseData();
                GameState.loadExtraData();
            }
        }
        //显示帮助信息
        helpText = TextUtil.between(TextUtil.readText("/bin/about.bin"), "help:", "helpEnd");
        helpLines = TextUtil.wrapLines(helpText, "\r\n", 170);
        this.helpText = null;

        //显示关于我们
        //调用游戏配置  文本-分隔符-自定义长度
        aboutLines = TextUtil.wrapLines(AppConfig.aboutText, "\r\n", 170);
        this.progressTarget = 90;
        // Each record store whose name matches one of the three slot store names adds its slot
        // number (1 to 3) to saveSlots and marks hasSaves.
        this.hasSaves = false;
        //加载存档
        String[] ss = RecordStore.listRecordStores();
        Log.printArray(ss, "存档");
        for (int i = 0; ss != null && i < ss.length; i++) {
            //依次比较游戏存档获得有
            if (ss[i].equals(GameState.slot1Store)) {
                this.hasSaves = true;
                this.saveSlots = TextUtil.appendByte(this.saveSlots, 1);
            } else if (ss[i].equals(GameState.slot2Store)) {
                this.hasSaves = true;
                this.saveSlots = TextUtil.appendByte(this.saveSlots, 2);
            } else if (ss[i].equals(GameState.slot3Store)) {
                this.hasSaves = true;
                this.saveSlots = TextUtil.appendByte(this.saveSlots, 3);
            }
        }
        //如果存档不为空 将存档存放在竖行中
        if (this.saveSlots != null) {
            // slotNames is built in the same order as the sorted saveSlots, so slotNames[k] and
            // saveSlots[k] name the same slot. For example, stores for slots 3 and 1 give
            // saveSlots {1, 3} and slotNames {"进度一", "进度三"}.
            this.saveSlots = DrawUtil.sortBytes(this.saveSlots);
            for (int i = 0; i < this.saveSlots.length; ++i) {
                if (this.saveSlots[i] == 1) {
                    this.slotNames = TextUtil.appendString(this.slotNames, "进度一");
                } else if (this.saveSlots[i] == 2) {
                    this.slotNames = TextUtil.appendString(this.slotNames, "进度二");
                } else if (this.saveSlots[i] == 3) {
                    this.slotNames = TextUtil.appendString(this.slotNames, "进度三");
                }
            }
        }
        this.activeMenu = this.menuItems;
        // Garbage collection is requested on all models except the five listed; the same list is
        // checked after loading and when a save is entered.
        if (!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62") && !Device.model.equals("W958C")) {
            DrawUtil.collectGarbage();
        }
        // At 100, paint can leave the loading screen once loadDone is also true.
        this.progressTarget = 100;
    }

    /**
     * Draws one frame for the current state and also advances the per-frame timers blinkPhase,
     * shake and progress, so it must be called every frame for loading to finish.
     */
    public final void paint(Graphics g)
    {
        //每3帧切换一次 存在一个闪烁
        if (Game.instance.frameCount % 3 == 0) {
            if (blinkPhase == 0) {
                blinkPhase = 2;
            } else {
                blinkPhase = 0;
            }
        }

        Graphics canvas = g;
        // Clears the whole game screen to black, then clips drawing to the device screen size.
        canvas.setColor(0);
        canvas.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        canvas.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        canvas.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
        if (Game.instance.frameCount % 12 == 0) {
            shake = 3;
        } else {
            shake = 0;
        }

        if (state == 0) {
            // Screens at least 176 pixels wide, apart from one model, show the moving loading
            // animation; the rest get a one-pixel bar.
            if (!Device.model.equals("D608") && Device.screenSize[0] >= 176) {
                //加载动画随进度横向移动
                if (loadingAnim != null) {
                    // The animation slides from x = 15 to width - 15 as progress runs from 0 to
                    // 100; on a 240-wide screen at 50% it sits at 15 + 210 * 50 / 100 = 120.
                    loadingAnim.x = (short) (15 + (Device.screenSize[0] - 30) * progress / 100);
                    loadingAnim.y = (short) (Device.screenSize[1] - 15);
                    loadingAnim.setAction(3);
                    loadingAnim.paint(canvas);
                    if (Game.instance.frameCount % 2 == 0) {
                        loadingAnim.nextFrame(true);
                    }
                }
                // The stage text is chosen by progress band (below 20, 40, 70 and 100) and
                // anchored HCENTER|BOTTOM at the screen centre; nothing is printed at 100.
                canvas.setColor(16765232);
                if (progress < 20) {
                    canvas.drawString("加载地图数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                } else if (progress < 40) {
                    canvas.drawString("加载素材数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                } else if (progress < 70) {
                    canvas.drawString("加载人物数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                } else if (progress < 100) {
                    canvas.drawString("加载界面数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                }
            } else {
                canvas.setColor(16765232);
                if (progress < 20) {
                    canvas.drawString("加载地图数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                } else if (progress < 40) {
                    canvas.drawString("加载素材数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                } else if (progress < 70) {
                    canvas.drawString("加载人物数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                } else if (progress < 100) {
                    canvas.drawString("加载界面数据...", Device.screenSize[0] / 2, Device.screenSize[1] / 2, 33);
                }
                //进度条底线
                canvas.setColor(16711680);
                canvas.fillRect(20, Device.screenSize[1] - 10, Device.screenSize[0] - 40, 1);

                //进度条已加载部分
                canvas.setColor(16249886);
                // The filled part is (width - 40) * progress / 100 wide; on a 176-wide screen at
                // 70 that is 136 * 70 / 100 = 95 pixels.
                canvas.fillRect(20, Device.screenSize[1] - 10, (Device.screenSize[0] - 40) * progress / 100, 1);
            }

            // One unit per frame means a full bar takes at least 100 frames; if the target is
            // lower, progress drops straight to it.
            if (progress < progressTarget) {
                ++progress;
            } else {
                progress = progressTarget;
            }

            // Loading ends only when the loader has set loadDone and the bar is full. A random
            // GameState.choiceIndex is then drawn from DrawUtil.randomInt(0, choices.length).
            if (loadDone && progress >= 100) {
                if (GameState.choices != null) {
                    GameState.choiceIndex = (byte) DrawUtil.randomInt(0, GameState.choices.length);
                }
                progressTarget = 0;
                progress = 0;
                loadingAnim = null;
                if (!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62") && !Device.model.equals("W958C")) {
                    DrawUtil.collectGarbage();
                }
                // With a start animation the intro (state 6) plays first; otherwise the menu opens
                // directly.
                if (startAnim != null) {
                    state = 6;
                } else {
                    state = 1;
                }
                // Menu music loops (-1) at the saved volume, and the settings label is set to
                // the level of that volume (30 a step) to match.
                if (Device.musicOn && Config.menuMusic != null) {
                    Main.self.playMusic(Config.menuMusic, -1, GameState.musicVolume);
                    GameState.musicLevel = GameState.musicVolume / 30;
                    return;
                }
            }
        } else if (state == 6) {
            if (startAnim != null) {
                DrawUtil.drawAnim(canvas, startAnim, Device.screenSize[0] / 2, Device.screenSize[1] / 2, true, 0);
                if (startAnim.getFrame() >= startAnim.getFrameCount(0) - 1) {
                    state = 1;
                    return;
                }
            }
        } else if (state == 9) {
            // The prologue: the story scrolls until it ends or is skipped, then the menu returns.
            canvas.setColor(0);
            canvas.fillRect(0, 0, Device.screenSize[0], Device.screenSize[1]);
            // The prologue is drawn by the scene's choicePanel; once choiceVisible is cleared, by
            // the skip key or otherwise, the menu returns.
            Game.instance.scene.choicePanel.paint(canvas);
            if (!Game.instance.scene.choiceVisible) {
                state = 1;
            }
        } else {
            // States 1 and 8 share the menu drawing; state 8 hides the side decoration and adds
            // the confirmation box on top.
            if (state == 1 || state == 8) {
                if (startAnim != null) {
                    DrawUtil.drawAnim(canvas, startAnim, Device.screenSize[0] / 2, Device.screenSize[1] / 2, true, 1);
                } else if (menuBack != null) {
                    canvas.drawImage(menuBack, Device.screenSize[0] >> 1, Device.screenSize[1] >> 1, 3);
                }
                if (logoAnim != null) {
                    DrawUtil.drawAnim(canvas, logoAnim, Device.screenSize[0], 0, true, 1);
                }
                TextUtil.font.getHeight();
                short stripY;
                // Without a strip image the selected label is drawn as outlined text, placed
                // higher on screens 320 or more pixels tall.
                if (menuStrip == null) {
                    short labelY;
                    if (Device.screenSize[1] < 320) {
                        labelY = (short) (Device.screenSize[1] - 19);
                    } else {
                        labelY = (short) (Device.screenSize[1] - 39);
                    }
                    TextUtil.drawOutlined(canvas, activeMenu[menuIndex], Device.screenSize[0] / 2, labelY + TextUtil.lineHeight - 4, 61677, 517, 33);
                    stripY = (short) (labelY + 7);
                } else {
                    if (Device.screenSize[1] > 320) {
                        stripY = (short) (Device.screenSize[1] - 30);
                    } else {
                        stripY = (short) (Device.screenSize[1] - 35);
                    }
                    // One model places the strip 5 pixels below the screen height.
                    if (Device.model.equals("Dopod_S1")) {
                        stripY = (short) (Device.screenSize[1] + 5);
                    }
                    // The strip image has one 20 pixel high frame per fixed item, but none for the
                    // link label. When the link entry is present (index 5 in the compact layout, 6
                    // in the full one), it is drawn as text, and the entry after it reuses the
                    // frame before it because everything after the link item is shifted by one.
                    if (AppConfig.linkLabel != null && !AppConfig.linkLabel.equals("")) {
                        if (menuIndex == (Device.compactMenu ? 5 : 6)) {
                            TextUtil.drawOutlined(canvas, AppConfig.linkLabel, Device.screenSize[0] / 2, stripY - 10, 61677, 517, 17);
                        } else if (menuIndex > (Device.compactMenu ? 5 : 6)) {
                            // For example, in the full layout with a link, "退出游戏" is index 7 and
                            // uses strip frame 6.
                            TextUtil.drawFrame(canvas, menuStrip, menuStrip.getWidth(), 20, menuIndex - 1, Device.screenSize[0] / 2, stripY, 3, 0);
                        } else {
                            TextUtil.drawFrame(canvas, menuStrip, menuStrip.getWidth(), 20, menuIndex, Device.screenSize[0] / 2, stripY, 3, 0);
                        }
                    } else {
                        TextUtil.drawFrame(canvas, menuStrip, menuStrip.getWidth(), 20, menuIndex, Device.screenSize[0] / 2, stripY, 3, 0);
                    }
                }

                // The two halves sit 20 pixels outside a 90-pixel gap around the centre, pushed
                // outward by shake; on a 240-wide screen they are centred at x 55 and 185.
                if (sideDecor != null && state != 8) {
                    TextUtil.drawFrame(canvas, sideDecor, sideDecor.getWidth() / 2, sideDecor.getHeight(), 0,
                            (Device.screenSize[0] - 90) / 2 - 20 - shake, stripY, 3, 0);
                    TextUtil.drawFrame(canvas, sideDecor, sideDecor.getWidth() / 2, sideDecor.getHeight(), 1,
                            (Device.screenSize[0] + 90) / 2 + 20 + shake, stripY, 3, 0);
                }
                if (state == 8) {
                    SoftKeys.setMode(3);
                    String message = "进入QQ游戏中心将关闭当前游戏，是否确定进入？";
                    TextUtil.wrap("进入QQ游戏中心将关闭当前游戏，是否确定进入？",
                            Device.screenSize[0] - 30);
                    DrawUtil.drawMessageBox(canvas, message, Device.screenSize[0], Device.screenSize[1]);

                    if (Device.model.equals("E6") || Device.model.equals("E680")
                            || Device.model.equals("W958C") || Device.model.equals("S1")
                            || Device.model.equals("N95") || Device.model.equals("N5800")) {
                        // The soft key bar is painted over the box only on the listed models.
                        SoftKeys.paint(canvas);
                    }
                }
                return;
            }
            // The list and notice sit in a 176x208 panel centred on screen; on a 240x320 screen it
            // starts at (32, 56).
            if (state == 7) {
                drawMenuBackground(canvas);

                int left = (Device.screenSize[0] - 176) / 2;
                int top = (Device.screenSize[1] - 208) / 2;

                String notice = "温馨提示: 免费下载（不含通信费），游戏过程会收取部分攻能费，" +
                        "具体资费游戏中会提示确认！";

                visibleRows = 188 / TextUtil.lineHeight;
                int rows = visibleRows;

                // Short lists draw every item with no scrollbar; longer ones draw visibleRows
                // items starting at promoScroll, with a scrollbar at the panel's right edge.
                if (promoItems != null) {
                    if (promoItems.length <= visibleRows) {
                        rows = promoItems.length;
                    } else {
                        DrawUtil.drawScrollBar(canvas, null, null, left + 176 - 5, top + 10,
                                (TextUtil.lineHeight + 1) * visibleRows, promoItems.length, visibleRows, promoScroll);
                    }
                }
                top += 10;

                if (promoItems != null) {
                    for (int row = 0; row < rows; row++) {
                        // The row holding promoIndex is drawn outlined; the others are plain text
                        // anchored HCENTER|TOP.
                        if (row + promoScroll == promoIndex) {
                            TextUtil.drawOutlined(canvas, promoItems[row + promoScroll], Device.screenSize[0] / 2,
                                    top + (TextUtil.lineHeight + 1) * row, 16711680, 16777215, 17);
                        } else {
                            canvas.setColor(16777215);
                            canvas.drawString(promoItems[row + promoScroll], Device.screenSize[0] / 2,
                                    top + (TextUtil.lineHeight + 1) * row, 17);
                        }
                    }
                }

                // The notice box starts below the list and is sized from the rows left: with line
                // height 16 and 3 rows it is 208 - 48 - 25 = 135 pixels tall and shows 8 lines. It
                // is created only once, so later changes to the row count do not resize it.
                int boxTop = top + rows * TextUtil.lineHeight;
                if (dialog == null) {
                    dialog = new TextBox();
                    dialog.addText(notice, 166, null, 13695736);
                    dialog.setBounds(left + 4, boxTop + 15,
                            166, 208 - rows * TextUtil.lineHeight - 25,
                            (208 - rows * TextUtil.lineHeight - 25) / TextUtil.lineHeight);
                }
                dialog.paint(canvas, dialog, 1, true, false);
                return;
            }
            // Help lines are offset by helpScroll, which is 0 or negative, so scrolling moves the
            // text up inside the panel.
            if (state == 2) {
                //help
                drawMenuBackground(canvas);
                int dx = Device.screenSize[0] - 176;
                int dy = Device.screenSize[1] - 208;
                SoftKeys.setMode(2);
                canvas.setColor(16777215);
                int lineHeight = TextUtil.font.getHeight();
                for (int line = 0; helpLines != null && line < helpLines.length; line++) {
                    canvas.drawString(helpLines[line], dx / 2 + 3, dy / 2 + 5 + lineHeight * line + helpScroll, 20);
                }
                return;
            }
            // About text is drawn like help but without any scroll offset.
            if (state == 4) {
                //about
                drawMenuBackground(canvas);
                int dx = Device.screenSize[0] - 176;
                int dy = Device.screenSize[1] - 208;
                SoftKeys.setMode(2);
                canvas.setColor(16777215);
                int lineHeight = TextUtil.font.getHeight();
                for (int line = 0; aboutLines != null && line < aboutLines.length; line++) {
                    canvas.drawString(aboutLines[line], dx / 2 + 3, dy / 2 + 5 + lineHeight * line, 20);
                }
                return;
            }
            // Shows the label for GameState.musicLevel. The two page-icon frames sit three
            // characters' width either side of centre, and shake nudges both toward the middle.
            if (state == 3) {
                //set
                drawMenuBackground(canvas);
                SoftKeys.setMode(2);
                canvas.setColor(12961221);
                int rowY = Device.screenSize[1] / 2 - 20;
                if (musicIcon != null) {
                    canvas.drawImage(musicIcon, 50, rowY - 20, 3);
                }
                canvas.setColor(16777215);
                canvas.drawString(GameState.musicLabels[GameState.musicLevel], Device.screenSize[0] / 2, rowY + 5 + 4, 17);
                if (pageIcon != null) {
                    TextUtil.drawFrame(canvas, pageIcon, pageIcon.getWidth() / 2, pageIcon.getHeight(), 1,
                            Device.screenSize[0] / 2 - shake + TextUtil.font.stringWidth("佳佳佳"),
                            rowY + 5 + 4 + TextUtil.lineHeight / 2, 3, 0);
                    TextUtil.drawFrame(canvas, pageIcon, pageIcon.getWidth() / 2, pageIcon.getHeight(), 0,
                            Device.screenSize[0] / 2 + shake - TextUtil.font.stringWidth("佳佳佳"),
                            rowY + 5 + 4 + TextUtil.lineHeight / 2, 3, 0);
                }
                return;
            }
            // Each slot row starts at the panel top plus i * 104. top grows by 40, 20 and 20
            // within a row for the name, hero/level and date lines, and is reset for every slot.
            if (state == 5) {
                drawMenuBackground(canvas);
                //展厅最左边坐标
                int left = (Device.screenSize[0] - 176) >> 1;
                SoftKeys.setMode(3);
                if (slotNames != null) {
                    // Every device slot (Device.slotCount) is drawn, with entries spaced 104
                    // pixels apart. The slot data arrays are indexed by slot, so each must have at
                    // least slotCount entries.
                    for (int i = 0; i < Device.slotCount; ++i) {
                        int top = (Device.screenSize[1] - 208) >> 1;
                        canvas.setColor(16755968);
                        if (GameState.summaryLoaded) {
                            canvas.setColor(0);
                            if (GameState.slotUsed[i] == 1) {
                                if (charAnims != null && charAnims[i] != null) {
                                    charAnims[i].x = (short) (left + 44 - 10);
                                    charAnims[i].y = (short) (top + 60 + i * 104);
                                    // The slot whose number equals saveSlots[slotIndex] plays
                                    // action 0 and the others play action 4, so the highlighted
                                    // character follows the selection.
                                    if (i == saveSlots[slotIndex] - 1) {
                                        charAnims[i].setAction(0);
                                    } else {
                                        charAnims[i].setAction(4);
                                    }
                                    charAnims[i].paint(canvas);
                                    charAnims[i].nextFrame(true);
                                }
                                top += 40;
                                TextUtil.drawOutlined(canvas, GameState.slotName[i], left + 44 + 11,
                                        top + 10 - 20 + i * 104, 3532779, 146244, 20);
                                top += 20;
                                String heroName = "";
                                // Hero value 1 or 2 picks the name shown; any other value leaves
                                // it blank.
                                if (GameState.slotHero[i] == 1) {
                                    heroName = "玄信";
                                } else if (GameState.slotHero[i] == 2) {
                                    heroName = "梦雨";
                                }
                                TextUtil.drawOutlined(canvas, heroName, left + 44 + 44,
                                        top + 5 - 60 + i * 104, 16776937, 257041742, 24);
                                TextUtil.drawOutlined(canvas,
                                        new StringBuffer().append("").append(GameState.slotLevel[i]).append("级").toString(),
                                        left + 44 + 44 + 55, top + 5 - 60 + i * 104, 16776937, 257041742, 24);
                                top += 20;
                                // The date and time x positions are running sums from left + 44;
                                // the month, for example, is right-aligned at left + 44 + 24 + 6 +
                                // 2 + 12 = left + 88.
                                TextUtil.drawNumber(canvas, GameState.slotYear[i],
                                        left + 44, top + i * 104 - 5, digitsImage,
                                        6, 7, 20);
                                canvas.drawRegion(digitsImage, 60, 0, 6, 7, 0,
                                        left + 44 + 24 + 1, top + i * 104 - 5, 20);
                                canvas.drawRegion(digitsImage, 60, 0, 6, 7, 0,
                                        left + 44 + 24 + 6 + 2 + 12 + 3 + 1,
                                        top + i * 104 - 5, 17);
                                TextUtil.drawNumber(canvas, GameState.slotMonth[i],
                                        left + 44 + 24 + 6 + 2 + 12,
                                        top + i * 104 - 5, digitsImage, 6,
                                        7, 24);
                                TextUtil.drawNumber(canvas, GameState.slotDay[i],
                                        left + 44 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12, top + i * 104 - 5,
                                        digitsImage, 6, 7, 24);
                                //不足两位补0
                                if (GameState.slotMonth[i] < 10) {
                                    canvas.drawRegion(digitsImage, 0, 0, 6, 7, 0,
                                            left + 44 + 24 + 6 + 2, top + i * 104 - 5, 20);
                                }
                                if (GameState.slotDay[i] < 10) {
                                    canvas.drawRegion(digitsImage, 0, 0, 6, 7, 0,
                                            left + 44 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1, top + i * 104 - 5, 20);
                                }
                                TextUtil.drawNumber(canvas, GameState.slotHour[i],
                                        left + 44 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12,
                                        top + i * 104 - 5, digitsImage, 6, 7, 24);
                                if (GameState.slotHour[i] < 10) {
                                    canvas.drawRegion(digitsImage, 0, 0, 6, 7, 0,
                                            left + 44 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10,
                                            top + i * 104 - 5, 20);
                                }
                                canvas.drawRegion(digitsImage, 78, 0, 6, 7, 0,
                                        left + 44 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12,
                                        top + i * 104 - 5, 20);
                                TextUtil.drawNumber(canvas, GameState.slotMinute[i],
                                        left + 44 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12 + 6 + 12,
                                        top + i * 104 - 5, digitsImage, 6, 7, 24);
                                if (GameState.slotMinute[i] < 10) {
                                    canvas.drawRegion(digitsImage, 0, 0, 6, 7, 0,
                                            left + 44 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12 + 6,
                                            top + i * 104 - 5, 20);
                                }
                            } else {
                                // A slot the summary marks as unused shows "进度n: 空" centred in its
                                // row.
                                canvas.setColor(16777215);
                                String nc = new StringBuffer().append("进度").append(i + 1).append(": 空").toString();
                                int x = Device.screenSize[0] / 2;
                                int y = top + 52 + i * 104 - TextUtil.lineHeight / 2;
                                canvas.drawString(nc, x, y, 17);
                            }
                        } else {
                            // Without a loaded summary every slot row shows as empty.
                            canvas.setColor(16777215);
                            String nc = new StringBuffer().append("进度").append(i + 1).append(": 空").toString();
                            int x = Device.screenSize[0] / 2;
                            int y = top + 52 + i * 104 - TextUtil.lineHeight / 2;
                            canvas.drawString(nc, x, y, 17);
                        }
                    }
                    // The arrow marks the row of the save at slotIndex, with the entries' 104 pixel
                    // spacing.
                    int arrowTop = (Device.screenSize[1] - 208) >> 1;
                    if (arrowImage != null) {
                        canvas.drawRegion(arrowImage, 0, 0, 15, 15, 0,
                                left + 10 + shake, arrowTop + 52 + (saveSlots[slotIndex] - 1) * 104, 3);
                        return;
                    }
                } else {
                    // No save stores were found, so only "没有存档" is shown.
                    canvas.setColor(16777215);
                    String nc = "没有存档";
                    int x = Device.screenSize[0] / 2;
                    int y = Device.screenSize[1] / 2 - TextUtil.lineHeight / 2;
                    canvas.drawString(nc, x, y, 17);
                }
            }
        }
    }

    /**
     * Key handling is per state. FIRE acts as confirm alongside the left soft key, and UP, LEFT,
     * RIGHT and DOWN move. Nothing is handled while busy is set, which stays true once a save
     * starts loading.
     */
    protected final void keyPressed(int code) {
        if (busy)
            return;
        if (state == 6) {
            if (code == Canvas.FIRE) {
                state = 1;//到主界面
            }
        } else if (state == 1) {
            if (code == Canvas.FIRE || code == KeyCodes.SOFT_LEFT) {
                // The chosen command is matched by its label text.
                String x = menuItems[menuIndex];
                if (x.equals("开始游戏")) {
                    GameState.startMode = 1;
                    // LicenseCheck.check gates both starting and continuing; when it fails,
                    // Game.mode is set to 6 and the menu stays as it is.
                    if (LicenseCheck.check()) {
                        Main.self.newGame();
                        busy = false;
                        releaseImages();
                        return;
                    }
                    Game.mode = 6;
                    return;
                }
                if (x.equals("继续游戏")) {
                    if (LicenseCheck.check()) {
                        state = 5;
                        // If the summary store exists, the summary is loaded and summaryLoaded
                        // set; an earlier true value is never cleared here.
                        String[] ss = RecordStore.listRecordStores();
                        for (int i = 0; ss != null && i < ss.length; i++) {
                            if (ss[i].equals(GameState.summaryStore)) {
                                GameState.summaryLoaded = true;
                                GameState.loadSummary();
                            }
                        }
                        if (GameState.summaryLoaded) {
                            // One animation is loaded per summary slot from /av/chr<hero>.av; a
                            // slot with hero 2 loads "/av/chr2.av".
                            charAnims = new AnimPlayer[GameState.slotHero.length];
                            for (int i = 0; i < charAnims.length; i++) {
                                charAnims[i] = new AnimPlayer();
                                charAnims[i].load(new StringBuffer().append("/av/chr").append(GameState.slotHero[i]).append(".av").toString());
                            }
                        }
                        return;
                    } else {
                        Game.mode = 6;
                        return;
                    }

                } else if (x.equals("游戏设置")) {
                    state = 3;
                    // The settings animation is created once, starting on action 1 when the volume
                    // is above zero and action 0 otherwise, and dropped if its resource is
                    // missing.
                    if (settingsAnim == null) {
                        settingsAnim = new AnimPlayer();
                        settingsAnim.load("/pic/D41.av");
                        if (GameState.musicVolume > 0)
                            settingsAnim.setAction(1);
                        else
                            settingsAnim.setAction(0);
                    }
                    InputStream stream = Main.self.getClass().
                            getResourceAsStream("/pic/D41.av");
                    if (stream == null)
                        settingsAnim = null;
                    else
                        closeProbe(stream);
                    return;
                } else if (x.equals("欣赏序章")) {
                    // The scene is created on demand because its choicePanel plays the prologue;
                    // choiceVisible keeps state 9 drawing until it is cleared.
                    if (Game.instance.scene == null) {
                        Game.instance.scene = new GameScene();
                    }
                    Game.instance.scene.choicePanel.loadStory(0, 0, 20, Device.screenSize[1] - 40, 1);
                    Game.instance.scene.choiceVisible = true;
                    state = 9;
                    return;
                } else if (x.equals("游戏帮助")) {
                    state = 2;
                    return;
                } else if (x.equals("关于我们")) {
                    state = 4;
                    return;
                } else if (x.equals("退出游戏")) {
                    try {
                        Main.self.destroyApp(true);
                    } catch (MIDletStateChangeException mIDletStateChangeException) {
                        mIDletStateChangeException.printStackTrace();
                    }
                    return;
                } else if (x.equals(AppConfig.linkLabel)) {
                    // Opening the link stops the game thread, drops the scene, asks the platform
                    // to open AppConfig.linkUrl, then exits the MIDlet.
                    Main.self.stopThread();
                    Game.instance.scene = null;
                    try {
                        Main.self.platformRequest(AppConfig.linkUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Main.self.destroyApp(true);
                    } catch (MIDletStateChangeException mIDletStateChangeException) {
                        mIDletStateChangeException.printStackTrace();
                    }
                } else if (!x.equals("QQ联网社区") && !x.equals("积分榜单")
                        && activeMenu[menuIndex].equals("精品游戏推荐")) {
                    if (promoItems == null) {
                        promoItems = null;
                        for (int i = 0; i < 5; ++i) {
                            // Reads the app properties Tj1Url to Tj5Url; absent ones are skipped.
                            String url = Main.self.getAppProperty(
                                    new StringBuffer().append("Tj")
                                            .append(i + 1).append("Url").toString());
                            if (url != null) {
                                byte ampCount = 0;
                                int pos = 0;
                                //定位第三个&
                                for (pos = 0; i < url.length(); ++pos) {
                                    if (url.substring(pos,
                                            pos + 1).equals("&") && ++ampCount == 3) {
                                        break;
                                    }
                                }
                                // The two characters just before the third '&' pick which download
                                // label is shown.
                                if (url.substring(pos - 2,
                                        pos).equals("43")) {
                                    promoItems = TextUtil.appendString(promoItems,
                                            "下载{灵兽之王}");
                                } else if (url.substring(pos - 2, pos)
                                        .equals("48")) {
                                    promoItems = TextUtil.appendString(promoItems,
                                            "下载{轩辕苍穹录}");
                                } else if (url.substring(pos - 2, pos)
                                        .equals("05")) {
                                    promoItems = TextUtil.appendString(promoItems,
                                            "下载{剑破苍穹}");
                                } else if (url.substring(pos - 2, pos)
                                        .equals("03")) {
                                    promoItems = TextUtil.appendString(promoItems,
                                            "下载{神马江湖}");
                                } else if (url.substring(pos - 2, pos)
                                        .equals("31")) {
                                    promoItems = TextUtil.appendString(promoItems,
                                            "下载{宠物天下2}");
                                }
                                promoUrls = TextUtil.appendString(promoUrls, url);
                            }
                        }
                    }
                    state = 7;
                    return;
                }
            } else {
                switch (code) {
                    case Canvas.LEFT:
                        // Left and right wrap around the menu in both directions.
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            // With seven entries, LEFT at index 0 goes to 6 and RIGHT at 6 returns
                            // to 0.
                            menuIndex = (byte) (activeMenu.length - 1);
                        }
                        return;

                    case Canvas.RIGHT:
                        if (menuIndex < activeMenu.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        return;
                }
            }
        } else if (state == 9) {
            // Fire speeds the prologue up, the right soft key skips it.
            if (code == Canvas.FIRE) {
                Game.instance.scene.scale++;
            } else if (code == KeyCodes.SOFT_RIGHT) {
                Game.instance.scene.choiceVisible = false;
                state = 1;
            }
        } else if (state == 2) {
            // Both the right soft key and FIRE close help; the scroll offset is kept for the next
            // visit.
            if (code == KeyCodes.SOFT_RIGHT || code == Canvas.FIRE) {
                state = 1;
                return;
            }
            if (code == Canvas.UP) {
                // UP scrolls back only while the text is above its start, so helpScroll never
                // becomes positive.
                if (helpScroll < 0) {
                    helpScroll += TextUtil.lineHeight;
                    return;
                }
            } else if (code == Canvas.DOWN && TextUtil.lineHeight + 5 +
                    TextUtil.lineHeight * helpLines.length + helpScroll > Game.instance.getHeight() - 3) {
                helpScroll -= TextUtil.lineHeight;
                return;
            }
        } else if (state == 4) {
            if (code == KeyCodes.SOFT_RIGHT || code == Canvas.FIRE) {
                state = 1;
                return;
            }
        } else if (state == 3) {
            // These keys leave settings but do not return, so the LEFT and RIGHT handling below
            // still runs for the same code.
            if (code == KeyCodes.SOFT_RIGHT || code == KeyCodes.SOFT_LEFT || code == Canvas.FIRE) {
                state = 1;
            }
            if (code == Canvas.RIGHT) {
                if (!Device.musicOn) {
                    Device.musicOn = true;
                }
                // RIGHT raises the volume by 30 and wraps from above 90 to 0, while the label
                // index wraps separately at the end of musicLabels; both wrap on the same press
                // only if there are four labels.
                GameState.musicLevel++;
                GameState.musicVolume += 30;
                if (GameState.musicLevel > GameState.musicLabels.length - 1) {
                    GameState.musicLevel = 0;
                }
                if (GameState.musicVolume > 90) {
                    GameState.musicVolume = 0;
                }
                // A running player only gets the new volume; otherwise menu music is started at
                // it.
                if (Main.music != null) {
                    Main.music.setVolume(GameState.musicVolume);
                } else {
                    Main.self.playMusic(Config.menuMusic, -1, GameState.musicVolume);
                }
                Log.print(new StringBuffer().append("游戏音乐大小为 ").append(GameState.musicVolume).toString());
                Log.print(new StringBuffer().append("游戏音乐显示为 ").append(GameState.musicLevel).toString());
            }
            if (code == Canvas.LEFT) {
                if (!Device.musicOn) {
                    Device.musicOn = true;
                }
                // LEFT mirrors RIGHT: the volume wraps from below 0 to 90 and the label index from
                // below 0 to the last label.
                GameState.musicLevel--;
                GameState.musicVolume -= 30;
                if (GameState.musicLevel < 0) {
                    GameState.musicLevel = GameState.musicLabels.length - 1;
                }
                if (GameState.musicVolume < 0) {
                    GameState.musicVolume = 90;
                }
                if (Main.music != null) {
                    Main.music.setVolume(GameState.musicVolume);
                } else {
                    Main.self.playMusic(Config.menuMusic, -1, GameState.musicVolume);
                }
                Log.print(new StringBuffer().append("游戏音乐大小为 ").append(GameState.musicVolume).toString());
                Log.print(new StringBuffer().append("游戏音乐显示为 ").append(GameState.musicLevel).toString());
                return;
            }
        } else if (state == 5) {
            if (code == Canvas.FIRE || code == KeyCodes.SOFT_LEFT) {
                // Entering a save stops music and sets busy, which blocks all later key input
                // here. It switches Game.mode to 4, creates the scene if needed and enters the map
                // named by slotNames[slotIndex].
                if (hasSaves) {
                    Main.self.stopMusic();
                    busy = true;
                    Game.mode = 4;
                    if (Game.instance.scene == null) {
                        Runtime.getRuntime().freeMemory();
                        Game.instance.scene = new GameScene();
                        Runtime.getRuntime().freeMemory();
                    }
                    Game.instance.scene.enterMapByName(slotNames[slotIndex]);
                    if (!Device.model.equals("N73") &&
                            !Device.model.equals("N7610") && !Device.model.equals("N5800") &&
                            !Device.model.equals("E62") && !Device.model.equals("W958C")) {
                        releaseImages();
                    }
                }
                return;
            }
            if (code == KeyCodes.SOFT_RIGHT) {
                state = 1;
                return;
            }
            // UP and DOWN stay within the list of existing saves; there is no wrap.
            if (code == Canvas.UP) {
                if (slotIndex > 0) {
                    slotIndex--;
                    return;
                }
            } else if (code == Canvas.DOWN && slotNames != null &&
                    slotIndex < slotNames.length - 1) {
                slotIndex++;
                return;
            }
        } else if (state == 7) {
            // Leaving the list resets its scroll and selection.
            if (code == KeyCodes.SOFT_RIGHT) {
                promoScroll = 0;
                promoIndex = 0;
                state = 1;
                return;
            }
            // Confirming opens the selected URL through the platform and then exits the MIDlet.
            if (code == KeyCodes.SOFT_LEFT || code == Canvas.FIRE) {
                Main.self.stopThread();
                Game.instance.scene = null;
                try {
                    Main.self.platformRequest(promoUrls[promoIndex]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Main.self.destroyApp(true);
                } catch (MIDletStateChangeException mIDletStateChangeException) {
                    mIDletStateChangeException.printStackTrace();
                }
                return;
            }
            if (code == Canvas.UP) {
                // Moving up from the top visible row scrolls the list up with the selection.
                if (promoScroll == promoIndex && promoScroll > 0) {
                    promoScroll--;
                }
                if (promoIndex > 0) {
                    promoIndex--;
                    return;
                }
            } else if (code == Canvas.DOWN) {
                if (promoIndex < promoItems.length - 1) {
                    promoIndex++;
                }
                // The list scrolls once the selection moves one past the last visible row: with 11
                // rows and promoScroll 0, reaching promoIndex 11 makes promoScroll 1.
                if (promoScroll + visibleRows == promoIndex) {
                    promoScroll++;
                    return;
                }
            }
        } else if (state == 8) {
            // In the confirmation box the right soft key cancels, and the left opens
            // AppConfig.linkUrl and exits.
            if (code == KeyCodes.SOFT_RIGHT) {
                state = 1;
            } else if (code == KeyCodes.SOFT_LEFT) {
                Main.self.stopThread();
                Game.instance.scene = null;
                try {
                    Main.self.platformRequest(AppConfig.linkUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Main.self.destroyApp(true);
                } catch (MIDletStateChangeException mIDletStateChangeException) {
                    mIDletStateChangeException.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Taps on the 30x30 corner squares of the centred 176x208 panel act as the soft keys in the
     * panel states. SoftKeys buttons handle the confirmation box in state 8.
     */
    public final void pointerPressed(int x, int y) {
        // The panel is centred; on a 240x320 screen it starts at (32, 56), so the soft-key squares
        // are at (32, 234) and (178, 234).
        int left = (Device.screenSize[0] - 176) >> 1;
        int top = (Device.screenSize[1] - 208) >> 1;

        if (state == 2 || state == 4 || state == 3 || state == 5 || state == 7) {
            //E2、V8左右软键位置对调
            if (Device.model.equals("E2") || Device.model.equals("V8")) {
                if (KeyInputHandler.isPointInRect(x, y,
                        left, top + 208 - 30, 30, 30)) {
                    keyPressed(KeyCodes.SOFT_RIGHT);
                } else if (KeyInputHandler.isPointInRect(x, y,
                        left + 176 - 30, top + 208 - 30, 30, 30)) {
                    keyPressed(KeyCodes.SOFT_LEFT);
                }
            } else if (KeyInputHandler.isPointInRect(x, y,
                    left, top + 208 - 30, 30, 30)) {
                keyPressed(KeyCodes.SOFT_LEFT);
            } else if (KeyInputHandler.isPointInRect(x, y,
                    left + 176 - 30, top + 208 - 30, 30, 30)) {
                keyPressed(KeyCodes.SOFT_RIGHT);
            }
        }

        // SoftKeys.hitTest runs after any panel tap. Kind 2 cancels and kind 1 opens the link, and
        // both act only in state 8.
        ScriptData hit;
        if ((hit = SoftKeys.hitTest(x, y)) != null) {
            if (hit.kind == 2) {
                if (state == 8) {
                    state = 1;
                }
            } else if (hit.kind == 1 && state == 8) {
                Main.self.stopThread();
                Game.instance.scene = null;
                try {
                    Main.self.platformRequest(AppConfig.linkUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Main.self.destroyApp(true);
                } catch (MIDletStateChangeException mIDletStateChangeException) {
                    mIDletStateChangeException.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the shared backdrop for the panel states: start animation or background image, the
     * logo, the current menu strip frame, then the shadowed panel.
     */
    private void drawMenuBackground(Graphics graphics) {
        if (startAnim != null)
            DrawUtil.drawAnim(graphics, startAnim, Device.screenSize[0] / 2, Device.screenSize[1] / 2, true, 1);
        else if (menuBack != null)
            graphics.drawImage(menuBack, Device.screenSize[0] >> 1, Device.screenSize[1] >> 1, 3);
        if (logoAnim != null) {
            DrawUtil.drawAnim(graphics, logoAnim, Device.screenSize[0], 0, true, 1);
        }
        short y;
        if (menuStrip == null) {
            if (Device.screenSize[1] < 320) {
                y = (short) (Device.screenSize[1] - 19);
            } else {
                y = (short) (Device.screenSize[1] - 39);
            }
            TextUtil.drawOutlined(graphics, activeMenu[menuIndex], Device.screenSize[0] / 2, y + TextUtil.lineHeight - 4, 61677, 517, 33);
        } else {
            if (Device.screenSize[1] > 320)
                y = (short) (Device.screenSize[1] - 30);
            else
                y = (short) (Device.screenSize[1] - 35);
            if (menuStrip != null)
                TextUtil.drawFrame(graphics, menuStrip, menuStrip.getWidth(), 20, menuIndex, Device.screenSize[0] / 2, y, 3, 0);
        }
        int i;
        int j;
        // Settings uses a small 103x33 box centred on screen; on a 240-wide screen i is 140 and
        // the box starts at x 69.
        if (state == 3) {
            i = Device.screenSize[0] - 100;
            j = Device.screenSize[1] - 30;
            DrawUtil.drawShadowBox(graphics, i / 2 - 1, j / 2 - 1, 103, 33);
        } else {
            i = Device.screenSize[0] - 176;
            j = Device.screenSize[1] - 208;
            DrawUtil.drawShadowBox(graphics, i / 2 - 1, j / 2 - 1, 179, 211);
            // The frame image's halves go in the panel's bottom corners, anchored LEFT|BOTTOM and
            // RIGHT|BOTTOM. The halves are swapped on the two models whose soft keys
            // pointerPressed also swaps.
            if (frameImage != null) {
                if (Device.model.equals("E2") || Device.model.equals("V8")) {
                    TextUtil.drawFrame(graphics, frameImage, frameImage.getWidth() / 2, frameImage.getHeight(), 1, i / 2 + 4, j / 2 + 208 - 4, 36, 0);
                    TextUtil.drawFrame(graphics, frameImage, frameImage.getWidth() / 2, frameImage.getHeight(), 0, i / 2 + 176 - 4, j / 2 + 208 - 4, 40, 0);
                    return;
                }

                TextUtil.drawFrame(graphics, frameImage, frameImage.getWidth() / 2, frameImage.getHeight(), 0, i / 2 + 4, j / 2 + 208 - 4, 36, 0);
                TextUtil.drawFrame(graphics, frameImage, frameImage.getWidth() / 2, frameImage.getHeight(), 1, i / 2 + 176 - 4, j / 2 + 208 - 4, 40, 0);
            }
        }
    }
}
