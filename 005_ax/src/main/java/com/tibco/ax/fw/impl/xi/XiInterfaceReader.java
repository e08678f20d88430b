/*
 * Imports a protocol grammar's interface tree from XML into the repository. read locks the grammar
 * for edit, parses the stream as SAX events, and then builds directories and operations from the
 * parsed fragment lists. createFragList watches the list ids, so uploaded-file records under
 * FileResources are checked out before the nodes and transactions lists are built. postParse runs
 * processNodes before processTransactions because transactions only look up branches that
 * processNodes placed in m_bras. A repository root element instead creates a V3InterfaceReader,
 * and postParse then skips both steps. dirtied records changes, and read uses that record to
 * decide whether the locks are kept.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.INodeTypesGroupMeta;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.opns.ITransactionTypesGroupMeta;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.cfg.util.IInterfaceReader;
import com.tibco.ax.fw.impl.om.OmActionInfo;
import com.tibco.ax.fw.impl.om.OmConfigGrammar;
import com.tibco.ax.fw.impl.om.OmInterfaceComponent;
import com.tibco.ax.fw.impl.om.OmInterfaceDir;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmServerInfo;
import com.tibco.ax.fw.impl.om.OmTransactionType;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.impl.om.OmXmlFrag;
import com.tibco.ax.fw.impl.om.OmXmlFragGroup;
import com.tibco.ax.fw.impl.om.OmXmlFragList;
import com.tibco.ax.fw.impl.om.OmXsiTypeListDef;
import com.tibco.ax.fw.impl.xi.v3.V3InterfaceReader;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Xi Interface reader.
 * <pre>
 * |- "repository"
 * |- ProtocolInterfaces
 *    |- FileResources   [LOXSI]
 *       |- UploadedFile
 *       |-- propertyListDefinition
 *    |- nodes           [LOXSI]
 *    |- transactions    [LOXSI]
 * </pre>
 */
public class XiInterfaceReader extends OmXmlFragGroup implements IInterfaceReader
{
	public XiInterfaceReader(XmlHandlerBase backToHandler, Map atts)
	{
		super(backToHandler, atts);
	}
	public XiInterfaceReader()
	{
		super();
	}
	
	/**
	 * The flag is only stored here and reported by canOverwrite; the import steps in this class do
	 * not read it.
	 */
	public void setOverwrite(boolean overwrite)
	{
		m_overwrite = overwrite;
	}
	
	public boolean canOverwrite()
	{
		return m_overwrite;
	}
	
	/**
	 * A file that cannot be opened is reported as BCObjectModelException naming its absolute path;
	 * the opened stream is handed to the stream overload.
	 */
	public void read(IPluginInfo pi, String std, File loc)
	{
		try
		{
			read(pi, std, new FileInputStream(loc));
		}
		catch (FileNotFoundException e)
		{
			throw new BCObjectModelException("failed to access file: " + loc.getAbsolutePath());
		}
	}
	
	/**
	 * Only "file" URLs are accepted, compared case-insensitively. Any other protocol fails before
	 * a stream is opened. The path from getPath is percent-decoded before the file is opened.
	 */
	public void read(IPluginInfo pi, String std, URL loc)
	{
		String protocol = loc.getProtocol();
		if(!("file".equalsIgnoreCase(protocol)))
			throw new BCObjectModelException("not supported protocol: " + protocol);
		
		try
		{
			// A literal plus is escaped as %2B before decoding so it survives, since URLDecoder
			// turns a bare plus into a space. Example: /a+b.xml becomes /a%2Bb.xml, which decodes
			// back to /a+b.xml.
			read(pi, std, new FileInputStream(URLDecoder.decode(loc.getPath().replace("+", "%2B"), "UTF-8")));
		}
		catch(IOException e)
		{
			throw new BCObjectModelException("failed to access URL resource", e);
		}
	}

