/*
 * Turns a view about a vertical axis, moving the angle linearly from fromDegrees to toDegrees as
 * the animation runs. The Camera is made in initialize, so applyTransformation needs initialize to
 * have run first.
 */
package com.fenlerel.msdict.viewer.cursor;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY) from one angle to another, in
 * degrees; at 90 or -90 the card is edge-on.
 */
public class FlipAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private Camera camera;

	public FlipAnimation(final float fromDegrees, final float toDegrees, final float centerX, final float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
		final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		final Matrix matrix = t.getMatrix();
		// save and restore around the rotation keep each frame's turn from adding to the last
		// one's.
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// The camera turns about the origin, so the pivot is moved to the origin first and back
		// afterwards to make the turn happen about (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
