/*
 * Sensor variant that requests no sensors, has an empty onStarted and returns null from
 * computeQuaternion for every event, so it never produces an orientation.
 */
package com.linecorp.opengl.filter.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.linecorp.opengl.math.Quaternion;

import java.util.ArrayList;
import java.util.List;

public class VrDummySensor extends VrSensor {
	public VrDummySensor(final Context context) {
		super(context);
	}

	@Override public final List<Sensor> findSensors(final SensorManager manager) {
		return new ArrayList<>();
	}

	@Override public final Quaternion computeQuaternion(final SensorEvent e) {
		return null;
	}

	@Override public final void onStarted() {
	}
}
