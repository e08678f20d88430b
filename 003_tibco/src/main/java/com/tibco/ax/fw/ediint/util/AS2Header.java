package com.tibco.ax.fw.ediint.util;

/**
 * AS2-From / AS2-To header values (RFC 4130 section 6.2): 1 to 128 printable ASCII
 * characters; a value holding blanks or specials is quoted.
 */
public class AS2Header
{
    /**
     * @return  The AS2 name of an inbound AS2-From / AS2-To header, without quotes.
     * @throws EDIINTException  if the value is no valid AS2 name.
     */
    public static String extractAS2HeaderOnInbound(String value) throws EDIINTException
    {
        if (value == null) {
            return null;
        }
        String name = value.trim();
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        if (name.length() == 0 || name.length() > 128) {
            throw new EDIINTException("Invalid AS2 name length: " + value);
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || c > 126) {
                throw new EDIINTException("Invalid character in AS2 name: " + value);
            }
        }
        return name;
    }

    /**
     * @return  The header value for an outbound AS2 name, quoted when needed.
     */
    public static String formatAS2Header(String name)
    {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < name.length(); i++) {
            if ("()<>@,;:\\\"/[]?= \t".indexOf(name.charAt(i)) >= 0) {
                return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return name;
    }
}
