/*
 * Computes an MD5 digest of a file's bytes and renders bytes as lowercase hex. hashFile streams
 * the file through MessageDigest and passes the result to toHex, so a null file gives null and a
 * failed read gives an empty string.
 */
package pelritec.shimo.Core.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class Md5Util {
    public static String hashFile(File file) {
        byte []buffer = new byte[4096];
        byte []hash = null;
        int length;

        if (file == null)
            return null;

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while ((length = in.read(buffer)) > 0)
                digest.update(buffer, 0, length);

            hash = digest.digest();
        } catch (Exception e) {
            // hash stays null, so a failed read yields an empty string
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return toHex(hash);
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) return sb.toString();

        for (int i = 0; i < data.length; i++) {
            // Adding 0x100 always yields three hex digits, and substring(1) drops the leading 1 to
            // pad each byte to two; byte 0x0A gives 266, "10a", then "0a".
            sb.append(Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }
}
