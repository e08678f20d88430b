package com.tibco.ax.fw.util;

/**
 * Provides Base64 encoding and decoding for binary data.
 */


public class Base64 {
        private Base64() {};

        /**
         * Output is 4 characters per started group of 3 input bytes, padded with '='. Example: 5
         * bytes gives intSize 3 and extra 2, which encodes to 8 characters ending in one '='. An
         * empty array gives an empty string.
         */
        public static String encode(byte[] inBuf) {

		// Largest multiple of 3 not above the length. For 10 bytes, intSize is 9 and extra is 1.
		int intSize = inBuf.length - (inBuf.length % 3 > 0 ? inBuf.length % 3 : 0);
		int extra = inBuf.length - intSize;

		// Capacity is only a hint. Full groups need 4/3 of intSize, which 1.5 times intSize
		// covers, and the buffer grows for the padded tail.
		StringBuffer outBuf = new StringBuffer(intSize + (intSize / 2));

		int i;

		for (i = 0; i < intSize; i+=3) {
               
	          		
			/*
			 * Pull three bytes of data into the code register.
			 * Pack it in with the high-order bit left justified,
			 * ignoring the sign by masking with 0x000000FF
			 */
		
			int codeRegister = 
				((inBuf[i+0] & 0x000000FF) << 16)  |
				((inBuf[i+1] & 0x000000FF) <<  8) |
				(inBuf[i+2] & 0x000000FF);

			/*
			 * Write the four 6 bit groups of the 24 bit value
			 * to the output buffer, high order to low order.
			 * Mask each to a 6 bit value.
			 */
			outBuf.append(mEncodeTable.charAt((codeRegister >> 18) & 0x0000003F));
			outBuf.append(mEncodeTable.charAt((codeRegister >> 12) & 0x0000003F));
			outBuf.append(mEncodeTable.charAt((codeRegister >> 6) & 0x0000003F));
			outBuf.append(mEncodeTable.charAt((codeRegister >> 0) & 0x0000003F));

		}

		// The 1 or 2 leftover bytes are shifted left by 4 or 2 bits, bringing them to 12 or 18
		// bits, a multiple of 6. The group is then padded with '=' to 4 characters.
		if(extra != 0) {
			
			// Example: byte 0xFF becomes 0xFF0, which gives table indexes 63 and 48. The low 4
			// bits are always zero.
			if (extra == 1) {
			  /*
			   * One byte remains.  Pack it into the code register,
			   * with the high-order bit left justified (like the 24 bit
			   * codeRegister, ignoring the sign by masking with 0x000000FF.
			   */

			  int codeRegister = 	(inBuf[i+0] & 0x000000FF) << 4;


			  /*
			   * Write the two 6 bit groups of the 12 bit value
			   * (high order to low order.)  Mask each to a 6 bit value.
			   */
			  outBuf.append(mEncodeTable.charAt((codeRegister >> 6) & 0x0000003F));
			  outBuf.append(mEncodeTable.charAt((codeRegister >> 0) & 0x0000003F));

			  /*
			   * Append the two '=' padding characters to indicate that only
			   * only one byte was available in the input stream.
			   */
			  outBuf.append('=');
			  outBuf.append('=');
			}  else if (extra == 2) {

			/*
			 * Two bytes remain.  Pack them into the code register,
			 * with the high-order bit left justified (like the 24 bit
			 * codeRegister, ignoring the sign by masking each with 0x000000FF.
			 */
			int codeRegister = ((inBuf[i+0] & 0x000000FF) << 10)  |
					   ((inBuf[i+1] & 0x000000FF) <<  2);

			/*
			 * Write the three 6 bit groups of the 18 bit value
			 * (high order to low order.)  Mask each to a 6 bit value.
			 */
			outBuf.append(mEncodeTable.charAt((codeRegister >> 12) & 0x0000003F));
			outBuf.append(mEncodeTable.charAt((codeRegister >> 6) & 0x0000003F));
			outBuf.append(mEncodeTable.charAt((codeRegister >> 0) & 0x0000003F));

			/*
			 * Append one '=' padding character to indicate that only
			 * only two bytes were available in the input stream.
			 */
			outBuf.append('=');
		    }
		}

		/*
		 * Return the output buffer
		 */
		return outBuf.toString();
        }

        
        /**
         * Indexed by character code minus 43 ('+'), so it spans '+' through 'z'. In-range
         * characters outside the alphabet, including '=', map to 0 and are not rejected.
         */
        private static final byte[] mDecodeTable = { 
              62,                               // Char 43 (+)
              0,  0,  0,                        // Chars 44-46 (, - .)
              63,                               // Char 47 (/)
              52, 53, 54, 55, 56, 57, 58, 59,   // Char 48 - 55 (0 - 7)
              60, 61,                           // Char 56 - 57 (8 - 9)
              0,  0,  0,                        // Chars 58 - 60 (: - <)
              0,  0,  0,  0,                    // Chars 61 - 64 (= - @)
              0,  1,  2,  3,                    // Chars 65 - 68 (A - D)
              4,  5,  6,  7,                    // Chars 69 - 72 (E - H)
              8,  9, 10, 11,                    // Chars 73 - 76 (I - L)
              12, 13, 14, 15,                   // Chars 77 - 80 (M - P)
              16, 17, 18, 19,                   // Chars 81 - 84 (Q - T)
              20, 21, 22, 23,                   // Chars 85 - 88 (U - X)
              24, 25,  0,  0,                   // Chars 89 - 92 (Y - \)
              0,   0,  0,  0,                   // Chars 93 - 96 (] - `)
              26, 27, 28,                       // Chars 97 - 99 (a - c)
              29, 30, 31, 32,                   // Chars 100- 103 (d - g)
              33, 34, 35, 36,                   // Chars 104- 107 (h - k)
              37, 38, 39, 40,                   // Chars 108- 111 (l - o)
              41, 42, 43, 44,                   // Chars 112- 115 (p - s)
              45, 46, 47,  48,                  // Chars 116- 119 (t - w)
              49, 50, 51                        // Chars 120- 122 (x - z)
               };

