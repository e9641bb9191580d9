/*
 * Loads game data files through handles from AssetsBundleManager, with the JSON loader preferring
 * internal or local files when they exist. Every loader first drops one leading "/" from the path.
 * Text loaders gather the stream through readChunk and return it as a String. loadCSVFile builds a
 * key/value table from "key;value" lines. The array loaders parse comma-terminated decimal text
 * into byte or short arrays one character at a time, pulling a new chunk whenever the current one
 * is used up. getFileList and isFileExists query the same bundle-manager handles.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Used to load all the files related stuff
 */
public class LoadResources {

    private static DictionaryKeyValueTyped<String, DictionaryKeyValueTyped<String, String>> combinedTable;

    /**
     * Returns a new array incrementSize longer, with the old contents at the front and zeros after
     * them; for example, length 1000 with increment 1000 gives length 2000 with indices 1000 to
     * 1999 zero.
     */
    private static byte[] expandArray(byte[] array, int incrementSize){
        byte[] newArray = new byte[(array.length + incrementSize)];
        System.arraycopy(array, 0, newArray, 0, array.length);

        return newArray;
    }

    private static short[] expandArray(short[] array, int incrementSize) {
        short[] newArray = new short[(array.length + incrementSize)];
        System.arraycopy(array, 0, newArray, 0, array.length);

        return newArray;
    }

    /**
     * Reads at most 10000 bytes in one read call and returns them in an array sized to the count
     * actually read, so a chunk can be shorter than 10000 before the stream ends. A count of 0 or
     * -1 gives null, which every caller here takes as the end of the data.
     */
    private static byte[] readChunk(InputStream in) throws IOException {
        int chunkSize = 10000;
        byte[] dataChunk = new byte[chunkSize];

        int readCount = in.read(dataChunk, 0, chunkSize);

        if (readCount == 0 || readCount == -1)
            return null;

        byte[] chunk = new byte[readCount];

        System.arraycopy(dataChunk, 0, chunk, 0, readCount);

        return chunk;
    }

    /**
     * The false argument makes this replace any existing local file of that name instead of
     * appending to it.
     */
    public static void saveFileAsString(String fileName, String data) {
        Gdx.files.local(fileName).writeString(data, false);
    }

    /**
     * The leading slash is removed because handles from the bundle manager are looked up by
     * relative path.
     */
    public static String loadFileAsString(String fileName) throws IOException {
        if(fileName.startsWith("/"))
        {
            fileName=fileName.substring(1);
        }
        FileHandle fileHandle = AssetsBundleManager.checkAndReturnFileHandle(fileName);

        Debug.print("Loading..." + fileName, Debug.ENGINE);

        InputStream in = fileHandle.read();
        ByteArrayOutputStream contents = new ByteArrayOutputStream();

        while (true) {
            byte[] buf = readChunk(in);

            if (buf == null)
                break;

            // The chunks' bytes are joined and decoded once with the default charset, so a
            // character split between two chunks stays whole.
            contents.write(buf, 0, buf.length);
        }
        in.close();

        return contents.toString();
    }

    /**
     * Backslashes become "/" before lookup, so "data\\levels\\a.json" and "/data/levels/a.json"
     * both resolve as "data/levels/a.json".
     */
    public static String loadJSONFileAsString(String fileName) throws IOException {

        String filePath = fileName.replace("\\", "/");
        if(filePath.startsWith("/"))
        {
            filePath=filePath.substring(1);
        }
        FileHandle fileHandle = AssetsBundleManager.checkAndReturnFileHandle(filePath);

        Debug.print("Loading..." + filePath, Debug.ENGINE);

        // A handle from Gdx.files.internal that reports exists() wins over one from Gdx.files.local. If neither does, the
        // handle from the bundle manager is kept.
        if(Gdx.files.internal(filePath).exists()){
            fileHandle = Gdx.files.internal(filePath);
        }else if(Gdx.files.local(filePath).exists()){
            fileHandle = Gdx.files.local(filePath);
        }

        // Without a handle the result is "{}", so callers still get text that parses as an empty
        // JSON object.
        if (fileHandle != null) {
            InputStream in = fileHandle.read();
            ByteArrayOutputStream contents = new ByteArrayOutputStream();

            while (true) {
                byte[] buf = readChunk(in);

                if (buf == null)
                    break;

                contents.write(buf, 0, buf.length);
            }
            in.close();

            return contents.toString();
        } else {
            System.out.print("notread");
            return "{}";
        }
    }

