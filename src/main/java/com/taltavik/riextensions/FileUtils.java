/*
 * Reads and writes whole text files inside one app-private directory. Every public method first
 * resolves the name through getAnalyticsFileDir; reads gather the file in fixed-size chunks and
 * decode it with the platform default charset, and writes encode the same way and either overwrite
 * or append. Checked I/O errors are printed and swallowed, not thrown to the caller.
 */
package com.taltavik.riextensions;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static final String RI_ANALYTICS_DIR = "ri_analytics";

    private static File getAnalyticsFileDir(Context context, String filename) {
        // getDir gives a directory private to the app, and the name is joined under it, so
        // "a.json" resolves to that directory's a.json.
        File dir = new File(context.getDir(RI_ANALYTICS_DIR, Context.MODE_PRIVATE).getPath());
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, filename);
        return file;
    }

    public static boolean isFileExists(Context context, String filename) {
        File file = getAnalyticsFileDir(context, filename);
        return file.exists();
    }

    public static String loadFileAsString(Context context, String filename) {
        File file = getAnalyticsFileDir(context, filename);
        FileInputStream fis = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            fis = new FileInputStream(file);

            byte[] chunk;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while ((chunk = readChunk(fis)) != null)
            {
                bytes.write(chunk, 0, chunk.length);
            }
            String line = bytes.toString();
            sb.append(line);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    private static byte[] readChunk(InputStream in) throws IOException
    {
        int len = 1000;
        byte[] buffer = new byte[len];
        int count = in.read(buffer, 0, buffer.length);

        // A chunk holds at most 1000 bytes; a 2500-byte file arrives as 1000, 1000 and 500, then
        // read returns -1 and the loop ends.
        if ((count == 0) || (count == -1))
        {
            return null;
        }

        byte[] ret = new byte[count];
        System.arraycopy(buffer, 0, ret, 0, count);
        return ret;
    }

    public static void saveFileAsString(Context context, String filename, String data, boolean toAppend) {
        File file = getAnalyticsFileDir(context, filename);
        FileOutputStream outputStream = null;

        try {
            // toAppend true adds to the end; false truncates the file first, creating it when
            // absent.
            outputStream = new FileOutputStream(file, toAppend);
            outputStream.write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
