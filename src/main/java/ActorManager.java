/**
 * Who stands on the map: the party and the NPCs, drawn in order of their feet.
 */
public final class ActorManager {
    /**
     * Never null; it starts empty. add and remove build a new array each time instead of changing
     * the old one.
     */
    public Role[] actors = new Role[0];

    public void add(Role r) {
        Role[] grown = new Role[actors.length + 1];
        System.arraycopy(actors, 0, grown, 0, actors.length);
        grown[actors.length] = r;
        actors = grown;
    }

    /**
     * Removes only the first entry that is the same object. An absent r changes nothing.
     */
    public void remove(Role r) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == r) {
                Role[] shrunk = new Role[actors.length - 1];
                System.arraycopy(actors, 0, shrunk, 0, i);
                System.arraycopy(actors, i + 1, shrunk, i, actors.length - i - 1);
                actors = shrunk;
                return;
            }
        }
    }

    /** Lets go of the selection. */
    public void clear() {
        for (int i = 0; i < actors.length; i++) actors[i].selected = false;
    }

    /** Sorts by the feet so that the lower one is drawn over. */
    public void reset() {
        // Insertion sort on posY, smallest first. The strict > keeps roles with equal posY in
        // their relative order between calls.
        for (int i = 1; i < actors.length; i++) {
            Role r = actors[i];
            int j = i - 1;
            while (j >= 0 && actors[j].posY > r.posY) {
                actors[j + 1] = actors[j];
                j--;
            }
            actors[j + 1] = r;
        }
    }
}
