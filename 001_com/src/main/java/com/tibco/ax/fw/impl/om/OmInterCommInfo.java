/*
 * Holds a server's inter-component communication settings as a set of named channel infos kept in
 * the "cis" association. It also stores a deployment model and a private-process transport type as
 * string values. The public (parent, alias) constructor runs onCreate, which stores the defaults
 * and creates every channel; the default constructor does not. Typed getters fetch a channel by
 * its key constant and cast it. The setters spread a service, network and daemon settings, or CM
 * names over the channels of each hop. imp reads certificate credentials and then transports from
 * XML, and exp writes them in the same order.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCDeploymentModel;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTibrvQosType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MAssoc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * -----------------------------------------------------------------------
 * O M   I M P L E M E N T A T I O N   O F   I N T E R   C O M M   I N F O
 * -----------------------------------------------------------------------
 */
public class OmInterCommInfo extends
    OmStoreItem
    implements IInterCommInfo, BCConstants {

  /**
   * Delegates entirely to the default UtilFactory; nothing in this class affects the suffix.
   */
  public String getMessageSuffix(String msgID) {
    return UtilFactory.dft().getMessageSuffix(msgID);
  }

    /******************************************************************
   * DEFINITION OF THIS ITEM BASE
   ******************************************************************/
  public static final String MONIKER = "InterCommInfo";
  public static final String DFN = "_dfn_";
  /**
   * Channel keys: onCreate stores each channel under one of these strings, and the getters look it
   * up with the same string, so a key changed in only one place leaves its getter without that
   * channel.
   */
  public static final String CFG_REPO_ALERTS = "_config_repo_updatealerts_";
  public static final String DMZ_OUTTO_MSH = "_dmz_outto_msh_";
  public static final String DMZ_INTO_MSH = "_dmz_into_msh_";
  public static final String MSH_OUTTO_BMH = "_msh_outto_bmh_";
  public static final String BMH_INTO_MSH = "_bmh_into_msh_";
  public static final String MSH_OUTTO_DMZ = "_msh_outto_dmz_";
  public static final String MSH_INTO_BMH = "_msh_into_bmh_";
  public static final String BMH_OUTTO_MSH = "_bmh_outto_msh_";
  public static final String BMH_OUTTO_PP_TIBRV = "_bmh_outto_pp_tibrv_";
  public static final String BMH_OUTTO_PP_JMS = "_bmh_outto_pp_jms_";
  public static final String BMH_OUTTO_PP_FILE = "_bmh_outto_pp_file_";
  public static final String PP_INTO_BMH_TIBRV = "_pp_into_bmh_tibrv_";
  public static final String PP_INTO_BMH_JMS = "_pp_into_bmh_jms_";
  public static final String PP_INTO_BMH_FILE = "_pp_into_bmh_file_";
  public static final String BMH_OUTTO_PP_CFI = "_bmh_outto_pp_cfi_";
  public static final String PP_INTO_BMH_CFI = "_pp_into_bmh_cfi_";
  public static final String IC_JMS = "_ic_jms_";
  public static final String IC_JMS_DMZ = "_ic_jms_dmz_";
  /**
   * Value keys: both hold enum toString text that the getters parse back with fromString.
   */
  public static final String P_PPTYPE = "ppType";
  public static final String DEP_MODEL = "deploymentModel";
  private static final long serialVersionUID = 3433846390512495879L;
  /**
   * Default CM or queue names that onCreate assigns to the inbound hop channels; the queue-name
   * setters below overwrite them.
   */
  private static final String DMZ_MSH_Q = "DMZMSH_Q";
  private static final String BMH_MSH_Q = "BMHMSH_Q";
  private static final String MSH_BMH_Q = "MSHBMH_Q";
  private static final String PP_BMH_Q = "pp-cmq";
  /**
   * Also forms the ledger name: onCreate sets "PP-CM" plus ".ldg", giving "PP-CM.ldg".
   */
  private static final String BMH_PP_CM = "PP-CM";
  /**
   * Name of the association that holds every channel; getTransports returns its items.
   */
  private static final String R_CIS = "cis";


  public static String getGlobalMoniker() {
    return MONIKER;
  }



  /******************************************************************
   * DEFAULT CONSTRUCTOR
   ******************************************************************/
  public OmInterCommInfo() {
    // onCreate is not called here, so this instance gets no default channels and no deployment
    // model or private-process type.
    super(getGlobalMoniker());
  }

  /******************************************************************
   * PUBLIC CONSTRUCTOR
   * @param parent
   * @param alias
   ******************************************************************/
  public OmInterCommInfo(OmServerInfo parent, String alias) {
    super(parent, getGlobalMoniker(), alias);
    // Creates the default channels and sets the DMZ_DUAL_FW model and TIBRV private-process type.
    onCreate();
  }

  public IServerInfo getServerInfo() {
    // The cast relies on the parent being the OmServerInfo passed to the public constructor.
    return (OmServerInfo) getParent();
  }

    protected String getMoniker() {
        return MONIKER;
    }

  /******************************************************************
   * ACCESSORS TO FACTORY-BASED ITEMS
   ******************************************************************/


  public BCDeploymentModel getDeploymentFlavor() {
    // Parses the string that setDeploymentFlavor stored via toString.
    return BCDeploymentModel.fromString(getValueAsString(DEP_MODEL));
  }

  public void setDeploymentFlavor(BCDeploymentModel dep) {
    // dep must be non-null, since toString is called on it.
    setValue(DEP_MODEL, dep.toString());
  }

  /**
   * True for DMZ_DUAL_FW or DMZ_MSH_BMH. With the onCreate default of DMZ_DUAL_FW, this returns
   * true while getMshDeployed and getBmhDeployed both return false.
   */
  public boolean getDmzDeployed() {
    BCDeploymentModel dep = getDeploymentFlavor();
    return (
      BCDeploymentModel.DMZ_DUAL_FW == dep
      || BCDeploymentModel.DMZ_MSH_BMH == dep
    );
  }

  /**
   * Only DMZ_MSH_BMH counts as MSH deployed.
   */
  public boolean getMshDeployed() {
    return BCDeploymentModel.DMZ_MSH_BMH == getDeploymentFlavor();
  }

  /**
   * True for DMZMSH_BMH or DMZ_MSH_BMH.
   */
  public boolean getBmhDeployed() {
    BCDeploymentModel dep = getDeploymentFlavor();
    return (
      BCDeploymentModel.DMZMSH_BMH == dep
      || BCDeploymentModel.DMZ_MSH_BMH == dep
    );
  }

  public void setPrivProcType(BCTransportType val) {
    setValue(P_PPTYPE, val.toString());
  }

  public BCTransportType getPrivProcType() {
    return BCTransportType.fromString(getValueAsString(P_PPTYPE));
  }

  /**
   * The channels covered here are exactly the union of those set by setDmzMshCommonService,
   * setMshBmhCommonService and setBmhPrivProcCommonService. The private-process casts hold because
   * onCreate creates the TIBRV variants as OmTibrvTransport.
   */
  public void setGlobalCommonService(String val) {
    // The repository update alert channel is set here along with the other channels.
    getRepositoryUpdateAlert().setService(val);
    getDmzOutToMsh().setService(val);
    getDmzIntoMsh().setService(val);
    getMshOutToBmh().setService(val);
    getMshIntoBmh().setService(val);
    ((ITibrvTransport)
      getBmhOutToPrivProc(BCTransportType.TIBRV)
    ).setService(val);
    ((ITibrvTransport)
      getPrivProcIntoBmh(BCTransportType.TIBRV)
    ).setService(val);
    getBmhOutToMsh().setService(val);
    getBmhIntoMsh().setService(val);
    getMshOutToDmz().setService(val);
  }

  /**
   * Covers the three channels whose keys pair DMZ with MSH.
   */
  public void setDmzMshCommonService(String val) {
    getDmzOutToMsh().setService(val);
    getDmzIntoMsh().setService(val);
    getMshOutToDmz().setService(val);
  }

  /**
   * Covers the repository alert channel plus the four channels whose keys pair MSH with BMH.
   */
  public void setMshBmhCommonService(String val) {
    getRepositoryUpdateAlert().setService(val);
    getMshOutToBmh().setService(val);
    getMshIntoBmh().setService(val);
    getBmhOutToMsh().setService(val);
    getBmhIntoMsh().setService(val);
  }

  /**
   * Only the TIBRV private-process pair is touched; the JMS, FILE and CFI channels have no
   * service.
   */
  public void setBmhPrivProcCommonService(String val) {
    ((ITibrvTransport)
      getBmhOutToPrivProc(BCTransportType.TIBRV)
    ).setService(val);
    ((ITibrvTransport)
      getPrivProcIntoBmh(BCTransportType.TIBRV)
    ).setService(val);
  }



  /**
   * Set the DMZ's network, daemon host and daemon port
   *
   * @param dfn
   */
  public void setDmzConfig(
    String dfn,
    String host,
    String port
  ) {
    // Only DMZ_OUTTO_MSH gets the DMZ network and daemon settings.
    setTibrvProps(
      getDmzOutToMsh(), dfn, host, port
    );
  }

  /**
   * Sets DMZ_INTO_MSH, MSH_OUTTO_DMZ, MSH_OUTTO_BMH and BMH_INTO_MSH. None of the three config
   * setters touches the repository alert channel.
   */
  public void setMshConfig(
    String dfn,
    String host,
    String port
  ) {
    setTibrvProps(
      getDmzIntoMsh(), dfn, host, port
    );
    setTibrvProps(
      getMshOutToDmz(), dfn, host, port
    );
    setTibrvProps(
      getMshOutToBmh(), dfn, host, port
    );
    setTibrvProps(
      getBmhIntoMsh(), dfn, host, port
    );
  }

  /**
   * Sets MSH_INTO_BMH, BMH_OUTTO_MSH and the TIBRV private-process pair.
   */
  public void setBmhConfig(
          String dfn,
          String host,
          String port
        ) {
          setTibrvProps(
            getMshIntoBmh(), dfn, host, port
          );
          setTibrvProps(
            (ITibrvTransport) getBmhOutToPrivProc(
              BCTransportType.TIBRV
            ), dfn, host, port
          );
          setTibrvProps(
            (ITibrvTransport) getPrivProcIntoBmh(
              BCTransportType.TIBRV
            ), dfn, host, port
          );
          setTibrvProps(
            getBmhOutToMsh(), dfn, host, port
          );
        }

  public void setDmzIntoMshQueueName(String val) {
    // Replaces the DMZMSH_Q default set in onCreate.
    getDmzIntoMsh().setCmName(val);
  }

  public void setMshIntoBmhQueueName(String val) {
    // Replaces the MSHBMH_Q default set in onCreate.
    getMshIntoBmh().setCmName(val);
  }

  /**
   * The cast requires the TIBRV channel, which holds the "PP-CM" default. Only the CM name
   * changes; the ledger set in onCreate stays "PP-CM.ldg".
   */
  public void setBmhOutToPrivProcCmName(String val) {
    ((ITibrvTransport)
      getBmhOutToPrivProc(BCTransportType.TIBRV)
    ).setCmName(val);
  }

  /**
   * Replaces the "pp-cmq" default set in onCreate.
   */
  public void setPrivateProcIntoBmhQueueName(String val) {
    ((ITibrvTransport)
      getPrivProcIntoBmh(BCTransportType.TIBRV)
    ).setCmName(val);
  }

  public void setBmhIntoMshQueueName(String val) {
    // Replaces the BMHMSH_Q default set in onCreate.
    getBmhIntoMsh().setCmName(val);
  }


  /**
   * Accessors to transport info
   */
  public ITibrvTransport getDmzOutToMsh() {
    // Each hop getter fetches the channel under its key from R_CIS and casts it to
    // ITibrvTransport; onCreate creates all of these as TIBRV channels.
    return (ITibrvTransport)
      geti(R_CIS, DMZ_OUTTO_MSH);
  }

  public ITibrvTransport getDmzIntoMsh() {
    return (ITibrvTransport)
      geti(R_CIS, DMZ_INTO_MSH);
  }

  public ITibrvTransport getMshOutToDmz() {
    return (ITibrvTransport)
      geti(R_CIS, MSH_OUTTO_DMZ);
  }

  public ITibrvTransport getMshOutToBmh() {
    return (ITibrvTransport)
      geti(R_CIS, MSH_OUTTO_BMH);
  }

  public ITibrvTransport getBmhIntoMsh() {
    return (ITibrvTransport)
      geti(R_CIS, BMH_INTO_MSH);
  }

  public ITibrvTransport getMshIntoBmh() {
    return (ITibrvTransport)
      geti(R_CIS, MSH_INTO_BMH);
  }

  public ITibrvTransport getBmhOutToMsh() {
    return (ITibrvTransport)
      geti(R_CIS, BMH_OUTTO_MSH);
  }

  /**
   * Picks the key by transport type. Any type other than TIBRV, JMS, FILE or CFI, including null,
   * leaves ret null.
   */
  public IChannelInfo getBmhOutToPrivProc(
    BCTransportType type
  ) {
    IChannelInfo ret = null;
    if(BCTransportType.TIBRV == type) {
      ret = (IChannelInfo)
        geti(R_CIS, BMH_OUTTO_PP_TIBRV);
    } else if(BCTransportType.JMS == type) {
      ret = (IChannelInfo)
        geti(R_CIS, BMH_OUTTO_PP_JMS);
    } else if (BCTransportType.FILE == type){
      ret = (IChannelInfo)
        geti(R_CIS, BMH_OUTTO_PP_FILE);
    } else if (BCTransportType.CFI == type){
      ret = (IChannelInfo)
        geti(R_CIS, BMH_OUTTO_PP_CFI);
    }
    return ret;
  }

  /**
   * Same type-to-key mapping as getBmhOutToPrivProc, for the inbound direction, with the same null
   * result for other types.
   */
  public IChannelInfo getPrivProcIntoBmh(
    BCTransportType type
  ) {
    IChannelInfo ret = null;
    if(BCTransportType.TIBRV == type) {
      ret = (IChannelInfo)
        geti(R_CIS, PP_INTO_BMH_TIBRV);
    } else if(BCTransportType.JMS == type) {
      ret = (IChannelInfo)
        geti(R_CIS, PP_INTO_BMH_JMS);
    } else if (BCTransportType.FILE == type) {
      ret = (IChannelInfo)
        geti(R_CIS, PP_INTO_BMH_FILE);
    } else if (BCTransportType.CFI == type) {
      ret = (IChannelInfo)
        geti(R_CIS, PP_INTO_BMH_CFI);
    }
    return ret;
  }

  public ITibrvTransport getRepositoryUpdateAlert() {
    // Reads the CFG_REPO_ALERTS channel created in onCreate.
    return (ITibrvTransport)
      geti(R_CIS, CFG_REPO_ALERTS);
  }

  public IJmsTransport getInterComponentJMS() {
    return (IJmsTransport)
      geti(R_CIS, IC_JMS);
  }

  public IJmsTransport getInterComponentJMSInDMZ(){
    return (IJmsTransport)
      geti(R_CIS, IC_JMS_DMZ);
  }

  public boolean useInterComponentJMSInDMZ(){
    // onCreate gives the DMZ JMS channel no JNDI URL, so this stays false until a URL is set. The
    // in-component JMS channel does get a default URL.
    return StringUtils.isNotEmpty(getInterComponentJMSInDMZ().getJndiContextUrl());
  }

  public Map getTransports() {
      // exp iterates the values of this map to write every channel, including those with no
      // settings.
      return rel(R_CIS).getItems();
  }

  public IChannelInfo getTransportByName(
    String name
  ) {
    // The name must be one of the channel keys; the result is cast to IChannelInfo, whatever the
    // channel type.
    return (IChannelInfo)
      geti(R_CIS, name);
  }

  /******************************************************************
   * EXPLICIT INSTANTIATION
   ******************************************************************/
  /**
   * Creates all the channel infos, i.e.:
   * <p>
   * CONFIG REPOSITORY UPDATE ALERTS
   * DMZ OUT TO MSH
   * DMZ INTO MSH
   * MSH OUT TO DMZ
   * MSH OUT TO BMH
   * BMH INTO MSH
   * MSH INTO BMH
   * BMH OUT TO MSH
   * <p>
   * BMH OUT TO PP (TIBRV, JMS, FILE, CFI)
   * PP INTO BMH (TIBRV, JMS, FILE, CFI)
   * <p>
   * INTER-COMPONENT JMS, INTER-COMPONENT JMS IN DMZ
   */
  public void onCreate() {


    /******************************************************************
     * ASSOCIATION
     ******************************************************************/
    MAssoc ass = rel(R_CIS);

    /******************************************************************
     * INITIALIZE FACTORIES CONTENT
     ******************************************************************/
    OmTibrvTransport ti;
    OmChannelInfo ch;
    // Defaults are stored before the channels are created, so a freshly created item reports
    // DMZ_DUAL_FW and TIBRV.
    setDeploymentFlavor(BCDeploymentModel.DMZ_DUAL_FW);
    setPrivProcType(BCTransportType.TIBRV);
    /******************************************************************
     * FILL THE ASSOCIATION
     ******************************************************************/

    // ALERT
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, CFG_REPO_ALERTS,
          BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
    ass.addItem(ti);
    // DMZ OUT TO MSH
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, DMZ_OUTTO_MSH,
          BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
    ass.addItem(ti);
    // DMZ INTO MSH
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, DMZ_INTO_MSH,
        BCTransportType.TIBRV, BCFlowDirection.INBOUND);
    // Every inbound TIBRV hop gets the same RVCMQ QoS, with scheduler activation 15 and heartbeat
    // 5, plus a fixed queue name. Outbound channels keep whatever createCI gives them.
    ti.setQos(BCTibrvQosType.RVCMQ);
    ti.setCmqSchedulerActivation(15);
    ti.setCmqSchedulerHeartbeat(5);
    ti.setCmName(DMZ_MSH_Q);
    ass.addItem(ti);
    // MSH OUT TO DMZ
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, MSH_OUTTO_DMZ,
        BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
    ass.addItem(ti);
    // MSH OUT TO BMH
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, MSH_OUTTO_BMH,
        BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
    ass.addItem(ti);
    // BMH INTO MSH
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, BMH_INTO_MSH,
        BCTransportType.TIBRV, BCFlowDirection.INBOUND);
    ti.setQos(BCTibrvQosType.RVCMQ);
    ti.setCmqSchedulerActivation(15);
    ti.setCmqSchedulerHeartbeat(5);
    ti.setCmName(BMH_MSH_Q);
    ass.addItem(ti);
    // MSH INTO BMH
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, MSH_INTO_BMH,
          BCTransportType.TIBRV, BCFlowDirection.INBOUND);
     ti.setQos(BCTibrvQosType.RVCMQ);
     ti.setCmqSchedulerActivation(15);
     ti.setCmqSchedulerHeartbeat(5);
     ti.setCmName(MSH_BMH_Q);
     ass.addItem(ti);
    // BMH OUT TO MSH
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, BMH_OUTTO_MSH,
          BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
     ass.addItem(ti);
    // BMH OUT TO PP TIBRV
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, BMH_OUTTO_PP_TIBRV,
          BCTransportType.TIBRV, BCFlowDirection.OUTBOUND);
    // The outbound private-process channel uses RVCM rather than RVCMQ, with a CM name and a
    // ledger name instead of a queue.
    ti.setQos(BCTibrvQosType.RVCM);
    ti.setCmName(BMH_PP_CM);
    ti.setCmLedger(BMH_PP_CM + ".ldg");
    ass.addItem(ti);
    // BMH OUT TO PP JMS "placeholder"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, BMH_OUTTO_PP_JMS,
          BCTransportType.JMS, BCFlowDirection.OUTBOUND);
    // The JMS, FILE and CFI private-process channels get only a type and a direction here.
    ass.addItem(ch);
    // BMH OUT TO PP FILE "placeholder"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, BMH_OUTTO_PP_FILE,
          BCTransportType.FILE, BCFlowDirection.OUTBOUND);
    ass.addItem(ch);

    // PP TIBRV INTO BMH
    ti = (OmTibrvTransport)
      OmUtil.createCI(this, PP_INTO_BMH_TIBRV,
          BCTransportType.TIBRV, BCFlowDirection.INBOUND);
    ti.setQos(BCTibrvQosType.RVCMQ);
    ti.setCmqSchedulerActivation(15);
    ti.setCmqSchedulerHeartbeat(5);
    ti.setCmName(PP_BMH_Q);
    ass.addItem(ti);
    // PP JMS TO BMH "placeholder"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, PP_INTO_BMH_JMS,
          BCTransportType.JMS, BCFlowDirection.INBOUND);
    ass.addItem(ch);
    // PP FILE INTO BMH "placeholder"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, PP_INTO_BMH_FILE,
          BCTransportType.FILE, BCFlowDirection.INBOUND);
    ass.addItem(ch);

    // PP CFI INTO BMH "placeholder"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, PP_INTO_BMH_CFI,
          BCTransportType.CFI, BCFlowDirection.INBOUND);
    ass.addItem(ch);
    // BMH CFI TO PP "placeholder"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, BMH_OUTTO_PP_CFI,
          BCTransportType.CFI, BCFlowDirection.OUTBOUND);
    ass.addItem(ch);


    // JMS "in component"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, IC_JMS,
          BCTransportType.JMS, BCFlowDirection.OUTBOUND);
    ((IJmsTransport) ch).setJndiContextFactory(
      "com.tibco.tibjms.naming.TibjmsInitialContextFactory"
    );
    ((IJmsTransport) ch).setJndiContextUrl(
      "tibjmsnaming://localhost:7222"
    );
    ((IJmsTransport) ch).setQueueConnFactory(
      "QueueConnectionFactory"
    );
    ((IJmsTransport) ch).setTopicConnFactory(
      "TopicConnectionFactory"
    );
    // The in-component JMS channel gets a context factory, a JNDI URL, and queue and topic
    // connection factory names.
    ass.addItem(ch);
    // JMS "in DMZ"
    ch = (OmChannelInfo)
      OmUtil.createCI(this, IC_JMS_DMZ,
          BCTransportType.JMS, BCFlowDirection.OUTBOUND);
    ((IJmsTransport) ch).setJndiContextFactory(
      "com.tibco.tibjms.naming.TibjmsInitialContextFactory"
    );
    ((IJmsTransport) ch).setQueueConnFactory(
      "QueueConnectionFactory"
    );
    ((IJmsTransport) ch).setTopicConnFactory(
      "TopicConnectionFactory"
    );
    // The DMZ JMS channel gets the same settings except the JNDI URL, which keeps
    // useInterComponentJMSInDMZ false by default.
    ass.addItem(ch);
  }

  private void setTibrvProps(
    ITibrvTransport tr,
    String dfn,
    String host,
    String port
    ) {
      // The dfn argument becomes the network setting.
      tr.setDaemonHost(host);
      tr.setDaemonPort(port);
      tr.setNetwork(dfn);
    }

  private String cmLedger(String cmName) {
    String pfx = getServerInfo().getName();
    return new StringBuffer(pfx).append(".").
      append(cmName).append(".").
      append("ldg").toString();
  }

  private String _cmName(String cmName) {
    String pfx = getServerInfo().getName();
    return new StringBuffer(pfx).append(".").
      append(cmName).
      toString();
  }

  /******************************************************************
   * IXMLie
   ******************************************************************/

  public void imp(
    final XMLStreamReader reader,
    final IDesc descr
  ) throws B2BException {
    // closeCheck at the end receives this element.
    Element element =
      getImportRoot(reader, MONIKER);


    // Reads each CertificateCredential element under the Credentials section, which comes before
    // Transports, matching exp's write order.
    NodeList creds = getImportRoot(
        reader, "Credentials", true).getElementsByTagName("CertificateCredential");

    for (int x = 0; x < creds.getLength(); x++) {
      Element cred = (Element)creds.item(x);

      // These casts require the JMS channels to be OmJmsTransport instances. All three are
      // possible credential owners for the duplicate check below.
      OmJmsTransport jmsBO = (OmJmsTransport)getBmhOutToPrivProc(BCTransportType.JMS);
      OmJmsTransport jmsIC = (OmJmsTransport)getInterComponentJMS();
      OmJmsTransport jmsICDmz = (OmJmsTransport)getInterComponentJMSInDMZ();
      String id = cred.getAttribute("_id");

      // The attribute is compressed Base64; if it decodes to null, the credential is skipped
      // without a trace.
      byte[] content = CompressionUtil.fromCompressedBase64(
          cred.getAttribute("content")
        );

      if (content != null){
          OmKSHelper ks = null;

          try{
            ks = (OmKSHelper) getItemStore().getRepository().getKeyStore();

            // An id already held by any of the three JMS owners is skipped. The finally block
            // still runs on that continue path.
            if(ks.getCredentialsByOwner(jmsBO).get(id) != null
                || ks.getCredentialsByOwner(jmsIC).get(id) != null
                || ks.getCredentialsByOwner(jmsICDmz).get(id) != null){
              //we do not overwrite existing certificate!! 
              continue;
            }
            // jmsBO is the anchor while the certificate is added, so credentials imported here go
            // under the BMH-to-private-process JMS channel.
            ks.setCustomAnchor(jmsBO);

            ks.addCertificateCredential(id, new ByteArrayInputStream(content));
          }catch(Exception e){
            // a failure on a single credential is traced and the import goes on
            TracerFactory.getTracer().warn("Certificate credential '" + id + "' import was unsuccessful, the import process continues: " + e.getMessage());
          }finally{
            // ks stays null if getKeyStore failed. Otherwise the anchor is cleared whether the add
            // succeeded, failed or was skipped.
            if (ks != null)
              ks.setCustomAnchor(null);
          }
      }
    }

    // Each child of Transports is cast to Element and handed, with this item's server info, to
    // Utils.importDmzTransport.
    NodeList trps = getImportRoot(
      reader, "Transports", true).getChildNodes();
    for(int x = 0; x < trps.getLength(); x++) {
      Element trp = (Element) trps.item(x);
      Utils.importDmzTransport(trp, null, getServerInfo(), null);
    }
    closeCheck(reader, element);
  }

  public Element exp(
    final Element element,
    final XDesc descr
  ) throws B2BException {
    // Credentials are appended before Transports, the order imp reads them.
    Element root = getExportRoot(element, MONIKER);
    Element creds = (Element)
        root.appendChild(getExportRoot(element, "Credentials"));
    Element trps = (Element)
        root.appendChild(getExportRoot(element, "Transports"));

    // Collects the credentials of the three JMS owners into one map. If two owners share an id,
    // the later putAll entry wins.
    Map credMap = getItemStore().getRepository().getKeyStore().
        getCredentialsByOwner(getBmhOutToPrivProc(BCTransportType.JMS), true);

    credMap.putAll(
              getItemStore().getRepository().getKeyStore().
                  getCredentialsByOwner(getInterComponentJMS(), true)
            );
    credMap.putAll(
                   getItemStore().getRepository().getKeyStore().
                       getCredentialsByOwner(getInterComponentJMSInDMZ(), true)
                 );

    // Only certificate credentials are exported; other credential types in the map are dropped.
    Iterator<IStoreItem> credIt = OmUtil.getCredentialTypeAsIterator(
        credMap,
      BCCredentialType.CERTIFICATE);

    while(credIt.hasNext()) {
      IStoreItem credential = credIt.next();
      credential.exp(creds, descr);
    }

    // Every channel in the association is exported, whatever its type.
    Iterator<IStoreItem> cisIt = getTransports().values().iterator();
    while(cisIt.hasNext()) {
      ((IStoreItem)cisIt.next()).exp(trps, descr);
    }
    // A null parent is allowed; root is still built and returned.
    if(element != null) {
      element.appendChild(root);
    }
    return root;
  }




}
