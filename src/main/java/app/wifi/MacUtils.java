package app.wifi;

public class MacUtils {
    /**
     * Remove the colon and quotes in MAC addresses
     * @param mac MAC addresses which may have colon
     * @return lower-case MAC address without colon
     */
    public static String normalizeMac(String mac)
    {
        return mac.replace("\"","").replace(":","").toLowerCase();
    }


    /**
     * True when bit 0x2 of the first octet is set, e.g. "02:..." gives true and "00:..." gives
     * false.
     */
    public static boolean isLocallyAdministered(String mac)
    {
        // remove delimiters
        mac = mac.replace(":","").replace("\"","");

        // add a 0 in the front if length is odd
        if (mac.length() % 2 == 1)
            mac = "0"+mac;

        byte[] bytes = hexToBytes(mac);
        byte firstByte = bytes[0];
        return (firstByte & 0x2) != 0;
    }

    /**
     *
     * @param db in dBm unit
     * @return linear value scaled by 10000.
     */
    public static double dbToLinear(double db)
    {
        // Uses base 2, not 10: -30 gives 2^-3 * 10000 = 1250.
        return Math.pow(2,db/10) * 10000;
    }

    private static byte[] hexToBytes(String hex)
    {
        if(hex==null || hex.equals(""))
            return null;

        // The digit map holds only upper-case letters, so lower-case input must be converted
        // first.
        hex = hex.toUpperCase();
        byte[] b = new byte[hex.length() / 2];
        char[] hc = hex.toCharArray();
        for(int i = 0; i< b.length; i++){
            // A character outside 0-9A-F maps to -1; an odd trailing character is never read.
            byte high = (byte) (hexDigitValue(hc[i*2]) << 4);
            int k = i*2+1;
            byte low = hexDigitValue(hc[k]);
            b[i] = (byte) (high | low);
        }
        return b;
    }


    /**
     * Returns the digit's position in the map, or -1 when absent.
     */
    private static byte hexDigitValue(char hexDigit)
    {
        String map = "0123456789ABCDEF";
        return (byte)map.indexOf(hexDigit);
    }
}
