/*
 * Draws one frame of the intro per call: it fills the screen, draws a centred logo, and draws a
 * full-screen overlay at an alpha that the phase machine lowers to 0 and raises back to 255. All
 * state is static, so resetState must run before a new intro to restart the fade. Callers watch
 * doneFlags: bit value 1 is set once alpha is back at 255, and bit value 2 once sequenceCounter
 * has matched every entry of stepTimes in order.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;
import com.dalravik.Screen;

final class IntroScreen {
    static int initialFrames = 5;
    static int fadeFrames = 5;
    static int introFrames = 58;
    static int phase;
    static int alpha;
    static int phaseTimer;
    static int sequenceCounter;
    static int holdLimit = 100;
    static int waitTimer;
    static int stepIndex;
    public static int doneFlags;
    static final int logoIndex = ImageRenderer.bigImageThreshold + 3;
    static int[] stepTimes = {9, 16, 12, 16, 16, 8, 8, 8};
    public static SpriteTransition sceneState = new SpriteTransition();
    static RandomTable actorTable = new RandomTable();


    /**
     * Restarts the fade from phase 0 and clears both done bits; stepIndex, waitTimer and
     * sequenceCounter keep their values.
     */
    public static void resetState() {
        phaseTimer = 0;
        phase = 0;
        doneFlags = 0;
        alpha = 255;
    }

    public static void drawIntro(Screen screen, ImageRenderer renderer) {
        Screen.fillRectSized(0, 0, Screen.screenWidth, Screen.screenHeight, 16777215);
        // Phases: 0 start, 10 lowers alpha, 20 pause, 30 raises alpha, 35 pause, 100 done
        int currentPhase = phase;
        // At 30 per call, alpha goes 255, 225, and so on down to 15, then clamps at 0 on the ninth
        // call in phase 10; phase 30 climbs back in nine calls and each pause lasts 30 calls, so
        // phase becomes 100 on the 79th call after resetState.
        if (currentPhase != 0) {
            if (currentPhase != 10) {
                if (currentPhase != 20) {
                    if (currentPhase != 30) {
                        if (currentPhase == 35) {
                            int remainingTimer = phaseTimer - 1;
                            phaseTimer = remainingTimer;
                            if (remainingTimer <= 0) {
                                phase = 100;
                            }
                        }
                    } else {
                        int newAlpha = alpha + 30;
                        alpha = newAlpha;
                        if (newAlpha >= 255) {
                            alpha = 255;
                            phase = 35;
                            phaseTimer = 30;
                            doneFlags |= 1;
                        }
                    }
                } else {
                    int remainingTimer = phaseTimer - 1;
                    phaseTimer = remainingTimer;
                    if (remainingTimer <= 0) {
                        phase = 30;
                    }
                }
            } else {
                int newAlpha = alpha - 30;
                alpha = newAlpha;
                if (newAlpha <= 0) {
                    alpha = 0;
                    phase = 20;
                    phaseTimer = 30;
                }
            }
        } else {
            phase = 10;
            alpha = 255;
        }
        // The logo is drawn before the overlay, so it shows through only as the overlay's alpha
        // drops; a missing logo image is skipped.
        BitmapWrapper img = ImageRenderer.getImage(logoIndex);
        if (img != null) {
            screen.drawSprite(img, (Screen.screenWidth - img.getWidth()) / 2, (Screen.screenHeight - img.getHeight()) / 2);
        }
        Screen.setAlpha(alpha);
        screen.drawSprite(ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 120), 0, 0);
        Screen.setAlpha(255);
        // While bit 2 is clear, a step advances only when sequenceCounter equals
        // stepTimes[stepIndex]; drawIntro only reads the counter and sets it back to 0. A nonzero
        // count that does not match drops back to step 0, and so do 30 calls with the count at 0
        // after a step. For example, 9 at step 0 moves to step 1.
        if ((doneFlags & 2) == 0) {
            if (sequenceCounter == stepTimes[stepIndex]) {
                sequenceCounter = 0;
                int nextStep = stepIndex + 1;
                stepIndex = nextStep;
                waitTimer = 30;
                if (nextStep == stepTimes.length) {
                    doneFlags |= 2;
                    stepIndex = 0;
                    return;
                }
                return;
            } else if (sequenceCounter > 0) {
                stepIndex = 0;
                return;
            } else {
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer == 0) {
                    stepIndex = 0;
                    return;
                }
                return;
            }
        }
        return;

    }
}
