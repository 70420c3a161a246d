/*
 * Converts between byte arrays and hex strings: toHexString emits two lowercase digits per byte,
 * and fromHexString parses digit pairs in either case.
 */
package com.briririo.smarthome.framework.ble;

public class HexUtil2 {

	public static String toHexString(byte[] b){

		StringBuilder builder = new StringBuilder("");
	    // Null or empty input gives null rather than an empty string.
	    if (b == null ||b.length <= 0) {
	            return null;
	        }
	    for (int i = 0; i < b.length; i++) {  
            // Masking turns negative bytes into 0..255, so -1 becomes 255 and prints "ff".
            int temp = b[i]&0xFF;  
            String hexstr = Integer.toHexString(temp);  
            // Pads single digits, so 0x0A gives "0a".
            if (hexstr.length() < 2) {  
               builder.append(0);
            }  
            builder.append(hexstr);  
        }  
        return builder.toString();  
	}


    public static byte[] fromHexString(String s) {
        if (s != null && ! s.equals("")) {
            s = s.toUpperCase();
            // An odd trailing character is ignored, so "ABC" yields one byte, 0xAB.
            int sz = s.length() / 2;
            char[] chars = s.toCharArray();
            byte[] bytes = new byte[sz];

            for (int i = 0; i < sz; ++i) {
                // Each pair combines a high and a low nibble, so "3f" becomes 0x3F.
                bytes[i] = (byte)(hexCharToByte(chars[i * 2]) << 4 | hexCharToByte(chars[i * 2 + 1]));
            }

            return bytes;
        } else {
            return null;
        }
    }

    // 十六进制字符对应的数值，非法字符为 -1
    private static byte hexCharToByte(char ch) {
        return (byte)"0123456789ABCDEF".indexOf(ch);
    }
}
