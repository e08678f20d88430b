/*
 * Reads a repository's configuration store and prints what it holds about one installation:
 * trading partners, protocols, operations and parameter schemas. main first parses options into
 * the static save flag, then reads the system properties bc.installationName and bc.repo.url. It
 * then builds a BCClient, whose constructor connects and records the store's installation name,
 * and asks getInstallationInfo for the named installation. The nested print loops draw every value
 * from that installation info, and with -save they pass each parameter's schema closure to
 * saveSchema, which writes it to a jar file in the working directory.
 */
package com.tibco.plugin.ax.client;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.plugin.ax.bc.B2BTracer;
import com.tibco.plugin.ax.client.impl.BCInstallationInfoImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/** Command line client that prints the BC installation information
 *  stored in a repository.
 */

public class BCClient
{
     /** Constructor.
      * @param repoURL: repository URL
      * @exception BCConnectionException: Cannot connect to repository instance specified by repoURL.
      */
     public BCClient(String repoURL)
			throws BCConnectionException,
			       NonBCRepositoryException
     {
    	// Must be set before the getInstallationInfo call below, which opens the file this URL
    	// names.
    	mRepoURL = repoURL;
    	// outside the designer, the palette's tracer takes its logger's level
    	B2BTracer.setTracer(null);

        new RepoFactory(null);
	    try {
	    	// Any failure to connect is rethrown as BCConnectionException carrying the URL and the
	    	// cause's message.
	    	mRepoClient = RepoFactory.newClient(repoURL);
	    } catch (Exception e) {
	        throw new BCConnectionException("Cannot connect to repository instance specified by " + repoURL + ": " + e.getMessage());
  	    }
	    if (mRepoClient == null) {      // in case a failed connection yields no client instead of an exception
	        throw new BCConnectionException("Cannot connect to repository instance specified by " + repoURL);
	    }
	    // the installation of the repository's configuration store
	    try {
	        // Passing null skips the name check, which matters here because mInstallationNames is
	        // still null. Any failure, such as a missing file, unreadable properties or a failed
	        // initialize, becomes NonBCRepositoryException.
	        BCInstallationInfo info = getInstallationInfo(null);
	        // Holds exactly one name, that of the installation the store describes.
	        mInstallationNames = new ArrayList();
	        mInstallationNames.add(info.getInstallationName());
	        // Only the name is kept, so the info is closed at once.
	        info.close();
	    } catch (Exception e) {
	        throw new NonBCRepositoryException(repoURL + ": " + e.getMessage());
	    }
     }

    /** Gets the BCInstallationInfo for the specified installation.
     * @param installationName: installation name
     * @return BCInstallationInfo The BCInstallationInfo instance
     */
    public BCInstallationInfo getInstallationInfo(String installationName) throws Exception
    {
        // the repository names its configuration store as the bc.properties file does
        Properties p = new Properties();
        // A leading "file:" is cut off by dropping five characters, so "file:/data/bc.properties"
        // opens "/data/bc.properties". Any other value is used as a file path as it stands.
        InputStream in = new FileInputStream(mRepoURL.startsWith("file:") ? mRepoURL.substring(5) : mRepoURL);
        // The stream is closed in finally even when load fails.
        try {
            p.load(in);
        } finally {
            in.close();
        }
        BCInstallationInfoImpl info = new BCInstallationInfoImpl();
        // The url and driver are null when their keys are absent, while user and password default
        // to the empty string. Each call builds a new info, which the caller must close.
        info.initialize(p.getProperty("bc.repo.db.url"), p.getProperty("bc.repo.db.driver"),
                p.getProperty("bc.repo.db.user", ""), p.getProperty("bc.repo.db.password", ""), false);
        // null asks for the repository's own installation
        if (installationName != null && !installationName.equals(info.getInstallationName())) {
            // Closed before the throw so the instance built above is not left open.
            info.close();
            throw new Exception("Installation '" + installationName + "' is not in repository " + mRepoURL
                    + ", which holds " + mInstallationNames);
        }
        return info;
	}

    /** Gets the list of installation names.
     * @return java.util.List List of installation names as String
     */
    public List getBCInstallations()
    {
        // Returns the client's own list, so a caller who changes it changes this client.
        return mInstallationNames;
	}

	/**
	 * Prints the usage line and exits with status 1, so it never returns.
	 */
	private static void usage()
	{
		System.err.println("Usage: java BCClient [-save] [protocol...]");
		System.exit(1);
	}

