/*
 * Turns scroll events on a region into zoom and pan of a time axis. Vertical scrolling changes
 * timeScale around the pointer, and horizontal scrolling shifts timeOffset. Both keep the visible
 * window between 0 and timeSpan. wrap must run before any scroll or any minTimeScaleProperty call,
 * because it creates the minimum scale.
 */
package com.lb.scene.timeline;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

public class Timeline extends BaseTimestamp implements EventHandler<ScrollEvent>{

    private DoubleProperty minTimeScale;

    public void wrap(Region node){

        minTimeScale = new SimpleDoubleProperty(1);
        // Raising the minimum pulls the current scale up to it; lowering it leaves the scale as it
        // is.
        minTimeScale.addListener((val,oldVal,newVal) -> {
            final double v = newVal.doubleValue();
            if(timeScale.get() < v){
                timeScale.set(v);
            }
        });

        node.setOnScroll(this);

    }

    @Override
    public void handle(ScrollEvent e){

        double dy = e.getDeltaY();
        double dx = e.getDeltaX();

        final double w = ((Region) e.getSource()).getWidth();
        final double time_scale = timeScale.get();
        final double min_time_scale = minTimeScale.get();
        final double time_span = timeSpan.get();

        if(dy != 0) {
            // The zoom step grows with the current zoom; a scale of 2000 with a minimum of 1000
            // doubles dy.
            dy *= (time_scale / min_time_scale);

            double ts = time_scale + dy;

            double anchor_px = (int)e.getX();
            double anchor_us = timeOffset.get() + anchor_px * time_scale;

            // The upper bound fits the whole span in the width. The minimum is applied last, so it
            // wins when the two bounds conflict.
            ts = Math.min(ts, time_span / w);
            ts = Math.max(ts, min_time_scale);

            if (time_scale != ts) {
                timeScale.set(ts);

                // Keeps the time under the pointer fixed. Offset 500000, pointer 100 and scale
                // 1000 give an anchor of 600000; at scale 2000 the offset becomes 400000.
                double offset = Math.max(anchor_us - anchor_px * ts, 0.0);
                double max_offset = Math.max(time_span - w * ts, 0.0);
                timeOffset.set(Math.min(offset, max_offset));
            }
        } else if (dx != 0) {
            // Pans by dx pixels at the minimum scale, not the current one.
            double offset = Math.max(timeOffset.get() - dx * min_time_scale, 0.0);
            double max_offset = Math.max(time_span - w * time_scale, 0.0);
            offset = Math.min(offset, max_offset);
            timeOffset.set(offset);
        }
    }

    public double timeToPx(double time_us){
        //convert to position on time line
        return time_us / timeScale.get();
    }

    public DoubleProperty timeSpanProperty() {
        return timeSpan;
    }


    public DoubleProperty minTimeScaleProperty() {
        return minTimeScale;
    }

}
