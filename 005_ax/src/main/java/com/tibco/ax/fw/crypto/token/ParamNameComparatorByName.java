/*
 * Orders ParamName objects alphabetically by their name string, with null sorting before any
 * non-null value.
 */
package com.tibco.ax.fw.crypto.token;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public class ParamNameComparatorByName implements Comparator{

	@Override
	public int compare(Object o1, Object o2) {
		int result=0;
		if(o1==null && o2==null){
			result= 0;
		} else if(o1!=null){ 
			if(o2!=null){
				// Any non-ParamName argument fails this cast with a ClassCastException.
				ParamName p1=(ParamName)o1;
				ParamName p2=(ParamName)o2;
				result =p1.getName().compareTo(p2.getName());
			} else{
				result= 1;
			}
		} else{
			result= -1;
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	
}
