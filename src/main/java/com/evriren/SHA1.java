/*
 * Computes a SHA-1 digest of a string and returns it as lowercase hex, 40 characters for the
 * 20-byte digest.
 */
package com.evriren;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SHA1
{
    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();

        for(byte b : data)
        {
            // High nibble first, then low nibble
            for(int i = 0; i < 2; ++i)
            {
                // i=0 shifts by 4 for the high nibble and i=1 by 0 for the low. The mask drops
                // sign extension, so byte 0xAF gives a then f.
                int halfByte = (b >>> (1 - i) * 4) & 0x0F;

                if(0 <= halfByte && halfByte <= 9)
                    buf.append((char)('0' + halfByte));
                else
                    buf.append((char)('a' + (halfByte - 10)));
            }
        }

        return buf.toString();
    }

    public static String encode(String text)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes one byte per character, so text.length() equals the byte count;
            // characters outside that set are replaced.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();

            return convertToHex(sha1hash);
        } catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        // An empty string signals that the encoding or the algorithm was unavailable.
        return "";
    }
}
