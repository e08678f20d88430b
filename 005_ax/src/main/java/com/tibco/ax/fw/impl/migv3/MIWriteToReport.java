/*
 * Writes a plain-text migration report through one static PrintWriter shared by the whole process.
 * initPrintWriter must run first: it clears the report's directory, opens the file as UTF-8 and
 * sets isInternal, which decides whether the detail printers write anything. Every print method
 * ends in println, which flushes after each line. closePrintWriter closes the writer and drops it,
 * so further printing needs a new initPrintWriter call.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

public class MIWriteToReport
{
    /**
     * When false, the printHeadingNln methods write nothing and MIUser and MIUtil print no stack
     * traces.
     */
    public static boolean isInternal =false; 
    public static PrintWriter m_pw;
    public static String TAB0="";
    public static String TAB1=" ";
    public static String TAB2="  ";
	public static String TAB3="   ";
	public static boolean HEADING=true;
	public static boolean NO_HEADING=true;
    
    public static void initPrintWriter(String MigrationReport, boolean _isInternal) throws Exception
	{
			
		isInternal=_isInternal;	
		File f = new File(MigrationReport); 
		// If the report already exists, everything inside its parent directory is deleted, not
		// only the report. For out/report.txt every file and subfolder under out goes, while out
		// itself stays. A file that can't be deleted makes this throw before the writer opens.
		if(f.exists()){
			File parentDir = f.getParentFile();
			if(parentDir!=null)
				deleteDirectory(parentDir);  
		}
		File fdir = f.getParentFile();
		if(fdir!=null)
			fdir.mkdirs();
		m_pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(MigrationReport),"UTF-8"));
		System.out.println("Initialising summary report " +f.getAbsolutePath() );			
	}
	
	public static void printWarning(String warn){
		println("",TAB0,HEADING);
		println("------------------------------------WARNING------------------------------------",TAB0,HEADING);
		println(warn,TAB0,HEADING);
		println("------------------------------------WARNING------------------------------------",TAB0,HEADING);		
	}
	
	public static void printError(String err){
		println("",TAB0,HEADING);
		println("------------------------------------ERROR------------------------------------",TAB0,HEADING);
		println(err,TAB0,HEADING);
		println("------------------------------------ERROR------------------------------------",TAB0,HEADING);		
	}	

	public static void printEnd(String ending){
		println("",TAB0,HEADING);
		println("===============================================================",TAB0,HEADING);
		println(ending,TAB0,HEADING);
		println("===============================================================",TAB0,HEADING);		
	}	

	public static void printHeading(String s){
		println("",TAB0,HEADING);	
		println("##########################################",TAB0,HEADING);
		println(s,TAB0,HEADING);
		println("##########################################",TAB0,HEADING);		
	}	
	
	/**
	 * Unlike the ln variants, the numbered headings always print, indented by the matching TAB.
	 */
	public static void printHeading0(String s){
		printHeading(s,TAB0,HEADING);
	}
	
	public static void printHeading1(String s){
		printHeading(s,TAB1,HEADING);
	}
	
	public static void printHeading2(String s){
		printHeading(s,TAB2,HEADING);
	}	
	
	public static void printHeading3(String s){
		printHeading(s,TAB3,HEADING);
	}		
	
	/**
	 * Key and value are joined with " , ", so a null value still prints: printHeading0ln("a",
	 * null) writes "a , null".
	 */
	public static void printHeading0ln(String key,Object value){
	    if(isInternal)
			println(key+" , "+value,TAB0,NO_HEADING);
	}
	public static void printHeading0ln(Object o){
	    if(isInternal)
			println(o,TAB0,NO_HEADING);
	}	
	public static void printHeading1ln(Object key,Object value){
		if(isInternal)
	 	   println(key+" , "+value,TAB1,NO_HEADING);
	}
	public static void printHeading1ln(Object o){
		if(isInternal)
			println(o,TAB1,NO_HEADING);
	}	 	
		
	public static void printHeading1ln(Vector v){
	    if(isInternal)
			printVector(v,TAB1,NO_HEADING);
	}
	public static void printHeading2ln(Object key,Object value){
	    if(isInternal)
			println(key+" , "+value,TAB2,NO_HEADING);
	}
		
	public static void printHeading2ln(Vector v){
	    if(isInternal)
	    	printVector(v,TAB2,NO_HEADING);
	}	
	public static void printHeading2ln(Object o){
	    if(isInternal)
			println(o,TAB2,NO_HEADING);
	}	
	public static void printHeading3ln(Object o,Object o2){
	    if(isInternal)
			println(o+" , "+o2,TAB3,NO_HEADING);
	}
	public static void printHeading3ln(Vector v){
	   if(isInternal)
	    	printVector(v,TAB3,NO_HEADING);
	}	
	public static void printHeading3ln(Object o){
	   if(isInternal)
			println(o,TAB3,NO_HEADING);
	}	
				

	public static void printHeading(String s,String tab,boolean heading){
		println("",tab,heading);	
		println(s,tab,heading);
		println("------------------------------------------------------",tab,heading);
	}
	
	/**
	 * Elements must be Strings. An empty vector writes nothing; otherwise the lines are followed
	 * by one blank line with no indentation.
	 */
	public static void printVector(Vector v, String tab, boolean heading){
		if(v.size()==0){
			return;
		}  	
		Iterator  iter = v.iterator();
		while(iter.hasNext()){
		  	String s = (String)iter.next();				
			println(s,tab,heading);
		}
		println("",TAB0,heading);
	}

	/**
	 * A null object writes no line; anything else is prefixed with tab. The flush after each line
	 * keeps the report complete up to that point if the process exits.
	 */
	public static void println(Object o,String tab,boolean heading){
		if(o==null)
			return;
	  	m_pw.println(tab +o);
	   
	  	m_pw.flush();
	}
	/**
	 * A second call does nothing because m_pw is already null.
	 */
	public static void closePrintWriter(){
		if(m_pw!=null){
			m_pw.close();
			m_pw=null;
		}	
	}
	/**
	 * Empties the directory recursively: subdirectories are emptied and then removed, files go
	 * through deleteFile, and the directory passed in is kept. The first entry that can't be
	 * deleted stops the walk with an Exception.
	 */
	protected static void deleteDirectory(File path) throws Exception{
    		File[] list = path.listFiles();
    		for (int i = 0; i < list.length; i++) {
    			if (list[i].isDirectory()) {    					
    					deleteDirectory(list[i]);
    					if(!list[i].delete())
    						throw new Exception("File(s) is currently in use under '" +list[i]+"'. Please close the file.");
    			}
    			else {
    					deleteFile(list[i]);
    			}
    		}
    }
    
    
    protected static void deleteFile(File path) throws Exception{
    		if(!path.delete()){
    			throw new Exception("Can't delete file '" +path+"'.");
    		}
    }	
}
