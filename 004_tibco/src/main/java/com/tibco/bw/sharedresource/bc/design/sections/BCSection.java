package com.tibco.bw.sharedresource.bc.design.sections;

import com.tibco.bw.core.design.resource.util.EncryptionService;
import com.tibco.bw.design.field.BWFieldFactory;
import com.tibco.bw.design.util.ModelHelper;
import com.tibco.bw.sharedresource.bc.model.helper.Messages;
import com.tibco.bw.sharedresource.common.design.sr.AbstractBWSharedResourceSection;
import com.tibco.neo.svar.svarmodel.SubstitutableObject;
import com.tibco.neo.svar.svarmodel.SubstitutionBinding;
import com.tibco.plugin.ax.bc.B2BException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * The abstract section for business connect component
 * 
 */
public abstract class BCSection extends AbstractBWSharedResourceSection {

	/**
	 * Get the form page which this section is in
	 */
	protected abstract FormPage getPage();

	/**
	 * Save the editor.
	 */
	protected void save() {
		try {
			// fork and cancelable are both false, so the save runs on the calling thread and
			// cannot be cancelled from the progress dialog.
			execute(false, false, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					getPage().getEditor().doSave(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			// Both failure kinds show the same error dialog with only the exception message.
			alert(Messages.MESSAGE_DIALOG_ERROR_SAVE, e.getMessage(), MessageDialog.ERROR,
					new String[] { Messages.MESSAGE_DIALOG_BUTTON_OK }, 0);
		} catch (InterruptedException e) {
			alert(Messages.MESSAGE_DIALOG_ERROR_SAVE, e.getMessage(), MessageDialog.ERROR,
					new String[] { Messages.MESSAGE_DIALOG_BUTTON_OK }, 0);
		}
	}
	/**
	 * Alert a dialog
	 */
	protected int alert(String title, String message, int imageType, String[] buttonLabels, int defaultIndex) {
		// The dialog is parented to the page's shell, and open returns the index of the pressed
		// button.
		MessageDialog md = new MessageDialog(getPage().getSite().getShell(), title, null, message, imageType,
				buttonLabels, defaultIndex) {
			@Override
			protected int getShellStyle() {
				// add an extra style bit to the default shell style
				return super.getShellStyle() | 0x10000000;
			}
		};
		return md.open();
	}

	protected void alertError(Throwable e) {
		e.printStackTrace();

		Throwable throwable = e;
		StringBuilder stringBuilder = new StringBuilder();
		while (throwable != null) {
			stringBuilder.append(throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
			stringBuilder.append(System.getProperty("line.separator"));
			// B2BException keeps its cause in getExceptionCause, so the walk follows that link
			// instead of getCause. Each level adds one line, outermost first; a wrapper around an
			// IOException gives two lines.
			if (throwable instanceof B2BException) {
				throwable = ((B2BException) throwable).getExceptionCause();
			} else {
				throwable = throwable.getCause();
			}
		}

		alert(e.getClass().getSimpleName() + ": " + Messages.MESSAGE_DIALOG_TITLE_ERROR, stringBuilder.toString(),
				MessageDialog.ERROR, new String[] { "OK" }, 0/* default button */);
	}

	protected void alertError(String e) {
		alert(e.getClass().getSimpleName() + ": " + Messages.MESSAGE_DIALOG_TITLE_ERROR, e, MessageDialog.ERROR,
				new String[] { "OK" }, 0/* default button */);
	}

	/**
	 * Execute time consuming operation in the background with progress dialog
	 * 
	 * @param fork
	 *            <code>true</code> Run the runnable in a thread and wait for it.<br>
	 *            <code>false</code> Block until the runnable completes.
	 * @param cancelable
	 *            must be <code>true</code> if the runnable code can be canceled.
	 * @param run
	 *            a run runnable that takes an IProgressMonitor that can be
	 *            canceled. must not be <code>null</code>.
	 * @throws InvocationTargetException
	 *             wraps any exceptions thrown by the runnable.
	 * @throws InterruptedException
	 */
	protected void execute(boolean fork, boolean cancelable, IRunnableWithProgress run)
			throws InvocationTargetException, InterruptedException {
		PlatformUI.getWorkbench().getProgressService().run(fork, cancelable, run);
	}

	/**
	 * Run the runnable in EMF transaction domain
	 */
	protected void editTransaction(EObject eObject, final Runnable runnable) {
		final TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(eObject);
		// The model must be changed inside a write transaction; a RecordingCommand on the domain's
		// command stack provides one and makes the change undoable. eObject must belong to a
		// transactional editing domain, since getEditingDomain returns null otherwise.
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			protected void doExecute() {
				runnable.run();
			}
		});
	}

	protected BWFieldFactory getBwFieldFactory() {
		return BWFieldFactory.getInstance();
	}

	/**
	 * Encrypt the password
	 */
	protected String encryptPassword(String input) {
		return EncryptionService.INSTANCE.getEncryptor().encrypt(input);
	}

	/**
	 * Decrypt the password
	 */
	protected String decryptPassword(String input) {
		return EncryptionService.INSTANCE.getEncryptor().decrypt(input);
	}

	/**
	 * Get the value of the attribute. Try to resolve the module property name
	 */
	protected Object getAtrributeValue(SubstitutableObject model, EStructuralFeature attribute) {
		Object value = model.eGet(attribute);
		EList<?> bindings = model.getSubstitutionBindings();
		for (Object o : bindings) {
			SubstitutionBinding binding = (SubstitutionBinding) o;
			// A binding whose template names this attribute replaces the raw value with the module
			// property's value. If several match, the last one wins.
			if (binding.getTemplate().equals(attribute.getName())) {
				value = ModelHelper.INSTANCE.getModulePropertyValue(model, binding.getPropName());
			}
		}
		return value;
	}
}
