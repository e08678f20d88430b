/*
 * Builds a form section that reads an installation's configuration from a JDBC configuration store
 * and writes it into the BCConnection model under edit. Controls are created in createChildControl
 * and bound to model features in initBindings. Two EMF adapters on the connection keep the
 * protocol combo and the imported-operations table in step with the model. The Update button
 * connects, then fetches the installation name, the protocol names, the PP transport (optionally
 * with its transport settings and certificates) and the operations of each protocol. The Import
 * button connects, writes the selected operations, loads schemas and clears the protocol list.
 * Both flows share the open `info` handle, `protocolOperations` and `selectedOperations`, stop at
 * the first step that returns false, and call disconnect on every return path.
 */
package com.tibco.bw.sharedresource.bc.design.sections;

import com.tibco.ax.fw.cfg.common.BCTibrvQosType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.impl.db.ddl.DbDdlUtil;
import com.tibco.bw.design.field.SRAttributeBindingField;
import com.tibco.bw.design.field.TableField;
import com.tibco.bw.design.field.viewer.CustomComboViewer;
import com.tibco.bw.design.util.BWResourceUtil;
import com.tibco.bw.design.util.PropertyTypeQnameConstants;
import com.tibco.bw.sharedresource.bc.design.BCUIPlugin;
import com.tibco.bw.sharedresource.bc.design.schemas.BCSchemas;
import com.tibco.bw.sharedresource.bc.design.wizard.BCSharedResourceEditor;
import com.tibco.bw.sharedresource.bc.design.wizard.BcConfigurationPage;
import com.tibco.bw.sharedresource.bc.design.wizard.BcTransportPage;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCCertificate;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCOperation;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrFactory;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrPackage;
import com.tibco.bw.sharedresource.bc.model.helper.Messages;
import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.plugin.ax.client.impl.BCInstallationInfoImpl;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TIBCOSecurity;
import com.tibco.xml.datamodel.XiNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.X509Certificate;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BCConfigurationSection extends BCSection {
	/**
	 * Name passed as the driver class to both DbDdlUtil.testInstall and
	 * BCInstallationInfoImpl.initialize; the real JDBC driver is handed over separately, through
	 * DriverAdapterManager.setDriver in setupDriver.
	 */
	private static final String JDBC_DRIVER_ADAPTER = "com.tibco.bw.sharedresource.bc.configstore.driver.DriverAdapter";
	private BcConfigurationPage page;
	/**
	 * Starts as an unconnected instance. connect closes it and replaces it with a freshly
	 * initialized one, and disconnect closes it and sets it to null, so the fetch and import steps
	 * may only use it between those two calls.
	 */
	private BCInstallationInfoImpl info = new BCInstallationInfoImpl();
	/**
	 * Each entry is read as a pair: index 0 is a protocol name and index 1 is that protocol's
	 * List<String> of operation names. It is refilled by fetchProtocolsFromConfigStore.
	 */
	List<Object[]> protocolOperations = new ArrayList<Object[]>();
	/**
	 * Operation names the Import flow uses. It is reset to every operation of the current protocol
	 * whenever the protocol changes or the select box is unchecked, and it is narrowed by the
	 * selection dialog.
	 */
	List<String> selectedOperations = new ArrayList<String>();

	private Text installationName;
	private Text ppTransport;
	private Button updatePpTransport;
	private CustomComboViewer protocol;
	private Adapter protocolAdapter;

	public BCConfigurationSection(BcConfigurationPage page) {
		this.page = page;
	}

	/**
	 * Controls are added in display order, each label just before its control. This must run
	 * before initBindings, because every bind method reads the fields assigned here.
	 */
	@Override
	protected void createChildControl(FormToolkit formToolkit,
			Composite sectionComposite) {
		createInstallationName(formToolkit, sectionComposite);
		createPpTransport(formToolkit, sectionComposite);
		createUpdatePpTransport(formToolkit, sectionComposite);
		createProtocol(formToolkit, sectionComposite);
		createSelectOperations(formToolkit, sectionComposite);
		createImportedOperations(formToolkit, sectionComposite);
		createUseSmartId(formToolkit, sectionComposite);
		createSmartIdComposite(formToolkit, sectionComposite);
		createUpdateButton(formToolkit, sectionComposite);
		createImportButton(formToolkit, sectionComposite);
	}

	@Override
	protected String getSectionHeaderLabel() {
		return "BusinessConnect Configuration";
	}

	@Override
	protected void initBindings() {
		bindInstallationName();
		bindPpTransport();
		bindUpdatePpTransport();
		bindProtocol();
		bindImportedOperations();
		bindUseSmartId();
		bindSmartIdComposite();
	}

	@Override
	protected FormPage getPage() {
		return page;
	}

	@Override
	protected void dispose() {
		if (importedOperationsAdapter != null) {
			getInput().eAdapters().remove(importedOperationsAdapter);
			importedOperationsAdapter = null;
		}

		if (protocolAdapter != null) {
			getInput().eAdapters().remove(protocolAdapter);
			protocolAdapter = null;
		}
		super.dispose();
	}

	private void createInstallationName(FormToolkit formToolkit,
			Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite,
				Messages.FIELD_LABEL_INSTALLATION_NAME, false);
		// Read-only, because the value is only ever written by the Update flow.
		installationName = getBwFieldFactory().createTextBox(sectionComposite);
		installationName.setEnabled(false);
	}

	private void bindInstallationName() {
		getBindingManager().bind(installationName, getInput(),
				BcsrPackage.Literals.BC_CONNECTION__INSTALLATION_NAME);
	}

	private void createPpTransport(FormToolkit formToolkit,
			Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite,
				Messages.FIELD_LABEL_PP_TRANSPORT, false);
		ppTransport = getBwFieldFactory().createTextBox(sectionComposite);
		ppTransport.setEnabled(false);
		// The listener also fires when the binding pushes a model value into the text, so a PP
		// transport fetched from the store switches the transport page at once.
		ppTransport.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				changePpTransport();
			}
		});
	}

	private void bindPpTransport() {
		getBindingManager().bind(ppTransport, getInput(),
				BcsrPackage.Literals.BC_CONNECTION__PP_TRANSPORT);
	}

	/**
	 * Maps the text to the transport page type: empty or null gives EMPTY and disables the update
	 * checkbox, "Tibrv" gives RENDEZVOUS and "JMS" gives JMS, both enabling it. Any other text
	 * changes nothing. These strings are the ones fetchPPTransportFromConfigStore writes.
	 */
	private void changePpTransport() {
		BCSharedResourceEditor editor = (BCSharedResourceEditor) getPage()
				.getEditor();
		if (ppTransport.getText() == null
				|| "".equals(ppTransport.getText())) {
			try {
				editor.getTransportPage().setPPTransporType(
						BcTransportPage.PPTransportType.EMPTY);
			} catch (PartInitException e) {
				alertError(e);
			}
			updatePpTransport.setEnabled(false);
		} else if ("Tibrv".equals(ppTransport.getText())) {
			try {
				editor.getTransportPage().setPPTransporType(
						BcTransportPage.PPTransportType.RENDEZVOUS);
			} catch (PartInitException e) {
				alertError(e);
			}
			updatePpTransport.setEnabled(true);
		} else if ("JMS".equals(ppTransport.getText())){
			try {
				editor.getTransportPage().setPPTransporType(
						BcTransportPage.PPTransportType.JMS);
			} catch (PartInitException e) {
				alertError(e);
			}
			updatePpTransport.setEnabled(true);
		}
	}

	private void createUpdatePpTransport(FormToolkit formToolkit,
			Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite,
				Messages.FIELD_LABEL_UPDATE_PP_TRANSPORT, false);
		updatePpTransport = getBwFieldFactory()
				.createCheckBox(sectionComposite);
	}

	private void bindUpdatePpTransport() {
		getBindingManager().bind(updatePpTransport, getInput(),
				BcsrPackage.Literals.BC_CONNECTION__UPDATE_PP_TRANSPORT);
	}

	private List<String> currentProtocols = new ArrayList<String>();
	private Button selectOperations;
	private TableField importedOperations;
	private Adapter importedOperationsAdapter;
	private SRAttributeBindingField useSmartId;
	private Composite smartIdComposite;
	private StackLayout smartIdLayout;
	private Composite smartIdShowComposite;
	private SRAttributeBindingField smartId;
	private Button updateButton;
	private Button importButton;

	private void createProtocol(FormToolkit formToolkit,
			Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite,
				Messages.FIELD_LABEL_PROTOCOL, false);
		protocol = getBwFieldFactory().createComboViewer(sectionComposite);
		protocol.getControl().setEnabled(false);
		protocol.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				changeProtocol(event);
			}
		});
	}

	private void bindProtocol() {
		// Seeds the combo with only the saved protocol, so the stored value can be shown before
		// any fetch has filled the list.
		BCConnection connection = (BCConnection) getInput();
		if (connection.getProtocol() != null
				&& !"".equals(connection.getProtocol())) {
			protocol.add(connection.getProtocol());
		}

		// Replacing the adapter, rather than adding a second one, keeps a repeated bind from
		// running changeProtocols twice per notification.
		if (protocolAdapter != null) {
			connection.eAdapters().remove(protocolAdapter);
		}
		protocolAdapter = new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				if (BcsrPackage.Literals.BC_CONNECTION__PROTOCOLS
						.equals(msg.getFeature())) {
					changeProtocols(msg);
				}
			}
		};
		connection.eAdapters().add(protocolAdapter);

		// Bound after seeding, so the combo already holds an item matching the model value.
		getBindingManager().bindCustomViewer(protocol, getInput(),
				BcsrPackage.Literals.BC_CONNECTION__PROTOCOL);

	}

	/**
	 * Any protocol choice resets the import selection to all of that protocol's operations and
	 * unchecks the select box, so a dialog narrowing never carries over to another protocol.
	 */
	private void changeProtocol(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		if (selection.isEmpty()) {
			// An empty selection yields an empty operation list, because no entry's protocol name
			// equals null.
			selecteAllOperationsByProtocol(null);
			selectOperations.setSelection(false);
			return;
		}
		String protocol = selection.getFirstElement().toString();
		selecteAllOperationsByProtocol(protocol);
		selectOperations.setSelection(false);
	}

	/**
	 * Rebuilds the protocol combo from a change to PROTOCOLS. On ADD, the list is the connection's
	 * protocols plus the new value, unless the list already holds it. ADD_MANY and
	 * REMOVE_MANY take the notification's new value list. On REMOVE, the removed value is taken
	 * out of the current protocols.
	 */
	private void changeProtocols(Notification msg) {
		final BCConnection connection = (BCConnection) getInput();
		final List<String> nValue = new ArrayList<String>();
		// Snapshot of the items the combo received on the previous call, used to clear them when
		// the list becomes empty.
		final List<String> oValue = new ArrayList<String>(currentProtocols);
		// The model list already holds the added value when the notification arrives, so the
		// contains check keeps it from being listed twice. For example, protocols [A, B] plus new
		// value B gives [A, B].
		if (Notification.ADD == msg.getEventType()) {
			String nv = (String) msg.getNewValue();
			nValue.addAll(connection.getProtocols());
			if (nv != null && !nValue.contains(nv)) {
				nValue.add(nv);
			}
		} else if (Notification.ADD_MANY == msg.getEventType()
				|| Notification.REMOVE_MANY == msg.getEventType()) {
			// The new value is taken as the complete list; a null value leaves nValue empty, and
			// the empty branch below is taken.
			List<String> nv = (List<String>) msg.getNewValue();
			if (nv != null) {
				nValue.addAll(nv);
			}
		} else if (Notification.REMOVE == msg.getEventType()) {
			String ov = (String) msg.getOldValue();
			nValue.addAll(connection.getProtocols());
			// List.remove drops only the first matching entry, so with [A, A, B] and a removed A
			// the result is [A, B].
			nValue.remove(ov);
		}

		final String protocolValue = connection.getProtocol();

		// With no protocols the combo holds only the saved value and is disabled, Import is turned
		// off and Update back on, and the select box is cleared.
		if (nValue.size() == 0) {
			protocol.remove(oValue.toArray());
			protocol.add(protocolValue);
			protocol.getControl().setEnabled(false);
			editTransaction(connection, new Runnable() {
				public void run() {
					connection.setProtocol(protocolValue);
				}
			});

			importButton.setEnabled(false);
			updateButton.setEnabled(true);
			selectOperations.setEnabled(false);
			selectOperations.setSelection(false);
		} else {
			// The saved value was added to the combo by bindProtocol; it is taken out first so it
			// is not shown twice when nValue also holds it.
			if (protocolValue != null) {
				protocol.remove(protocolValue);
			}

			protocol.add(nValue.toArray());
			protocol.getControl().setEnabled(true);
			// Keeps the saved protocol if it is still offered; otherwise the first list entry is
			// used. For example, nValue [P, Q] with a saved value of R sets the protocol to P.
			if (nValue.contains(protocolValue)) {
				editTransaction(connection, new Runnable() {
					public void run() {
						connection.setProtocol(protocolValue);
					}
				});
			} else {
				final String defaultProtocolValue = nValue.iterator().next();
				editTransaction(connection, new Runnable() {
					public void run() {
						connection.setProtocol(defaultProtocolValue);
					}
				});
			}

			importButton.setEnabled(true);
			updateButton.setEnabled(false);
			selectOperations.setEnabled(true);
		}

		// Becomes the oValue baseline for the next notification.
		currentProtocols.clear();
		currentProtocols.addAll(nValue);
	}

	void createSelectOperations(FormToolkit formToolkit,
			Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite,
				Messages.FIELD_LABEL_SELECTED_OPERATIONS, false);
		selectOperations = getBwFieldFactory().createCheckBox(sectionComposite);
		selectOperations.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeSelectOperations(e);
			}
		});
		// Stays disabled until changeProtocols receives a non-empty protocol list.
		selectOperations.setEnabled(false);
	}

	/**
	 * When checked, opens a dialog that lists all operations of the current protocol, with the
	 * current selection pre-checked. On OK, retainAll keeps only names that are in both the old
	 * selection and the result, so [a, b, c] with b unchecked becomes [a, c]. Cancel returns a
	 * null result and leaves the list unchanged. Unchecking the box restores the full list.
	 */
	void changeSelectOperations(SelectionEvent e) {
		if (selectOperations.getSelection()) {
			BCConnection connection = (BCConnection) getInput();
			List<String> operations = getAllOperationsByProtocol(connection
					.getProtocol());
			ListSelectionDialog dialog = new ListSelectionDialog(
					selectOperations.getShell(), operations,
					new IStructuredContentProvider() {
						public void inputChanged(Viewer viewer,
								Object oldInput, Object newInput) {
						}

						public void dispose() {
						}

						public Object[] getElements(Object inputElement) {
							@SuppressWarnings("unchecked")
							List<String> operations = (List<String>) inputElement;
							return operations.toArray();
						}
					},
					new LabelProvider(),
					Messages
							.bind(
									Messages.MESSAGE_DIALOG_INFO_SELECT_OPERATIONS_TO_IMPORT_FOR_PROTOCOL,
									connection.getProtocol())
							);
			dialog.setInitialElementSelections(selectedOperations);
			dialog
					.setTitle(Messages.MESSAGE_DIALOG_TITLE_SELECT_OPERATIONS);
			dialog.open();
			if (dialog.getResult() != null) {
				selectedOperations.retainAll(Arrays.asList(dialog.getResult()));
			}
		} else {
			selecteAllOperationsByProtocol(((BCConnection) getInput())
					.getProtocol());
		}
	}

	private void createImportedOperations(FormToolkit formToolkit,
			Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite,
				Messages.FIELD_LABEL_IMPORTED_OPERATIONS, false);
		importedOperations = getBwFieldFactory()
				.createTableField(
						sectionComposite,
						new String[] { Messages.FIELD_LABEL_IMPORTED_OPERATIONS_NAME });
		// The viewer input is the connection itself, and the rows are its imported operations.
		importedOperations.setContentProvider(new ArrayContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				BCConnection connection = ((BCConnection) inputElement);
				return connection.getImportedOperations().toArray();
			}
		});
		importedOperations.setLableProvider(new ITableLabelProvider() {

			public void removeListener(ILabelProviderListener listener) {
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void dispose() {
			}

			public void addListener(ILabelProviderListener listener) {
			}

			// The table has one column, so every column index shows the operation name.
			public String getColumnText(Object element, int columnIndex) {
				return ((BCOperation) element).getName();
			}

			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});

		final GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		// Fixed preferred height, so the table keeps visible rows even when it has few entries.
		gridData.heightHint = 120;

		importedOperations.setLayoutData(gridData);
	}

	/**
	 * Besides the binding, the adapter resets the viewer input on every change to the imported
	 * operations, so the table redraws after an import replaces the list.
	 */
	private void bindImportedOperations() {
		getBindingManager()
				.bind(
						importedOperations,
						getInput(),
						BcsrPackage.Literals.BC_CONNECTION__IMPORTED_OPERATIONS);
		final TableViewer tableViewer = importedOperations.getViewer();
		tableViewer.setInput(getInput());
		if (importedOperationsAdapter != null) {
			getInput().eAdapters().remove(importedOperationsAdapter);
		}
		importedOperationsAdapter = new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				if (BcsrPackage.Literals.BC_CONNECTION__IMPORTED_OPERATIONS
						.equals(msg.getFeature())) {
					tableViewer.setInput(getInput());
				}
			}
		};
		getInput().eAdapters().add(importedOperationsAdapter);
	}

	private void createUseSmartId(FormToolkit formToolkit,
			Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite,
                Messages.FIELD_LABEL_USE_SMART_ID,
				false);
		Button button = getBwFieldFactory().createCheckBox(sectionComposite);
		useSmartId = getBwFieldFactory().createSRAttributeBindingField(
				sectionComposite, button, PropertyTypeQnameConstants.BOOLEAN_PRIMITIVE);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeUseSmartId(e);
			}
		});
	}

	/**
	 * Chooses the initial stack page from the model value; a null top control leaves the smart ID
	 * field hidden.
	 */
	private void bindUseSmartId() {
		getBindingManager().bind(useSmartId, getInput(),
				BcsrPackage.Literals.BC_CONNECTION__USE_SMART_ID);
		BCConnection connection = (BCConnection) getInput();
		if (connection.isUseSmartId()) {
			smartIdLayout.topControl = smartIdShowComposite;
		} else {
			smartIdLayout.topControl = null;
		}
	}

	private void changeUseSmartId(SelectionEvent e) {
		Button checkBox = (Button) useSmartId.getControl();
		if (checkBox.getSelection()) {
			smartIdLayout.topControl = smartIdShowComposite;
		} else {
			smartIdLayout.topControl = null;
		}
		// A StackLayout only shows a new top control after the composite is laid out again.
		smartIdComposite.layout();
	}

	private void createSmartIdComposite(FormToolkit formToolkit,
			Composite sectionComposite) {
		smartIdComposite = formToolkit.createComposite(sectionComposite);

		smartIdLayout = new StackLayout();
		final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// Spans both grid columns, so the hidden or shown smart ID row takes a full line under the
		// checkbox.
		gridData.horizontalSpan = 2;
		smartIdComposite.setLayout(smartIdLayout);
		smartIdComposite.setLayoutData(gridData);

		createSmartIdShowComposite(formToolkit, smartIdComposite);
	}

	private void bindSmartIdComposite() {
		bindSmartIdShowComposite();
	}

	private void createSmartIdShowComposite(FormToolkit formToolkit,
			Composite smartIdComposite) {
		smartIdShowComposite = formToolkit.createComposite(smartIdComposite);
		// Two columns hold the smart ID label and its text box side by side.
		smartIdShowComposite.setLayout(new GridLayout(2, false));

		createSmartId(formToolkit, smartIdShowComposite);
	}

	private void bindSmartIdShowComposite() {
		bindSmartId();
	}

	private void createSmartId(FormToolkit formToolkit,
			Composite smartIdShowComposite) {
		getBwFieldFactory().createLabel(smartIdShowComposite,
				Messages.FIELD_LABEL_SMART_ID, false);

		Text text = getBwFieldFactory()
				.createTextBox(smartIdShowComposite);
		smartId = getBwFieldFactory().createSRAttributeBindingField(smartIdShowComposite,
				text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}

	private void bindSmartId() {
		getBindingManager().bind(smartId, getInput(),
				BcsrPackage.Literals.BC_CONNECTION__SMART_ID);
	}

	private void createUpdateButton(FormToolkit formToolkit,
			Composite sectionComposite) {
		updateButton = getBwFieldFactory()
				.createButton(
						sectionComposite,
						Messages.BUTTON_LABEL_UPDATE,
						Messages.BUTTON_TOOLTIP_UPDATE,
						null);
		// Update starts enabled and Import disabled; changeProtocols swaps the two depending on
		// whether protocols are listed.
		updateButton.setEnabled(true);
		updateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clickUpdateButton();
			}
		});
	}

	/**
	 * The steps run in a fixed order: protocol names must come before the PP transport and
	 * operations, because both read connection.getProtocol, which
	 * fetchProtocolNamesFromConfigStore may set. Any step returning false closes the connection
	 * and ends the task; exceptions thrown by execute are shown through alertError.
	 */
	private void clickUpdateButton() {
		try {
			execute(false, true,  new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.PROGRESS_UPDATE_UPDATING_FROM_CONFIGURATION_STORE, 100);
					monitor.subTask(Messages.PROGRESS_UPDATE_CONNECT_TO_CONFIGSTORE);
					if (!connect()) {
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(20);
					
					monitor.subTask(Messages.PROGRESS_UPDATE_FETCH_INSTALLATION_NAME);
					if (!fetchInstallationNameFromConfigStore()) {
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(25);
					
					monitor.subTask(Messages.PROGRESS_UPDATE_FETCH_PROTOCOL_NAMES);
					if (!fetchProtocolNamesFromConfigStore()) {
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(30);
					
					monitor.subTask(Messages.PROGRESS_UPDATE_FETCH_PP_TRANSPORT);
					if (!fetchPPTransportFromConfigStore()) {
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(40);
					
					monitor.subTask(Messages.PROGRESS_UPDATE_FETCH_PROTOCOLS);
					if (!fetchProtocolsFromConfigStore()) {
						disconnect();
						monitor.done();
						return;
					} 
					monitor.worked(80);
					disconnect();
					monitor.done();
					
				}});
		} catch (InvocationTargetException e) {
			alertError(e);
		} catch (InterruptedException e) {
			alertError(e);
		}
	}

	private void createImportButton(FormToolkit formToolkit,
			Composite sectionComposite) {
		importButton = getBwFieldFactory()
				.createButton(
						sectionComposite,
						Messages.BUTTON_LABEL_IMPORT,
						Messages.BUTTON_TOOLTIP_IMPORT,
						null);
		importButton.setEnabled(false);
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clickImportButton();
			}
		});
	}

	/**
	 * Imports the selected operations, loads their schemas, then clears the protocol list.
	 * Clearing it notifies the protocol adapter; when changeProtocols then finds no protocols,
	 * Import is disabled and Update re-enabled.
	 */
	private void clickImportButton() {
		try {
			execute(false, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.PROGRESS_IMPORT_FROM_CONFIGURATION_STORE, 100);
					monitor.subTask(Messages.PROGRESS_IMPORT_CONNECT_TO_CONFIGSTORE);
					if (!connect()) {
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(20);
					
					monitor.subTask(Messages.PROGRESS_IMPORT_IMPORT_OPERATIONS);
					if (!importOperationsFromSelected()){
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(40);
					
					monitor.subTask(Messages.PROGRESS_IMPORT_IMPORT_SCHEMAS);
					if (!importSchemasFromConfigStore()) {
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(90);
					
					monitor.subTask(Messages.PROGRESS_IMPORT_CLEAN_UPDATE_STATUS);
					// Clearing the protocols is the last step, so it happens only when the
					// operations and schemas were imported without error.
					if (!cleanUpdateStatus()) {
						disconnect();
						monitor.done();
						return;
					}
					monitor.worked(100);
					disconnect();
					monitor.done();
				}});
		} catch (InvocationTargetException e) {
			alertError(e);
		} catch (InterruptedException e) {
			alertError(e);
		}
	}

	/**
	 * Closes any earlier handle, reads the JDBC settings with the stored password decrypted,
	 * installs the driver, and checks the store with DbDdlUtil.testInstall. Only then does it
	 * initialize a new handle. That handle is assigned to `info` only on success; on failure it is
	 * closed and false is returned, so the caller disconnects.
	 */
	private boolean connect() {
		if (info != null) {
			info.close();
		}
		
		BCConnection bcConnection = (BCConnection) getInput();
		String url = (String) getAtrributeValue(bcConnection, BcsrPackage.Literals.BC_CONNECTION__JDBC_URL);
		String driver = (String) getAtrributeValue(bcConnection, BcsrPackage.Literals.BC_CONNECTION__JDBC_DRIVER);
		String username = (String) getAtrributeValue(bcConnection, BcsrPackage.Literals.BC_CONNECTION__JDBC_USERNAME);
		String password = decryptPassword((String) getAtrributeValue(bcConnection, BcsrPackage.Literals.BC_CONNECTION__JDBC_PASSWORD));
		
		if (!setupDriver(driver)) {
			return false;
		}
		
		// A JVM-wide system property, set before the store is touched and left in place
		// afterwards.
		System.setProperty("Config.SecurityVendor", TIBCOSecurity.getVendor());

		try {
			DbDdlUtil.testInstall(JDBC_DRIVER_ADAPTER, url, username, password);
		} catch (SQLException e) {
			alertError(e);
			return false;
		}
		
		BCInstallationInfoImpl infoImpl = new BCInstallationInfoImpl();
		try {
			infoImpl.initialize(url, JDBC_DRIVER_ADAPTER, username, password, false);
		} catch (Exception e) {
			alertError(e);
			infoImpl.close();
			return false;
		}
		info = infoImpl;
		return true;
	}

	/**
	 * Also removes the driver from DriverAdapterManager; the cached class loader stays, so a later
	 * connect with the same driver class reuses it.
	 */
	private void disconnect() {
		if (info != null) {
			info.close();
			info = null;
		}
		
		teardownDriver();
	}
	
	// Class loaders over the driver folder, cached per JDBC driver class name
	private static Map<String, URLClassLoader> driverClassLoaders = Collections.synchronizedMap(new HashMap<String, URLClassLoader>());
	
	/**
	 * Reuses a cached class loader for the driver class, or builds one over every regular file
	 * directly inside the plugin's driver folder, without recursing. The driver class is loaded
	 * through that loader, instantiated with its public no-argument constructor, and passed to
	 * DriverAdapterManager's static setDriver by reflection. Any failure is reported and returns
	 * false.
	 */
	@SuppressWarnings("unchecked")
	private boolean setupDriver(String driverClassName) {
		URLClassLoader driverClassLoader = null;
		try {
			driverClassLoader = driverClassLoaders.get(driverClassName);
			
			if (driverClassLoader == null) {
				File folder = new File(BCUIPlugin.getDriverFolder());
				if (!folder.isDirectory()) {
					throw new Exception("Driver not found.");
				}
				
				List<URL> fileUrls = new ArrayList<URL>();
				for (File file : folder.listFiles()) {
					if (file.isFile()) {
						fileUrls.add(file.toURI().toURL());
					}
				}
				driverClassLoader = new URLClassLoader(fileUrls.toArray(new URL[fileUrls.size()]));
			}
			
			// DriverAdapterManager is resolved through this class's own loader, not the driver
			// folder's loader.
			Class<?> driverAdapterManager = Class.forName("com.tibco.bw.sharedresource.bc.configstore.driver.DriverAdapterManager");
			Method method = driverAdapterManager.getMethod("setDriver", Driver.class);
			
			Class<Driver> driverClass = (Class<Driver>) driverClassLoader.loadClass(driverClassName);
			if (driverClass == null) {
				throw new Exception("Driver not found.");
			}
			
			// Cached only after the driver class has loaded, so a class name that fails to load
			// never leaves a cache entry behind.
			driverClassLoaders.put(driverClassName, driverClassLoader);
			
			Driver driver = driverClass.newInstance();
			method.invoke(null, driver);
			
		} catch (Exception e) {
			alertError("Driver " + driverClassName + " are not found: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			// A loader that is in the cache may be shared with other connections, so only a newly
			// built, uncached loader is closed here.
			if (driverClassLoader != null && driverClassLoaders.get(driverClassName) != driverClassLoader) {
				try {
					driverClassLoader.close();
				} catch (IOException ce) {
					alertError(ce);
				}
			}
			return false;
		}
		return true;
	}
	
	private void teardownDriver() {
		try {
			Class<?> driverAdapterManager = Class.forName("com.tibco.bw.sharedresource.bc.configstore.driver.DriverAdapterManager");
			Method setMethod = driverAdapterManager.getMethod("setDriver", Driver.class);
			// The cast makes the null a single argument to setDriver instead of a null argument
			// array, which would not match the one-parameter method.
			setMethod.invoke(null, (Driver)null);
		} catch (Exception e) {
			alertError(e);
		}
	}

	private boolean fetchInstallationNameFromConfigStore() {
		// Needs an open `info`; there is no failure path, so this step always returns true.
		final String installationName = info.getInstallationName();
		editTransaction(getInput(), new Runnable() {
			public void run() {
				BCConnection connection = (BCConnection) getInput();
				connection.setInstallationName(installationName);
			}
		});
		return true;
	}

	private boolean fetchProtocolNamesFromConfigStore() {
		TreeSet<?> ts = null;
		try {
			ts = info.getProtoNames();
		} catch (B2BException e) {
			alertError(e);
		}
		if (ts == null || ts.size() == 0) {
			alertError(new RuntimeException(Messages
					.bind(
							Messages.MESSAGE_DIALOG_ERROR_NO_PROTOCOLS,
							info.getInstallationName())));
			return false;
		}

		@SuppressWarnings("unchecked")
		final TreeSet<String> protocols = (TreeSet<String>) ts;
		final BCConnection connection = (BCConnection) getInput();
		editTransaction(connection, new Runnable() {
			public void run() {
				// Adding the names notifies the protocol adapter, which refills the combo and may
				// already set the protocol.
				connection.getProtocols().addAll(protocols);
			}
		});
		// A saved protocol that the store does not list is replaced by the first name in the
		// TreeSet's sorted order; for example {A, B} with a saved C gives A.
		if (connection.getProtocol() == null
				|| !protocols.contains(connection.getProtocol())) {
			editTransaction(connection, new Runnable() {
				public void run() {
					connection.setProtocol(protocols.iterator().next()
							.toString());
				}
			});
		}
		return true;
	}
	
	private boolean fetchPPTransportFromConfigStore() {
		final BCConnection connection = (BCConnection) getInput();
		// The transport kind comes from the runtime type of the returned array; an array of
		// neither type leaves the PP transport null.
		final IChannelInfo[] ppchannel = info.getPPTransportInfo();
		String ppt = null;
		if (ppchannel instanceof IJmsTransport []) {
			ppt = "JMS";
		} else if (ppchannel instanceof ITibrvTransport []) {
			ppt = "Tibrv";
		}
		final String fppt = ppt;
		editTransaction(connection, new Runnable() {
			public void run() {
				connection.setPpTransport(fppt);
			}
		});
		
		// Transport details are copied only when the bound update checkbox is set; the casts match
		// the instanceof test that chose the string.
		if (connection.isUpdatePPTransport()) {
			if ("Tibrv".equals(connection.getPpTransport())) {
				ITibrvTransport [] transport = (ITibrvTransport [])ppchannel;
				updateRendezvousSettings(connection, transport);
			}
			
			if ("JMS".equals(connection.getPpTransport())) {
				IJmsTransport [] transport = (IJmsTransport [])ppchannel;
				updateJmsSettings(connection, transport);
			}
		}
		return true;
	}

	/**
	 * Replaces the cached operation table with the store's, then resets the selection to every
	 * operation of the current protocol.
	 */
	private boolean fetchProtocolsFromConfigStore() {
		BCConnection connection = (BCConnection) getInput();
		List<Object[]> l = info.getOperationsByGrammars();
		protocolOperations.clear();
		protocolOperations.addAll(l);
		String protocol = connection.getProtocol();
		selecteAllOperationsByProtocol(protocol);
		return true;
	}
	
	/**
	 * Copies the first transport's settings into the connection. Certified and Distributed-Queue
	 * also read transport[1], so in those modes the array is expected to hold at least two
	 * entries.
	 */
	private void updateRendezvousSettings(final BCConnection connection, ITibrvTransport [] transport) {
		final String rvInstallationName = info.getInstPrefix("Tibrv");
		final String rvSubjectPrefix = info.getPrefix();
		final String rvService = transport[0].getService();
		final String rvNetwork = transport[0].getNetwork();
		String dh = transport[0].getDaemonHost();
		// A null or empty daemon host gives the port alone; for example host h with port 7500
		// gives "h:7500", and no host gives "7500".
		String dhstr = dh == null | "".equals(dh) ? "" : (dh + ":");
		final String rvDaemon = dhstr + transport[0].getDaemonPort();
		BCTibrvQosType qos = transport[0].getQos();
		// QoS values other than the three listed fall back to Reliable.
		String rvsq = "Reliable";
		if (qos == BCTibrvQosType.RV) {
			rvsq = "Reliable";
		} else if (qos == BCTibrvQosType.RVCM) {
			rvsq = "Certified";
		} else if (qos == BCTibrvQosType.RVCMQ) {
			rvsq = "Distributed-Queue";
		}
		final String rvQualityService = rvsq;

		editTransaction(connection, new Runnable() {
			public void run() {
				connection.setRvInstallationName(rvInstallationName);
				connection.setRvSubjectPrefix(rvSubjectPrefix);
				connection.setRvService(rvService);
				connection.setRvNetwork(rvNetwork);
				connection.setRvDaemon(rvDaemon);
				connection.setRvQualityService(rvQualityService);
			}
		});

		if ("Certified".equals(rvQualityService)) {
			// CM names carry the protocol prefix; for example protocol P with CM name cm gives
			// "P-ONPP-cm".
			final String rvLocalCmName = getRendezvousCmPrefix()
					+ transport[0].getCmName();
			final String rvPreregisteredBcQueueName = transport[1]
					.getQualifiedCMName();
			final String rvFileBasedLedger = getRendezvousCmPrefix()
					+ transport[0].getCmLedger();
			editTransaction(connection, new Runnable() {

				public void run() {
					connection.setRvLocalCmName(rvLocalCmName);
					connection
							.setRvPreregisteredBCQueueName(rvPreregisteredBcQueueName);
					connection.setRvFileBasedLedger(rvFileBasedLedger);
				}

			});
		}

		if ("Distributed-Queue".equals(rvQualityService)) {
			final String rvLocalCmName = getRendezvousCmPrefix()
					+ transport[0].getCmName();
			final String rvPreregisteredBcQueueName = transport[1]
					.getQualifiedCMName();
			final String rvFileBasedLedger = getRendezvousCmPrefix()
					+ transport[0].getCmLedger();
			// The queue name is derived from the editor title; a title of Conn gives "Conn-Q".
			final String rvLocalDistributedQueueName = getPage().getEditor()
					.getTitle()
					+ "-Q";
			editTransaction(connection, new Runnable() {

				public void run() {
					connection.setRvLocalCmName(rvLocalCmName);
					connection
							.setRvPreregisteredBCQueueName(rvPreregisteredBcQueueName);
					connection.setRvFileBasedLedger(rvFileBasedLedger);
					connection
							.setRvLocalDistributedQueueName(rvLocalDistributedQueueName);
				}

			});
		}
	}
	
	/**
	 * Only the first transport entry is read. Passwords are encrypted before they are stored in
	 * the model, and a null password stays null. SSL details and certificates are copied only when
	 * the transport uses SSL.
	 */
	private void updateJmsSettings(final BCConnection connection, IJmsTransport [] transport) {
		final IJmsTransport tr = transport[0];
		final String jmsInstallationName = info.getInstPrefix(BCTransportType.JMS.toString());
		final String jmsInstallationPrefix = info.getPrefix();
		final String jmsJmsUsername = tr.getJmsUsername();
		final String jmsJmsPassword = tr.getJmsPassword() == null ? null : encryptPassword(tr.getJmsPassword());
		final String jmsJndiContextFactory = tr.getJndiContextFactory();
		final String jmsJndiContextUrl = tr.getJndiContextUrl();
		final String jmsJndiUsername = tr.getJndiName();
		final String jmsJndiPassword = tr.getJndiPassword() == null ? null : encryptPassword(tr.getJndiPassword());
		final String jmsTopicConnectionFactory = tr.getTopicConnFactory();
		final String jmsQueueConnectionFactory = tr.getQueueConnFactory();
		final boolean jmsReconnection = tr.isReconnectEnabled();
		final int jmsReconnectionMaxDuration = tr.getReconnectMaxDuration();
		final boolean jmsSecured = tr.isUseSSL();

		editTransaction(connection, new Runnable() {
			public void run() {
				connection.setJmsInstallationName(jmsInstallationName);
				connection.setJmsInstallationPrefix(jmsInstallationPrefix);
				connection.setJmsJmsUsername(jmsJmsUsername);
				connection.setJmsJmsPassword(jmsJmsPassword);
				connection.setJmsJndiContextFactory(jmsJndiContextFactory);
				connection.setJmsJndiContextUrl(jmsJndiContextUrl);
				connection.setJmsJndiUsername(jmsJndiUsername);
				connection.setJmsJndiPassword(jmsJndiPassword);
				connection.setJmsTopicConnectionFactory(jmsTopicConnectionFactory);
				connection.setJmsQueueConnectionFactory(jmsQueueConnectionFactory);
				connection.setJmsReconnect(jmsReconnection);
				connection.setJmsReconnectMaxDuration(jmsReconnectionMaxDuration);
				connection.setJmsSecured(jmsSecured);
			}
		});

		if (tr.isUseSSL()) {
			final boolean jmsVerifyJmsServer = tr.isVerifyHost();
			final String jmsExpectedJmsServerHostName = tr.getExpectedHost();
			final boolean jmsStrongCipherOnly = tr.isStrongCiphersOnly();
			final boolean jmsUseTrace = tr.isTrace();

			editTransaction(connection, new Runnable() {
				public void run() {
					connection.setJmsVerifyJmsServer(jmsVerifyJmsServer);
					connection.setJmsExpectedJmsServerHostName(jmsExpectedJmsServerHostName);
					connection.setJmsStrongCiphersOnly(jmsStrongCipherOnly);
					connection.setJmsUseTrace(jmsUseTrace);
				}
			});

			updateCertificates(connection, tr);
		}
	}
	
	/**
	 * Keys every certificate already in the model by serial number and issuer DN, decoding its
	 * stored Base64 data. Each trusted certificate of the remote server identity whose key is not
	 * present is exported, Base64-encoded, and appended. Existing entries are never removed or
	 * replaced.
	 */
	private void updateCertificates(BCConnection connection, IJmsTransport tr) {
		List<Map<String, String>> cs = new ArrayList<Map<String, String>>();
		try {
			for (BCCertificate t : connection.getJmsTrustedJmsServerCertificates()) {
				InputStream is = new ByteArrayInputStream(Base64.decodeBase64(t.getData().getBytes()));
				Cert c = CertFactory.createCert(is);
				Properties p = CertUtils.getCertificateProperties(c);
				Map<String, String> m = new HashMap<String, String>();
				m.put("Serial number", p.getProperty("Serial number"));
				m.put("issuer", c.getIssuerDN().toString());
				
				cs.add(m);
				is.close();
			}
		} catch (AXSecurityException e) {
			alertError(e);
		} catch (IOException e) {
			alertError(e);
		}
				
		ICertificateCredential cred = tr.getRemoteServerIdentity();
		final List<BCCertificate> addedCertificates = new ArrayList<BCCertificate>();
		if (cred != null) {
			X509Certificate[] tcas = cred.getTrustedCertificates();
			try {
				for (X509Certificate certificate : tcas) {
					Cert c = CertFactory.createCert(certificate);
					Properties p = CertUtils.getCertificateProperties(c);
					Map<String, String> m = new HashMap<String, String>();
					m.put("Serial number", p.getProperty("Serial number"));
					m.put("issuer", c.getIssuerDN().toString());
					
					// HashMap.equals compares entries, so two certificates with the same serial
					// number and issuer count as one.
					if (!cs.contains(m)) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						CertUtils.export(c, baos, 8);
						baos.close();
						BCCertificate cert = BcsrFactory.eINSTANCE.createBCCertificate();
						cert.setData(new String(Base64.encodeBase64(baos.toByteArray())));
						addedCertificates.add(cert);
					}
				}
			} catch (AXSecurityException e) {
				alertError(e);
			} catch (IOException e) {
				alertError(e);
			}
		}
		
		// Runs even when nothing was added; addAll of an empty list leaves the model unchanged.
		editTransaction(connection, new Runnable() {

			public void run() {
				connection.getJmsTrustedJmsServerCertificates().addAll(addedCertificates);
			}
		});
	}
	
	/**
	 * Replaces the imported operations with one new BCOperation per selected name; an empty
	 * selection leaves the list empty.
	 */
	private boolean importOperationsFromSelected() {
		final List<BCOperation> operatons = new ArrayList<BCOperation>();
		final BCConnection connection = (BCConnection) getInput();

		for (String name : selectedOperations) {
			BCOperation operation = BcsrFactory.eINSTANCE
					.createBCOperation();
			operation.setName(name);
			operatons.add(operation);
		}

		editTransaction(connection, new Runnable() {
			public void run() {
				// Clear and addAll fire separate notifications, and the table adapter resets its
				// input on each of them.
				connection.getImportedOperations().clear();
				connection.getImportedOperations().addAll(operatons);
			}
		});
		return true;
	}

	/**
	 * Loads the protocol details for the selected operations, then reads TID support and the
	 * configuration data for the same protocol. Inside one transaction it stores the flag and
	 * loads the schemas for this project and resource name. Any exception is reported and stops
	 * the import.
	 */
	private boolean importSchemasFromConfigStore() {
		final BCConnection connection = (BCConnection) getInput();
		try {
			info.loadProtocolDetails(connection.getProtocol(), selectedOperations);
			final boolean supportsTid = info.getProtoInfo(connection.getProtocol()).supportsTID(); 
			final XiNode protoConfigData = info.getProtoConfigData(connection.getProtocol());
			
			BCSchemas schemas = BCSchemas.create(BWResourceUtil.getProject(getInput()), getNamedResource().getName());
			editTransaction(connection, new Runnable() {
				public void run() {
					connection.setSupportsTid(supportsTid);
					schemas.load(protoConfigData, connection.getProtocol());
				}
			});
		} catch (Exception e) {
			alertError(e);
			return false;
		}
		return true;
	}
	
	private boolean cleanUpdateStatus() {
		final BCConnection connection = (BCConnection) getInput();
		editTransaction(connection, new Runnable() {
			public void run() {
				connection.getProtocols().clear();
			}
		});
		return true;
	}
	
	private String getRendezvousCmPrefix() {
		BCConnection connection = (BCConnection) getInput();
		// A null protocol gives the prefix "null-ONPP-".
		return connection.getProtocol() + "-ONPP-";
	}
	
	/**
	 * Copies the operations of the first entry whose protocol name equals the argument into a new
	 * list, so callers may change the result without touching protocolOperations. No match, or a
	 * null protocol, gives an empty list.
	 */
	private List<String> getAllOperationsByProtocol(String protocol) {
		List<String> operations = new ArrayList<String>();
		for (Object[] o : protocolOperations) {
			if (o[0].equals(protocol)) {
				@SuppressWarnings("unchecked")
				List<String> os = (List<String>) o[1];
				operations.addAll(os);
				break;
			}
		}
		return operations;
	}
	
	private void selecteAllOperationsByProtocol(String protocol) {
		// Clears the list in place instead of replacing it, so the list object stays the same for
		// every method that reads it.
		selectedOperations.clear();
		selectedOperations.addAll(getAllOperationsByProtocol(protocol));
	}

}
