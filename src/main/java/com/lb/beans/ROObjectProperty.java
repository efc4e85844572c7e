package com.lb.beans;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectPropertyBase;

public class ROObjectProperty<T> extends ReadOnlyObjectPropertyBase<T>
{
    private T value;
    private Object bean;

    public ROObjectProperty()
    {
        this(null, null);
    }

    public ROObjectProperty(T value)
    {
        this(value, null);
    }

    public ROObjectProperty(T value, Object bean)
    {
        this.value = value;
        this.bean = bean;
    }

    /**
     * Do set the property. This should only be called from the background thread.
     */
    public void roSet(T newValue)
    {
        value = newValue;//make sure that by the time we notify the listeners the value exists
        if (Platform.isFxApplicationThread())
            fireValueChangedEvent();
        else
            Platform.runLater(this::fireValueChangedEvent);
    }

    @Override public T get()
    {
        return value;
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
