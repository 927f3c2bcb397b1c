// Stand-in for QMBForm's row listener (not served): told of each edit of a row's value. newValue is
// null when the row was emptied.
package com.quemb.qmbform.descriptor;

public interface OnFormRowValueChangedListener {
    void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue);
}
