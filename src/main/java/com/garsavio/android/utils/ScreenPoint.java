package com.garsavio.android.utils;

/**
 * A point on screen, in pixels.
 */
public class ScreenPoint {

	public float x;
	public float y;

	public ScreenPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
