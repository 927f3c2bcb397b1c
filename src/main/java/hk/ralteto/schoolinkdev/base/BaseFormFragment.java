/*
 * Base for form screens: the layout supplies formContainer, subclasses fill formDescriptor and
 * call showForm, which builds the rows through FormManager and registers this fragment as the
 * change listener. getFormValue reads back what the listener stored, unwrapping Value holders.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen holding a QMBForm form. Each edit of a row reaches onValueChanged, which keeps the
 * values in formValues by row tag.
 */
public abstract class BaseFormFragment extends BaseFragment implements OnFormRowValueChangedListener {
    public Map<String, Object> formValues = new HashMap<>();
    /**
     * Subclasses add their sections here before calling showForm, which hands it to FormManager.
     */
    public FormDescriptor formDescriptor = FormDescriptor.newInstance();
    public FormManager formManager = new FormManager();
    public ViewGroup formContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        formContainer = view.findViewById(R.id.formContainer);
    }

    /** Shows the rows of formDescriptor (on the UI thread). */
    public void showForm() {
        // Needs formContainer and an attached activity, so it can only be called after
        // onViewCreated.
        formManager.setup(formDescriptor, formContainer, getActivity());
        formManager.setOnFormRowValueChangedListener(this);
    }

    /** The stored value of a row, taken out of its Value; null when the row is empty. */
    public Object getFormValue(String tag) {
        Object value = formValues.get(tag);
        // A row may store a Value holder or a plain object, and both come back as the plain value:
        // a Value holding 3 returns 3. An unknown tag gives null.
        return value instanceof Value ? ((Value<?>) value).getValue() : value;
    }

    /** Fills the option lists the rows pick from. */
    public void populateOptions() {
    }
}
