/*
 * Tracks a resumable download that is written into temporary chunk files named
 * destination.start.end.tmp. It works out where a transfer should restart, opens the output stream
 * for the current chunk, and after a download renames a finished chunk file to the next chunk's
 * name or to the final file name. The file length is compared with absolute end offsets, so a
 * single growing file holds the data from offset 0, and its name records the range being fetched.
 * getLastExistChunkName scans the disk once and caches the highest chunk file that exists.
 * getChunkFileName chooses between that cached name and this range's own name, and the other
 * methods all go through that choice. The out field is set by getLocalFileOutputStream and closed
 * by afterDownload, so those two must be called in that order.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

import com.tibco.ax.fw.util.fcp.chunks.util.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LocalChunkFileProvider implements ILocalFileProvider {
	private String destinationFileName;
	private OutputStream out;
	private long startPosition;
	private long endPosition;
	private long fileLength;
	private long chunkSize;
	private String lastChunkName;

	public LocalChunkFileProvider(String destinationFileName,
			long startPosition, long endPosition,long chunkSize, long fileLength) {
		super();
		this.destinationFileName = destinationFileName;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.fileLength = fileLength;
		this.chunkSize = chunkSize;
	}

	public long getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}

	// compares the end positions of two chunk names of the form name.start.end.tmp
	public static long compareChunkName(String chunkName1, String chunkName2){
		// Takes the text between the last two dots, which is the end offset. For example,
		// "a.0.100.tmp" against "a.100.200.tmp" gives 100 - 200 = -100. A name with fewer dots or
		// a non-numeric field throws.
		String pos1 = chunkName1.substring(0, chunkName1.lastIndexOf('.'));
		pos1 = pos1.substring(pos1.lastIndexOf('.')+1);
		String pos2 = chunkName2.substring(0, chunkName2.lastIndexOf('.'));
		pos2 = pos2.substring(pos2.lastIndexOf('.')+1);
		return Long.parseLong(pos1) - Long.parseLong(pos2);
	}
	
	public static void main(String[] argv){
		// Prints -1, because the two end offsets differ by one.
		System.out.println(LocalChunkFileProvider.compareChunkName("aaa.1234123432.141234123.tmp", "aaa.1234123432.141234124.tmp"));
	}
	
	public String getChunkFileName(int index){
		// The int index is widened to long. With chunkSize 100 and fileLength 250, index 2 gives
		// 200..300, which is clipped to 250, producing "dest.200.250.tmp". Index 3 gives 300..250,
		// which yields null.
		long start = index*chunkSize;
		long end = (index+1)*chunkSize;
		end = end<fileLength?end:fileLength;
		return this.getChunkFileName(start, end);
	}
	
	@Override
	public long getCurrentPosition() {
		File file = new File(getChunkFileName());
		if (file.exists()){
			// A file still shorter than endPosition means this range is not complete, so the range
			// start is reported. Otherwise the whole range counts as done.
			if (file.length()<endPosition){
				return startPosition;
			}
			else{
				return endPosition;
			}
		}else{
			// No chunk file exists under the chosen name. If the highest existing chunk ends no
			// later than this range, the transfer starts at this range.
			String lastChunkFile = this.getLastExistChunkName();
			if (LocalChunkFileProvider.compareChunkName(lastChunkFile, this.getChunkFileName())<=0){
				return startPosition;
			}else{
				return endPosition;
			}
		}
}

	public String getChunkFileName(long start, long end) {

		// An empty or reversed range has no name. This happens for an index past the last chunk,
		// or for the next chunk after the last one.
		if (end <= start)
			return null;
		String chunkName = this.destinationFileName + "." + start + "." + end
				+ ".tmp";

		return chunkName;
	}

	@Override
	public String getChunkFileName() {
		String chunkFileName = this.getChunkFileName(this.startPosition,
				this.endPosition);

		String lastChunkFile = this.getLastExistChunkName();

		// This range's own name is used unless an existing chunk ends at or after this range's
		// end. For example, with range 0-100 and an existing dest.100.200.tmp, 200 is not below
		// 100, so the later name is returned.
		if (LocalChunkFileProvider.compareChunkName(lastChunkFile, chunkFileName)<0 )
			return chunkFileName;
		else
			return lastChunkFile;
	}

	@Override
	public OutputStream getLocalFileOutputStream(boolean acceptRange)
			throws FileNotFoundException {

		File file = new File(this.getChunkFileName());
		// When the file exists, acceptRange true appends to it and false truncates it. A new file
		// gets its parent directories created first.
		if (file.exists()) {
			out = new FileOutputStream(file, acceptRange);
		} else {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
		}

		return out;
	}

	public boolean isLastChunk(){
		if (this.endPosition>=this.fileLength){
			return true;
		}
		return false;
	}
	
	public String getNextChunkName() {
		// The next range starts at the current end and is one chunkSize long, clipped to
		// fileLength.
		long end = this.endPosition + this.chunkSize;
		if (end > this.fileLength) {
			end = this.fileLength;
		}
		return this.getChunkFileName(this.endPosition, end);
	}

	public String getLastExistChunkName() {
		// A chunkSize of zero or less means no chunking, so the single range's own name is cached.
		// Either way the result stays cached for the life of this object, and chunk files created
		// later are not seen.
		if (lastChunkName == null && chunkSize <= 0){
			lastChunkName = this.getChunkFileName(this.startPosition, this.endPosition);
		}
		if (lastChunkName== null){
			// This is the ceiling of fileLength/chunkSize. For example, 250/100 gives 2 plus 1 for
			// the remainder, so indexes 2, 1 and 0 are probed. If none of them exist, the name for
			// index 0 is used.
			int chunkNum = (int) (this.fileLength/this.chunkSize);
			if (fileLength%chunkSize!=0)
				chunkNum++;
			
			for (int i=chunkNum-1;i>=0;i--){
				String chunkName = this.getChunkFileName(i);
				if (new File(chunkName).exists()){
					lastChunkName = chunkName;
					break;
				}
			}
			if (lastChunkName == null)
				lastChunkName = this.getChunkFileName(0);
		}
		return lastChunkName;
	}
	
	@Override
	public synchronized void afterDownload() throws IOException  {
		if (out != null){
			out.close();
		}
		if (chunkSize>0){
			// a complete chunk is renamed to the next chunk name, the last one to the final file name
			File file = new File(this.getChunkFileName());
			if (file.exists()){
				if (this.isLastChunk()){
					// The last chunk becomes the destination file only when it holds fileLength
					// bytes. Other chunks move to the next range's name once they reach
					// endPosition.
					if (file.length()>=this.fileLength){
						file.renameTo(new File(this.destinationFileName));
					}
				}else{
					if (file.length()>=this.endPosition){
						file.renameTo(new File(this.getNextChunkName()));
					}
				}
			}
		}else{
			//without chunk, rename to final file name
			File file = new File(this.getChunkFileName());
			if (file.length()>=this.fileLength){
				file.renameTo(new File(this.destinationFileName));
			}
		}
		
	}

	@Override
	public boolean checkDigest(String digest){
		// A null digest skips verification and counts as a match.
		if (digest == null)
			return true;
		
		try {
			File file = new File(this.getChunkFileName());
			
			// The digest covers startPosition..endPosition of the chosen chunk file. Any
			// exception, including a missing file, yields false.
			String localDigest = MD5Util.getMD5(file, startPosition, endPosition);
			return localDigest.equals(digest);
		}
		catch (Exception ex) {
			return false;
		}
	}
}
