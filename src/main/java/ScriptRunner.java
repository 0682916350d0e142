/**
 * The scene's script runner: runs an event's rows one by one. A row that opens a screen waits;
 * the screen calls handle(code) when it closes (0 text, dialog and settlement, 3 tasks, 5 story),
 * and the next row runs. While nothing runs, handle(i) starts the map's event i under the leader.
 *
 * Rows: 换场景,map,entry | 对话,speaker,line|line | 选择,item|item | 剧情,story,mode |
 * 提示,line|line | 奖励,kind,id,count | 任务,id|id | 付费 | 阶段,phase | 商店,screen,cat[,learner] |
 * 战斗,enemy|enemy,level|level,story (story 1: no defeat penalty)
 */
public final class ScriptRunner {
    public boolean active;
    public boolean hasTarget;
    public int targetIndex = -1;
    /** Set while a story battle runs: losing it gives no SMS offer. */
    public boolean questMode;
    public String[][] script;
    public int index = -1;
    private ScriptEvent event;

    /**
     * index starts at -1 because next() increments it before reading, so row 0 runs first.
     */
    public void handle(ScriptEvent ev) {
        event = ev;
        script = ev.script;
        index = -1;
        active = true;
        next();
    }

    public void handle(int code) {
        // While a script runs, any code moves on to the next row; only when idle must the code
        // equal targetIndex to start an event.
        if (active) {
            next();
        } else if (hasTarget && code == targetIndex) {
            ScriptEvent ev = Game.instance.scene.eventManager.events[code];
            // A one-time event is marked done before it runs, so it counts as used even when its
            // script leaves the map.
            if (!ev.repeat) ev.done = true;
            handle(ev);
        }
    }

    public void setMode(int mode) {
        questMode = mode == 1;
    }

    private void next() {
        GameScene scene = Game.instance.scene;
        // Rows run in order until one opens a screen and returns; 阶段 and unknown commands fall
        // through to the next row. Running past the last row stops the runner.
        while (script != null && ++index < script.length) {
            String[] row = script[index];
            String cmd = row[0];
            if (cmd.equals("换场景")) {
                // Stopped before the map changes, so the rows after a map change never run and the
                // runner is idle on the new map.
                stop();
                scene.enterMap(TextUtil.parseInt(row[1]), TextUtil.parseInt(row[2]));
                return;
            } else if (cmd.equals("阶段")) {
                GameState.phase = TextUtil.parseInt(row[1]);
            } else if (cmd.equals("对话")) {
                DialogBox d = new DialogBox();
                d.speaker = row[1];
                d.lines = TextUtil.split(row[2], "|");
                scene.dialog = d;
                scene.mode = 2;
                return;
            } else if (cmd.equals("选择")) {
                DialogBox d = new DialogBox();
                d.type = DialogBox.TYPE_LIST;
                d.items = TextUtil.split(row[1], "|");
                scene.dialog = d;
                scene.mode = 2;
                return;
            } else if (cmd.equals("剧情")) {
                scene.choicePanel.loadStory(TextUtil.parseInt(row[1]), 0, 20, Device.screenSize[1] - 40, TextUtil.parseInt(row[2]));
                scene.choiceVisible = true;
                return;
            } else if (cmd.equals("提示")) {
                scene.messages = TextUtil.split(row[1], "|");
                scene.scrollOffset = 0;
                scene.mode = 3;
                return;
            } else if (cmd.equals("奖励")) {
                // The count defaults to 1 when the row has no fourth field: "奖励,1,5" gives {1, 5,
                // 1}.
                scene.rewardData = new int[]{TextUtil.parseInt(row[1]), TextUtil.parseInt(row[2]), row.length > 3 ? TextUtil.parseInt(row[3]) : 1};
                // Kind 4 takes its name from the fifth field, empty when the row has none.
                if (scene.rewardData[0] == 4) scene.petRewardName = row.length > 4 ? row[4] : "";
                scene.mode = 8;
                return;
            } else if (cmd.equals("任务")) {
                scene.taskIds = TextUtil.parseShorts(row[1], "|");
                scene.taskList = new TaskList();
                for (int i = 0; i < scene.taskIds.length; i++) {
                    Quest q = GameState.findQuest(scene.taskIds[i], -1);
                    scene.taskList.addEntry(q.id, q.type, q.name, TextUtil.contains(GameState.completedQuests, q.id));
                }
                scene.panelType = 0;
                scene.mode = 9;
                return;
            } else if (cmd.equals("付费")) {
                scene.mode = 10;
                return;
            } else if (cmd.equals("战斗")) {
                // The third field is 1 for a story battle.
                scene.startBattle(TextUtil.parseShorts(row[1], "|"), TextUtil.parseShorts(row[2], "|"), TextUtil.parseInt(row[3]) == 1);
                return;
            } else if (cmd.equals("商店")) {
                // A shop ends the script: rows after it never run.
                stop();
                // Screen 14 is the item shop, titled by the scene title when it has one; any other
                // number opens that menu screen with the category in the third field.
                if (TextUtil.parseInt(row[1]) == 14) {
                    scene.showShop(scene.title == null ? "买道具" : scene.title, TextUtil.parseInt(row[2]), 1);
                } else {
                    // A skill shop teaches the kind of learner its fourth field names (4 pets),
                    // else the hero's own.
                    PetMenuScreen.listMode = row.length > 3 ? TextUtil.parseInt(row[3]) : GameState.party[0].roleId;
                    scene.openMenuScreen(TextUtil.parseInt(row[1]), TextUtil.parseInt(row[2]));
                }
                return;
            }
        }
        stop();
    }

    private void stop() {
        active = false;
        script = null;
        index = -1;
        // Everything is cleared so that handle(code) afterwards treats the runner as idle.
        event = null;
    }
}
