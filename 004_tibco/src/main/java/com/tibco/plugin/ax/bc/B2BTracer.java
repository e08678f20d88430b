/*
 * Process-wide tracer for the palette that prints prefixed, timestamped messages to standard
 * output, filtered by a shared numeric level. setTracer creates the single instance on first use
 * and sets the level from a mode name that deduceMode reads from the bc.palette.tracing global
 * variable of a repository agent or designer document. When no value is found, deduceMode falls
 * back to the levels enabled on the SLF4J logger, and it also sets the bShow911 flag. getTracer
 * returns null until setTracer has run.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.util.GlobalVariableUtilities;
import com.tibco.bw.store.RepoAgent;
import com.tibco.sdk.tools.MFileSink;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B2BTracer {
    /**
     * Each level check tests mMode >= threshold, so a mode enables its own level and every lower
     * one; for example, ERROR (3) enables info, warn and error, but not debug.
     */
    public static final int UNSET   = -1;
    public static final int NONE    = 0;
    public static final int INFO    = 1;
    public static final int WARN    = 2;
    public static final int ERROR   = 3;
    public static final int DEBUG   = 4;
    private static final String NONESTR    = "none";
    private static final String INFOSTR    = "info";
    private static final String WARNSTR    = "warn";
    private static final String ERRORSTR   = "error";
    private static final String DEBUGSTR   = "debug";
    /**
     * Maps the lower-case mode names accepted in the global variable to their levels; the lookup
     * is case-sensitive.
     */
    private static HashMap MSGS = new HashMap(); // String|Integer
    private static int MAXLOG     = 4096;
    static {
        MSGS.put(NONESTR,  new Integer(NONE ));
        MSGS.put(INFOSTR,  new Integer(INFO ));
        MSGS.put(WARNSTR,  new Integer(WARN ));
        MSGS.put(ERRORSTR, new Integer(ERROR));
        MSGS.put(DEBUGSTR, new Integer(DEBUG));
    }
    private static final String TRACERGV     = "bc.palette.tracing";
    private static final String HIDDEN911GV  = "bc.palette.show911";


    private static B2BTracer    mInst     = null;

    private     static final String INFOPREF   = "BC Palette [INFO]: ";
    private         static final String WARNPREF   = "BC Palette [WARN]: ";
    private         static final String ERRORPREF  = "BC Palette [ERROR]: ";
    private         static final String DEBUGPREF  = "BC Palette [DEBUG]: ";
    private         static final String REPORTPREF = "BC Palette [REPORT]: ";
    private     static final String SDF1   = "yyyy-MM-dd HH:mm:ss,SSS";
    private     static final String SDF2   = "yyyy MMM dd HH:mm:ss:SSS z ";
    /**
     * SimpleDateFormat is not thread-safe, so write uses designFormat only while holding its lock.
     */
    private SimpleDateFormat designFormat = new SimpleDateFormat(SDF1);
    private SimpleDateFormat runtimeFormat = new SimpleDateFormat(SDF2);

    /**
     * Shared by all callers; it stays -1 (UNSET) until setTracer runs, so every level check is
     * false until then.
     */
    private static int    mMode     = -1;
    private static boolean bShow911 = false;
    private static String mUserMode;

     public boolean isInfo()  {
        if (mMode >= INFO)  {
            return true;
        }
        return false;
    }
    public boolean isWarn()  {
        if (mMode >= WARN)  {
            return true;
        }
        return false;
    }
    public boolean isError() {
        if (mMode >= ERROR) {
            return true;
        }
        return false;
    }
    public boolean isDebug() {
        if (mMode >= DEBUG) {
            return true;
        }
        return false;
    }


    public void info(String s)  { if (isInfo() ) write(INFOPREF  + s); }
    public void info(Throwable t) { if (isInfo() ) write(INFOPREF, t);  }
    
    public void warn(String s)  { if (isWarn() ) write(WARNPREF  + s); }

    public void warn(Throwable t) { if (isWarn() ) write(WARNPREF, t); }

    public void error(String s) { if (isError()) write(ERRORPREF + s); }
    public void error(Throwable t) { if (isError()) write(ERRORPREF, t); }
    public void debug(String s) { if (isDebug()) write(DEBUGPREF + s); }
    public void debug(Throwable t) { if (isDebug()) write(DEBUGPREF, t); }
    
    /**
     * report ignores the level and always writes.
     */
    public void report(String s) {
        write(REPORTPREF + s);
    }


    /**
     * Prints the prefix and the full stack trace into one string so that they are written as one
     * entry; a null throwable writes nothing.
     */
    private void write(String pref, Throwable ex) {
        if (ex == null)
            return;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);
        ps.print(pref);
        ex.printStackTrace(ps);
        ps.close();
        write(new String(bos.toByteArray()));
    }
    
    private void write(String s) {
        MFileSink sink = null;
        if (sink != null) {
            String dt = runtimeFormat.format(new Date());
            StringBuffer sb = new StringBuffer(s);
            sink.write(dt + " => " +
                       ((sb.length() > MAXLOG)
                        ? sb.substring(0, MAXLOG - 1) + "..."
                        : sb.toString()));
        }
        else {
            String dt;
            synchronized (designFormat) { dt = designFormat.format(new Date()); }
            System.out.println("[" + dt + "] " + s);
        }
    }
    
    public static B2BTracer getTracer() {
        return mInst;
    }
    
    public static synchronized B2BTracer setTracer(Object src) {
        if (mInst == null)
            mInst = new B2BTracer();
        
        // derive the mode, bShow911
        String mode = null;
        try {
            mode = deduceMode(src);
            if (mode == null)
            	return null;
            // An unknown name such as "verbose" or "INFO" gets null from MSGS, and intValue on
            // null throws, which sends control to the catch below.
            mMode = ((Integer) (MSGS.get(mode))).intValue();
        } catch (Exception e) {
        	String gvmsg = ".";
        	// mode is still null here only when deduceMode itself threw, so the message points at
        	// the global variable.
        	if (mode == null)
        	{
        		gvmsg = " in global variable 'bc.palette.tracing'.";
        		mode = "<unspecified>";
        	}
            String validoptions = "none, info, warn, error, debug"; 
            // update is true only when this mode differs from the last one seen, so repeated calls
            // with the same bad value report it once.
            if (update(mode)) {
                mInst.report("Palette tracing is disabled, unknown tracing option: " + mode);
                mInst.report("Valid options are: "+validoptions+gvmsg);
            }
            // After a bad mode, tracing is turned off, but the instance is still returned.
            mMode = NONE;
            return mInst;
        }

        // The start message appears only when the mode changed and the new level includes info.
        if (update(mode)) {
            mInst.info("BC Palette Tracer is initialized in mode: " + mUserMode+".");
        }
        return mInst;
    }



    /**
     * Stores mode as the last seen value; a null mode always counts as a change.
     */
    private static boolean update(String mode) {
        boolean ret = (mode == null || !mode.equals(mUserMode) );
        mUserMode = mode;
        return ret;
    }
    
    // == helpers ==

    private static String deduceMode(Object src)
    throws Exception {
        String mode = null;
        if (src instanceof RepoAgent) {
            RepoAgent ra = (RepoAgent) src;
            XiNode vars = null;
            try {
                // At runtime the deployed variables are read without a project name, and at design
                // time for the current project; any failure counts as no variables.
                vars = ra.getDeployedVars(ra.isRuntime() ? null : ra.getProjectName());
            }
            catch (Exception e) {
            }
            // Returning null makes setTracer keep the current level.
            if (vars == null)
                return null;
            XiNode flag = XiChild.getChild(vars.getFirstChild(), 
                                           new ExpandedName(null, B2BTracer.TRACERGV));
            XiNode f911 = XiChild.getChild(vars.getFirstChild(), 
                                           new ExpandedName(null, B2BTracer.HIDDEN911GV));
            if (flag != null) {
                mode = flag.getStringValue();
            }
            if (f911 != null) {
                // The flag is set only for the text "true" in any letter case; for example, "TRUE"
                // sets it and "yes" clears it.
                bShow911 = Boolean.TRUE.toString().toLowerCase().equals(f911.getStringValue().toLowerCase());
            }
        }
        else if (src instanceof DesignerDocument) {
            DesignerDocument doc = (DesignerDocument) src;
            try {
                bShow911 = Boolean.TRUE.toString().toLowerCase().
                           equals(GlobalVariableUtilities.expand(doc, "%%bc.palette.show911%%").toLowerCase());
            } catch (Exception e) {
            } // not yet defined
            // An exception thrown while expanding this variable propagates to setTracer, which
            // then reports an unspecified mode.
            mode = GlobalVariableUtilities.expand(doc, "%%"+B2BTracer.TRACERGV+"%%");
        }
        
        // Didn't find anything, default to the logger's level
        if (mode == null) {
            // With no mode found, the level follows how the SLF4J logger for this class is
            // configured, and debug is the only case that turns bShow911 on.
            Logger logger = LoggerFactory.getLogger(B2BTracer.class);
            
            if (logger.isDebugEnabled()) {
                mode = DEBUGSTR;
                bShow911 = true;}
            else if (logger.isInfoEnabled()) {
                mode = INFOSTR;
                bShow911 = false;}
            else if (logger.isWarnEnabled()) {
                mode = WARNSTR;
                bShow911 = false;}
            else if (logger.isErrorEnabled()) {
                mode = WARNSTR;
                bShow911 = false;}
            else {
                mode = NONESTR;
                bShow911 = false;}
        }
        return mode;
    }
    
    /**
     * Returns the value that deduceMode last set.
     */
    public static boolean    isShow911() {
        return bShow911;
    }
    
}
