import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images. Images loaded with mode 2, or preloaded, stay in a cache until the
 * cache is cleared with setMode(1).
 */
public final class ImageLoader {
    /**
     * Keyed by resource path. Holds only images loaded with mode 2.
     */
    private static Hashtable cache = new Hashtable();

    /** The image, or null when the resource is missing or unreadable. */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Mode 2 keeps the image in the cache and returns the cached copy later. */
    public static Image loadWithMode(String path, int mode) {
        if (mode != 2) {
            return load(path);
        }
        Image image = (Image) cache.get(path);
        if (image == null) {
            image = load(path);
            // Failed loads are not cached, so each later call tries again.
            if (image != null) {
                cache.put(path, image);
            }
        }
        return image;
    }

    public static void preload(String path) {
        loadWithMode(path, 2);
    }

    /** Mode 1 drops the cached images. */
    public static void setMode(int mode) {
        // Other modes leave the cache as it is.
        if (mode == 1) {
            cache.clear();
        }
    }
}
