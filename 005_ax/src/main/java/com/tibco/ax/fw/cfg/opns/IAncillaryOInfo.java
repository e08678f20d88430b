package com.tibco.ax.fw.cfg.opns;

/**
 * Grammar-level ancillary settings. The Prop getters return strings, and the supports flags say
 * which kinds apply.
 */
public interface IAncillaryOInfo {
    public String getOutputDTDSchemaURIProp();

    public String getOutputXSDSchemaURIProp();

    public String getOutputRootElementProp();

    public String getInputDTDSchemaURIProp();

    public String getInputXSDSchemaURIProp();

    public String getInputRootElementProp();

    public String getResponseTimeoutProp();

    public boolean supportsNotify();

    public boolean supportsXSD();

    public boolean supportsDTD();

    /**
     * Returns ancillary info extension class.
     * @param cl class loader used to create an instance of extension
     */
    public Class getExtension(ClassLoader cl);
}
