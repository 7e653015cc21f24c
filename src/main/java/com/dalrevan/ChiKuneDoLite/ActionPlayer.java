/*
 * Runs per-actor animation scripts from the act table: runAction steps one ActState by a frame,
 * decoding opcodes until one ends the frame, and writes boxes, movement and a flag bit into an
 * ActorState target. The script bytes live in the static actData, so loadActData must run before
 * any script is stepped, and a new load swaps the data for every player at once. runActionWithBox
 * wraps runAction with the static sharedState as target and copies a sprite's hit box in before
 * the step and back out after it. Child scripts started by opcode 15 are stepped with no target,
 * ahead of their parent's own opcodes.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.Engine;

final class ActionPlayer {
    /**
     * Every script offset is read from this array, and runAction does no bounds checks of its own;
     * a read past its end throws and is caught there.
     */
    static byte[] actData;
    /**
     * One instance is used by every runActionWithBox call, so the box and flags one actor leaves
     * here are overwritten by the next call and must be read straight after it.
     */
    static ActorState sharedState = new ActorState();   //全局SharedState
    Engine assetLoader;
    int ready = 1;

    /**
     * Loads the whole act table through the engine into the static actData, replacing the one
     * every player reads.
     */
    final void loadActData(Engine gameEngine)    //Script
    {
        this.assetLoader = gameEngine;
        actData = null;
        actData = this.assetLoader.loadAsset("/act.bin");
        this.ready = 1;
    }

    /**
     * Clears all script progress and the child script, including actGroup. Callers that want to keep
     * the act selection must save actGroup and subAct first.
     */
    static void resetAction(ActState scriptState) {
        // itemId and copyLife are not cleared, so they keep the values set during the previous
        // act.
        scriptState.actGroup = 0;
        scriptState.subAct = 0;
        scriptState.mode = 0;
        scriptState.flags = 0;
        scriptState.graphicId = 0;
        scriptState.frame = 0;
        scriptState.width = 0;
        scriptState.height = 0;
        scriptState.drawOffsetX = 0;
        scriptState.drawOffsetY = 0;
        scriptState.relX = 0;
        scriptState.relY = 0;
        scriptState.holdFrames = 0;
        scriptState.holdCounter = 0;
        scriptState.srcX = 0;
        scriptState.srcY = 0;
        scriptState.offsetX = 0;
        scriptState.offsetY = 0;
        scriptState.prevActGroup = 0;
        scriptState.prevSubAct = 0;
        scriptState.scriptStart = 0;
        scriptState.scriptPos = 0;
        scriptState.child = null;
    }

    /**
     * Its hit box is loaded into sharedState's box before the step, so when opcode 7 does not run
     * this frame the copy back leaves it unchanged. With no boxBuffer, the opcodes still write
     * into sharedState. Nothing is copied back while flag 4 is clear.
     */
    final boolean runActionWithBox(ActState scriptState, SpriteState boxBuffer) {
        boolean withBox = false;
        if (boxBuffer != null) {
            sharedState.boxLeft = boxBuffer.hitLeft;
            sharedState.boxTop = boxBuffer.hitTop;
            sharedState.boxRight = boxBuffer.hitRight;
            sharedState.boxBottom = boxBuffer.hitBottom;
            withBox = true;
        }
        boolean result = runAction(scriptState, sharedState);
        if (withBox && (scriptState.flags & 4) != 0) {
            boxBuffer.hitLeft = (short) sharedState.boxLeft;
            boxBuffer.hitTop = (short) sharedState.boxTop;
            boxBuffer.hitRight = (short) sharedState.boxRight;
            boxBuffer.hitBottom = (short) sharedState.boxBottom;
        }
        return result;
    }

    /**
     * Advances a script by one frame. It returns false when there is no script, when actGroup is 0
     * (meaning no act), or when the table entry is empty. Otherwise it returns true, even when
     * decoding fails.
     */
    final boolean runAction(ActState scriptState, ActorState targetState) {
        try {
            byte[] scriptData = actData;
            if (scriptState == null) {
                return false;
            }
            if (scriptState.actGroup == 0) {
                return false;
            }
            // A change of actGroup or subAct since the last call restarts the script: everything
            // is reset except the new selection, and target flag bit 67108864, which opcode 45
            // sets, is cleared.
            if (scriptState.actGroup != scriptState.prevActGroup || scriptState.subAct != scriptState.prevSubAct) {
                int keptActGroup = scriptState.actGroup;
                int keptSubAct = scriptState.subAct;
                ActionPlayer.resetAction(scriptState);
                if (targetState != null) {
                    targetState.flags &= -67108865;
                }
                scriptState.actGroup = keptActGroup;
                scriptState.subAct = keptSubAct;
            }
            // Recording the selection here makes the reset above fire once per change and not on
            // every call.
            scriptState.prevActGroup = scriptState.actGroup;
            scriptState.prevSubAct = scriptState.subAct;
            // The child is stepped with no target, so opcodes 7, 8, 9 and 45 in a child script
            // affect no actor; it is stepped even when this script is only counting down.
            if (scriptState.child != null) {
                runAction(scriptState.child, null);
            }
            // Resolves the script start once. The table begins with a count, then one offset per
            // actGroup, then one offset per subAct for each group. For example, count 3 and actGroup 1
            // gives 8 plus the offset read at byte 4.
            if (scriptState.scriptStart == 0) {
                short headerCount = Engine.readShort(scriptData, 0);
                short groupBase = (short) ((headerCount << 1) + 2 + Engine.readShort(scriptData, (scriptState.actGroup << 1) + 2));
                // The sub-act offset is read at groupBase plus twice subAct and is relative to
                // groupBase; for example groupBase 40 and subAct 2 read the short at 44, and a
                // value 30 there gives a start of 70. Starts are kept as short, so they must stay
                // below 32768.
                scriptState.scriptStart = (short) (groupBase + Engine.readShort(scriptData, (scriptState.subAct << 1) + groupBase));
                // An offset of zero marks an empty act. It ends the script before any opcode is
                // read, and the start is resolved again on the next call.
                if (scriptState.scriptStart == groupBase) {
                    scriptState.scriptStart = 0;
                    scriptState.scriptPos = 0;
                    return false;
                }
                scriptState.scriptPos = 0;
            }
            // A countdown set by opcode 5, or restored from holdFrames by the frame-ending
            // opcodes, makes calls return true without reading opcodes; a hold of 3 skips the next
            // three calls and the fourth resumes at scriptPos.
            if (scriptState.holdCounter > 0) {
                scriptState.holdCounter = (byte) (scriptState.holdCounter - 1);
                return true;
            }
            boolean run = true;
            // Most opcodes go on to the next one; 112, 113, 119, 127 and unknown codes end this frame.
            while (run)
            {
                // Each opcode reads its operands starting two bytes after the opcode byte, so the
                // byte right after it is never read, and each case must advance scriptPos by its
                // exact length or every later opcode is read from the wrong place.
                byte opcode = scriptData[scriptState.scriptStart + scriptState.scriptPos];
                // Inside this switch, continue goes back to the while loop to decode the next
                // opcode, while break only leaves the switch and reaches the line that stops the
                // loop.
                switch (opcode) {
                    case 3:
                        // The graphic id byte is signed while width and height are read unsigned;
                        // clearing flag 8 undoes the source-rectangle mode that opcode 32 sets.
                        scriptState.graphicId = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                        scriptState.width = (short) Engine.unsignedByte(scriptData[scriptState.scriptStart + scriptState.scriptPos + 3]);
                        scriptState.height = (short) Engine.unsignedByte(scriptData[scriptState.scriptStart + scriptState.scriptPos + 4]);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 5);
                        scriptState.flags = (short) (scriptState.flags & -9);
                        continue;
                    case 4:
                        scriptState.frame = (short) Engine.unsignedByte(scriptData[scriptState.scriptStart + scriptState.scriptPos + 2]);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 3);
                        continue;
                    case 5:
                        // The frame keeps decoding after this, so the countdown only starts on the
                        // next call.
                        scriptState.holdFrames = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                        scriptState.holdCounter = scriptState.holdFrames;
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 3);
                        continue;
                    case 6:
                        // Offsets are stored halved and doubled here, so a stored 12 gives 24;
                        // opcodes 7, 8, 9 and 15 double their values the same way.
                        scriptState.drawOffsetX = (short) (Engine.readShort(scriptData, scriptState.scriptStart + scriptState.scriptPos + 2) << 1);
                        scriptState.drawOffsetY = (short) (Engine.readShort(scriptData, scriptState.scriptStart + scriptState.scriptPos + 4) << 1);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 6);
                        continue;
                    case 7:
                        if (targetState != null) {
                            targetState.boxLeft = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] * 2;
                            targetState.boxTop = scriptData[scriptState.scriptStart + scriptState.scriptPos + 3] * 2;
                            targetState.boxRight = scriptData[scriptState.scriptStart + scriptState.scriptPos + 4] * 2;
                            targetState.boxBottom = scriptData[scriptState.scriptStart + scriptState.scriptPos + 5] * 2;
                            // Box edges are signed bytes doubled, so each lies between -256 and
                            // 254. Flag 4 tells runActionWithBox to copy this box out, and it
                            // stays set until a reset or opcode 31 or 32 replaces the flags.
                            scriptState.flags = (short) (scriptState.flags | 4);
                            // A box that is all zero sets stateFlags bit 524288, and any other box
                            // clears it.
                            if (targetState.boxLeft == 0 && targetState.boxTop == 0 && targetState.boxRight == 0 && targetState.boxBottom == 0) {
                                targetState.stateFlags |= 524288;
                            } else {
                                targetState.stateFlags &= -524289;
                            }
                        }
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 6);
                        continue;
                    case 8:
                        if (targetState != null) {
                            // Written like opcode 7 but marked with flag 16; runActionWithBox
                            // never copies this box back to the sprite.
                            targetState.hitLeft = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] * 2;
                            targetState.hitTop = scriptData[scriptState.scriptStart + scriptState.scriptPos + 3] * 2;
                            targetState.hitRight = scriptData[scriptState.scriptStart + scriptState.scriptPos + 4] * 2;
                            targetState.hitBottom = scriptData[scriptState.scriptStart + scriptState.scriptPos + 5] * 2;
                            scriptState.flags = (short) (scriptState.flags | 16);
                        }
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 6);
                        continue;
                    case 9:
                        if (targetState != null) {
                            // The target moves by the doubled offset each time this opcode runs.
                            // The doubled value is stored in a byte, so script values must lie
                            // within -64 to 63 to keep their sign; 70 would become -116.
                            scriptState.offsetX = (byte) (scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] * 2);
                            scriptState.offsetY = (byte) (scriptData[scriptState.scriptStart + scriptState.scriptPos + 3] * 2);
                            targetState.posX += scriptState.offsetX;
                            targetState.posY += scriptState.offsetY;
                        }
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 4);
                        continue;
                    case 11:
                        // Ids from this opcode are shifted into the 1000 range and opcode 12's
                        // into the 2000 range, so they cannot collide with the signed byte ids of
                        // opcode 3.
                        scriptState.graphicId = (short) (scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] + 1000);
                        scriptState.width = (short) Engine.unsignedByte(scriptData[scriptState.scriptStart + scriptState.scriptPos + 3]);
                        scriptState.height = (short) Engine.unsignedByte(scriptData[scriptState.scriptStart + scriptState.scriptPos + 4]);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 5);
                        continue;
                    case 12:
                        scriptState.graphicId = (short) (scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] + 2000);
                        // Unlike opcode 11, width and height are read as signed bytes here, so a
                        // byte that opcode 11 reads as 200 becomes -56.
                        scriptState.width = scriptData[scriptState.scriptStart + scriptState.scriptPos + 3];
                        scriptState.height = scriptData[scriptState.scriptStart + scriptState.scriptPos + 4];
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 5);
                        continue;
                    case 15:
                        // Only the first run of this opcode creates a child; while one exists the
                        // opcode is just stepped over, and the child lasts until resetAction
                        // clears it when this script's act changes.
                        if (scriptState.child == null) {
                            scriptState.child = new ActState();
                            scriptState.child.actGroup = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                            scriptState.child.subAct = scriptData[scriptState.scriptStart + scriptState.scriptPos + 3];
                            scriptState.child.relX = (short) (scriptData[scriptState.scriptStart + scriptState.scriptPos + 4] * 2);
                            scriptState.child.relY = (short) (scriptData[scriptState.scriptStart + scriptState.scriptPos + 5] * 2);
                            // Stepping the child at once lets it resolve its own start in the
                            // frame it appears.
                            runAction(scriptState.child, null);
                        }
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 6);
                        continue;
                    case 20:
                        scriptState.mode = 0;
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 2);
                        continue;
                    case 21:
                        scriptState.mode = 1;
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 2);
                        continue;
                    case 30:
                        scriptState.flags = (short) (scriptState.flags & -3);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 2);
                        continue;
                    case 31:
                        // Unlike opcode 30, which clears only flag 2, this replaces every flag
                        // bit, dropping bits such as 4, 8 and 64.
                        scriptState.flags = 2;
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 2);
                        continue;
                    case 32:
                        // Source position and size are 16-bit values. Setting flags to exactly 8
                        // clears every other bit, including 4, so runActionWithBox stops copying
                        // boxes back until opcode 7 runs again.
                        scriptState.graphicId = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                        scriptState.srcX = Engine.readShort(scriptData, scriptState.scriptStart + scriptState.scriptPos + 3);
                        scriptState.srcY = Engine.readShort(scriptData, scriptState.scriptStart + scriptState.scriptPos + 5);
                        scriptState.width = Engine.readShort(scriptData, scriptState.scriptStart + scriptState.scriptPos + 7);
                        scriptState.height = Engine.readShort(scriptData, scriptState.scriptStart + scriptState.scriptPos + 9);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 11);
                        scriptState.flags = 8;
                        continue;
                    case 40:
                        // Flag 32 is cleared by no opcode except 31 and 32, which overwrite all
                        // flags, and by a reset.
                        scriptState.itemId = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 3);
                        scriptState.flags = (short) (scriptState.flags | 32);
                        continue;
                    case 41:
                        // A zero byte clears flag 64 and any other value sets it; opcode 113 also
                        // clears it when its hold ends.
                        if (scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] == 0) {
                            scriptState.flags = (short) (scriptState.flags & -65);
                        } else {
                            scriptState.flags = (short) (scriptState.flags | 64);
                        }
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 3);
                        continue;
                    case 42:
                        scriptState.flags = (short) (scriptState.flags | 128);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 2);
                        continue;
                    case 43:
                        scriptState.flags = (short) (scriptState.flags | 256);
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 2);
                        continue;
                    case 44:
                        // Only the value 1 sets flag 1024; any other value clears it, and copyLife
                        // is read from the next byte either way.
                        if (scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] == 1) {
                            scriptState.flags = (short) (scriptState.flags | 1024);
                        } else {
                            scriptState.flags = (short) (scriptState.flags & -1025);
                        }
                        scriptState.copyLife = scriptData[scriptState.scriptStart + scriptState.scriptPos + 3];
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 4);
                        continue;
                    case 45:
                        if (targetState != null) {
                            // The same bit is also cleared whenever the act selection changes.
                            if (scriptData[scriptState.scriptStart + scriptState.scriptPos + 2] == 1) {
                                targetState.flags |= 67108864;
                            } else {
                                targetState.flags &= -67108865;
                            }
                        }
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 3);
                        continue;
                    case 46:
                        // Shake goes through static fields of GameActivity, so the last script to
                        // run this opcode sets the length; the amount is always 3.
                        GameActivity.shakeFrames = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                        GameActivity.shakeAmount = 3;
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 3);
                        continue;
                    case 50:
                        // Only one pending sound is held, and a later opcode 50 overwrites it.
                        GameActivity.pendingSound = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 3);
                        continue;
                    case 112:
                        // Jumps to another sub-act in the same group. Because subAct no longer
                        // matches prevSubAct, the next call resets the state and recomputes the script
                        // start.
                        scriptState.holdCounter = scriptState.holdFrames;
                        // If the byte names the current subAct, no reset happens: the script
                        // restarts at its first opcode after holdFrames calls of countdown, with
                        // flag 1 still set.
                        scriptState.subAct = scriptData[scriptState.scriptStart + scriptState.scriptPos + 2];
                        scriptState.scriptPos = 0;
                        scriptState.flags = (short) (scriptState.flags | 1);
                        break;
                    case 113:
                        // Holds here, ending each frame, until holdCounter reaches zero, then
                        // ends the frame with flag 1 set and flag 64 cleared.
                        scriptState.holdCounter = (byte) (scriptState.holdCounter - 1);
                        // For example, opcode 5 with 3 followed by 113 in one frame lowers the
                        // counter to 2 here; two calls count down, and the next reads 113 at 0,
                        // which drops to -1, restores 3 and sets flag 1. scriptPos stays on this
                        // opcode, so that cycle repeats.
                        if (scriptState.holdCounter > 0) {
                            break;
                        } else {
                            scriptState.holdCounter = scriptState.holdFrames;
                            scriptState.flags = (short) (scriptState.flags | 1);
                            scriptState.flags = (short) (scriptState.flags & -65);
                            break;
                        }
                    case 119:
                        // Loops the script: after holdFrames calls of countdown it starts again
                        // from the first opcode.
                        scriptState.holdCounter = scriptState.holdFrames;
                        scriptState.scriptPos = 0;
                        break;
                    case 127:
                        // Ends the frame past this opcode, so after holdFrames calls of countdown
                        // the script carries on with the next one.
                        scriptState.holdCounter = scriptState.holdFrames;
                        scriptState.scriptPos = (short) (scriptState.scriptPos + 2);
                        break;
                    default:
                        // An unknown opcode ends the frame and restarts the script from its first
                        // opcode on the next call, without restoring the hold.
                        scriptState.scriptPos = 0;
                        break;
                }
                run = false;
            }
            return true;
        } catch (Exception err) {
            // Any failure, such as a read past the end of actData, is reported and still counts as
            // a played frame; fields decoded before the failure keep their new values and
            // scriptPos stays where it stopped.
            System.out.println("get_act(...) 解碼錯誤!! Act( " + scriptState.actGroup + "," + scriptState.subAct + " )");
            return true;
        }
    }
}
