/*
 * Generates Java source text that packs a Map of values into TibrvMsg messages, with one public
 * encoder per named element. genJava writes a dispatcher keyed on each element's message name,
 * then has format build each element's top-level encoder. format and the fmtOne* methods walk the
 * element metadata recursively, add one private helper per record or sequence type to the shared
 * mFuncs list, and return the generated helper's name to their caller. Helper and variable names
 * come from a static counter, so they stay distinct across calls, while mFuncs is cleared at each
 * genJava start and emitted after the encoders.
 */
package com.tibco.ax.fw.tools;

import com.tibco.ax.fw.util.aemeta.AESchemaConstants;
import com.tibco.ax.fw.util.aemeta.ComplexElemData;
import com.tibco.ax.fw.util.aemeta.ComplexType;
import com.tibco.ax.fw.util.aemeta.SimpleType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CodeGenTibrvBO
	implements AESchemaConstants
{
	/** generate java code for encoding the tibco data */
	public StringBuffer genJava(String[] elements, Map metaData)
		throws Exception
	{
		StringBuffer code=new StringBuffer(10240);
		
		// Drops helpers left from an earlier call on this instance; the static name counter is not
		// reset, so numbering keeps rising.
		mFuncs.clear();
		code.append("public static TibrvMsg encodeTibrv(String reqType, Map values) throws TibrvException\n");
		code.append("{\n");
		   // Each element adds one "if ... return ...; else" pair, and the final "return null"
		   // closes the last else, so an unmatched reqType yields null and an empty array gives a
		   // method that only returns null. The test uses the metadata message name, but the
		   // called method is named from the element key: key "Order" with message name
		   // "order.new" gives if ("order.new".equals(reqType)) return tibrv_encodeOrder(values).
		   for (int j=0;j<elements.length;j++)
			{
					String elem=elements[j];
					ComplexElemData elemData=(ComplexElemData)metaData.get(elem);
					elem=elemData.getMsgName();
		    	
		    	code.append("if (\"").append(elem).append("\"").append(".equals(reqType)) return tibrv_encode").append(elements[j]).append("(values);\n");
		    	code.append("else\n");
		    }
		    code.append("return null;\n");
		code.append("}\n");
		
    	for (int j=0;j<elements.length;j++)
		{
				String elem=elements[j];
				ComplexElemData elemData=(ComplexElemData)metaData.get(elem);
	    	
	    	    code.append(format(elem,elemData));
	    	}
	    	// Helpers follow all public encoders in the order they were completed, so nested
	    	// helpers come before the helpers that call them; Java method order does not affect
	    	// compilation.
	    	for (int i=0;i<mFuncs.size();i++)
	    	{
	    		code.append(mFuncs.get(i));
	    	}
		return code;
	}

	/**
	 * Builds the public tibrv_encode<ID> method: fixed header fields, the prefix list, then the
	 * ^data^ field filled by the element's top-level helper.
	 */
	private StringBuffer format(String ID, ComplexElemData elemData)
		throws Exception
	{
		StringBuffer code=new StringBuffer(10240);
		String var="aeMsg";
		String func;
		
		code.append("public static TibrvMsg tibrv_encode").append(ID).append("(Map values").append(") throws TibrvException\n");
		code.append("{\n");
		code.append("TibrvMsg ").append(var).append("=new TibrvMsg();\n");
		code.append(var).append(".add(\"^pfmt^\", new Short((short)").append(10).append("));\n");
		code.append(var).append(".add(\"^ver^\", new Short((short)").append(30).append("));\n");
		code.append(var).append(".add(\"^type^\", new Short((short)").append(1).append("));\n");
		
		Map pfxs=elemData.getPrefixList();
		String[] p=(String[])pfxs.keySet().toArray(new String[0]);
		int i=0; 
		// The top-level helper is generated first so its name is known for the ^data^ line; any
		// nested helpers reach mFuncs as a side effect.
		func=fmtOneElement(elemData.getPrefixList(), elemData, null);
		
		// Numbering is "default", then each prefix key as "1".."n" in keySet order, then n+1 for
		// the scalar namespace; two prefixes give "1", "2", "3". The ^idx^ values that helpers
		// write are positions in the same keySet plus one, so they point at these entries.
		code.append("TibrvMsg prefixList=new TibrvMsg();\n");
		code.append("prefixList.add(\"default\", \"/tibco/public/scalar/ae\");\n");
		for (i=0;i<p.length;i++)
		{
			String n=p[i];
			
			code.append("prefixList.add(\"");
			code.append(i+1);
			code.append("\", \"");
			code.append(n);
			code.append("\");\n");
		}
		// After the loop i equals p.length, so i+1 is the next free number.
		code.append("prefixList.add(\"");
		code.append(i+1);
		code.append("\", \"");
		code.append("/tibco/public/scalar/ae");
		code.append("\");\n");
		code.append(var).append(".add(\"^prefixList^\", prefixList);\n");
		code.append(var).append(".add(\"^data^\",").append(func).append("(values));\n");
		code.append("return ").append(var).append(";\n");
		code.append("}\n");
		
		return code;
	}
	
	/**
	 * Chooses the helper kind from cpx.isSequence(): sequences get a list helper, others a record
	 * helper over the referenced element data. Returns the helper's name.
	 */
	private String fmtOneComplexType(Map prefixList, String fld, ComplexType cpx) 
		throws Exception
	{
		ComplexElemData celem=cpx.getDataRef();
		String func=cpx.isSequence()?fmtOneSeq(prefixList, celem, cpx):fmtOneElement(prefixList, celem, cpx);
		
		return func;
	}

	private String fmtOneSeq(Map prefixList, ComplexElemData elemData, ComplexType cpx)
		throws Exception
	{
		// The class name and directory come from the type's declared AE type and directory, not
		// from elemData. dirLoc is the directory's position among the prefix keys; if the
		// directory is absent it stays -1, so ^idx^ becomes 0.
		String aeLocal=elemData.getAEClassName();
		String aeDir=elemData.getAEClassDir();
		Map pfx=prefixList;
		String[] pfxList=(String[])pfx.keySet().toArray(new String[0]);
		int dirLoc=-1;
		
		String aeClass=cpx.getDeclAEType();
		aeDir=cpx.getDeclAEDir();
		aeLocal=elemData.getAEClassName();

		for (int i=0;i<pfxList.length;i++)
		{
			if (pfxList[i].equals(aeDir))
			{
				dirLoc=i;
				break;
			}
		}
		
		StringBuffer code=new StringBuffer(10240);
		String func=getNextFuncVar(), var=getNextMsgVar();
		
		// The per-entry helper is built first so its name can go into the loop, and it enters
		// mFuncs before this helper.
		String seq=fmtOneSeqElement(prefixList, elemData, cpx);
		
		code.append("private static TibrvMsg ").append(func).append("(Map values) ").append(" throws TibrvException\n");
		code.append("{\n");
		code.append("TibrvMsg ").append(var).append("=new TibrvMsg();\n");
		code.append(var).append(".add(\"^class^\",\"").append(aeClass).append("\");\n");
		code.append(var).append(".add(\"^idx^\",").append("new Integer(").append(dirLoc+1).append("));\n");
		code.append("Object obj;\n");
		code.append("int j=0;\n");
		// The generated loop numbers entries ^1^, ^2^, ... in the input map's value order. Each
		// entry is cast to Map, so a non-Map entry raises ClassCastException at run time.
		code.append("for (Iterator it=values.values().iterator(); it.hasNext();)\n");
		code.append("{\n");
		code.append("obj=it.next();\n");
		code.append("++j;\n");
		code.append(var).append(".add(\"^\"").append("+j+").append("\"^\",").append(seq).append("((Map)obj));\n");
		code.append("}\n");
		code.append("return ").append(var).append(";\n");
		code.append("}\n");
		
		mFuncs.add(code);
		
		return func;
	}
	
	private String fmtOneElement(Map prefixList, ComplexElemData elemData, ComplexType cpx)
		throws Exception
	{
		// Builds a record helper: ^class^ and ^idx^, then a guarded add for each child field. Its
		// name is reserved before recursion, but its code joins mFuncs only after the loop, so
		// nested helpers are listed earlier.
		String aeLocal=elemData.getAEClassName();
		String aeDir=elemData.getAEClassDir();
		Map pfx=prefixList, cs=elemData.getChildren();
		String[] pfxList=(String[])pfx.keySet().toArray(new String[0]);
		int dirLoc=-1;
		
		String aeClass=aeLocal;
		for (int i=0;i<pfxList.length;i++)
		{
			if (pfxList[i].equals(aeDir))
			{
				dirLoc=i;
				break;
			}
		}
		
		StringBuffer code=new StringBuffer(10240);
		String func=getNextFuncVar(), msg=getNextMsgVar();
		code.append("private static TibrvMsg ").append(func).append("(Map values) ").append(" throws TibrvException\n");
		code.append("{\n");
		code.append("TibrvMsg ").append(msg).append("=new TibrvMsg();\n");
		code.append("Object obj;\n");
		code.append(msg).append(".add(\"^class^\",").append("\"").append(aeClass).append("\");\n");
		code.append(msg).append(".add(\"^idx^\",new Integer(").append(new Integer(dirLoc+1)).append("));\n");
		
		for (Iterator it=cs.keySet().iterator(); it.hasNext();)
		{
			String fld=(String)it.next();
			Object obj=cs.get(fld);
			
			// A complex child recurses for its helper. The generated code encodes the field only
			// when its runtime value is a Map; missing or mismatched fields are skipped silently.
			if (obj instanceof ComplexType)
			{
				String f=fmtOneComplexType(prefixList, fld, (ComplexType)obj);
				code.append("obj=values.get(\"").append(fld).append("\");\n");
				code.append("if (obj instanceof Map)\n");
				code.append(msg).append(".add(\"").append(fld).append("\",").append(f).append("((Map)obj));\n");
			}
			else if (obj instanceof SimpleType)
			{
				SimpleType sim=(SimpleType)obj;
				String type=sim.getValueType();
				StringBuffer b=new StringBuffer(1024);
				code.append("obj=values.get(\"").append(fld).append("\");\n");
				// A binary field is wrapped in a nested message with its own ^class^, ^idx^ and
				// ^value^, and only when the value is a byte[]. The nested variable comes from the
				// shared counter, so it cannot clash with msg.
				if ("binary".equals(type))
				{
					String var=getNextMsgVar();
					b.append("TibrvMsg ").append(var).append("=new TibrvMsg();\n");
					b.append(var).append(".add(").append("\"^class^\",").append("\"binary\");\n");
					b.append(var).append(".add(").append("\"^idx^\",").append("\"default\");\n");
					b.append(var).append(".add(").append("\"^value^\",").append("obj").append(");\n");
					b.append(msg).append(".add(\"").append(fld).append("\",").append(var).append(");\n");
					
					code.append("if (obj instanceof byte[])\n");
					code.append("{\n");
					code.append(b);
					code.append("}\n");
				}
				else 
				{
					// Other simple types are added as-is whenever the value is non-null.
					code.append("if (obj != null)\n");
					code.append(msg).append(".add(\"").append(fld).append("\",").append("obj").append(");\n");
				}
			}
			else
			{
				// A child that is neither ComplexType nor SimpleType aborts the whole generation.
				throw new Exception("Unexpected Type: "+obj.getClass().getName());
			}
		}
		code.append("return ").append(msg).append(";\n");
		code.append("}\n");
		mFuncs.add(code);

		return func;
	}	

	private String fmtOneSeqElement(Map prefixList, ComplexElemData elemData, ComplexType cpx)
		throws Exception
	{
		// Builds the helper that fmtOneSeq's generated loop calls for each entry; its field
		// handling matches fmtOneElement.
		String aeLocal=elemData.getAEClassName();
		String aeDir=elemData.getAEClassDir();
		Map pfx=prefixList, cs=elemData.getChildren();
		String[] pfxList=(String[])pfx.keySet().toArray(new String[0]);
		int dirLoc=-1;
		
		String aeClass=aeLocal;
		for (int i=0;i<pfxList.length;i++)
		{
			if (pfxList[i].equals(aeDir))
			{
				dirLoc=i;
				break;
			}
		}
		
		StringBuffer code=new StringBuffer(10240);
		String func=getNextFuncVar(), msg=getNextMsgVar();
		
		code.append("private static TibrvMsg ").append(func).append("(Map values) ").append(" throws TibrvException\n");
		code.append("{\n");
		code.append("TibrvMsg ").append(msg).append("=new TibrvMsg();\n");
		code.append("Object obj;\n");
		code.append(msg).append(".add(\"^class^\",").append("\"").append(aeClass).append("\");\n");
		code.append(msg).append(".add(\"^idx^\",new Integer(").append(new Integer(dirLoc+1)).append("));\n");
		
		for (Iterator it=cs.keySet().iterator(); it.hasNext();)
		{
			String fld=(String)it.next();
			Object obj=cs.get(fld);
			
			if (obj instanceof ComplexType)
			{
				String f=fmtOneComplexType(prefixList, fld, (ComplexType)obj);
				code.append("obj=values.get(\"").append(fld).append("\");\n");
				code.append("if (obj instanceof Map)\n");
				code.append(msg).append(".add(\"").append(fld).append("\",").append(f).append("((Map)obj));\n");
			}
			else if (obj instanceof SimpleType)
			{
				SimpleType sim=(SimpleType)obj;
				String type=sim.getValueType();
				StringBuffer b=new StringBuffer(1024);
				code.append("obj=values.get(\"").append(fld).append("\");\n");
				if ("binary".equals(type))
				{
					String var=getNextMsgVar();
					b.append("TibrvMsg ").append(var).append("=new TibrvMsg();\n");
					b.append(var).append(".add(").append("\"^class^\",").append("\"binary\");\n");
					b.append(var).append(".add(").append("\"^idx^\",").append("\"default\");\n");
					b.append(var).append(".add(").append("\"^value^\",").append("obj").append(");\n");
					b.append(msg).append(".add(\"").append(fld).append("\",").append(var).append(");\n");
					
					code.append("if (obj instanceof byte[])\n");
					code.append("{\n");
					code.append(b);
					code.append("}\n");
				}
				else 
				{
					code.append("if (obj != null)\n");
					code.append(msg).append(".add(\"").append(fld).append("\",").append("obj").append(");\n");
				}
			}
			else
			{
				throw new Exception("Unexpected Type: "+obj.getClass().getName());
			}
		}
		code.append("return ").append(msg).append(";\n");
		code.append("}\n");
		mFuncs.add(code);
		
		return func;
	}	

	private String getNextFuncVar()
	{
		// Both name generators share sIDX, so the first two calls give "func1" and then "msg2",
		// and each call returns a fresh number.
		int n=++sIDX;
		String f="func"+n;
		
		return f;
	}
	
	private String getNextMsgVar()
	{
		int n=++sIDX;
		String f="msg"+n;
		
		return f;
	}
	
	/**
	 * Static, so numbering carries across instances and genJava calls.
	 */
	private static int sIDX=0;
	
	/**
	 * Per-instance list of generated helper bodies, in completion order.
	 */
	private List mFuncs=new ArrayList();
}
