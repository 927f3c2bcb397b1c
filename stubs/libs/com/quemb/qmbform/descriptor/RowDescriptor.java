// Stand-in for QMBForm's RowDescriptor (not served): one form row, its tag, type, title and value.
// Selector rows pick from selectorOptions, shown by their toString().
package com.quemb.qmbform.descriptor;

import java.util.List;

public class RowDescriptor {
    public static final String FormRowDescriptorTypeText = "text";
    /** A Float value. */
    public static final String FormRowDescriptorTypeDecimal = "decimal";
    /** A java.util.Date value, typed as yyyy-MM-dd. */
    public static final String FormRowDescriptorTypeDate = "date";
    /** A Boolean value. */
    public static final String FormRowDescriptorTypeBooleanCheck = "booleanCheck";
    /** One of the selector options. */
    public static final String FormRowDescriptorTypeSelectorPickerDialog = "selectorPickerDialog";

    private final String tag;
    private final String rowType;
    private final String title;
    private Value<?> value;
    private boolean required;
    private List<?> selectorOptions;

    private RowDescriptor(String tag, String rowType, String title, Value<?> value) {
        this.tag = tag;
        this.rowType = rowType;
        this.title = title;
        this.value = value;
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title, Value<?> value) {
        return new RowDescriptor(tag, rowType, title, value);
    }

    public String getTag() {
        return tag;
    }

    public String getRowType() {
        return rowType;
    }

    public String getTitle() {
        return title;
    }

    public Value<?> getValue() {
        return value;
    }

    public void setValue(Value<?> value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<?> getSelectorOptions() {
        return selectorOptions;
    }

    public void setSelectorOptions(List<?> selectorOptions) {
        this.selectorOptions = selectorOptions;
    }
}
