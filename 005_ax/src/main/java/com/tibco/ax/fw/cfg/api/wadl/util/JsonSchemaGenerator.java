/*
 * Produces indented JSON schema text for a Java type by reflection. bean2JsonSchema writes the
 * type keyword and, for enums, arrays, lists, sets and beans, appends getSpecification's output.
 * getSpecification calls back into bean2JsonSchema for array components and getter return types,
 * so the two recurse through the bean graph. Recursion is cut by instance state: expandingBeans
 * holds the beans being expanded, and loopNestedBean records a type whose getter returns itself
 * and is never reset between calls.
 */
package com.tibco.ax.fw.cfg.api.wadl.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonSchemaGenerator {
	
	/**
	 * Set when a getter returning its own declaring type is met; from then on, getters returning
	 * that type are skipped. For example, Node.getParent() appears in Node's properties, but the
	 * nested Node schema lists no parent.
	 */
	public Class loopNestedBean = null;
	
	/**
	 * Bean types whose properties are currently being expanded.
	 */
	private final Set<Class> expandingBeans = new HashSet<Class>();
	
	/**
	 * transfer a bean to a json schema
	 */
	public String bean2JsonSchema(Class type, String initSpaces) {
				
	  		StringBuffer sb = new StringBuffer("{");
	  		sb.append("\n\t");
	  		sb.append(initSpaces);
	  		sb.append("\"type\":");
			
			// Character maps to string; Date, Long, Float and Double map to number.
			if (String.class.equals(type) || Character.class.equals(type)) {
				sb.append("\"string\"");
			} else if (type.isPrimitive()) {
				if (int.class.equals(type) || byte.class.equals(type) || short.class.equals(type)) {
					sb.append("\"integer\"");
				} else if (boolean.class.equals(type)) {
					sb.append("\"boolean\"");
				} else if (char.class.equals(type)) {
					sb.append("\"string\"");
				} else if (long.class.equals(type) || float.class.equals(type) || double.class.equals(type)) {
					sb.append("\"number\"");
				}
			} else if (Date.class.equals(type) || Long.class.equals(type) || Float.class.equals(type) || Double.class.equals(type)) {
				sb.append("\"number\"");
			} else if (Boolean.class.equals(type)) {
				sb.append("\"boolean\"");
			} else if (Integer.class.equals(type) || Byte.class.equals(type) || Short.class.equals(type)) {
				sb.append("\"integer\"");
			} else if (type.isEnum()) {
				sb.append("\"string\",");
				sb.append(getSpecification(type, new StringBuffer("").append(initSpaces).toString()));
			} else if (implementsInterface(type, List.class) || implementsInterface(type, Set.class)) {
				sb.append("\"array\",");
				sb.append(getSpecification(type, new StringBuffer("").append(initSpaces).toString()));
				
			
			} else if (type.isArray()) {
				sb.append("\"array\",");
				sb.append(getSpecification(type, new StringBuffer("").append(initSpaces).toString()));
				
			} else if (implementsInterface(type, Map.class)) {
				sb.append("\"object\"");
			} else {
				sb.append("\"object\",");
				// add returns false when this type is already being expanded higher up, and the
				// removal is then skipped so the outer level keeps its entry.
				boolean added = expandingBeans.add(type);
				String specification = getSpecification(type, new StringBuffer("").append(initSpaces).toString());
				if (added) {
					expandingBeans.remove(type);
				}
				if (specification != null && specification.trim().length() != 0) {
					sb.append(specification);
				} else {
					// With no properties, the comma after "object" is removed, giving just the
					// type.
					sb.deleteCharAt(sb.length() - 1);
				}
				
		}
		
		sb.append("\n");
		   sb.append(initSpaces);
		sb.append("}");
		
		return sb.toString();
	}
	
	public String getSpecification(Class type, String initSpaces) {
	  	StringBuffer sb = new StringBuffer();
	  	boolean isNull = true;
	  	 
		if (type.isEnum()) {
			sb.append("\n\t");
			sb.append(initSpaces);
			sb.append("\"enum\":[");
			// values() is static, so invoke ignores its target; enum Color {RED, GREEN} yields
			// ["RED","GREEN"], and on reflection failure the list stays empty.
			Method m = null;
			Object[] values = new Object[0];
			try {
				m = type.getMethod("values", null);
				values = (Object[])m.invoke(type, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < values.length; i++) {
				Object val = values[i];
				sb.append("\"" + val);
				if (i != values.length - 1) {
					sb.append("\",");
				} else {
					sb.append("\"");
				}
			}
			sb.append("]");
		
		} else if (implementsInterface(type, List.class) || implementsInterface(type, Set.class)) {
			sb.append("\n\t");
			sb.append(initSpaces);	
			sb.append("\"items\":{\"type\":\"any\"}");
			
		} else if (type.isArray()) {
			sb.append("\n\t");
			sb.append(initSpaces);
			sb.append("\"items\":");
			sb.append(bean2JsonSchema(type.getComponentType(), new StringBuffer("\t").append(initSpaces).toString()));
		} else {
			sb.append("\n\t");
			sb.append(initSpaces);
			sb.append("\"properties\":{");
			Method[] methods = type.getMethods();
			for (int i = 0 ; i < methods.length ; i ++ ) {
				String methodName = methods[i].getName();
				// Only get-prefixed methods other than getClass count, so is-prefixed getters are
				// ignored. A getter is skipped if it returns loopNestedBean, or if it returns a
				// bean being expanded further up, unless that bean is type itself.
				if (methodName.startsWith("get")
						&& !methodName.equalsIgnoreCase("getClass")
						&& !methods[i].getReturnType().equals(loopNestedBean)
						&& !(expandingBeans.contains(methods[i].getReturnType()) && !methods[i].getReturnType().equals(type))) {
					
						// Strips get and lowers a leading capital, so getUserName becomes
						// userName.
						String property = methodName.substring(3, methodName.length());
						sb.append("\n\t\t");
						sb.append(initSpaces);
						sb.append("\"");
						sb.append(initcap(property));
						sb.append("\"");
						sb.append(":");
						if (methods[i].getReturnType().equals(type)) {	// remember a self-referencing type so it is not expanded again
							loopNestedBean = type;
						}
						sb.append(bean2JsonSchema(methods[i].getReturnType(), new StringBuffer("\t\t").append(initSpaces).toString()));
						sb.append(",");
						isNull = false;
				}
				// Runs once, after the last method, and removes the comma trailing the last
				// property written; if none was written, the result is discarded below.
				if (i == methods.length - 1) {
				   sb.deleteCharAt(sb.length() - 1);
				}
			}
			
			if (isNull) {
				return "";
			}
			
			sb.append("\n\t");
			sb.append(initSpaces);
	        sb.append("}");
		}
		return sb.toString();
	}
	
	
	private static String initcap(String s) {
		if (s == null || s.trim().length() == 0) {
			return "";
		}
		char[] chars = new char[1];
		chars[0] = s.charAt(0);
		String temp = new String(chars);
		if (chars[0] >= 'A' && chars[0] <= 'Z') {
			return  s.replaceFirst(temp, temp.toLowerCase());
		} else {
			return s;
		}
	}
	
	
	/**
	 * Checks only the class itself and the interfaces it declares directly. ArrayList, which
	 * declares List, matches, but a class inheriting List only through its superclass does not.
	 */
	private static Boolean implementsInterface(Class clas, Class interf) {
		if (clas.equals(interf)) {
			return true;
		}
		
		for (Class c : clas.getInterfaces()) {
			if (c.equals(interf)) {
				return true;
			}
		}
		
		return false;
	}



}
