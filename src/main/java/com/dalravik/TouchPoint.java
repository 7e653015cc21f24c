/*
 * Holds one pointer's position, action bits, timestamp and group number, all starting at zero.
 */
package com.dalravik;

public final class TouchPoint{
	public long timestamp;
	public int flags;
    public float posX,posY;
    public int state;
    public int groupId;
	public TouchPoint(){
		this.posX = 0;this.posY = 0;this.state = 0;this.groupId =0;this.flags=0;this.timestamp = 0;
	}
}
