/*
 * Holds one parsed request line: the command keyword, a file path and an optional byte range.
 * parseCommand recognises five keywords by prefix, so "FCP_GETX" counts as FCP_GET, and splits the
 * remainder at the first "Range".
 */
package com.tibco.ax.fw.util.fcp.chunks.server;

public class FCPCommand {
	String command = null;
	long startPosition;
	long endPosition;
	
	String filePath;
	
	public String getCommand() {
		return command;
	}
	
	public void setCommand(String command) {
		this.command = command;
	}
	
	public long getStartPosition() {
		return startPosition;
	}
	
	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}
	
	public long getEndPosition() {
		return endPosition;
	}
	
	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public void parseCommand(String cmd){
		//FCP_GET C:\tmp\abq.zip Range 10000-21000

		if (cmd.startsWith("FCP_GET")){
			command = "FCP_GET";
		}else if (cmd.startsWith("FCP_DEL")) {
			command = "FCP_DEL";
		}else if (cmd.startsWith("FCP_LENGTH")) {
			command = "FCP_LENGTH";
		}else if (cmd.startsWith("FCP_CHK")) {
			command = "FCP_CHK";
		}else if (cmd.startsWith("FCP_BYE")) {
			command = "FCP_BYE";
		}else{
			// An unrecognised line leaves every field unchanged, and command keeps its previous
			// value (initially null).
			return;
		}

		// For "FCP_GET C:\tmp\abq.zip Range 10000-21000" this gives filePath "C:\tmp\abq.zip",
		// startPosition 10000 and endPosition 21000.
		String filePathAndRange = cmd.substring(command.length()).trim();

		int rangePos = filePathAndRange.indexOf("Range");
		String range = "";
		// "Range" at index 0 is not treated as a range, and a path that contains "Range" is cut
		// there. A single value sets only startPosition, leaving endPosition at its earlier value.
		// Non-numeric bounds throw NumberFormatException.
		if (rangePos>0){
			this.filePath = filePathAndRange.substring(0, rangePos).trim();
			range = filePathAndRange.substring(rangePos+"Range".length());
			
			String[] rangePosition = range.split("-");
			if (rangePosition!=null){
				if (rangePosition.length>=2){
					this.startPosition = Long.valueOf(rangePosition[0].trim());
					this.endPosition = Long.valueOf(rangePosition[1].trim());
				}else if (rangePosition.length>=1){
					this.startPosition = Long.valueOf(rangePosition[0].trim());
				}
			}
		}else{
			this.filePath = filePathAndRange; 
		}
	}
}
