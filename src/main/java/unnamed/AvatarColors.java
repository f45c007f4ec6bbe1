package unnamed;

import android.graphics.Color;

/**
 * Colour of a letter avatar, picked from a fixed palette by the text, so the same text always
 * gets the same colour.
 */
public class AvatarColors {

    private static final int[] COLORS = {
            Color.parseColor("#e57373"), Color.parseColor("#f06292"), Color.parseColor("#ba68c8"),
            Color.parseColor("#7986cb"), Color.parseColor("#4fc3f7"), Color.parseColor("#4db6ac"),
            Color.parseColor("#81c784"), Color.parseColor("#ffb74d"), Color.parseColor("#a1887f"),
            Color.parseColor("#90a4ae")
    };

    public static int getColor(String text) {
        return COLORS[Math.abs(text.hashCode() % COLORS.length)];
    }
}
