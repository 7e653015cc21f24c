package com.dalravik;

/**
 * A touch region that Engine maps to keyCode. Bit 0x80000000 of flags makes it active; Engine
 * writes the touched bit (8) and the pad's angle, direction and touch point back.
 */
public class Body {
	public int flags, x, y, width, height, originX, originY, keyCode, imageId, frameIndex, layer, state, tag, direction;
	public float angle, touchX, touchY;

	public Body() {
	}

	/**
	 * Zeroes every field, so the same Body can describe the next region.
	 */
	public void reset() {
		flags = 0; x = 0; y = 0; width = 0; height = 0; originX = 0; originY = 0; keyCode = 0;
		imageId = 0; frameIndex = 0; layer = 0; state = 0; tag = 0; direction = 0;
		angle = 0; touchX = 0; touchY = 0;
	}
}
