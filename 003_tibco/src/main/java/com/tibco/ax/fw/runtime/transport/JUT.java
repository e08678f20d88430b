/*
 * Parses text of the form {a=1, b={c=2, d=3}, e=4} back into nested HashMaps and sends the result
 * to BoCommunicator as an edi ResponderRequest. main stores the command-line arguments, starts the
 * runtime with the stub TestEngine, runs a one-test JUnit suite and shuts the runtime down in a
 * finally block. convertToHashMap drives the parse. It uses fetchDelimCharIndex to find the next
 * comma outside double quotes. It uses extractComplexElemString, fetchFirstCloseBrace and
 * fetchOpenBraceCnt to cut out a balanced brace group, which it parses recursively. A brace that
 * touches a double quote is treated as data, not structure.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.HashMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Just a JUT...
 */
public class JUT extends TestCase {
	/**
	 * Read by canomicalToRV, which runs inside the JUnit runner; element 0, when present, replaces
	 * the default source file path.
	 */
	static private String[] sArgs = null;
	public static void main(String[] args) {
		// Must be set before TestRunner.run so the test sees the arguments.
		JUT.sArgs = args;
    	BCTrace trace = TracerFactory.dft();
        try {
        	TestEngine engine = new TestEngine();
            // The runtime is started with the stub engine before the suite runs; exceptions from
            // either step are printed, and the finally block still shuts it down.
            RuntimeBootstrap.sInit(engine);
            TestRunner.run(suite());
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            RuntimeBootstrap.sShutdown(trace);
        }
    }

	/**
	 * JUnit 3 runs the public no-argument method whose name matches this string, so the name must
	 * match an existing method.
	 */
	public JUT(String name) {
    	super(name);
    }      
    public static Test suite() {
        TestSuite ts = new TestSuite();
        // Only canomicalToRV is in this suite; testBraces is not run by it.
        ts.addTest(new JUT("canomicalToRV"));
        return ts;
     }


     /**
      * Prints, for a sample file, the text up to the first unquoted comma, the text up to the
      * first close brace and its open-brace count. It then appends text up to successive close
      * braces while fewer close braces than the running open-brace count have been passed, and
      * prints what it collected.
      */
     public void testBraces() throws Exception{
     		String sourceDataFromFile = (String)RuntimeUtils.sReadFileBasedOnEncoding("C:/temp/test2CloseBrace.txt", null);
    		// test sep char "," str length
    		
    		
    		int firstCommaIndex = fetchDelimCharIndex(sourceDataFromFile,",");
    		
    		// The +1 keeps the comma in the printed prefix.
    		String strTillFirstComma = sourceDataFromFile.substring(0,firstCommaIndex + 1);
    		System.out.println("Str till 1st comma=" + strTillFirstComma);
    		
    		
    		// open/close brace
    		int idx = fetchFirstCloseBrace(sourceDataFromFile);
     		String strTillFirstCloseBrace = sourceDataFromFile.substring(0,idx+1);
    		System.out.println("str till 1st close brace=" + strTillFirstCloseBrace);
    		
    		// brace cnt
    		int openBraceCnt = fetchOpenBraceCnt(strTillFirstCloseBrace);
    		System.out.println("open braces in the str=" + openBraceCnt);
    		
    		

    		String opData = sourceDataFromFile;
    		StringBuffer reqData = new StringBuffer();
    		
    		int closeBraceIndex = idx;
    		int closeBraceCnt = 0;
    		while(closeBraceCnt < openBraceCnt){
    			reqData.append(opData.substring(0,closeBraceIndex + 1));
    			opData = opData.substring(closeBraceIndex + 1, opData.length());
    			closeBraceIndex = fetchFirstCloseBrace(opData);
    			strTillFirstCloseBrace = opData.substring(0,closeBraceIndex+1);
       			openBraceCnt = openBraceCnt + fetchOpenBraceCnt(strTillFirstCloseBrace);
       			closeBraceCnt ++;
    		}
    		
    		System.out.println("Complex elem =" + reqData.toString()); 
     }
     
     
     