        /**
         * The input must be a nonzero multiple of 4 characters with no whitespace, and '=' may
         * appear only in the last group. Any other length, including empty, throws
         * StringIndexOutOfBoundsException. A character below '+' or above 'z' throws
         * ArrayIndexOutOfBoundsException.
         */
        public static byte[] decode(String encodeText) {

           int outLen = 0;
           // Decoded data is always shorter than the text, so this size never overflows. The array
           // is trimmed at the end.
           byte[] outArray = new byte[encodeText.length()];

           /*
            * Repeat until the last four characters of the message are read
            */
           int i;
           // The strict bound leaves the final 4 characters for the padding-aware tail. With 12
           // characters, the loop handles groups at 0 and 4, and the tail starts at 8.
           for(i = 0; i < encodeText.length() - 4; i+=  4) {
               /*
                * Pack the first four characters into a code  register
                */
               int codeRegister = (decodeChar(encodeText.charAt(i)) << 18)  | 
                                  (decodeChar(encodeText.charAt(i+1)) << 12)  |
                                  (decodeChar(encodeText.charAt(i+2)) << 6)   |
                                  (decodeChar(encodeText.charAt(i+3)));
               /*
                * Store the three bytes of the code register, high-order first.
                * All three bytes should contain actual data since no padding
                * characters are present.
                */
               outArray[outLen++] = (byte) ((codeRegister >> 16) & 0x000000FF);
               outArray[outLen++] = (byte) ((codeRegister >>  8) & 0x000000FF);
               outArray[outLen++] = (byte) ((codeRegister >>  0) & 0x000000FF);
               
           }

           /*
            * Only the last four characters of the message are remaining.  Although
            * they need to be decoded the same way, their padding characters require
            * special processing.
            */

          if (encodeText.charAt(i+3) != '=') {
              
              // No padding, so the last group carries a full 24 bits, or 3 bytes.
              int codeRegister = (decodeChar(encodeText.charAt(i)) << 18) | 
                                 (decodeChar(encodeText.charAt(i+1)) << 12) |
                                 (decodeChar(encodeText.charAt(i+2)) << 6)  |
                                 (decodeChar(encodeText.charAt(i+3)));
              /*
               * All three bytes contain actual data since there are no 
               * padding characters
               */
              outArray[outLen++] = (byte) ((codeRegister >> 16) & 0x000000FF);
              outArray[outLen++] = (byte) ((codeRegister >>  8) & 0x000000FF);
              outArray[outLen++] = (byte) ((codeRegister >>  0) & 0x000000FF);
           }
           else if (encodeText.charAt(i+3) == '=' && encodeText.charAt(i+2) != '=') {
                  // One '=': 6+6+4 bits give 16 bits, or 2 bytes. The third character's 2 low bits
                  // are shifted off.
                  int codeRegister =  (decodeChar(encodeText.charAt(i)) << 10) | 
                                      (decodeChar(encodeText.charAt(i+1)) << 4) |
                                      (decodeChar(encodeText.charAt(i+2)) >> 2);

                  /*
                   * Only two bytes contain actual data.  The character data
                   * contained the fourth character is unimportant.
                   */
                  outArray[outLen++] = (byte) ((codeRegister >>  8) & 0x000000FF);
                  outArray[outLen++] = (byte) ((codeRegister >>  0) & 0x000000FF);
          }
          else if (encodeText.charAt(i+3) == '=' && encodeText.charAt(i+2) == '='){
                  // Two '=': 6 bits plus the top 2 of the second character give 1 byte.
                  int codeRegister = (decodeChar(encodeText.charAt(i)) << 2) | 
                                     (decodeChar(encodeText.charAt(i+1)) >> 4);
                  
                  /*
                   * Only one byte contains valid data.  All other
                   * character data is ignored.
                   */
                  outArray[outLen++] = (byte) ((codeRegister >>  0) & 0x000000FF);
          }
           
          // Example: 8 characters with one '=' give 3+2 = 5 bytes copied out of an 8-byte buffer.
          byte[] retBytes = new byte[outLen];
          System.arraycopy(outArray, 0, retBytes, 0, outLen);
          return retBytes;
        }

        private static byte decodeChar(char c) {
             // 43 is '+', the lowest character the table covers.
             return mDecodeTable[c - 43];
        }

        /**
         * Position in this string is the 6-bit value. These are the 64 characters of the standard
         * Base64 alphabet.
         */
        private static final String mEncodeTable = 
           "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
};
