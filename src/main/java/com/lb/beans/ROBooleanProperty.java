package com.lb.beans;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanPropertyBase;

public class ROBooleanProperty extends ReadOnlyBooleanPropertyBase
{
    private boolean value;
    private Object bean;

    public ROBooleanProperty()
    {
        this(false);
    }

    public ROBooleanProperty(boolean value)
    {
        this(value, null);
    }

    public ROBooleanProperty(boolean value, Object bean)
    {
        this.value = value;
        this.bean = bean;
    }

    @Override public final boolean get()
    {
        return value;
    }

    /**
     * Do set the property. This should only be called from the background thread.
     */
    public void roSet(boolean newValue)
    {
        value = newValue;//make sure that by the time we notify the listeners the value exists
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
}
