/*
 * Loads a WSDL and every document it references into a TnsCache, and fails on unresolved URIs or
 * parse errors. It then writes each XML Schema embedded in those documents as an uploaded file in
 * the repository's common store. Two maps keyed by namespace URI are shared state: schema
 * fragments, filled before any writing, and uploaded files, filled while writing. While XSDWriter
 * writes a schema, it calls getLocation back, which points imports of embedded namespaces at their
 * uploaded file's oid URL and leaves other namespaces at their own URL. After construction, the
 * query methods list SOAP-bound port types, their bindings, operations and port addresses.
 */
package com.tibco.ax.fw.xml5.wsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.xml5.OtherURLEntityResolver;
import com.tibco.ax.share.util.ByteBuffer;
import com.tibco.io.xml.XMLStreamReader;
import com.tibco.xml.XMLSDK;
import com.tibco.xml.data.primitive.DefaultNamespaceContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.MutableNamespaceContext;
import com.tibco.xml.schema.SmSchemaFragment;
import com.tibco.xml.schema.impl.SmNamespaceKind;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsErrorSeverity;
import com.tibco.xml.tns.parse.TnsFragment;
import com.tibco.xml.tns.parse.helpers.TnsURLClosure;
import com.tibco.xml.util.XSDWriter;
import com.tibco.xml.ws.wsdl.WsBinding;
import com.tibco.xml.ws.wsdl.WsComponent;
import com.tibco.xml.ws.wsdl.WsNamespace;
import com.tibco.xml.ws.wsdl.WsOperation;
import com.tibco.xml.ws.wsdl.WsOperationReference;
import com.tibco.xml.ws.wsdl.WsPort;
import com.tibco.xml.ws.wsdl.WsPortType;
import com.tibco.xml.ws.wsdl.WsService;
import com.tibco.xml.ws.wsdl.WsWsdl;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapAddress;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBinding;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapOperation;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;
import com.tibco.xml.ws.wsdl.impl.WsNamespaceKind;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class BCWSDL implements XSDWriter.DeclareImportsTns
{

	protected WsWsdl wswsdl;
	protected TnsCache mTnsCache;
	/**
	 * Namespace URI to IUploadedFile. Entries are created by storeXSDFile or getPathForStorage,
	 * whichever runs first, and BCWSDLAction reads them to find schema files.
	 */
	protected HashMap mNamespaceToUploadedFiles;
	/**
	 * Namespace URI to SmSchemaFragment for each schema found in the loaded documents. getLocation
	 * uses it to decide whether an import points into the repository or stays at its own URL.
	 */
	protected HashMap mNamespaceToSchemaFragments;

	 WsExtensionsRegistry extensionRegistry = null;
	 /**
	  * Running suffix for the xsd names of namespaces that contain no slash.
	  */
	 private int schemaCounter = 0;
	 private String wsdlFilename;
	 IRepository mRepoHandle;
	 public BCWSDL(IRepository repo,String systemID) throws B2BException
	{
		try
		{
			mRepoHandle = repo;
			//Assume the first input parameter is the systemID
			HashMap mapTnsToPhysicalLocations = new HashMap();
			// A systemID without the .wsdl suffix gets one appended, so "a/b/orders" becomes
			// "a/b/orders.wsdl" before resolution.
			if(!(systemID.endsWith(".wsdl")))
			{
				mapTnsToPhysicalLocations.put(systemID+".wsdl", systemID);
				systemID = systemID + ".wsdl";
			}
			// wsdlFilename is the last path segment minus the five-character ".wsdl" suffix:
			// "a/b/orders.wsdl" gives "orders". It names xsd files whose namespace has no slash.
			int lastIndex = systemID.lastIndexOf("/");
			if(lastIndex != -1)
			{
				wsdlFilename = systemID.substring(lastIndex+1,systemID.length()-5);
			}
			else
			{
				wsdlFilename = systemID.substring(0,systemID.length()-5);
			}

			mTnsCache = new XMLSDK().createTnsCache();
			// Resolves the WSDL and the documents it references into the cache and returns the
			// locations that could not be resolved. Their names are appended to the message
			// without any separator.
			Set unresolved = TnsURLClosure.closure(mTnsCache, new String[] { systemID } , new OtherURLEntityResolver());
		      if ( !unresolved.isEmpty() )
		      {
		         StringBuffer e= new StringBuffer("Cannot resolve URI. ");
		         for ( Iterator itr = unresolved.iterator(); itr.hasNext(); ) {
		            String loc = (String) itr.next();
		            e.append(loc);
		         }
		         throw new B2BException(e.toString());
		      }
		  	  Iterator locs;
		      mNamespaceToUploadedFiles = new HashMap();
		      mNamespaceToSchemaFragments = new HashMap();
		      // Any document with error-severity problems aborts construction, with all its error
		      // texts concatenated into one message.
		      for(locs = mTnsCache.getLocations();locs.hasNext();)
			  {
		    	  TnsDocument doc = mTnsCache.getDocument((String)(locs.next()));
				  Iterator errorItr = doc.getErrors(TnsErrorSeverity.ERROR,true);
				  StringBuffer errorBuffer = new StringBuffer();
				  boolean errorFound = false;
				  while(errorItr.hasNext())
				  {
					  errorFound = true;
					  Object errorObj = errorItr.next();
					  errorBuffer.append(errorObj.toString());
				  }
				  if(errorFound)
				  {
					  String errorMessage = errorBuffer.toString();
					  throw new B2BException(errorMessage);

				  }
			  }

			TnsDocument wsdlDoc = mTnsCache.getDocument(systemID);

			TnsFragment f=wsdlDoc.getSingleFragment();
			// The requested document must be a single WSDL-kind fragment implemented as
			// WsNamespace; otherwise a RuntimeException is thrown, which the catch below wraps.
			if (f.getNamespaceKind()!=WsNamespaceKind.getInstance())
				throw new RuntimeException("This was not a WSDL ");
			if (!(f instanceof WsNamespace))
				throw new RuntimeException("Extensibility changed some interface!?");

			Iterator components = wsdlDoc.getSingleFragment().getComponents(-1);
			if(!components.hasNext())
			{
				throw new B2BException("We can't work with empty WSDLs");
			}
			// The WsWsdl is taken from the first component of the WSDL fragment, so at least one
			// component is required.
			this.wswsdl = ((WsComponent)components.next()).getWsdl();

			//Now break the schemas into individual xsds
			for(locs = mTnsCache.getLocations();locs.hasNext();)
			{
				// Every cached location, including imported documents, is scanned for schemas.
				String loc = (String)locs.next();
				TnsDocument doc = mTnsCache.getDocument(loc);
				TnsFragment fragment = doc.getSingleFragment();
				// A document with a single fragment is walked from that fragment; otherwise each
				// of its fragments is walked.
				if(fragment != null)
				{
					buildNamespaceToSchemaFragmentMap(fragment);
				}
				else
				{
					Iterator frags = doc.getFragments();
					while (frags.hasNext())
					{
						fragment = (TnsFragment) frags.next();
						buildNamespaceToSchemaFragmentMap(fragment);
					}
				}

			}

			// Schemas are written only after the map covers every document, so getLocation can
			// tell embedded namespaces from external ones while XSDWriter runs.
			Iterator locsSchemaFrag = mNamespaceToSchemaFragments.values().iterator();
			while(locsSchemaFrag.hasNext())
			{
				TnsFragment fragment = (TnsFragment)locsSchemaFrag.next();
				 writeSchema(repo,fragment);

			}
			// The extension registry is read only after every schema has been stored.
			extensionRegistry = wswsdl.getRegistry();
		}
		catch(Exception e)
		{
			// Every failure, including the B2BExceptions thrown above, is wrapped in a new
			// B2BException with a generic message.
			throw new B2BException("Error parsing WSDL.",e);

		}


	}

	/**
	 * Recursively records each schema-kind fragment under its namespace URI, so a later fragment
	 * with the same namespace replaces the earlier one. A schema-kind fragment that is not an
	 * SmSchemaFragment is rejected as fragmented. Child fragments are visited whatever the
	 * parent's kind.
	 */
	private void buildNamespaceToSchemaFragmentMap(TnsFragment fragment) throws Exception
    {
		if(fragment.getNamespaceKind()==SmNamespaceKind.getInstance())
    	{
        	if(fragment instanceof SmSchemaFragment)
        	{
        		mNamespaceToSchemaFragments.put(fragment.getNamespaceURI(), fragment);
        	}
        	else
        	{
        		throw new Exception("Namespace " + fragment.getNamespaceURI() + " is fragmented.");
        	}
        }
		Iterator internalFrags = fragment.getFragments();
		while(internalFrags.hasNext())
		{
			fragment = (TnsFragment)internalFrags.next();
			buildNamespaceToSchemaFragmentMap(fragment);
		}
    }

	/**
	 * Walks a fragment tree the same way as buildNamespaceToSchemaFragmentMap. Each schema
	 * fragment is stored through storeXSDFile and its namespace and content are printed, then the
	 * walk recurses into child fragments.
	 */
	private void writeSchema(IRepository repo,TnsFragment fragment) throws Exception{

		//Store each schema as an individual xsd
        IUploadedFile schemaFile = null;
		if(fragment.getNamespaceKind()==SmNamespaceKind.getInstance())
    	{
        	if(fragment instanceof SmSchemaFragment)
        	{
        		schemaFile = storeXSDFile(repo, (SmSchemaFragment)fragment);
        	}
        	else
        	{
        		throw new Exception("Namespace " + fragment.getNamespaceURI() + " is fragmented.");
        	}
        }
		System.out.println("\n\n\nschema namespace: "+ fragment.getNamespaceURI() + " Schema content:"+new String(schemaFile.getContent()));
		Iterator internalFrags = fragment.getFragments();
		while(internalFrags.hasNext())
		{
			fragment = (TnsFragment)internalFrags.next();
			writeSchema(repo,fragment);
		}

	}

	/**
	 * Serializes the schema to UTF-8 bytes through XSDWriter. It passes this object as the
	 * DeclareImports callback, so each import in the output receives a location from getLocation.
	 * It then reuses or creates the uploaded file for the namespace and sets its display name,
	 * content and URL.
	 */
	private IUploadedFile storeXSDFile(IRepository repo,SmSchemaFragment s) throws Exception
    {
		 XSDWriter xsdWriter = new XSDWriter();
	     MutableNamespaceContext nsCtx = new DefaultNamespaceContext();
	      xsdWriter.setProperty("com.tibco.xml.util.XSDWriter.NamespaceContext",
	         nsCtx);
	      xsdWriter.setProperty("com.tibco.xml.util.XSDWriter.DeclareImports",
	         this);

	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      Writer w =
	         new OutputStreamWriter(baos,
	            XMLStreamReader.getJavaEncodingName("UTF-8"));
	      // Closing the writer flushes the encoded characters into baos before the bytes are
	      // taken.
	      xsdWriter.write(s, w);
	      w.close();
	      baos.close();
	      byte[] schemaContent = baos.toByteArray();

	      String fileName = s.getNamespaceURI();
	      // The file may already exist because getPathForStorage created it while another schema's
	      // import was written. Reusing it keeps the oid that was already placed in that import.
	      IUploadedFile uploadedFile = (IUploadedFile) mNamespaceToUploadedFiles.get(fileName);
          if (uploadedFile == null)
          {
            uploadedFile = mRepoHandle.getCommonStore().getUploadedFileCatalog().addUploadedFile();
            mNamespaceToUploadedFiles.put(fileName, uploadedFile);
          }
          System.out.println("\n\n\nschema namespace: "+ s.getNamespaceURI() + "\nschema location:\n"+uploadedFile.getOidAsString());
          System.out.println("\nschema content:\n"+new String(schemaContent));

          int lastIndex = fileName.lastIndexOf("/");
          if(lastIndex != -1)
          {
                fileName = fileName.substring(lastIndex+1);
          }
          else
          {
        	  fileName = wsdlFilename + "" + schemaCounter++ + ".xsd";

          }
          uploadedFile.setDisplayName(fileName);
          uploadedFile.setContent(schemaContent);
          uploadedFile.setUrl(fileName);
          return uploadedFile;


    }

	/**
	 * Returns the local names of port types that have a binding with a SOAP 1.1 binding extension.
	 * Bindings are matched to a port type by name, and the break keeps each port type in the list
	 * at most once.
	 */
	public Vector retrieveInterfaceList()
	{
		Vector interfaceNames = new Vector();
		Iterator interfaceItr = wswsdl.getPortTypes();
		while(interfaceItr.hasNext())
		{
			WsPortType portType = (WsPortType)interfaceItr.next();
			Iterator bindingItr = wswsdl.getBindings();
			//For a potential interface, there should be a corresponding binding
			while(bindingItr.hasNext())
			{
				WsBinding binding = (WsBinding)bindingItr.next();
				if((binding.getPortType().getName()).equals(portType.getName()))
				{
					WsSoapBinding soapBinding = WsSoapBinding.getFrom(binding);
					if(soapBinding != null)
					{
						interfaceNames.add(portType.getExpandedName().getLocalName());
						break;
					}
				}
			}
		}
		return interfaceNames;
	}



	/**
	 * Returns the local name of each SOAP-bound binding whose port type's local name equals
	 * interfaceName. These binding names serve as the versions of that interface.
	 */
	public Vector retrieveVersionList(String interfaceName)
	{
		Vector versionList = new Vector();
		Iterator bindingItr = wswsdl.getBindings();
		while(bindingItr.hasNext())
		{
			WsBinding binding = (WsBinding)bindingItr.next();
			//Convert to SOAP binding
			WsSoapBinding soapBinding = WsSoapBinding.getFrom(binding);
			if(binding.getPortTypeName().getLocalName().equals(interfaceName) && soapBinding != null)
			{
				versionList.add(binding.getExpandedName().getLocalName());
			}
		}
		return versionList;
	}

	/**
	 * Looks up the port type and the binding by local name in the WSDL's target namespace, so both
	 * names must exist there. Each port type operation is wrapped, together with its binding
	 * reference and SOAP operation, in a BCWSDLOperation, in port type order.
	 */
	public Vector getOperationList(String interfaceName,String version)
	{
		Vector operationList = new Vector();
		//Now get all the operations name
		ExpandedName portTypeName = new ExpandedName(wswsdl.getTargetNamespace(),interfaceName);
		WsPortType portType = wswsdl.getPortType(portTypeName);
		ExpandedName bindingName = new ExpandedName(wswsdl.getTargetNamespace(),version);
		WsBinding wsBinding = wswsdl.getBinding(bindingName);
		Iterator operationItr = portType.getOperations();
		while(operationItr.hasNext())
		{
			//Now get the operation
			WsOperation wsdlOperation = (WsOperation)operationItr.next();
			WsOperationReference operationReference = wsBinding.getOperation(wsdlOperation.getName());
			WsSoapOperation soapOperation = WsSoapOperation.getFrom(operationReference);
			//Construct a BCWSDLOperation object
			BCWSDLOperation bcOperation = new BCWSDLOperation(this,wsdlOperation,operationReference,soapOperation);
		    operationList.add(bcOperation);
		}

		return operationList;
	}

	public String getTransportURL(String interfaceName,String version)
	{
		return null;
	}

	/**
	 * Scans services and their ports in iteration order and returns the first port whose binding
	 * local name equals version. The result is a transport built from the port's SOAP address
	 * location, or null when no port matches. A matching port must carry a soap:address.
	 */
	public BCWSDLTransport getTransportURL(String version)
	{
		Iterator serviceItr = wswsdl.getServices();
		while(serviceItr.hasNext())
		{
			WsService service = (WsService)serviceItr.next();

			Iterator portItr = service.getPorts();
			while(portItr.hasNext())
			{
				WsPort wsPort = (WsPort)portItr.next();
				//Pick the port whose binding name matches the version
				if(wsPort.getBindingName().getLocalName().equals(version))
				{
					WsSoapAddress soapAddress = WsSoapAddress.getFrom(wsPort);
					String httpAddress = soapAddress.getLocation();
					// The transport name joins the service and port local names, so service
					// "OrderService" with port "OrderPort" gives "OrderService_OrderPort".
					BCWSDLTransport transport = new BCWSDLTransport(service.getLocalName()+"_"+wsPort.getLocalName(),httpAddress);
					return transport;
				}
			}
		}
		return null;
	}



	/*******************************************************************************
	 * XSDWriter.DeclareImportsTns callbacks                                       *
	 * XSDWriter.write() calls these methods while writing the nested schemas of   *
	 * the WSDL, to find out whether an import is declared and where the imported  *
	 * schema is located. Schemas contained in the WSDL are pointed to their       *
	 * uploaded files; other namespaces keep their own URL.                        *
	 *******************************************************************************/



	public boolean declareImport(String ns) {

		// Every namespace is declared as an import.
		return true;
	}


	/**
	 * Supplies the schemaLocation for an imported namespace. A namespace with no embedded schema
	 * is treated as a URL that must open and return content, else a B2BRuntimeException is thrown,
	 * and the namespace itself is returned. An embedded namespace gets the tibcobc oid URL of its
	 * uploaded file.
	 */
	public String getLocation(String ns) {

		//Now check whether the namespace is in the file that is being uploaded, if not, just
		//leave behind the address
		if (mNamespaceToSchemaFragments.get(ns) == null)
        {
			//Check that the schema can be read from its URL
			try
			{
				// The content is read only to prove that the URL works and is then discarded.
				URL url = new URL(ns);
				BufferedInputStream in =
				      new BufferedInputStream(
				         url.openStream());
				byte[] bytes;
				try
				{
					bytes = ByteBuffer.getBytesFromStream(in);
				}
				finally
				{
					in.close();
				}
				if(bytes == null)
				{
					throw new B2BRuntimeException("Expecting URL content not being null for: " + ns);
				}
				return ns;
			}
			catch(MalformedURLException e)
			{
				throw new B2BRuntimeException("Invalid URL for nested schema within the wsdl: " + ns,e);
			}
			catch(IOException e)
			{
				throw new B2BRuntimeException("Error retrieving schema for: " + ns,e);
			}
        }
        else
        {

        	//Point to the uploaded file stored for the namespace
        	String path = getPathForStorage(ns);
            return path;

        }

	}

	/**
	 * When no location exists yet, this behaves like getLocation(ns). When a location exists,
	 * embedded namespaces are redirected to their uploaded file and other namespaces keep the
	 * existing location without any read check.
	 */
	public String getLocation(String ns, String existingLocation) {

        if(existingLocation != null)
        {
        	if (mNamespaceToSchemaFragments.get(ns) == null)
        	{
        		return existingLocation;
        	}
        	return getPathForStorage(ns);
        }
        else
        {
        	//Now check whether the namespace is in the file that is being uploaded, if not, just
        	//leave behind the address
        	if (mNamespaceToSchemaFragments.get(ns) == null)
            {
        		//Check that the schema can be read from its URL
    			try
    			{
    				URL url = new URL(ns);
    				BufferedInputStream in =
    				      new BufferedInputStream(
    				         url.openStream());
    				byte[] bytes;
    				try
    				{
    					bytes = ByteBuffer.getBytesFromStream(in);
    				}
    				finally
    				{
    					in.close();
    				}
    				if(bytes == null)
    				{
    					throw new B2BRuntimeException("Expecting URL content not being null for: " + ns);
    				}
    				return ns;
    			}
    			catch(MalformedURLException e)
    			{
    				throw new B2BRuntimeException("Invalid URL for nested schema within the wsdl: " + ns,e);
    			}
    			catch(IOException e)
    			{
    				throw new B2BRuntimeException("Error retrieving schema for: " + ns,e);
    			}
            }
            else
            {

            	//Point to the uploaded file stored for the namespace
            	String path = getPathForStorage(ns);
                return path;

            }

        }


	}

    private String getPathForStorage(String ns)
    {
    	IUploadedFile uploadedFile = (IUploadedFile) mNamespaceToUploadedFiles.get(ns);
    	String path = null;
        if (uploadedFile == null)
        {
          uploadedFile = mRepoHandle.getCommonStore().getUploadedFileCatalog().addUploadedFile();
          mNamespaceToUploadedFiles.put(ns, uploadedFile);
        }
        path = "tibcobc://" + uploadedFile.getOidAsString();
    	return path;
    }

}
