package com.dalrevan.ChiKuneDoLite;

// Sprite template data: header values, frame data and animation parameters.
final class SpriteTemplate {

    // 4-byte header
    byte[] header       = new byte[4];
    short spriteWidth;    // sprite pixel width
    short spriteHeight;    // sprite pixel height
    short frameCount;   // frame count
    byte pixelFormat; // pixel mode
    short originX;   // anchor X
    short originY;  // anchor Y
    short tileCount;  // tile count
    byte flagA;
    byte flagB;
    byte flagC;
    byte flagD;
    byte flagE;
    byte flagF;
    int duration;      // animation duration
    int delay; // animation delay
    int level;
    int state;

    // Per-frame data (99 x 3)
    byte[][] pixelData   = new byte[99][3];
    byte[] paletteBytes   = new byte[32];

    // Per-sub-image bounds/size
    int[] counters    = new int[2];
    byte[] mode      = new byte[2];
    byte[] extra       = new byte[2];
    short[] offsets    = new short[2];

    // Action state
    ActState spriteParts = new ActState();

    // frameA/frameB built for action states
    ActorState frameA;
    ActorState frameB;

    /**
     * The entries are read as 0 or 1 by index, with indices 2 and 3 giving 1.
     */
    public static final int[] flagTable = {0, 0, 1, 1, 0, 0};

}
