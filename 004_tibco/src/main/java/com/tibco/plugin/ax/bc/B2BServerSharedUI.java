/*
 * Configures, in the designer, a shared resource that connects to a server's configuration store
 * over JDBC and imports one business protocol's operations into the resource's configuration. It
 * builds a Configuration form, a database-access view and three transport views (Transport, Tibrv,
 * JMS), and only the view that matches the server's private-process transport stays visible. The
 * list button opens a connection into mIInfo, fills the protocol choice and copies transport
 * settings; the import button then loads the chosen protocol's operations, may remove schemas
 * after dialogs, and closes the connection. Import needs a prior list, and until it runs the OK
 * button saves nothing. The flags mFocus and mBusy gate event handling, and several static fields
 * are shared by every instance.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.AEResource;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.DesignerError;
import com.tibco.ae.designerapi.DesignerResourceReference;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.ButtonFormField;
import com.tibco.ae.designerapi.forms.CheckBoxFormField;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.ConfigFormValidator;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.forms.FieldChangeListener;
import com.tibco.ae.designerapi.forms.NumberFormField;
import com.tibco.ae.designerapi.forms.PasswordFormField;
import com.tibco.ae.designerapi.forms.ReferenceURIFormField;
import com.tibco.ae.designerapi.forms.SeparatorFormField;
import com.tibco.ae.designerapi.forms.StaticTextFormField;
import com.tibco.ae.designerapi.forms.TextAreaFormField;
import com.tibco.ae.designerapi.forms.TextFormField;
import com.tibco.ae.designerapi.ui.MoveVetoException;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.designerapi.ui.NamedViewGroup;
import com.tibco.ae.processapi.BWSharedResource;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.ae.tools.designer.WindowTracker;
import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCTibrvQosType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.bw.store.RepoAgent;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.plugin.DesignerUtil;
import com.tibco.plugin.EngineUtil;
import com.tibco.plugin.ax.bc.guihelpers.BCOpsChooser;
import com.tibco.plugin.ax.bc.transports.jms.B2BJMSTransport;
import com.tibco.plugin.ax.client.impl.BCInstallationInfoImpl;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Acts as its own field-change listener, form validator and button action listener, so every form
 * built below routes events back into fieldChanged, checkField/checkForm, buttonPressed and
 * actionPerformed.
 */
