/**
 * A soft-key button that a touch hit: kind 1 the confirm key, 2 the back key.
 */
public final class ScriptData {
    public byte kind;

    public ScriptData(int kind) {
        // Stored as a byte; SoftKeys only ever passes 1 or 2.
        this.kind = (byte) kind;
    }
}
