/*
 * Holds the process-wide default type factory in a static field, and dft() returns null until one
 * of the realize methods has run. realize(Properties) builds the factory from the model text read
 * by a DbModelReader. On an SQLException it falls back to a factory parsed once from a bundled
 * schema resource, which is cached and reused. main is a manual driver.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

public class MModel
{
    private static MTypeFactory s_dft;

    static private MTypeFactory internal_dft = null;
    
    public static MTypeFactory dft()
    {
        return s_dft;
    }
    
    public static MTypeFactory internalDft()
    {
    	return internal_dft;
    }

    public synchronized static void realize(Properties props) throws MException
    {
    	DbModelReader modelReader = new DbModelReader(props);
		try
		{
			// The model text becomes bytes in the platform default charset before it is parsed.
			s_dft = new MTypeFactory(new ByteArrayInputStream(modelReader.readModel().getBytes()));
		}
		catch (SQLException e)
		{
			// Only an SQLException falls back to the bundled model; any other exception propagates
			// and leaves s_dft unchanged.
			s_dft = realizeFromInternalModel();
		}
    }
    
    public synchronized static MTypeFactory realizeFromInternalModel() throws MException
    {
    	if( null != internal_dft )
    	{
    		return internal_dft;
    	}
    	
        InputStream inp = null;
        
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/tibcobc_cs-schema.xml", MModel.class.getClassLoader());
            
            internal_dft = new MTypeFactory(inp);
            
            return internal_dft;
        }
        finally
        {
            // The stream is closed even when parsing fails. internal_dft then stays null, so the
            // next call tries again.
            MiscUtil.safeClose(inp);
        }
    }
    

    public synchronized static void realize() throws MException
    {
        s_dft = new MTypeFactory();
    }

    public static void main(String args[])
    {
        try
        {
            Properties props = new Properties();
            props.put("bc.model.rc", "file:///c:/temp/model.xml");

            MModel.realize(props);
            MModel.dft().getTypeByName("DmzInfo");

            SODataSource.registerImplementation("com.tibco.ax.fw.store.NULDataSource", new Properties());
            SODataSource ds = SODataSource.dft();
            ds.getConnection("some_key");
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }        
    }
}
