/*
 * Answers configuration questions for one protocol standard by reading a DbRepository:
 * participants, business agreements, protocol bindings and views, operation and action properties,
 * proxies, trust material and installation-wide settings. The standard name held in m_std selects
 * the protocol grammar, which gm() looks up on each call, so most answers are scoped to that
 * grammar's name. Most agreement-based queries follow the same chain: agreement catalog, then the
 * agreement between two participants, then the binding named after a grammar, then the view for
 * one participant, then an operation binding or transport. Each step yields null when the previous
 * one is missing, and callers get null, false or an empty map instead of an exception in most of
 * these chains.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolProperties;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmActionInfo;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizAgreementCatalog;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDocExchange;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmInstallationInfo;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.Cert;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implementation of IConfigReader
 * which works with the DbRepository implementation
 * of the ISystemStore, ... interfaces.
 */
public class DbConfigReader
    implements IConfigReader
{
    /**
     * Backing repository; every store lookup goes through it, either directly or via rp().
     */
    private DbRepository m_repo;
    /**
     * Standard (grammar) name that scopes this reader; set by setPlugin and used by gm() and
     * getProxyByPartner to pick the grammar and enabled protocol.
     */
    private String m_std;

    /**
     * Maps the standard to a plugin name with BCUtils.gm2plugin and hands the result to setPlugin,
     * which keeps only the standard name.
     */
    public DbConfigReader( DbRepository repo, String std )
    {
        m_repo = repo;
        setPlugin( m_repo.getOperationStore().getPluginByName( BCUtils.gm2plugin( std ) ), std );
    }

    /**
     * Builds a reader with no standard: m_std stays null, so the grammar-based queries depend on
     * what getGrammarByName returns for a null name.
     */
    public DbConfigReader( DbRepository repo )
    {
        m_repo = repo;
        setPlugin( null, null );
    }

    @Override
    public IRepository repo()
    {
        return rp();
    }

    @Override
    public IProtocolGrammar getGrammar()
    {
        return gm();
    }

    /**
     * The plugin is not read from a stored field; it is taken from the current grammar, so it is
     * null whenever gm() finds no grammar for m_std.
     */
    @Override
    public IPluginInfo getPlugin()
    {
        IProtocolGrammar g = getGrammar();
        return g == null ? null : g.getPlugin();
    }

    /**
     * Only the standard name is recorded; the plugin argument is not stored, and getPlugin()
     * derives the plugin from the grammar instead.
     */
    @Override
    public void setPlugin( IPluginInfo pi, String std )
    {
        m_std = std;
    }

    @Override
    public IParticipant [] getParticipantsByDomainId( String domain, String hostID, String partnerID )
    {
        return rp().getPProfileStore().getParticipantsByDomainId( domain, hostID, partnerID );
    }

    @Override
    public IParticipant [] getParticipantsByName( String host, String partner )
    {
        return rp().getPProfileStore().getParticipantsByName( host, partner );
    }

    @Override
    public String getInstallationPrefix()
    {
        return getInstallation().getPrefix();
    }

    @Override
    public String getInstallationName()
    {
        return getInstallation().getName();
    }

    @Override
    public IServerInfo getInstallation()
    {
        return rp().getSystemStore().getServerInfo();
    }

    @Override
    public IPluginInfo getPlugin( String protocol )
    {
        // The three family names "EDI", "tibEDI" and "B2BPlugin" are used as plugin names
        // unchanged; any other protocol is first mapped through BCUtils.gm2plugin.
        String pluginName = "EDI".equals( protocol ) ? "EDI" :
            "tibEDI".equals( protocol ) ? "tibEDI" :
            "B2BPlugin".equals( protocol ) ? "B2BPlugin" :
            BCUtils.gm2plugin( protocol );
            return m_repo.getOperationStore().getPluginByName( pluginName );
    }

    /**
     * @sa OmInstallationInfo
     */
    @Override
    public String getPluginVersionAsString( String protocol )
    {
        // Resolves the product id from the protocol moniker, then takes the latest plugin entry
        // for it from the product registry; an unknown moniker or a missing entry yields the empty
        // string rather than null.
        String pid = BCProductInfo.fromMoniker( protocol );
        OmInstallationInfo ii = pid == null ? null : (OmInstallationInfo)rp().getProductRegistry().getLastPluginEntry( pid );
        return ii == null ? "" : ii.getVersionString();
    }

    @Override
    public IProxyInfo getProxy( BCProxyType type )
    {
        // Linear scan over the installation's proxies, returning the first one (in the map's
        // iteration order) whose flavor is the same enum constant as type.
        Iterator iter = getInstallation().getProxyInfos().values().iterator();
        OmProxyInfo pi = null;

        while( iter.hasNext() )
        {
            pi = (OmProxyInfo)iter.next();
            if( type == pi.getProxyFlavor() )
                break;
            // Resetting pi on each miss makes the method return null when the loop ends without a
            // match.
            pi = null;
        }

        return pi;
    }

    @Override
    public IProxyInfo getProxyByPartner( IParticipant p, BCProxyType type )
    {
        // The system proxy of the requested type is the fallback when the partner has no
        // preference.
        IProxyInfo base = getProxy( type );
        // TODO : error checking on the bad stuff!!!
        IEnabledProtocol ep = p.getEnabledProtocolByName( m_std );
        IProxyInfo pi = null;

        if( ep != null )
        {
            // HTTP, SOCKS4 and SOCKS5 all use the partner's preferred HTTP proxy; FTP and SMTP use
            // their own preference, and any other type keeps pi null so the system proxy is
            // returned.
            if( BCProxyType.HTTP == type ||
                BCProxyType.SOCKS4 == type ||
                BCProxyType.SOCKS5 == type )
                pi = p.getPreferredHttpProxy();
            else if( BCProxyType.FTP == type )
                pi = p.getPreferredFtpProxy();
            else if( BCProxyType.SMTP == type )
                pi = p.getPreferredSmtpProxy();
        }

        return pi == null ? base : pi;
    }

    public IJdbcInfo getJdbcInfoByName( String name )
    {
        return getInstallation().getJdbcInfoByName( name );
    }
    @Override public IDBMapping getDBMapByName( String name )
    {
        return getInstallation().getMonAndLog().getDBMapByName( name );
    }

    @Override
    public Cert[] getTrustedCAs()
    {
        return rp().getKeyStore().getTrustedCAs();
    }

    @Override
    public X509Certificate[] getTrustedCertificates()
    {
        return rp().getKeyStore().getTrustedCertificates();
    }

    @Override
    public String [] getAllOperationIds()
    {
        // Requires a grammar for m_std; the ids are the keys of the grammar's interface map,
        // copied into a new array.
        Map m = getGrammar().getInterfaces();
        return (String[]) m.keySet().toArray( new String[0] );
    }

    @Override
    public IOperationInfo getOperationById( String opId )
    {
        Object obj = getGrammar().getInterfaceComponentByPath( opId );
        // A path that names something other than an operation, such as a directory, gives null.
        return ( obj instanceof IOperationInfo ) ? ( (IOperationInfo) obj ) : null;
    }

    // hosts, partners, profiles, businessagreements, businesstransactions
    @Override
    public boolean canTransact( IParticipant partner, IParticipant host, String protocol, StringBuffer errorReasons )
    {
        // Collects every failure reason locally and copies it to the caller's buffer only when the
        // result is false, so a successful check leaves errorReasons untouched.
        StringBuffer errorDesc = new StringBuffer( 512 );
        boolean ok = false;
        String pn = partner == null ? "null" : partner.getName();
        String hn = host == null ? "null" : host.getName();

        // Both participant checks run independently, so a missing partner and an inactive host
        // produce two messages appended one after the other.
        if( partner == null || !partner.isActive() )
            errorDesc.append("Partner: ").append(pn).append(" is not set, or not active");
        if( host == null || !host.isActive() )
            errorDesc.append("Host: ").append(hn).append(" is not set, or not active");

        // The agreement is looked up only when both participants exist and are active; otherwise
        // ok stays false and only the participant messages are reported.
        if( partner != null &&
            host != null &&
            partner.isActive() &&
            host.isActive() )
        {
            // there are now implications to this approach...
            // this is meant to be called by one host/one partner per protocolintance
            // but we haven't enforced that constraint...
            //
            OmBizAgreementCatalog bac = (OmBizAgreementCatalog)rp().getPProfileStore().getBizAgreementCatalog();
            // a business agreement exists between these two endpoints, is it valid?
            OmBizAgreement ba = (OmBizAgreement)bac.getAgreementByParticipants( host, partner );

            // Success needs an agreement that is valid and whose transaction window is currently
            // open; failing any of the three gives the same "no valid Business Agreement" message.
            if( ba != null && ba.isValid() && ba.isTransactWindowOpen() )
                ok = true;
            if( !ok )
            {
                errorDesc.append("Partner: ").append(pn)
                    .append(", and Host: ").append(hn)
                    .append(", do not have a valid Business Agreement");
            }
            else if( StringUtils.isNotEmpty( protocol ) && ba.getBindingByName( protocol ) == null )
            {
                ok = false;
                errorDesc.append("Partner: ").append(pn)
                    .append(", and Host: ").append(hn)
                    .append(", do not have a valid Protocol Binding \"")
                    .append(protocol)
                    .append("\" in the Business Agreement");
            }
        }

        if( !ok && errorReasons != null )
            errorReasons.append(errorDesc);

        return ok;
    }

    // can this host transact with this partner, can this partner transact with this host
    @Override
    public boolean canInvoke( IParticipant p, IParticipant cp, String opId )
    {
        IProtocolGrammar g = getGrammar();
        BCTrace tracer = TracerFactory.dft();

        // Fails early when no grammar matches m_std or the grammar does not know opId; both cases
        // are only traced at debug level.
        if( g == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "ConfigReader.canInvoke: grammar = null" );
            return false;
        }
        else if( g.getInterfaceComponentByPath( opId ) == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "ConfigReader.canInvoke: missing opID= "+opId );
            return false;
        }

        OmBizAgreementCatalog bac = (OmBizAgreementCatalog)rp().getPProfileStore().getBizAgreementCatalog();
        // The agreement is looked up with p first and cp second, the binding by the grammar's
        // name, and the view from p's side.
        OmBizAgreement ba = (OmBizAgreement)bac.getAgreementByParticipants( p, cp );

        OmProtocolBinding pb = ba == null ? null : (OmProtocolBinding)ba.getBindingByName( g.getName() );
        OmProtocolBindingView pbv = pb == null ? null : (OmProtocolBindingView)pb.getView( p );
        boolean ok = false;

        // Without a binding the answer is false; with allowAllOps set, ok becomes true before the
        // view is examined.
        if( pb == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "ConfigReader.canInvoke: binding = null" );
            return false;
        }
        else if( pb.isAllowAllOps() )
            ok = true;
        if( pbv == null )
            if( tracer.isDebug() )
                tracer.debug( "ConfigReader.canInvoke: bindingview = null" );

        // When the view lists the operation, ok becomes true; a missing operation only traces and
        // leaves ok as it was. For example, allowAllOps true and a view lacking opId still gives
        // true, while allowAllOps false and a null view gives false.
        if( pbv != null )
            if( pbv.getOperationByPath( opId ) != null )
                ok = true;
            else if( tracer.isDebug() )
                tracer.debug( "ConfigReader.canInvoke: no binding found for opID= "+opId );

        return ok;
    }

    @Override
    public boolean isValidHttpsCA( IParticipant p, X509Certificate [] certs )
    {
        return false;
    }

    @Override
    public boolean canReceiveFrom( IParticipant p, IParticipant cp, BCTransportType inboundType )
    {
        // Walks agreement (p, cp), binding named after the current grammar, and p's view; the
        // current grammar must exist because its name is dereferenced.
        OmBizAgreementCatalog bac = (OmBizAgreementCatalog)rp().getPProfileStore().getBizAgreementCatalog();
        OmBizAgreement ba = (OmBizAgreement)bac.getAgreementByParticipants( p, cp );
        OmProtocolBinding pb = ba == null ? null : (OmProtocolBinding)ba.getBindingByName( getGrammar().getName() );
        OmProtocolBindingView pbv = pb == null ? null : (OmProtocolBindingView)pb.getView( p );

        // Any missing link yields false; otherwise the inbound channel registered for inboundType
        // decides through its enabled flag.
        OmChannelInfo ci = pbv == null ? null : (OmChannelInfo)pbv.getInboundTransportByType( inboundType );

        return ci == null ? false : ci.isEnabled();
    }

    @Override
    public IParticipant getDefaultHost()
    {
        return rp().getPProfileStore().getDefaultHost();
    }

    public IParticipant getHostByName( String name )
    {
        // Looks the name up directly in the host profile map, so an unknown name gives null.
        Map m = rp().getPProfileStore().getHostProfiles();
        return (OmParticipant)m.get( name );
    }

    public IParticipant getPartnerByName( String name )
    {
        // Looks the name up directly in the partner profile map, so an unknown name gives null.
        Map m = rp().getPProfileStore().getPartnerProfiles();
        return (OmParticipant)m.get( name );
    }

    @Override
    public IParticipant getProfileByName( String name )
    {
        return rp().getPProfileStore().getProfileByName( name );
    }

    @Override
    public IParticipant getParticipantByDomainId(String domain, String id)
    {
        return rp().getPProfileStore().getProfileByDomainId( domain, id );
    }

    @Override
    public IDomainId getDefaultDomainId( IParticipant p )
    {
        // Uses p's enabled protocol for the current grammar; null when p has not enabled it.
        OmEnabledProtocol ep = (OmEnabledProtocol)p.getEnabledProtocolByName( getGrammar().getName() );
        return ep == null ? null : ep.getDefaultDomainId();
    }

    @Override
    public boolean isValidDomainId( IParticipant p, String domain, String id )
    {
        // True when p has a domain id matching both the domain and the id.
        return p.getDomainIdByName( domain, id ) != null;
    }

    @Override
    public IOperationBinding getBindingAsInvoker( IParticipant p, IParticipant cp, String opId )
    {
        // Same chain as canInvoke without the permission checks: agreement (p, cp), binding for
        // the current grammar, p's view, then the operation binding at opId, or null when any step
        // is missing.
        OmBizAgreementCatalog bac = (OmBizAgreementCatalog)rp().getPProfileStore().getBizAgreementCatalog();
        OmBizAgreement ba = (OmBizAgreement)bac.getAgreementByParticipants( p, cp );
        OmProtocolBinding pb = ba == null ? null : (OmProtocolBinding)ba.getBindingByName( getGrammar().getName() );
        OmProtocolBindingView pbv = pb == null ? null : (OmProtocolBindingView)pb.getView( p );

        return pbv == null ? null : pbv.getOperationByPath( opId );
    }

    @Override
    public ISigningInfo getSigner( IOperationBinding ob )
    {
        // The operation binding's container must be a protocol binding view; the signer comes from
        // the view's outbound document exchange.
        IProtocolBindingView pbv = (IProtocolBindingView) ob.getContainer();

        OmDocExchange ex = (OmDocExchange) pbv.getOutboundDocExchange();

        return ex == null ? null : ex.getSigner();
    }

    @Override
    public ISigningInfo getVerifier( IOperationBinding ob )
    {
        // The verifier is the signing info of the inbound document exchange, not of the outbound
        // one used by getSigner.
        IProtocolBindingView pbv = (IProtocolBindingView) ob.getContainer();

        OmDocExchange ex = (OmDocExchange) pbv.getInboundDocExchange();

        return ex == null ? null : ex.getSigner();
    }

    @Override
    public IEncryptionInfo getEncrypter( IOperationBinding ob )
    {
        // Encryption settings for sending come from the outbound document exchange.
        IProtocolBindingView pbv = (IProtocolBindingView) ob.getContainer();

        OmDocExchange ex = (OmDocExchange) pbv.getOutboundDocExchange();

        return ex == null ? null : ex.getEncrypter();
    }

    @Override
    public IEncryptionInfo getDecrypter( IOperationBinding ob )
    {
        // Decryption settings come from the inbound document exchange's encryption info.
        IProtocolBindingView pbv = (IProtocolBindingView) ob.getContainer();

        OmDocExchange ex = (OmDocExchange) pbv.getInboundDocExchange();

        return ex == null ? null : ex.getEncrypter();
    }

    @Override
    public Map getOperationProperties( IOperationBinding ob )
    {
        // Copies into a fresh map and wraps it read-only, so callers cannot change the binding's
        // data; without an override the result is an empty map.
        Map m = new HashMap();

        if( ob.isOperationInfoOverridden() )
            m.putAll( ob.getOverridingOperationInfo() );

        return UnmodifiableMap.decorate(m);
    }

    @Override
    public Map getActionProperties( IOperationBinding ob, String actionCode )
    {
        Map m = new HashMap();
        // The action code must exist on the binding's operation; override values are copied only
        // when it does and the binding overrides actions, otherwise the read-only result is empty.
        OmActionInfo ai = (OmActionInfo)ob.getOperation().getActionByCode( actionCode );

        if( ai != null && ob.isActionsOverridden() )
            m.putAll( ob.getOverridingActionInfo( actionCode ) );

        return UnmodifiableMap.decorate(m);
    }
    @Override
    public ISchdTransmissionsInfo getSchds( IParticipant sender, IParticipant receiver )
    {
        // Each missing link (grammar, agreement, binding) returns null immediately; otherwise the
        // result is the sender's view's scheduled-transmission info, or null without a view.
        ISchdTransmissionsInfo ret = null;

        IPProfileStore ps = rp().getPProfileStore();
        IBizAgreementCatalog cat = ps.getBizAgreementCatalog();
        IProtocolGrammar pg = getGrammar();
        if( pg == null )
            return ret;

        // The agreement is looked up with the sender first, and the view is taken from the
        // sender's side.
        IBizAgreement ba = cat.getAgreementByParticipants( sender, receiver );
        if( ba == null )
            return ret;

        IProtocolBinding bd = ba.getBindingByName( pg.getName() );
        if( bd == null )
            return ret;

        IProtocolBindingView bv = bd.getView( sender );
        if( bv != null )
            ret = bv.getSchdTransmissionsInfo();

        return ret;
    }

    @Override
    public IProtocolBinding getProtocolBinding( IParticipant pa, IParticipant pb )
    {
        IPProfileStore ps = rp().getPProfileStore();
        // The agreement is looked up first; the grammar is consulted only when an agreement
        // exists, and the binding is chosen by the current grammar's name.
        IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants( pa, pb );
        IProtocolGrammar g = ba == null ? null : getGrammar();
        return g == null ? null : ba.getBindingByName( g.getName() );
    }

    @Override
    public IProtocolBindingView getProtocolBindingView( IParticipant pa, IParticipant pb, String protocol )
    {
        IPProfileStore ps = rp().getPProfileStore();
        IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants( pa, pb );
        // Unlike getProtocolBinding, the grammar is chosen by the protocol argument rather than
        // m_std, and the view is pa's side.
        IProtocolGrammar g = ba == null ? null : rp().getOperationStore().getGrammarByName( protocol );
        IProtocolBinding bd = g == null ? null : ba.getBindingByName( g.getName() );
        return bd == null ? null : bd.getView( pa );
    }

    @Override
    public IProtocolBindingView [] getProtocolBindingViews( IParticipant pa, IParticipant pb, String protocol )
    {
        IPProfileStore ps = rp().getPProfileStore();
        IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants( pa, pb );
        IProtocolGrammar g = ba == null ? null : rp().getOperationStore().getGrammarByName( protocol );
        IProtocolBinding bd = g == null ? null : ba.getBindingByName( g.getName() );
        // The result always has two slots: index 0 is pa's view and index 1 is pb's; both stay
        // null when no agreement, grammar or binding is found.
        IProtocolBindingView [] vs = new IProtocolBindingView [2];

        if( bd != null )
        {
            vs[0] = bd.getView( pa );
            vs[1] = bd.getView( pb );
        }

        return vs;
    }

    @Override
    public IInterfaceComponent getInterfaceComponentByPath( String path )
    {
        // Uses the current grammar, which must exist.
        return gm().getInterfaceComponentByPath( path );
    }

    @Override
    public IInterfaceDir getInterfaceDirByPath( String path )
    {
        IInterfaceComponent c = gm().getInterfaceComponentByPath( path );
        // Returns the component only when it is a directory; operations and other components give
        // null.
        return ( c instanceof IInterfaceDir ) ? (IInterfaceDir)c : null;
    }

    @Override
    public IProtocolGrammar getProtocolFromOBFilePollerDir( String path )
    {
        // A null or empty path matches no grammar.
        if( StringUtils.isEmpty( path ) )
            return null;

        // Checks every grammar's outbound file poller and returns the first one (in map iteration
        // order) whose monitored directory equals path segment by segment.
        Map m = rp().getOperationStore().getCompleteSetOfGrammars();
        Iterator it = m.values().iterator();

        while( it.hasNext() )
        {
            IProtocolGrammar g = null;
            g = (IProtocolGrammar)it.next();
            IFileTransport t = g.getOutboundFilePoller();
            String d = t == null ? null : t.getDirToMonitor();

            if( StringUtils.isEmpty( d ) )
                continue;

            // On Windows both sides are lowercased so the comparison ignores case; path keeps its
            // lowercased value for the following grammars.
            if( MiscUtil.isWindows() )
            {
                path = path.toLowerCase();
                d = d.toLowerCase();
            }

            // Splitting on both '/' and '\' and dropping empty tokens makes separators and doubled
            // or trailing slashes irrelevant. For example, "C:\In\Out\" and "c:/in//out" both
            // become [c:, in, out] on Windows and match.
            String [] pp = StringUtils.split( path, "/\\" );
            String [] ss = StringUtils.split( d, "/\\" );

            // Different segment counts cannot match, so the element loop runs only for equal
            // lengths.
            if( pp.length != ss.length )
                continue;

            for( int i=0; i<pp.length; i++ )
                if( ! ObjectUtils.equals( pp[i], ss [i] ) )
                {
                    // Clearing g marks a mismatch so the check after the loop moves on to the next
                    // grammar.
                    g = null;
                    break;
                }

            if( g != null )
                return g;
        }

        return null;
    }


    @Override
    public IProtocolGrammar getProtocolFromEmailMoniker( String emailMoniker )
    {
        return rp().getPProfileStore().getProtocolFromEmailAddress( emailMoniker );
    }

    @Override
    public IParticipant getParticipantFromEmailMoniker( String emailMoniker )
    {
        return rp().getPProfileStore().getParticipantFromEmailAddress( emailMoniker );
    }

    /**
     * Get the protocol binding given the two AS2 domain identities.
     * @param as2To AS2 domain identity "to"
     * @param as2From AS2 domain identity "from"
     * @param protocol GM.getName() e.g. "EZComm" etc
     * @param out filled in with the two participants who comunicate with each other
     * @return the protocol binding
     */
    @Override
    public IProtocolBinding getProtocolBinding( String as2To, String as2From, String protocol, IParticipant [] out )
    {
        IPProfileStore ps = rp().getPProfileStore();
        // Slot 0 receives the participant owning the "to" AS2 id and slot 1 the one owning the
        // "from" id.
        IParticipant [] pas = new IParticipant [2];
        getParticipantsFromAS2Ids( as2To, as2From, pas );

        // When either id has no participant the method returns null before filling out.
        if( pas[0] == null || pas[1] == null )
            return null;

        // The agreement is looked up with the "to" participant first.
        IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants( pas[0], pas[1] );
        IProtocolBinding pb = null;

        // A family name is replaced by the first grammar in edigms, in array order, that both
        // participants enable and whose default AS2 ids match: the "to" participant's id must
        // equal as2To and the "from" participant's id must equal as2From. For example, if only
        // EDI-EDIFACT is enabled on both with matching ids, the binding is looked up as
        // "EDI-EDIFACT".
        if( "EDI".equals( protocol ) ) {
            // Cleared first so that, when no family member matches, the binding is looked up by
            // the empty name.
            protocol = "";
            // loop over all the EDI gms and find which one has an EnabledProtocol on both participants,
            // and also which has a domain id set and which matches both AS2 identities.
            for( int i=0; i<edigms.length; i++ )  {
                String gm = edigms [i];
                IEnabledProtocol ep0 = pas [0].getEnabledProtocolByName( gm );
                IEnabledProtocol ep1 = pas [1].getEnabledProtocolByName( gm );
                if( ep0 != null && ep1 != null ) {
                    IDomainId id0 = ep0.getDefaultAS2DomainId();
                    IDomainId id1 = ep1.getDefaultAS2DomainId();
                    if( id0 != null && id1 != null )
                        if( ObjectUtils.equals( as2To, id0.getIdentity() ) &&
                            ObjectUtils.equals( as2From, id1.getIdentity() ) ) {
                            protocol = gm;
                            break;
                        }
                }
            }
        }
        else if( "tibEDI".equals( protocol ) ) {
            // Same search as for "EDI" but over the tibedigms names.
            protocol = "";
            // loop over all the EDI gms and find which one has an EnabledProtocol on both participants,
            // and also which has a domain id set and which matches both AS2 identities.
            for( int i=0; i<tibedigms.length; i++ ) {
                String gm = tibedigms [i];
                IEnabledProtocol ep0 = pas [0].getEnabledProtocolByName( gm );
                IEnabledProtocol ep1 = pas [1].getEnabledProtocolByName( gm );
                if( ep0 != null && ep1 != null ) {
                    IDomainId id0 = ep0.getDefaultAS2DomainId();
                    IDomainId id1 = ep1.getDefaultAS2DomainId();
                    if( id0 != null && id1 != null )
                        if( ObjectUtils.equals( as2To, id0.getIdentity() ) &&
                            ObjectUtils.equals( as2From, id1.getIdentity() ) ) {
                            protocol = gm;
                            break;
                        }
                }
            }
        }
        else if( "B2BPlugin".equals( protocol ) ) {
            // Same search as for "EDI" but over the b2bplugingms names.
            protocol = "";
            for( int i=0; i<b2bplugingms.length; i++ ) {
                String gm = b2bplugingms [i];
                IEnabledProtocol ep0 = pas [0].getEnabledProtocolByName( gm );
                IEnabledProtocol ep1 = pas [1].getEnabledProtocolByName( gm );
                if( ep0 != null && ep1 != null ) {
                    IDomainId id0 = ep0.getDefaultAS2DomainId();
                    IDomainId id1 = ep1.getDefaultAS2DomainId();
                    if( id0 != null && id1 != null )
                        if( ObjectUtils.equals( as2To, id0.getIdentity() ) &&
                            ObjectUtils.equals( as2From, id1.getIdentity() ) ) {
                            protocol = gm;
                            break;
                        }
                }
            }
        }

        // Any other protocol name is used unchanged as the binding name; without an agreement the
        // result is null.
        pb = ba == null ? null : ba.getBindingByName( protocol );

        // The resolved participants are copied out only when the caller's array has at least two
        // slots, and this happens even when no binding is found.
        if( out != null && out.length > 1 ) {
            out [0] = pas [0];
            out [1] = pas [1];
        }

        return pb;
    }

    /**
     * Get the protocol binding via a hint contained in a FROM EMAIL adddress, and using the
     * configured AS2 Domain Identities to find the Participants.
     * @param as2To AS2 domain identity "to"
     * @param as2From AS2 domain identity "from"
     * @param fromEmail email address of sender
     * @param out filled in with the two Participants who comunicate with each other
     * @return the Protocol Binding
     */
    @Override
    public IProtocolBinding getProtocolBindingViaEmailHint( String as2To, String as2From, String fromEmail, IParticipant [] out )
    {
        IPProfileStore ps = rp().getPProfileStore();
        IParticipant [] pas = new IParticipant [2];
        // Resolves the participants from the AS2 ids exactly as getProtocolBinding does and
        // returns null before filling out when either is unknown.
        getParticipantsFromAS2Ids( as2To, as2From, pas );

        if( pas[0] == null || pas[1] == null )
            return null;

        // The grammar comes from the sender's email address rather than from m_std; no grammar or
        // no agreement gives a null binding.
        IProtocolGrammar pg = getProtocolFromEmailMoniker( fromEmail );
        IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants( pas[0], pas [1] );
        IProtocolBinding pb = (ba == null) ? null : ( (pg == null) ? null : ba.getBindingByName( pg.getName() ) );
        if( out != null && out.length > 1 ) {
            out[0] = pas[0];
            out[1] = pas[1];
        }

        return pb;
    }

    private void getParticipantsFromAS2Ids( String as2To, String as2From, IParticipant [] out )
    {
        IPProfileStore ps = rp().getPProfileStore();
        // Both ids are resolved in the "AS2_ID" domain; an unknown id leaves null in its slot.
        IParticipant from = ps.getProfileByDomainId( "AS2_ID", as2From );
        IParticipant to = ps.getProfileByDomainId( "AS2_ID", as2To );

        // Slot order is "to" first and "from" second; an array shorter than two slots is left
        // untouched.
        if( out != null && out.length > 1 ) {
            out [0] = to;
            out [1] = from;
        }
    }

    @Override
    public IDBMapping getRuntimeJdbcInfo()
    {
        return getInstallation().getMonAndLog().getRuntime();
    }

    @Override
    public IDBMapping getAuditJdbcInfo()
    {
        return getInstallation().getMonAndLog().getAudit();
    }

    @Override
    public IDBMapping getNRJdbcInfo()
    {
        return getInstallation().getMonAndLog().getNR();
    }

    @Override
    public boolean isTaskSchedulerEnabled()
    {
        return getInstallation().getBcProperties().isTaskSchedulerEnabled();
    }

    @Override
    public int getTaskSchedulerPollingInterval()
    {
        return getInstallation().getBcProperties().getTaskSchedulerPollingInterval();
    }

    @Override
    public boolean isMDNEnabled()
    {
        return getInstallation().getBcProperties().isMDNEnabled();
    }

    @Override
    public int getMDNPollingInterval()
    {
        return getInstallation().getBcProperties().getMDNPollingInterval();
    }

    @Override
    public boolean isTxTerminateEnabled()
    {
        return getInstallation().getBcProperties().isTxTerminateEnabled();
    }

    @Override
    public int getTxTerminatePollingInterval()
    {
        return getInstallation().getBcProperties().getTxTerminatePollingInterval();
    }

    @Override
    public boolean isResendEnabled()
    {
        return getInstallation().getBcProperties().isResendEnabled();
    }

    @Override
    public int getResendPollingInterval()
    {
        return getInstallation().getBcProperties().getResendPollingInterval();
    }

    @Override
    public boolean isHibernationEnabled()
    {
        return getInstallation().getBcProperties().isHibernationEnabled();
    }

    @Override
    public int getHibernationPollingInterval()
    {
        return getInstallation().getBcProperties().getHibernationPollingInterval();
    }

    @Override
    public boolean isAlerterEnabled()
    {
        return getInstallation().getBcProperties().isAlerterEnabled();
    }

    @Override
    public int getAlerterPollingInterval()
    {
        return getInstallation().getBcProperties().getAlerterPollingInterval();
    }

    @Override
    public IFtpTransport getServerInboundFtpGet()
    {
        // The DMZ transport is looked up by the enum's string name and cast to the FTP transport
        // type.
        return (IFtpTransport)getInstallation().getDmzInfo().getTransportByName( BCTransportType.FTP.toString() );
    }

    @Override
    public IFtpsTransport getServerInboundFtpsGet()
    {
        return (IFtpsTransport)getInstallation().getDmzInfo().getTransportByName( BCTransportType.FTPS.toString() );
    }

    @Override
    public IFileTransport getServerInboundFilePoller()
    {
        // Same DMZ lookup keyed by the FILE transport name.
        return (IFileTransport)getInstallation().getDmzInfo().getTransportByName( BCTransportType.FILE.toString() );
    }

    @Override
    public List getListOfFtpPollerConfigs( String protocol )
    {
        return rp().getPProfileStore().getListOfFtpPollerConfigs( protocol );
    }

    @Override
    public IFileTransport getOutboundFilePoller( String protocol )
    {
        // The grammar is chosen by the protocol argument, not by m_std; an unknown protocol gives
        // null.
        IProtocolGrammar pg = rp().getOperationStore().getGrammarByName( protocol );
        return pg == null ? null : pg.getOutboundFilePoller();
    }

    @Override
    public boolean doesThisOperationExist( String opID )
    {
        // An absent grammar means the operation does not exist.
        return ( gm() == null ) ? false : gm().existsOperation( opID );
    }

    @Override
    public IChannelInfo resolveDestination( IParticipant from, IParticipant to, String opID )
    {
        // Looks up the view for (from, to) under the current grammar; the operation binding's
        // primary transport wins, and the view's primary transport is the fallback.
        IProtocolGrammar pg = gm();
        IProtocolBindingView v = pg == null ? null : getProtocolBindingView( from, to, pg.getName() );
        IOperationBinding ob = v == null ? null : v.getOperationByPath( opID );
        IChannelInfo obCI = null;
        IChannelInfo bvCI = null;

        if( ob != null )
            obCI = ob.getPrimaryTransport();
        if( v != null )
            bvCI = v.getPrimaryTransport();

        // TODO : does not handle OVERRIDE...ALWAYS
        return obCI == null ? bvCI : obCI;
    }

    @Override
    public Map getProtocolProperties( String protocol )
    {
        // Maps the protocol through BCUtils.gm2plugin with no special case for the family names
        // used in getPlugin(String); a missing plugin or missing properties gives the shared empty
        // map.
        IPluginInfo pi = repo().getOperationStore().getPluginByName( BCUtils.gm2plugin( protocol ) );
        IProtocolProperties props = pi == null ? null : pi.getProtocolProperties();

        if( props == null )
            return MiscUtil.nullEmptyMap();

        return props.getProperties();
    }

    @Override
    public IPropertyValue resolvePartnerProperty( IParticipant host, IParticipant partner, String prop )
    {
        // The lookup goes through resolvePartnerProperties, so it is null whenever that map is
        // empty or lacks prop.
        return (IPropertyValue)resolvePartnerProperties( host, partner ).get( prop );
    }

    @Override
    public Map resolvePartnerProperties( IParticipant host, IParticipant partner )
    {
        IProtocolGrammar pg = gm();
        // The binding comes from the agreement (host, partner) under the current grammar, and the
        // view is the partner's side.
        IProtocolBinding pb = pg == null ? null : getProtocolBinding( host, partner );
        IProtocolBindingView pv = pb == null ? null : pb.getView( partner );
        IEnabledProtocol ep = partner == null || pg == null ? null : partner.getEnabledProtocolByName( pg.getName() );

        // Both the partner's view and the partner's enabled protocol must exist, even though only
        // one of them supplies the result.
        if( pv == null || ep == null )
            return MiscUtil.nullEmptyMap();

        // A view that overrides the base supplies its own properties; otherwise the partner's
        // enabled-protocol properties apply.
        if( pv.isOverrideBase() )
            return pv.getProperties();
        else
            return ep.getProperties();
    }

    @Override
    public IPropertyValue resolveHostProperty( IParticipant host, IParticipant partner, String prop )
    {
        // Null whenever resolveHostProperties gives an empty map or lacks prop.
        return (IPropertyValue)resolveHostProperties( host, partner ).get( prop );
    }

    @Override
    public Map resolveHostProperties( IParticipant host, IParticipant partner )
    {
        IProtocolGrammar pg = gm();
        // Same resolution as for the partner, but using the host's view and the host's enabled
        // protocol.
        IProtocolBinding pb = pg == null ? null : getProtocolBinding( host, partner );
        IProtocolBindingView hv = pb == null ? null : pb.getView( host );
        IEnabledProtocol ep = host == null || pg == null ? null : host.getEnabledProtocolByName( pg.getName() );

        if( hv == null || ep == null )
            return MiscUtil.nullEmptyMap();

        // An overriding host view takes precedence over the host's enabled-protocol properties.
        if( hv.isOverrideBase() )
            return hv.getProperties();
        else
            return ep.getProperties();
    }

    // switches arguments: the sender is passed first.
    @Override
    public Map resolveOperationPropertiesAsReceiver( IParticipant receiver, IParticipant sender, String opID )
    {
        // The receiver variants call resolveOperationProperties with the sender as base, so
        // invoker and receiver calls for the same pair resolve the same binding view.
        return resolveOperationProperties( sender, receiver, opID );
    }
    @Override
    public IPropertyValue resolveOperationPropertyAsReceiver( IParticipant receiver, IParticipant sender, String opID, String prop )
    {
        return (IPropertyValue)resolveOperationProperties( sender, receiver, opID ).get( prop );
    }

    @Override
    public Map resolveOperationPropertiesAsInvoker( IParticipant sender, IParticipant receiver, String opID )
    {
        return resolveOperationProperties( sender, receiver, opID );
    }

    @Override
    public IPropertyValue resolveOperationPropertyAsInvoker( IParticipant sender, IParticipant receiver, String opID, String prop )
    {
        return (IPropertyValue)resolveOperationProperties( sender, receiver, opID ).get( prop );
    }

    /**
     * base is always the sender: the agreement is looked up as (base, other) and the view is
     * base's side.
     */
    private Map resolveOperationProperties( IParticipant base, IParticipant other, String opID )
    {
        IProtocolGrammar pg = gm();
        // All lookups run before the checks; each is null-guarded so the checks below can report
        // which link is missing.
        IOperationInfo oi = pg == null ? null : (IOperationInfo)pg.getInterfaceComponentByPath( opID );
        IProtocolBinding pb = pg == null ? null : getProtocolBinding( base, other );
        IProtocolBindingView hv = pb == null ? null : pb.getView( base );
        IOperationBinding ob = hv == null ? null : hv.getOperationByPath( opID );
        BCTrace tracer = TracerFactory.dft();
        // Every failure returns the shared empty map from MiscUtil rather than null.
        Map ret = MiscUtil.nullEmptyMap();

        if( pg == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "No grammar found for opID= "+opID );
            return ret;
        }

        if( hv == null || oi == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "Bindingview not found, or operation info not found: view= "+hv+" , oi= "+oi );
            return ret;
        }

        // With allowAllOps off, the operation must be bound in the view; with it on, a missing
        // operation binding falls through to the grammar's default properties.
        if( pb.isAllowAllOps() == false && ob == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "isAllowedAllOps()==false and no binding found: ob= "+ob );
            return ret;
        }

        // An operation binding that overrides operation info replaces the grammar defaults
        // entirely. For example, allowAllOps on with no operation binding returns
        // oi.getProperties().
        if( ob != null && ob.isOperationInfoOverridden() )
            return ob.getOverridingOperationInfo();
        else
            return oi.getProperties();
    }

    // switches arguments: the sender is passed first.
    @Override
    public Map resolveActionPropertiesAsReceiver( IParticipant receiver, IParticipant sender, String opID, String action )
    {
        // Swaps the arguments so the sender is the base, matching the invoker variant.
        return resolveActionProperties( sender, receiver, opID, action );
    }

    @Override
    public IPropertyValue resolveActionPropertyAsReceiver( IParticipant receiver, IParticipant sender, String opID, String action, String prop )
    {
        return (IPropertyValue) resolveActionProperties( sender, receiver, opID, action ).get( prop );
    }

    @Override
    public Map resolveActionPropertiesAsInvoker( IParticipant sender, IParticipant receiver, String opID, String action )
    {
        return resolveActionProperties( sender, receiver, opID, action );
    }

    @Override
    public IPropertyValue resolveActionPropertyAsInvoker( IParticipant sender, IParticipant receiver, String opID, String action, String prop )
    {
        return (IPropertyValue) resolveActionProperties( sender, receiver, opID, action ).get( prop );
    }

    /**
     * Follows the same chain and argument order as resolveOperationProperties, and additionally
     * requires the action code to exist on the operation.
     */
    private Map resolveActionProperties( IParticipant base, IParticipant other, String opID, String action )
    {
        IProtocolGrammar pg = gm();
        IOperationInfo oi = pg == null ? null : (IOperationInfo)pg.getInterfaceComponentByPath( opID );
        IProtocolBinding pb = pg == null ? null : getProtocolBinding( base, other );
        IActionInfo ai = oi == null ? null : oi.getActionByCode( action );
        IProtocolBindingView hv = pb == null ? null : pb.getView( base );
        IOperationBinding ob = hv == null ? null : hv.getOperationByPath( opID );
        BCTrace tracer = TracerFactory.dft();
        Map ret = MiscUtil.nullEmptyMap();

        if( pg == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "No grammar found for opID= "+opID );
            return ret;
        }

        // A missing view, operation or action returns the empty map.
        if( hv == null || oi == null || ai == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "Bindingview not found, or operation info not found, or action info not found: view= "+hv+" , oi= "+oi+", ai="+ai );
            return ret;
        }
        if( pb.isAllowAllOps() == false && ob == null )
        {
            if( tracer.isDebug() )
                tracer.debug( "isAllowedAllOps()==false and no binding found: ob= "+ob );
            return ret;
        }

        // Overridden action values are keyed by the action's type name, not by the action code
        // that was passed in; otherwise the action's own values apply.
        if( ob != null && ob.isActionsOverridden() )
            return ob.getOverridingActionInfo( ai.getActionTypeName() );
        else
            return ai.getValues();
    }

    @Override
    public boolean [] getEncryptDigsigForEZComm( IParticipant host, IParticipant partner, String opID )
    {
        // The view is always fetched for "EZComm", whatever grammar this reader uses.
        IProtocolBindingView hv = getProtocolBindingView( host, partner, "EZComm" );
        IProtocolGrammar gm = gm();
        // if current GM not EZComm, then switch to,
        // we always get the properties from EZComm anyway.
        if( gm == null || "EZComm".equals( gm.getName() ) == false )
        {
            gm = repo().getOperationStore().getGrammarByName( "EZComm" );
        }
        IOperationInfo oi = gm == null ? null : (IOperationInfo)gm.getInterfaceComponentByPath( opID );
        IOperationBinding ob = hv == null ? null : hv.getOperationByPath( opID );
        // Slot 0 is the encryption flag and slot 1 the digital-signature flag; both default to
        // false.
        boolean [] ret = new boolean [2];
        IPropertyValue enc = null;
        IPropertyValue dig = null;
        Map props = null;

        // Binding overrides take precedence over the EZComm operation defaults, as in
        // resolveOperationProperties.
        if( ob != null && ob.isOperationInfoOverridden() )
            props = ob.getOverridingOperationInfo();
        else if( oi != null )
            props = oi.getProperties();

        if( props != null )
        {
            enc = (IPropertyValue)props.get( "Encryption" );
            dig = (IPropertyValue)props.get( "DSig" );
        }

        // Only the exact lowercase string "true" turns a flag on. For example, values "true" and
        // "TRUE" give [true, false], and a null value counts as blank, so it is false.
        if( enc != null )
            ret[0] = "true".equals( MiscUtil.nullToBlank( enc.getValue() ) );
        if( dig != null )
            ret[1] = "true".equals( MiscUtil.nullToBlank( dig.getValue() ) );

        return ret;
    }

    @Override
    public boolean getIncludeMessageIntoLog()
    {
        return getInstallation().getMonAndLog().getLogWithMsg();
    }

    @Override
    public IProxyInfo getSystemProxy( BCProxyType t )
    {
        IDmzInfo dmz = getInstallation().getDmzInfo();

        // SMTP selects the DMZ SMTP proxy; every other type, including null, selects the DMZ HTTP
        // proxy.
        if( BCProxyType.SMTP.equals( t ) )
            return dmz.getSmtpProxy();
        else
            return dmz.getHttpProxy();
    }

    // TODO : difference between p.getPreferredHttpProxy()==null &&
    //        p.getProxyUsed()==TRUE     AND
    //        p.getProxyUsed()==FALSE
    // TODO : GUI for these
    @Override
    public IProxyInfo getPreferredHttpProxy( IParticipant p )
    {
        // The participant's preferred proxy wins, and the system HTTP proxy is the fallback.
        IProxyInfo base = getInstallation().getDmzInfo().getHttpProxy();
        IProxyInfo x = p == null ? null : p.getPreferredHttpProxy();

        if( x == null )
            x = base;

        // the following may eventually be treated as
        // a scenario which forces the system http proxy only
        // to be used.
        if( x != null && "HTTP_PASSTHROUGH".equals( x.getName() ) )
            x = null;

        // Without a participant, or when the participant does not use a proxy, the result is null.
        // For example, a participant with proxies enabled and no preference gets the system proxy
        // unless it is the passthrough one.
        return p != null && p.getProxyUsed() ? x : null;
    }

    @Override
    public IProxyInfo getPreferredSmtpProxy( IParticipant p )
    {
        // The same selection as the HTTP case, applied to the SMTP proxies.
        IProxyInfo base = getInstallation().getDmzInfo().getSmtpProxy();
        IProxyInfo x = p == null ? null : p.getPreferredSmtpProxy();

        if( x == null )
            x = base;

        // the following may eventually be treated as
        // a scenario which forces the system smtp proxy only
        // to be used.
        if( x != null && "SMTP_PASSTHROUGH".equals( x.getName() ) )
            x = null;

        // Unlike the HTTP case, a missing participant or one without proxy use gets the system
        // SMTP proxy, and that fallback is not filtered for the passthrough name.
        return p != null && p.getProxyUsed() ? x : base;
    }

    @Override
    public IProxyInfo getPreferredFtpProxy( IParticipant p )
    {
        // FTP follows exactly the HTTP proxy rules.
        return getPreferredHttpProxy( p );
    }

    @Override
    public Map getSetofValidInboundTransport( IParticipant sender, IParticipant receiver)
    {
      // Takes the receiver's view of the (sender, receiver) binding under the current grammar; the
      // empty map is returned when there is no view.
      OmProtocolBinding pb   = (OmProtocolBinding) getProtocolBinding( sender, receiver );
      OmProtocolBindingView hv = pb == null ? null : (OmProtocolBindingView) pb.getView( receiver );

      Map ret = MiscUtil.nullEmptyMap();
      if(hv != null)
      {
        ret = hv.getAllowedInboundTransports();
      }
      return ret;
    }
    
    private IProtocolGrammar gm()
    {
        // Resolved on every call, so the result follows the current m_std and the current state of
        // the operation store.
        return m_repo.getOperationStore().getGrammarByName( m_std );
    }

    private DbRepository rp()
    {
        return m_repo;
    }

    /**
     * Command-line check that opens the default repository, builds a reader for the standard in
     * args[0] and runs the binding and security lookups for one sample operation.
     */
    public static void main( String [] args )
    {
        int rc = -1;

        try {
            // The repository factory must be initialised before dft().open; the finally block
            // calls finz whether or not the lookups succeed.
            ConfigurationRepository.init();
            IRepository cs = ConfigurationRepository.dft().open( null );
            IConfigReader cr = cs.getReader( args[0] );
            IParticipant p = cr.getProfileByName( "B2BCompany" );
            IParticipant h = cr.getDefaultHost();
            IOperationBinding ob = cr.getBindingAsInvoker( p, h, "3/A/3A4/1.4/Create Purchase Order" );
            Object obj;

            obj = cr.getSigner( ob );
            obj = cr.getVerifier( ob );
            obj = cr.getEncrypter( ob );
            obj = cr.getDecrypter( ob );
            Map m = cr.getOperationProperties(ob);
            m = cr.getActionProperties( ob, "Purchase Order Request Action" );

            // Exit code 0 only when every lookup completes; any Throwable leaves it at -1 after
            // printing the stack trace.
            rc = 0;
        }
        catch( Throwable t ) {t.printStackTrace();}
        finally {ConfigurationRepository.finz();}

        System.exit( rc );
    }

    /**
     * Grammar names tried in order when "EDI" is requested; the first one that matches both AS2
     * ids wins.
     */
    private final static String [] edigms = {
        "EDI-X12",
        "EDI-EDIFACT",
        "EDI-TRADACOMS",
        "EDI-TEXT",
        "EDI-Gateway"
    };

    /**
     * Grammar names tried in order when "tibEDI" is requested.
     */
    private final static String [] tibedigms = {
        "X12",
        "EDIFACT",
        "TRADACOMS",
        "TEXT",
        "Gateway"
    };

    /**
     * Grammar names tried in order when "B2BPlugin" is requested.
     */
    private final static String[] b2bplugingms = {
        "B2B-X12",
        "B2B-EDIFACT",
        "B2B-TRADACOMS",
        "B2B-TEXT",
        "B2B-Gateway"
    };

}
