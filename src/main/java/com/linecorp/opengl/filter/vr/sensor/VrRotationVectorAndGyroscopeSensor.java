/*
 * Fuses rotation-vector and gyroscope events into one orientation quaternion. Rotation-vector
 * events refresh a reference quaternion and seed the orientation once. Gyroscope events integrate
 * angular speed over the time since the previous gyro event, then pull the result toward the
 * reference or, after repeated large disagreement, snap it to the reference. onStarted clears the
 * seed and the timestamp, and every call returns the same orientation instance.
 */
package com.linecorp.opengl.filter.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.linecorp.opengl.math.Quaternion;

import java.util.ArrayList;
import java.util.List;

public class VrRotationVectorAndGyroscopeSensor extends VrSensor {
	private Quaternion orientation;
	private Quaternion rotationVectorQuaternion;
	private Quaternion gyroDeltaQuaternion;
	private Quaternion smoothedQuaternion;
	private boolean initialized;
	private long lastTimestamp;
	private double angularSpeed;
	private int stillCount;

	public VrRotationVectorAndGyroscopeSensor(final Context context) {
		super(context);
		this.orientation = new Quaternion();
		this.rotationVectorQuaternion = new Quaternion();
		this.gyroDeltaQuaternion = new Quaternion();
		this.smoothedQuaternion = new Quaternion();
		this.initialized = false;
		this.stillCount = 0;
		this.lastTimestamp = 0;
	}

	@Override public final List<Sensor> findSensors(final SensorManager manager) {
		final List<Sensor> sensors = new ArrayList<>();
		sensors.add(manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
		sensors.add(manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		return sensors;
	}

	@Override public final void onStarted() {
		this.initialized = false;
		this.stillCount = 0;
		this.lastTimestamp = 0;
	}

	@SuppressWarnings("PMD.NPathComplexity")
	@Override
	public final Quaternion computeQuaternion(final SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			// The Android call writes (w, x, y, z); the reorder to (x, y, z, -w) puts w in slot 3,
			// the layout the rest of this class uses.
			SensorManager.getQuaternionFromVector(this.rotationVectorQuaternion.values, event.values);
			this.rotationVectorQuaternion.setValues(this.rotationVectorQuaternion.values[1]
													, this.rotationVectorQuaternion.values[2]
													, this.rotationVectorQuaternion.values[3]
													, -this.rotationVectorQuaternion.values[0]);
			if(!this.initialized) {
				this.orientation.copyFrom(this.rotationVectorQuaternion);
				this.initialized = true;
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// The first gyro event after a start only records its timestamp, since there is no
			// interval yet to integrate over.
			if(this.lastTimestamp != 0) {
				double axisX = event.values[0];
				double axisY = event.values[1];
				double axisZ = event.values[2];

				this.angularSpeed = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);

				// The axis is normalized whenever the speed is nonzero; at zero the step is the
				// identity.
				if(this.angularSpeed > 0) {
					axisX /= this.angularSpeed;
					axisY /= this.angularSpeed;
					axisZ /= this.angularSpeed;
				}

				// Timestamps are in nanoseconds: events 10,000,000 ns apart give 0.01 s, and at 2
				// rad/s thetaOverTwo is 0.01, so the step quaternion is about (0.01 times the
				// axis, -0.99995).
				final double deltaTime = (event.timestamp - this.lastTimestamp) * 1e-9;

				// Integrate using quaternion
				final double thetaOverTwo = this.angularSpeed * deltaTime / 2.0;
				final double sinThetaOverTwo = Math.sin(thetaOverTwo);
				final double cosThetaOverTwo = Math.cos(thetaOverTwo);

				this.gyroDeltaQuaternion.setValues((float)(axisX * sinThetaOverTwo)
					, (float)(axisY * sinThetaOverTwo)
					, (float)(axisZ * sinThetaOverTwo)
					, -(float)cosThetaOverTwo);

				orientation.premultiply(gyroDeltaQuaternion);

				// Smooth with rotation vector
				final float dot = orientation.dot(rotationVectorQuaternion);
				// Below 0.85 the gyro result is left unsmoothed, and below 0.75 the event also
				// counts toward the snap at the end; between 0.75 and 0.85 the count neither grows
				// nor resets.
				if (Math.abs(dot) < 0.85) {
					if (Math.abs(dot) < 0.75)
						this.stillCount++;
				}
				else {
					// Use spherical interpolation
					this.smoothedQuaternion.copyFrom(orientation);
					final Quaternion from = this.smoothedQuaternion;
					final Quaternion to = this.rotationVectorQuaternion;
					// The blend weight grows with rotation speed: 2 rad/s gives t = 0.02, which
					// moves 2% of the way toward the rotation vector.
					final float t = (float)(this.angularSpeed * 0.01);
					if(from.temp == null) {
						from.temp = new Quaternion();
					}
					final Quaternion target = from.temp;
					float cosHalfAngle = from.dot(to);
					// take the shorter path
					if(cosHalfAngle < 0) {
						cosHalfAngle = -cosHalfAngle;
						target.values[0] = -to.values[0];
						target.values[1] = -to.values[1];
						target.values[2] = -to.values[2];
						target.values[3] = -to.values[3];
					}
					else {
						target.copyFrom(to);
					}
					final float x;
					final float y;
					final float z;
					final float w;
					// At a dot of 1 the quaternions coincide and sinHalfAngle would be zero, so
					// the start value is kept instead of dividing by it.
					if(Math.abs(cosHalfAngle) >= 1.0) {
						x = from.values[0];
						y = from.values[1];
						z = from.values[2];
						w = from.values[3];
					}
					else {
						final double sinHalfAngle = Math.sqrt(1.0 - cosHalfAngle * cosHalfAngle);
						final double halfAngle = Math.acos(cosHalfAngle);
						final double ratioFrom = Math.sin((1.0f - t) * halfAngle) / sinHalfAngle;
						final double ratioTo = Math.sin(t * halfAngle) / sinHalfAngle;
						w = (float)(from.values[3] * ratioFrom + target.values[3] * ratioTo);
						z = (float)(from.values[2] * ratioFrom + target.values[2] * ratioTo);
						y = (float)(from.values[1] * ratioFrom + target.values[1] * ratioTo);
						x = (float)(from.values[0] * ratioFrom + target.values[0] * ratioTo);
					}
					from.values[0] = x;
					from.values[1] = y;
					from.values[2] = z;
					from.values[3] = w;

					this.orientation.copyFrom(this.smoothedQuaternion);
					this.stillCount = 0;
				}
				// Once more than 60 events have been counted, the next gyro event below 3 rad/s
				// replaces the orientation with the rotation vector and restarts the count.
				if (this.stillCount > 60 && this.angularSpeed < 3.)
				{
					this.orientation.copyFrom(this.rotationVectorQuaternion);
					this.stillCount = 0;
				}
			}
			this.lastTimestamp = event.timestamp;
		}
		return this.orientation;
	}
}
