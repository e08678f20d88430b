/*
 * Design-time form for the create-message-context activity. It adds a required choice field,
 * MsgContextName, whose options are the declared methods of MessageContextFactory, each turned
 * into text through MethodItem. The same class is exposed through sGetMsgContextClass. The runtime
 * activity therefore searches those same methods after trimming the stored text at its first
 * parenthesis.
 */
package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.processapi.ui.javachooser.MethodItem;
import com.tibco.ax.fw.runtime.impl.MessageContextFactory;

import java.lang.reflect.Method;
import java.util.Vector;

public class CreateMsgContextUI
    extends GWActivityResourceUI {
  public static final String RESOURCE_TYPE =
      "ae.activities.CreateMsgContextActivity";
  /**
   * Shared with CreateMsgContextActivity, so the methods offered here and the methods invoked at
   * run time come from one class.
   */
  private static Class sMsgContextClass = MessageContextFactory.class;

  public String getResourceType() {
    return RESOURCE_TYPE;
  }

  @Override
  public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
    super.buildConfigurationForm(form, doc);
    ChoiceFormField fld = new ChoiceFormField(
        "MsgContextName", getPropertyDisplayName("MsgContextName"), null,
        null);
    fld.setChoices(this.getAllowedFlowAPI());
    form.addField(fld);
    fld.setGVarModeToggleButtonVisible(false);
    fld.setRequired(true);
  }

  private Object[] getAllowedFlowAPI() {
    Method[] methods = CreateMsgContextUI.sMsgContextClass.getDeclaredMethods();
    Vector methodNames = new Vector();
    if (null != methods) {
      for (int i = 0; i < methods.length; i++) {
        // The choice text comes from MethodItem.toString; the runtime keeps only the part before
        // the first parenthesis.
        methodNames.add(new MethodItem(methods[i]).toString());
      }
    }
    return methodNames.toArray();
  }

  public static Class sGetMsgContextClass() {
    return sMsgContextClass;
  }
}
