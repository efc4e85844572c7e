package com.lb.beans;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleObjectProperty;

/**
 * ObjectPropertyBase 을 상속한다. JavaFX 에서 백그라운드 스레드의
 * 메소드를 이 property 에 바인드하는 경우 JavaFX 스레드에서 실행되는 메소드에
 * 갖춰진 bindable property 를 쓸 수 있다. 이 auxiliary 프로퍼티는 이것을 가능케 한다.
 * 백그라운드 스레드가 필요로 하면 set( .. ) 해서 pendingProperty() 로 바인드한다.
 * commit() 하면 그 값을 main 값으로 설정한다(stuff 가 바인드된).
 */
public class AsyncObjectProperty<T> extends ObjectPropertyBase<T>
{
    private ObjectProperty<T> pending;
    private Object bean;

    public AsyncObjectProperty()
    {
        this(null);
    }

    public AsyncObjectProperty(T value)
    {
        this(value, null);
    }

    public AsyncObjectProperty(T value, Object bean)
    {
        super(value);
        this.bean = bean;
        pending = new SimpleObjectProperty<>(null);
    }

    public ObjectProperty<T> pendingProperty()
    {
        return pending;
    }
    public void commit(T value)
    {
        if (Platform.isFxApplicationThread())
            super.set(value);
        else
            Platform.runLater(() -> super.set(value));
    }

    @Override public void set(T newValue)
    {
    	pending.set(newValue);
    }
    public void setValue(T value)
    {
    	set(value);
    }

    public Object getBean()
    {
        return bean;
    }

    public String getName()
    {
        return "";
    }
}
