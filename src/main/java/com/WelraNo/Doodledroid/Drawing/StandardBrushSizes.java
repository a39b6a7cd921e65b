/*
 * A fixed set of named BrushSize presets, plus a lookup that returns the preset whose widthDips is
 * closest to a given width.
 */
package com.WelraNo.Doodledroid.Drawing;

public class StandardBrushSizes {

    public static final BrushSize XSmall = new BrushSize(59, 1);
    public static final BrushSize Small = new BrushSize(60, 3, 2/12f, 2/1.2f, 1/12f);
    public static final BrushSize Medium = new BrushSize(61, 6, 0/12f, 2/1.2f, 2/12f);
    public static final BrushSize Large = new BrushSize(62, 9, 8/12f, 1.6f/1.2f, 3/12f);
    public static final BrushSize XLarge = new BrushSize(63, 12, 8/12f, 1.2f/1.2f, 4/12f);
    public static final BrushSize XXLarge = new BrushSize(64, 24, 0/12f, 1.2f/1.2f, 8/12f);
    public static final BrushSize XXXLarge = new BrushSize(65, 36, 0/12f, 0 / 1.2f, 12/12f);

    public static BrushSize[] allSizes = new BrushSize[]{
            XSmall,
            Small,
            Medium,
            Large,
            XLarge,
            XXLarge,
            XXXLarge
    };

    public static final int MAX = 36;

    /**
     * Scans allSizes in order and takes a size only when it is strictly closer, so on a tie the
     * earlier entry wins. Small is returned only when no entry is within 10000 of width.
     */
    public static BrushSize byWidth(int width) {
        BrushSize close = Small;
        int diff = 10000;

        for(BrushSize size : allSizes) {
            int sizeDiff = Math.abs(size.widthDips - width);

            if(sizeDiff < diff) {
                diff = sizeDiff;
                close = size;
            }
        }

        return close;
    }
}
