package com.lb.beans;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringPropertyBase;

public class ROStringProperty extends ReadOnlyStringPropertyBase
{
    private String value;
    private Object bean;

    public ROStringProperty()
    {
        this(null);
    }

    public ROStringProperty(String value)
    {
        this(value, null);
    }

    public ROStringProperty(String value, Object bean)
    {
        this.value = value;
        this.bean = bean;
    }

    /**
     * Do set the property. This should only be called from the background thread.
     */
    public void roSet(String newValue)
    {
        value = newValue;//make sure that by the time we notify the listeners the value exists
        if (Platform.isFxApplicationThread())
            fireValueChangedEvent();
        else
            Platform.runLater(this::fireValueChangedEvent);
    }

    @Override public String get()
    {
        return value == null ? "" : value;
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
