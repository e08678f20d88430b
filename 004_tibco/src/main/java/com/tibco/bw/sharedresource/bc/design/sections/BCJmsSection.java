/*
 * Builds the JMS section of a shared-resource editor page. Each create method adds a label and an
 * input widget, and the matching bind method ties that widget to one attribute of the BCConnection
 * input through the binding manager. createChildControl must run before initBindings, because the
 * bind methods use the fields and the StackLayout that the create methods set. A secured checkbox
 * switches a StackLayout between two panels: one holds only a Test button, the other holds SSL
 * options, a trusted-certificate table and its own Test button. Both Test buttons build a JNDI
 * environment from the connection, look up the queue and topic connection factories, open a
 * connection on each, and report the provider details in a dialog.
 */
package com.tibco.bw.sharedresource.bc.design.sections;

import com.tibco.bw.core.design.common.CommonIconConstants;
import com.tibco.bw.design.field.PasswordField;
import com.tibco.bw.design.field.SRAttributeBindingField;
import com.tibco.bw.design.field.TableField;
import com.tibco.bw.design.util.PropertyTypeQnameConstants;
import com.tibco.bw.sharedresource.bc.design.wizard.BcTransportPage;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCCertificate;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrFactory;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrPackage;
import com.tibco.bw.sharedresource.bc.model.helper.Messages;
import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TIBCOSecurity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * BCSection subclass that supplies the section hooks: widget creation, bindings, header label,
 * owning page and disposal. It adds the certificate table, the connection test and the
 * secured-panel switching on top of the plain attribute fields.
 */
