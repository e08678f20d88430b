/*
 * Parses an ECMAScript source once, then runs it many times, each time in an interpreter owned by
 * the calling thread. initialize escapes and parses the text into a ParsedProgram and must run
 * before evaluate. evaluate gets or builds the thread's interpreter, binds the caller's context as
 * the global "job", runs the program, and then always wipes the visible globals. Interpreter setup
 * turns every built-in global into a hidden property and stores how many there are in a static
 * baseline. The wipe checks that same count afterwards, and a mismatch throws away that thread's
 * interpreter.
 */
package com.tibco.ax.fw.runtime.util;

import FESI.AST.ASTProgram;
import FESI.Data.BuiltinFunctionObject;
import FESI.Data.ESNull;
import FESI.Data.ESObject;
import FESI.Data.ESString;
import FESI.Data.ESValue;
import FESI.Data.ESWrapper;
import FESI.Data.FunctionPrototype;
import FESI.Data.JSGlobalWrapper;
import FESI.Data.ObjectObject;
import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.EcmaScriptVariableVisitor;
import FESI.Interpreter.EvaluationSource;
import FESI.Interpreter.Evaluator;
import FESI.Interpreter.ParsedProgram;
import FESI.Interpreter.StringEvaluationSource;
import FESI.Parser.ASCII_CharStream;
import FESI.Parser.EcmaScript;
import FESI.Parser.EcmaScriptTokenManager;
import FESI.Parser.ParseException;
import FESI.Parser.TokenMgrError;
import FESI.jslib.JSException;
import FESI.jslib.JSObject;
import FESI.jslib.JSUtil;

import com.tibco.ax.fw.util.BCTrace;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

/*
 * This is the class that handles Fesi scripts as a task.
 */
public class FesiScriptHandler implements ScriptInterface {
	/** Default array of extensions, all of the included ecma script extensions. */
    public static final String[] defaultExtensions = {
                             "FESI.Extensions.BasicIO",
                             "FESI.Extensions.FileIO",
                             "FESI.Extensions.JavaAccess",
                             "FESI.Extensions.GNURegExp"
    };
    
	/**
	 * Set only by a call to initialize with a non-null script.
	 */
	private String mFesiScript;  // this is the source of the script
	/**
	 * Extension class names given to JSUtil.makeEvaluator when a thread's interpreter is first
	 * built; the defaults are used when the caller passes null.
	 */
	private String[] mExtensions; // list of extensions to be loaded
	private ParsedProgram  mParsedProgram; // the parsed Fesi script.
	/**
	 * Maps each Thread to its JSGlobalWrapper, with weak keys. Every access locks the map itself,
	 * because WeakHashMap is not synchronized, and the same lock also guards NUM_GLOBAL_OBJECTS.
	 */
	private static WeakHashMap PER_THREAD_INTERPRETER = new WeakHashMap();
	/**
	 * Baseline count of hidden global properties, taken after setup and compared after every run.
	 * It is shared by all threads and read and written only under the lock on
	 * PER_THREAD_INTERPRETER.
	 */
	private static int NUM_GLOBAL_OBJECTS = 0;
	
