/*
 * Builds a WADL document as one XML string by reflecting over service implementation classes and
 * enriching it with javadoc text read from a javadoc.xml file. java2Wadl drives the process: for
 * each class it groups public methods by their RestResource path, then writes one method entry per
 * method that carries MethodArgsDefine. The private helpers turn method name prefixes into HTTP
 * verbs, map Java types to xsd type names, and format request parameters and response
 * representations. All text goes into one StringBuffer in document order, so each helper returns a
 * fragment whose indentation assumes its nesting depth.
 */
package com.tibco.ax.fw.cfg.api.wadl.util;

import com.tibco.ax.fw.cfg.api.ConfigException;
import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.rest.util.AnnotationUtils;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RestResource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * analysis source java and generator wadl file
 * 
 */
public class WadlGenerator {
    /**
     * @param serviceImplArr multi ServiceImpl class in the same WEB contexrt
     * @param commonUri top uri section of WEB contexrt
     * @return wadl description
     * @throws Exception
     */
    public static String java2Wadl(String[] serviceImplArr, String commonUri) throws Exception{
        // The javadoc XML is read from the file system path of the classpath root, so javadoc.xml
        // must sit in that directory; it is parsed once and shared by every class in the loop.
        Element root = DocXmlParser.getRoot(WadlGenerator.class.getResource("/").getFile()+"javadoc.xml");
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<wadl:application xmlns:wadl=\"http://wadl.dev.java.net/2009/02\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        for(String impl : serviceImplArr) {
	        // Each entry must be a fully qualified class name loadable here, or Class.forName
	        // throws and no WADL is returned. The simple name must be at least 10 characters long
	        // or substring throws.
	        Class clas = Class.forName(impl);
	        String className = clas.getSimpleName();
	        // drop the last 10 characters of the implementation class name
	        String clasName = "I"+className.substring(0, className.length()-10);
	        Element classElement = DocXmlParser.getClassElement(root, clasName);
	        String service = className.toLowerCase().substring(0, className.length()-10);
	        
	        // commonUri is concatenated directly with the service segment, so any separating slash
	        // must already end commonUri.
	        String resourcesBase  = commonUri + service;
	        sb.append("\n\t<wadl:resources base=\"").append(resourcesBase).append("\">");
	        
	        Method[] methods = clas.getMethods();
	        // Groups methods by resource path so that several methods sharing one path end up
	        // under a single resource element. Because this is a HashMap, resources come out in no
	        // fixed order.
	        Map<String,List<Method>> resourceMap =  new HashMap<String,List<Method>>();
	        for(Method m : methods){
	            // AnnotationUtils is given both the class and the method, so the annotation may be
	            // declared somewhere other than the implementation method itself; methods without
	            // it are left out entirely.
	            RestResource restResourceAnnotation = (RestResource)AnnotationUtils.findAnnotation(clas, m, RestResource.class);
	            if(restResourceAnnotation != null){
	                String resourcePath = restResourceAnnotation.value();
	                List<Method> methodList = resourceMap.get(resourcePath);
	                if(methodList != null){
	                    methodList.add(m);
	                }else{
	                    methodList = new ArrayList<Method>();
	                    methodList.add(m);
	                    resourceMap.put(resourcePath, methodList);
	                }
	            }
	        }
	        Iterator resourcePathIterator = resourceMap.keySet().iterator();
	        while(resourcePathIterator.hasNext()) {
	            String resourcePath = (String)resourcePathIterator.next();
	            List<Method> methodList = (ArrayList<Method>)resourceMap.get(resourcePath);
	            sb.append("\n\t\t<wadl:resource path=\"").append(resourcePath).append("\">");
	            for(Method method : methodList){
	                MethodArgsDefine methodArgsDefineAnnotation = (MethodArgsDefine)AnnotationUtils.findAnnotation(clas, method, MethodArgsDefine.class);
	                RequiredArgs requiredArgsAnnotation = (RequiredArgs)AnnotationUtils.findAnnotation(clas, method, RequiredArgs.class);
	                // Methods lacking MethodArgsDefine are skipped silently, so a resource whose
	                // methods all lack it is written as an empty resource element.
	                if(methodArgsDefineAnnotation != null){
	                    String methodName = method.getName();
	                    sb.append("\n\t\t\t<wadl:method name=\"").append(parseReqType(methodName)).append("\" id=\"").append(methodName).append("\">");
	                   
	                    // The javadoc lookup matches on the method name plus the declared argument
	                    // names. methodElement may be null, and it is still passed on to the
	                    // parameter and return comment lookups below.
	                    Element  methodElement = DocXmlParser.getMethodElement(classElement, methodName, methodArgsDefineAnnotation.names());
	                    if(methodElement != null) {
	                        String methodComment = DocXmlParser.getDoc(methodElement);
	                        sb.append(getDoc(methodComment, "\t\t\t\t"));
	                    }
	                    
	                    sb.append("\n\t\t\t\t<wadl:request>");
	                    sb.append(parseArgsAnnotation(methodName, methodArgsDefineAnnotation, requiredArgsAnnotation, methodElement));
	                    sb.append("\n\t\t\t\t</wadl:request>");
	                    
	                    sb.append("\n\t\t\t\t<wadl:response>");
	                    Class returnType = method.getReturnType();
	                    sb.append("\n\t\t\t\t\t");
	                    // A void method gets a fixed JSON sample showing a success result and an
	                    // error message. Any other return type is documented from its javadoc
	                    // return comment and a generated JSON schema.
	                    if(returnType.equals(void.class)){
	                        sb.append("<wadl:representation mediaType=\"application/json\">");
	                        sb.append("\n\t\t\t\t\t\t");
	                        sb.append("<wadl:doc>");
	                        sb.append("\n\t\t\t\t\t\t\t");
	                        sb.append("<![CDATA[");
	                        sb.append("\n\t\t\t\t\t\t\t\t");
	                        sb.append("{\"result\":\"Operate successfully\"}");
	                        sb.append("\n\t\t\t\t\t\t\t\t");
	                        sb.append("{\"errorMessage\":\"XXXXXX\"}");
	                        sb.append("\n\t\t\t\t\t\t\t");
	                        sb.append("]]>");
	                        sb.append("\n\t\t\t\t\t\t");
	                        sb.append("</wadl:doc>");
	                        sb.append("\n\t\t\t\t\t</wadl:representation>");
	                    }else{
	                        String returnComment = DocXmlParser.getReturnComment(methodElement);
	                        sb.append(parseComplexType(returnType, returnComment));
	                    }
	                    sb.append("\n\t\t\t\t</wadl:response>");
	                    sb.append("\n\t\t\t</wadl:method>");
	                }
	            }
	            sb.append("\n\t\t</wadl:resource>");
	        }
	        sb.append("\n\t</wadl:resources>");
        }
        sb.append("\n</wadl:application>");
        return sb.toString();
    }
    
    /**
     * The HTTP verb is chosen only from the method name prefix: createUser gives POST, deleteUser
     * DELETE, updateUser PUT, and anything else, such as listUsers, falls back to GET.
     */
    private static String parseReqType(String methodName) throws ClassNotFoundException, ConfigException{
        StringBuffer buffer = new StringBuffer();
        if(methodName.startsWith("create")){
            buffer.append("POST");
        }else if(methodName.startsWith("delete")){
            buffer.append("DELETE");
        }else if(methodName.startsWith("update")){
            buffer.append("PUT");
        }else{
            buffer.append("GET");
        }
        
        return buffer.toString();
    }
    
    /**
     * Picks the class whose lower-cased simple name becomes the xsd type. Date becomes long, so it
     * is documented as xsd:long. A wrapper becomes its primitive through its static TYPE field, so
     * Integer gives xsd:int. Any other class, enums and beans included, becomes xsd:string.
     */
    private static Class parseType(Class type){
        if(type.equals(Date.class)){
            return Long.TYPE;
        } else if(isWrapClass(type)) {
        	try {
				return (Class) type.getField("TYPE").get(null);
			} catch (Exception e) {
				return String.class;
			} 
        } else{
            return String.class;
        }
    }
    
	@SuppressWarnings("unchecked")
	private static String parseArgsAnnotation(String methodName, MethodArgsDefine methodArgsDefineAnnotation, RequiredArgs requiredArgsAnnotation, Element methodElement) throws Exception{
        StringBuffer sb = new StringBuffer();
		String[] names = new String[0];
        Class[] types = new Class[0];
        String[] requiredArgs = new String[0]; 
        names = methodArgsDefineAnnotation.names();
        types = methodArgsDefineAnnotation.types();
        if(requiredArgsAnnotation != null){
            requiredArgs = requiredArgsAnnotation.value();
        }
        // names and types are parallel arrays, so a length mismatch is reported as a configuration
        // error instead of pairing names with the wrong types.
        if(names.length != types.length){
            throw new ConfigException("Annotation MethodArgsDefine on method " + methodName + " error");
        }else{
            for(int i=0; i<names.length; i++){
				String paramComment = DocXmlParser.getParamComment(methodElement, names[i]);
                sb.append("\n\t\t\t\t\t<wadl:param name=\"").append(names[i]).append("\" type=\"xsd:").append(parseType(types[i]).getSimpleName().toLowerCase()).append("\" required=\"");
                boolean required = false;
                // A name is marked required only if it appears verbatim in the RequiredArgs list.
                // Without that annotation every parameter is written with required false.
                for(String arg : requiredArgs) {
                    if(names[i].equals(arg)) {
                        required = true;
                    }
                }
                sb.append(required).append("\" style=\"query\"");
                // Both the primitive and the wrapper boolean get exactly the two options true and
                // false.
                if(boolean.class.equals(types[i]) || Boolean.class.equals(types[i])) {
                	sb.append(">");
                    sb.append(getDoc(paramComment, "\t\t\t\t\t\t"));
                	sb.append("\n\t\t\t\t\t\t<wadl:option value=\"true\"/>");
                	sb.append("\n\t\t\t\t\t\t<wadl:option value=\"false\"/>");
                	sb.append("\n\t\t\t\t\t</wadl:param>");
                } else if(types[i].isEnum()) {
                    sb.append(">");
                    sb.append(getDoc(paramComment, "\t\t\t\t\t\t"));
					// Enum constants are fetched by calling the static values method reflectively,
					// and each option value is the constant's toString result, which defaults to
					// its declared name.
					Method m = types[i].getMethod("values");
					Object[] enumValues = (Object[]) m.invoke(null);
					for(Object e : enumValues) {
						sb.append("\n\t\t\t\t\t\t<wadl:option value=\"").append(e).append("\"/>");
					}
					sb.append("\n\t\t\t\t\t</wadl:param>");
                } else {
                	if(paramComment != null && paramComment.trim().length() > 0){
                		sb.append(">");
                		// Only bean-like types, meaning anything other than String, primitives,
                		// wrappers and Date, get a JSON schema appended to their comment. The
                		// false flag selects the parameter layout with its JSON schema prefix.
                		if(!types[i].equals(String.class) && !types[i].isPrimitive() && !types[i].equals(Date.class) && !isWrapClass(types[i])) {
                			sb.append(getDoc(paramComment, "\t\t\t\t\t\t", types[i], false));
                		} else {
                			sb.append(getDoc(paramComment, "\t\t\t\t\t\t"));
                		}
                		sb.append("\n\t\t\t\t\t</wadl:param>");
                    } else {
                        sb.append("/>");
                    }
                }
            }
        } 
        return sb.toString();
    }
	
	/**
	 * Treats a class as a wrapper when it has a public static TYPE field holding a primitive
	 * class; any reflection failure, including a missing field, means false.
	 */
	private static boolean isWrapClass(Class clz) {
		try {
			return ((Class) clz.getField("TYPE").get(null)).isPrimitive();
		} catch (Exception e) {
			return false;
		}
	}
    
    
    /**
     * The representation is written self-closing when there is no return comment, so the JSON
     * schema of the return type is produced only when javadoc text exists for it.
     */
    private static String parseComplexType(Class type, String comment){
        StringBuffer sb = new StringBuffer("<wadl:representation mediaType=\"application/json\"");
        if(comment != null && comment.trim().length() > 0){
            sb.append(">");
            sb.append(getDoc(comment, "\t\t\t\t\t\t", type, true));
            sb.append("\n\t\t\t\t\t</wadl:representation>");
        }else{
            sb.append("/>");
        }
        return sb.toString();
    }
    
    /**
     * Returns an empty string for null or blank text so callers can append the result
     * unconditionally. The comment is placed inside CDATA unchanged, without line breaks of its
     * own.
     */
    private static String getDoc(String comment, String initSpaces){
        if(comment != null && comment.trim().length() > 0){
            StringBuffer sb = new StringBuffer();
            sb.append("\n").append(initSpaces).append("<wadl:doc>");
            sb.append("\n").append(initSpaces).append("\t").append("<![CDATA[");
            sb.append(comment);
            sb.append("]]>");
            sb.append("\n").append(initSpaces).append("</wadl:doc>");
            return sb.toString();
        }else{
            return "";
        }
    }
    
    /**
     * With isResult true the schema is framed as a sample JSON result followed by a sample error
     * message; with false it is prefixed by a JSON schema label. The schema is indented three tabs
     * deeper than the doc element so it lines up inside the CDATA block.
     */
    private static String getDoc(String comment, String initSpaces, Class argType, boolean isResult){
        if(comment != null && comment.trim().length() > 0){
            StringBuffer sb = new StringBuffer();
            sb.append("\n").append(initSpaces).append("<wadl:doc>");
            sb.append("\n").append(initSpaces).append("\t").append("<![CDATA[");
            sb.append("\n").append(initSpaces).append("\t\t").append(comment);
            sb.append("\n").append(initSpaces).append("\t\t").append(isResult? "{\"result\":\"" : "JSON schema:");
            sb.append("\n").append(initSpaces).append("\t\t\t");
            if (argType != null) {
            	String jsonSchema = new JsonSchemaGenerator().bean2JsonSchema(argType, initSpaces+"\t\t\t");
            	sb.append(jsonSchema);
            }
            sb.append("\n");
            if(isResult) {
            	sb.append(initSpaces).append("\t\t").append("\"}");
                sb.append("\n").append(initSpaces).append("\t\t").append("{\"errorMessage\":\"XXXXXX\"}");
                sb.append("\n");
            }
            sb.append(initSpaces).append("\t").append("]]>");
            sb.append("\n").append(initSpaces).append("</wadl:doc>");
            return sb.toString();
        }else{
            return "";
        }
    }
}