public class BCJmsSection
	extends BCSection
{
	
	/**
	 * Editor page that owns this section; getPage returns it to the base class.
	 */
	private BcTransportPage	page;
	
	// field
	private SRAttributeBindingField	installationName;
	private SRAttributeBindingField	installPrefix;
	private SRAttributeBindingField	jmsUsername;
	private SRAttributeBindingField	jmsPassword;
	private SRAttributeBindingField	jndiContextFactory;
	private SRAttributeBindingField	jndiContextUrl;
	private SRAttributeBindingField	jndiUsername;
	private SRAttributeBindingField	jndiPassword;
	private SRAttributeBindingField	topicConnectionFactory;
	private SRAttributeBindingField	queueConnectionFactory;
	private SRAttributeBindingField	autoConfirm;
	private SRAttributeBindingField	autoCreateDestinations;
	private SRAttributeBindingField	reconnectMaxDuration;
	private SRAttributeBindingField	secured;
	
	// composite sub-section
	private Composite	securedComposite;
	/**
	 * Shows exactly one of securedHideComposite and securedShowComposite at a time. bindSecured
	 * and changeSecured set topControl from the secured flag.
	 */
	private StackLayout	securedLayout;
	private Composite	securedHideComposite;
	private Composite	securedShowComposite;
	
	/**
	 * There are two Test buttons because each stack panel is a separate parent and only one panel
	 * is visible at a time. Both buttons run testJmsConnection.
	 */
	private Button						testForHide;
	private Button						testForShow;
	private SRAttributeBindingField		verifyJmsServer;
	private TableField					trustedJmsServerCertificates;
	/**
	 * Listener that bindTrustedJmsServerCertificates adds to the input's adapter list. It is kept
	 * in a field so that rebinding and dispose can remove it again.
	 */
	private Adapter						trustedJmsServerCertificatesAdapter;
	private SRAttributeBindingField		expectedJmsServerHostName;
	private SRAttributeBindingField		strongCiphersOnly;
	private SRAttributeBindingField		useTrace;
	
	// super method impl
	
	public BCJmsSection(BcTransportPage page)
	{
		this.page = page;
	}
	
	/**
	 * Creation order is display order. Each helper adds a label and then a control to the section
	 * composite, and the secured composite comes last so it sits below all label and control
	 * pairs.
	 */
	protected void createChildControl(FormToolkit formToolkit, Composite sectionComposite)
	{
		createInstallationName(formToolkit, sectionComposite);
		createInstallationPrefix(formToolkit, sectionComposite);
		createJmsUsername(formToolkit, sectionComposite);
		createJmsPassword(formToolkit, sectionComposite);
		createJndiContextFactory(formToolkit, sectionComposite);
		createJndiContextUrl(formToolkit, sectionComposite);
		createJndiUsername(formToolkit, sectionComposite);
		createJndiPassword(formToolkit, sectionComposite);
		createTopicConnectionFactory(formToolkit, sectionComposite);
		createQueueConnectionFactory(formToolkit, sectionComposite);
		createAutoConfirm(formToolkit, sectionComposite);
		createAutoCreateDestinations(formToolkit, sectionComposite);
		createReconnectMaxDuration(formToolkit, sectionComposite);
		createSecured(formToolkit, sectionComposite);
		createSecuredComposite(formToolkit, sectionComposite);
	}
	
	/**
	 * Must follow createChildControl, because each bind uses a field set there and bindSecured
	 * writes securedLayout.topControl. Binding the secured composite last keeps the SSL fields
	 * bound after the flag that shows them.
	 */
	protected void initBindings()
	{
		bindInstallationName();
		bindInstallationPrefix();
		bindJmsUsername();
		bindJmsPassword();
		bindJndiContextFactory();
		bindJndiContextUrl();
		bindJndiUsername();
		bindJndiPassword();
		bindTopicConnectionFactory();
		bindQueueConnectionFactory();
		bindAutoConfirm();
		bindAutoCreateDestinations();
		bindReconnectMaxDuration();
		bindSecured();
		bindSecuredComposite();
	}
	
	protected String getSectionHeaderLabel()
	{
		return "JMS";
	}
	
	@Override
	protected FormPage getPage()
	{
		return page;
	}
	
	@Override
	protected void dispose()
	{
		// Detaches the model listener so the input stops resetting a table viewer whose widgets
		// are being disposed. Setting the field to null marks it as detached.
		if (trustedJmsServerCertificatesAdapter != null)
		{
			getInput().eAdapters().remove(trustedJmsServerCertificatesAdapter);
			trustedJmsServerCertificatesAdapter = null;
		}
		super.dispose();
	}
	
	// private supportive method impl
	
	private void createInstallationName(FormToolkit formToolkit, Composite sectionComposite)
	{
		// Every simple field here follows the same pattern: a label, a raw widget, then a binding
		// field that wraps the widget with the attribute's primitive type. The matching bind
		// method attaches that field to the model later.
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_INSTALLATION_NAME, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		installationName = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindInstallationName()
	{
		getBindingManager().bind(installationName, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_INSTALLATION_NAME);
	}
	
	private void createInstallationPrefix(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_INSTALLATION_PREFIX, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		installPrefix = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindInstallationPrefix()
	{
		getBindingManager().bind(installPrefix, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_INSTALLATION_PREFIX);
	}
	
	private void createJmsUsername(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_JMS_USERNAME, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		jmsUsername = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindJmsUsername()
	{
		getBindingManager().bind(jmsUsername, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_JMS_USERNAME);
	}
	
	private void createJmsPassword(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_JMS_PASSWORD, false);
		// Password inputs use a PasswordField with the PASSWORD_PRIMITIVE type.
		// configureJndiProperties runs the stored value through decryptPassword before using it.
		PasswordField passwordField = getBwFieldFactory().createPasswordField(sectionComposite);
		jmsPassword = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, passwordField, PropertyTypeQnameConstants.PASSWORD_PRIMITIVE);
	}
	
	private void bindJmsPassword()
	{
		getBindingManager().bind(jmsPassword, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_JMS_PASSWORD);
	}
	
	private void createJndiContextFactory(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_JNDI_CONTEXT_FACTORY, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		jndiContextFactory = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindJndiContextFactory()
	{
		getBindingManager().bind(jndiContextFactory, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_CONTEXT_FACTORY);
	}
	
	private void createJndiContextUrl(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_JNDI_CONTEXT_URL, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		jndiContextUrl = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindJndiContextUrl()
	{
		getBindingManager().bind(jndiContextUrl, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_CONTEXT_URL);
	}
	
	private void createJndiUsername(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_JNDI_USERNAME, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		jndiUsername = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindJndiUsername()
	{
		getBindingManager().bind(jndiUsername, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_USERNAME);
	}
	
	private void createJndiPassword(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_JNDI_PASSWORD, false);
		PasswordField passwordField = getBwFieldFactory().createPasswordField(sectionComposite);
		jndiPassword = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, passwordField, PropertyTypeQnameConstants.PASSWORD_PRIMITIVE);
	}
	
	private void bindJndiPassword()
	{
		getBindingManager().bind(jndiPassword, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_PASSWORD);
	}
	
	private void createTopicConnectionFactory(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_TOPIC_CONNECTION_FACTORY, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		topicConnectionFactory = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindTopicConnectionFactory()
	{
		getBindingManager().bind(topicConnectionFactory, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_TOPIC_CONNECTION_FACTORY);
	}
	
	private void createQueueConnectionFactory(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_QUEUE_CONNECTION_FACTORY, false);
		Text text = getBwFieldFactory().createTextBox(sectionComposite);
		queueConnectionFactory = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindQueueConnectionFactory()
	{
		getBindingManager().bind(queueConnectionFactory, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_QUEUE_CONNECTION_FACTORY);
	}
	
	private void createAutoConfirm(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_AUTO_CONFIRM, false);
		// Boolean attributes use a checkbox wrapped with BOOLEAN_PRIMITIVE, so the binding field
		// maps the selection state to the attribute.
		Button checkBox = getBwFieldFactory().createCheckBox(sectionComposite);
		autoConfirm = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, checkBox, PropertyTypeQnameConstants.BOOLEAN_PRIMITIVE);
	}
	
	private void bindAutoConfirm()
	{
		getBindingManager().bind(autoConfirm, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_AUTO_CONFIRM);
	}
	
	private void createAutoCreateDestinations(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_AUTO_CREATE_DESTINATIONS, false);
		Button checkBox = getBwFieldFactory().createCheckBox(sectionComposite);
		autoCreateDestinations = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, checkBox, PropertyTypeQnameConstants.BOOLEAN_PRIMITIVE);
	}
	
	private void bindAutoCreateDestinations()
	{
		getBindingManager().bind(autoCreateDestinations, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_AUTO_CREATE_DESTINATIONS);
	}
	
	private void createReconnectMaxDuration(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_RECONNECT_MAX_DURATION, false);
		// The factory call gives a range of 1 to 2048. The next two lines keep 1 as the smallest
		// duration but widen the maximum to Integer.MAX_VALUE.
		Spinner spinner = getBwFieldFactory().createSpinner(sectionComposite, 1, 2048);
		spinner.setMinimum(1);
		spinner.setMaximum(Integer.MAX_VALUE);
		reconnectMaxDuration = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, spinner, PropertyTypeQnameConstants.INTEGER_PRIMITIVE);
	}
	
	private void bindReconnectMaxDuration()
	{
		getBindingManager().bind(reconnectMaxDuration, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_RECONNECT_MAX_DURATION);
	}
	
	private void createSecured(FormToolkit formToolkit, Composite sectionComposite)
	{
		getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_JMS_SECURED, false);
		Button checkBox = getBwFieldFactory().createCheckBox(sectionComposite);
		secured = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, checkBox, PropertyTypeQnameConstants.BOOLEAN_PRIMITIVE);
		// The listener is added after the binding field exists, so changeSecured can read the same
		// checkbox back through secured.getControl().
		checkBox.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				changeSecured(e);
			}
			
		});
	}
	
	private void bindSecured()
	{
		getBindingManager().bind(secured, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_SECURED);
		BCConnection connection = (BCConnection) getInput();
		// The initial panel follows the stored flag: true shows the SSL options, false shows the
		// panel with only the Test button. The choice takes effect when securedComposite is next
		// laid out.
		if (connection.isJmsSecured())
		{
			securedLayout.topControl = securedShowComposite;
		}
		else
		{
			securedLayout.topControl = securedHideComposite;
		}
	}
	
	private void changeSecured(SelectionEvent e)
	{
		final Button checkBox = (Button) secured.getControl();
		BCConnection connection = (BCConnection) getInput();
		// Secured mode is accepted only when the JNDI context factory equals the class name in
		// this literal. Any other value, null included, enters this branch.
		if (!"com.tibco.tibjms.naming.TibjmsInitialContextFactory".equals(connection.getJmsJndiContextFactory()))
		{
			if (checkBox.getSelection())
			{
				alertError(Messages.MESSAGE_DIALOG_ERROR_SECURE_JMS_TRANSPORT_UNSUPPORTED);
				// The checkbox reset runs through editTransaction on the connection, the same way
				// the other model edits in this class do.
				editTransaction(connection, new Runnable() {
					
					@Override
					public void run()
					{
						checkBox.setSelection(false);
					}
				});
			}
		}
		
		// Reads the checkbox again after the possible reset, so a rejected selection falls back to
		// the hide panel.
		if (checkBox.getSelection())
		{
			securedLayout.topControl = securedShowComposite;
		}
		else
		{
			securedLayout.topControl = securedHideComposite;
		}
		// StackLayout only shows a new child when the composite is laid out again. Without this
		// call the previous panel would stay visible.
		securedComposite.layout();
	}
	
	private void createSecuredComposite(FormToolkit formToolkit, Composite sectionComposite)
	{
		securedComposite = formToolkit.createComposite(sectionComposite);
		securedLayout = new StackLayout();
		// horizontalSpan 2 makes the stacked panels take two columns of the parent grid, so they
		// sit under the label and control pairs instead of in one column.
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		securedComposite.setLayout(securedLayout);
		securedComposite.setLayoutData(gridData);
		
		createSecuredHideComposite(formToolkit, securedComposite);
		// Both panels share securedComposite as their parent, which is what lets the StackLayout
		// show one of them at a time.
		createSecuredShowComposite(formToolkit, securedComposite);
	}
	
	private void bindSecuredComposite()
	{
		bindSecuredHideComposite();
		bindSecuredShowComposite();
	}
	
	private void createSecuredHideComposite(FormToolkit formToolkit, Composite securedComposite)
	{
		securedHideComposite = formToolkit.createComposite(securedComposite);
		securedHideComposite.setLayout(new GridLayout(2, false));
		createTestForHide(formToolkit, securedHideComposite);
	}
	
	private void bindSecuredHideComposite()
	{
		// nothing to bind
	}
	
	private void createSecuredShowComposite(FormToolkit formToolkit, Composite securedComposite)
	{
		securedShowComposite = formToolkit.createComposite(securedComposite);
		securedShowComposite.setLayout(new GridLayout(2, false));
		// The SSL rows are created in display order, and the Test button goes last so it sits
		// under the options.
		createVerifyJmsServer(formToolkit, securedShowComposite);
		createTrustedJmsServerCertificates(formToolkit, securedShowComposite);
		createExpectedJmsServerHostName(formToolkit, securedShowComposite);
		createStrongCiphersOnly(formToolkit, securedShowComposite);
		createUseTrace(formToolkit, securedShowComposite);
		createTestForShow(formToolkit, securedShowComposite);
	}
	
	private void bindSecuredShowComposite()
	{
		bindVerifyJmsServer();
		bindTrustedJmsServerCertificates();
		bindExpectedJmsServerHostName();
		bindStrongCiphersOnly();
		bindUseTrace();
	}
	
	private void createTestForHide(FormToolkit formToolkit, Composite securedHideComposite)
	{
		// The empty label fills the first column of the two-column grid so the button lands in the
		// second column, aligned with the controls.
		getBwFieldFactory().createLabel(securedHideComposite, "", false).setText("");
		this.testForHide = getBwFieldFactory().createButton(securedHideComposite, Messages.BUTTON_LABEL_JMS_TEST, Messages.BUTTON_TOOLTIP_JMS_TEST, null);
		testForHide.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				clickTestForHide(e);
			}
		});
	}
	
	private void clickTestForHide(SelectionEvent e)
	{
		testJmsConnection();
	}
	
	private void createTestForShow(FormToolkit formToolkit, Composite securedShowComposite)
	{
		getBwFieldFactory().createLabel(securedShowComposite, "", false).setText("");
		this.testForShow = getBwFieldFactory().createButton(securedShowComposite, Messages.BUTTON_LABEL_JMS_TEST, Messages.BUTTON_TOOLTIP_JMS_TEST, null);
		testForShow.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				clickTestForShow(e);
			}
		});
	}
	
	private void clickTestForShow(SelectionEvent e)
	{
		testJmsConnection();
	}
	
	private void createVerifyJmsServer(FormToolkit formToolkit, Composite securedShowComposite)
	{
		getBwFieldFactory().createLabel(securedShowComposite, Messages.FIELD_LABEL_JMS_VERIFY_JMS_SERVER, false);
		Button button = getBwFieldFactory().createCheckBox(securedShowComposite);
		verifyJmsServer = getBwFieldFactory().createSRAttributeBindingField(securedShowComposite, button, PropertyTypeQnameConstants.BOOLEAN_PRIMITIVE);
	}
	
	private void bindVerifyJmsServer()
	{
		getBindingManager().bind(verifyJmsServer, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_VERIFY_JMS_SERVER);
	}
	
	private void createTrustedJmsServerCertificates(FormToolkit formToolkit, Composite securedShowComposite)
	{
		Label label = getBwFieldFactory().createLabel(securedShowComposite, Messages.FIELD_LABEL_JMS_TRUSTED_JMS_SERVER_CERTIFICATES, false);
		GridData labelGridData = new GridData();
		labelGridData.verticalAlignment = SWT.TOP;
		label.setLayoutData(labelGridData);
		
		Composite composite = formToolkit.createComposite(securedShowComposite);
		GridLayout compositeLayout = new GridLayout(2, false);
		GridData compositeGriddata = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayout(compositeLayout);
		composite.setLayoutData(compositeGriddata);
		
		// A one-column table whose rows are BCCertificate objects. Its content and label providers
		// below turn each row into a display name.
		trustedJmsServerCertificates = getBwFieldFactory().createTableField(composite, new String[]{Messages.FIELD_LABEL_JMS_TRUSTED_JMS_SERVER_CERTIFICATES_NAME});
		trustedJmsServerCertificates.setContentProvider(new ArrayContentProvider() {
			
			// The input is the BCConnection set by bindTrustedJmsServerCertificates. Rows are the
			// objects of its trusted certificate list, in list order.
			@Override
			public Object[] getElements(Object inputElement)
			{
				BCConnection connection = (BCConnection) inputElement;
				return connection.getJmsTrustedJmsServerCertificates().toArray();
			}
		});
		trustedJmsServerCertificates.setLableProvider(new ITableLabelProvider() {
			
			@Override
			public void removeListener(ILabelProviderListener listener)
			{}
			
			@Override
			public boolean isLabelProperty(Object element, String property)
			{
				return false;
			}
			
			@Override
			public void dispose()
			{}
			
			@Override
			public void addListener(ILabelProviderListener listener)
			{}
			
			// Decodes the stored base64 data, parses it as a certificate and shows its subject CN
			// plus ".cert"; for example, a subject with CN=broker shows as broker.cert. Parse or
			// stream errors show a fixed text instead of failing the whole table.
			@Override
			public String getColumnText(Object element, int columnIndex)
			{
				try
				{
					// BCCertificate data is base64 encoded.
					BCCertificate bs = (BCCertificate) element;
					ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(bs.getData().getBytes()));
					Cert c = CertFactory.createCert(bais);
					bais.close();
					
					String ext = "cert";
					String name = c.getRDNFromSubject("CN");
					return name + "." + ext;
				}
				catch (AXSecurityException e)
				{
					return "can not load this certificate";
				}
				catch (IOException e)
				{
					return "can not load this certificate";
				}
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex)
			{
				return null;
			}
		});
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		// heightHint gives the table a preferred height of 120 pixels, and the grab flags let it
		// take any extra space in the grid.
		gridData.heightHint = 120;
		trustedJmsServerCertificates.setLayoutData(gridData);
		
		Composite controlComposite = formToolkit.createComposite(composite);
		GridLayout controlCompositeLayout = new GridLayout(1, false);
		GridData controlCompositeGriddata = new GridData();
		controlCompositeGriddata.verticalAlignment = SWT.TOP;
		controlComposite.setLayout(controlCompositeLayout);
		controlComposite.setLayoutData(controlCompositeGriddata);
		
		// These are icon-only buttons: the label text is empty, the message is passed as the
		// tooltip, and the image comes from the common icon set.
		final Button add = getBwFieldFactory().createButton(controlComposite, "", Messages.BUTTON_LABEL_ADD_TRUSTED_JMS_SERVER_CERTFICATE, CommonIconConstants.ICON.ADD.getImage());
		final Button delete = getBwFieldFactory().createButton(controlComposite, "", Messages.BUTTON_LABEL_DELETE_TRUSTED_JMS_SERVER_CERTFICATE, CommonIconConstants.ICON.DELETE.getImage());
		add.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				clickAddTrustedJmsServerCertificates(e);
			}
		});
		delete.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				clickDeleteTrustedJmsServerCertificates(e);
			}
		});
	}
	
	private void bindTrustedJmsServerCertificates()
	{
		// The viewer input is the connection itself, and the content provider pulls the
		// certificate list from it.
		final TableViewer tableViewer = trustedJmsServerCertificates.getViewer();
		tableViewer.setInput(getInput());
		// Removing any earlier adapter first keeps repeated binding from stacking several
		// listeners on the same input.
		if (trustedJmsServerCertificatesAdapter != null)
		{
			getInput().eAdapters().remove(trustedJmsServerCertificatesAdapter);
		}
		trustedJmsServerCertificatesAdapter = new AdapterImpl() {
			
			@Override
			public void notifyChanged(Notification msg)
			{
				// Only changes to the trusted certificate list reset the input, which makes the
				// viewer query the content provider again. Changes to other attributes are
				// ignored.
				if (BcsrPackage.Literals.BC_CONNECTION__JMS_TRUSTED_JMS_SERVER_CERTIFICATES.equals(msg.getFeature()))
				{
					tableViewer.setInput(getInput());
				}
			}
		};
		getInput().eAdapters().add(trustedJmsServerCertificatesAdapter);
	}
	
	private void clickAddTrustedJmsServerCertificates(SelectionEvent event)
	{
		// fd.open returns null when the dialog is cancelled, and then nothing below runs.
		FileDialog fd = new FileDialog(trustedJmsServerCertificates.getShell(), SWT.OPEN);
		fd.setFilterPath("C:/");
		String[] filterExt = {};
		fd.setFilterExtensions(filterExt);
		String file = fd.open();
		
		FileInputStream fis = null;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (file != null)
		{
			try
			{
				fis = new FileInputStream(file);
				// Parses the chosen file and exports the certificate into baos. The bytes in baos,
				// not the raw file contents, are what gets stored.
				final Cert cert = CertFactory.createCert(fis);
				CertUtils.export(cert, baos, 8);
				baos.close();
				fis.close();
				
				final BCConnection connection = (BCConnection) getInput();
				// Builds a key map of serial number and issuer DN for each stored certificate.
				// HashMap equality compares entries, so cs.contains finds a stored certificate
				// with the same pair.
				List<Map<String, String>> cs = new ArrayList<Map<String, String>>();
				for (BCCertificate t : connection.getJmsTrustedJmsServerCertificates())
				{
					InputStream is = new ByteArrayInputStream(Base64.decodeBase64(t.getData().getBytes()));
					
					Cert c = CertFactory.createCert(is);
					Properties p = CertUtils.getCertificateProperties(c);
					
					// The same "Serial number" property key is read for stored and new
					// certificates, so the maps compare like with like.
					String serialNumber = p.getProperty("Serial number");
					String issuer = c.getIssuerDN().toString();
					
					Map<String, String> m = new HashMap<String, String>();
					m.put("Serial number", serialNumber);
					m.put("issuer", issuer);
					cs.add(m);
					is.close();
				}
				Properties p = CertUtils.getCertificateProperties(cert);
				
				Map<String, String> m = new HashMap<String, String>();
				m.put("Serial number", p.getProperty("Serial number"));
				m.put("issuer", cert.getIssuerDN().toString());
				// Example: if a stored certificate has serial 0A and issuer CN=Root and the chosen
				// file has the same pair, cs holds an equal map and the error dialog appears. A
				// different serial under the same issuer is added.
				if (!cs.contains(m))
				{
					// The add runs inside editTransaction. baos was closed above, but
					// ByteArrayOutputStream.toByteArray still returns its contents after close.
					editTransaction(connection, new Runnable() {
						
						@Override
						public void run()
						{
							BCCertificate c = BcsrFactory.eINSTANCE.createBCCertificate();
							// BCCertificate data should be base64 encoded
							c.setData(new String(Base64.encodeBase64(baos.toByteArray())));
							connection.getJmsTrustedJmsServerCertificates().add(c);
						}
						
					});
				}
				else
				{
					alertError(Messages.MESSAGE_DIALOG_ERROR_ALREADY_HAVE);
				}
			}
			catch (FileNotFoundException e)
			{
				// Errors map to dialogs: a missing file gets its own message, an unparseable
				// certificate a format message, and any other IO error shows the exception itself.
				alertError(Messages.MESSAGE_DIALOG_ERROR_FILE_NOT_EXIST);
			}
			catch (AXSecurityException e)
			{
				alertError(Messages.MESSAGE_DIALOG_ERROR_FILE_ERROR_FORMAT);
			}
			catch (IOException e)
			{
				alertError(e);
			}
			finally
			{
				try
				{
					// On the success path the streams are already closed; closing them again has
					// no effect, and errors from close are ignored.
					if (fis != null)
					{
						fis.close();
					}
				}
				catch (IOException e)
				{
				}
				try
				{
					baos.close();
				}
				catch (IOException e)
				{
				}
			}
			
		}
	}
	
	private void clickDeleteTrustedJmsServerCertificates(SelectionEvent e)
	{
		// The selection holds BCCertificate objects, because those are the table's row elements.
		StructuredSelection selected = (StructuredSelection) trustedJmsServerCertificates.getViewer().getSelection();
		final BCConnection connection = (BCConnection) getInput();
		// When the certificate list is empty the click does nothing.
		if (!connection.getJmsTrustedJmsServerCertificates().isEmpty())
		{
			if (!selected.isEmpty())
			{
				// Copies the selected elements into a list before the edit, so removeAll receives
				// a fixed collection of the selected certificates.
				final List<Object> l = new ArrayList<Object>();
				Iterator<?> it = selected.iterator();
				while (it.hasNext())
				{
					l.add(it.next());
				}
				editTransaction(connection, new Runnable() {
					
					@Override
					public void run()
					{
						connection.getJmsTrustedJmsServerCertificates().removeAll(l);
					}
				});
			}
			else
			{
				// With rows present but none selected, the first certificate in the list is
				// removed.
				editTransaction(connection, new Runnable() {
					
					@Override
					public void run()
					{
						connection.getJmsTrustedJmsServerCertificates().remove(0);
					}
				});
			}
		}
	}
	
	private void createExpectedJmsServerHostName(FormToolkit formToolkit, Composite securedShowComposite)
	{
		getBwFieldFactory().createLabel(securedShowComposite, Messages.FIELD_LABEL_JMS_EXPECTED_JMS_SERVER_HOST_NAME, false);
		Text text = getBwFieldFactory().createTextBox(securedShowComposite);
		expectedJmsServerHostName = getBwFieldFactory().createSRAttributeBindingField(securedShowComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	}
	
	private void bindExpectedJmsServerHostName()
	{
		getBindingManager().bind(expectedJmsServerHostName, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_EXPECTED_JMS_SERVER_HOST_NAME);
	}
	
	private void createStrongCiphersOnly(FormToolkit formToolkit, Composite securedShowComposite)
	{
		getBwFieldFactory().createLabel(securedShowComposite, Messages.FIELD_LABEL_JMS_STRONG_CIPHERS_ONLY, false);
		Button button = getBwFieldFactory().createCheckBox(securedShowComposite);
		strongCiphersOnly = getBwFieldFactory().createSRAttributeBindingField(securedShowComposite, button, PropertyTypeQnameConstants.BOOLEAN_PRIMITIVE);
	}
	
	private void bindStrongCiphersOnly()
	{
		getBindingManager().bind(strongCiphersOnly, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_STRONG_CIPHERS_ONLY);
	}
	
	private void createUseTrace(FormToolkit formToolkit, Composite securedShowComposite)
	{
		getBwFieldFactory().createLabel(securedShowComposite, Messages.FIELD_LABEL_JMS_USE_TRACE, false);
		Button button = getBwFieldFactory().createCheckBox(securedShowComposite);
		useTrace = getBwFieldFactory().createSRAttributeBindingField(securedShowComposite, button, PropertyTypeQnameConstants.BOOLEAN_PRIMITIVE);
	}
	
	private void bindUseTrace()
	{
		getBindingManager().bind(useTrace, getInput(), BcsrPackage.Literals.BC_CONNECTION__JMS_USE_TRACE);
	}
	
	private void testJmsConnection()
	{
		try
		{
			// InitialContext takes a Hashtable environment. Hashtable rejects null values, so
			// every value the configure methods put must be non-null; otherwise put throws a
			// NullPointerException, which the Throwable catch below reports.
			Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
			BCConnection connection = (BCConnection) getInput();
			
			// Both configure methods show their own error dialog before returning false, so the
			// test simply stops here.
			if (!configureJndiProperties(properties, connection))
			{
				return;
			}
			if (!configureSslProperties(properties, connection))
			{
				return;
			}
			
			// Initialize the context
			InitialContext context = null;
			try
			{
				context = new InitialContext(properties);
			}
			catch (NamingException ne)
			{
				// A naming failure becomes a B2BException carrying the naming explanation, which
				// the Throwable catch then shows.
				throw new B2BException("Error in creating JNDI environment: " + ne.getExplanation());
			}

			String topicConnectionFactory = connection.getJmsTopicConnectionFactory();
			String queueConnectionFactory = connection.getJmsQueueConnectionFactory();
			String status = null;
			try
			{
				// The queue check runs first, then the topic check. Each returns an empty string
				// when its factory name is empty, and a queue failure throws before the topic is
				// tried. With both names set, the text has a "Queue is established with" line
				// followed by a "Topic is established with" line.
				status = testJMSAccess( context, properties, true, queueConnectionFactory);
				status += testJMSAccess( context, properties, false, topicConnectionFactory);
			}
			finally
			{
				// The context is closed whether or not the checks throw. Close errors are ignored
				// so they don't replace the check's own result or exception.
				try
				{
					context.close();
				}
				catch (NamingException ne)
				{
				}
			}
			// The dialog has a single OK button, which is the default at index 0. If both factory
			// names are empty, the message text is empty.
			alert(Messages.MESSAGE_DIALOG_TITLE_INFO, status, MessageDialog.INFORMATION, new String[] { "OK" }, 0);

		}
		catch (Throwable e)
		{
			// Every failure in the test, including the B2BExceptions from the checks, ends in an
			// error dialog instead of propagating out of the button handler.
			alertError(e);
		}
	}
	
	/**
	 * Reads each value through getAtrributeValue and decrypts both passwords. It returns false
	 * after an error dialog when the context factory or URL is null or empty; these are checked in
	 * that order, so only the first missing one is reported.
	 */
	private boolean configureJndiProperties(Hashtable<Object, Object> properties,
			BCConnection connection)
	{
		String jndiContextFactory = (String) getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_CONTEXT_FACTORY);
		String jndiContextUrl =  (String) getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_CONTEXT_URL);
		String jndiUsername =  (String)getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_USERNAME);
		String jndiPassword = decryptPassword((String) getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_JNDI_PASSWORD));
		String jmsUsername = (String) getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_JMS_USERNAME);
		String jmsPassword = decryptPassword((String) getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_JMS_PASSWORD));
		String topicConnectionFactory = (String) getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_TOPIC_CONNECTION_FACTORY);
		String queueConnectionFactory = (String) getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_QUEUE_CONNECTION_FACTORY);
		if (jndiContextFactory == null || jndiContextFactory.equals(""))
		{
			alertError(Messages.MESSAGE_DIALOG_ERROR_JMS_MISSING_CONTEXT_FACTORY);
			return false;
		}
		else if (jndiContextUrl == null || jndiContextUrl.equals(""))
		{
			alertError(Messages.MESSAGE_DIALOG_ERROR_JMS_MISSING_CONTEXT_URL);
			return false;
		}
		
		// These literals are the standard JNDI environment keys for the initial context factory,
		// provider URL, principal, credentials and authentication type. "simple" authentication
		// sends the name and password as given.
		properties.put("java.naming.factory.initial", jndiContextFactory);
		properties.put("java.naming.provider.url", jndiContextUrl);
		properties.put("java.naming.security.principal", jndiUsername);
		properties.put("java.naming.security.credentials", jndiPassword);
		properties.put("java.naming.security.authentication", "simple");
		// The remaining keys are local to this class. testJMSAccess reads jms.username and
		// jms.userpwd back from this table. qcf and tcf are set here, but testJmsConnection takes
		// the lookup names straight from the connection.
		properties.put("jms.username", jmsUsername);
		properties.put("jms.userpwd", jmsPassword);
		properties.put("qcf", queueConnectionFactory);
		properties.put("tcf", topicConnectionFactory);
		return true;
	}
	
	/**
	 * Adds SSL settings only when the secured attribute is true; when it is false the table is
	 * left unchanged and true is returned. It returns false only when a stored certificate can't
	 * be decoded, after showing the error.
	 */
	private boolean configureSslProperties(Hashtable<Object, Object> properties,
			BCConnection connection)
	{
		if ((Boolean)getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_SECURED))
		{
			String securityProtocol = "ssl";
			// Filled with X509Certificate objects decoded from the stored base64 data, in list
			// order, and passed whole as the trusted-certificates value.
			Vector<X509Certificate> trustedJmsServerCertificates = new Vector<X509Certificate>();
			String securityVendor = TIBCOSecurity.getVendor();
			boolean useTrace = (Boolean)getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_USE_TRACE);
			boolean verifyJmsServer = ((Boolean)getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_VERIFY_JMS_SERVER)).booleanValue();
			String expectedJmsServerHostName = (String)getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_EXPECTED_JMS_SERVER_HOST_NAME);
			
			for (BCCertificate bs : connection.getJmsTrustedJmsServerCertificates())
			{
				try
				{
					// BCCertificate data is base64 encoded.
					ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(bs.getData().getBytes()));
					Cert c = CertFactory.createCert(bais);
					trustedJmsServerCertificates.add(c.getCertificate());
				}
				catch (AXSecurityException e)
				{
					alertError(e);
					return false;
				}
				catch (IOException e)
				{
					alertError(e);
					return false;
				}
			}
			
			// In strong-ciphers mode the comma-separated default list is used, unless the
			// bc.ems.strong.ciphers system property holds non-blank text, which replaces the list
			// entirely.
			if ((Boolean)getAtrributeValue(connection, BcsrPackage.Literals.BC_CONNECTION__JMS_STRONG_CIPHERS_ONLY))
			{
				String sc = "TLS_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_256_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_256_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,TLS_DHE_DSS_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
				String scOverride = System.getProperty("bc.ems.strong.ciphers");
				if (!isEmpty(scOverride))
				{
					sc = scOverride;
				}
				properties.put("com.tibco.tibjms.naming.ssl_cipher_suites", sc);
			}
			// These naming keys pass the SSL settings to the context factory. useTrace drives both
			// trace flags, and verifyJmsServer drives host verification.
			properties.put("com.tibco.tibjms.naming.security_protocol", securityProtocol);
			properties.put("com.tibco.tibjms.naming.ssl_trusted_certs", trustedJmsServerCertificates);
			properties.put("com.tibco.tibjms.naming.ssl_vendor", securityVendor);
			properties.put("com.tibco.tibjms.naming.ssl_trace", Boolean.valueOf(useTrace));
			properties.put("com.tibco.tibjms.naming.ssl_debug_trace", Boolean.valueOf(useTrace));
			properties.put("com.tibco.tibjms.naming.ssl_enable_verify_host", Boolean.valueOf(verifyJmsServer));
			// The expected host name is put only when it is not null, because Hashtable refuses
			// null values. An empty string is still put.
			if (expectedJmsServerHostName != null)
				properties.put("com.tibco.tibjms.naming.ssl_expected_hostname", expectedJmsServerHostName);
		}
		
		return true;
	}
	
	/**
	 * Treats null, empty and whitespace-only text as empty; for example, "  " returns true and " x
	 * " returns false.
	 */
	boolean isEmpty(String foo)
	{
		if (foo == null || foo.trim().length() == 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Checks one factory. A null or empty name returns an empty string. Otherwise it looks up the
	 * name, casts the result to the queue or topic factory type, creates a connection with the JMS
	 * credentials, reads the provider metadata and closes the connection. Lookup and connect
	 * failures are rethrown as B2BException with a message that names the failing step.
	 */
	protected static String testJMSAccess(InitialContext ic, Hashtable<Object, Object> props, boolean isqueue, String dname) throws B2BException
	{
		String fn = dname;
		Object o;
		String status = "";
		if (fn == null || fn.equals(""))
		{
			return status;
		}
		try
		{
			// A lookup result of the wrong type fails the cast with a ClassCastException. The
			// generic catch reports it as a failed connection to the JNDI resource.
			if( isqueue == true )
				o = (QueueConnectionFactory) ic.lookup(fn);
			else
				o = (TopicConnectionFactory) ic.lookup(fn);
		}
		catch (NameNotFoundException ne)
		{ // Cannot Lookup JNDI Name from ic
			// NameNotFoundException is caught before the generic Exception, so a missing name gets
			// a message that includes the factory kind and name.
			throw new B2BException("Lookup on "+(isqueue?"Queue":"Topic")+" factory name '" + dname + "' has failed: " + ne.getExplanation());
		}
		catch (Exception e)
		{
			throw new B2BException("Connection to JNDI resource has failed: " + e.getMessage());
		}
		Connection c;
		try
		{
			// The credentials are read back from the table that configureJndiProperties filled.
			String name = (String) props.get("jms.username");
			String pwd = (String) props.get("jms.userpwd");
			if( isqueue == true )
				c = ((QueueConnectionFactory) o).createQueueConnection(name, pwd);
			else
				c = ((TopicConnectionFactory) o).createTopicConnection(name, pwd);
		}
		catch (JMSSecurityException jsse)
		{
			// JMSSecurityException is caught before the generic Exception, so login failures get
			// their own message.
			throw new B2BException("JMS Login has failed: " + jsse.getMessage());
		}
		catch (Exception e)
		{
			throw new B2BException ((isqueue?"Queue":"Topic") + " connection failed: " + e.getMessage());
		}
		ConnectionMetaData cmd = null;
		try
		{
			// The status line is built only after the metadata reads succeed, and it ends in CR LF
			// so the queue and topic results appear on separate lines. An error while reading
			// metadata is swallowed and leaves the status empty for this factory.
			cmd = c.getMetaData();
			status = (isqueue?"Queue":"Topic")+" is established with: " +
					cmd.getJMSProviderName() + " [" +
					cmd.getProviderVersion() + ", " + cmd.getJMSVersion() + "]"+"\r\n";
			c.close();
		}
		catch (Exception e) {}
		return (status == null) ? "" : status;
	}

}