public class B2BServerSharedUI extends BWSharedResource implements B2BPluginConstants,
	BCConstants, FieldChangeListener, ConfigFormValidator, ActionListener {

	/**
	 * Open connection to the configuration store. It is created by the list button and closed and
	 * set to null by cleanup. While it is null, fetchFromBCStore_ProtocolInfo returns false, so an
	 * import always needs a prior successful list.
	 */
	private BCInstallationInfoImpl mIInfo = null;
	/**
	 * List of Object[] pairs as read by buildOpsForProtocol. Element 0 is a protocol name String
	 * (null entries are skipped) and element 1 is an ArrayList of that protocol's operation names.
	 */
	private ArrayList mGramsAndOps = null;
	/**
	 * Operations to import for the chosen protocol. buildOpsForProtocol fills it with a copy from
	 * mGramsAndOps, and warnDeleteInstalled, showDeleteOps and loadProtocolDetails all read it.
	 */
	private ArrayList mSelectedOps = null;

	// Constants pertaining to CM-related fields
	protected static final String [] mCMRelatedFlds = {
		"bc_cmName",
		"bc_cmAutoConfirm", // just position-related
		"bc_anticipatedCmName",
		"bc_useProcessBasedLedger",
		"bc_ledgerFileName"
	};

	/**
	 * Drives enableAdvancedViewFields_dq. The first two names follow the section's basic
	 * visibility. The six numeric ones show only when the section is visible and
	 * bc_dqShowCmqSettings is true.
	 */
	protected static final String [] mDQFields = {
		"bc_dqName",
		"bc_dqShowCmqSettings",
		"bc_dqWorkerWeight",
		"bc_dqWorkerTasks",
		"bc_dqSchedulerWeight",
		"bc_dqSchedulerHeartbeat",
		"bc_dqSchedulerActivation",
		"bc_dqWorkerCompleteTime"
	};
	/**
	 * Serves as both the labels and the values of the bc_useReliableMessaging choice.
	 * enableAdvancedViewFields compares against these exact strings, and any other value is
	 * handled like the first.
	 */
	protected static final String [] mQOSTypes = {
		"Reliable",
		"Certified",
		"Distributed-Queue"
	};

	// Highest value for positive int  - 2^31-1
	protected static final int MAX_INT = 2147483647;

	// Held database-related field values for tracking changes
	protected static String DB_USER  = "";
	/**
	 * These are static, so the last list action in any instance sets them for all instances.
	 * fieldChanged reads them back, comparing them with the current UI values.
	 */
	protected static String DB_PWD   = "";
	protected static String DB_URL   = "";
	protected static String DB_DRIVER   = "";
	protected static String DB_TYPE   = "";



	// Store the originally selected protocol during imports...
	protected static String SELECTED_PROTOCOL = "";

	// Store the PP Transport type in field form
	protected static String PP_TRANSPORT = "";

	// Identifiers for advanced configuration views
	public static final String TIBRV_VIEW = "Tibrv";
	protected static final String JMS_VIEW  = "JMS";
	protected static final String EMPTY_VIEW  = "Transport";
	protected static final String DB_VIEW = "BusinessConnect";
	/**
	 * The order here fixes each tab's position: setAdvancedViews places entry i at view index i+2,
	 * and the static block records the same index in CFGTABS_ORDER (Transport 2, Tibrv 3, JMS 4).
	 */
	protected static String [] CFGTABS = { EMPTY_VIEW, TIBRV_VIEW, JMS_VIEW };
	// map order to field value
	protected static String [] CFGTABSMAP = CFGTABS;

	// Default database type caption for new resources
	protected static String SELECT_DB_TYPE = "-- Select a Database Type --";

	/**
	 * Maps a transport tab name to its view index. renderTransportViews hides or shows tabs by
	 * these indexes.
	 */
	protected static HashMap CFGTABS_ORDER = new HashMap();

	// Identify the various types of schema import actions
	protected static final int KEEPBCSCHEMAS = 0, DELETEBCSCHEMAS = 1, REVERTACTION = 2, HELP = 3, UNKNOWN = -1;

	// Options for a delete confirmation
	protected static final int GODELETE = 0, CANCELDELETE = 1;
	
	// Summary constants for pp-bc transport advanced configuration views
	protected static final String TRANSPORT_PP2BC = "Transport settings for PP to Server:";
	protected static final String TRANSPORT_BC2PP = "Transport settings for Server to PP:";
	protected static final String TRANSPORT_PP2BCANDBC2PP = "Transport settings for Server to PP and PP to Server:";

	/**
	 * Returned by getResourceType as the designer type of this shared resource.
	 */
	public static final String RESOURCE_TYPEID =
			"ae.shared.B2BServerSharedUI";



	// Supported database types with their drivers and URL templates
	protected static final String [] mDBTypes = {
			"Oracle Thin",
			"Oracle OCI",
			"Microsoft SQL Server",
			"MySQL",
			"IBM DB2 Universal Type 4",
	};
	/**
	 * Parallel to mDBTypes and mDBUrls: entry i of each array describes the same database type.
	 * The static block joins the three arrays by index, so they must keep the same length and
	 * order.
	 */
	protected static final String [] mDBDrivers = {
			"oracle.jdbc.OracleDriver",
			"oracle.jdbc.OracleDriver",
			"com.microsoft.sqlserver.jdbc.SQLServerDriver",
			"com.mysql.jdbc.Driver",
			"com.ibm.db2.jcc.DB2Driver"
	};
	/**
	 * URL templates with placeholders. They are copied into the URL field when a type is chosen,
	 * and the user edits them there.
	 */
	protected static final String [] mDBUrls = {
			"jdbc:oracle:thin:@<host>:<port>:<sid>",
			"jdbc:oracle:oci:@<Service Name>",
			"jdbc:sqlserver://<host>:<port>;databaseName=<databaseName>",
			"jdbc:mysql://[host]:[port]/[database]",
			"jdbc:db2://<host>:<port>/<databaseName>"
	};

	// Database type to driver entry
	protected static HashMap mDriverUrlMap = new HashMap();

	/**
	 * Holds a database type caption with its driver class and URL template. It is the value type
	 * of mDriverUrlMap, which is keyed on the caption.
	 */
	private static class DriverEntry {
		private String dbType;
		private String driver;
		private String url;
		private DriverEntry(String type, String dr, String u) {
			dbType = type;
			driver = dr;
			url = u;
		}
		String getDbType() {
			return dbType;
		}
		String getDriver() {
			return driver;
		}
		String getUrl() {
			return url;
		}
	}

	// Marker for old driver
	protected static final String OLDDRIVERSLOT = "[[<<OLDDRV>>]]";

	// Displays for CM queue
	protected static Vector mCmDisplay = new Vector();

	// Displays for DQ queue
	protected static Vector mDqDisplay = new Vector();

	static
	{
		// Runs once when the class loads. A failure is rethrown unchecked, so the class fails to
		// initialize and the resource cannot be created.
		try
		{
			// Initialize the framework environment variables
			ConfigurationRepository.initEnvVarsOnly();
		}
		catch(Exception e)
		{
			throw new RuntimeException("Error in initializing the BusinessConnect framework environment: " +
					e.getMessage());
		}

		// Initialize the driver map
		for (int i = 0; i < mDBTypes.length; ++i) {
			// The key is the display caption, which is the string the discovery_jdbcDbType choice
			// delivers in fieldChanged.
			mDriverUrlMap.put(mDBTypes[i],
					new DriverEntry(mDBTypes[i], mDBDrivers[i], mDBUrls[i]));
		}
		// Transport tabs start at index 2 because setAdvancedViews puts the system view at 0 and
		// the database view at 1.
		int BASETAB = 2;
		for (int t = 0; t < CFGTABS.length; ++t)
			CFGTABS_ORDER.put(CFGTABSMAP[t], new Integer(t + BASETAB));

	}

	/**
	 * Set up at construction from the document available then. The list button replaces it with a
	 * tracer for the current document.
	 */
	protected B2BTracer mTrace = B2BTracer.setTracer(getDesignerDocument());

	/**
	 * Becomes true after a successful list and false again after an import or a new inspection.
	 * While it is true, OK never reaches the superclass, so a half-done update is not saved.
	 */
	protected boolean bIncompleteUpdate = false;

	/**
	 * Limits the partial-update warning to the first OK after each list. Later OKs return silently
	 * until an import clears bIncompleteUpdate.
	 */
	protected boolean bHandledIncompleteUpdate = true;

	public String getResourceType()
	{
		return RESOURCE_TYPEID;
	}

	/**
	 * Last error recorded by createConfigViews or fieldChanged. Errors there are stored here
	 * instead of being thrown or shown.
	 */
	protected ConfigError mConfigError;
	/**
	 * Reentrancy guard. fieldChanged ignores events while it is true, so field values written by a
	 * handler, or during view creation, do not start a second round of handling.
	 */
	protected boolean mBusy;
	protected boolean mBusyDuringEventHandling;
	/**
	 * True between afterInspect and afterClose. fieldChanged, buttonPressed and actionPerformed
	 * ignore input while it is false.
	 */
	protected boolean mFocus;


	/**
	 * Builds the resource's views. It first assigns a new normalized GUID identity when none is
	 * stored, then registers the object factory, builds the views, applies the Tibrv field
	 * visibility from stored values, and finally lets onCreateViews adjust things. If any step
	 * throws, the error is recorded and the views built so far (possibly null) are returned.
	 */
	protected NamedView[] createConfigViews(DesignerDocument doc)
	{
		NamedView [] views = null;

		try
		{
			mBusy = true; // prevents unwanted event handling.

			String id = getValue("identity");

			if (B2BUtil.nol(id))
			{
				id = EngineUtil.generateGUID();
				setValue("identity", EngineUtil.getNormalizedName(id));
			}

			B2BUtil.maybeRegisterMyObjectFactory(doc);

			// Initialize and set data for the view
			views = setAdvancedViews(doc);

			// A null event makes the visibility helpers read stored model values rather than live
			// UI values, because nothing is being edited yet.
			enableAdvancedViewFields(null);

			views = onCreateViews(doc, views);
		}
		catch (Exception e)
		{
			// Severity code 2 is passed as is; the exception is swallowed after being recorded.
			setConfigError(new ConfigError(2, e.getLocalizedMessage()));
		}
		finally
		{
			mBusy = false;
		}

		return views;
	}
	
	/**
	 * Default implementation
	 */
	protected NamedView[] setAdvancedViews(DesignerDocument doc) {
		// Builds CFGTABS.length + 2 views (5 with three tabs). Index 0 comes from the superclass,
		// index 1 is the database view, and 2..4 are the transport views in CFGTABS order,
		// matching the positions in CFGTABS_ORDER.
		NamedView [] views = new NamedView[CFGTABS.length + 2]; // +1 for system props, +1 for service
		// System props
		views[0] = super.createConfigViews(doc)[0];
		// Service props
		views[1] = getAdvancedView(DB_VIEW, doc);
		// Transport props
		for (int i = 2; i < views.length; ++i)
			views[i] = getAdvancedView(CFGTABS[i-2], doc);
		return views;
	}
	
	/**
	 * Shows the advanced view that matches the PP transport and hides the others.
	 */
	protected void renderTransportViews() {
		// Make visible/invisible the relevant tabs
		TextFormField tf = (TextFormField)PaletteHelper.getFormField("Configuration", "pptransport", this);
		NamedViewGroup group = getDesignerDocument().getWindowManager()
				.getConfigViewGroup();
		// An empty or missing pptransport value selects the plain Transport view, which only shows
		// a no-transport notice.
		String pptp =(tf == null || "".equals(tf.getValue())) ? EMPTY_VIEW : (String)tf.getValue();
		for (Iterator it = CFGTABS_ORDER.keySet().iterator();
				it.hasNext(); ) {
			String tabname = (String)it.next();
			int pos = ((Integer)CFGTABS_ORDER.get(tabname)).intValue();
			// A tab is hidden unless its name equals the transport value, ignoring case. For
			// example, an empty value shows Transport and hides Tibrv and JMS. If no tab name
			// matches, all three are hidden.
			group.hideViewAt(pos, !tabname.toLowerCase().equals(pptp.toLowerCase()));
		}
		// The update checkbox is enabled only when a real transport is known. This matters for
		// fillAdvancedFields, which copies nothing unless the checkbox is both enabled and
		// checked.
		setTransportUpdate(!EMPTY_VIEW.equals(pptp));
	}
	
	/** Whether the checkbox is enabled. */
	protected void setTransportUpdate(boolean update) {
		// Disabling the box without unchecking it still makes getTransportUpdate return false.
		CheckBoxFormField fld = (CheckBoxFormField)PaletteHelper.getFormField("Configuration", "updateppcfg", this);
		fld.setEnabled(update);
	}
	
	protected boolean getTransportUpdate() {
		CheckBoxFormField fld = (CheckBoxFormField)PaletteHelper.getFormField("Configuration", "updateppcfg", this);
		return fld.isEnabled() && fld.isSelected();
	}
	
	protected void testJMSConnection() {
		try {
			// Tests the JMS transport using the resource's current configuration XML and the
			// document's repository agent. On success it returns a state text that is shown to the
			// user.
			String state = B2BJMSTransport.checkTransport(getConfiguration(), BWUtilities.getRepoAgent(getDesignerDocument()));
			// The Secure prefix depends on the stored jmsIsSecure value, not on the unsaved
			// checkbox.
			showMessage("" + (isUseSSL() ? "Secure " : "") + "Connection is successful:\r\n\r\n" + state);
		} catch (B2BException e) {
			showErrorMessage("Connection has failed:\r\n" + e.getMessage());
		}
	}

	/**
	 * Defaults for a new resource. The superclass model is set up first and then every field used
	 * by the forms gets a value, so later getValue calls find strings rather than nothing.
	 */
	protected void initModel() throws Exception {

		super.initModel();
		// Create general fields
		setValue("identity", "");
		// Use the new plugin API
		setValue( "useNewApi", Boolean.toString(true));
		setValue( "bc_dispCount", Integer.toString(4));
		setValue("discovery_user", "");
		setValue("discovery_password", "");
		// Placeholder text that stays until a list reads the real installation name.
		setValue("bcservername", "<UNKNOWN SERVER>");
		setValue("imported_protocol", "");
		setValue("pptransport", "");
		// On by default so that a list copies the server's transport settings into the transport
		// view.
		setValue("updateppcfg", Boolean.toString(true));
		setValue("selectops", Boolean.toString(false));
		// Create protocol choice with default blank value
		TreeSet ts = new TreeSet();
		ts.add("");
		B2BUtil.setFieldValue(this,"Configuration", "bc_protocol", ts);
		// Default support of TID is true
		setValue("supports_tid", Boolean.toString(true));
		// Create Rendezvous defaults
		setValue("bc_installationName", "");
		setValue("bc_prefix", "");
		setValue("bc_service", "");
		setValue("bc_network", "");
		setValue("bc_daemon", "");
		// Reliable is the default QoS, which makes enableAdvancedViewFields hide both the CM and
		// the DQ sections.
		setValue("bc_useReliableMessaging", "Reliable");
		setValue("bc_cmName", "");
		setValue("bc_cmAutoConfirm", Boolean.toString(true));
		setValue("bc_anticipatedCmName", "");
		setValue("bc_useProcessBasedLedger", Boolean.toString(false));
		setValue("bc_ledgerFileName", "");
		setValue("bc_dqShowCmqSettings", Boolean.toString(false));
		setValue("bc_dqName", "");
		// The DEFAULT_ constants come from an implemented interface. fillRVAdvancedFields writes
		// the same values again when the server reports a queue transport.
		setValue("bc_dqWorkerWeight", DEFAULT_WWEIGHT.toString());
		setValue("bc_dqWorkerTasks", DEFAULT_WTASKS.toString());
		setValue("bc_dqSchedulerWeight", DEFAULT_SWEIGHT.toString());
		setValue("bc_dqSchedulerHeartbeat", DEFAULT_SHEARTBEAT.toString());
		setValue("bc_dqSchedulerActivation", DEFAULT_SACTIVATION.toString());
		setValue("bc_dqWorkerCompleteTime", DEFAULT_WCOMPLETETIME.toString());
		// Create Database defaults
		setValue("discovery_jdbcDbType", "MySQL");
		setValue("discovery_jdbcDriverName", ((DriverEntry)mDriverUrlMap.get("MySQL")).getDriver());
		setValue("discovery_jdbcUrlName", ((DriverEntry)mDriverUrlMap.get("MySQL")).getUrl());
		setValue("discovery_user", "");
		setValue("discovery_password", "");
		// Create Smart-ID defaults
		setValue("connSmartidOK", Boolean.toString(false));
		setValue("connSmartid", "");
		// Create JMS defaults
		setValue("jmsautoconfirm", Boolean.toString(true));
		setValue("jmsautocreatedest", Boolean.toString(true));
		setValue("attemptreconnect", Boolean.toString(true));
		// Default reconnect duration of 10; the JMS form accepts values from 1 up to MAX_INT.
		setValue("attemptreconnectduration", Integer.toString(10));
		
	}
	
	/**
	 * Add some extra buttons: import, update, in addition to the standard OK and Cancel.
	 */
	public void initFormGroup() {
		// The button property names registered here are the strings that buttonPressed dispatches
		// on.
		super.initFormGroup();
		getConfigFormGroup().addLeftButton(label("importProtocolButton"), "importProtocolButton");

		getConfigFormGroup().addLeftButton(label("listProtocolsButton"), "listProtocolsButton");

	}

	/**
	 * Appends the database, JMS and Rendezvous property names before the superclass adds its own.
	 */
	public void addProperties(ArrayList list) {

		list.add("discovery_jdbcUrlName");
		list.add("discovery_jdbcDriverName");
		list.add("discovery_jdbcDbType");
		list.add("discovery_user");
		list.add("discovery_password");

		list.add("jmsUserName");
		list.add("jmsPassword");
		list.add("providerURL");
		list.add("jndiContextFactory");
		list.add("jndiContextURL");
		list.add("jndiUserName");
		list.add("jndiPassword");
		list.add("topicCF");
		list.add("queueCF");
		list.add("attemptreconnect");
		list.add("attemptreconnectduration");
		list.add("jmsIsSecure");
		list.add("jmsServerCred");
		list.add("jmsIsStrong");
		list.add("jmsIsVerify");
		list.add("jmsExpHostName");
		list.add("jmsUseTrace");

		list.add("bc_installationName");
		list.add("bc_prefix");
		list.add("bc_service");
		list.add("bc_network");
		list.add("bc_daemon");
		list.add("bc_useReliableMessaging");
		list.add("bc_cmName");
		list.add("bc_anticipatedCmName");
		list.add("bc_ledgerFileName");
		list.add("bc_dqName");
		list.add("bc_dqWorkerWeight");
		list.add("bc_dqWorkerTasks");
		list.add("bc_dqSchedulerWeight");
		list.add("bc_dqSchedulerHeartbeat");
		list.add("bc_dqSchedulerActivation");
		list.add("bc_dqWorkerCompleteTime");
		super.addProperties(list);
	}

	/**
	 * Lays out the Configuration view. Most fields start disabled or hidden because they are only
	 * filled by a list or an import. The form's validator is this resource, whose check methods
	 * report nothing.
	 */
	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc)
	{
		addStandardConfigurationFields(form, doc);

		ConfigFormField fld = new TextFormField("bcservername", label("bcservername"));

		B2BUtil.addField(form, fld,false,false);

		// Read-only display, filled by fetchFromBCStore_Protocols with the installation name.
		fld.setEnabled(false);

		fld = new TextFormField("pptransport", label("pptransport"));
		B2BUtil.addField(form, fld, false, false);
		fld.setEnabled(false);
		
		fld = new CheckBoxFormField("updateppcfg", label("updateppcfg"));
		B2BUtil.addField(form, fld, false, false);
		// Disabled here and enabled by renderTransportViews once a transport is known.
		fld.setEnabled(false);
		fld.setVisible(true);
		
		fld =  new SeparatorFormField("");
		B2BUtil.addField(form, fld, false, false);
		
		// The choice starts with no entries; populateChoiceBox fills it after a list.
		fld = new ChoiceFormField("bc_protocol", label("bc_protocol"), null, null);

		B2BUtil.addField(form, fld,false,false);

		fld.setEnabled(false);
		
		fld = new CheckBoxFormField("selectops", label("selectops"));

		B2BUtil.addField(form, fld,false,false);

		fld.setEnabled(false);

		// A four-row area that showInstalledProtocols fills with one installed operation per line.
		fld = new TextAreaFormField("installedops", label("installedops"), 4);

		B2BUtil.addField(form, fld,false,false);

		fld.setReadOnly(true);

		fld =  new SeparatorFormField("");

		B2BUtil.addField(form, fld, false, false);

		fld = new CheckBoxFormField("connSmartidOK", label("connSmartidOK"));

		B2BUtil.addField(form, fld,false,false);

		fld = new TextFormField("connSmartid", label("connSmartid"));

		B2BUtil.addField(form, fld,false,false);

		// Hidden until the connSmartidOK checkbox is checked; see enableSmartID.
		fld.setVisible(false);

		fld =  new SeparatorFormField("");

		B2BUtil.addField(form, fld, false, false);

		fld = new TextFormField("imported_protocol", "imported_protocol");

		B2BUtil.addField(form, fld, false, false);

		// Records the protocol of the last import. prepareProtocolField shows it again in the
		// choice, and warnDeleteInstalled compares it with a new selection.
		fld.setVisible(false);
		
		fld.setEnabled(false);

		fld = new TextFormField("supports_tid", "supports_tid");

		B2BUtil.addField(form, fld, false, false);

		// Hidden store for whether the imported protocol supports TID, written during import.
		fld.setVisible(false);
		
		fld.setEnabled(false);
		
		//Add the BW revision number field
		fld = new TextFormField("revisionNo", label("revisionNo"));

		// addField returns the field to keep using, so the reference is replaced before setting
		// its flags.
		fld = B2BUtil.addField(form, fld,false,false);

		fld.setVisible(false);

		// These two flags keep the hidden revision number written to the model, so each increment
		// from updateRevision is saved.
		fld.setApplyWhenHidden(true);

		fld.setIgnoreWhenHidden(false);

		form.setConfigFormValidator(this);
	}
	
	// Fields for BusinessConnect tab
	public void buildBusinessConnectForm(ConfigForm form, DesignerDocument d) {
		// The choices are the known type captions followed by one empty entry. With five types
		// there are six entries and the last one is blank. A blank selection is ignored by
		// fieldChanged, so it leaves the driver and URL fields as they are.
		String [] init = new String[mDBTypes.length + 1];
		System.arraycopy(mDBTypes, 0, init, 0, mDBTypes.length);
		System.arraycopy(new String[]{""}, 0, init, mDBTypes.length, 1);
		ConfigFormField fld = new ChoiceFormField("discovery_jdbcDbType", label("discovery_jdbcDbType"), init, false);
		B2BUtil.addField(form, fld, true, false);
		fld = new TextFormField("discovery_jdbcDriverName", label("discovery_jdbcDriverName"));
		B2BUtil.addField(form, fld, false, false);
		fld = new TextFormField("discovery_jdbcUrlName", label("discovery_jdbcUrlName"));
		B2BUtil.addField(form, fld, false, false);
		fld = new TextFormField("discovery_user", label("discovery_user"));
		B2BUtil.addField(form, fld, false, false);
		fld = new PasswordFormField("discovery_password", label("discovery_password"), true);
		B2BUtil.addField(form, fld, true, false);
	}
	
	/** Registers the field listeners and prepares the views. */
	public void afterInspect(DesignerDocument doc) {
		super.afterInspect(doc);
		addOrRemoveListener(DB_VIEW, "discovery_jdbcDbType", true);
		addOrRemoveListener("Configuration", "bc_protocol", true);
		addOrRemoveListener(TIBRV_VIEW, "bc_useReliableMessaging", true);
		addOrRemoveListener(JMS_VIEW, "jmsIsSecure", true);
		addOrRemoveListener(TIBRV_VIEW, "bc_useProcessBasedLedger", true);
		addOrRemoveListener(TIBRV_VIEW, "bc_dqShowCmqSettings", true);
		addOrRemoveListener(TIBRV_VIEW, "bc_cmAutoConfirm", true);
		renderTransportViews();
		invertImportUpdate(false);
		prepareProtocolField();
		prepareSmartField();
		enableSSL(isUseSSL());
		mFocus = true;
		try {
			// Views left dirty are applied by pressing OK; any failure in doing so is ignored.
			if (doc.getWindowManager().getConfigViewGroup().hasDirtyViews()) {
				// Apply pending changes of the dirty views
				getConfigFormGroup().pressOK();
			}
		} catch (Exception e) {
		}
		// Reopening a resource discards any pending list-without-import state, so OK saves
		// normally again.
		bIncompleteUpdate = false;
	}
	
	/**
	 * mFocus is cleared first so events raised while the listeners are being removed are ignored.
	 * The seven listeners removed are the same ones added in afterInspect.
	 */
	public void afterClose(DesignerDocument doc) {
		mFocus = false;
		// No need to track anymore.
		addOrRemoveListener(DB_VIEW, "discovery_jdbcDbType", false);
		addOrRemoveListener("Configuration", "bc_protocol", false);
		addOrRemoveListener(TIBRV_VIEW, "bc_useReliableMessaging", false);
		addOrRemoveListener(TIBRV_VIEW, "bc_useProcessBasedLedger", false);
		addOrRemoveListener(TIBRV_VIEW, "bc_dqShowCmqSettings", false);
		addOrRemoveListener(TIBRV_VIEW, "bc_cmAutoConfirm", false);
		addOrRemoveListener(JMS_VIEW, "jmsIsSecure", false);
		super.afterClose(doc);
	}

	public boolean supportsCopyAndPaste() {
		return true;
	}


	public boolean supportsExtendedCopyAndPaste() {
		return false;
	}



	/**
	 * The reusable view is looked up under one name per resource (from getAdvancedViewName),
	 * whatever the view argument is. If it exists, that same form is returned and renamed.
	 * Otherwise PaletteHelper builds the form for the named view. Only the database and Tibrv
	 * views get a new title.
	 */
	protected ConfigForm getAdvancedView(String view, DesignerDocument doc) {
		ConfigForm form = (ConfigForm)doc.getReusableView(getAdvancedViewName());

		if (form == null)form = PaletteHelper.buildForm(doc, this, view);

		if (DB_VIEW.equals(view))form.setName("BusinessConnect Server Access");
		else if (TIBRV_VIEW.equals(view))form.setName("Rendezvous");
		return form;
	}

	/**
	 * The only content of the Transport view, shown when the private-process transport is unknown.
	 */
	public void buildTransportForm(ConfigForm form, DesignerDocument doc)
	{
		// Unknown or no transport on the PP side
		ConfigFormField fld = new StaticTextFormField("", "", label("notransport"));
		B2BUtil.addField(form, fld, false, false);
	}

	public void buildTibrvForm(ConfigForm form, DesignerDocument doc) {
		// Empty the state trackers
		mCmDisplay.clear();
		mDqDisplay.clear();

		// PP-Server Rendezvous 
		ConfigFormField fld = new TextFormField("bc_installationName", label("bc_installationName"));
		B2BUtil.addField(form, fld,false,false);
		
		fld = new TextFormField("bc_prefix", label("bc_prefix"));
		B2BUtil.addField(form, fld,false,false);

		fld = new TextFormField("bc_service", label("bc_service"));
		B2BUtil.addField(form, fld,false,false);

		fld = new TextFormField("bc_network", label("bc_network"));
		B2BUtil.addField(form, fld,false,false);

		fld = new TextFormField("bc_daemon", label("bc_daemon"));
		B2BUtil.addField(form, fld,false,false);

		
		
		// Populate QOS options
		 
		fld = new ChoiceFormField("bc_useReliableMessaging", label("bc_useReliableMessaging"),
				                  mQOSTypes , mQOSTypes);
		B2BUtil.addField(form, fld, true, false);

		// Populate Tibrv CM queue
		// Hereafter: basic field for AutoConfirm, remaining fields for CM
		fld =  new SeparatorFormField("");
		B2BUtil.addField(form, fld, false, false);
		mCmDisplay.add(fld);
		
		fld =  new CheckBoxFormField("bc_cmAutoConfirm", label("bc_cmAutoConfirm"), true);
		B2BUtil.addField(form, fld, false, false);
		
		fld =  new SeparatorFormField("");
		B2BUtil.addField(form, fld, false, false);
		mCmDisplay.add(fld);
		
		// Default caption; adjustCmDqSection replaces it with one of the TRANSPORT_ summaries when
		// the section is shown.
		fld =  new StaticTextFormField("","From Server to Private Process", 10);
		B2BUtil.addField(form, fld, false, false);
		mCmDisplay.add(fld);

		fld = new TextFormField("bc_cmName", label("bc_cmName"));
		B2BUtil.addField(form, fld,false,false);

		fld = new TextFormField("bc_anticipatedCmName", label("bc_anticipatedCmName"));
		B2BUtil.addField(form, fld,false,false);

		fld = new CheckBoxFormField("bc_useProcessBasedLedger",label("bc_useProcessBasedLedger"),false);
		B2BUtil.addField(form, fld, false, false);

		fld = new TextFormField("bc_ledgerFileName", label("bc_ledgerFileName"));
		B2BUtil.addField(form, fld,false,false);
		
		fld =  new SeparatorFormField("");
		B2BUtil.addField(form, fld, false, false);
		mCmDisplay.add(fld);

		// Populate Tibrv DQ queue
		// Hereafter: basic field for ShowCmqSettings, remaining fields for DQ
		fld =  new SeparatorFormField("");
		B2BUtil.addField(form, fld, false, false);
		mDqDisplay.add(fld);

		fld =  new StaticTextFormField("","From Server to Private Process", 10);
		B2BUtil.addField(form, fld, false, false);
		mDqDisplay.add(fld);

		fld = new TextFormField("bc_dqName", label("bc_dqName"));
		B2BUtil.addField(form, fld,false,false);

		fld = new CheckBoxFormField("bc_dqShowCmqSettings", label("bc_dqShowCmqSettings"), false);
		B2BUtil.addField(form, fld, false, false);

		// Worker and scheduler weights, tasks and heartbeat accept 1 to MAX_INT. Activation starts
		// at 3 and complete time at 0.
		fld = new NumberFormField("bc_dqWorkerWeight", label("bc_dqWorkerWeight"), 1L, MAX_INT, 10);
		B2BUtil.addField(form, fld, true, false);

		fld = new NumberFormField("bc_dqWorkerTasks", label("bc_dqWorkerTasks"), 1L, MAX_INT, 10);
		B2BUtil.addField(form, fld, true, false);

		fld = new NumberFormField("bc_dqSchedulerWeight", label("bc_dqSchedulerWeight"), 1L, MAX_INT, 10);
		B2BUtil.addField(form, fld, true, false);

		fld = new NumberFormField("bc_dqSchedulerHeartbeat", label("bc_dqSchedulerHeartbeat"), 1L, MAX_INT, 10);
		B2BUtil.addField(form, fld, true, false);

		fld = new NumberFormField("bc_dqSchedulerActivation", label("bc_dqSchedulerActivation"), 3L, MAX_INT, 10);
		B2BUtil.addField(form, fld, true, false);

		fld = new NumberFormField("bc_dqWorkerCompleteTime", label("bc_dqWorkerCompleteTime"), 0L, MAX_INT, 10);
		B2BUtil.addField(form, fld, true, false);

		fld =  new SeparatorFormField("");
		B2BUtil.addField(form, fld, false, false);
		mDqDisplay.add(fld);

		form.setConfigFormValidator(this);

	}
	
	/**
	 * Update the SE-CM/Q fields with a caption identifying the sender.
	 * @param mode Q type need.
	 * @param caption Heading text (could be NULL).
	 * @param visible Whether to reveal or hide.
	 */
	protected void adjustCmDqSection(String caption, String mode, boolean visible) {
		// A mode of Certified selects the CM section and any other string selects the DQ section.
		// Every field in it gets the visibility flag, but only static-text captions take the
		// caption, and only when showing with a non-null caption. A null caption keeps the
		// previous text.
		Vector section = "Certified".equals(mode) ? mCmDisplay : mDqDisplay;
		for (int i = 0; i < section.size(); ++i) {
			ConfigFormField cff = (ConfigFormField)section.get(i);
			cff.setVisible(visible);
			if (cff instanceof StaticTextFormField) {
				if (visible && caption != null)
					((StaticTextFormField)cff).setText(caption);
			}
		}
	}
	
	public void buildJMSForm(ConfigForm form, DesignerDocument doc) {
		// Lays out the JMS view. providerURL and attemptreconnect start hidden, and the five
		// fields after jmsIsSecure are shown or hidden by enableSSL.
		ConfigFormField fld = new TextFormField("bcjms_installationName", label("bcjms_installationName"));
		B2BUtil.addField(form, fld,false,false);
		
		fld = new TextFormField("bcjms_prefix", label("bcjms_prefix"));
		B2BUtil.addField(form, fld,false,false);
		
		fld = new TextFormField("jmsUserName", label("jmsUserName"));
		B2BUtil.addField(form, fld,false,false);
		
		fld = new PasswordFormField("jmsPassword", label("jmsPassword"), true);
		B2BUtil.addField(form, fld,true,false);
		
		fld = new TextFormField("providerURL", label("providerURL"));
		B2BUtil.addField(form, fld,false,false);
		// Hidden by default; enableJNDI shows it only when the JNDI fields are hidden.
		fld.setVisible(false);

		fld = new TextFormField("jndiContextFactory", label("jndiContextFactory"));
		B2BUtil.addField(form, fld,false,false);

		fld = new TextFormField("jndiContextURL", label("jndiContextURL"));
		B2BUtil.addField(form, fld,false,false);

		fld = new TextFormField("jndiUserName", label("jndiUserName"));
		B2BUtil.addField(form, fld,false,false);
		
		fld = new PasswordFormField("jndiPassword", label("jndiPassword"), true);
		B2BUtil.addField(form, fld, true, false);
		
		fld = new TextFormField("topicCF", label("topicCF"));
		B2BUtil.addField(form, fld, false, false);

		fld = new TextFormField("queueCF", label("queueCF"));
		B2BUtil.addField(form, fld, false, false);
		
		fld = new CheckBoxFormField("jmsautoconfirm", label("jmsautoconfirm"));
		B2BUtil.addField(form, fld, false, false);
		
		fld = new CheckBoxFormField("jmsautocreatedest", label("jmsautocreatedest"));
		B2BUtil.addField(form, fld, false, false);
		
		fld = new CheckBoxFormField("attemptreconnect", label("attemptreconnect"));
		// Hidden before being added, which differs from the other fields where flags are set after
		// addField.
		fld.setVisible(false);
		B2BUtil.addField(form, fld, false, false);
		
		fld = new NumberFormField("attemptreconnectduration", label("attemptreconnectduration"), 1L, MAX_INT, 5);
		B2BUtil.addField(form, fld, false, false);
		
		fld = new SeparatorFormField("");

		B2BUtil.addField(form, fld, false, false);
		
		fld = new CheckBoxFormField("jmsIsSecure", label("jmsIsSecure"));
		B2BUtil.addField(form, fld, false, false);
		
		fld = new CheckBoxFormField("jmsIsVerify", label("jmsIsVerify"));
		B2BUtil.addField(form, fld, false, false);
		
		fld = new ReferenceURIFormField("jmsServerCred", label("jmsServerCred"));
		B2BUtil.addField(form, fld, false, false);

		fld = new TextFormField("jmsExpHostName", label("jmsExpHostName"));
		B2BUtil.addField(form, fld, true, false);
		
		fld = new CheckBoxFormField("jmsIsStrong", label("jmsIsStrong"));
		B2BUtil.addField(form, fld, false, false);
		
		fld = new CheckBoxFormField("jmsUseTrace", label("jmsUseTrace"));
		B2BUtil.addField(form, fld, false, false);
		
		fld = new SeparatorFormField("");
		B2BUtil.addField(form, fld, false, false);
		
		// Its action command jmstest is what actionPerformed checks before running
		// testJMSConnection.
		fld = new ButtonFormField("", false, label("jmstest"), "jmstest");
		B2BUtil.addField(form, fld, false, false);

		form.setConfigFormValidator(this);
	}

	/**
	 * Adds the /BCSchemas folder to the superclass's hidden references.
	 */
	public List getHiddenReferences() {
		List refs = super.getHiddenReferences();
		refs.add(new DesignerResourceReference("/BCSchemas"));
		return refs;
	}

	/**
	 * Central handler for the fields registered in afterInspect. It returns at once when the event
	 * is flagged as ignorable, the resource is not inspected, or a handler is already running.
	 * Each property name is checked in turn, so one event can match more than one branch. Any
	 * exception is stored via setConfigError.
	 */
	public void fieldChanged(FieldChangeEvent evt) {
		if (DesignerUtil.ignoreEvent(evt)  ||  !mFocus  ||  mBusy)
			return;

		String propName = evt.getPropertyName();

		try {
			// Set before any field is written so the writes below do not re-enter this method; the
			// finally block clears it.
			mBusy = true;
			// A changed protocol selection updates the operation chooser
			if ("bc_protocol".equals(propName))
				setSelectOps((String)evt.getNewValue());

			if ("bc_useReliableMessaging".equals(propName) ||
					"bc_useProcessBasedLedger".equals(propName) ||
					"bc_cmAutoConfirm".equals(propName) ||
					"bc_dqShowCmqSettings".equals(propName)) {
				// Any of these four Tibrv controls can change which CM and DQ fields are visible,
				// so all four go through the same visibility pass.
				enableAdvancedViewFields(evt);
			}
			
			if ((DB_USER.equals(getUIValue("Configuration", "discovery_user")) && 
					DB_PWD.equals(getUIValue("Configuration", "discovery_password")) &&
					DB_URL.equals(getUIValue("Configuration", "discovery_jdbcUrlName")) &&
					(getUIValue("Configuration", "discovery_jdbcDbType") == null ||
					DB_DRIVER.equals(getUIValue("Configuration", "discovery_jdbcDbType")))) ||
					!SELECTED_PROTOCOL.equals(getUIValue("Configuration", "bc_protocol"))) {
			}
			
			if ("useJNDI".equals(propName)) {
				// The argument is named makeInvisible, so useJNDI true passes false: the JNDI
				// fields are shown and providerURL is hidden. Any other value does the reverse.
				if ("true".equals(getFieldValue(JMS_VIEW, "useJNDI")))
					enableJNDI(false);
				else
					enableJNDI(true);
			}
			
			if ("connSmartidOK".equals(propName)) {
				enableSmartID("true".equals(evt.getNewValue()));
			}
			
			if ("jmsIsSecure".equals(propName)) {
				enableSSL("true".equals(evt.getNewValue()));
			}
		
			// Fires on both check and uncheck; showOpsChooser does nothing when the box is
			// unchecked.
			if ("selectops".equals(propName)) {
				showOpsChooser();
			}
			
			// When changing db type, copy corresponding driver/url values
			if ("discovery_jdbcDbType".equals(propName)) {
				String seldbtype = (String)evt.getNewValue();
				// Blank, null and the select prompt caption are skipped, so the driver and URL
				// fields keep their values.
				if (!"".equals(seldbtype) && seldbtype != null && ! SELECT_DB_TYPE.equals(seldbtype)) {
					ChoiceFormField cff = (ChoiceFormField)evt.getSource();
					// In global-variable mode the choice holds a variable reference rather than a
					// caption, so nothing is copied. Otherwise the chosen type's driver class and
					// URL template overwrite the driver and URL fields.
					if (! cff.inGVarMode()) {
						String newdrv = ((DriverEntry)mDriverUrlMap.get(seldbtype)).getDriver();
						String newurl = ((DriverEntry)mDriverUrlMap.get(seldbtype)).getUrl();
						B2BUtil.setFieldValue(this, DB_VIEW, "discovery_jdbcDriverName",
								newdrv);
						B2BUtil.setFieldValue(this, DB_VIEW, "discovery_jdbcUrlName",
								newurl);
					}
				}
			}
		} catch (Exception e) {
			setConfigError(new ConfigError(2, e.getLocalizedMessage()));
		} finally {
			mBusy = false;
		}
	}
	
	private void enableSmartID(boolean enable) {
		TextFormField idf = (TextFormField)PaletteHelper.getFormField("Configuration", "connSmartid", this);
		idf.setVisible(enable);
	}
	
	/**
	 * Showing the SSL fields requires verifySSL to accept the provider. If it does not, the
	 * checkbox is reset and the fields keep their current visibility. Hiding always proceeds.
	 */
	private void enableSSL(boolean enable) {
		if (enable) {
			if (! verifySSL())
				return;
		}
		TextFormField idf = (TextFormField)PaletteHelper.getFormField(JMS_VIEW, "jmsServerCred", this);
		idf.setVisible(enable);
		CheckBoxFormField idf2 = (CheckBoxFormField)PaletteHelper.getFormField(JMS_VIEW, "jmsUseTrace", this);
		idf2.setVisible(enable);
		idf2 = (CheckBoxFormField)PaletteHelper.getFormField(JMS_VIEW, "jmsIsVerify", this);
		idf2.setVisible(enable);
		idf = (TextFormField)PaletteHelper.getFormField(JMS_VIEW, "jmsExpHostName", this);
		idf.setVisible(enable);
		idf2 = (CheckBoxFormField)PaletteHelper.getFormField(JMS_VIEW, "jmsIsStrong", this);
		idf2.setVisible(enable);
	}
	
	/**
	 * Verifies that SSL works only with a particular JMS provider.
	 * @return If OK, true; else false.
	 */
	private boolean verifySSL() {
		String cf = getValue("jndiContextFactory");
		boolean ssl = "true".equals(getValue("jmsIsSecure"));
		cf = (cf == null)? "" : cf.trim();
		if (ssl && !"com.tibco.tibjms.naming.TibjmsInitialContextFactory".equals(cf)) {
			showMessage("Secure JMS transport is only supported with the TIBCO EMS provider.");
			try {
				B2BUtil.setFieldValue(this, JMS_VIEW, "jmsIsSecure", "false", false);
			} catch (Exception e) {
				// Shouldn't happen
			}
			return false;
		}
		return true;
	}
	
	public boolean isSmartID() {
		return "true".equals(getValue("connSmartidOK"));
	}
	
	public boolean isUseSSL() {
		return "true".equals(getValue("jmsIsSecure"));
	}
	
	public String getSmartID() {
		return getValue("connSmartid");
	}
	
	/**
	 * Shows the dialog for choosing operations 
	 */
	private void showOpsChooser() {
		// Runs only while the checkbox is checked. It keeps a copy of the current selection,
		// rebuilds mSelectedOps with the protocol's full operation list, and opens the chooser
		// with the full list, the previous selection and the installed operations. If the protocol
		// has no operations, no dialog opens.
		CheckBoxFormField sel = (CheckBoxFormField)PaletteHelper.getFormField("Configuration", "selectops", this);
		String prot = getValue("bc_protocol");
		if (sel.isSelected()) {
			ArrayList tempsel = (ArrayList) mSelectedOps.clone();
			buildOpsForProtocol(prot);
			if (mSelectedOps == null || mSelectedOps.size() == 0)
				return;
			ArrayList installedops = B2BUtil.getInstalledOps(this);
			new BCOpsChooser(mSelectedOps, tempsel, installedops, prot);
			// The box is kept checked after the dialog, so fetchFromBCStore_ProtocolInfo treats
			// the chosen operations as a custom selection.
			sel.setSelected(true);
		}
	}

	/**
	 * With makeInvisible true, the JNDI factory, URL, user, passwords, both connection factories
	 * and the JNDI property table are hidden and providerURL is shown; false does the reverse.
	 * setVisible is called only when the state actually changes.
	 */
	void enableJNDI(boolean makeInvisible) {
		ConfigFormField jndiContextFactory = PaletteHelper.getFormField(JMS_VIEW, "jndiContextFactory", this);
		ConfigFormField jndiContextURL = PaletteHelper.getFormField(JMS_VIEW, "jndiContextURL", this);
		ConfigFormField jndiUserName = PaletteHelper.getFormField(JMS_VIEW, "jndiUserName", this);
		ConfigFormField jndiPassword = PaletteHelper.getFormField(JMS_VIEW, "jndiPassword", this);
		ConfigFormField cfSSLPassword = PaletteHelper.getFormField(JMS_VIEW, "cfSSLPassword", this);
		ConfigFormField serverUrl = PaletteHelper.getFormField(JMS_VIEW, "providerURL", this);
		ConfigFormField tf = PaletteHelper.getFormField(JMS_VIEW, "topicCF", this);
		ConfigFormField qf = PaletteHelper.getFormField(JMS_VIEW, "queueCF", this);
		ConfigFormField jndiPropsTable = PaletteHelper.getFormField(JMS_VIEW, "JNDIProperties", this);
		if(makeInvisible)
		{
			if(jndiContextFactory.isVisible())
				jndiContextFactory.setVisible(false);
			if(jndiContextURL.isVisible())
				jndiContextURL.setVisible(false);
			if(jndiUserName.isVisible())
				jndiUserName.setVisible(false);
			if(jndiPassword.isVisible())
				jndiPassword.setVisible(false);
			if(cfSSLPassword.isVisible())
				cfSSLPassword.setVisible(false);
			if(!serverUrl.isVisible())
				serverUrl.setVisible(true);
			if(qf.isVisible())
				qf.setVisible(false);
			if(tf.isVisible())
				tf.setVisible(false);
			if(jndiPropsTable.isVisible())
				jndiPropsTable.setVisible(false);
		}
		else
		{
			if(!jndiContextFactory.isVisible())
				jndiContextFactory.setVisible(true);
			if(!jndiContextURL.isVisible())
				jndiContextURL.setVisible(true);
			if(!jndiUserName.isVisible())
				jndiUserName.setVisible(true);
			if(!jndiPassword.isVisible())
				jndiPassword.setVisible(true);
			if(!cfSSLPassword.isVisible())
				cfSSLPassword.setVisible(true);
			if(serverUrl.isVisible())
				serverUrl.setVisible(false);
			if(!qf.isVisible())
				qf.setVisible(true);
			if(!tf.isVisible())
				tf.setVisible(true);
			if(!jndiPropsTable.isVisible())
				jndiPropsTable.setVisible(true);
		}
	}
	
	/**
	 * Handler for setting various advanced fields visible, based on type selected.
	 * @param evt Provided if a change event. If present, use event value; else, use current.
	 */
	protected void enableAdvancedViewFields(FieldChangeEvent evt) throws B2BException {
		DesignerDocument doc=getDesignerDocument();
		String str = evt == null? getValue("bc_useReliableMessaging") :
			getUIValue(TIBRV_VIEW, "bc_useReliableMessaging");
		if (evt != null && "bc_useReliableMessaging".equals(evt.getPropertyName())) {
			str=(String)B2BUtil.getExpandedValue(doc, (String)evt.getNewValue());
		}
		// Map boolean values to a QOS type
		if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
			str = "true".equalsIgnoreCase(str)? "Reliable" : "Certified";
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_useReliableMessaging", str);
		}
		// In Distributed-Queue mode both sections show. The CM captions read PP to Server and the
		// DQ captions read Server to PP.
		if ("Distributed-Queue".equals(str)) {
			// All fields for CM and DQ
			adjustCmDqSection(TRANSPORT_PP2BC, "Certified", true);
			adjustCmDqSection(TRANSPORT_BC2PP, "Distributed-Queue", true);
			enableAdvancedViewFields_cm(true, evt);
			enableAdvancedViewFields_dq(true, evt);
		} else if ("Certified".equals(str)) {
			// Certified: all CM fields, no DQ fields
			adjustCmDqSection(TRANSPORT_PP2BCANDBC2PP, "Certified", true);
			adjustCmDqSection(null, "Distributed-Queue", false);
			enableAdvancedViewFields_cm(true, evt);
			enableAdvancedViewFields_dq(false, evt);
		} else { // Reliable
			adjustCmDqSection(null, "Certified", false);
			adjustCmDqSection(null, "Distributed-Queue", false);
			enableAdvancedViewFields_cm(false, evt);
			enableAdvancedViewFields_dq(false, evt);
		}
	}
	/**
	 * Sets the visibility of the five CM fields. The ledger file name shows only when the section
	 * is visible and the process-based ledger box is unchecked. For example, Certified with the
	 * box set to true shows four fields and hides the ledger file name. Fields not found on the
	 * form are skipped.
	 */
	protected void enableAdvancedViewFields_cm(boolean visible, FieldChangeEvent evt) {
		boolean memBased = false;
		String val = evt == null? getValue("bc_useProcessBasedLedger") :
			getUIValue(TIBRV_VIEW, "bc_useProcessBasedLedger");
		if (evt != null && "bc_useProcessBasedLedger".equals(evt.getPropertyName())) {
			val = (String)evt.getNewValue();
		}
		// When the section is hidden the checkbox value is not used, so every CM field ends up
		// hidden.
		if (visible) {
			// Persist-related fields
			memBased = "true".equalsIgnoreCase(val);
		}
		for (int i = 0; i < mCMRelatedFlds.length; ++i) {
			ConfigFormField fld = PaletteHelper.getFormField(TIBRV_VIEW, mCMRelatedFlds[i], this);
			if (fld != null)
			{
				// ledger file name is only visible if memBased==false;
				// all other fields track the basic visibility setting.

				if ("bc_ledgerFileName".equals(mCMRelatedFlds[i])) 
					fld.setVisible(visible && !memBased);
				else
					fld.setVisible(visible);
			}
		}
	}

	// same as above, but for DQ fields
	protected void enableAdvancedViewFields_dq(boolean visible, FieldChangeEvent evt) {
		Boolean showAdv = Boolean.FALSE;
		String val = evt == null? getValue("bc_dqShowCmqSettings") :
			getUIValue(TIBRV_VIEW, "bc_dqShowCmqSettings");
		if (evt != null && "bc_dqShowCmqSettings".equals(evt.getPropertyName())) {
			val = (String)evt.getNewValue();
		}
		if (visible) {
			// DQ-related fields
			showAdv = Boolean.valueOf(val);
		}
		for (int i = 0; i < mDQFields.length; ++i) {
			ConfigFormField fld = PaletteHelper.getFormField(TIBRV_VIEW, mDQFields[i], this);
			if (fld != null)
			{
				// persist-related fields are only shown if user calls for it;
				// all others track the basic visibility setting.

				if ("bc_dqWorkerWeight".equals(mDQFields[i]))
					fld.setVisible(showAdv);
				else if ("bc_dqWorkerTasks".equals(mDQFields[i]))
					fld.setVisible(showAdv);
				else if ("bc_dqSchedulerWeight".equals(mDQFields[i]))
					fld.setVisible(showAdv);
				else if ("bc_dqSchedulerHeartbeat".equals(mDQFields[i]))
					fld.setVisible(showAdv);
				else if ("bc_dqSchedulerActivation".equals(mDQFields[i]))
					fld.setVisible(showAdv);
				else if ("bc_dqWorkerCompleteTime".equals(mDQFields[i]))
					fld.setVisible(showAdv);
				else
					fld.setVisible(visible);
			}
		}
	}

	/**
	 * Increments a revision counter stored as text. A present value such as 7 becomes 8, text that
	 * does not parse as a long becomes 1, and an absent value is written as 0.
	 */
	protected void updateRevision() throws B2BException
	{
		String val = getValue("revisionNo");

		long revNo = 0;
		if (B2BUtil.hsl(val)) {
			try { revNo = Long.parseLong(val); } catch (NumberFormatException nfe) {}
			// Update the revision number

			revNo++;
		}

		B2BUtil.setFieldValue(this, "Configuration", "revisionNo", Long.toString(revNo));
	}

	/**
	 * Get info from the BC Server, from the perspective of summary information that is not
	 * protocol/operation dependent.
	 */

	protected void fetchFromBCStore_Protocols() throws B2BException {
		// System properties
		B2BUtil.setFieldValue(this, "Configuration", "bcservername", mIInfo.getInstallationName());
		IChannelInfo [] ppchannel = mIInfo.getPPTransportInfo();
		String ppt = null;
		if (ppchannel instanceof IJmsTransport[]) {
			ppt = BCTransportType.JMS.toString();
		} else if (ppchannel instanceof ITibrvTransport[]) { 
			ppt = BCTransportType.TIBRV.toString();
		}
		mTrace.debug("BC Server reports Private Process transport as type of " +	ppt + ".");
		B2BUtil.setFieldValue(this, "Configuration", "pptransport", (ppt == null)? "" : ppt);
		// Must run before fillAdvancedFields, because it enables the update checkbox that
		// getTransportUpdate checks.
		renderTransportViews();
		// Populate the protocols and operations associations
		mGramsAndOps = mIInfo.getOperationsByGrammars();
		// Use Java's TreeSet because we need it sorted A-Z.
		TreeSet ts = mIInfo.getProtoNames();
		// When no protocols are found an exception is thrown; buttonPressed shows the message and
		// closes the connection.
		if (ts== null || ts.size() == 0) throw new B2BException(
				"No installed business protocols have been found on Server '" + mIInfo.getInstallationName() + "'.");
		// Populate combo with available protocols.
		populateChoiceBox("bc_protocol", ts);
		ConfigFormField bcprot = PaletteHelper.getFormField("Configuration", "bc_protocol", this);
		if (bcprot != null)
			bcprot.setEnabled(true);
		fillAdvancedFields(ppchannel);
	}

	protected void showInstalledProtocols() throws B2BException {
		// Each installed operation is followed by CRLF. If the text area cannot be found or set,
		// the error is ignored and the area keeps its old text.
		ArrayList inst = B2BUtil.getInstalledOps(this);
		StringBuffer l = new StringBuffer("");
		for (int i = 0; i < inst.size(); i++) {
			l.append(inst.get(i) + "\r\n");
		}
		try {
			TextAreaFormField ta = (TextAreaFormField) PaletteHelper.getFormField("Configuration", "installedops", this);
			ta.setValue(l.toString());
		} catch (Exception e) {
			//Nothing
		}
	}

	/**
	 * Puts the stored imported protocol (or blank) back into the choice and disables the choice so
	 * it cannot be edited. The buttons are reset so list is enabled and import is disabled.
	 */
	protected void prepareProtocolField() {
		ChoiceFormField ip = (ChoiceFormField) PaletteHelper.getFormField("Configuration", "bc_protocol", this);
		String value = getValue("imported_protocol");
		try {
			B2BUtil.setChoiceValue(this, "Configuration", "bc_protocol", value == null ? "" : value);
		} catch (Exception e) {
			//Nothing
		}
		ip.setEnabled(false);
		invertImportUpdate(false);
	}

	protected void prepareSmartField() {
		enableSmartID(isSmartID());
	}
	/**
	 * Passed as the last argument of mIInfo.initialize during a list; subclasses can override it.
	 */
	protected boolean isTPCM() {
		return false;
	}

	
	/**
	 * setSelectOps
	 * 
	 * @param prot
	 * @return void
	 */
	protected void setSelectOps (String prot){
		CheckBoxFormField fld = (CheckBoxFormField)PaletteHelper.getFormField("Configuration", "selectops", this);
		if (prot != null && mGramsAndOps != null) {
			fld.setVisible(true);
			buildOpsForProtocol(prot);
			boolean val = mSelectedOps!= null && mSelectedOps.size() > 0? true : false;
			fld.setEnabled(val);
			fld.setValue(Boolean.FALSE); // always default to OFF state
		}
		else {	
			fld.setEnabled(false);
			fld.setVisible(false);
			fld.setValue(Boolean.FALSE);
		}
	}
	
	/**
	 * Scans for the first entry whose name equals prot and stores a shallow copy of its operation
	 * list, so changing mSelectedOps leaves mGramsAndOps alone. If no entry matches, mSelectedOps
	 * keeps whatever it held before. The list must have been loaded by a list action.
	 */
	private void buildOpsForProtocol(String prot) {
		Object [] o;
		String p; //iterator
		for (int i = 0; i < mGramsAndOps.size(); i++) {
			o = (Object[])mGramsAndOps.get(i);
			p = (String)o[0];
			if (p == null)
				continue;
			else if (p.equals(prot))
			{
				mSelectedOps = (ArrayList)((ArrayList)o[1]).clone(); //make a copy
				break;
			}
		}
	}
	
	/**
	 * fetchFromBCStore_ProtocolInfo
	 *
	 * Triggered from a user clicking on the 'Import Protocol' button.
	 *
	 * @return boolean
	 * @throws B2BException
	 */
	protected boolean fetchFromBCStore_ProtocolInfo(FieldChangeEvent evt) throws B2BException {
		if (mIInfo == null) {
			return false;
		}

		String protoName = evt == null? getValue("bc_protocol") : getUIValue("Configuration", "bc_protocol");

		CheckBoxFormField sel = (CheckBoxFormField)PaletteHelper.getFormField("Configuration", "selectops", this);
		
		boolean iscustomsel = sel.isSelected();
		
		boolean isenabled = sel.isEnabled();
		
		// A checked and enabled custom-selection box means mSelectedOps already holds the user's
		// choice. Otherwise the protocol's full operation list is rebuilt.
		if (iscustomsel && isenabled) {
			if (mSelectedOps == null || mSelectedOps.size() == 0) {
				showMessage("You selected no operations to import for protocol '" + 
						protoName + "'");
			return false;
			}
		}
		else {	
		
			buildOpsForProtocol(protoName);
		
			if (mSelectedOps == null || mSelectedOps.size() == 0) {
				showMessage("No operations found in Configuration Store to import for protocol '" + 
					protoName + 
					"'");
				return false;
			}
		}
		
		// The result is KEEPBCSCHEMAS, DELETEBCSCHEMAS or REVERTACTION, and only the revert result
		// stops the import.
		int schemaimport = warnDeleteInstalled(protoName, iscustomsel);
		
		if (schemaimport == REVERTACTION ) {
			return false;
		}		
		
		mIInfo.loadProtocolDetails(protoName, mSelectedOps);
		
		XiNode configData = getConfiguration();
		XiNode oldData = null;
		boolean hasTid = mIInfo.getProtoInfo(protoName).supportsTID();
		B2BUtil.setFieldValue(this, "Configuration", "supports_tid", Boolean.toString(hasTid));
		XiNode protoConfigData = mIInfo.getProtoConfigData(protoName);
		// If protocol is already imported, remove it from there
		// and use the new import
		if(protoConfigData != null) {
			oldData = XiChild.getChild(configData, B2BUtil.toEN("protocolInfo"));
			if(oldData != null) {
				configData.removeChild(oldData);
			}
			configData.appendChild(protoConfigData);
			super.setConfiguration(configData);
			boolean cleanup = schemaimport == DELETEBCSCHEMAS? true : false;
			B2BUtil.revampBCConfigData(this, protoName, configData, cleanup);
		}
		
		return true;
	}
	
	/** 
	 * Examines schemaStore to see which installed implementation objects for a current plugin (cusp of impending refresh)
	 * will be deleted.
	 * 
	 * If any of them are in use, we warn the user and get override.
	 * If none are in use, we still warn generically, and get override.
	 * 
	 * @param prot
	 * @return integer
	 */
	protected int warnDeleteInstalled (String prot, boolean csel) {
		// CONSTANTS
		final int MAXINFO = 20;
		int numinfo = 0;
		// END CONSTANTS
		
		StringBuffer oktodelete = new StringBuffer();
		String instp = getValue("imported_protocol");
		UsedAndDeleted usedata = B2BUtil.getSchemaAssoc(this, instp);
		HashMap opsinuse = usedata.mUsed;
		HashMap opsdeleted = usedata.mDeleted;
		
		boolean sameplugin = instp != null && instp.equals(prot);
		
		boolean isrefd = false;
		Iterator it = opsinuse.keySet().iterator();
		while (it.hasNext()) {
			String usedop = (String)it.next();
			Object usingtasks = opsinuse.get(usedop);
			// Only entries whose value is a Vector of using tasks count as in use; other values
			// are passed over.
			if ( usingtasks instanceof Vector && mSelectedOps.indexOf(usedop) == -1) {			
				String todelname = B2BUtil.getNormalizedOpName(usedop);
				opsdeleted.put(todelname, "sch_ex_refd");
			
				// numinfo goes up on every test, even past the cap, so it ends as the total line
				// count. For example, three operations with eight tasks each give 27 lines: 20 are
				// listed and 7 are reported as not shown.
				if (numinfo++ < MAXINFO)
					oktodelete.append(usedop + "\r\n");
				Vector loc = (Vector)usingtasks;
				if (usingtasks != null) {
					int s = loc.size();
					for (int loci = 0; loci < s; loci++) {
						if (numinfo++ < MAXINFO)
							oktodelete.append("   - - " + loc.get(loci) + "\r\n");
					}
					oktodelete.append("\r\n");
					isrefd = true;
				}
			}
		}
		// Conflicts are shown only when re-importing the protocol already imported. A different
		// protocol skips all dialogs and keeps schemas.
		if (oktodelete.length() != 0 && sameplugin)  {
			String[] options = new String[3];
			options[0] = "Yes, Keep Unused '" + prot + "' Schemas";
			options[1] = "Yes, Perform Maintenance on '" + prot + "' Schemas";
			options[2] = "No";			
			StringBuffer skipped = new StringBuffer();
			if (numinfo > MAXINFO) {
				skipped.append( "... Too many to show: " + (numinfo - MAXINFO) + " more operation(s) / process(es) in list...\r\n\r\n");
			}
			String skippedinfo = skipped.length() > 0 ? skipped.toString() : "";
			
			// showOptionDialog returns the index of the chosen option, or CLOSED_OPTION when the
			// dialog is dismissed; showDeleteOps interprets the result.
			int isok = JOptionPane.showOptionDialog(null,
                "The following operation(s) are IN USE by Palette tasks but have not been selected for import:\r\n" + 
				oktodelete + "\r\n" + skippedinfo + 
				(isrefd ? "Choose 'Perform Maintenance' for further options. " : "") + 
				"Do you want to proceed?", 
				"Warning on importing '" + prot + "' operations",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE, 
				null, 
				options, 
				options[2]);	
			return showDeleteOps(opsdeleted, isok);
		}
		else if (csel && sameplugin) {
			String[] options = new String[3];
			options[0] = "Yes";
			options[1] = "Yes, Perform Maintenance on '" + prot + "' Schemas";
			options[2] = "Cancel";
			int isok = JOptionPane.showOptionDialog(null,
	                "Do you want to proceed?", 
					"Confirmation on importing '" + prot + "' operations",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, 
					null, 
					options, 
					options[2]);
			return showDeleteOps(opsdeleted, isok);
		}
		
		else
			return KEEPBCSCHEMAS;
	}
	
	/**
	 * Lists the schemas that would be deleted and asks for a final confirmation.
	 * @param deletable Operations to consider for deletion, keyed on localized internal names.
	 * @param decision Ternary result of whether to cancel, delete schemas.
	 * @return The final decision hereafter; cancel==REVERTACTION,schema-delete==DELETEBCSCHEMAS.
	 */
	private int showDeleteOps(HashMap deletable, int decision) {
		if (decision == JOptionPane.CLOSED_OPTION)
			return REVERTACTION;
		if (decision == REVERTACTION || decision == KEEPBCSCHEMAS) // shortcut
			return decision;
		
		// CONSTANTS
		final int MAXSHOW = 20;
		int numshow = 0;
		// END CONSTANTS
		
		int s = mSelectedOps.size();
		// The keys are normalized the same way as in warnDeleteInstalled, so each selected
		// operation finds its entry. Setting the value to null keeps it from being listed.
		for (int i = 0; i < s; ++i) {
			String op = (String)mSelectedOps.get(i);
			op = B2BUtil.getNormalizedOpName(op);
			String v = (String)deletable.get(op);
			if ("sch_ex_not_refd".equals(v) ||
					"sch_ex_refd".equals(v))
				deletable.put(op, null);
		}
		
		StringBuffer fordelete = new StringBuffer();
		for (Iterator it = deletable.keySet().iterator(); it.hasNext();) {
			String op = (String)it.next();
			// The count goes up only for non-null entries. With 25 schemas, 20 are listed and the
			// note reports 5 more.
			if (deletable.get(op) != null && numshow++ < MAXSHOW)
				fordelete.append(op + "\r\n");
		}
		if (fordelete.length() == 0)
			return decision;

		if (numshow > MAXSHOW) {
			fordelete.append( "... Too many to show: " + (numshow - MAXSHOW) + " more schema(s) in list...\r\n");
		}
		
		String[] options = new String[2];
		options[0] = "Yes";
		options[1] = "Cancel";			
		
		int isok = JOptionPane.showOptionDialog(null,
				"The below Palette operation schema(s) will be deleted.\r\n" +
				"If you use any of them in your custom process implementation,\r\n" +
				"those processes may become inconsistent.\r\n\r\n"
				+ fordelete.toString() + "\r\n" +
				"Are you sure?", 
				"Final Confirmation on Updating Operation Info",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, 
				null, 
				options, 
				options[1]);
		
		// Only an explicit Yes confirms deletion; Cancel, close or any other answer reverts the
		// import.
		switch (isok) {
				case JOptionPane.YES_OPTION:
				    return DELETEBCSCHEMAS;
				case JOptionPane.NO_OPTION:
					return REVERTACTION;
				default: 
					return REVERTACTION;
		}
	}
	
	/**
	 * Copies nothing unless the update checkbox is enabled and checked. The flavor of the first
	 * channel entry decides between Tibrv and JMS, and any other flavor copies nothing.
	 */
	protected void fillAdvancedFields(IChannelInfo [] transport) throws B2BException {
		if (!getTransportUpdate())
			return;
		
		if (BCTransportType.TIBRV.equals(transport[0].getFlavor()))
			fillRVAdvancedFields((ITibrvTransport[])transport);
		else if (BCTransportType.JMS.equals(transport[0].getFlavor()))
			fillJMSAdvancedFields((IJmsTransport[])transport);
	}

	/**
	 * Copies the server's Tibrv settings into the Tibrv view and switches the QoS choice to match
	 * what the server reports.
	 */
	protected void fillRVAdvancedFields(ITibrvTransport[] transport) throws B2BException {
		B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_installationName", mIInfo.getInstPrefix(BCTransportType.TIBRV.toString()));
		B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_prefix", mIInfo.getPrefix());
		B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_service", transport[0].getService());
		B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_network", transport[0].getNetwork());
		String dh =transport[0].getDaemonHost();
		// The daemon field is host:port, or just the port when the host is empty. For example,
		// host h1 with port 8000 gives h1:8000.
		String dhstr = dh == null | "".equals(dh) ? "" : dh + ":";
		B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_daemon", dhstr + transport[0].getDaemonPort());

		// RV leaves the QoS choice untouched. RVCM and RVCMQ fill the CM and ledger names with the
		// protocol prefix and take the anticipated CM name from the second channel entry, so both
		// need at least two entries.
		BCTibrvQosType qos = transport[0].getQos();
		if (qos == BCTibrvQosType.RV) {
			// Leave as is ...
		} else if (qos == BCTibrvQosType.RVCM) {
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_useReliableMessaging", "Certified");
			// A constructed event carries the new QoS, so the visibility pass uses that value
			// rather than the field's current one.
			enableAdvancedViewFields(new FieldChangeEvent(TIBRV_VIEW, "bc_useReliableMessaging", null, "Certified"));
			String ldg = getCmPrefix() + transport[0].getCmLedger();
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_ledgerFileName", ldg);
			String cm = getCmPrefix() + transport[0].getCmName();
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_cmName", cm);
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_anticipatedCmName", transport[1].getQualifiedCMName());
		} else if (qos == BCTibrvQosType.RVCMQ) {
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_useReliableMessaging", "Distributed-Queue");
			String ldg = getCmPrefix() + transport[0].getCmLedger();
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_ledgerFileName", ldg);
			String cm = getCmPrefix() + transport[0].getCmName();
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_cmName", cm);
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_anticipatedCmName", transport[1].getQualifiedCMName());
			
			enableAdvancedViewFields(new FieldChangeEvent(TIBRV_VIEW, "bc_useReliableMessaging", null, "Distributed-Queue"));
			// For a queue transport, the DQ settings are shown and then reset to the defaults used
			// by initModel.
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqShowCmqSettings", Boolean.toString(true));
			enableAdvancedViewFields(new FieldChangeEvent(TIBRV_VIEW, "bc_dqShowCmqSettings", null, Boolean.toString(true)));
			
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqWorkerWeight", DEFAULT_WWEIGHT.toString());
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqWorkerTasks", DEFAULT_WTASKS.toString());
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqSchedulerWeight", DEFAULT_SWEIGHT.toString());
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqSchedulerHeartbeat", DEFAULT_SHEARTBEAT.toString());
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqSchedulerActivation", DEFAULT_SACTIVATION.toString());
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqWorkerCompleteTime", DEFAULT_WCOMPLETETIME.toString());
			
			String cfgname = getName();
			// The queue name is the resource name plus -Q, or BCSharedConfig-Q when the resource
			// has no name.
			cfgname = (cfgname == null || cfgname.equals(""))? "BCSharedConfig" : cfgname;
			B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqName", cfgname +  "-Q");
		}
	}
	
	/**
	 * Field prefix for SE-STCM, to make them sorted in tandem with PP-STCM
	 * @return Expected but nonpresent prefix to single type field.
	 */
	private String getCmPrefix() {
		// Uses the stored protocol value. For example, protocol P with ledger L gives P-ONPP-L.
		return getValue("bc_protocol") + "-ONPP-";
	}

	/**
	 * Copies the server's JMS settings into the JMS view. Both providerURL and jndiContextURL get
	 * the JNDI context URL. A null array copies nothing.
	 */
	protected void fillJMSAdvancedFields(IJmsTransport[] transport) throws B2BException {
		if (transport == null)
			return;
		IJmsTransport tr = transport[0];
		// JMS advanced view
		B2BUtil.setFieldValue(this, JMS_VIEW, "bcjms_installationName", mIInfo.getInstPrefix(BCTransportType.JMS.toString()));
		B2BUtil.setFieldValue(this, JMS_VIEW, "bcjms_prefix", mIInfo.getPrefix());
		B2BUtil.setFieldValue(this, JMS_VIEW, "jmsUserName", tr.getJmsUsername());
		B2BUtil.setFieldValue(this, JMS_VIEW, "jmsPassword", tr.getJmsPassword());
		B2BUtil.setFieldValue(this, JMS_VIEW, "providerURL", tr.getJndiContextUrl());
		B2BUtil.setFieldValue(this, JMS_VIEW, "jndiContextFactory", tr.getJndiContextFactory());
		B2BUtil.setFieldValue(this, JMS_VIEW, "jndiContextURL", tr.getJndiContextUrl());
		B2BUtil.setFieldValue(this, JMS_VIEW, "jndiUserName", tr.getJndiName());
		B2BUtil.setFieldValue(this, JMS_VIEW, "jndiPassword", tr.getJndiPassword());
		B2BUtil.setFieldValue(this, JMS_VIEW, "topicCF", tr.getTopicConnFactory());
		B2BUtil.setFieldValue(this, JMS_VIEW, "queueCF", tr.getQueueConnFactory());
		
		B2BUtil.setFieldValue(this, JMS_VIEW, "sourceName", "");
		B2BUtil.setFieldValue(this, JMS_VIEW, "attemptreconnect", Boolean.toString(tr.isReconnectEnabled()));
		B2BUtil.setFieldValue(this, JMS_VIEW, "attemptreconnectduration", Integer.toString(tr.getReconnectMaxDuration()));
		
		// Certain fields within GUI may be overridden by GVs; thus, check if currently null (not mere empty string)
		try
		{
			// The two defaults are written only when the value is null; an empty string, such as a
			// global-variable override, is left as it is.
			if (getValue("jmsautoconfirm") == null)
				setValue("jmsautoconfirm", Boolean.toString(true));
			if (getValue("jmsautocreatedest") == null)
				setValue("jmsautocreatedest", Boolean.toString(true));
		}
		catch (Exception e) {
		}
		
		// SSL settings.
		if (tr.isUseSSL()) {
			B2BUtil.maybeCreateCredentialsFolders(getDesignerDocument());//Get BC folders setup
			B2BUtil.setFieldValue(this, JMS_VIEW, "jmsIsSecure", "true");
			
			ICertificateCredential cred = tr.getRemoteServerIdentity();
			if (cred != null) {
				X509Certificate[] tcas = cred.getTrustedCertificates();
				String trusteduri = B2BUtil.maybeUpdateTrustedCerts(getDesignerDocument(), tcas);
				B2BUtil.setFieldValue(this, JMS_VIEW, "jmsServerCred", trusteduri);
			}
			B2BUtil.setFieldValue(this, JMS_VIEW, "jmsIsStrong", tr.isStrongCiphersOnly() ? "true" : "false");
			B2BUtil.setFieldValue(this, JMS_VIEW, "jmsIsVerify", tr.isVerifyHost() ? "true" : "false");
			B2BUtil.setFieldValue(this, JMS_VIEW, "jmsExpHostName", tr.getExpectedHost());
			B2BUtil.setFieldValue(this, JMS_VIEW, "jmsUseTrace", tr.isTrace() ? "true" : "false");
		}
	}

	/**
	 * Loads the whole set as the field's choices and then selects the first entry in sorted order.
	 * If the UI already shows that entry, setSelectOps is called for it directly. An empty or null
	 * set ends with the field set to null.
	 */
	protected void populateChoiceBox(String prop, TreeSet values) throws B2BException
	{
		B2BUtil.setFieldValue(this, "Configuration", prop, values);
		String cur0 = null;

		if (values != null && values.size() > 0) {
			cur0 = (String)values.first();

			String currval = getUIValue("Configuration", "bc_protocol");
			if(cur0 != null && cur0.equals(currval))
			{
				setSelectOps(cur0);
			}
		}
		B2BUtil.setFieldValue(this, "Configuration", prop, cur0);

		
	}
	
	/**
	 * Name under which getAdvancedView looks up the reusable view for this resource.
	 */
	protected String getAdvancedViewName() {
		return DesignerUtil.getViewName(this, "bc");
	}
	
	/**
	 * Handles the list, import and OK buttons, and ignores everything while the resource is not
	 * inspected. Any exception is only logged through the tracer, and a wait cursor set by the
	 * list branch is always restored.
	 */
	public void buttonPressed(ConfigForm form, String buttonProperty) {
		// Ignore buttons while the resource is not inspected
		if (!mFocus)
			return;
		boolean cursorTweaked = false;
		try {
			if("listProtocolsButton".equals(buttonProperty))
			{
						cursorTweaked = true;
						DesignerDocument doc = getDesignerDocument();
						doc.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						mTrace = B2BTracer.setTracer(doc);
						
						// A connection left open by an earlier list is closed before a new one is
						// opened.
						if(mIInfo != null)
						{
							mIInfo.close();
						}
						
						mIInfo = new BCInstallationInfoImpl();
						// Empties the shared schema store before new data is fetched.
						BCSchemaStore.getInstance().clear();
						// The static DB_ values take the UI values with global variables expanded.
						// The driver, however, comes from the stored model value.
						DB_USER = B2BUtil.expandGV(doc, getUIValue(DB_VIEW, "discovery_user"));
						DB_PWD = B2BUtil.expandGV(doc, getUIValue(DB_VIEW, "discovery_password"));
						DB_URL = B2BUtil.expandGV(doc, getUIValue(DB_VIEW, "discovery_jdbcUrlName"));
						mTrace.info("Configuration Store connection is being initialized.");
						String driver = getValue("discovery_jdbcDriverName");
						DB_DRIVER = B2BUtil.expandGV(doc, driver);
						try {
							// A driver equal to the select prompt caption fails with an error code
							// before any connection is attempted.
							if (DB_DRIVER != null && SELECT_DB_TYPE.equals(DB_DRIVER.trim()))
								throw new B2BException("BW-BCPLUGIN-100017");
							mTrace.debug("URL: " + DB_URL +
									", Driver: " + DB_DRIVER +
									", User: " + DB_USER);
							mIInfo.initialize(DB_URL, DB_DRIVER, DB_USER, DB_PWD, isTPCM());
							mTrace.info("Configuration Store connection has been initialized successfully.");
							fetchFromBCStore_Protocols();
							mTrace.info("Business protocol(s) have been fetched successfully.");
							// After a successful list, import is enabled and list disabled, and OK
							// is blocked until an import completes.
							invertImportUpdate(true);
							bIncompleteUpdate = true;
							bHandledIncompleteUpdate = false;
						} catch (B2BException b2be) {
							showMessage(b2be.getMessage());
							// Failure closes and drops the connection, so a following import
							// returns false at once.
							cleanup();
						} catch (Exception e) {
							String err = e.getMessage();
							showErrorMessage("Error during retrieving information from the Configuration Store: " +
									(err == null ? "No data is available" : err));
							cleanup();
						}

			}
			if("importProtocolButton".equals(buttonProperty))
					{
						ConfigFormField fld = PaletteHelper.getFormField("Configuration", "bc_protocol", this);
						// The event's source is the protocol field, so
						// fetchFromBCStore_ProtocolInfo reads the live UI value. When it returns
						// false, the connection stays open for another attempt.
						boolean fetched = fetchFromBCStore_ProtocolInfo(new FieldChangeEvent(fld, "bc_protocol", "", ""));
						if (!fetched)
							return;
						String p = getUIValue("Configuration", "bc_protocol");
						B2BUtil.setFieldValue(this, "Configuration", "bc_protocol", p);
						B2BUtil.setFieldValue(this, "Configuration", "imported_protocol", p);
						showInstalledProtocols();
						// After import the checkbox is hidden and the choice locked. The revision
						// goes up by one, the connection is closed, and OK can save again.
						setSelectOps(null);
						// Freeze the protocol choice
						fld.setEnabled(false);
						B2BUtil.setFieldValue(this, "Configuration", "selectops", "false");
						invertImportUpdate(false);
						forceApply();
						cleanup();
						bIncompleteUpdate = false;
						return;
					}
			
			// Only OK goes on from here. Any other button property returns without reaching the
			// superclass.
			if (!"ok".equalsIgnoreCase(buttonProperty))
				return;
			
			// The result is not used. It may still turn jmsIsSecure off and show a message before
			// saving.
			verifySSL();
			
			if (bIncompleteUpdate && !bHandledIncompleteUpdate) {
				showWarningMessage("A partial update to the configuration has been detected. You need to either\r\n" +
					"import the business protocol of your choice (with its preferred operations)\r\n" +
					"or reset the changes. The current changes will not be saved.");
				bHandledIncompleteUpdate = true;
				return;
			}
			
			if (! bIncompleteUpdate) {
			
				// While no list is pending, this object is registered with the repository object
				// provider under its repository URI, and then the superclass handles OK.
				RepoAgent ra = BWUtilities.getRepoAgent(getDesignerDocument());
				ObjectProvider op = ra.getObjectProvider();
				
				String uri = ra.getRepoURI(this.getURI());
				if(op != null)
					op.setObject(uri, this, true);
				
				super.buttonPressed(form, buttonProperty);
			}
		} catch (Exception e) {
			mTrace.error("Error during button event: " + e.getMessage());
		} finally {
			if (cursorTweaked)
				getDesignerDocument().getFrame().setCursor(Cursor.getDefaultCursor());
		}
	}
	
	/**
	 * Closes the connection and drops the fetched lists. Because mIInfo is set to null, a repeat
	 * call closes nothing.
	 */
	private void cleanup() {
		if(mIInfo != null)mIInfo.close();
		mIInfo = null;
		mGramsAndOps = null;
		mSelectedOps = null;
	}
	
	/**
	 * Returning null reports no field errors, so the form never blocks on validation here.
	 */
	public DesignerError[] checkField(ConfigFormField field)
	{
		return null;
	}

	public void wasDeleted(DesignerDocument document) {
		// A connection opened by the list action and not used by an import is released here.
		cleanup();
		// With null, flushOldData reads stored values and, when all four are present, removes the
		// imported protocolInfo and its folder.
		flushOldData(null);
		super.wasDeleted(document);
	}
	public void wasMoved(DesignerDocument document) {
		super.wasMoved(document);
	}
	public void willPasteFromClipboard(AEResource aeResource) {
		try
		{
			// A pasted copy gets a new identity so it does not share one with the resource it was
			// copied from.
			String id = EngineUtil.generateGUID();
			setValue("identity", EngineUtil.getNormalizedName(id));
			super.willPasteFromClipboard(aeResource);
		}
		catch(Exception e) {
			showErrorMessage("Error during pasting shared resource from the clipboard:" + e.getMessage());
		}
	}
	
	public void willBeMoved(DesignerDocument doc) throws MoveVetoException {
		super.willBeMoved(doc);
	}
	
	public DesignerError[] checkForm(ConfigForm form)
	{
		return null;
	}
			
	/**
	 * Fills the ledger file name with the normalized resource name plus .ldg, but only when the
	 * field is empty. A failure to write is turned into a B2BException with an error code.
	 */
	protected void setLedgerFileName(FieldChangeEvent evt) throws B2BException {
		String name = evt == null? getValue("name") : getUIValue("Configuration", "name");
		String file = EngineUtil.getNormalizedName(name) + ".ldg";
		String oldVal = evt == null? getValue("bc_ledgerFileName") : getUIValue(TIBRV_VIEW, "bc_ledgerFileName");
		if(B2BUtil.nol(oldVal))
		{
			try {
				B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_ledgerFileName", file);
			} catch (Exception e) {
				throw new B2BException("BW-BCPLUGIN-100302", "bc_ledgerFileName");
			}
		}
	}
	
	/**
	 * Same pattern as setLedgerFileName: the normalized resource name becomes the CM name only
	 * when none is set.
	 */
	protected void setCMName(FieldChangeEvent evt) throws B2BException {
		String name = evt == null? getValue("name") : getUIValue("Configuration", "name");
		String cmName = EngineUtil.getNormalizedName(name);
		String oldVal = evt == null? getValue("bc_cmName") :  getUIValue(TIBRV_VIEW, "bc_cmName");
		if(B2BUtil.nol(oldVal))
		{
			try {
				B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_cmName", cmName);
			} catch (Exception e) {
				throw new B2BException("BW-BCPLUGIN-100302", "bc_cmName");
			}
		}
	}
	
	/**
	 * Same pattern again: the normalized name plus -Q becomes the queue name only when none is
	 * set.
	 */
	protected void setDQName(FieldChangeEvent evt) throws B2BException {
		String name = evt == null? getValue("name") : getUIValue("Configuration", "name");
		String dqName = EngineUtil.getNormalizedName(name) + "-Q";
		String oldVal = evt == null? getValue("bc_dqName") : getUIValue(TIBRV_VIEW, "bc_dqName");
		if(B2BUtil.nol(oldVal))
		{
			try {
				B2BUtil.setFieldValue(this, TIBRV_VIEW, "bc_dqName", dqName);
			} catch (Exception e) {
				throw new B2BException("BW-BCPLUGIN-100302", "bc_dqName");
			}
		}
	}
	
	/** Event: user clicks a JMS test-connection button. */
	public void actionPerformed(ActionEvent evt) {
		// Ignore actions while the resource is not inspected
		if (!mFocus)
			return;
		if ("jmstest".equals(evt.getActionCommand())) {	
			testJMSConnection();
		}
	}
	
	/**
	 * Default impl
	 */
	protected NamedView[] onCreateViews(DesignerDocument doc, NamedView [] views) throws B2BException {
		// If there is a previous protocol import, use that.
		String protocol = getValue("bc_protocol");
		TreeSet p = null;
		int c = 0;
		if (B2BUtil.hsl(protocol)) {
			p = new TreeSet();
			p.add(protocol);
			++c;
		}
		
		// Finds the DB type associated with this driver
		try
		{
			String dbtype = getValue("discovery_jdbcDbType");			
			if (dbtype == null || "".equals(dbtype.trim())) {
				ChoiceFormField f = (ChoiceFormField)PaletteHelper.getFormField(DB_VIEW,
						"discovery_jdbcDbType", this);
				String driver = getValue("discovery_jdbcDriverName");
				driver = (driver == null) ? "" : driver.trim();
				Iterator it = mDriverUrlMap.values().iterator();
				DriverEntry de;
				// The first map entry whose driver matches sets the type caption. When two types
				// share a driver class, HashMap iteration order decides which caption is shown.
				// Any exception here is ignored.
				while (it.hasNext()) {
					de = (DriverEntry)it.next();
					if (driver.equals(de.getDriver())) {
						f.setValue(de.getDbType());
						break;
					}
				}
			}
		} catch (Exception ex) {}
		
		if (c == 1) // re-added page
			invertImportUpdate(false);
		showInstalledProtocols();
		setSelectOps((String)null);

		return views;
	}
	
	/**
	 * Clears the existing imports and reloads selected protocol.
	 * @param evt Field change event that triggered the reimport, or null to use the stored values.
	 */
	protected void refreshProtocolInfo(FieldChangeEvent evt) throws B2BException {
		// Flush current imports, reload selected protocol.

		String protocol = evt == null?
				getValue("bc_protocol") : getUIValue("Configuration", "bc_protocol");
		if (B2BUtil.nol(protocol))
			return;

		flushOldData(evt); // Remove the current protocol info

		// Now reload the data
		fetchFromBCStore_ProtocolInfo(evt);
	}
	
	/** Removes the imported protocol info when the connection settings and the protocol are all set. */
	protected void flushOldData(FieldChangeEvent evt) {
		String type = evt == null? getValue("discovery_jdbcDbType") :
			getUIValue("Configuration", "discovery_jdbcDbType");
		String rep = evt == null? getValue("discovery_jdbcUrlName") :
			getUIValue("Configuration", "discovery_jdbcUrlName");
		String ins = evt == null? getValue("discovery_jdbcDriverName") :
			getUIValue("Configuration", "discovery_jdbcDriverName");
		String pcn = evt == null? getValue("bc_protocol") :
			getUIValue("Configuration", "bc_protocol");
		
		if (B2BUtil.nol(rep) || B2BUtil.nol(ins) || B2BUtil.nol(pcn) || B2BUtil.nol(type))
			return;

		// Clear current information from the configuration view
		XiNode cfg = getConfiguration();
		XiNode pro = XiChild.getChild(cfg, B2BUtil.toEN("protocolInfo"));

		if (pro != null) {
			cfg.removeChild(pro);
			B2BUtil.removeFolder(this, getValue("identity"), pcn);
		}
	}
	

	/**
	 * Handler: Add or remove listener for this shared resource for a named field.
	 * @param view View name.
	 * @param prop Property (i.e. field) name.
	 * @param addOrRemove true=add; false=remove.
	 */
	protected void addOrRemoveListener(String view, String prop, boolean addOrRemove) {
		// A view that has not been built is skipped, so listeners are registered only on existing
		// forms.
		ConfigForm form = PaletteHelper.getForm(view, this);
		if (form == null)
			return;
		if (addOrRemove)
			form.addFieldChangeListener(prop, this);
		else
			form.removeFieldChangeListener(prop, this);
	}
	
	// Get the field value.
	protected String getUIValue(String form, String prop) {
		// Returns null when the field is missing or its value is null, and otherwise the value's
		// string form.
		ConfigFormField fld = PaletteHelper.getFormField(form, prop, this);
		Object obj = fld != null? fld.getValue() : null;
		return obj != null? obj.toString() : null;
	}
	
	/**
	 * Convenience designer-resource method for default display of a field property.
	 * @param prop Field name (property).
	 */
	protected String label(String prop) {
		return getPropertyDisplayName(prop);
	}
	
	protected void setConfigError(ConfigError err) {
		mConfigError = err;
		return;
	}
	
	/**
	 * Updates the revision number.
	 */
	protected void forceApply() throws B2BException {
		updateRevision();
		return;
	}
	
	/**
	 * true enables import and disables list, and false does the reverse, so only one of the two
	 * actions is available at a time.
	 */
	protected void invertImportUpdate(boolean enabled) {
		setImportButton(enabled);
		setUpdateButton(!enabled);
	}
	
	protected void setImportButton(boolean enabled) {
		JButton b = getConfigFormGroup().getButton("importProtocolButton");
		if (b != null) {
			b.setEnabled(enabled);
		}
	}
	
	protected void setUpdateButton(boolean enabled) {
		// Despite its name, this toggles the list button.
		JButton b = getConfigFormGroup().getButton("listProtocolsButton");
		if (b != null) {
			b.setEnabled(enabled);
		}
		return;
	}
	
	private String getFieldValue(String formName, String propName) {
		if (formName == null || propName == null) return null;
		ConfigFormField field = PaletteHelper.getFormField(formName, propName, this);
		if (field == null) return null;
		// Unlike getUIValue, this casts the value to String instead of converting it.
		return (String)field.getValue();
	}
	
	protected void showMessage(String msg) {
		// Dialogs are parented on the designer's current window.
		JOptionPane.showMessageDialog(WindowTracker.getDialogParent(), msg);
	}
	
	protected void showWarningMessage(String msg) {
		JOptionPane.showMessageDialog(WindowTracker.getDialogParent(), msg,
				"Warning", JOptionPane.WARNING_MESSAGE);
	}
	
	protected void showErrorMessage(String msg) {
		JOptionPane.showMessageDialog(WindowTracker.getDialogParent(), msg,
				"Error", JOptionPane.ERROR_MESSAGE);
	}
	
}