	/**
	 * Only arguments starting with "-" are examined. "-save" in any case sets the save flag, and
	 * any other such option exits through usage. Plain arguments are left for main's protocol
	 * filter.
	 */
	private static void parseOptions(String[] args)
	{
        for (int i=0; i < args.length; ++i) {
            if (args[i].startsWith("-")) {
                if (args[i].equalsIgnoreCase("-save")) {
                    m_bSaveSchema = true;
                } else {
                    usage();
                }
            }
        }
	}

	/**
	 * Replaces every occurrence of delim from left to right. Each search resumes after the
	 * inserted text, so the replacement is never rescanned: strstr("a b c", " ", "") gives "abc".
	 */
	public static String strstr(String sourceStr, String delim, String replaceStr)
	{
		int len = delim.length();
		int tail = 0;
		StringBuffer b = new StringBuffer(1000);

		for(;;) {
            tail = sourceStr.indexOf(delim);
		    if (tail < 0) {
		        b.append(sourceStr);
		        return b.toString();
		    }
		    else {
		        b.append(sourceStr.substring(0, tail));
		        b.append(replaceStr);
		        sourceStr = sourceStr.substring(tail + len);
		    }
		}

	}
	
	/**
	 * Does nothing for null bytes. The file name is the part of opID after its last '/', with
	 * spaces removed and suffix added: "x/My Op" with "in" gives "MyOp_in.jar". With no '/',
	 * lastIndexOf gives -1, so the whole ID is used.
	 */
	private static void saveSchema(String opID, String suffix, byte[] bytes)
	{
		if (bytes == null)
			return;

		String fname = opID.substring(opID.lastIndexOf('/')+1, opID.length());
		fname = strstr(fname, " ", "");
		fname = fname + "_" + suffix + ".jar";
		try {
			// Writes to the working directory and replaces any existing file of that name.
			FileOutputStream opAttachment = new FileOutputStream(fname);
			try {
				opAttachment.write(bytes);
				opAttachment.flush();
			} finally {
				opAttachment.close();
			}
			System.err.println("        Saved schema file: " + fname);
		}
		catch (IOException e) {
			System.err.println("      * Failed to save schema file: " + fname
					+ ". " + e.getMessage());
		}
	}
	