    /**
     * May be null; every place that traces checks for null first.
     */
    BCTrace mTrace;
    
   
    /**
     * Command-line entry point that only parses the script file named by the first argument and
     * does not evaluate it. It exits with -1 when no argument is given.
     */
    public static void main(String[] args){
		
		if(args.length < 1) { System.exit(-1); }
		String scriptFileName = args[0]; // script file is the first arg.
		try{
			FileInputStream stream0 = new FileInputStream(scriptFileName);
			byte buf[]=new byte[stream0.available()];
			stream0.read(buf);
			// The bytes are decoded with the platform default charset.
			String script = new String(buf);
			
			FesiScriptHandler fesiScriptHandler = new FesiScriptHandler();
			// Null extensions select the defaults, and a null trace means parse errors show up
			// only through the exception printed below.
			fesiScriptHandler.initialize(script, null, null); // with null defaults
			
		} catch(Exception e){
			System.err.println("Exception thrown: " + e.getMessage());
			e.printStackTrace();
		}
	}
    
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.util.ScriptInterface#initialize(java.lang.String, java.lang.String[], com.tibco.ax.fw.util.BCTrace)
	 */
	public void initialize(String pScript, String[] pExtensions, BCTrace pTrace) 
	throws ScriptException {
		// A null script returns at once and leaves every field as it was, so an earlier parsed
		// program stays in place.
		if(null == pScript){return;}
		mFesiScript = pScript;
		mExtensions = null == pExtensions ? defaultExtensions : pExtensions;
		mTrace = pTrace;
		if (null == mFesiScript || 0 >= mFesiScript.length()) {
	        traceError("In process  task "  + 
                     " failed to parse the script: empty script.");
	        return; // mParsedProgram stays null
		}
        StringReader in = new StringReader(
        		sUnicodeEscapeString(
        			pScript));
        // Line and column both start at 1 for the positions that parse errors report.
        ASCII_CharStream stream = new ASCII_CharStream(in,1,1);
        EcmaScriptTokenManager token_source = new EcmaScriptTokenManager(stream);
        final EcmaScript parser = new EcmaScript(token_source);        
        try {
            // Collects the declared variables from the AST, which are handed to the ParsedProgram
            // along with the tree.
            EcmaScriptVariableVisitor dummyVariableVisitor = new EcmaScriptVariableVisitor(null); 
            final ASTProgram programAST = (ASTProgram)parser.Program();            
            StringEvaluationSource evaluationSource = new StringEvaluationSource(pScript, null);
            Vector vec = dummyVariableVisitor.processVariableDeclarations(programAST,evaluationSource);
            mParsedProgram = new MyParsedProgram(programAST,vec,evaluationSource);          
        } catch (final ParseException pe) {
        	// Building this message calls pe.getMessage(), which the comment below says can itself
        	// throw, as with an unclosed bracket. The inner catch rethrows using that exception's
        	// text, or a fixed fallback when the text is empty.
        	try {
        		final String msg = "In process task " +
        						   " failed to parse the script: " +
        						    pe.getMessage();
        		traceError(msg);
        		throw new ScriptException(msg,pe);
        	} catch(Exception e) {	// in case of unclosed parans reading nextToken throws an exception
        		
        		String msg = e.getMessage();
        		if (null == msg || 0 >= msg.length()) {
        			msg = "In process task " +
        	        	  " failed to parse the script, problem at the end of the " +
        	              "script, possibly unclosed paran, bracket, or comment.";
        		}
        		traceError(msg);
        		throw new ScriptException(msg,e);
        	}
        } catch (final TokenMgrError tme) {
	        final String msg = "In process  task " +
        					   " failed to parse the script: " +
	                           tme.getMessage();
        	traceError(msg);
	        throw new ScriptException(msg,tme);
        } 
	}
	 
	/** clear references to parsedProgram */
	public void uninit() {
		// After this call, evaluate has no program to run until initialize is called again.
		mParsedProgram = null;
	}
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.util.ScriptInterface#evaluate(java.lang.Object)
	 */
	public String evaluate(Object pContext) throws ScriptException {
		try {
			JSObject gwrap = getInterpreter(pContext);
			ESObject eso = ((JSGlobalWrapper) gwrap).getESObject();
            Evaluator evaluator = eso.getEvaluator();
            // Turns on parse debugging on the thread's shared evaluator on every call.
            evaluator.setDebugParse(true);
            	Object lastResult;
            	try {
            		// The finally block wipes script-defined globals even when evaluation throws.
            		// A JSException thrown by the cleanup replaces any exception the evaluation
            		// raised.
            		lastResult = evaluator.evaluate(mParsedProgram, eso, true);
            	} finally {
            		cleanInterpreter(gwrap);
            	}
            	// The sentinel result "STAY_HERE" is reported as "Success".
            	if (null != lastResult && "STAY_HERE".equals(lastResult.toString())) {
            		return "Success";
            	}
            	// convert a non-string result to a string
            	if (! (lastResult instanceof String) && null != lastResult) {
            		if (lastResult instanceof ObjectObject) {
            			lastResult = "<object>";
            		} else {
            			lastResult = lastResult.toString();
            		}
            	}
            return (String) lastResult;
		} catch(JSException je) {
			final String msg = "  Error in script for task" +  
            " :  "+ je.getMessage();
	        if (null != mTrace) {
	        	mTrace.error(msg);
	        }
			throw new ScriptException(msg,je);
		} catch (Exception e) {
			final String msg = "  Error in" +  
			" : "+ e.getMessage();
			if (null != mTrace) {
				mTrace.error(msg);
			}
			throw new ScriptException(msg,e);
		}
	}
	
