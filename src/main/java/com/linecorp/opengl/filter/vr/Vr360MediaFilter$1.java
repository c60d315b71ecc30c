/*
 * Runnable that stores the given flag on a Vr360MediaFilter, then starts its sensor when the flag
 * is true or stops it when false.
 */
package com.linecorp.opengl.filter.vr;

public class Vr360MediaFilter$1 implements Runnable {
    final Vr360MediaFilter filter;
    final boolean enabled;

    public Vr360MediaFilter$1(final Vr360MediaFilter this$0, final boolean enabled) {
        this.filter = this$0;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        filter.sensorEnabled = enabled;
        if(filter.sensorEnabled) {
            filter.sensor.start();
        } else {
            filter.sensor.stop();
        }
    }
}
