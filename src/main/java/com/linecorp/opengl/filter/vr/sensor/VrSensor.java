/*
 * Turns device orientation sensor readings into a rotation that is corrected for the current
 * display rotation, and reports it to rotationListener as Euler angles, a 4x4 matrix or a
 * quaternion. Subclasses pick the sensors through findSensors and turn each SensorEvent into a
 * quaternion through computeQuaternion. The base class registers its listeners on a main-looper
 * handler and tracks display rotation. On API 17 and up it tracks it through a DisplayListener,
 * and below that it reads the rotation on each event. setRotationMethod stops the sensor,
 * allocates the buffers the chosen method needs and restarts it if it was running. The same output
 * objects are reused and overwritten on each event.
 */
package com.linecorp.opengl.filter.vr.sensor;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.linecorp.opengl.math.AxisOrder;
import com.linecorp.opengl.math.MathUtil;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Quaternion;
import com.linecorp.opengl.math.Vector3F;

import java.util.List;

public abstract class VrSensor {
    /**
     * The constructor applies ANGLES through setRotationMethod.
     */
    private static final RotationMethod defaultRotationMethod = RotationMethod.ANGLES;
    /**
     * DisplayManager.DisplayListener exists from API 17 (JELLY_BEAN_MR1). Below that,
     * onSensorChanged reads display.getRotation() on every event instead.
     */
    private static final boolean supportsDisplayListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public VrSensorStatusListener statusListener;
    /**
     * Receives the shared angles, remappedMatrix or rotationQuaternion object, which the next
     * event overwrites. A listener that keeps a value must copy it.
     */
    public VrSensorRotationListener rotationListener;

    private final Context appContext;
    private final Display display;
    private final SensorManager sensorManager;
    private final VrSensorEventListener sensorEventListener;
    private final List<Sensor> sensors;
    /**
     * Typed as Object and cast to DisplayListener only behind the supportsDisplayListener check.
     * It is null below API 17.
     */
    private final Object displayEventListener;
    /**
     * Sensor and display callbacks are both delivered on the main thread through this handler, so
     * displayRotation and the output buffers are written from one thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    private RotationMethod rotationMethod;

    /**
     * Output buffers are allocated lazily by setRotationMethod and kept across method switches.
     * Only those the current method uses are guaranteed non-null.
     */
    private Vector3F angles;
    private Matrix4F rotationMatrix;
    private Matrix4F remappedMatrix;
    private Quaternion rotationQuaternion;
    private Quaternion tempQuaternion;

    /**
     * A Surface.ROTATION_* value. It selects the axis remapping in onSensorChanged.
     */
    private int displayRotation;

    /**
     * Counts the first samples after each start, capped at 3.
     */
    private int sampleCount;

    /**
     * findSensors is abstract and is called here, so a subclass implementation runs before the
     * subclass's own field initializers and constructor body. rotationMethod starts null, so the
     * setRotationMethod call at the end always allocates the ANGLES buffers. Because started is
     * false, it does not start the sensor.
     */
    public VrSensor(Context context) {
        appContext = context.getApplicationContext();
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorEventListener = new VrSensorEventListener();
        sensors = findSensors(sensorManager);

        if (supportsDisplayListener) {
            displayEventListener = new VrDisplayEventListener();
        } else {
            displayEventListener = null;
        }

        setRotationMethod(defaultRotationMethod);
    }

