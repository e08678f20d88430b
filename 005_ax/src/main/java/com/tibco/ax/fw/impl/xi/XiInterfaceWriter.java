/*
 * Exports one grammar's interface tree, or the subtree at a path, as a ProtocolInterfaces XML
 * document in the layout the reader imports. walkUp emits every ancestor of the starting component
 * as a node so its directories can be recreated. walkDown then emits descendant directories into
 * the nodes buffer and operations into the transactions buffer. Uploaded files of every visited
 * component are gathered in mFiles during the walk and written afterwards as the FileResources
 * list, ahead of nodes and transactions. The URL and File overloads open and close a stream around
 * the stream overload.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.util.IInterfaceWriter;
import com.tibco.ax.fw.impl.om.OmInterfaceComponent;
import com.tibco.ax.fw.impl.om.OmInterfaceDir;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.impl.om.OmPluginInfo;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * To write out the Interfaces Portion of the configuration for a given standard. XML like the
 * following is produced
 * <pre>
 * |- ProtocolInterfaces
 *    |- FileResources   [LOXSI]
 *       |- UploadedFile
 *       |-- propertyListDefinition
 *    |- nodes           [LOXSI]
 *    |- transactions    [LOXSI]
 * </pre>
 */
public class XiInterfaceWriter implements BCConstants, IInterfaceWriter
{
	/** output to a specified URL */
	public void write(IOperationStore os, String std, String path, URL out)
  	{
	  	// The connection is opened for output, the stream is closed even when writing fails, and
	  	// I/O errors are rethrown as BCImportExportException.
	  	try
		{
			URLConnection conn = out.openConnection();
			conn.setDoOutput(true);
			OutputStream o = conn.getOutputStream();
			try
			{
				write(os, std, path, o);
			}
			finally
			{
				o.close();
			}
		}
		catch(IOException e)
		{
			throw new BCImportExportException(e);
		}
  	}

	/** output to a specified file */
	public void write(IOperationStore os, String std, String path, File out)
  	{
	  	try
		{
			FileOutputStream fos = new FileOutputStream(out);
			try
			{
				write(os, std, path, fos);
			}
			finally
			{
				fos.close();
			}
		}
		catch(IOException e)
		{
			throw new BCImportExportException(e);
		}
  	}
  	
	/** 
	 * output to a specified output stream from a given operation store and a given starting path
	 */
	public void write(IOperationStore os, String std, String path, OutputStream out)
  	{
	  	// get the STD name
		String pn = BCUtils.gm2plugin(std);
		
		// The plugin holding the grammar is found by the name gm2plugin derives from the standard
		// name.
		OmPluginInfo pi = (OmPluginInfo)os.getPluginByName(pn);
		OmProtocolGrammar g = (OmProtocolGrammar)pi.getGrammarByName(std);
			
		OmInterfaceComponent c = null;
		// A path of / selects the grammar's root directory; any other path is looked up as a
		// component, and an unknown path produces no output.
		if("/".equals(path))
			c = (OmInterfaceComponent)g.getRootDir();
		else
			c = (OmInterfaceComponent)g.getInterfaceComponentByPath(path);
			
		String s = (null == c) ? null : export(c);

		try
		{
			// An empty export writes nothing; after a write the stream is flushed but left open
			// for the caller.
			if(!StringUtils.isEmpty(s))
			{
				out.write(StringUtil.stringToBytes(s));
				out.flush();
			}
		}
		catch(IOException e)
		{
				throw new BCImportExportException(e);
		}
  	}
  	
  	private String export(OmInterfaceComponent c)
  	{
	  	c.resetComponents(); // clear all other components
	  	// mFiles is cleared so one writer can export repeatedly without carrying files over from
	  	// an earlier call.
	  	mFiles.clear();

	  	IInterfaceComponent[] p = c.getParentInterfaceComponents();
	  		
		StringBuffer buf = StringUtil.sb(1024);	
		StringBuffer nodes = StringUtil.sb(1024);
		StringBuffer txs = StringUtil.sb(1024);
		
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("ProtocolInterfaces", 
															 "_id", 
															 c.getGrammar().getName()));
		
