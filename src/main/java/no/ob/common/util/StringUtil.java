/*
 * Decodes a string of hex digit pairs into a String, one byte per pair.
 */
package no.ob.common.util;

public class StringUtil {

    public static String asciCnv(String in) {
        byte b[] = new byte[in.length()/2];
        for (int i=0, n=0; i < b.length; i++) {
            // Masking with 0xf lets lowercase digits work: 'b' gives 43, masked to 11.
            b[i] = (byte) (((StringUtil.getHexChar(in.charAt(n++)) & 0xf) << 4) | (StringUtil.getHexChar(in.charAt(n++)) & 0xf));        
        }
        return new String(b);
    }
    
    public static int getHexChar(char c) {
        return (c > '@' ? c - 'A' + 10: c - '0');
    }
}