	/**
	 * The grammar named by std is taken from the plugin and locked for edit before parsing, so
	 * node and transaction processing work on an editable grammar. Fields set here (m_gm, m_ps,
	 * m_os) are shared with the processing methods below.
	 */
	public void read(IPluginInfo pi, String std, InputStream is)
	{
		IRepository rp = pi.getItemStore().getRepository();
		IOperationStore os = rp.getOperationStore(); 
		
		IProtocolGrammar gm = pi.getGrammarByName(std);
		boolean ok = false;
		
		// hold an edit lock on the grammar
		try
		{
			// turn our object model components into editable states
			m_gm = (OmProtocolGrammar)os.lockForEdit(gm);
			m_ps = rp.getPProfileStore();
			// m_os connects to the store of the grammar's ss(); processFiles later casts that ss()
			// to the repository to reach the uploaded-file catalog.
			m_os = SODataSource.dft().getConnection(m_gm.ss());
			
			parse(is);
			
			postParse();
			ok = true;
		}
		finally
		{
			m_bras.clear();
			// Locks are kept for the caller only when parsing finished and something was added. On
			// any failure, or on an import that changed nothing, all repository items are
			// unlocked. The branch cache is cleared first, so a reused reader starts empty.
			if(!(ok && m_touched)) os.getRepository().unlockItems();
		}
	}	
	
	protected void starte(String uri, String ln, String qn, Map atts) throws SAXException
	{
		// A repository root element marks the newer format: a V3InterfaceReader is created over
		// the locked grammar, and its presence makes postParse skip node and transaction
		// processing.
		if("repository".equals(ln))
		{
			v3 = new V3InterfaceReader(m_gm, this);
		}
		else
		{
			super.starte(uri, ln, qn, atts);
		}
	}

	protected void handleRoot(String uri, String ln, String qn, Map atts) throws SAXException
	{
		super.handleRoot(uri, ln, qn, atts);
	}
	
	protected void postParse()
	{
		if(null == v3)
		{
			processNodes();
			processTransactions();
		}
	}
	
	protected OmXmlFragList createFragList(XmlHandlerBase base, Map atts)
	{
		IConfigGrammar cfg = OmConfigGrammar.dft();
		String id = (String)atts.get("_id");
		
		// make sure we get the file description records
		if("FileResources".equals(id))
		{
			// The flag makes the next list to be created trigger processFiles exactly once, so
			// files are in the store before node and transaction lists exist.
			m_procFiles = true;
			return new OmXmlFragList(gm(),
									 (OmXsiTypeListDef)cfg.getFileResources(),
									 base,
									 atts);
		}
		else if(m_procFiles)
		{
			processFiles();
			m_procFiles = false;
		}

		// don't process nodes and transactions until files are all in
		if("nodes".equals(id))
			return new OmXmlFragList(gm(),
									 (OmXsiTypeListDef)gm().getNodeTypesMeta(),
									 base,
									 atts);
		else if("transactions".equals(id))
			return new OmXmlFragList(gm(),
									 (OmXsiTypeListDef)gm().getTransactionTypesMeta(),
									 base,
									 atts);
		
		return super.createFragList(base, atts);
	}
	
	/**
	 * Records with a blank _id are skipped, and records whose GUID is already in the catalog are
	 * left as they are; only unknown files are created. A Content-Type of file carries the body as
	 * compressed Base64, as the writer emits it. Any other value marks the file as a reference
	 * with no content.
	 */
	protected void processFiles()
	{
		// get all the file DSC records
		OmXmlFragList fl = (OmXmlFragList)getFragListByName("FileResources");
		IRepository repo = (IRepository)m_os.ss();
		OmUploadedFileCatalog cat = (OmUploadedFileCatalog)repo.getCommonStore().getUploadedFileCatalog();
		OmServerInfo anc = (OmServerInfo)repo.getSystemStore().getServerInfo();
		MUserDefined ud = MModel.dft()
								.getTypeByName(OmUploadedFile.getGlobalMoniker());
		
		SOStore store = SODataSource.dft().getConnection(repo);
			
		// search for the file
		Iterator it = fl.getFrags().values().iterator();
		while(it.hasNext())
		{
			OmXmlFrag f = (OmXmlFrag)it.next();
			String guid = (String)f.getDescByName("_id");
			
			if(StringUtils.isBlank(guid))
				continue;
				
			// if this file is not in our catalog
			OmUploadedFile uf = (OmUploadedFile)cat.getUploadedFileByGUID(guid);
			if(null == uf)
			{
				// create a new editable file
				uf = new OmUploadedFile(gm(), MUtil.anonAlias(ud));
				
				// this assigns the GUID to the file
				uf.setGUID(guid);
				
				// set the URL of the file
				uf.setUrl((String)f.getDescByName("url"));
				
				if("file".equals(f.getValue("Content-Type")))
				{
					String x = (String)f.getValue("Content");
					uf.setContent(CompressionUtil.fromCompressedBase64(x));
				}
				else
				{
					uf.setReference(true);
				}
				
				// check it out
				store.checkout(uf);
			}
		}
	}
	
