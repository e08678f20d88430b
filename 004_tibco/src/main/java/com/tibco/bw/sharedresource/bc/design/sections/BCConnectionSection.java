/*
 * Builds the form section that edits the JDBC connection a BusinessConnect server uses: database
 * type, driver class, URL, username and password. createChildControl creates a label and a widget
 * for each field and stores them in fields, and initBindings then binds those fields to attributes
 * of the BCConnection input. Choosing a database type also fills in a matching driver class and
 * URL template on the same model object. The page given to the constructor is returned by getPage,
 * which the base class uses for dialog shells and saving.
 */
package com.tibco.bw.sharedresource.bc.design.sections;

import com.tibco.bw.design.field.PasswordField;
import com.tibco.bw.design.field.SRAttributeBindingField;
import com.tibco.bw.design.field.viewer.CustomComboViewer;
import com.tibco.bw.design.util.PropertyTypeQnameConstants;
import com.tibco.bw.sharedresource.bc.design.wizard.BcServerAccessPage;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrPackage;
import com.tibco.bw.sharedresource.bc.model.helper.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The section for JDBC Connection Details
 * 
 */
public class BCConnectionSection extends BCSection {

	/**
	 * Form page that owns this section; getPage returns it so the base class can reach the shell
	 * for alerts and the editor for saving.
	 */
	private BcServerAccessPage page = null;

	public BCConnectionSection(BcServerAccessPage page) {
		this.page = page;
	}

	@Override
	protected void initBindings() {
		// Assumes createChildControl has already run, because each bind method reads a widget
		// field that stays null until then.
		bindJdbcType();
		bindJdbcDriver();
		bindJdbcUrl();
		bindJdbcUsername();
		bindJdbcPassword();
	}

	@Override
	protected void createChildControl(FormToolkit toolkit, Composite sectionComposite) {
		createJdbcType(toolkit, sectionComposite);
		createJdbcDriver(toolkit, sectionComposite);
		createJdbcUrl(toolkit, sectionComposite);
		createJdbcUsername(toolkit, sectionComposite);
		createJdbcPassword(toolkit, sectionComposite);

	}

	@Override
	protected String getSectionHeaderLabel() {
		return "BusinessConnect Server Access";
	}

	@Override
	protected FormPage getPage() {
		return page;
	}

	// JDBC Type
	private CustomComboViewer jdbcType = null;

	private void createJdbcType(final FormToolkit toolkit, Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JDBC_TYPE, false);
		jdbcType = getBwFieldFactory().createComboViewer(sectionComposite);
		jdbcType.setContentProvider(new ArrayContentProvider());
		// The combo holds key strings, not display text; the selected key is stored as the model's
		// JDBC type and compared against it in changeJdbcType.
		jdbcType.setInput(new String[] {"DRIVERTYPE_ORACLE_THIN", "DRIVERTYPE_ORACLE_OCI", "DRIVERTYPE_MSSQL",
				"DRIVERTYPE_MYSQL", "DRIVERTYPE_DB2", "DRIVERTYPE_OTHER" });

		// Maps each key to its localized label so the combo shows readable names while the model
		// keeps the keys.
		final Map<String, String> jdbcTypeLabels = new HashMap<String, String>();
		jdbcTypeLabels.put("DRIVERTYPE_ORACLE_THIN", Messages.DRIVERTYPE_ORACLE_THIN);
		jdbcTypeLabels.put("DRIVERTYPE_ORACLE_OCI", Messages.DRIVERTYPE_ORACLE_OCI);
		jdbcTypeLabels.put("DRIVERTYPE_MSSQL", Messages.DRIVERTYPE_MSSQL);
		jdbcTypeLabels.put("DRIVERTYPE_MYSQL", Messages.DRIVERTYPE_MYSQL);
		jdbcTypeLabels.put("DRIVERTYPE_DB2", Messages.DRIVERTYPE_DB2);
		jdbcTypeLabels.put("DRIVERTYPE_OTHER", Messages.DRIVERTYPE_OTHER);

