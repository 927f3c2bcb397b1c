// Stand-in for QMBForm's SectionDescriptor (not served): a titled group of rows.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class SectionDescriptor {
    private final String title;
    private final List<RowDescriptor> rows = new ArrayList<>();

    private SectionDescriptor(String title) {
        this.title = title;
    }

    public static SectionDescriptor newInstance(String tag, String title) {
        // The tag is dropped here, while QMBForm keeps it for getTag.
        return new SectionDescriptor(title);
    }

    public String getTitle() {
        return title;
    }

    public void addRow(RowDescriptor row) {
        rows.add(row);
    }

    public List<RowDescriptor> getRows() {
        return rows;
    }
}
