/*
 * Keeps a running orientation that advances on each updateMatrix call by the change in the input
 * quaternion since the previous call, plus the change in the yaw and pitch inputs. It then emits
 * that orientation as a scaled, translated 4x4 matrix. baseRotation, previousYaw and previousPitch
 * hold the last inputs seen, accumulatedRotation holds the running result, and rotationMatrix is
 * the output shared with getMatrix. Only deltas matter, so setting the same input twice adds no
 * rotation the second time.
 */
package com.linecorp.opengl.filter.vr.rotation;

import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Quaternion;
import com.linecorp.opengl.math.Vector3F;

@SuppressWarnings("PMD.TooManyFields")
public class QuaternionRotationManager implements RotationManager<Quaternion> {

	private Quaternion inputRotation;
	private Quaternion baseRotation;
	private Quaternion yawRotation;
	private Quaternion workQuaternion;
	private Quaternion accumulatedRotation;

	private Matrix4F rotationMatrix;

	private float yawInput, pitchInput;
	private float previousYaw, previousPitch;

	private float translationX, translationY, translationZ;

	private float scale = 1;

	public QuaternionRotationManager() {
		this.inputRotation = new Quaternion();
		this.baseRotation = new Quaternion();
		this.yawRotation = new Quaternion();
		this.workQuaternion = new Quaternion();
		this.accumulatedRotation = new Quaternion();
		this.rotationMatrix = new Matrix4F();
	}

	@Override public final void setRotation(final Quaternion quaternion) {
		this.inputRotation.copyFrom(quaternion);
	}

	@Override public final void setYawPitch(final float yaw, final float pitch) {
		this.yawInput = yaw;
		this.pitchInput = pitch;
	}

	@Override public final void setScale(final float scale) {
		this.scale = scale;
	}

	@Override public final void setTranslation(final Vector3F translation) {
		this.rotationMatrix.getEulerAngles(translation);
	}

	@Override
	public final Matrix4F updateMatrix() {
		this.workQuaternion.copyFrom(this.baseRotation);
		this.yawRotation.copyFrom(this.inputRotation);

		// invert the previous base rotation (conjugate divided by squared length)
		this.workQuaternion.values[0] = -this.workQuaternion.values[0];
		this.workQuaternion.values[1] = -this.workQuaternion.values[1];
		this.workQuaternion.values[2] = -this.workQuaternion.values[2];

		// Dividing the conjugate by the squared length gives the inverse even when baseRotation is
		// not unit length; for a unit quaternion the factor is 1.
		final double invSquared = 1 / this.workQuaternion.lengthSquared();
		this.workQuaternion.values[0] *= invSquared;
		this.workQuaternion.values[1] *= invSquared;
		this.workQuaternion.values[2] *= invSquared;
		this.workQuaternion.values[3] *= invSquared;

		// yawRotation now holds the input times the inverse of the previous input, which is the
		// step between them. baseRotation is then updated so the next call measures from here.
		this.yawRotation.multiply(this.workQuaternion);
		this.baseRotation.copyFrom(this.inputRotation);

		// input delta about the X axis
		this.workQuaternion.setAxisAngle(this.yawInput - previousYaw, Vector3F.UNIT_X);
		yawRotation.premultiply(this.workQuaternion);

		// input delta about the Y axis
		this.workQuaternion.setAxisAngle(this.pitchInput - previousPitch, Vector3F.UNIT_Y);
		yawRotation.premultiply(this.workQuaternion);

		this.previousYaw = this.yawInput;
		this.previousPitch = this.pitchInput;
		this.accumulatedRotation.premultiply(this.yawRotation);
		// Normalizing after each step stops rounding error from changing the quaternion's length,
		// which would otherwise scale the resulting matrix.
		this.accumulatedRotation.normalize();

		// convert to rotation matrix
		this.accumulatedRotation.toMatrix(this.rotationMatrix);

		// apply scale to rotation
		this.rotationMatrix.elements[0] = this.rotationMatrix.elements[0] * this.scale;
		this.rotationMatrix.elements[1] = this.rotationMatrix.elements[1] * this.scale;
		this.rotationMatrix.elements[2] = this.rotationMatrix.elements[2] * this.scale;
		this.rotationMatrix.elements[4] = this.rotationMatrix.elements[4] * this.scale;
		this.rotationMatrix.elements[5] = this.rotationMatrix.elements[5] * this.scale;
		this.rotationMatrix.elements[6] = this.rotationMatrix.elements[6] * this.scale;
		this.rotationMatrix.elements[8] = this.rotationMatrix.elements[8] * this.scale;
		this.rotationMatrix.elements[9] = this.rotationMatrix.elements[9] * this.scale;
		this.rotationMatrix.elements[10] = this.rotationMatrix.elements[10] * this.scale;
		this.rotationMatrix.elements[12] = this.translationX;
		this.rotationMatrix.elements[13] = this.translationY;
		this.rotationMatrix.elements[14] = this.translationZ;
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