		jdbcType.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return jdbcTypeLabels.get(element);
			}
		});
	}

	/**
	 * Fills in the driver class and a URL template when the type changes; DRIVERTYPE_OTHER matches
	 * no branch, so the current driver and URL stay as they are.
	 */
	private void changeJdbcType(SelectionChangedEvent event) {
		StructuredSelection selected = (StructuredSelection) event.getSelection();
		Object input = selected.getFirstElement();
		// An empty selection has no first element, so nothing in the model changes.
		if (input == null) {
			return;
		}
		final String value = input.toString();
		final BCConnection connection = (BCConnection) getInput();

		// Reselecting the type the model already holds returns early, so a driver or URL the user
		// has edited is not replaced. For example, if the model holds DRIVERTYPE_MYSQL and MySQL
		// is picked again, nothing changes; picking DRIVERTYPE_DB2 instead sets
		// com.ibm.db2.jcc.DB2Driver and the DB2 URL template.
		if (value.equals(connection.getJdbcType())) {
			return;
		}

		if ("DRIVERTYPE_ORACLE_THIN".equals(value)) {
			// Both setters run inside one RecordingCommand on the editing domain's command stack,
			// so the driver and URL change together as a single command.
			editTransaction(getInput(), new Runnable() {
				@Override
				public void run() {
					connection.setJdbcDriver("oracle.jdbc.OracleDriver");
					// The URL placeholders in angle or square brackets are left for the user to
					// replace with real values.
					connection.setJdbcUrl("jdbc:oracle:thin:@<host>:<port>:<sid>");
				}
			});
		} else if ("DRIVERTYPE_ORACLE_OCI".equals(value)) {
			editTransaction(getInput(), new Runnable() {
				@Override
				public void run() {
					connection.setJdbcDriver("oracle.jdbc.OracleDriver");
					connection.setJdbcUrl("jdbc:oracle:oci:@<Service Name>");
				}
			});

		} else if ("DRIVERTYPE_MSSQL".equals(value)) {
			editTransaction(getInput(), new Runnable() {
				@Override
				public void run() {
					connection.setJdbcDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");
					connection.setJdbcUrl("jdbc:sqlserver://<host>:<port>;databaseName=<databaseName>");
				}
			});

		} else if ("DRIVERTYPE_MYSQL".equals(value)) {
			editTransaction(getInput(), new Runnable() {
				@Override
				public void run() {
					connection.setJdbcDriver("com.mysql.jdbc.Driver");
					connection.setJdbcUrl("jdbc:mysql://[host]:[port]/[database]");
				}
			});

		} else if ("DRIVERTYPE_DB2".equals(value)) {
			editTransaction(getInput(), new Runnable() {
				@Override
				public void run() {
					connection.setJdbcDriver("com.ibm.db2.jcc.DB2Driver");
					connection.setJdbcUrl("jdbc:db2://<host>:<port>/<databaseName>");
				}
			});

		}
	}

	private void bindJdbcType() {
		final BCConnection connection = (BCConnection) getInput();

		// Selection changes also trigger changeJdbcType, which fills in the defaults for the
		// chosen type. It is added before the binding so it runs while the model still holds the
		// previous type.
		this.jdbcType.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				changeJdbcType(event);
			}
		});
		// Binds the combo selection to the JDBC type attribute, so the chosen key string is what
		// the model stores.
		getBindingManager().bindCustomViewer(jdbcType, connection, BcsrPackage.Literals.BC_CONNECTION__JDBC_TYPE);
	}

	// JDBC Driver
	private SRAttributeBindingField jdbcDriver;

	private void createJdbcDriver(FormToolkit toolkit, Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JDBC_DRIVER, false);
		Text jdbcDriverText = getBwFieldFactory().createTextBox(sectionComposite);

		// bindJdbcDriver binds this wrapping field, not the raw text box; the same
		// text-box-plus-wrapper pattern is used for the URL and username fields.
		jdbcDriver = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, jdbcDriverText,
				PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}

	private void bindJdbcDriver() {
		getBindingManager().bind(jdbcDriver, getInput(), BcsrPackage.Literals.BC_CONNECTION__JDBC_DRIVER);
	}

	// JDBC URL
	private SRAttributeBindingField jdbcUrl;

	private void createJdbcUrl(FormToolkit toolkit, Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JDBC_URL, false);
		Text jdbcUrlText = getBwFieldFactory().createTextBox(sectionComposite);

		jdbcUrl = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, jdbcUrlText,
				PropertyTypeQnameConstants.STRING_PRIMITIVE);

	}

	private void bindJdbcUrl() {
		getBindingManager().bind(jdbcUrl, getInput(), BcsrPackage.Literals.BC_CONNECTION__JDBC_URL);
	}

	// JDBC Username
	private SRAttributeBindingField jdbcUsername;

	private void createJdbcUsername(FormToolkit toolkit, Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JDBC_USERNAME, false);

		Text jdbcUsernameText = getBwFieldFactory().createTextBox(sectionComposite);

		jdbcUsername = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, jdbcUsernameText,
				PropertyTypeQnameConstants.STRING_PRIMITIVE);

	}

	private void bindJdbcUsername() {
		getBindingManager().bind(jdbcUsername, getInput(), BcsrPackage.Literals.BC_CONNECTION__JDBC_USERNAME);
	}

	// JDBC Password
	private SRAttributeBindingField jdbcPassword;

	private void createJdbcPassword(FormToolkit toolkit, Composite sectionComposite) {
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JDBC_PASSWORD, false);
		PasswordField jdbcPasswordField = getBwFieldFactory().createPasswordField(sectionComposite);
		// Unlike the other text fields, the password widget is wrapped with the password primitive
		// type instead of the string primitive.
		jdbcPassword = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, jdbcPasswordField,
				PropertyTypeQnameConstants.PASSWORD_PRIMITIVE);

	}

	private void bindJdbcPassword() {
		// Binds the password field to the JDBC password attribute; it is the last binding
		// initBindings makes.
		getBindingManager().bind(jdbcPassword, getInput(), BcsrPackage.Literals.BC_CONNECTION__JDBC_PASSWORD);
	}

}
