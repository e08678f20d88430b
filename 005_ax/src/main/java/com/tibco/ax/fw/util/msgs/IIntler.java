package com.tibco.ax.fw.util.msgs;

import java.util.PropertyResourceBundle;

/**
 * Internationalizer: resolves the messages of a component from the resource bundles added to it.
 * A message is the bundle entry "category.component.code", category being BC, BCINFO, BCWARN,
 * BCAUDIT, BCERROR or BCDEBUG; the parameters replace the placeholders {0}, {1}, ...
 */
public interface IIntler {

    /**
     * @return the decoration flags: 1 prefixes the component, 2 the code
     */
    public int isDecorate();

    public void setDecorate(int decorate);

    public String getMsg(String prop);

    public String getMsg(String prop, Object[] params);

    public String getMsg(String component, String prop, Object[] params);

    public String getInfoMsg(String component, String prop);

    public String getInfoMsg(String component, String prop, Object[] params);

    public String getWarnMsg(String component, String prop);

    public String getWarnMsg(String component, String prop, Object[] params);

    public String getAuditMsg(String component, String prop);

    public String getAuditMsg(String component, String prop, Object[] params);

    public String getErrorMsg(String component, String prop);

    public String getErrorMsg(String component, String prop, Object[] params);

    public String getDebugMsg(String component, String prop);

    public String getDebugMsg(String component, String prop, Object[] params);

    /**
     * Adds the bundles of a comma-separated list of base names, each bound under the text after
     * its last "/".
     */
    public void add(String bundle);

    public void add(String name, PropertyResourceBundle bundle);
}
