package com.dradelor.hkthememanager;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery with the cover flow effect: the item in the centre faces the viewer, and the items away
 * from it are turned about their vertical axis and pushed back in depth, more the farther they are.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	/** Turn of an item one whole item width or more from the centre, in degrees. */
	private static final int MAX_ROTATION_ANGLE = 60;
	/** How far back an item is pushed for each degree it is turned. */
	private static final float DEPTH_PER_DEGREE = 2.0f;

	private final Camera mCamera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int rotationAngle = 0;
		// The angle grows with the distance from the centre and stops at the maximum.
		if (childWidth > 0 && childCenter != getCenterOfCoverflow()) {
			rotationAngle = (int) (((float) (getCenterOfCoverflow() - childCenter) / childWidth) * MAX_ROTATION_ANGLE);
			if (Math.abs(rotationAngle) > MAX_ROTATION_ANGLE) {
				rotationAngle = (rotationAngle < 0) ? -MAX_ROTATION_ANGLE : MAX_ROTATION_ANGLE;
			}
		}
		transformImageBitmap(child, t, rotationAngle);
		return true;
	}

	private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
		mCamera.save();
		Matrix imageMatrix = t.getMatrix();
		int height = child.getLayoutParams() != null ? child.getLayoutParams().height : child.getHeight();
		int width = child.getLayoutParams() != null ? child.getLayoutParams().width : child.getWidth();
		// Farther from the centre is deeper: the depth grows with the angle.
		mCamera.translate(0.0f, 0.0f, Math.abs(rotationAngle) * DEPTH_PER_DEGREE);
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// The turn is about the item's own centre, not its left edge.
		imageMatrix.preTranslate(-(width / 2), -(height / 2));
		imageMatrix.postTranslate((width / 2), (height / 2));
		mCamera.restore();
	}
}
