/*
 * Rotates a view about its vertical axis, interpolating the angle linearly from the start to the
 * end degrees. The rotation pivots on the given center point. initialize creates the Camera that
 * applyTransformation reuses on every frame.
 */
package com.beltenex.core;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Flip3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private Camera mCamera;

	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

		// applyTransformation reads this camera, so initialize must run before the first frame is
		// drawn.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {

		final float fromDegrees = mFromDegrees;
		// Linear interpolation: from 0 to 180 degrees at interpolatedTime 0.5 gives 0 + 180 * 0.5
		// = 90 degrees.
		float degrees = fromDegrees
				+ ((mToDegrees - fromDegrees) * interpolatedTime);

		final float centerX = mCenterX;
		final float centerY = mCenterY;
		final Camera camera = mCamera;

		final Matrix matrix = transformation.getMatrix();

		// save and restore reset the camera after each frame, so rotations do not accumulate from
		// one frame to the next.
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Moving the pivot to the origin before the rotation and back after it makes the view turn
		// about (centerX, centerY) rather than its top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);

	}
}