    /**
     * Builds a table from lines of the form "key;value", trimming both parts and cutting the value
     * at "//". For example, "speed; 5 // fast" puts speed -> 5. Only the first two fields are
     * used, and lines with fewer than two fields are skipped.
     */
    public static DictionaryKeyValueTyped<String, String> loadCSVFile(String fileName) {
        DictionaryKeyValueTyped<String, String> table = new DictionaryKeyValueTyped<>();
        String data = null;
        try {
            data = loadFileAsString(fileName);
        } catch (IOException e) {
            // A failed read is logged and treated as an empty file, so the caller gets an empty
            // table instead of an exception.
            Debug.print("Crash on searching for " + fileName);
            e.printStackTrace();
            data = "";
        }

        // Removing carriage returns lets files with "\r\n" line ends split on "\n" without leaving
        // "\r" on the values.
        data = data.replace("\r", "");

        String lines[] = GameManagerUtility.splitCustom(data.trim(),"\n");    //Split the file into lines
        for (String line : lines) {
            // The test runs before any trimming, so a line with spaces before "//" is still parsed
            // as data.
            if(line.startsWith("//"))
            {
                //Comment line
                continue;
            }

            String items[] = GameManagerUtility.split(line, ";");    //Split the line into key and value
            if (items.length > 1) {
                String key = items[0].trim();
                String val = items[1].trim();
                if(val.contains("//"))
                {
                    val = GameManagerUtility.split(val,"//")[0].trim(); //Strip out remarks
                }
                table.put(key, val);
            }
        }

        return table;
    }

    /**
     * Parses text such as "1,-2,3,}," into {1,-2,3}. Every value must be followed by a comma, and
     * the token "}" with its comma ends the data. Each value must be plain digits in the byte
     * range -128 to 127, with no spaces or line breaks, or Byte.parseByte throws. The work buffer
     * starts at 1000 entries and grows by 1000, and the result is cut to the number of values
     * read.
     */
    public static byte[] loadArrayFromFile_returnByte(String fileName) throws IOException {

        if(fileName.startsWith("/"))
        {
            fileName=fileName.substring(1);
        }
        Debug.print("Loading..." + fileName, Debug.ENGINE);
        byte buffer[] = new byte[1000];
        byte[] newBuffer;

        InputStream in = AssetsBundleManager.checkAndReturnFileHandle(fileName).read();
        byte[] buf = readChunk(in);

        char currentChar;
        int i = 0, bufIndex = 0;
        String token = "";

        do {
            // Each byte is cast straight to a char, so only single-byte characters such as ASCII
            // digits and signs come through as written.
            currentChar = (char) buf[i];
            i++;

            // The next chunk is fetched right after the last byte of the current one is taken;
            // currentChar already holds that byte.
            if (i >= buf.length) {
                i = 0;
                buf = readChunk(in);
            }

            if (currentChar != ',') {
                token = token + currentChar;
                continue;
            } else {
                // The end marker is only seen when a comma follows "}"; tokens are matched only at
                // commas.
                if (token.equals("}"))
                    break;

                if (bufIndex >= buffer.length) {
                    buffer = expandArray(buffer, 1000);
                }

                buffer[bufIndex] = Byte.parseByte(token);
                bufIndex++;
            }

            token = "";
        } while (true);

        // The result is copied to exactly bufIndex entries, so the unused tail of the growing
        // buffer is dropped.
        newBuffer = new byte[bufIndex];
        System.arraycopy(buffer, 0, newBuffer, 0, bufIndex);

        return newBuffer;
    }

