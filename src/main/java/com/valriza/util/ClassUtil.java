/*
 * Copies an input stream into a file through 8 KB buffered streams, by default into a named file
 * in the app's cache directory. Both public copyFile methods funnel into copyStream, which closes
 * the input and the output whatever happens, so callers cannot reuse the stream afterwards.
 */
package com.valriza.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassUtil {
    private static final int BUFFER_SIZE = 8 * 1024; // 8k

    public static File copyFile(Context context, InputStream is, String destFileName)
            throws Exception {
        File cacheDir = FileUtil.getCacheDir(context);
        // An existing file of that name is overwritten, because FileOutputStream truncates it.
        File file = new File(cacheDir, destFileName);
        copyFile(context, is, file);
        return file;
    }

    public static void copyFile(Context context, InputStream is, File dstFile)
            throws Exception {

        BufferedInputStream bufferedIn = null;
        BufferedOutputStream bufferedOut = null;
        try {
            bufferedIn = new BufferedInputStream(is);
            bufferedOut = new BufferedOutputStream(new FileOutputStream(dstFile));
            copyStream(bufferedIn, bufferedOut);
        } catch (Exception e) {
            throw e;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        copyStream(in, out, new byte[BUFFER_SIZE], BUFFER_SIZE);
    }

    private static void copyStream(InputStream in, OutputStream out, byte[] buffer, int size)
            throws Exception {
        try {
            int len = -1;
            // Reads up to one buffer at a time and writes only the bytes actually read; read
            // returns -1 only at end of stream.
            while ((len = in.read(buffer, 0, size)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            // Close failures are swallowed so they never replace the copy's own exception.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }
}
