/**
 * What a talk acts on when its last line has been read: the script row at index of its owner
 * is run (commit), then the target is let go (release).
 */
public final class DialogTarget {
    public int kind;
    public int index;
    public DialogTarget owner;

    public int getKind() {
        return kind;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void commit() {
        // Runs the row through the current scene's script runner, so Game.instance.scene must be
        // set.
        Game.instance.scene.hitTester.handle(index);
    }

    public void release() {
        // Clears whatever target the scene's dialog holds, not only this one.
        Game.instance.scene.dialog.target = null;
    }
}