	/**
	 * Adds trim, left and pad to the String prototype as hidden properties, then converts each
	 * visible global into a hidden one. It returns the number of hidden globals, which becomes the
	 * baseline. A property that fails to convert is traced and not counted.
	 */
	public static int sSetupGlobals(JSGlobalWrapper pGlobal, BCTrace pTrace) throws JSException {
		try {
			final Evaluator evaluator = pGlobal.getESObject().getEvaluator();
			evaluator.getGlobalObject();
			final FunctionPrototype fxProto = (FunctionPrototype) evaluator.getFunctionPrototype();
		    final ESObject strProto = evaluator.getStringPrototype();
			final StringTrim trim = new StringTrim("trim", evaluator,fxProto);
			strProto.putHiddenProperty("trim", trim);
			strProto.putHiddenProperty("left", new StringLeft("left", evaluator,fxProto));
			strProto.putHiddenProperty("pad", new StringPad("pad", evaluator,fxProto));

			
		} catch(EcmaScriptException e) {
			throw new JSException(e.getMessage());
		}
		int objectCount = 0;
		final ESObject gobjs = pGlobal.getESObject();
		for (final Enumeration e = gobjs.getAllProperties(); e.hasMoreElements();) {
			final String prop_name = (String)e.nextElement();
			try{
				if (gobjs.isHiddenProperty(prop_name,prop_name.hashCode())) {
					// this property is already hidden
					objectCount++;
					continue;
				}
				final ESValue val = gobjs.getProperty(prop_name, prop_name.hashCode());
				// Converting a property to hidden means deleting it and putting the same value
				// back as a hidden property.
				gobjs.deleteProperty(prop_name, prop_name.hashCode());
				gobjs.putHiddenProperty(prop_name, val);
				objectCount++;
			}catch(EcmaScriptException ee){
				if (null != pTrace) {
					pTrace.error("EcmaScriptException: " + ee);
				}
			}
		}
		return objectCount;
	}
	 /**
	  * Runs the escaped script as a function body against the given global object.
	  */
	 public static void sRunAutoloadScript(JSGlobalWrapper pGlobal, String pScript) throws JSException {
		 pGlobal.evalAsFunction(sUnicodeEscapeString(pScript));
	 }

