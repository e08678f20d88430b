/*
 * Collects bytes in a chain of fixed 4 KB blocks, so data of unknown length can be gathered
 * without recopying earlier bytes, and then flattened into one array. Full blocks are kept in
 * order in a list, and only the last block is partly filled. Appends go through adjustBuffer,
 * which saves a full block and starts a new one. removeAtEnd and getBytes may pull the last saved
 * block back to be the current one, which keeps that layout. The static helpers read a file or
 * stream to its end through an instance and return the joined bytes.
 */
package com.tibco.ax.share.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ByteBuffer {
    public static final int READ_BUFFER_SIZE = 4*1024;
	
	/**
	 * Each saved block is exactly READ_BUFFER_SIZE bytes and full. The list is created on the
	 * first save and is null until then, and byteAt and size rely on every saved block being full.
	 */
	Vector blocks;  // List of byte arrays
	byte[] block;   // The current block receiving data
	int blockUsed;  // How much of that current block is used
	
	public ByteBuffer() {
		clear();
	}
	
	public void clear() {
		blocks = null;
		block = null;
		blockUsed = 0;
	}
    /**
     * Makes sure the current block has room for one byte. A full block is moved to the end of the
     * saved list and a fresh empty block is started, while a partly used block is kept.
     */
    private void adjustBuffer() {
        if (blockUsed == READ_BUFFER_SIZE) {  // Current block is full so save it
            if (blocks == null)
                blocks = new Vector();
            blocks.addElement(block);
            block = null;
        }
        if (block == null) {                  // No current block
            block = new byte[READ_BUFFER_SIZE];
            blockUsed = 0;
        }
    }
    public void append(byte value) {
        adjustBuffer();
        block[blockUsed++] = value;
    }
    /**
     * Copies the first length bytes of data, filling the current block before starting another.
     * For example, with 4000 bytes used and length 200, 96 bytes fill the block, and the next
     * round saves it and puts the other 104 in a new block. A length of zero or less copies
     * nothing.
     */
    public void append(byte[] data, int length) {
        int index = 0;
        while (length > 0) {
            adjustBuffer();
            int freespace = (READ_BUFFER_SIZE - blockUsed);  // Free space in current buffer
            
            int doublefor;
            
            if (freespace > length) {
                doublefor = length;
                length = 0;
            }
            else {                             // Fits exactly, or need another round
                doublefor = freespace;
                length -= freespace;
            }
            for (int copied = 0; copied < doublefor; copied++) {
                block[blockUsed++] = data[index++];
            }
        }
    }
    
    /**
     * Pops the last byte, first pulling the last saved block back into place when the current one
     * is empty, and returns -1 once nothing is left.
     */
    public byte removeAtEnd() {

        do {
                 if (block == null || blockUsed <= 0)          // Don't have current one, transfer next one in
                     transferToCurrent();
                 if (block != null && blockUsed > 0)           // Anything there ?
                     return(block[--blockUsed]);
        } while (!isEmpty());
        return(-1);
    }
    public byte byteAt(int index) {

        if (isEmpty())
            return(-1);
        if (index < 0 || index >= size())
            return(-1);
        // For example, index 5000 gives block 1 and offset 904, and with only one saved block that
        // lands in the current block.
        int startblock = index / READ_BUFFER_SIZE;             // Block number
        index -= (startblock * READ_BUFFER_SIZE);             // Offset into block
        byte[] b;
        
        if (blocks == null || startblock >= blocks.size())    // Index falls in the current block
            b = block;
        else                                                  // In a saved block
            b = ((byte[])blocks.elementAt(startblock));
        return(b[index]);
    }
    public int size() {

        if (isEmpty())
            return(0);
        // Saved blocks count as full, so two saved blocks and 10 used bytes give 8202.
        return(((blocks == null) ? 0 : blocks.size()) * READ_BUFFER_SIZE + blockUsed);
    }
    public boolean isEmpty() {

        return( (blocks == null || blocks.size() < 1) && (block == null || blockUsed <= 0));
    }
    

    /**
     * Makes the last saved block the current one again, marked as full. Callers run this only when
     * the current block is empty, so no bytes are dropped.
     */
    private void transferToCurrent() {

         if (blocks != null && blocks.size() > 0) {
             block = ((byte[])blocks.elementAt(blocks.size()-1));
             blocks.removeElementAt(blocks.size()-1);
             blockUsed = block.length;
         }
    }
    public byte[] getBytes() {
        return(getBytes(null));
    }
    /**
     * Returns contents as byte array, preceeded by 'leadBytes'.
     */
    public byte[] getBytes(byte[] leadBytes) {

        if ((leadBytes == null || leadBytes.length == 0) && isEmpty())
            return(new byte[0]);
        // Pulls the last saved block into the current slot when that slot is empty. size stays the
        // same, so the copies below still fill the array exactly.
        if (block == null || blockUsed < 1)                   // Don't have current block filled
            transferToCurrent();
        int leadlen = ((leadBytes == null) ? 0 : leadBytes.length);
        byte[] b = new byte[size() + leadlen];
        int index,
            total = 0;
        
        for (index = 0; index < leadlen; index++)
            b[total++] = leadBytes[index];
        int blocksize = ((blocks == null) ? 0 : blocks.size());
        byte[] source, target;
        int targetindex;
        
        for (index = 0; index < blocksize; index++) {
             source = ((byte[])blocks.elementAt(index));
             for (targetindex = 0; targetindex < READ_BUFFER_SIZE; targetindex++)
                 b[total++] = source[targetindex];
        }
        for (index = 0; index < blockUsed; index++)
             b[total++] = block[index];
        return(b);
    }
    
    /**
     * Returns contents of given file as byte array
     */
    public static byte[] getBytesFromFile(String filename)
        throws IOException {
         return(getBytesFromFile( new File(filename)));
    }

    /**
     * Returns contents of given file as byte array
     */
    public static byte[] getBytesFromFile(File filename)
        throws IOException {
        return(getBytesFromStream(new FileInputStream(filename)));
    }
    
    public static byte[] getBytesFromStream(InputStream in)
        throws IOException {
        return(getBytesFromStream(in, READ_BUFFER_SIZE));
    }
    public static byte[] getBytesFromStream(InputStream in, int size)
        throws IOException {
        try {
            ByteBuffer bb = new ByteBuffer();
            byte[] b = new byte[size];
            int count = 0;
            
            // Reads until the end of the stream, appending each chunk by its actual count, which
            // may be shorter than the array.
            while((count = in.read(b)) != (((Integer)(-1)).intValue()))
                bb.append(b, count);
            return(bb.getBytes());
        } catch(IOException ex) {
            throw(ex);
        } finally {
            // The stream is closed on every path, and any error from closing is ignored, so the
            // caller sees the read error or the result.
            try {
                in.close();
            } catch(Exception ex2) {
            }
        }
    }
}