    // read the HashMap data from file and send it to the back office
    public void canomicalToRV() throws Exception{
    
    		String sourceFile = "C:/temp/canonicaldatatoBo.txt";
    	   String protocolName = "edi";
    	   String reqIType = "ResponderRequest";
    	   
    	   // A path given as the first argument overrides the default source file.
    	   if(sArgs != null && sArgs.length > 0){
    	   		sourceFile = sArgs[0];
    	   }
    		String sourceDataFromFile = (String)RuntimeUtils.sReadFileBasedOnEncoding(sourceFile, null);
    		HashMap srcCanonicalData = convertToHashMap(sourceDataFromFile);
    		
    		System.out.println("Generated hashmap=" + srcCanonicalData);
    					
    		// With a null context and null suffix, the RequestMsgData constructor looks up the
    		// default suffix for edi/ResponderRequest and throws MsgDataValidationError if there
    		// is none; qos is 3 and no smart ID data is passed.
    		RequestMsgData data = new RequestMsgData(srcCanonicalData, null, protocolName, reqIType, null, 3, null);
    		BoCommunicator.sSendMsg(data, null, TracerFactory.dft());
		
    }
    
    
    // extract hash map data from passed string data
    private HashMap convertToHashMap(String data){
    		// Stays null for null input; otherwise the result is a map, which is empty when no
    		// element holds an '='.
    		HashMap map = null;
    		
    		if(data != null){
    			
    			// Only one brace is stripped from each end; a recursive call gets a group with its
    			// own braces and strips them here.
    			if(data.startsWith("{")){
    				data = data.substring(1,data.length());
    			}
    		
    			if(data.endsWith("}")){
    				data = data.substring(0,data.length()-1);
    			}
    			
    		
    			// there can be comma in back-end data. comma is canomical data delimiter.
    			// back-end data containing comma has only ',' comma delimiter, so need to kkep on parsnig all given delimiters.
    		
    			map = new HashMap();
    			// done stays true while parsing continues; each pass removes one element and its
    			// following comma from the front of data.
    			boolean done = true;
    			int elemDelimIdx = -1;
    			while(done){
    				elemDelimIdx = fetchDelimCharIndex(data,",");
    				// No comma outside quotes and no structural open brace is left, so the rest is
    				// the last plain element.
    				if(elemDelimIdx == -1 && checkHashBraces(data,"{") == -1){
    					// no delim char
    					addToMap(map,data);
    					done = false;
    					continue;
    				}else{
    					
    					if(elemDelimIdx == -1){
    						elemDelimIdx = data.length();
    					}
    					
    					// Hash check
    					String hashElem = data.substring(0, elemDelimIdx);
    					// For data ' b={c=2, d=3}, e=4', the text up to the first comma is '
    					// b={c=2', which holds an unquoted brace, so the element is cut by brace
    					// matching instead of at that comma.
    					if(checkHashBraces(hashElem,"{") != -1){
    						// complex element
    						int keyIdx = data.indexOf("=");
    						// The key is the text before the first '=' in data; it is trimmed when
    						// stored.
    						String key = data.substring(0,keyIdx);
    						String remainingString = data.substring(keyIdx+1,data.length());
    						
    						String complexElemString = extractComplexElemString(remainingString);
    						// Moves past the group, found by its first occurrence in data: in the
    						// example '{c=2, d=3}' starts at 3 and is 10 long, giving 13, the
    						// comma before ' e=4'.
    						elemDelimIdx =  data.indexOf(complexElemString) + complexElemString.length();
    						map.put(key.trim(), convertToHashMap(complexElemString));
    						
    						String strwocomplexElem = null;
    						if(data.length() != elemDelimIdx){
    							strwocomplexElem = data.substring(elemDelimIdx+1,data.length());
    						}else{
    							strwocomplexElem = data.substring(elemDelimIdx,data.length());
    						}
    						
    						System.out.println("str without complex elem=" + strwocomplexElem);
    						
    					}else{
    						addToMap(map,hashElem);
    					}
    					
    					// Skips the comma at elemDelimIdx; in the example data becomes ' e=4'.
    					// When the element reached the end of the string, parsing stops.
    					if(data.length() != elemDelimIdx){
    						data = data.substring(elemDelimIdx+1,data.length());
    					}else{
    						done = false;
    					}
    				}
    				
    		}
    	}

    		return map;
    }
    
    // check if "{" appears in non complex element, like "asdff{fgdg"
    private int checkHashBraces(String srcString,String braceDelim){
    	int idx = -1;
    	idx = srcString.indexOf(braceDelim);
		if(idx != -1){
			// "} is valid
			int idx1 = srcString.indexOf("\""+braceDelim);
			if(idx1 == -1){
				idx1 = srcString.indexOf(braceDelim + "\"");
			}
			if(idx1 != -1){
				idx = -1; // like "asdff{fgdg"
			}
		}	
	
    	return idx;
    }
    