	public static String sUnicodeEscapeString(final String pString) {
		final char[] ca =pString.toCharArray();
		final StringBuffer buf = new StringBuffer(ca.length);
		for (int i = 0; i < ca.length; i++) {
			final char c = ca[i];
			if (c >= 0x100) {
				if (c >= 0x1000) {
					buf.append("\\u" + Integer.toHexString(c).toUpperCase());
				} else {
					buf.append("\\u0" + Integer.toHexString(c).toUpperCase());
				}
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Deletes every visible global property, counts the hidden ones, and returns true only when
	 * that count equals the expected baseline.
	 */
	public static boolean sCleanInterpreter(JSObject pJSGobj, int pObjCount, BCTrace pTrace) {
		final JSGlobalWrapper gwrap = (JSGlobalWrapper) pJSGobj;
		int objCount = 0;
		final ESObject gobjs = gwrap.getESObject();
		for (final Enumeration e = gobjs.getAllProperties(); e.hasMoreElements();) {
			String var = (String)e.nextElement();
			try{
				if (gobjs.isHiddenProperty(var,var.hashCode())) { 
					// this property is already hidden
					objCount++;
					continue;
				}
				// delete the property
				gobjs.deleteProperty(var, var.hashCode());
			}catch(EcmaScriptException ee){
				// A failed deletion or lookup is traced and the loop goes on with the next
				// property.
				if (null != pTrace) {
					pTrace.error("EcmaScriptException : " + ee.getMessage()); 
				}
			}
		}
		
		return objCount == pObjCount;
	}

    // ================= Internal private methods ======================
	
	// Note this methods sets up the variables and returns an interpreter that 
	// variables set. 
	protected final JSObject getInterpreter(Object pContext) throws Exception {
		JSGlobalWrapper gwrap;
		synchronized (PER_THREAD_INTERPRETER) {
			// The lookup is keyed by the current thread, so a wrapper is only ever used by the
			// thread that created it.
			gwrap = (JSGlobalWrapper) PER_THREAD_INTERPRETER.get(Thread.currentThread());
		}
		if(null == gwrap) {
			// Built outside the lock, which is possible because no other thread ever reads or
			// writes this thread's key.
			gwrap = (JSGlobalWrapper) JSUtil.makeEvaluator(mExtensions);
			prepareInterpreter(gwrap);
			synchronized (PER_THREAD_INTERPRETER) {
				PER_THREAD_INTERPRETER.put(Thread.currentThread(), gwrap);
			}
			
		}
        Evaluator eval=gwrap.getESObject().getEvaluator();        
        // The context is bound as a visible global named "job", so the cleanup after each run
        // deletes it again.
        ESWrapper JScontext = new ESWrapper(pContext, eval);
        //set the variables in this interpreter.
        String job = "job";
        gwrap.getESObject().putProperty(job,JScontext,job.hashCode());
        return gwrap;
	}
	 private void cleanInterpreter(JSObject pGlobalWrapper) throws JSException {
	 	int count;
	 	synchronized (PER_THREAD_INTERPRETER) {
	 		// Read under the lock because other threads may update the baseline in
	 		// prepareInterpreter.
	 		count = NUM_GLOBAL_OBJECTS;
	 	}
	 	// On a mismatch, this thread's cached interpreter is dropped so its next evaluate builds a
	 	// fresh one.
	 	if (!sCleanInterpreter(pGlobalWrapper,count, mTrace)) {
			synchronized (PER_THREAD_INTERPRETER) {
				PER_THREAD_INTERPRETER.remove(Thread.currentThread());
			}
	 		throw new JSException("Attempted to delete an EcmaScript system " +
	 				              "object, i.e. 'Object', 'Array', etc., which " +
	 							  "isn't allowed");
	 	}
	 }
	 private void prepareInterpreter(JSGlobalWrapper pGlobalWrapper) throws JSException {
	 	 int objCount = sSetupGlobals(pGlobalWrapper, mTrace);
		 synchronized (PER_THREAD_INTERPRETER) {
		 // If a newly built interpreter's hidden count differs from the stored baseline, every
		 // thread's cached interpreter is discarded so that all of them rebuild against the new
		 // count. On the first build the baseline is 0, so any non-zero count clears the map.
		 if (objCount != NUM_GLOBAL_OBJECTS) {   // nope, one of them is dirty.
		 	PER_THREAD_INTERPRETER.clear();
		 }
		 NUM_GLOBAL_OBJECTS = objCount; 	// store the number of global objects so we can check for 'mischief'
		 }
		
	}
	 private void traceError(final String pS) {
	    	if (null != mTrace) {
	    		mTrace.error(pS);
	    	}
	 }
     /**
      * pad(n) pads the string on the right with spaces up to length n. For example, "ab".pad(5)
      * gives "ab" followed by three spaces. An n of zero or less, or no argument, gives null, and
      * a string longer than n is returned unchanged because the loop never runs.
      */
     static class StringPad extends BuiltinFunctionObject {
		public ESValue callFunction(ESObject thisObject, ESValue[] parms)
				throws EcmaScriptException {
			final String thisStr =  thisObject.toString();
			int i = parms.length > 0 ? parms[0].toInt32() : 0;
			if (0 >= i) {
				return ESNull.theNull;
			}
		    final StringBuffer buf = new StringBuffer(i);
			if (null != thisStr) {
	            i -= thisStr.length();
				buf.append(thisStr);
			}
			while (0 < i--) {
				buf.append(' ');
			}
			return new ESString(buf.toString());
		}

		StringPad(String name, Evaluator evaluator, FunctionPrototype functionPrototype) {
			super(functionPrototype, evaluator, name, 0);
		}
		
	}

	static class StringTrim extends BuiltinFunctionObject {

		public ESValue callFunction(ESObject thisObject, ESValue[] parms)
				throws EcmaScriptException {
			final String thisStr =  thisObject.toString();
			// Uses Java String.trim, which strips characters at or below the space character from
			// both ends.
			return new ESString(thisStr.trim());
		}

		StringTrim(String name, Evaluator evaluator, FunctionPrototype functionPrototype) {
			super(functionPrototype, evaluator, name, 0);
		}
	}
	
	static class StringLeft extends BuiltinFunctionObject {

		/**
		 * left(n) returns the first n characters, with n clamped to the range from 0 to the
		 * string's length. For example, "hello".left(10) gives "hello", and left(-2) or a call
		 * with no argument gives an empty string.
		 */
		public ESValue callFunction(ESObject thisObject, ESValue[] parms)
				throws EcmaScriptException {
			final String thisStr =  thisObject.toString();
			int i = parms.length > 0 ? parms[0].toInt32() : 0;
			if (i < 0) { i = 0; }
			final int len = thisStr.length();
			if (i > len) { i = len; }
			return new ESString(thisStr.substring(0,i));
		}

		StringLeft(String name, Evaluator evaluator, FunctionPrototype functionPrototype) {
			super(functionPrototype, evaluator, name, 0);
		}
	}
	private static class MyParsedProgram extends ParsedProgram {

		public MyParsedProgram(ASTProgram programAST, Vector variables,
				EvaluationSource evaluationSource) {
			super(programAST, variables, evaluationSource);
		}
		
	}
	/** Wraps a HashMap of data for the FesiScriptHandler. */
	class FesiDataWrapper {
	    private HashMap mData;

	    public FesiDataWrapper(HashMap pData) {
	        this.mData = pData;
	    }
	}

}
