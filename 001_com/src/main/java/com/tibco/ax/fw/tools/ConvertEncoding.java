/*
 * Command-line tool and helpers that re-encode bytes from one charset to another. main reads the
 * whole input file into memory and, if asked, checks it with verify. It then decodes the bytes
 * with the input charset, re-encodes them with the output charset through convert, and writes the
 * result.
 */
package com.tibco.ax.fw.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

/** Convert one file (given its encoding) into another (with different encoding). */
public class ConvertEncoding
{
	/**
	 * Chunk size used when reading the input file.
	 */
	private final static int DATA_BLOCK_SIZE=2048;
	
	/** convert content and return a new copy of converted stuff */
	public static byte[] convert(byte[] source, String sourceEncoding, String targetEncoding)
		throws UnsupportedEncodingException
	{
		// Converts by decoding to a String and encoding again, so characters the target charset
		// cannot represent become its replacement bytes rather than raising an error.
		String s=new String(source, sourceEncoding);
		return s.getBytes(targetEncoding);
	}
	
	/** convert content and return a new copy of converted stuff */
	public static byte[] convert(String sourceStr, String targetEncoding)
		throws UnsupportedEncodingException
	{
		return sourceStr.getBytes(targetEncoding);
	}
	
	/** verify the encoding of the given bytes and return true for a match */
	public static boolean verify(byte[] source, String sourceEncoding)
		throws UnsupportedEncodingException
	{
		// Round-trip test: bytes that are invalid in the charset decode to replacement characters
		// and re-encode differently. A lone 0xFF in UTF-8 comes back as EF BF BD, so the lengths
		// differ and the result is false.
		String s=new String(source, sourceEncoding);
		byte[] toCompare=s.getBytes(sourceEncoding);
		
		if (source.length != toCompare.length)
		{
			return false;
		}
		for (int i = 0; i < toCompare.length; i++)
		{
			byte b = toCompare[i];
			if (b != source[i])
			{
				return false;
			}
		}
		return true;
	}
	
	public static void main(String[] args)
	{
		String inputFile, outputFile, inputEncoding, outputEncoding;
		
		// With too few arguments, the usage text is printed and the program exits with status 0.
		if (args.length < 4)
        {
            System.out.println("Usage: ConvertEncoding input-file input-encoding output-file output-encoding [-verify]");
            System.out.println("    where input-file  = file to be converted");
            System.out.println("    where input-encoding  = input file encoding");
            System.out.println("    where output-file = an output file to be generated");
            System.out.println("    where output-encoding  = output file encoding");
            System.exit(0);
        }

		inputFile=args[0];
		inputEncoding=args[1];
		outputFile=args[2];
		outputEncoding=args[3];
		
        try
        {
 			// convert input to byte array
			int bCnt;            
        	FileInputStream fis=new FileInputStream(inputFile);
			BufferedInputStream bis=new BufferedInputStream(fis);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] data=new byte[DATA_BLOCK_SIZE];
			
			while ((bCnt=bis.read(data,0,DATA_BLOCK_SIZE))!=-1)
			{
				baos.write(data,0,bCnt);
			}

			bis.close();
			baos.flush();
			fis.close();
			
			byte[] inputBytes=baos.toByteArray();
			
			// The optional fifth argument must be exactly "-verify".
			boolean verify=(args.length >4 && args[4].equals("-verify"));
			if (verify)
			{	
				if (!verify(inputBytes, inputEncoding))
				{
            		System.out.println("Specified encoding does not match the content of the input file");
            		System.exit(0);
				}
           	}	
           	
           	byte[] outputBytes=convert(inputBytes, inputEncoding,outputEncoding);
           	FileOutputStream fos=new FileOutputStream(outputFile);
           	fos.write(outputBytes);
			fos.flush();
			fos.close();
		}
        catch(Exception e)
        {
            // Any failure is only printed, and the program still exits with status 0.
            e.printStackTrace();
        }
        
        System.exit(0);
    }
}