    // add key value element to the map
    private void addToMap(HashMap map,String data){
    	// Splits at the first '=', so a value may itself contain '='. An element without '=' is
    	// skipped, and a repeated key overwrites the earlier value.
    	int idx = data.indexOf("=");
    		if(idx != -1){
    			map.put(data.substring(0,idx).trim(), data.substring(idx+1,data.length()).trim());
    		}
    }
    
    // complex elem ex., for in
    //{from, qualifier=DUNS, id=2873458734}
    // for "from" elem - {qualifier elemVal="DUNS", id elemval="23874687"} returned
    private String extractComplexElemString1(String data){
    		// Counts open braces before the first close brace, which the substring leaves out,
    		// then takes text up to that many quote-aware close braces; for '{a={b}}, c' that is 2
    		// rounds, giving '{a={b}}'.
    		StringBuffer reqData = new StringBuffer();
    		
    		String opData = data;
    		int firstIdxOfCloseBrace = fetchFirstCloseBrace(opData);
    		String strTillFirstCloseBrace = opData.substring(0,firstIdxOfCloseBrace);
    		int openBraceCnt = fetchOpenBraceCnt(strTillFirstCloseBrace);
    		
    		int closeBraceIndex = -1;
    		int closeBraceCnt = 0;
    		while(closeBraceCnt < openBraceCnt){
    				closeBraceIndex = fetchFirstCloseBrace(opData);
    				reqData.append(opData.substring(0,closeBraceIndex + 1));
    				opData = opData.substring(closeBraceIndex + 1, opData.length());
    				closeBraceCnt ++;
    		}
    		return reqData.toString();
    }
    	 
    	
    // extract complex elem from string and remove it
    // {qualifierVal=DUNS, id=2873458734}},other=dataelem1, "ediType=4895785}this data should not be considered}"
    // complex elem returned gere is for "(from)" like {from, qualifierVal=DUNS, id=2873458734}
    // data is {time=1234, date=24/09/08, from={from, qualifierVal=DUNS, id=2873458734}} -- takes passed string only
    	
     private String extractComplexElemString(String data){
     	// first is "}"
     
     	
     	int idx = fetchFirstCloseBrace(data);
      	 // For '{c=2, d={e=5}}, f=6' the first close brace is at 12, so this is '{c=2, d={e=5}',
      	 // holding 2 open braces.
      	 String strTillFirstCloseBrace = data.substring(0,idx+1);
    	 System.out.println("str till 1st close brace=" + strTillFirstCloseBrace);
     	 
     	 // brace cnt
    	 int openBraceCnt = fetchOpenBraceCnt(strTillFirstCloseBrace);
    	 System.out.println("open braces in the str=" + openBraceCnt);
     	 
     	 // With no nested brace, the group ends at the first close brace.
     	 if(openBraceCnt==1){
     			return strTillFirstCloseBrace;
     	 }
     	 
     	 
     	 
 		String opData = data;
    	StringBuffer reqData = new StringBuffer();
    		
    	int closeBraceIndex = idx;
    	// The close brace already found counts as 1. Each later segment adds its own open braces
    	// to openBraceCnt, so nesting found later lengthens the loop; in the trace one more
    	// segment '}' ends it.
    	int closeBraceCnt = 1;
    	while(closeBraceCnt < openBraceCnt){
    			reqData.append(opData.substring(0,closeBraceIndex + 1));
    			opData = opData.substring(closeBraceIndex + 1, opData.length());
    			closeBraceIndex = fetchFirstCloseBrace(opData);
    			strTillFirstCloseBrace = opData.substring(0,closeBraceIndex+1);
       			openBraceCnt = openBraceCnt + fetchOpenBraceCnt(strTillFirstCloseBrace);
       			closeBraceCnt ++;
    	}
    		
     	    // The last segment is held in strTillFirstCloseBrace, not reqData, so it is added
     	    // here: '{c=2, d={e=5}' + '}'.
     	    return reqData.toString() + strTillFirstCloseBrace;
     }
     