    /**
     * A second call while started does nothing. With an empty sensor list, nothing is registered
     * and displayRotation is not refreshed, but started is still set and onStarted still runs.
     */
    public final void start() {
        if (started) {
            return;
        }

        // Reset so that counting the first samples starts over on every start.
        sampleCount = 0;

        for (Sensor sensor : sensors) {
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME, handler);

            // Snapshots the rotation so that the first events use the current orientation before
            // any display change callback arrives.
            displayRotation = display.getRotation();

            if (supportsDisplayListener && displayEventListener != null) {
                ((DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener((DisplayManager.DisplayListener) displayEventListener, handler);
            }
        }

        started = true;

        // Called after started is set, so a subclass sees the sensor as running.
        onStarted();
    }

    /**
     * A call while not started does nothing. started is cleared only after every sensor is
     * unregistered.
     */
    public final void stop() {
        if (!started) {
            return;
        }

        for (Sensor sensor : sensors) {
            sensorManager.unregisterListener(sensorEventListener, sensor);

            if (supportsDisplayListener && displayEventListener != null) {
                ((DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener((DisplayManager.DisplayListener) displayEventListener);
            }
        }

        started = false;
    }

    /**
     * Asking for the current method returns early, which avoids a needless stop and restart.
     */
    public final void setRotationMethod(RotationMethod rotationMethod) {
        if (this.rotationMethod == rotationMethod) {
            return;
        }

        final boolean wasStarted = started;

        // Stopping first keeps events from arriving while the method and its buffers change.
        stop();

        this.rotationMethod = rotationMethod;

        switch (this.rotationMethod) {
            // ANGLES also needs rotationMatrix as the intermediate that Euler angles are read
            // from.
            case ANGLES:
                if (angles == null) {
                    angles = new Vector3F();
                }

                if (rotationMatrix == null) {
                    rotationMatrix = new Matrix4F();
                }

                break;

            case MATRIX:
                if (rotationMatrix == null) {
                    rotationMatrix = new Matrix4F();
                }

                if (remappedMatrix == null) {
                    remappedMatrix = new Matrix4F();
                }

                break;

            case QUATERNION:
                if (rotationQuaternion == null) {
                    rotationQuaternion = new Quaternion();
                }

                if (tempQuaternion == null) {
                    tempQuaternion = new Quaternion();
                }

                break;
        }

        if (wasStarted) {
            start();
        }
    }

    /**
     * Hook run at the end of every successful start().
     */
    public abstract void onStarted();

    /**
     * Called once, from the constructor. The returned list is kept for every later start and stop.
     */
    public abstract List<Sensor> findSensors(SensorManager sensorManager);

    /**
     * Returning null makes onSensorChanged skip the event without notifying anyone.
     */
    public abstract Quaternion computeQuaternion(SensorEvent event);

    /**
     * Declares no methods.
     */
    public interface VrSensorStatusListener {

    }

    public interface VrSensorRotationListener {
        void onRotationAngles(Vector3F angles);

        void onRotationMatrix(Matrix4F matrix);

        void onRotationQuaternion(Quaternion quaternion);
    }

    @TargetApi(17)
    private class VrDisplayEventListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
            displayRotation = display.getRotation();
        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }
    }

    /**
     * Once any exception is caught, failed stays true and every later callback returns at once.
     * Nothing shown resets it, even across stop and start.
     */
    private class VrSensorEventListener implements SensorEventListener {
        private boolean failed;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (failed) {
                return;
            }

            try {
                if (statusListener != null) {
                }
            } catch (Exception e) {
                failed = true;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (failed) {
                return;
            }

            try {
                if (!supportsDisplayListener) {
                    displayRotation = display.getRotation();
                }

                // Local copy so that the whole event uses one rotation value, even if the field
                // changes.
                final int displayRotation = VrSensor.this.displayRotation;
                final Quaternion quaternion = computeQuaternion(event);

                if (quaternion == null) {
                    return;
                }

                switch (rotationMethod) {
                    case ANGLES:
                        // The sensor quaternion becomes a matrix, then Euler angles are read in an
                        // order that suits the display rotation, permuted, negated and offset.
                        // Example at ROTATION_0 with XYZ angles (a, b, c): the result is (π/2 − a,
                        // −c, −b). At ROTATION_90 with YXZ angles (a, b, c): the result is (b +
                        // π/2, π/2 − c, −a).
                        quaternion.toMatrix(rotationMatrix);

                        switch (displayRotation) {
                            case Surface.ROTATION_90:
                                rotationMatrix.getEulerAngles(angles, AxisOrder.YXZ);
                                angles.set(angles.values[1], -angles.values[2], -angles.values[0]);
                                angles.values[0] += MathUtil.HALF_PI;
                                angles.values[1] += MathUtil.HALF_PI;
                                break;

                            case Surface.ROTATION_180:
                                rotationMatrix.getEulerAngles(angles, AxisOrder.XYZ);
                                angles.set(angles.values[0], -angles.values[2], -angles.values[1]);
                                angles.values[0] += MathUtil.HALF_PI;
                                angles.values[1] += MathUtil.PI;
                                break;

                            case Surface.ROTATION_270:
                                rotationMatrix.getEulerAngles(angles, AxisOrder.YXZ);
                                angles.set(-angles.values[1], -angles.values[2], -angles.values[0]);
                                angles.values[0] += MathUtil.HALF_PI;
                                angles.values[1] -= MathUtil.HALF_PI;
                                break;

                            default:
                                // Covers ROTATION_0 and any other value.
                                rotationMatrix.getEulerAngles(angles, AxisOrder.XYZ);
                                angles.set(-angles.values[0], -angles.values[2], -angles.values[1]);
                                angles.values[0] += MathUtil.HALF_PI;
                                break;
                        }

                        if (rotationListener != null) {
                            rotationListener.onRotationAngles(angles);
                        }

                        break;

                    case MATRIX:
                        // In the rotated cases, the sensor matrix is first remapped into
                        // remappedMatrix. Only after that is rotationMatrix overwritten with a π/2
                        // rotation about X and premultiplied, so the remap must come first.
                        quaternion.toMatrix(rotationMatrix);

                        switch (displayRotation) {
                            case Surface.ROTATION_90:
                                SensorManager.remapCoordinateSystem(rotationMatrix.elements, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix.elements);
                                rotationMatrix.setAxisAngle((float) MathUtil.HALF_PI, Vector3F.UNIT_X);
                                remappedMatrix.premultiply(rotationMatrix);
                                break;

                            case Surface.ROTATION_180:
                                SensorManager.remapCoordinateSystem(rotationMatrix.elements, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix.elements);
                                rotationMatrix.setAxisAngle((float) MathUtil.HALF_PI, Vector3F.UNIT_X);
                                remappedMatrix.premultiply(rotationMatrix);
                                break;

                            case Surface.ROTATION_270:
                                SensorManager.remapCoordinateSystem(rotationMatrix.elements, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix.elements);
                                rotationMatrix.setAxisAngle((float) MathUtil.HALF_PI, Vector3F.UNIT_X);
                                remappedMatrix.premultiply(rotationMatrix);
                                break;

                            default:
                                // With no remap needed, remappedMatrix starts as the π/2 X
                                // rotation and is multiplied by the sensor matrix directly.
                                remappedMatrix.setAxisAngle((float) MathUtil.HALF_PI, Vector3F.UNIT_X);
                                remappedMatrix.multiply(rotationMatrix);
                                break;
                        }

                        if (rotationListener != null) {
                            rotationListener.onRotationMatrix(remappedMatrix);
                        }

                        break;

                    case QUATERNION:
                        // Composes the sensor quaternion with a π/2 rotation about X. For 90 and
                        // 270, it also composes a ±π/2 rotation about Z.
                        switch (displayRotation) {
                            case Surface.ROTATION_90:
                                rotationQuaternion.setAxisAngle(MathUtil.HALF_PI, Vector3F.UNIT_Z);
                                rotationQuaternion.multiply(quaternion);
                                tempQuaternion.setAxisAngle(MathUtil.HALF_PI, Vector3F.UNIT_X);
                                rotationQuaternion.multiply(tempQuaternion);
                                break;

                            case Surface.ROTATION_180:
                                // tempQuaternion first holds the sensor quaternion with components
                                // 0 and 1 negated. It is reused for the Y rotation only after
                                // premultiply has consumed it.
                                tempQuaternion.setValues(-quaternion.values[0], -quaternion.values[1], quaternion.values[2], quaternion.values[3]);
                                rotationQuaternion.setAxisAngle(MathUtil.HALF_PI, Vector3F.UNIT_X);
                                rotationQuaternion.premultiply(tempQuaternion);
                                tempQuaternion.setAxisAngle(MathUtil.HALF_PI, Vector3F.UNIT_Y);
                                rotationQuaternion.multiply(tempQuaternion);
                                break;

                            case Surface.ROTATION_270:
                                rotationQuaternion.setAxisAngle(-MathUtil.HALF_PI, Vector3F.UNIT_Z);
                                rotationQuaternion.multiply(quaternion);
                                tempQuaternion.setAxisAngle(MathUtil.HALF_PI, Vector3F.UNIT_X);
                                rotationQuaternion.multiply(tempQuaternion);
                                break;

                            default:
                                rotationQuaternion.setAxisAngle(MathUtil.HALF_PI, Vector3F.UNIT_X);
                                rotationQuaternion.premultiply(quaternion);
                                break;
                        }

                        if (rotationListener != null) {
                            rotationListener.onRotationQuaternion(rotationQuaternion);
                        }

                        break;
                }

                // The count stops at 3, so it cannot overflow during long sessions.
                if (sampleCount < 3) {
                    ++sampleCount;

                    if (statusListener != null && sampleCount == 3) {
                    }
                }
            } catch (Exception e) {
                // Also catches exceptions thrown by rotationListener, which disables all further
                // delivery.
                failed = true;
            }
        }
    }
}