    public static void main(String[] args) throws Exception
    {
        // Options are parsed first, so a bad option exits before any connection is made.
        parseOptions(args);

    	String installationName = System.getProperty("bc.installationName");
    	if (installationName == null ||
    		installationName.length() == 0 ||
    		installationName.indexOf('.') >= 0) {
    		// A missing property shows as 'null' in this message.
    		throw new Exception("Installation name '" + installationName + "' cannot be empty, or contain '.'");
    	}
    	
        String repoURL = System.getProperty("bc.repo.url");
        if (repoURL == null) {
            throw new Exception("Cannot connect to repository, property 'bc.repo.url' was not set.");
        }
        
        // Connection and non-BC repository failures propagate out of main.
        BCClient bcc = new BCClient(repoURL);
  
        List list = bcc.getBCInstallations();
        System.out.println("List of installations: " + list.toString());
 
        // Throws when the name differs from the repository's single installation.
        BCInstallationInfo installInfo = bcc.getInstallationInfo(installationName);

        // Fetched here but used only after the trading partner listing.
        List protocols = installInfo.getExtensionSupportedProtocolNames();
        List tpNames = installInfo.getTPNames();
        for (Iterator tpIter = tpNames.iterator(); tpIter.hasNext();) {
            String tpName = (String) tpIter.next();
            System.out.println("    TP Name = " + tpName);
            
            List tpProtocols = installInfo.getTPProtocols(tpName);
            for (Iterator tpProtocolIter = tpProtocols.iterator(); tpProtocolIter.hasNext();) {
                String protocolName = (String) tpProtocolIter.next();
                System.out.println("        ProtocolBinding Name = " + protocolName);
                
                List opIDList = installInfo.getTPOperationIDs(tpName, protocolName);
                for (Iterator opIDIter = opIDList.iterator(); opIDIter.hasNext();) {
                    String opID = (String)opIDIter.next();
                    System.out.println("            Operation served: " + opID);
                }
            }
        }
        
        System.out.println("List of suppported protocols: " + protocols);
        for (Iterator iterator = protocols.iterator(); iterator.hasNext();) {
			String protocolName = (String) iterator.next();
			// The lookup runs before the filter, so skipped protocols are still fetched.
			BCProtocolInfo protocol = installInfo.getProtocol(protocolName);

			// skip protocols not named on the command line, if any are named
			boolean bSkip = false;
			// Traced with args "-save A B": for protocol "B", "A" sets bSkip, then "B" clears it
			// and breaks, so B is printed. For protocol "C" no argument matches, so C is skipped.
			// With no plain arguments bSkip stays false and every protocol is printed.
			for (int i=0; i < args.length; ++i) {
                if (!args[i].startsWith("-")) {
                    if (args[i].equals(protocolName)) {
                        bSkip = false;
                        break;
                    }
                    bSkip = true;
                }
            }
			if (bSkip) { 
			    continue;
			}
				
			System.out.println("Protocol name = " + protocol.getProtocolName());

			byte[] aeschema = protocol.getAeSchemaXSDAsBytes();
			// A null schema prints "null" instead of a size.
			System.out.println("    Private Process AE Schema: " + (aeschema==null?"null":("byte[] of size " + aeschema.length)));
            System.out.println("    InitiatorRequest message info: " + protocol.getInitiatorRequestMessageInfo());
            System.out.println("    InitiatorResponse message info: " + protocol.getInitiatorResponseMessageInfo());
            System.out.println("    ResponderRequest message info: " + protocol.getResponderRequestMessageInfo());
            System.out.println("    ResponderResponse message info: " + protocol.getResponderResponseMessageInfo());
            
            BCMessageInfo[] additionalInfos = protocol.getAdditionalMessageInfos();
            // A null or empty array prints nothing.
            if (additionalInfos != null && additionalInfos.length > 0) {
                for(int i=0; i < additionalInfos.length; ++i) {
                    System.out.println("    " + additionalInfos[i].getName() + " message info: " + additionalInfos[i]);
                }
            }

            System.out.println("    OperationIDs Host Serve: " + protocol.getOperationIDsHostServe());
            System.out.println("    OperationIDs Host Can Invoke: " + protocol.getOperationIDsHostCanInvoke());

			List opIDs = protocol.getOperationIDs();
			for (Iterator opIter = opIDs.iterator(); opIter.hasNext();) {
				String opID = (String) opIter.next();
                System.out.println("    Operation ID = " + opID);
 
                BCOperationInfo op = protocol.getOperationInfo(opID);

                System.out.println("        Trading partners that serve this op: " + op.getServingTPNames());
                System.out.println("        IsNotify: " + op.isNotify());
                System.out.println("        ResponseTimeout (msec): " + op.getResponseTimeout());
                BCParamInfo[] in = op.getInputParamInfos();
                // A null or empty array falls through to "No Input parameters".
                if (in != null && in.length > 0) {
                    for(int i=0; i<in.length;++i) {
                        System.out.println("        Input[" + i + "]:");
                        System.out.println("            RootElement: " + in[i].getRootElement());
                        System.out.println("            ValidationType: " + in[i].getValidationType());
                        System.out.println("            SchemaURI: " + in[i].getSchemaURI());
                        byte[] inputSchemaClosure = in[i].getSchemaClosure();
                        System.out.println("            SchemaClosure: " + (inputSchemaClosure==null?"null":("byte[] of size " + inputSchemaClosure.length)));
                        System.out.println("            SchemaClosure is compressed: " + in[i].isCompressed());

                        if (m_bSaveSchema) {
                            // Written only with -save, to a file named from opID and "in".
                            saveSchema(opID, "in", inputSchemaClosure);
                        }
                    }
                }
                else {
                    System.out.println("        No Input parameters");
                }
 
                BCParamInfo[] out = op.getOutputParamInfos();
                if (out != null && out.length > 0) {
                    for(int i=0; i<out.length;++i) {
                        System.out.println("        Output[" + i + "]:");
                        System.out.println("            RootElement: " + out[i].getRootElement());
                        System.out.println("            ValidationType: " + out[i].getValidationType());
                        System.out.println("            SchemaURI: " + out[i].getSchemaURI());
                        byte[] outputSchemaClosure = out[i].getSchemaClosure();
                        System.out.println("            SchemaClosure: " + (outputSchemaClosure==null?"null":("byte[] of size " + outputSchemaClosure.length)));
                        System.out.println("            SchemaClosure is compressed: " + out[i].isCompressed());

                        if (m_bSaveSchema) {
                            // Written only with -save, to a file named from opID and "out".
                            saveSchema(opID, "out", outputSchemaClosure);
                        }
                    }
                }
                else {
                    System.out.println("        No Output parameters");
                }
                    
 			}
		}

        System.out.println("Done.");

        // Ends the JVM with status 0 once the listing is complete.
        System.exit(0);         
	}

    /**
     * Also used as the properties file path by getInstallationInfo.
     */
    private String mRepoURL;
    private RepoClient mRepoClient;
    /**
     * Filled in by the constructor with one name.
     */
    private List mInstallationNames;

    /**
     * Static, set only by parseOptions and read by main's print loops.
     */
    private static boolean m_bSaveSchema = false;
}
