package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;

/**
 * The tinted copies of one image and the tint each was made with. ImageRenderer keeps at most two
 * but writes slot count before capping it, so the arrays hold three.
 */
final class ImageVariants {
    byte count;
    BitmapWrapper[] images = new BitmapWrapper[3];
    int[] redTints = new int[3];
    int[] greenTints = new int[3];
    int[] blueTints = new int[3];
    int[] flags = new int[3];
}
