/*
 * Loads a simple INI-style text file into memory as a map from section name to a map of key/value
 * strings, then answers lookups and edits against that map. The constructor parses the whole file
 * once. Every later read or write goes through getSection, which returns null for an unknown
 * section: reads then yield null, and writes are dropped rather than creating the section. Nothing
 * is written back to the file.
 */
package com.tibco.ax.fw.util;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

public class IniFile 
{
	/**
	 * Maps each section name to a HashMap of key to value. parse fills it with trimmed Strings,
	 * but storeValue can put any Object.
	 */
	protected HashMap m_sections = new HashMap();
	
	public IniFile(String iniFilePath) throws Exception
	{
		try
		{
			parse(iniFilePath);
		}
		catch(Exception Ex)
		{
			throw Ex;
		}
	}
	
	public String[] getListOfSections()
	{
	   return (String[]) m_sections.keySet().toArray(new String[0]);
	}
	
	public Map readSectionAsMap(String section) throws Exception
	{
		return (Map)getSection(section);
	}
	
	public String readValueAsString(String section, String key) throws Exception
	{
		String retVal = null;
		HashMap m = getSection(section);
		// Yields null for a missing section or a missing key. A non-String value stored through
		// storeValue is returned through toString.
		Object o = m != null ? m.get(key) : null;
		retVal = (o != null) ? o.toString() : null;
		return retVal;
	}
	
	public int readValueAsInt(String section, String key) throws Exception
	{
		// A missing key reaches parseInt as null, which throws NumberFormatException. Values are
		// trimmed at parse time, so "port = 42" gives 42.
		return Integer.parseInt(readValueAsString(section, key));
	}

    public void removeValue( String section, String key ) throws Exception
    {
        HashMap m = getSection(section);
        if ( m != null )
            m.remove( key );
    }
	
	public void storeValue(String section, String key, Object value) throws Exception
	{
		HashMap m = getSection(section);
		if (m != null)
		{
			m.put(key, value);
		}	
	}

    public void copyValue( String dstSection, String srcSection ) throws Exception
    {
        HashMap dstM = getSection( dstSection );
        HashMap srcM = getSection( srcSection );
        if ( dstM != null && srcM != null )
        {
            String key;
            for( Iterator keys = srcM.keySet().iterator(); keys.hasNext(); )
            {
                key = (String)keys.next();
                // Each source key is wrapped in double underscores, so "host" lands as "__host__".
                // A destination key with that name is overwritten.
                dstM.put( "__" + key + "__", srcM.get( key ) );
            }
        }
    }

	protected void parse(String iniFilePath) throws Exception
	{
		// The reader is closed in the finally block even when a bad line makes parse throw.
		LineNumberReader rdr = new LineNumberReader(new FileReader(iniFilePath));
		String line;
		HashMap hdr = null;
		
		try
		{
		while (null != ( line = rdr.readLine()) )
		{
			line = line.trim();
			if (!hasLength(line))
				continue;
			// The length must exceed 2, so "[]" is not taken as a section header. It falls through
			// to the key/value branch and fails there as a bad line.
			if (line.length() > 2 && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']')
			{
				String s = line.substring(1, line.length() - 1).trim();
				// A header with only blanks inside, such as "[  ]", is rejected.
				if (!hasLength(s))
					throw new Exception("bad section: " + line);
				else
					m_sections.put(s, hdr = new HashMap());
			}

			else if (line.charAt(0) == '#') 
			{
				// a comment, so skip to the next line
			}

			else
			{
				int pos;
				String s;
				// Throws for a key line before any section header, a line without '=', a line that
				// starts with '=', or a blank key. The split is at the first '=', so "a = b = c"
				// stores key "a" with value "b = c". A repeated key keeps the last value.
				if (	hdr == null 
					||	(pos = line.indexOf('=')) <= 0
					||	!hasLength(s = line.substring(0, pos).trim())
					)
					throw new Exception("bad line! near: " + rdr.getLineNumber());
				else
					hdr.put(s, line.substring(pos+1).trim());
			}
		}
		}
		finally
		{
			rdr.close();
		}
	}

		/**
		 * Sections and keys print in HashMap iteration order, not file order.
		 */
		public void debugShow(PrintStream ps) throws Exception
		{
			Iterator iter = m_sections.entrySet().iterator();
			Map.Entry entry;
			String key, value;
			Iterator iter_;
			HashMap assoc;
			while (iter.hasNext())
			{
				entry = (Map.Entry)iter.next();
				key = (String)entry.getKey();
				assoc = (HashMap)entry.getValue();

				ps.println("[" + key + "]");
				iter_ = assoc.entrySet().iterator();
				while (iter_.hasNext())
				{
					entry = (Map.Entry)iter_.next();
					key = (String)entry.getKey();
					value = (String)entry.getValue();

					ps.println(key + "=" + value);
				}
			}
		}

		protected HashMap getSection(String section)
		{
			Object o = m_sections.get(section);
			return (o instanceof HashMap) ? (HashMap)o : null;
		}

		private boolean hasLength(String s)
		{
			return (s != null && s.length() > 0);
		}

		public Map getSections()
		{
			// The outer map is read-only through the returned view, but the section maps inside
			// are the same objects this instance edits.
			return UnmodifiableMap.decorate(m_sections);
		}

		public static void main(String[] args)
		{
			// The command-line arguments are replaced, so the test always reads the fixed path.
			args = new String[1];
			args[0] = "c:/temp/test.ini";

			try
			{
			IniFile f = new IniFile(args[0]);
			f.readSectionAsMap("test");
			String s;
			s = f.readValueAsString("test", "noval");
			s = f.readValueAsString("test", "noexist");
			s = f.readValueAsString("test", "hasval");
			f.readValueAsInt("test", "noval");
			f = null;
			}
			catch (Throwable t)
			{
			t.printStackTrace();
			}
		}


}
