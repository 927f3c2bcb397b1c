// Stand-in for QMBForm's SectionDescriptor (not served): a titled group of rows.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class SectionDescriptor {
    private final String tag;
    private final String title;
    private final List<RowDescriptor> rows = new ArrayList<>();

    private SectionDescriptor(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    public static SectionDescriptor newInstance(String tag, String title) {
        return new SectionDescriptor(tag, title);
    }

    public String getTag() {
        return tag;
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
