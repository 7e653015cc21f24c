/*
 * Holds per-sprite data as plain package-private fields with no behaviour, linked to an ActState
 * and an owning ActorState.
 */
package com.dalrevan.ChiKuneDoLite;

final class SpriteState
{
	SpriteState()
	{
	}

		ActState act;

		short startX, startY, hitLeft, hitTop, hitRight, hitBottom;

		short damage;

		byte flagsByte;

		int dx;
		int offset, duration;
		byte kind;
		int originX, originY, flags, count, bounds, sourceIndex;
		int x, y, dy, accelX, accelY, depth, knockback, drawMode, life, moveId, tint;

	ActorState owner;
}
