/*
 * Serves as a javadoc doclet entry point: start receives the RootDoc and writes each specified
 * class into javadoc.xml at the location getResource("/") resolves to. Output nests application,
 * class, method, parameter and return nodes, each method, parameter and return holding a doc text
 * node, which DocXmlParser reads. convertClass and convertMembers write through the static writer
 * that start sets, so they work only during a start call.
 */
package com.tibco.ax.fw.cfg.api.wadl.util;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.RootDoc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Javadoc2XmlConverter {

	private static XMLWriter writer = null;
	
	public static boolean start(RootDoc rootDoc) throws IOException {  
        // The file is recreated on each run so no earlier output remains.
        File file =  new File(Javadoc2XmlConverter.class.getResource("/").getFile() + "javadoc.xml" );
        if (file.exists()) {
        	file.delete();
        }
        file.createNewFile();
        BufferedWriter buff = new BufferedWriter(new FileWriter(file)); 
        ClassDoc[] classes = rootDoc.specifiedClasses();  
        try {
			writer = new XMLWriter(buff);
			writer.startNode("application");
	        if (classes.length > 0) {
	        	for (ClassDoc clas : classes) { 
	    			convertClass(clas);
	    		}
	        }
	        writer.endNode("application");
        } finally {
        	if (writer != null) {
        		try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return true;  
	}
	
    /**
     * Writes a class node named by the simple class name. methods(false) applies no access filter,
     * so non-public methods are written too.
     */
    public static void convertClass(ClassDoc classDoc) throws IOException { 
	Map attrs = new HashMap();
	attrs.put("name", classDoc.name());
	try {
		writer.startNode("class", attrs);
	} catch (IOException e) {
		e.printStackTrace();
	}
	MethodDoc[] methodDocs=classDoc.methods(false); 
	convertMembers(methodDocs);   
	writer.endNode("class");
	
    }
    static void convertMembers(ExecutableMemberDoc[] members) throws IOException {  
    	for (int i = 0; i < members.length; i++) {  
    	    ParamTag[] params = members[i].paramTags(); 
    	    Map methodAttrs = new HashMap();
    	    methodAttrs.put("name", members[i].name());
    	    writer.startNode("method", methodAttrs); 
    	    writer.addText("doc", members[i].commentText());   
    	    for (int j = 0; j < params.length; j++) { 
    	    	Map paramAttrs = new HashMap();
     	    	paramAttrs.put("name", params[j].parameterName()); 
     	        writer.startNode("parameter", paramAttrs); 
     	       	writer.addText("doc", params[j].parameterComment());  
     	        writer.endNode("parameter"); 
     	    }
    	    if (members[i].tags("return").length > 0) {
    	    	writer.startNode("return");
    	    	writer.addText("doc", members[i].tags("return")[0].text());
    	    	writer.endNode("return");
    	    }
    	    writer.endNode("method");
    	}  
    }  




}
