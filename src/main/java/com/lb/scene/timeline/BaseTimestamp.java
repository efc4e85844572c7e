/*
 * Keeps a time value and a node's horizontal translation in step through a linear mapping between
 * time and pixels. timeScale is time per pixel, timeOffset is subtracted before scaling, and
 * origin is a pixel shift applied after. bindTo lets a child share a parent's offset, scale and
 * span.
 */
package com.lb.scene.timeline;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

public class BaseTimestamp {


    protected DoubleProperty timestamp = new SimpleDoubleProperty(0);
    protected DoubleProperty timeScale = new SimpleDoubleProperty(1);
    protected DoubleProperty timeOffset = new SimpleDoubleProperty(0);
    protected DoubleProperty timeSpan = new SimpleDoubleProperty(0);
    protected DoubleProperty origin = new SimpleDoubleProperty(0);

    public void wrap(Node node){

        // Example: timestamp 5000, offset 1000, scale 1000 and origin 0 give pixel 4.
        final NumberBinding timestamp_px = Bindings.subtract(Bindings.divide(Bindings.subtract(timestamp,timeOffset), timeScale),origin) ;

        // One listener serves both directions. It detaches from the side it writes to so the write
        // does not echo back. Nothing is copied at wrap time, so the two sides meet only on a
        // later change.
        class TranslateListener implements ChangeListener<Number> {

            @Override
            public void changed(ObservableValue<? extends Number> val, Number oldVal, Number newVal) {

                final DoubleProperty translateX = node.translateXProperty();
                if(val == translateX){
                    timestamp_px.removeListener(this);
                    // Inverse mapping: with the numbers above, moving to pixel 6 sets timestamp to
                    // 7000.
                    timestamp.set( (newVal.doubleValue()+origin.get()) * timeScale.get() + timeOffset.get() );
                    timestamp_px.addListener(this);
                } else {
                    translateX.removeListener(this);
                    translateX.set( newVal.doubleValue());
                    translateX.addListener(this);
                }

            }
        }

        final TranslateListener l = new TranslateListener();
        timestamp_px.addListener(l);
        node.translateXProperty().addListener(l);
    }

    /**
     * Timestamp and origin stay independent of the parent.
     */
    public void bindTo(BaseTimestamp parent){
        timeOffset.bind(parent.timeOffset);
        timeScale.bind(parent.timeScale);
        timeSpan.bind(parent.timeSpan);
    }


    public DoubleProperty timestampProperty() {
        return timestamp;
    }

    public DoubleProperty timeScaleProperty() {
        return timeScale;
    }

    public DoubleProperty timeOffsetProperty() {
        return timeOffset;
    }

    public DoubleProperty originProperty(){
        return origin;
    }

}
