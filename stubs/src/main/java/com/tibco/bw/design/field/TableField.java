// Stand-in for the process designer's (Eclipse) com.tibco.bw.design.field.TableField: a table with titled columns.
package com.tibco.bw.design.field;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

public class TableField extends Composite {
    private final TableViewer mViewer;

    public TableField(Composite parent, String[] columns) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        mViewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        mViewer.getTable().setHeaderVisible(true);
        for (int i = 0; i < columns.length; i++) {
            TableColumn c = new TableColumn(mViewer.getTable(), SWT.LEFT);
            c.setText(columns[i]);
            c.setWidth(200);
        }
    }

    public TableViewer getViewer() {
        return mViewer;
    }

    public void setContentProvider(IStructuredContentProvider p) {
        mViewer.setContentProvider(p);
    }

    public void setLableProvider(ITableLabelProvider p) {
        mViewer.setLabelProvider(p);
    }
}
