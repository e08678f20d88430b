/*
 * Stores IFTPFlavorReply objects by file name in one HashMap, plus a separately set array of all
 * replies; getMap returns the live map, not a copy.
 */
package com.tibco.ax.fw.runtime.transport;

import java.util.HashMap;
import java.util.Map;

public class ReplyMap
{
HashMap map = new HashMap();
IFTPFlavorReply allReps[];

public void add(String filename, IFTPFlavorReply reply)
{
	map.put(filename, reply);
}

public Map getMap()
{
	return map;
}

public void addMap(Map map)
{
	this.map.putAll(map);
}

public void setAllReplies(IFTPFlavorReply reps[])
{
	this.allReps = reps;
}

public IFTPFlavorReply[] getAllReplies()
{
	return allReps;
}

public IFTPFlavorReply getReply(String filename)
{
	return (IFTPFlavorReply)map.get(filename);
}


}
