// Stand-in for QMBForm's FormManager (not served): shows a form's rows in a container, one cell per
// row tagged with the row's tag, and reports each edit to the row listener.
package com.quemb.qmbform;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormManager {
    private OnFormRowValueChangedListener listener;

    public void setup(FormDescriptor form, ViewGroup container, Context context) {
        container.removeAllViews();
        for (SectionDescriptor section : form.getSections()) {
            if (section.getTitle() != null) {
                TextView header = new TextView(context);
                header.setText(section.getTitle());
                container.addView(header);
            }
            for (RowDescriptor row : section.getRows()) {
                View cell = createCell(row, context);
                cell.setTag(row.getTag());
                container.addView(cell);
            }
        }
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        this.listener = listener;
    }

    private void updateRow(RowDescriptor row, Value<?> newValue) {
        Value<?> oldValue = row.getValue();
        row.setValue(newValue);
        if (listener != null) {
            listener.onValueChanged(row, oldValue, newValue);
        }
    }

    private static String label(RowDescriptor row) {
        return row.isRequired() ? row.getTitle() + " *" : row.getTitle();
    }

    private View createCell(final RowDescriptor row, final Context context) {
        final Object current = row.getValue() == null ? null : row.getValue().getValue();
        switch (row.getRowType()) {
            case RowDescriptor.FormRowDescriptorTypeBooleanCheck: {
                CheckBox box = new CheckBox(context);
                box.setText(label(row));
                box.setChecked(Boolean.TRUE.equals(current));
                box.setOnCheckedChangeListener((b, checked) -> updateRow(row, new Value<>(checked)));
                return box;
            }
            case RowDescriptor.FormRowDescriptorTypeSelectorPickerDialog: {
                final Button button = new Button(context);
                button.setText(current == null ? label(row) : label(row) + ": " + current);
                button.setOnClickListener(v -> {
                    final List<?> options = row.getSelectorOptions();
                    int count = options == null ? 0 : options.size();
                    CharSequence[] items = new CharSequence[count];
                    for (int i = 0; i < count; i++) {
                        items[i] = String.valueOf(options.get(i));
                    }
                    new AlertDialog.Builder(context).setTitle(row.getTitle()).setItems(items, (dialog, which) -> {
                        Object option = options.get(which);
                        button.setText(label(row) + ": " + option);
                        updateRow(row, new Value<>(option));
                    }).show();
                });
                return button;
            }
            default: {
                final String type = row.getRowType();
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dateFormat.setLenient(false);
                EditText edit = new EditText(context);
                edit.setHint(label(row));
                if (RowDescriptor.FormRowDescriptorTypeDecimal.equals(type)) {
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                if (current != null) {
                    edit.setText(current instanceof Date ? dateFormat.format((Date) current) : current.toString());
                }
                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString().trim();
                        Object value = text;
                        try {
                            if (RowDescriptor.FormRowDescriptorTypeDecimal.equals(type)) {
                                value = Float.valueOf(text);
                            } else if (RowDescriptor.FormRowDescriptorTypeDate.equals(type)) {
                                value = dateFormat.parse(text);
                            }
                        } catch (NumberFormatException | ParseException e) {
                            value = null;
                        }
                        updateRow(row, text.isEmpty() || value == null ? null : new Value<>(value));
                    }
                });
                return edit;
            }
        }
    }
}
