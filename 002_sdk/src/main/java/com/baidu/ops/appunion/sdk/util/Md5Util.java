/*
 * Produces the lowercase hexadecimal MD5 digest of a string's default-charset bytes. The dialog
 * uses it to sign request URLs.
 */
package com.baidu.ops.appunion.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    public static String md5(String content)
    {
        // Null or empty input throws IllegalArgumentException instead of being hashed. A missing
        // MD5 provider returns an empty string.
        if (content == null || content.length() == 0)
        {
            throw new IllegalArgumentException("String to encript cannot be null or zero length");
        }
        StringBuffer hexString = new StringBuffer();
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(content.getBytes());
            byte[] hash = md.digest();
            for (int i = 0; i < hash.length; i++)
            {
                // Bytes below 0x10 get a leading zero so each byte always takes two characters and
                // a digest is 32 characters long. Byte 0x0A becomes "0a", not "a".
                if ((0xff & hash[i]) < 0x10)
                {
                    hexString.append("0"
                            + Integer.toHexString((0xFF & hash[i])));
                }
                else
                {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }
        return hexString.toString();
    }
}
