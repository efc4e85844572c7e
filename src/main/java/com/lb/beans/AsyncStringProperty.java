/*
 * A string property whose own set and setValue only write a separate pending property, so
 * background code can write or bind there without touching the main value. Calling commit copies a
 * value into the main value, on the JavaFX application thread: directly if already there,
 * otherwise queued with Platform.runLater.
 */
package com.lb.beans;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.StringPropertyBase;

/**
 * This bean works like it's super but is bindable to background
 * threads.
 *
 */
public class AsyncStringProperty extends StringPropertyBase
{
    private StringProperty pending;
    private Object bean;

    public AsyncStringProperty()
    {
        this("");
    }

    public AsyncStringProperty(String value)
    {
        this(value, null);
    }

    public AsyncStringProperty(String value, Object bean)
    {
        super(value);
        this.bean = bean;
        // Pending starts as null, not as the initial value, so pendingProperty() reads null until
        // set is first called.
        pending = new SimpleStringProperty(null);
    }

    public StringProperty pendingProperty()
    {
        return pending;
    }

    public void commit(String value)//commit the pending value
    {
        if (Platform.isFxApplicationThread())
            super.set(value);
        else
            Platform.runLater(() -> super.set(value));
    }

    @Override
    public void set(String newValue)//overwrite the pending value
    {
    	pending.set(newValue);
    }
    
    @Override
    public void setValue(String value)//overwrite the pending value
    {
    	set(value);
    }

    @Override
    public Object getBean()
    {
        return bean;
    }

    @Override
    public String getName()
    {
        return null;
    }
}
