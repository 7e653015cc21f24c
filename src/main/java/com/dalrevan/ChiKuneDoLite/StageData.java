package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;

/**
 * A loaded .chr sprite: its tiles (x, y, w, h each), per frame the parts (tile id, dx, dy) and its
 * image. A tinted variant records its red, green and blue tint in startX, startY, spawnWidth and
 * its palette in spawnHeight.
 */
final class StageData {
    int tileCount;
    short[] tiles;
    int layerCount;
    short[][] layer0;
    short[][] layer1;
    short[][] layer2;
    short[] ids;
    short[] flags;
    BitmapWrapper sprites;
    int mapWidth;
    int mapHeight;
    int startX;
    int startY;
    int spawnWidth;
    int spawnHeight;
}
