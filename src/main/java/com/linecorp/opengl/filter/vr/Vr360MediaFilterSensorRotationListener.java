/*
 * Forwards each rotation reading from a VrSensor to the filter setter for the same form: angles,
 * quaternion or matrix. Each of those setters updates the rotation manager under the filter's lock
 * and requests a frame.
 */
package com.linecorp.opengl.filter.vr;

import com.linecorp.opengl.filter.vr.sensor.VrSensor;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Quaternion;
import com.linecorp.opengl.math.Vector3F;

public class Vr360MediaFilterSensorRotationListener implements VrSensor.VrSensorRotationListener {
	
    private final Vr360BaseMediaFilter filter;
    
    public Vr360MediaFilterSensorRotationListener(Vr360BaseMediaFilter filter) {
        this.filter = filter;
    }
    
    @Override
    public final void onRotationAngles(Vector3F angles) {
        this.filter.setRotationVector(angles);
    }
    
    @Override
    public final void onRotationQuaternion(Quaternion quaternion) {
        this.filter.setRotationQuaternion(quaternion);
    }
    
    @Override
    public final void onRotationMatrix(Matrix4F matrix) {
        this.filter.setRotationMatrix(matrix);
    }
    
}
