// Stand-in for the process designer's (Eclipse) binding manager of shared resource sections (what getBindingManager returns): keeps a widget and a model attribute equal, changing the model inside its editing domain's transaction.
package com.tibco.bw.sharedresource.common.design.sr;

import com.tibco.bw.design.field.PasswordField;
import com.tibco.bw.design.field.SRAttributeBindingField;
import com.tibco.bw.design.field.viewer.CustomComboViewer;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class BindingManager {
    /** Shows the attribute in the widget and writes the widget's changes back. */
    public void bind(Object widget, final EObject model, final EStructuralFeature feature) {
        if (widget instanceof SRAttributeBindingField) {
            widget = ((SRAttributeBindingField) widget).getControl();
        }
        if (widget instanceof PasswordField) {
            widget = ((PasswordField) widget).getText();
        }
        Object v = model.eGet(feature);
        if (widget instanceof Text) {
            final Text t = (Text) widget;
            t.setText(v == null ? "" : v.toString());
            t.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    set(model, feature, convert(feature, t.getText()));
                }
            });
        } else if (widget instanceof Button) {
            final Button b = (Button) widget;
            b.setSelection(Boolean.TRUE.equals(v));
            b.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    set(model, feature, Boolean.valueOf(b.getSelection()));
                }
            });
        } else if (widget instanceof Spinner) {
            final Spinner s = (Spinner) widget;
            if (v instanceof Integer) {
                s.setSelection(((Integer) v).intValue());
            }
            s.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    set(model, feature, Integer.valueOf(s.getSelection()));
                }
            });
        }
    }

    public void bindCustomViewer(final CustomComboViewer viewer, final EObject model, final EStructuralFeature feature) {
        Object v = model.eGet(feature);
        if (v != null) {
            viewer.setSelection(new StructuredSelection(v));
        }
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                Object sel = ((IStructuredSelection) e.getSelection()).getFirstElement();
                set(model, feature, sel);
            }
        });
    }

    private static Object convert(EStructuralFeature f, String text) {
        Class c = f.getEType().getInstanceClass();
        if (c == int.class || c == Integer.class) {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return Integer.valueOf(0);
            }
        }
        if (c == boolean.class || c == Boolean.class) {
            return Boolean.valueOf(text.trim());
        }
        return text;
    }

    static void set(final EObject model, final EStructuralFeature feature, final Object value) {
        Object old = model.eGet(feature);
        if (old == null ? value == null : old.equals(value)) {
            return;
        }
        TransactionalEditingDomain d = TransactionUtil.getEditingDomain(model);
        if (d == null) {
            model.eSet(feature, value);
            return;
        }
        d.getCommandStack().execute(new RecordingCommand(d) {
            protected void doExecute() {
                model.eSet(feature, value);
            }
        });
    }
}
