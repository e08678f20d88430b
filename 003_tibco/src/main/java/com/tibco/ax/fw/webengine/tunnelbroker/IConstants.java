package com.tibco.ax.fw.webengine.tunnelbroker;

public interface IConstants {
    
    /** the tibcoxternal port controller id */
    int APPCODE_XTERNALMFT = 1;
    
    /** the business events server id */
    int APPCODE_SFWS = 2;
    
    /** hardcoded topic that is used to publish host, port, proc load value */
    String SUBJECT_HELLO = "MFT.POOL.HELLO";
    
    /** describes spread of the members */
    String CLUSTER_DEFAULT = "default";
    
    /** 4-stream shares one port solution */
    String CLUSTER_PLAIN = "plain";
    
    /** dedicated port solution */
    String CLUSTER_SECURE = "secure";

}