	/**
	 * Each node fragment's _id is split into path tokens: token 1 names the branch, and tokens
	 * from 2 onward name nested directories. Example: tokens [r, B, D1, D2] reuse or add branch B,
	 * then add D1 under B and D2 under D1 if they are absent. A branch takes properties and the
	 * editable flag from every fragment naming it, so the last one wins. Existing subdirectories
	 * are left unchanged; only newly created ones copy the fragment.
	 */
	protected void processNodes()
	{
		IOperationStore os = gm().getItemStore()
					 	  		 .getRepository()
					 	  		 .getOperationStore();
		OmXmlFragList fl = (OmXmlFragList)getFragListByName("nodes");
		INodeTypesGroupMeta m = gm().getNodeTypesMeta();
		String gn = gm().getName();
		
		// find or create all the nodes
		Iterator it = fl.getFrags().values().iterator();
		while(it.hasNext())
		{
			OmXmlFrag f = (OmXmlFrag)it.next();
			
			OmInterfaceDir bra = null;
			String bn = "", desc;
			
			// Any _editable value other than exactly false, including a missing one, counts as
			// editable.
			boolean edit = !("false".equals(f.getDescByName("_editable")));
			String s = (String)f.getDescByName("_type");
			m.getNodeTypeByName(s);
			s = (String)f.getDescByName("_id");
			String[] tks = OmUtil.tokenizePath(s);
			
			desc = (String)f.getDescByName("description");
			if(tks.length > 1)
			{
				// have we already had it?
				bra = (OmInterfaceDir)m_bras.get(bn = tks[1]);
				if(null == bra)
				{
					// A branch is locked for edit on first use and cached in m_bras; one absent
					// from the store is added, which marks the import as changed.
					bra = (OmInterfaceDir)os.lockForEdit(os.getInterfaceBranch(gn, bn));
					if(null == bra)
					{
						bra = (OmInterfaceDir)os.addInterfaceBranch(gn, bn);
						dirtied();
					}
					if(null != bra) m_bras.put(bn, bra);
				}
				if(null != bra)
				{
					bra.setProperties(f.getValues());
					bra.setEditable(edit);
				}
			}
			
			// An _id with fewer than two tokens, or a branch that could be neither found nor
			// added, aborts the whole import, and read then unlocks.
			if(null == bra)
				throw new BCImportExportException("Cannot find or create branch: " + bn);
			
			if(tks.length < 3)
				continue;  // this is the 1st level ...
				
			// decompose the remaining tokens into directory 
			OmInterfaceComponent ic;
			OmInterfaceDir dir = bra, d;
			for(int i = 2; i < tks.length; i++)
			{
				ic = (OmInterfaceComponent)dir.getDirByName(tks[i]);
				if(null == ic)
				{
					d = (OmInterfaceDir)dir.addDir(tks[i]);
					d.clone(f);
					d.setEditable(edit);
					d.setDescription(desc);
					ic = d;
					dirtied();
				}
				dir = (OmInterfaceDir)ic;
			}
		}
	}
	
