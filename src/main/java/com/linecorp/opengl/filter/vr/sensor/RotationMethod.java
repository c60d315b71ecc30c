/*
 * Lists the three rotation input choices: angles, matrix and quaternion.
 */
package com.linecorp.opengl.filter.vr.sensor;

public enum RotationMethod {
	ANGLES,
	MATRIX,
	QUATERNION,
}