    /**
     * Reads exactly rowCount rows of columnCount comma-terminated values each, row by row, into
     * matrix[rowCount][columnCount]; no terminator is needed and later data is ignored. For
     * example, columnCount=3, rowCount=2 with "1,2,3,4,5,6," gives {{1,2,3},{4,5,6}}.
     */
    public static byte[][] load2DArrayFromFile_returnByte(String fileName, int columnCount, int rowCount) throws IOException {
        if(fileName.startsWith("/"))
        {
            fileName=fileName.substring(1);
        }
        Debug.print("Loading..." + fileName, Debug.ENGINE);
        byte[][] matrix = new byte[rowCount][columnCount];
        InputStream in = AssetsBundleManager.checkAndReturnFileHandle(fileName).read();

        byte[] buf = readChunk(in);
        char currentChar;
        int i = 0;

        String token = "";
        for (int j = 0; j < rowCount; j++) {
            for (int k = 0; k < columnCount; ) {
                currentChar = (char) buf[i];
                i++;

                if (i >= buf.length) {
                    i = 0;
                    buf = readChunk(in);
                }

                if (currentChar != ',') {
                    token = token + currentChar;
                } else {
                    // A comma stores the token in the next column and advances k. Characters
                    // between commas do not advance k, so the inner loop keeps reading until
                    // columnCount values are stored for the row.
                    matrix[j][k] = Byte.parseByte(token);

                    token = "";
                    k++;
                }
            }
        }

        return matrix;
    }

    /**
     * Reads the same "value,...,}," format as the byte version, but each value must fit the short
     * range -32768 to 32767.
     */
    public static short[] loadArrayFromFile_returnShort(String fileName) throws IOException {
        if(fileName.startsWith("/"))
        {
            fileName=fileName.substring(1);
        }
        Debug.print("Loading..." + fileName, Debug.ENGINE);
        short[] buffer = new short[1000];
        short[] newBuffer;

        InputStream in = AssetsBundleManager.checkAndReturnFileHandle(fileName).read();
        byte[] buf = readChunk(in);

        char currentChar;
        int i = 0, bufIndex = 0;
        String token = "";

        do {
            currentChar = (char) buf[i];
            i++;

            if (i >= buf.length) {
                i = 0;
                buf = readChunk(in);
            }

            if (currentChar != ',') {
                token = token + currentChar;
                continue;
            } else {
                if (token.equals("}"))
                    break;

                if (bufIndex >= buffer.length) {
                    buffer = expandArray(buffer, 1000);
                }

                buffer[bufIndex] = Short.parseShort(token);
                bufIndex++;
            }

            token = "";
        } while (true);

        newBuffer = new short[bufIndex];
        System.arraycopy(buffer, 0, newBuffer, 0, bufIndex);

        return newBuffer;
    }

    /**
     * Works like load2DArrayFromFile_returnByte, filling a rowCount by columnCount short matrix
     * row by row from comma-terminated values.
     */
    public static short[][] load2DArrayFromFile_returnShort(String fileName, int columnCount, int rowCount) throws IOException {
        if(fileName.startsWith("/"))
        {
            fileName=fileName.substring(1);
        }
        Debug.print("Loading..." + fileName, Debug.ENGINE);
        short[][] matrix = new short[rowCount][columnCount];
        InputStream in = AssetsBundleManager.checkAndReturnFileHandle(fileName).read();

        byte[] buf = readChunk(in);
        char currentChar;
        int i = 0;

        String token = "";
        for (int j = 0; j < rowCount; j++) {
            for (int k = 0; k < columnCount; ) {
                currentChar = (char) buf[i];
                i++;

                if (i >= buf.length) {
                    i = 0;
                    buf = readChunk(in);
                }

                if (currentChar != ',') {
                    token = token + currentChar;
                } else {
                    matrix[j][k] = Short.parseShort(token);

                    token = "";
                    k++;
                }
            }
        }

        return matrix;
    }

    public static boolean isFileExists(String fileName) {
        if(fileName.startsWith("/"))
        {
            fileName=fileName.substring(1);
        }
        return AssetsBundleManager.checkAndReturnFileHandle(fileName).exists();
    }

    /**
     * The path is normalised to have no leading "/" and exactly one trailing "/" before lookup.
     * The result has one string per entry of list(), in the same order.
     */
    public static String[] getFileList(final String path) {
        String newPath = path;

        if(newPath.startsWith("/"))
        {
            newPath=newPath.substring(1);
        }

        if( !newPath.endsWith("/"))
        {
            newPath += "/";
        }

        // libGDX's list() returns an empty array for a handle that is not a directory, which gives
        // an empty result here.
        FileHandle[] fileArray = AssetsBundleManager.checkAndReturnFileHandle(newPath).list();
        String[] stringArray = new String[ fileArray.length ];

        for(int i=0; i<fileArray.length; i++)
        {
            // name() gives only the last path part, including its extension, with no directory
            // prefix.
            stringArray[i] = fileArray[i].name();
        }

        return stringArray;
    }
}