	/**
	 * Resolves each transaction's _id against branches cached by processNodes, descending through
	 * non-leaf directories by name until a leaf directory is reached; the next token names the
	 * operation. Example: tokens [r, B, D1, Op] with D1 a leaf: i=2 moves into D1, and i=3 adds Op
	 * with the fragment's _type transaction type if it is missing. If the tokens run out before a
	 * leaf, or the operation already exists, nothing changes.
	 */
	protected void processTransactions()
	{
		IOperationStore os = gm().getItemStore()
						 	  		 .getRepository()
						 	  		 .getOperationStore();
		OmXmlFragList fl = (OmXmlFragList)getFragListByName("transactions");
		ITransactionTypesGroupMeta m = gm().getTransactionTypesMeta();
		OmTransactionType t;
		String gn = gm().getName();
		String desc;
		
		// find or add a specified transaction
		Iterator it = fl.getFrags().values().iterator();
		while(it.hasNext())
		{
			OmXmlFrag f = (OmXmlFrag)it.next();
			
			desc = (String)f.getDescByName("description");
			
			OmInterfaceDir bra = null;
			String bn = "";
			
			boolean edit = !("false".equals(f.getDescByName("_editable")));
			String s = (String)f.getDescByName("_type");
			t = (OmTransactionType)m.getTransactionByName(s);
			s = (String)f.getDescByName("_id");
			String[] tks = OmUtil.tokenizePath(s);
			if(tks.length > 1)
			{
				// have we already had it?
				bra = (OmInterfaceDir)m_bras.get(bn = tks[1]);
			}
			
			if(null == bra)
				throw new BCImportExportException("Cannot find branch: " + bn);
			
			if(tks.length < 3)
				continue;  // this is the 1st level ...
				
			// decompose the remaining tokens into directory 
			OmInterfaceComponent ic;
			OmInterfaceDir dir = bra;
			int i=2;
			for(; i < tks.length; i++)
			{
				// Under a non-leaf directory a token must name a directory; anything else aborts
				// with BCImportExportException.
				if(!dir.isLeaf())
				{
					ic = (OmInterfaceComponent)dir.getDirByName(tks[i]);
					if(ic instanceof OmInterfaceDir)
						dir = (OmInterfaceDir)ic;
					else
						throw new BCImportExportException("Cannot find Interface Dir: " + tks[i]);
					continue;
				}
				else
				{
					// the <code>i-th</code> token is the operation ..
					ic = (OmInterfaceComponent)dir.getOperationByName(tks[i]);
					if(null == ic)
					{
						OmOperationInfo opi = (OmOperationInfo)dir.addOperation(t, tks[i]);
						Map vals = f.getValues();
						
						// RosettaNet: look for fromRole, toRole, fromService, toService
						if("RosettaNet".equals(gn))
							maybeCreateRoles(vals);

						opi.setProperties(vals);
						opi.setEditable(edit);
						opi.setDescription(desc);
						
						// fill in the action Info
						Iterator it2 = f.getList().getFrags().values().iterator();
						// Each child fragment describes one action: the action found on the new
						// operation by its _type is renamed to the fragment's _id and given its
						// description and values.
						while(it2.hasNext())
						{
							OmXmlFrag ff = (OmXmlFrag)it2.next();
							s = (String)ff.getDescByName("_type");

							OmActionInfo ai = (OmActionInfo)opi.getActionByType(s);
							
							s = (String)ff.getDescByName("_id");

							ai.renameActionCode(s);

							s = (String)ff.getDescByName("description");
							ai.setDescription(s);
							
							ai.setValues(ff.getValues());
						}
						dirtied();
					}
					// The operation token ends the walk; any tokens after it are ignored.
					break;
				}
			}
			
		}
	}
	
	/**
	 * Matches the ProtocolInterfaces element that the writer emits as its root.
	 */
	protected String getKey()
	{
		return "ProtocolInterfaces";
	}

