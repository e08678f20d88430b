/*
 * Writes indented XML to a Writer, tracking nesting depth in the level field so that each line is
 * indented by one space per open element. The XML declaration is written as soon as the object is
 * built. Callers must pair every startNode with an endNode of the same name, since only level, not
 * the element name, is tracked. Leaf elements are written either with their value in CDATA or with
 * their value as is, and an empty or null value yields a self-closing tag.
 */
package com.tibco.ax.fw.cfg.api.wadl.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * output xml format
 * 
 */
public class XMLWriter {
	private Writer writer;
	private int level = 0;

	public XMLWriter(Writer writer) throws IOException {
		this.writer = writer;
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}
	
	public void addText(String name, String value) throws IOException {
		indent();
		writer.append("<" + name);
        if(value != null && value.length() > 0){
            writer.write(">");
            writer.write("<![CDATA[");
            writer.write(value);
            writer.write("]]>");
            writer.append("</"+name+">");
        }else{
            writer.append("/>");
        }
		writer.append("\n");
	}

	/**
	 * Unlike addText, the value is written without a CDATA wrapper, so any markup it contains
	 * becomes part of the document.
	 */
	public void addData(String name, String value) throws IOException {
		indent();
		writer.append("<" + name);
        if(value != null && value.length() > 0){
            writer.write(">");
            writer.write(value);
            writer.append("</"+name+">");
        }else{
            writer.append("/>");
        }
        writer.append("\n");
	}

	public void startNode(String name) throws IOException {
		startNode(name,null);
	}

	@SuppressWarnings("unchecked")
	public void startNode(String name, Map map) throws IOException {
		indent();
		// The level is raised after this line's indent, so the opening tag sits at the parent
		// depth while its children sit one space deeper.
		level++;
		writer.append("<" + name);
		if (map != null) {
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String aname = (String) iter.next();
				String avalue = (String) map.get(aname);
				writer.write(' ');
				writer.write(aname);
				writer.write("=\"");
				writer.write(avalue);
				writer.write('"');
			}
		}
		writer.append(">");
		writer.append("\n");
	}

	public void endNode(String name) throws IOException {
		// Decrementing before indenting puts the closing tag at the same depth as its opening tag.
		level--;
		indent();
		writer.append("</" + name + ">");
		writer.append("\n");
	}
	
	public void close() throws IOException {
		writer.close();
	}	

	private void indent() throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < level; i++) {
			sb.append(" ");
		}
		writer.append(sb.toString());
	}

}
