/*
 * Gives a JavaFX observable list whose storage is a plain ArrayList: the base class turns each
 * add, set and remove into change notifications and calls doAdd, doSet or doRemove, which edit the
 * backing list by index.
 */
package com.lb.beans;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * An ObservableList backed by an ArrayList.
 */
public class ObservableArrayList<E> extends ModifiableObservableListBase<E>
{
    private List<E> list = new ArrayList<>();

    @Override public E get(int index)
    {
        return list.get(index);
    }

    @Override public int size()
    {
        return list.size();
    }

    @Override protected void doAdd(int index, E element)
    {
        list.add(index, element);
    }

    @Override protected E doSet(int index, E element)
    {
        return list.set(index, element);
    }

    @Override protected E doRemove(int index)
    {
        return list.remove(index);
    }
}
