package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;

/**
 * The tinted copies of one image and the tint and flags each was made with. ImageRenderer keeps at
 * most two, in the first two slots.
 */
final class ImageVariants {
    byte count;
    BitmapWrapper[] images = new BitmapWrapper[3];
    int[] redTints = new int[3];
    int[] greenTints = new int[3];
    int[] blueTints = new int[3];
    int[] flags = new int[3];
}