		// The walk must run before FileResources is written because it fills mFiles. Nodes and
		// transactions are appended afterwards, so files precede them, matching the reader, which
		// checks out files before building nodes.
		walkUp(c, nodes, txs);
		
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("LOXSI", 
															 "_id", 
															 "FileResources"
															 ));
		buf.append(writeFiles()); 
		StringUtil.ln(buf, XmlParserUtil.toEndElement("LOXSI"));
		
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("LOXSI", 
															 "_id", 
															 "nodes" 
															 ));
		buf.append(nodes);
		StringUtil.ln(buf, XmlParserUtil.toEndElement("LOXSI"));
		
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("LOXSI", 
															 "_id", 
															 "transactions"
															 ));
		buf.append(txs);
		StringUtil.ln(buf, XmlParserUtil.toEndElement("LOXSI"));
		
		StringUtil.ln(buf, XmlParserUtil.toEndElement("ProtocolInterfaces"));
		return OmUtil.wrapBCPreamble(buf);
  	}

	/**
	 * walk the whole tree upwards for all parents to write out all the nodes appropriately,
	 * so all the directories would be created as needed. Then, walk down from the specified
	 * starting component directory to gather all the operations to write out
	 */  	
  	private void walkUp(OmInterfaceComponent c,
  			 		  StringBuffer nodes,
  			 		  StringBuffer txs)
  	{
	  	if(!c.isRoot())
	  	{
		  	// all the parents
		  	IInterfaceComponent[] ps = c.getParentInterfaceComponents();
		  	
		  	// write them out, from the root down
		  	int len = ps.length;
		  	// The parents array is walked from its last entry to its first, so the root side is
		  	// written first and each directory follows its parent.
		  	for(int i = len-1; i >= 0; i--)
		  	{
			  	OmInterfaceComponent ic = (OmInterfaceComponent)ps[i];
			  	mFiles.putAll( ic.scanForUploadedFiles() );
			  	nodes.append(ic.toXml());
		  	}
	  	}
	  	
	  	walkDown(c, nodes, txs);
  	}
  	
	/**
	 * walk down from the specified starting point, gather all the operations to write out
	 */  	
  	private void walkDown(OmInterfaceComponent c,
  			 			StringBuffer nodes,
  			 			StringBuffer txs)
  	{
	  	// Components that are neither directories nor operations are skipped.
	  	if(c instanceof OmInterfaceDir)
	  	{
			OmInterfaceDir dir = (OmInterfaceDir)c;
			writeOneDir(dir, nodes, txs);
		}
		else if(c instanceof OmOperationInfo)
		{
			OmOperationInfo info = (OmOperationInfo)c;
			writeOneInfo(info, nodes, txs);
		}
  	}

	private void writeOneDir(OmInterfaceDir dir,
							 StringBuffer nodes,
							 StringBuffer txs)
	{
		// The root directory is never written as a node, but its children are. A leaf directory
		// contributes its operations and a non-leaf one its subdirectories, recursively.
		if(!dir.isRoot())
		{
			nodes.append(dir.toXml());
			mFiles.putAll( dir.scanForUploadedFiles() );
		}
			
		Iterator it;
		if(dir.isLeaf())
			it = dir.getOperations().values().iterator();
		else
			it = dir.getDirs().values().iterator();
		
		while(it.hasNext())
		{
			OmInterfaceComponent c = (OmInterfaceComponent)it.next();
			if(c instanceof OmInterfaceDir)
			{
				writeOneDir((OmInterfaceDir)c, nodes, txs);
			}
			else if(c instanceof OmOperationInfo)
			{
				writeOneInfo((OmOperationInfo)c, nodes, txs);
			}
		}
	}
	
	private void writeOneInfo(OmOperationInfo info,
							  StringBuffer nodes,
							  StringBuffer txs)
	{			
		// Operations go only to the transactions buffer; the nodes buffer is not used here.
		mFiles.putAll( info.scanForUploadedFiles() );
		txs.append(info.toXml());
	}
	
	/**
	 * Each collected file becomes an XSI UploadedFile record with its GUID, type and URL; the
	 * TreeMap orders the attributes by name. Reference files get an empty propertyListDefinition.
	 * Others carry Content-Type file and the body as compressed Base64, which the reader decodes
	 * back.
	 */
	private String writeFiles()
	{
		StringBuffer buf = StringUtil.sb(1024);
		Iterator iter = mFiles.entrySet().iterator();
		Map.Entry me;
		
		String id;
		OmUploadedFile uf;
		Map m = new TreeMap();
		
		while(iter.hasNext())
		{
			me = (Map.Entry)iter.next();
			id = (String)me.getKey();
			uf = (OmUploadedFile)me.getValue();
			m.clear();
			
			// start DSC
			m.put("_element", "UploadedFile");
			m.put("_id", uf.getGUID());
			m.put("_type", "uploadedFile");
			m.put("url", uf.getUrl());
			StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("XSI", m));
			
			if(uf.isReference())
			{
				// we don't export files, which are only references ..
				StringUtil.ln(buf, XmlParserUtil.toEndOneElement ("propertyListDefinition"));
			}
			else
			{
				StringUtil.ln(buf, XmlParserUtil.toStartElement("propertyListDefinition"));
				
				m.clear();
				m.put("_id", "Content-Type");
				m.put("value", "file");
				StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
				
				m.clear();
				m.put("_id", "Content");
				m.put("value", CompressionUtil.toCompressedBase64(uf.getContent()));
				StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
				
				StringUtil.ln(buf, XmlParserUtil.toEndElement("propertyListDefinition"));
			}
			
			// end of DSC
			StringUtil.ln(buf, XmlParserUtil.toEndElement("XSI"));
		}
		
		return buf.toString();
	}
	
	/**
	 * Uploaded files found during one walk, keyed by the ids scanForUploadedFiles returns, so a
	 * file reached from several components is written once.
	 */
	private Map mFiles = new HashMap();
			
	/**
	 * args[0] is the standard name, args[1] the start path and args[2] the output file. The exit
	 * status is 0 only after a successful write and -1 otherwise, and the repository is finalized
	 * in either case.
	 */
	public static void main(String[] args)
	{
		int rc = -1;
		
		try
		{	
			// initialize the Configuration Repository
			ConfigurationRepository.init();
			
			// open the Repository
			IRepository r = ConfigurationRepository.dft().open(null);
			IOperationStore os = r.getOperationStore();

			IInterfaceWriter r1 = new XiInterfaceWriter();
			r1.write(os, args[0], args[1], new File(args[2]));
			
			rc = 0;
			
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			ConfigurationRepository.finz();
		}
		
		System.exit(rc);
	}	
}
