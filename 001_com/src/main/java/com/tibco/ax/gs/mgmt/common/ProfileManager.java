/*
 * Keeps per-gateway "profiles", string property sets grouped by a type name, in one uploaded file
 * in the repository's common store, named after the gateway's host and JMX port. The file content
 * is a java.util.Properties text where each profile entry is stored as "type.key" and a
 * comma-separated index of saved types is stored under KEY_SAVED_TYPES. Reads load the whole file
 * and filter by type prefix. saveProfile and deleteProfile rebuild the complete content, replace
 * the uploaded file and call repo.apply().
 */
package com.tibco.ax.gs.mgmt.common;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.B2BException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ProfileManager {
	
	/**
	 * File name pattern: host "h" and port "9000" give "ActiveServiceMonitoring-h/9000".
	 */
	public static final String UPFILE_PREFIX = "ActiveServiceMonitoring-";
	/**
	 * Index of saved type names, kept among the profile keys; it has no "type." prefix, so it is
	 * never mistaken for a profile entry.
	 */
	public static final String KEY_SAVED_TYPES = "__SavedTypes";
	
	String host;
	String jmxPort;
    IRepository repo;
    /**
     * May stay null when the four-argument constructor is called with create false and no file
     * exists yet.
     */
    IUploadedFile upFile;

    public ProfileManager( IRepository repo, String host, String jmxPort )
	{
    	this( repo, host, jmxPort, true );
	}
    
    /**
     * Looks up the existing file first and adds a new, empty one only when none is found and
     * create is true.
     */
    public ProfileManager( IRepository repo, String host, String jmxPort, boolean create )
	{
		this.host = host;
		this.jmxPort = jmxPort;
		this.repo = repo;
		String upFileName = UPFILE_PREFIX + host + "/" + jmxPort;
        upFile = repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByName( upFileName );
		if ( upFile == null && create )
		{
            upFile = repo.getCommonStore().getUploadedFileCatalog().addUploadedFile( upFileName );
		}
	}
    
    /**
     * Returns an empty array when there is no file or no index key.
     */
    public String[] getSavedTypes() throws B2BException
    {
    	if ( upFile == null ) return new String[] {};
    	
    	Properties props = new Properties();
    	if ( upFile.getContent() != null )
    	{
			try
			{
		    	props.load( upFile.getContentAsStream() );
			}
			catch ( IOException e )
			{
				throw new B2BException( "Error loading transport profiles for gateway server.", e );
			}
    	}
    	String savedTypes = props.getProperty( KEY_SAVED_TYPES );
    	if ( savedTypes == null ) return new String[] {};
    	// StringUtils.split treats adjacent commas as one separator and drops empty tokens, so
    	// ",A,,B," yields {"A","B"}.
    	return StringUtils.split( savedTypes, "," );
    }
    
    /**
	 * Save the given profile under the given type to file
	 * @param profile
	 * @param type
	 * @throws B2BException
	 */
	public void saveProfile( Profile profile, String type ) throws B2BException
	{
		Properties props = new Properties();
    	// Requires upFile to be non-null (file found or created by the constructor); an empty file
    	// just starts from empty properties.
    	if ( upFile.getContent() != null )
    	{
			try
			{
		    	props.load( upFile.getContentAsStream() );
			}
			catch ( IOException e )
			{
				throw new B2BException( "Error saving transport profile for gateway server.", e );
			}
    	}
    	String savedTypes = props.getProperty( KEY_SAVED_TYPES, "" );
    	if ( StringUtils.isEmpty( savedTypes ) ) savedTypes = "";
    	// The type is added only if absent. E.g. "" becomes ",A,", and saving "B" next gives
    	// ",A,,B,".
    	if ( !ArrayUtils.contains( StringUtils.split( savedTypes, "," ), type ) )
    	{
        	savedTypes += "," + type + ",";
    	}
    	props.setProperty( KEY_SAVED_TYPES, savedTypes );
		Set keySet = profile.getProperties().keySet();
		for ( Iterator itr = keySet.iterator(); itr.hasNext(); )
		{
			String key = (String)itr.next();
			// Entries are merged into the loaded properties, so keys the new profile lacks keep
			// their old values under this type.
			props.setProperty( type + "." + key, profile.getProperty( key ) );
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try 
		{
			props.store( bos, null );
		}
		catch ( IOException e )
		{
			throw new B2BException( "Error saving transport profile for gateway server.", e );
		}
        String upFileName = UPFILE_PREFIX + host + "/" + jmxPort;
        // The file is replaced rather than edited: remove by name, add a fresh entry, set the
        // serialized bytes, then apply() to persist the change.
        repo.getCommonStore().getUploadedFileCatalog().removeUploadedFileByName( upFileName );
        upFile = repo.getCommonStore().getUploadedFileCatalog().addUploadedFile( upFileName );
        upFile.setContent( bos.toByteArray() );
        repo.apply();
	}
	
	/**
	 * delete the config file
	 */
	public void deleteInstance()
	{
		// Removes the whole file, all types included; upFile still refers to the removed entry
		// afterwards.
		String upFileName = UPFILE_PREFIX + host + "/" + jmxPort;
        repo.getCommonStore().getUploadedFileCatalog().removeUploadedFileByName( upFileName );
        repo.apply();
	}
	
	 /**
	 * delete the saved profile
	 * @param type
	 * @throws B2BException 
	 */
	public void deleteProfile( String type ) throws B2BException
	{
		Properties props = new Properties();
		try
		{
			props.load( upFile.getContentAsStream() );
		}
		catch ( IOException e )
		{
			throw new B2BException( "Error deleting transport profile for gateway server.", e );
		}
		
		String savedTypes = props.getProperty( KEY_SAVED_TYPES );
		// StringUtils.contains is a substring test and returns false for a null index, so a
		// missing index or unmatched type returns without rewriting the file.
		if ( !StringUtils.contains( savedTypes, type ) ) return;

		String newSavedTypes = "";
		String[] arr = StringUtils.split( savedTypes, "," );
		for ( String s : arr )
		{
			// Rebuilds the index without the type, e.g. ",A,,B," minus "B" gives "A,".
			if ( !StringUtils.equals( s, type ) ) newSavedTypes += s + ",";
		}
		props.setProperty( KEY_SAVED_TYPES, newSavedTypes );

		Properties newProps = new Properties();
		
		// Copies every key except those under "type." into a new Properties, so the updated index
		// and all other types survive.
		for ( Iterator itr=props.keySet().iterator(); itr.hasNext(); )
		{
			String key = (String)itr.next();
			if ( !key.startsWith(type + ".") )
			{
				newProps.put( key, props.get( key ) );
			}
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			newProps.store( bos, null );
		}
		catch ( IOException e )
		{
			throw new B2BException( "Error deleting transport profile for gateway server.", e );
		}

        String upFileName = UPFILE_PREFIX + host + "/" + jmxPort;
        repo.getCommonStore().getUploadedFileCatalog().removeUploadedFileByName( upFileName );
        upFile = repo.getCommonStore().getUploadedFileCatalog().addUploadedFile( upFileName );
        upFile.setContent( bos.toByteArray() );
        repo.apply();
	}
	
	/**
	 * Load the profile of the given type from file
	 * @param type
	 * @return the loaded profile, empty if nothing is saved
	 * @throws B2BException
	 */
	public Profile loadProfile( String type ) throws B2BException
	{
		Profile profile = new Profile();
		Properties props = new Properties();
		// With no file or no content, an empty Profile is returned rather than an error.
		if ( upFile != null && upFile.getContent() != null )
    	{
			try
			{
		    	props.load( upFile.getContentAsStream() );
			}
			catch ( IOException e )
			{
				throw new B2BException( "Error loading transport profile for gateway server.", e );
			}
		}
		else
		{
			return profile;
		}

		Iterator itr = props.keySet().iterator();
		while ( itr.hasNext() )
		{
			String key = (String)itr.next();
			if ( key.startsWith( type + "." ) )
			{
				// The cut is after the type prefix and its dot, so "A.x.y" becomes property "x.y".
				int indx = type.length() + 1;
				String propName = key.substring( indx );
				profile.setProperty( propName, props.getProperty( key ) );
			}
		}
	
		return profile;
	}
	
}
