package com.dalrevan.ChiKuneDoLite;

// Sprite template data: header values, frame data and animation parameters.
final class SpriteTemplate {

    // play time: seconds, minutes, hours and a frame tick
    byte[] playTime       = new byte[4];
    short savedHealth;    // the player's health for the tally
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
    int playerScore; // the player's score
    int level;
    int state;

    // Per-frame data (99 x 3)
    byte[][] pixelData   = new byte[99][3];
    byte[] paletteBytes   = new byte[32];

    // Per-fighter values kept between rounds (scores, wins, bonus)
    int[] savedScores    = new int[2];
    byte[] savedWins      = new byte[2];
    byte[] extra       = new byte[2];
    short[] savedBonus    = new short[2];

    // Action state
    ActState spriteParts = new ActState();

    // the two fighters
    ActorState playerFighter;
    ActorState opponentFighter;

    /**
     * The entries are read as 0 or 1 by index, with indices 2 and 3 giving 1.
     */
    public static final int[] flagTable = {0, 0, 1, 1, 0, 0};

}