     /**
      * Finds the first '}' with no quote directly after or before it. For 'x}"y}' it skips 'x}'
      * and returns 2 + 2 = 4; if no '}' remains, the result is -1 plus the skipped length.
      */
     private int fetchFirstCloseBrace(String str){
     	
     	StringBuffer strbuf = new StringBuffer();
 		boolean notfound = true;
 		int idx = -1;
 		int dummyIdx = -1;
    		while(notfound){
    			idx = str.indexOf("}");
    			dummyIdx = str.indexOf("}\"");
    			// Holds only when the first '}' is followed by a quote; that brace and the text
    			// before it are skipped.
    			if(dummyIdx != -1 && (dummyIdx == -1 || dummyIdx == idx)){
    				strbuf.append(str.substring(0,dummyIdx+1));
    				str = str.substring(dummyIdx+1,str.length());
    			}else{
    				// check if " appears before }
    				dummyIdx = str.indexOf("\"}");
    				// A first '}' preceded by a quote is skipped together with that quote.
    				if(dummyIdx != -1 && (dummyIdx == -1 || dummyIdx == idx-1)){ //append both " and }
    					strbuf.append(str.substring(0,dummyIdx+2));
    					str = str.substring(dummyIdx+2,str.length());
    				}else{
    					notfound = false;
    				}
    			}
    		}

    	// idx is relative to the remaining text, so the skipped length is added back.
    	return (idx + strbuf.toString().length());
    		
     }
     
     /**
      * Counts '{' not directly followed or preceded by a quote; for '{a="{", b={c}' the braces at
      * 0 and 10 count and the one at 4 does not, giving 2.
      */
     private int fetchOpenBraceCnt(String str){
    	 int cnt = 0;
 		int idx = -1;
 		int dummyIdx = -1;
  		while((idx = str.indexOf("{")) != -1){
    			idx = str.indexOf("{");
    			dummyIdx = str.indexOf("{\"");
    			if(dummyIdx ==-1 || (dummyIdx != -1 && dummyIdx != idx)){
    				dummyIdx = str.indexOf("\"{");
    				if(dummyIdx == -1 || (dummyIdx != -1 && dummyIdx != idx - 1)){
    					cnt ++;
    				}
    			}
    			str = str.substring(idx + 1,str.length());
    		}
     	return cnt;
     }
     
     /**
      * Returns the index of the first delimiter outside a quoted run, or -1. For 'x="a,b", y=1'
      * the comma at 4 lies inside quotes, so the quoted text (7 chars) is skipped and the result
      * is 0 + 7 = 7.
      */
     private int fetchDelimCharIndex(String str, String delimChar){
 		int idx = 0;
 		boolean notfound = true;
    		StringBuffer strbuff = new StringBuffer();
    		String dummyholder = null;
    		while(notfound){
    			idx = str.indexOf(delimChar);
    			int idx1 = str.indexOf("\"");
    			if(idx1 < idx){  //check for delimiter char, if it is inside ""
    				dummyholder = str.substring(0,idx1+1);
    				str = str.substring(idx1+1,str.length());
    				
    				int idx2 = str.indexOf("\"");
    				// idx2 is relative to the text after the opening quote, so this asks whether
    				// the closing quote lies beyond the delimiter.
    				if(idx2 > idx - idx1 - 1){
    					strbuff.append(dummyholder);
    					strbuff.append(str.substring(0,idx2+1));
    					str = str.substring(idx2+1,str.length());
    				}else{
    					notfound = false;
    				}
    			}else{
    				notfound = false;
    			}
    		}
    		return (idx == -1 ? -1 : idx + strbuff.toString().length());
     }
    
     
	/**
	 * Stub engine for RuntimeBootstrap: fixed values for six gatewayProperties/server keys and
	 * null for any other key. The two-argument getProperty ignores its default and returns null,
	 * getInteger returns the default, and there is no instance name.
	 */
	static class TestEngine implements EngineDataInterface, RuntimeConstants {
    
        @Override
        public String getProperty(String prop_key) {
        	String propValue = null;
        	if(prop_key.equals("gatewayProperties/server/storePropertiesFile")){
        		propValue = "C:/ActiveExchange/bcs-dev/src/com/tibco/ax/fw/impl/db/TIBCOBC.properties";
        	}else if (prop_key.equals("gatewayProperties/server/isDMZ")){
        		propValue = "true";
        	}else if (prop_key.equals("gatewayProperties/server/isMSH")){
        		propValue = "true";
        	}else if (prop_key.equals("gatewayProperties/server/isBMH")){
        		propValue = "true";
        	}else if (prop_key.equals("gatewayProperties/server/prefix")){
        		propValue = "AX.BC";
        	}else if (prop_key.equals("gatewayProperties/server/installationName")){
        		propValue = "BC-SAMPLE-LT";
        	}else{
        		propValue = null;
        	}
       		return propValue;
        }
        @Override
        public String getProperty(String globalVar,String defaultValue){
            return null;
        }
        @Override
        public int getInteger(String prop_key, int default_value) {
            return default_value;
        }
        @Override
        public String getInstanceName() {
            return null;
        }
    }

}
