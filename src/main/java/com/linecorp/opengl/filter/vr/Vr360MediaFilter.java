/*
 * Adds device rotation sensing to the sphere viewer. The constructor creates a sensor from the
 * context and routes its readings through a Vr360MediaFilterSensorRotationListener into the
 * filter's rotation setters. It also selects angle-based rotation for both the filter and the
 * sensor. The sensor starts whenever an input buffer is set while sensorEnabled is true, and it
 * stops on deactivation before the parent releases its program. createTouchListener returns a
 * touch handler bound to this filter with all axes enabled.
 */
package com.linecorp.opengl.filter.vr;

import android.content.Context;

import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.filter.vr.sensor.RotationMethod;
import com.linecorp.opengl.filter.vr.sensor.VrSensor;
import com.linecorp.opengl.filter.vr.sensor.VrSensorFactory;

public class Vr360MediaFilter extends Vr360BaseMediaFilter {
    
    boolean sensorEnabled = true;
    private final Context context;

    public final VrSensor sensor;
    private final VrSensor.VrSensorRotationListener sensorListener;

    private static final RotationMethod DEFAULT_ROTATION = RotationMethod.ANGLES;

    public Vr360MediaFilter(Context context) {
        super(DEFAULT_ROTATION);
        
        this.context = context.getApplicationContext();
        
        this.sensor = VrSensorFactory.create(context);
        this.sensorListener = new Vr360MediaFilterSensorRotationListener(this);
        this.sensor.rotationListener = this.sensorListener;
        this.sensor.setRotationMethod(DEFAULT_ROTATION);
    }
    
    @Override
    public final void onSetInputBuffer(FrameBuffer buffer, boolean oesTexture) {
        super.onSetInputBuffer(buffer, oesTexture);

        if(this.sensorEnabled) {
            this.sensor.start();
        }
    }
    
    @Override
    public final void onDeactivate() {
        this.sensor.stop();
        super.onDeactivate();
    }
    
    // Public Interface ------------------------------------------------
    
    public final Vr360MediaFilterTouchListener createTouchListener() {
        Vr360MediaFilterTouchListener touchListener = new Vr360MediaFilterTouchListener(
            this.context,
            this
        );
        
        touchListener.enableAllAxes();
        return touchListener;
    }
    
}
