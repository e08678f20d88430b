package com.tibco.ax.fw.runtime.outbound.transport.http;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An encapsulation of data received from an HTTP request or response.
 * This event holds a Hashtable of string keys and one or more values
 * received as parsed key/value pairs received from an http source.
 */
public abstract class HttpEvent implements HttpConstants {

    protected Hashtable data = new Hashtable();

    /**
     * Lookup the object in the generic data hashtable.
     */
    public Object get(String key) {
        return data.get(key);
    }

    /**
     * Access the data hashtable to insert or lookup the object keys
     * or values.
     *
     * @return data Hashtable containing all key/value pairs for this event.
     */
    public Hashtable getAll() {
        return data;
    }

    /**
     * Trim new line and carriage return whitespace from string.
     */
    public String trimNLCR(String s) {
        // A null string is returned as null.
        if ( s == null ) return null;

        // Stays true only while no CR or LF has been stripped, so a string with nothing to strip
        // is returned as the same instance.
        boolean sameLen = true;


        int fi=0;
        int imax = s.length();
        for (; fi<imax; fi++) {
            char c = s.charAt(fi);
            if ( ( c != CR ) && ( c != LF ) )
                break;
            sameLen = false;
        }

        // The backward scan stops at fi, so a string made only of CR and LF leaves fi > li and
        // yields "". Example: "\r\nab\n" gives fi=2, li=3 and returns "ab".
        int li=imax-1;
        for (; li>=fi; li--) {
            char c = s.charAt(li);
            if ( (c != CR) && (c != LF) )
                break;
            sameLen = false;
        }

        return sameLen ? s :
            ( fi>li ? "" : s.substring(fi,li+1) );
    }

    /**
     * Return a text version of this event.
     *
     * @return String formated text version of this http event.
     */
    public String toString() {

        StringBuffer buf = new StringBuffer();
        toString(buf, data, 0);
        return buf.toString();
    }

    /**
     * A nested Hashtable is printed one level (two spaces) deeper, and its own key is not printed.
     */
    private void toString(StringBuffer buf, Hashtable data, int tab) {

        Enumeration keys = data.keys();
        while ( keys.hasMoreElements() ) {
            Object k = keys.nextElement();
            Object v = data.get(k);
            if ( v instanceof Hashtable ) {
                toString( buf, (Hashtable) v, tab + 1 );
            } else {
                for ( int j=0; j<tab; j++ ) buf.append("  ");
                buf.append( k.toString() );
                buf.append( "=" );
                buf.append( v.toString() );
                buf.append( "\n" );
            }
        }
    }
}
