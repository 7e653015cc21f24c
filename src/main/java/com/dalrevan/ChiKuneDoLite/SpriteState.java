package com.dalrevan.ChiKuneDoLite;

/**
 * Plain holder of sprite fields. The short fields limit coordinates and sizes to -32768..32767.
 */
final class SpriteState
{
	SpriteState()
	{
	}

		ActState frameData;

		short startX, startY, endX, endY, width, height;

		short frameIndex;

		byte flagsByte;

		int speed;
		int offset, duration;
		byte kind;
		int originX, originY, timer, count, bounds, sourceIndex;

	ActorState track;
}
