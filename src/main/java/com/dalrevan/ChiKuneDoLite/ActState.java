package com.dalrevan.ChiKuneDoLite;

/**
 * Per-actor script cursor and decoded parameters. startX and startY choose the act, and
 * scriptLength holds the absolute start offset within actData.
 */
final class ActState {
    int startX;
    int startY;
    int mode;
    short flags;
    short targetId;
    short speed;
    short timerA;
    short timerB;
    short paramI;
    short paramJ;
    short paramK;
    short paramL;
    short boundA;
    short boundB;
    byte offsetX;
    byte offsetY;
    byte actParam;
    byte attackType;
    byte holdFrames;
    byte holdCounter;
    int prevX;
    int prevY;
    short scriptLength;
    short scriptPos;
    ActState child;
}
