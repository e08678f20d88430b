/*
 * Reads settings from the runtime configuration: a property of the ebXML plugin, or a property of
 * the ebMS3 protocol enabled on a named host profile. The host lookup underlies the folder checks
 * and the key getters. Each of them turns a missing value into an Exception with a message, so
 * callers get either a usable value or a failure. Separate helpers collect jar and zip files under
 * a path, and find a file in a folder whether or not its name matches in case.
 */
package com.tibco.ax.fw.saml.sbr;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolProperties;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class SBRSAMLUtil
{
	private static BCTrace mTrace= TracerFactory.getTracer();
	
    /**
     * Returns null when the ebXML plugin is missing or has no protocol properties. Otherwise it
     * returns whatever the properties hold for the name, which may also be null.
     */
    public static Object getEBProtocolProperty(String propertyName)
    {
        IPluginInfo protocolInfo = RuntimeBootstrap.sGetInstance().getConfigHandle().getAnonymousReader().getPlugin("ebXML");
        IProtocolProperties protocolProps = null;
        if (protocolInfo != null)
        {
            protocolProps = protocolInfo.getProtocolProperties();
        }
        if (protocolProps != null)
        {
            Object value = protocolProps.getPropertyValue(propertyName);
            return value;
        }
        return null;
    }
    
    /**
     * Returns null at the first missing level: no profile with that name, no enabled ebMS3
     * protocol, or no such property. Otherwise it returns the stored value unconverted.
     */
    public static Object getHOSTEB3Property(String hostName, String propertyName)
    {   	
        IParticipant host = RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getProfileByName(hostName);
        if( host == null )
        {
        	return null;
        }
        IEnabledProtocol ebms3Protocol = host.getEnabledProtocolByName("ebMS3");
        if( ebms3Protocol == null )
        {
        	return null;
        }
        IPropertyValue value = ebms3Protocol.getPropertyByName(propertyName);
        if ( value ==  null)
        {  
        	return null;
        }
        return value.getValue();
    }
    
	/**
	 * Walks depth-first and adds every non-directory path whose absolute form ends in .jar or
	 * .zip. The suffix check is case-sensitive, so A.JAR is skipped.
	 */
	private static void loopFiles(File file, List<File> files) {
		if(file.isDirectory()) {
			File[] tmps = file.listFiles();
			for(File tmp : tmps) {
				loopFiles(tmp, files);
			}
		} else if(file.getAbsolutePath().endsWith(".jar") || file.getAbsolutePath().endsWith(".zip")) {
			files.add(file);
		}
    }
	
	/**
	 * When the path is itself a .jar or .zip file rather than a directory, the list holds just
	 * that file.
	 */
	public static List<File> loadJarsFromURI(String path) {
    	List<File> files = new ArrayList<File>();
        File lib = new File(path);
        loopFiles(lib, files);
        return files;
    }
	
	/**
	 * Returns the absolute path of the folder named by SAML.atoSBRConfigFilesLocation, after
	 * checking that the folder exists as a directory and holds the key store and preferences
	 * files.
	 */
	public static String checkExistKeystoreFiles(String hostName) throws Exception {
		//check & show ausKey related properties
	    Object auskeyFilePathObj = getHOSTEB3Property(hostName,"SAML.atoSBRConfigFilesLocation");
	    if(auskeyFilePathObj == null) {
	   	    throw new Exception("Couldn't find the AUSkey Config Files Location!");
	    }
	    File folder = new File(auskeyFilePathObj.toString());
	    if(!folder.isDirectory()) {
	   	    throw new Exception("The AUSkey Config Files Location : " + folder + " should be a folder!");
	    }

		// Keeps only names equal to preferences.xml or KeyStore.xml, ignoring case.
		String[] propertiesFiles = folder.list(
		   new FilenameFilter() {
		               public boolean accept(File dir, String name) {
		            	   if(!(name.equalsIgnoreCase("preferences.xml")
		            			       || name.equalsIgnoreCase("KeyStore.xml"))) {
		            		   return false;
		            	   }
		            	   return true;
		               }
		       }
		);
		// The check passes only when exactly two names match. With one of the files missing, only
		// one name matches and the method throws.
		if(propertiesFiles.length != 2) {
			throw new Exception("Couldn't find the required files in the AUSkey Config Files Location: " + folder + " : KeyStore.xml and preferences.xml");
		}
		String info = new String();
		for(String i : propertiesFiles) {
		    info += " " + i;
		}
		mTrace.info("Load the AUSkey Config Files: "+ info);
		return folder.getAbsolutePath();
	}

    /**
     * Works like checkExistKeystoreFiles, but uses SAML.atoSBRTokenManagerFilesLocation and three
     * required files. It also logs the configured location at debug level before checking it.
     */
    public static String checkExistSTSPropertiesFiles(String hostName) throws Exception {
		Object propertiesFilePathObj = getHOSTEB3Property(hostName,"SAML.atoSBRTokenManagerFilesLocation");
		if(propertiesFilePathObj == null) {
		    throw new Exception("Couldn't find the Security Token Manager Config Files Location!");
		}
		mTrace.debug("The Security Token Manager Config Files Location: " + propertiesFilePathObj.toString());
		   
		File folder = new File(propertiesFilePathObj.toString());
		   
		if(!folder.isDirectory()) {
		   	throw new Exception("The Security Token Manager Config Files Location: " + folder + " should be a folder!");
		}
		String[] propertiesFiles = folder.list(
	        	  new FilenameFilter() {
	              public boolean accept(File dir, String name) {
	            	  if(!(name.equalsIgnoreCase("sts.properties")
	            		   || name.equalsIgnoreCase("securitytokenmanager.properties") 
	            		   || name.equalsIgnoreCase("sts.p7b"))) { 
	            		   return false;
	            	  }
	            	  return true;
	              }
	        }//File filter end
	    );//list end
		
		// For example, a folder holding sts.properties and securitytokenmanager.properties but no
		// sts.p7b gives 2 matches and throws.
		if(propertiesFiles.length != 3) {
			throw new Exception("Couldn't find the required files in the Security Token Manager Config Files Location: " + folder + " : sts.properties,securitytokenmanager.properties and the sts.p7b");
		}
		String info = new String();
		
		for(String i : propertiesFiles) {
			info += " " + i;
		}//display loaded properties file infos
		mTrace.info("Load the Security Token Manager Config Files: "+ info);
		return folder.getAbsolutePath();
    }
    
    /**
     * Returns the configured value's toString, so a non-string value is returned in its text form.
     */
    public static String getAusKeyPassword(String hostName) throws Exception {
    	Object passwordObj = getHOSTEB3Property(hostName, "SAML.atoSBRAuxKeystorePassword");
    	if (passwordObj == null) {
    		throw new Exception("Auskey Keystore Password can't be null");
    	}
    	return passwordObj.toString();
    }
    
	public static String getAusKeyCredentialAlias(String hostName) throws Exception {
		Object credentialAliasObj =  getHOSTEB3Property(hostName, "SAML.atoSBRAuxkeyCredentialAlias");
		if (credentialAliasObj == null) {
			throw new Exception("Auskey Credential Alias can't be null");
		}
		return credentialAliasObj.toString();
	}
	
	/**
	 * Looks up a file in a folder, ignoring the case of its name.
	 * @param folderPath folder to search
	 * @param ignoreCaseSensitiveFileName file name, matched ignoring case
	 * @return the path of the first matching file
	 * @throws FileNotFoundException if no file matches
	 */
	public static String getFilePath(final String folderPath, final String ignoreCaseSensitiveFileName) throws FileNotFoundException {
		File folder = new File(folderPath);
		String[] filenames = folder.list(new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	if(ignoreCaseSensitiveFileName.equalsIgnoreCase(name))	{
	        		return true;
	        	}
	        	return false;
	        }
	    });
		
		// File.list returns null when the path is not a directory or cannot be read, so that case
		// also ends in FileNotFoundException.
		if(filenames == null || filenames.length == 0) {
			throw new FileNotFoundException("File not found: " + folderPath + "/" + ignoreCaseSensitiveFileName);
		}
		// Joins with / and uses the name as stored on disk. For example, folder conf and the
		// request keystore.xml, with the file KeyStore.xml present, give conf/KeyStore.xml.
		return (folderPath + "/" + filenames[0]);
	}
    
}
