package com.tibco.ax.fw.cfg.common;

/**
 * Interface IConfigGrammar
 */
public interface IConfigGrammar {
    /**
     * 
     * @return IEventSoucesMeta
     */
    public IEventSourcesMeta getEventSources();
    /**
     * 
     * @return IActivitiesMeta
     */
    public IActivitiesMeta getActivities();
    /**
     * 
     * @param keyValue String
     * @return IXsiTypeDef
     */
    public IXsiTypeDef getBaseProtocolDefByName(final String keyValue);
    /**
     * 
     * @return IXsiTypeListDef
     */
    public IXsiTypeListDef getFileResources();
    /**
     * @return IXsiTypeDef
     */
    public IXsiTypeDef getDBMaps();
    /**
     * @return IXsiTypeListDef
     */
    public IXsiTypeListDef getPollers();
    /**
     * 
     * @return IXsiTypeDef
     */
    public IXsiTypeDef getICMsgMaps();
}
