package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;

/**
 * A loaded .chr sprite: its tiles (x, y, w, h each), per frame the parts (tile id, dx, dy) and its
 * image. A tinted variant records its red, green and blue tint in redTint, greenTint, blueTint
 * and its palette in paletteIndex.
 */
final class StageData {
    int tileCount;
    short[] tiles;
    int frameCount;
    short[][] partIds;
    short[][] partDx;
    short[][] partDy;
    short[] ids;
    short[] flags;
    BitmapWrapper sprites;
    int imageWidth;
    int imageHeight;
    int redTint;
    int greenTint;
    int blueTint;
    int paletteIndex;
}
