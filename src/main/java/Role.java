import javax.microedition.lcdui.Graphics;

/**
 * Someone standing on the map: an NPC, or (as Character) a member of the party. roleId picks
 * an NPC's script block in /bin/s<chapter>c.bin.
 */
public class Role {
    public int roleId;
    public String name;
    /** 1 for a party member. */
    public int type;
    public boolean selected;
    public boolean visible = true;
    /** Position on the map, in pixels, of the feet. */
    public short posX;
    public short posY;
    /** 0 down, 1 left, 2 right, 3 up. */
    public byte direction;
    public AnimPlayer sprite;

    public void setPosition(short x, short y) {
        posX = x;
        posY = y;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
        if (sprite != null) {
            // The direction codes double as the sprite's action numbers, so the sprite turns with
            // the role.
            sprite.setAction(direction);
        }
    }

    /** Draws the sprite with the map scrolled by (viewX, viewY). */
    public void paint(Graphics g, int viewX, int viewY) {
        // A hidden role or one without a sprite draws nothing.
        if (visible && sprite != null) {
            // Screen position is map position minus the view: feet at (200, 150) with the view at
            // (120, 100) draw at (80, 50).
            sprite.x = (short) (posX - viewX);
            sprite.y = (short) (posY - viewY);
            sprite.paint(g);
        }
    }
}
