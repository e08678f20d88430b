package com.tibco.ax.fw.util.deployreport;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.tibco.ax.fw.util.deployreport package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
public class ObjectFactory {

	/**
	 * The empty namespace URI puts the Application element in no namespace, matching the
	 * unprefixed {} type names in the schema fragments.
	 */
	private final static QName _Application_QNAME = new QName("", "Application");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.tibco.ax.fw.util.deployreport
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link InterCommunicationSettingsType }
	 * 
	 */
	public InterCommunicationSettingsType createInterCommunicationSettingsType() {
		// Each create method returns a fresh instance with every field null and no list created
		// yet; nothing is cached or reused.
		return new InterCommunicationSettingsType();
	}

	/**
	 * Create an instance of {@link EnablePortType }
	 * 
	 */
	public EnablePortType createEnablePortType() {
		return new EnablePortType();
	}

	/**
	 * Create an instance of {@link NameValuePair }
	 * 
	 */
	public NameValuePair createNameValuePair() {
		// The new pair starts with no name or value set.
		return new NameValuePair();
	}

	/**
	 * Create an instance of {@link BindingsType }
	 * 
	 */
	public BindingsType createBindingsType() {
		return new BindingsType();
	}

	/**
	 * Create an instance of {@link RVCMType }
	 * 
	 */
	public RVCMType createRVCMType() {
		return new RVCMType();
	}

	/**
	 * Create an instance of {@link FTGroupsType }
	 * 
	 */
	public FTGroupsType createFTGroupsType() {
		return new FTGroupsType();
	}

	/**
	 * Create an instance of {@link IASInteriorSettingsType }
	 * 
	 */
	public IASInteriorSettingsType createIASInteriorSettingsType() {
		return new IASInteriorSettingsType();
	}

	/**
	 * Create an instance of {@link GroupType }
	 * 
	 */
	public GroupType createGroupType() {
		return new GroupType();
	}

	/**
	 * Create an instance of {@link JMSType }
	 * 
	 */
	public JMSType createJMSType() {
		return new JMSType();
	}

	/**
	 * Create an instance of {@link ClustersType }
	 * 
	 */
	public ClustersType createClustersType() {
		return new ClustersType();
	}

	/**
	 * Create an instance of {@link PublicTransportParametersType }
	 * 
	 */
	public PublicTransportParametersType createPublicTransportParametersType() {
		return new PublicTransportParametersType();
	}

	/**
	 * Create an instance of {@link ServiceType }
	 * 
	 */
	public ServiceType createServiceType() {
		return new ServiceType();
	}

	/**
	 * Create an instance of {@link IASDMZSettingsType }
	 * 
	 */
	public IASDMZSettingsType createIASDMZSettingsType() {
		return new IASDMZSettingsType();
	}

	/**
	 * Create an instance of {@link ClusterType }
	 * 
	 */
	public ClusterType createClusterType() {
		return new ClusterType();
	}

	/**
	 * Create an instance of {@link EamilType }
	 * 
	 */
	public EamilType createEamilType() {
		return new EamilType();
	}

	/**
	 * Create an instance of {@link EnableType }
	 * 
	 */
	public EnableType createEnableType() {
		return new EnableType();
	}

	/**
	 * Create an instance of {@link RVCMQType }
	 * 
	 */
	public RVCMQType createRVCMQType() {
		return new RVCMQType();
	}

	/**
	 * Create an instance of {@link PublicSmartRoutingType }
	 * 
	 */
	public PublicSmartRoutingType createPublicSmartRoutingType() {
		return new PublicSmartRoutingType();
	}

	/**
	 * Create an instance of {@link JavaType }
	 * 
	 */
	public JavaType createJavaType() {
		return new JavaType();
	}

	/**
	 * Create an instance of {@link ApplicationArchiveType }
	 * 
	 */
	public ApplicationArchiveType createApplicationArchiveType() {
		return new ApplicationArchiveType();
	}

	/**
	 * Create an instance of {@link FileType }
	 * 
	 */
	public FileType createFileType() {
		return new FileType();
	}

	/**
	 * Create an instance of {@link ApplicationParametersType }
	 * 
	 */
	public ApplicationParametersType createApplicationParametersType() {
		return new ApplicationParametersType();
	}

	/**
	 * Create an instance of {@link InterAdvanceSettingsType }
	 * 
	 */
	public InterAdvanceSettingsType createInterAdvanceSettingsType() {
		return new InterAdvanceSettingsType();
	}

	/**
	 * Create an instance of {@link ServiceDaemonType }
	 * 
	 */
	public ServiceDaemonType createServiceDaemonType() {
		return new ServiceDaemonType();
	}

	/**
	 * Create an instance of {@link ApplicationType }
	 * 
	 */
	public ApplicationType createApplicationType() {
		// Child elements are not built here; the caller must create and set each of the ten
		// children, or their getters return null.
		return new ApplicationType();
	}

	/**
	 * Create an instance of {@link OutBoundFilePoolerType }
	 * 
	 */
	public OutBoundFilePoolerType createOutBoundFilePoolerType() {
		// Its pair list appears only on the first getNVPair call.
		return new OutBoundFilePoolerType();
	}

	/**
	 * Create an instance of {@link PrivateProcessType }
	 * 
	 */
	public PrivateProcessType createPrivateProcessType() {
		// The JMS, PPRV and OutBoundFilePooler children start null and must be set separately.
		return new PrivateProcessType();
	}

	/**
	 * Create an instance of {@link BindingType }
	 * 
	 */
	public BindingType createBindingType() {
		return new BindingType();
	}

	/**
	 * Create an instance of {@link PPRVType }
	 * 
	 */
	public PPRVType createPPRVType() {
		// The RV, RVCM and RVCMQ children start null; RV is built with createServiceDaemonType,
		// since no RV-specific type exists.
		return new PPRVType();
	}

}