	/**
	 * Command-line import: args[0] is the grammar name, mapped to its plugin, which is locked for
	 * edit. Every further argument is a file read through the factory's interface reader, and the
	 * repository is applied after each file and closed even on failure.
	 */
	private void start(String[] args) throws Exception
	{		
		IRepository rp = ConfigurationRepository.dft().openForEdit(null);
		IOperationStore os = rp.getOperationStore();
		try
		{
			IInterfaceReader r = UtilFactory.dft().getInterfaceReader();
			
			// get the STD name
			String g = args[0];
			String pn = BCUtils.gm2plugin(g);
			IPluginInfo pi = (IPluginInfo)os.lockForEdit(os.getPluginByName(pn));
			
			for(int i = 1; i < args.length; i++)
			{
				r.read(pi, g, new File(args[i]));
				rp.apply();
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(null != rp)
				rp.close();
		}
	}
	
	/**
	 * Prints a directory's path, then each operation's XML if it is a leaf, and recurses depth
	 * first into every subdirectory.
	 */
	private void walk(IInterfaceDir d)
	{
		System.out.println("d=  " + d.getPath());
		if(d.isLeaf())
		{
			// got an operation
			Iterator it = d.getOperations().values().iterator();
			while(it.hasNext())
			{
				OmOperationInfo i = (OmOperationInfo)it.next();
				System.out.println(i.toXml());
			}
		}
		Iterator it = d.getDirs().values().iterator();
		while(it.hasNext())
		{
			IInterfaceDir dd = (IInterfaceDir)it.next();
			walk(dd);
		}
	}
	
	/**
	 * A role is added only if no role of that name exists, with a null value becoming blank. The
	 * service is set only on a newly added role and only when non-empty, so an existing role keeps
	 * its service.
	 */
	private void maybeAddOneRole(IRoleCatalog cat, IPropertyValue role, IPropertyValue svc)
	{
		if(null != role)
		{
			String v = MiscUtil.nullToBlank(role.getValue());
			if(null == cat.getRoleByName(v))
			{
				IRole r = cat.addRole(v);
				if(null != svc)
				{
					v = MiscUtil.nullToBlank(svc.getValue());
					if(StringUtils.isNotEmpty(v))
						r.setService(v);
				}
			}
		}
	}
	
	/**
	 * Picks fromRole/fromService and toRole/toService from the property map and adds the from role
	 * before the to role. Example: fromRole and toRole are both Buyer with different services;
	 * Buyer is added with the from service, and the to service is dropped because the role then
	 * exists.
	 */
	private void maybeCreateRoles(Map m)
	{
		IRoleCatalog cat = m_ps.getRoleCatalog();
			
		IPropertyValue toRole = null;
		IPropertyValue fromRole = null;
		IPropertyValue toSvc = null;
		IPropertyValue fromSvc = null;
		
		String key;
		for(Iterator it = m.keySet().iterator(); it.hasNext(); )
		{
			key = (String)it.next();
			if("fromService".equals(key))
			{
				fromSvc = (IPropertyValue)m.get(key);
			}
			if("toService".equals(key))
			{
				toSvc = (IPropertyValue)m.get(key);
			}
			if("fromRole".equals(key))
			{
				fromRole = (IPropertyValue)m.get(key);
			}
			if("toRole".equals(key))
			{
				toRole = (IPropertyValue)m.get(key);
			}
		}
		maybeAddOneRole(cat, fromRole, fromSvc);
		maybeAddOneRole(cat, toRole, toSvc);
	}
	
	private OmProtocolGrammar gm() { return m_gm; }
	
	private IPProfileStore m_ps;
	private SOStore m_os;
	private OmProtocolGrammar m_gm;
	private V3InterfaceReader v3;
	
	/**
	 * Runs a command-line import and prints any failure; the process exits with status 0 whether
	 * or not the import succeeded.
	 */
	public static void main(String[] args)
	{
		try
		{	
			ConfigurationRepository.init();
			(new XiInterfaceReader()).start(args);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		ConfigurationRepository.finz();
		System.exit(0);
	}
	
	private void dirtied() { m_touched = true; }

	/**
	 * Maps a branch name to its locked or newly added OmInterfaceDir. processNodes fills it,
	 * processTransactions reads it, and every read clears it at the end.
	 */
	private Map m_bras = new HashMap();
	/**
	 * m_touched decides whether read keeps its locks; m_procFiles is set from the FileResources
	 * list until the next list is created.
	 */
	private boolean m_touched, m_procFiles, m_overwrite;
	protected OmInterfaceComponent m_comp;
	protected OmInterfaceDir m_root;
	protected OmUploadedFile m_file;
};
