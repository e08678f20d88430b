/*
 * Looks up documentation text in XML shaped like Javadoc2XmlConverter's output. getRoot loads the
 * document, getClassElement finds a class child by name, getMethodElement finds a method child,
 * and getParamComment or getReturnComment read the doc text below it. Each step takes the element
 * returned by the previous step. getClassElement, getMethodElement and getParamComment treat a
 * null parent as having no children, so a failed lookup surfaces as null. Name attributes are
 * compared ignoring case.
 */
package com.tibco.ax.fw.cfg.api.wadl.util;

import com.tibco.ax.fw.util.XMLDomHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocXmlParser {
	
	/**
	 * Returns null without parsing when XMLDomHelper supplies no builder; parse errors propagate
	 * to the caller.
	 */
	public static Element getRoot(String fileName) throws Exception {
		
		Element root = null;
		DocumentBuilder docBuilder = XMLDomHelper.newDocBuilder();
		if (docBuilder != null) {
			Document doc = docBuilder.parse(fileName);
			root = doc.getDocumentElement();
		}
		
		return root;
	}
	
	public static Element getClassElement(Element root, String className) throws Exception {
		List<Element> classElements = new ArrayList<Element>();
		
		if (root != null) {
			classElements = XMLDomHelper.findChildElementList(root, null, "class");
		}
		
		for (Element e : classElements) {
			String name = XMLDomHelper.getAttributeValue(e, null, "name");
			if (className.equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * A single name match is returned without checking its parameters. Among several overloads,
	 * the first whose parameter names equal paramNames as sets is returned, e.g. [id, name]
	 * matches parameters name, id. This comparison is case-sensitive, and a null paramNames
	 * matches only a method without parameter elements.
	 */
	public static Element getMethodElement(Element classElement, String methodName, String[] paramNames) throws Exception {
		List<Element> methodElements = new ArrayList<Element>();
		List<Element> resultElements = new ArrayList<Element>();
		Element methodElement = null;
		
		if (classElement != null) {
			methodElements = XMLDomHelper.findChildElementList(classElement, null, "method");
		}
		
		for (Element e : methodElements) {
			String name = XMLDomHelper.getAttributeValue(e, null, "name");
			if (methodName.equalsIgnoreCase(name)) {
				methodElement = e;
				resultElements.add(e);
			}
		}
		
		if (resultElements.size() == 1) {
			return methodElement;
		} else if (resultElements.size() > 1) {
			List params = new ArrayList<String>();
			if (paramNames != null) {
				params = Arrays.asList(paramNames);
			}
			for (Element e : resultElements) {
				List<Element> paramElements = XMLDomHelper.findChildElementList(e, null, "parameter");
				// compare the documented parameter names with the requested ones
				List<String> paramElementNames = new ArrayList<String>();
				for (Element paramElement : paramElements) {
					paramElementNames.add(XMLDomHelper.getAttributeValue(paramElement, null, "name"));
				}
				if (paramElementNames.containsAll(params) && params.containsAll(paramElementNames)) {
					return e;
				}
			}
		}
		
		return null;
	}
	
	public static String getParamComment(Element methodElement, String paramName) throws Exception {
		List<Element> paramElements = new ArrayList<Element>();
		if (methodElement != null) {
			paramElements = XMLDomHelper.findChildElementList(methodElement, null, "parameter");
		}
		
		for (Element e : paramElements) {
			String name = XMLDomHelper.getAttributeValue(e, null, "name");
			if (paramName.equalsIgnoreCase(name)) {
				return getDoc(e);
			}
		}
		
		return null;
	}
	
	public static String getReturnComment(Element methodElement) throws Exception {
		
		return getDoc(XMLDomHelper.findChildElement(methodElement, null, "return"));
	}
	
	
	/**
	 * Returns the doc child's text unchanged, or null when it is missing or only whitespace.
	 */
	public static String getDoc(Element e) throws Exception {
		String doc = XMLDomHelper.getChildElementValue(e, null, "doc");
		if (doc != null && doc.trim().length() > 0) {
    		StringBuffer sb = new StringBuffer();
    		sb.append(doc);
    		return sb.toString();
		}
		
		return null;
	}

}
