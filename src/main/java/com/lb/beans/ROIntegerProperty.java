/*
 * A read-only int property that background code updates through roSet, with listeners notified on
 * the JavaFX application thread, directly or via Platform.runLater.
 */
package com.lb.beans;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyIntegerPropertyBase;

public class ROIntegerProperty extends ReadOnlyIntegerPropertyBase
{
    private int value;
    private Object bean;

    public ROIntegerProperty()
    {
        this(0);
    }

    public ROIntegerProperty(int value)
    {
        this(value, null);
    }

    public ROIntegerProperty(int value, Object bean)
    {
        this.value = value;
        this.bean = bean;
    }

    public void roSet(int value)
    {
        // Assigned before notifying, so a deferred notification reads the new value; after several
        // quick roSet calls, queued notifications all see the latest value.
        this.value = value;
        if (Platform.isFxApplicationThread())
            fireValueChangedEvent();
        else
            Platform.runLater(this::fireValueChangedEvent);
    }

    @Override public Object getBean()
    {
        return bean;
    }

    @Override public String getName()
    {
        return "";
    }

	@Override
	public int get() {
		return value;
	}
}
