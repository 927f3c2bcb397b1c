// Stand-in for QMBForm's Value (not served): the value a form row holds.
package com.quemb.qmbform.descriptor;

public class Value<T> {
    private T value;

    public Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
