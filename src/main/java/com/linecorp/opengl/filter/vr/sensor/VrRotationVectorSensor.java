/*
 * Turns each rotation-vector event into a normalized quaternion; events of any other type yield
 * null.
 */
package com.linecorp.opengl.filter.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.linecorp.opengl.math.Quaternion;

import java.util.ArrayList;
import java.util.List;

public class VrRotationVectorSensor extends VrSensor {
	private Quaternion rotation;

	public VrRotationVectorSensor(final Context context) {
		super(context);
		this.rotation = new Quaternion();
	}

	@Override public final List<Sensor> findSensors(final SensorManager manager) {
		final List<Sensor> sensors = new ArrayList<>();
		sensors.add(manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
		return sensors;
	}

	@Override public final void onStarted() {
	}

	@Override
	public final Quaternion computeQuaternion(final SensorEvent e) {
		// The same rotation instance is overwritten and returned on every such event, so a caller
		// that keeps it must copy it first.
		if(e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			SensorManager.getQuaternionFromVector(this.rotation.values, e.values);
			// reorder from (w, x, y, z) to (x, y, z, -w)
			this.rotation.setValues(this.rotation.values[1]
				, this.rotation.values[2]
				, this.rotation.values[3]
				, -this.rotation.values[0]);
			// Normalizing makes the returned quaternion unit length despite rounding in the
			// conversion.
			this.rotation.normalize();
			return this.rotation;
		}
		return null;
	}

}
