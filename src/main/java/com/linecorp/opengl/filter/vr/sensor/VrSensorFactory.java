/*
 * Picks a VrSensor implementation from the sensors the device reports. A gyroscope plus a rotation
 * vector comes first, then a rotation vector alone, and otherwise a dummy.
 */
package com.linecorp.opengl.filter.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class VrSensorFactory {
    public static VrSensor create(Context context) {
        final SensorManager sensorManager;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // The combined check must come first, because a device with both sensors would also pass
        // the rotation-vector-only check.
        if (hasSensors(sensorManager, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR)) {
            return new VrRotationVectorAndGyroscopeSensor(context);
        } else if (hasSensors(sensorManager, Sensor.TYPE_ROTATION_VECTOR)) {
            return new VrRotationVectorSensor(context);
        }

        return new VrDummySensor(context);
    }

    /**
     * Returns true only if every listed type has at least one sensor. A null list counts as
     * absent, and an empty types array returns true.
     */
    private static boolean hasSensors(SensorManager sensorManager, int... types) {
        for (int i = 0; i < types.length; i++) {
            final List<Sensor> sensors = sensorManager.getSensorList(types[i]);

            if (sensors == null || sensors.size() <= 0) {
                return false;
            }
        }

        return true;
    }
}
