/*
 * Designer-side configuration for a B2B process-starter activity: it builds a form with a
 * shared-config picker, an operation choice, a parse-payload checkbox and smart-routing fields,
 * and keeps them in step while the user edits. Field listeners are attached in afterInspect and
 * removed in afterClose, and fieldChanged passes each edit to a handler while mBusy blocks the
 * events those handlers fire themselves. The operation list is read from the protocol node of the
 * chosen shared configuration, filtered by base type and notify flag, and pushed into the choice
 * field by populateChoiceBox. Subclasses override the on... hooks and fetch methods to change what
 * is listed.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.DesignerError;
import com.tibco.ae.designerapi.DesignerResourceReference;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.CheckBoxFormField;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.forms.FieldChangeListener;
import com.tibco.ae.designerapi.forms.ReferenceURIFormField;
import com.tibco.ae.designerapi.forms.SeparatorFormField;
import com.tibco.ae.designerapi.forms.TextFormField;
import com.tibco.ae.designerapi.models.ResourceTypeTreeFilter;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.ae.processapi.BasicEventSourceResource;
import com.tibco.ae.tools.designer.WindowTracker;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.plugin.DesignerUtil;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

public class B2BProcessStarterBaseUI extends BasicEventSourceResource implements B2BPluginConstants, FieldChangeListener {

	@Override
	protected void initModel() throws Exception {
		super.initModel();

		// Defaults for a fresh resource: no operation, smart routing off and not shared, and an
		// empty smart ID. Booleans are stored as the strings "true" or "false", which is what
		// isSmartID and isSharedID compare against.
		B2BUtil.setChoiceValue(this, "Configuration", "operationName", "");
		setValue("parsePayload", "true");    // default to true

		setValue("eventSmartidOK", Boolean.toString(false));
		setValue("eventSmartidShared", Boolean.toString(false));
		setValue("eventSmartid", "");
	}

	@Override
	protected NamedView[] createConfigViews(DesignerDocument doc) {
		NamedView[] ret = null;
		try {
			// mBusy is raised so that field events fired while the views are built are dropped by
			// fieldChanged; the finally block clears it even when building fails.
			mBusy = true;

			ret = super.createConfigViews(doc);
			B2BUtil.maybeRegisterMyObjectFactory(doc);

			// Hook for subclasses; the base version fills the operation choice through
			// renderOperations.
			ret = onCreateViews(doc, ret);
		} catch (Exception ex) {
			setConfigError(new ConfigError(2, ex.getLocalizedMessage()));
		} finally {
			mBusy = false;
		}
		return ret;
	}

	@Override
	public void afterInspect(DesignerDocument doc) {
		super.afterInspect(doc);
		// Focus is set before the listeners are attached because fieldChanged ignores every event
		// while mFocus is false.
		mFocus = true;
		addOrRemoveEventListener("Configuration", "sharedB2BConfig", true);
		addOrRemoveEventListener("Configuration", "operationName", true);
		addOrRemoveEventListener("Configuration", "parsePayload", true);
		addOrRemoveEventListener("Configuration", "eventSmartidOK", true);
		addOrRemoveEventListener("Configuration", "eventSmartidShared", true);

		// Restores the smart-routing fields from the saved values, since buildConfigurationForm
		// leaves the shared-ID and ID fields hidden.
		prepareSmartField();
	}

	@Override
	public void afterClose(DesignerDocument doc) {
		// Clearing focus first turns any event fired during teardown into a no-op.
		mFocus = false;

		addOrRemoveEventListener("Configuration", "sharedB2BConfig", false);
		addOrRemoveEventListener("Configuration", "operationName", false);
		addOrRemoveEventListener("Configuration", "parsePayload", false);
		addOrRemoveEventListener("Configuration", "eventSmartidOK", false);
		addOrRemoveEventListener("Configuration", "eventSmartidShared", false);
		super.afterClose(doc);
	}

	@Override
	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
		super.buildConfigurationForm(form, doc);

		ReferenceURIFormField fld = new ReferenceURIFormField("sharedB2BConfig", label("sharedB2BConfig"));
		// Only resources of the B2B server shared type can be picked.
		fld.addFilter(new ResourceTypeTreeFilter("ae.shared.B2BServerSharedUI"));
		fld.setPickOnly(true); // disable typing in
		B2BUtil.addField(form, fld, false, false);

		// Choices start empty and are filled later by populateChoiceBox.
		ConfigFormField formField = new ChoiceFormField("operationName", label("operationName"), null, null);
		B2BUtil.addField(form, formField, false, false);

		formField = new CheckBoxFormField("parsePayload", label("parsePayload"));
		B2BUtil.addField(form, formField, false, false);

		formField = new SeparatorFormField("");
		B2BUtil.addField(form, formField, false, false);

		formField = new CheckBoxFormField("eventSmartidOK", "Use Smart Routing");
		B2BUtil.addField(form, formField, false, false);

		formField = new CheckBoxFormField("eventSmartidShared", "Shared Smart ID");
		B2BUtil.addField(form, formField, false, false);
		// The shared-ID and ID fields start hidden; enableSmartID shows them when the
		// smart-routing box is checked.
		formField.setVisible(false);

		formField = new TextFormField("eventSmartid", "Smart Routing ID");
		B2BUtil.addField(form, formField, false, false);
		formField.setVisible(false);

		formField = new SeparatorFormField("");
		B2BUtil.addField(form, formField, false, false);
	}

	public List validateField(ConfigFormField field) {
		return null;
	}

	public List validateForm(ConfigForm form) {
		return null;
	}

	/**
	 * The base doValidation always returns a list, so an empty array means no errors; null comes
	 * back only if an override returns null.
	 */
	public DesignerError[] validateForDeployment() {
		List lst = doValidation();
		DesignerError[] ret = null;
		if (lst != null) {
			ret = new DesignerError[lst.size()];
			lst.toArray(ret);
		}

		return ret;
	}

	/**
	 * Reads the live form values rather than the stored model, and adds one error per missing
	 * required field, with that field's display name in quotes as its parameter.
	 */
	protected List doValidation() {
		ArrayList errors = new ArrayList();
		String val = getUIValue("Configuration", "sharedB2BConfig");
		if (B2BUtil.nol(val)) {
			String[] params = new String[]{"'" + getPropertyDisplayName("sharedB2BConfig") + "'"};
			errors.add(new DesignerError("BW-BCPLUGIN-100901", params));
		}
		val = getUIValue("Configuration", "operationName");
		if (B2BUtil.nol(val)) {
			String[] params = new String[]{"'" + getPropertyDisplayName("operationName") + "'"};
			errors.add(new DesignerError("BW-BCPLUGIN-100902", params));
		}

		return errors;
	}

	@Override
	public List getHiddenReferences() {
		// Adds the stored shared-configuration path as a reference, alongside the inherited ones,
		// in the list returned by super.
		List refs = super.getHiddenReferences();
		refs.add(new DesignerResourceReference(getValue("sharedB2BConfig")));
		return refs;
	}

	@Override
	public boolean referenceChanged(String from, String to) {
		try {
			// When a referenced resource is renamed or moved, the shared-config field takes the
			// new path and the resource is marked dirty; the base class still receives the change
			// even if the update fails.
			B2BUtil.updateReference(this, "sharedB2BConfig", to);
			setDirty(true);
		} catch (Exception ex) {
			setConfigError(new ConfigError(2, ex.getLocalizedMessage()));
		}
		return super.referenceChanged(from, to);
	}

	/**
	 * The starter has only an output schema, may start a process and cannot act as a signal-in.
	 */
	public boolean wantsInputView() {
		return false;
	}

	public boolean wantsOutputView() {
		return true;
	}

	public boolean canBeProcessStarter() {
		return true;
	}

	public boolean canBeSignalIn() {
		return false;
	}

	public void fieldChanged(FieldChangeEvent evt) {
		// Events are dropped unless the form is being inspected and no handler is already running,
		// so a handler's own setFieldValue calls cannot re-enter here.
		if (DesignerUtil.ignoreEvent(evt) || mFocus == false || mBusy == true) return;
		String propName = evt.getPropertyName();

		try {
			mBusy = true;
			if (propName.equals("sharedB2BConfig")) {
				onSharedConfigChanged(evt);
			} else if (propName.equals("operationName")) {
				onOperationChanged(evt);
			} else if (propName.equals("parsePayload")) {
				onParsePayloadChanged(evt);
			}else	if ("eventSmartidOK".equals(propName)) {
				// Only a new value equal to the string "true" counts as checked.
				enableSmartID("true".equals(evt.getNewValue()));
			} else if ("eventSmartidShared".equals(propName)) {
				calcSmartID("true".equals(evt.getNewValue()));
			}

			// The generic hook runs after any specific handler, for every property.
			onFieldChanged(evt);
		} catch (Exception ex) {
			setConfigError(new ConfigError(2, ex.getLocalizedMessage()));
		} finally {
			mBusy = false;
		}
	}

	/**
	 * Empty hooks for subclasses to override.
	 */
	protected void onFieldChanged(FieldChangeEvent evt) {
	}

	protected void onOperationChanged(FieldChangeEvent evt) {
	}

	protected void onParsePayloadChanged(FieldChangeEvent evt) throws B2BException {
		// renderOperations reads the stored parsePayload value to decide whether to offer the
		// wildcard entry; the new value is then written back to the field.
		String val = evt.getNewValue().toString();
		renderOperations(false);
		B2BUtil.setFieldValue(this, "Configuration", "parsePayload", val);
	}

	protected void onSharedConfigChanged(FieldChangeEvent evt) throws B2BException {
		// Style 1 takes the shared-config path from the form field, so the list follows what the
		// user just picked.
		TreeSet ts = fetchB2BConfig_Operations(1);
		String pn = getUIValue("Configuration", "sharedB2BConfig");
		// A null set with a path for which B2BUtil.nol does not hold means the configuration
		// offers no supported operation. bUnsuppOp alternates: one call shows the message and goes
		// on to clear the list, and the next returns without touching the choices.
		if (ts == null && !B2BUtil.nol(pn)) {
			try {
				if (!bUnsuppOp) {
					bUnsuppOp = true;
					throw new B2BException("BW-BCPLUGIN-100016");
				} else {
					bUnsuppOp = false;
					return;
				}
			} catch (Exception ex) {
				showMessage(ex.getMessage());
			}
		}
		// No current value is passed here; renderOperations then lists the operations again from
		// the stored config and keeps the stored selection.
		populateChoiceBox(ts, "operationName", null);
		renderOperations(false);
	}

	
	/**
	 * Rebuilds the operation choices from the stored shared config (style 2) and keeps the current
	 * selection. A "*" entry is added when enforcewild is set or parsing is off, but only if at
	 * least one real operation exists. For example, ops {A, B} with parsePayload "false" give
	 * {"*", A, B}, and the TreeSet sorts "*" ahead of letters.
	 */
	protected void renderOperations(boolean enforcewild) throws B2BException {
		String curr = getValue("operationName");
		String isparse = getValue("parsePayload");
		TreeSet oldtree = fetchB2BConfig_Operations(2);
		TreeSet newtree = new TreeSet();
		if ((enforcewild || "false".equals(isparse)) && oldtree != null && oldtree.size() > 0) {
			newtree.add("*");
		}
		if (oldtree != null) {
			newtree.addAll(oldtree);
		}
		populateChoiceBox(newtree, "operationName", curr);
	}

	private void enableSmartID(boolean enable) {
		CheckBoxFormField shared = (CheckBoxFormField) PaletteHelper.getFormField("Configuration", "eventSmartidShared", this);
		shared.setVisible(enable);
		TextFormField idf = (TextFormField) PaletteHelper.getFormField("Configuration", "eventSmartid", this);
		idf.setVisible(enable);
		// The ID can be typed only when it is not shared; a shared ID is filled in from the shared
		// resource.
		if (enable == true) {
			idf.setEnabled(!isSharedID());
		}
	}

	/**
	 * A shared ID is copied from the shared B2B resource when that resource has smart ID enabled,
	 * and cleared otherwise. A non-shared ID keeps what was typed, and a failed lookup leaves the
	 * field unchanged.
	 */
	private void calcSmartID(boolean fromshared) {
		TextFormField idf = (TextFormField) PaletteHelper.getFormField("Configuration", "eventSmartid", this);
		idf.setEnabled(!fromshared);

		try {
			if (fromshared) {
				B2BServerSharedUI shared = B2BUtil.getMySharedResource(this, getValue("sharedB2BConfig"));
				if (shared != null && shared.isSmartID()) {
					B2BUtil.setFieldValue(this, "Configuration", "eventSmartid", shared.getSmartID());
				} else {
					B2BUtil.setFieldValue(this, "Configuration", "eventSmartid", "");
				}
			}
		} catch (B2BException e) {
			return;
		}

	}

	/**
	 * Run on inspect; the ID is worked out again only when smart routing is on.
	 */
	private void prepareSmartField() {
		enableSmartID(isSmartID());
		if (isSmartID()) {
			calcSmartID(isSharedID());
		}

	}

	private boolean isSmartID() {
		return "true".equals(getValue("eventSmartidOK"));
	}

	private boolean isSharedID() {
		return "true".equals(getValue("eventSmartidShared"));
	}


	/**
	 * Style 2 reads the stored model value and any other style reads the live form field. Returns
	 * null when no protocol or operation names are found, or when this starter needs a base type
	 * the configuration does not offer.
	 */
	protected TreeSet fetchB2BConfig_Operations(int style) throws B2BException {
		TreeSet ids = null;
		DesignerDocument doc = getDesignerDocument();
		RepoAgent ra = BWUtilities.getRepoAgent(doc);
		String sharedCfg = (style == 2) ? getValue("sharedB2BConfig") : getUIValue("Configuration", "sharedB2BConfig");

		// get B2B configuration
		B2BaeInfo[] aes = B2BUtil.getAeInfoExcludeMisc(ra, sharedCfg);
		// Only the two response-related subclasses require a base type; every other starter
		// accepts any configuration.
		String basetype = this instanceof B2BReceiveResponseUI ? "INITRESP" : this instanceof B2BResponderRequestUI ? "RESPREQ" : "";
		boolean supported = false;
		boolean nobasetype = true;

		if (!"".equals(basetype)) {
			// A required base type with no configuration entries yields null at once.
			if (aes == null || aes.length == 0) {
				return ids;
			}
			for (int i = 0; i < aes.length; i++) {
				String bt = aes[i].getBaseType();
				if (bt != null) {
					nobasetype = false;
				}
				// If no entry declares a base type, nobasetype stays true and the check below lets
				// the configuration through. For example, with "INITRESP" required, base types
				// {null, "X"} are rejected while {null, null} are accepted.
				if (basetype.equals(bt)) {
					supported = true;
					break;
				}

			}
		} else {
			supported = true;    // no base type required
		}

		// base type required but not offered by the configuration
		if (supported == false && nobasetype == false) {
			return ids;
		}
		XiNode protocol = B2BUtil.getProtocolInfo(B2BUtil.getSharedConfig(doc, sharedCfg));

		// A missing protocol is an error only when B2BUtil.nol does not hold for the path.
		if (protocol == null) {
			if (B2BUtil.nol(sharedCfg)) {
				return ids;
			}
			throw new B2BException("BW-BCPLUGIN-100003");
		}

		// Collects the name of each opInfoList child element; non-element children and other
		// element names are skipped.
		Iterator itr = protocol.getChildren();
		Vector v = new Vector(32);
		while (itr.hasNext()) {
			Object obj;
			if (!((obj = itr.next()) instanceof XiNode)) {
				continue;
			}
			XiNode itm = (XiNode) obj;
			if (itm.getName() == null || !"opInfoList".equals(itm.getName().getLocalName())) {
				continue;
			}
			String nm = XiChild.getString(itm, B2BUtil.toEN("name"));
			if (!B2BUtil.nol(nm)) {
				// With mListStyle 1, the default, every named operation is listed; any other style
				// drops operations flagged isNotify.
				if (mListStyle == 1 || !B2BUtil.getBoolean(itm, "isNotify")) {
					v.add(nm);
				}
			}
		}
		// The TreeSet sorts the names and drops duplicates; when no names are found the result is
		// null rather than an empty set.
		if (v.size() > 0) {
			ids = new TreeSet(v);
		}
		return ids;
	}

	protected void populateChoiceBox(TreeSet ops, String prop, String curr) throws B2BException {
		// The set is first written as the field's choice list. If it is not empty, curr is
		// selected when B2BUtil.hsl accepts it; otherwise the first name in sort order is
		// selected.
		B2BUtil.setFieldValue(this, "Configuration", prop, ops);
		if (ops != null && ops.size() > 0) {
			B2BUtil.setFieldValue(this, "Configuration", prop, B2BUtil.hsl(curr) ? curr : (String) ops.first());
		}
	}

	protected NamedView[] onCreateViews(DesignerDocument doc, NamedView[] views) throws B2BException {

		renderOperations(false);
		return views;
	}

	protected void addOrRemoveEventListener(String view, String field, boolean addOrRemove) {

		// Does nothing when the named view has no form.
		ConfigForm form = PaletteHelper.getForm(view, this);
		if (form == null) {
			return;
		}
		if (form != null) {
			if (addOrRemove) {
				form.addFieldChangeListener(field, this);
			} else {
				form.removeFieldChangeListener(field, this);
			}
		}
	}

	/**
	 * Reads the value the form field shows, which can differ from the stored value returned by
	 * getValue; null if the field or its value is missing.
	 */
	protected String getUIValue(String form, String prop) {
		ConfigFormField fld = PaletteHelper.getFormField(form, prop, this);
		Object obj = (fld != null) ? fld.getValue() : null;
		return (obj != null) ? obj.toString() : null;
	}

	protected String label(String prop) {
		return getPropertyDisplayName(prop);
	}

	protected void setConfigError(ConfigError err) {
		// Each new error replaces the previous one.
		mConfigError = err;
	}

	protected void showMessage(String msg) {
		JOptionPane.showMessageDialog(WindowTracker.getDialogParent(), msg);
	}

	protected ConfigError mConfigError = null;
	protected boolean mFocus = false;    // fire property change events only when focused
	protected boolean mBusy = false;    // busy, case where one UI action causes another
	/**
	 * 1 lists every operation; other values hide notify operations in fetchB2BConfig_Operations.
	 */
	protected int mListStyle = 1;
	/**
	 * Alternation flag that onSharedConfigChanged uses when the chosen configuration has no
	 * supported operation.
	 */
	protected boolean bUnsuppOp = false;
}
