/*
 * Turns an angular-velocity vector plus yaw and pitch inputs into a scaled, translated 4x4
 * rotation. updateMatrix rebuilds the angles on each call, clamps yaw and wraps pitch, and feeds
 * each correction back into the inputs. It then builds the rotation in rotationMatrix and copies
 * the angles to anglesSnapshot, which setTranslation reads under the same lock. updateMatrix and
 * getMatrix return that one shared instance.
 */
package com.linecorp.opengl.filter.vr.rotation;

import com.linecorp.opengl.math.AxisOrder;
import com.linecorp.opengl.math.MathUtil;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Vector3F;

public class AnglesRotationManager implements RotationManager<Vector3F> {
	private static final double HALF_PI = Math.toRadians(90);

	private Vector3F angularVelocity;
	private Vector3F angles;
	private Vector3F anglesSnapshot;
	private Matrix4F rotationMatrix;
	private float yawInput, pitchInput;
	private float translationX, translationY, translationZ;
	private float scale;

	public AnglesRotationManager() {
		this.angularVelocity = new Vector3F();
		this.angles = new Vector3F();
		this.anglesSnapshot = new Vector3F();
		this.rotationMatrix = new Matrix4F();
		this.scale = 1;
	}

	@Override public final void setRotation(final Vector3F angularVelocity) {
		this.angularVelocity.set(angularVelocity);
	}

	@Override public final void setYawPitch(final float yaw, final float pitch) {
		this.yawInput = yaw;
		this.pitchInput = pitch;
	}

	@Override public final void setScale(final float scale) {
		this.scale = scale;
	}

	@Override public final void setTranslation(final Vector3F translation) {
		// Fills the caller's vector with the angles captured by the last updateMatrix call. This
		// lock is the one updateMatrix holds while writing them, so all three components come from
		// the same update.
		synchronized(this.anglesSnapshot) {
			translation.set(this.anglesSnapshot);
		}
	}

	@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
	@Override
	public final Matrix4F updateMatrix() {
		synchronized(this) {
			// add up angles
			this.angles.values[0] = this.angles.values[1] = this.angles.values[2] = 0;
			this.angles.values[0] += this.angularVelocity.values[0];
			this.angles.values[1] += this.angularVelocity.values[1];
			this.angles.values[2] += this.angularVelocity.values[2];
			this.angles.values[0] += this.yawInput;
			this.angles.values[1] += this.pitchInput;
		}

		// limit max angles to +-90deg
		final float wrappedYaw = (float)MathUtil.clampDegrees(angles.values[0], -HALF_PI, HALF_PI);
		// After this step yawInput equals the clamped angle minus the velocity's X component, so
		// the input does not keep growing past the limit; if the clamp returns 1.5708 for a raw
		// 2.0, yawInput drops by about 0.43.
		this.yawInput += wrappedYaw - angles.values[0];
		this.angles.values[0] = wrappedYaw;
		// (wrap pitch)
		final float wrappedPitch = (float)MathUtil.wrapRadians(this.angles.values[1]);
		// Likewise pitchInput becomes the wrapped angle minus the velocity's Y component, so
		// getPitch returns an input already reduced by the wrap.
		this.pitchInput += wrappedPitch - angles.values[1];
		this.angles.values[1] = wrappedPitch;

		// build the rotation from the angles in the given axis order, with no rotation about Z
		final Matrix4F matrix = this.rotationMatrix;
		// angles[0], built from the yaw input, drives the rotation about X, and angles[1], built
		// from pitch, drives the rotation about Y.
		final float angleX = this.angles.values[0];
		final float angleY = this.angles.values[1];
		// With the order fixed at ZYX, the branch taken starts from the X rotation, multiplies in
		// the Y rotation, then a zero-angle Z rotation.
		final AxisOrder order = AxisOrder.ZYX;
		if(matrix.temp == null) {
			matrix.temp = new Matrix4F();
		}
		final Matrix4F temp = matrix.temp;
		switch(order) {
			case XYZ:
				matrix.setAxisAngle(0, Vector3F.UNIT_Z);
				temp.setAxisAngle(angleY, Vector3F.UNIT_Y);
				matrix.multiply(temp);
				temp.setAxisAngle(angleX, Vector3F.UNIT_X);
				matrix.multiply(temp);
				break;
			case XZY:
				matrix.setAxisAngle(angleY, Vector3F.UNIT_Y);
				temp.setAxisAngle(0, Vector3F.UNIT_Z);
				matrix.multiply(temp);
				temp.setAxisAngle(angleX, Vector3F.UNIT_X);
				matrix.multiply(temp);
				break;
			case YXZ:
				matrix.setAxisAngle(0, Vector3F.UNIT_Z);
				temp.setAxisAngle(angleX, Vector3F.UNIT_X);
				matrix.multiply(temp);
				temp.setAxisAngle(angleY, Vector3F.UNIT_Y);
				matrix.multiply(temp);
				break;
			case YZX:
				matrix.setAxisAngle(angleX, Vector3F.UNIT_X);
				temp.setAxisAngle(0, Vector3F.UNIT_Z);
				matrix.multiply(temp);
				temp.setAxisAngle(angleY, Vector3F.UNIT_Y);
				matrix.multiply(temp);
				break;
			case ZXY:
				matrix.setAxisAngle(angleY, Vector3F.UNIT_Y);
				temp.setAxisAngle(angleX, Vector3F.UNIT_X);
				matrix.multiply(temp);
				temp.setAxisAngle(0, Vector3F.UNIT_Z);
				matrix.multiply(temp);
				break;
			case ZYX:
				matrix.setAxisAngle(angleX, Vector3F.UNIT_X);
				temp.setAxisAngle(angleY, Vector3F.UNIT_Y);
				matrix.multiply(temp);
				temp.setAxisAngle(0, Vector3F.UNIT_Z);
				matrix.multiply(temp);
				break;
			default:
				break;
		}

		// hacky, but good enough for AnglesManager
		synchronized(this.anglesSnapshot) {
			this.anglesSnapshot.set(this.angles);
		}

		// Indices 0-2, 4-6 and 8-10 form the upper-left 3x3 block and are scaled uniformly, so a
		// scale of 2 doubles each rotation entry. Indices 12-14 are overwritten with the
		// translation, which stays 0, 0, 0 until resetTranslation is called.
		final Matrix4F mat4 = this.rotationMatrix;
		mat4.elements[0] = mat4.elements[0] * this.scale;
		mat4.elements[1] = mat4.elements[1] * this.scale;
		mat4.elements[2] = mat4.elements[2] * this.scale;
		mat4.elements[4] = mat4.elements[4] * this.scale;
		mat4.elements[5] = mat4.elements[5] * this.scale;
		mat4.elements[6] = mat4.elements[6] * this.scale;
		mat4.elements[8] = mat4.elements[8] * this.scale;
		mat4.elements[9] = mat4.elements[9] * this.scale;
		mat4.elements[10] = mat4.elements[10] * this.scale;
		mat4.elements[12] = translationX;
		mat4.elements[13] = translationY;
		mat4.elements[14] = translationZ;

		return this.rotationMatrix;
	}

	@Override public final float getYaw() {
		return this.yawInput;
	}

	@Override public final float getPitch() {
		return this.pitchInput;
	}

	@Override
	public final void resetTranslation(final float defaultZ) {
		this.translationX = 0;
		this.translationY = 0;
		this.translationZ = defaultZ;
	}

	@Override public final Matrix4F getMatrix() {
		return this.rotationMatrix;
	}
}
