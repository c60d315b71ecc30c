/*
 * Common contract for rotation sources whose raw input type is T, adding yaw, pitch, scale and
 * translation controls to Transform.
 */
package com.linecorp.opengl.filter.vr.rotation;

import com.linecorp.opengl.math.Vector3F;
import com.linecorp.opengl.transform.Transform;

public interface RotationManager<T> extends Transform {
	void setRotation(T rotationData);

	void setYawPitch(float yaw, float pitch);

	void setScale(float scale);

	void setTranslation(Vector3F translation);

	float getYaw();

	float getPitch();

	void resetTranslation(float dropZ);
}
