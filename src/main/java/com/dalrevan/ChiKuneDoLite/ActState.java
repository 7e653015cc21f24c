package com.dalrevan.ChiKuneDoLite;

/**
 * Per-actor script cursor and decoded parameters. actGroup and subAct choose the act, and
 * scriptStart holds the absolute start offset within actData.
 */
final class ActState {
    int actGroup;
    int subAct;
    int mode;
    short flags;
    short graphicId;
    short frame;
    short srcX;
    short srcY;
    short width;
    short height;
    short drawOffsetX;
    short drawOffsetY;
    short relX;
    short relY;
    byte offsetX;
    byte offsetY;
    byte itemId;
    byte copyLife;
    byte holdFrames;
    byte holdCounter;
    int prevActGroup;
    int prevSubAct;
    short scriptStart;
    short scriptPos;
    ActState child;
}
