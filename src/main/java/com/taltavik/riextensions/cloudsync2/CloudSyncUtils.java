/*
 * Packages the app's shared preference XML files for cloud upload and restores them from a
 * downloaded archive. zipPrefsDir finds the shared_prefs folder among the app data folder's
 * children, filters its files through the static FILES_TO_INCLUDE and FILES_TO_EXCLUDE arrays, and
 * writes them flat into a fixed-name archive. replaceSharedPrefs does the reverse: it first
 * deletes the current prefs files, keeping the non-cloud file, then unpacks the archive into
 * shared_prefs. Both paths share the same folder lookup, and all logging goes through print, which
 * stays silent unless CloudSyncManager.printDebugs is set.
 */
package com.taltavik.riextensions.cloudsync2;

import android.content.Context;

import com.google.android.gms.common.api.Scope;
import com.taltavik.riextensions.ExtensionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CloudSyncUtils
{
    /**
     * Public and not final, so other code can reassign the endpoint at runtime.
     */
    public static String CLOUD_SYNC_URL = "https://cloudsync.example/cloudSync/indexV5.php";
    public static final String FACEBOOK_STORAGE_STR = "facebookStorageStr";
    public static final String GOOGLE_STORAGE_STR = "googleStorageStr";

    /**
     * A first element of "all", or an empty array, selects every file in shared_prefs; otherwise
     * entries are exact file names, extension included (see filterFilesToUpload).
     */
    public static String[] FILES_TO_INCLUDE = {"all"};
    /**
     * Exact names left out of the upload archive; a first element of "all" would make the upload
     * empty.
     */
    public static String[] FILES_TO_EXCLUDE = {"_ri_remote_config_.xml", "com.taltavik.non_cloud_prefs.xml"};


    /**
     * Removes each regular file directly inside shared_prefs, leaving subfolders and any file
     * whose name contains the non-cloud prefix; a failed delete is logged and the loop goes on.
     */
    public static void deleteSharedPrefs(Context context){

        // getDir returns a folder inside the app's data folder, so its parent's children include
        // shared_prefs.
        File directory = getSharedPrefsFolder(context.getDir("", Context.MODE_PRIVATE).getParentFile().listFiles());
        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Substring match, so this catches the non-cloud XML file listed in
                    // FILES_TO_EXCLUDE and any other file sharing that prefix.
                    if (file.getName().contains("com.taltavik.non_cloud_prefs")) {
                        continue;
                    }
                    if (file.delete()) {
                        CloudSyncUtils.print("Deleted file: " + file.getName(),CloudSyncUtils.class);
                    } else {
                        CloudSyncUtils.print("Failed to delete file: " + file.getName(),CloudSyncUtils.class);
                    }
                }
            }
            CloudSyncUtils.print("All files deleted successfully.",CloudSyncUtils.class);
        } else {
            CloudSyncUtils.print("No files found in the directory.",CloudSyncUtils.class);
        }
    }
        public static final int REQUEST_ID = 124;
        public  static final String DOWNLOADED_ZIP_FILE_NAME =  "downloaded_cloud_sync.zip";

        /**
         * Fixed name under the files folder, so each zipPrefsDir call overwrites the last archive.
         */
        public static final String UPLOADED_ZIP_FILE_NAME =  "cloud_sync_upload.zip";
        public final static String CLOUD_SYNC_TAG = "CLOUD_SYNC_WORKER";

        /**
         * Deletes before unpacking so prefs missing from the archive do not survive the restore.
         * Returns false only when unzip throws; if the archive does not exist, the prefs are still
         * deleted and true is returned. Needs ExtensionManager.context to hold a Context.
         */
        public static boolean replaceSharedPrefs(File downloadedZipFile) {

            CloudSyncUtils.print("DELETING STORAGE..",CloudSyncUtils.class);
            deleteSharedPrefs((Context) ExtensionManager.context);
            CloudSyncUtils.print("unzip start",CloudSyncUtils.class);
            long start = System.currentTimeMillis();
            File sharedPrefsFolder = ((Context) ExtensionManager.context).getDir("", Context.MODE_PRIVATE).getParentFile();
            //unzip file to prefs folder
            if (downloadedZipFile.exists()) {
                try {
                    // Unpacks into the same shared_prefs folder that deleteSharedPrefs just
                    // emptied.
                    unzip(downloadedZipFile.getPath(), sharedPrefsFolder.getPath() + "/shared_prefs/");
                } catch (Exception e) {
                    CloudSyncUtils.print("exception occurred during unzip", CloudSyncUtils.class);
                    e.printStackTrace();
                    return false;
                }
            }
            long end = System.currentTimeMillis();
            CloudSyncUtils.print("unzip end",CloudSyncUtils.class);
            CloudSyncUtils.print("unzip time :"+ (end-start),CloudSyncUtils.class);

            return true;
        }

    /**
     * Streams every entry into destDirectory, creating folders as needed and overwriting files
     * with the same name. Exceptions raised inside are printed, not passed on to the caller.
     */
    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];
        ZipInputStream zip;
        try {
            String strFile;
            strFile = destDirectory;

            // Ensures that appending an entry name yields a child path rather than a sibling such
            // as "shared_prefsa.xml".
            if (!strFile.endsWith(File.separator)) {
                strFile += File.separator;
            }
            File destinationPath = new File(strFile);

            if (!destinationPath.isDirectory()) {
                destinationPath.mkdirs();
            }

            zip = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(zipFilePath), BUFFER_SIZE));
            try {
                while (true) {
                    ZipEntry entry;
                    if ((entry = zip.getNextEntry()) == null) break;

                    String zipEntryPath = strFile + entry.getName();
                    File zipFilePath_File = new File(zipEntryPath);

                    // Skip entries that would end up outside the destination directory
                    if (!zipFilePath_File.getCanonicalPath().startsWith(destinationPath.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    if (entry.isDirectory()) {
                        if (!zipFilePath_File.isDirectory()) {
                            zipFilePath_File.mkdirs();
                        }

                    } else {
                        File parent = zipFilePath_File.getParentFile();
                        if (parent != null && !parent.isDirectory()) {
                            parent.mkdirs();
                        }

                        BufferedOutputStream bOut = null;
                        try {
                            // false truncates any existing file instead of appending to it.
                            FileOutputStream fos = new FileOutputStream(zipFilePath_File, false);
                            bOut = new BufferedOutputStream(fos, BUFFER_SIZE);
                            int n;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so the outer loop then moves to the next entry.
                            while ((n = zip.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                bOut.write(buffer, 0, n);
                            }
                            zip.closeEntry();

                        } finally {
                            if (bOut != null) {
                                bOut.flush();
                                bOut.close();
                            }

                        }
                    }
                }
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores each non-directory file under its bare name, so folder structure is flattened. A
     * failure on one file, such as a duplicate entry name rejected by putNextEntry, is printed and
     * the loop continues with the next file.
     */
    public static void zipDirectory(ArrayList<File> files, String zipPath) throws IOException, IllegalArgumentException {
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];

        // Opened outside the try, so a bad zipPath throws straight to the caller.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));

        try {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);

                if (!file.isDirectory()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        zos.putNextEntry(new ZipEntry(file.getName()));

                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            zos.write(buffer, 0, bytesRead);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            zos.close();
        }
    }

    //get selected prefs zip file to upload on cloud
    public static File zipPrefsDir(Context context)
    {

        // The arrays are copied into lists so filterFilesToUpload can test names with contains.
        ArrayList<String> include_file_names = new ArrayList<>();
        for (int i = 0; i < FILES_TO_INCLUDE.length; i++) {
            include_file_names.add(FILES_TO_INCLUDE[i]);
        }
        ArrayList<String> exclude_file_names = new ArrayList<>();
        for (int i = 0; i < FILES_TO_EXCLUDE.length; i++) {
            exclude_file_names.add(FILES_TO_EXCLUDE[i]);
        }
        // Zip the shared prefs directory
        File directory = getSharedPrefsFolder(context.getDir("", Context.MODE_PRIVATE).getParentFile().listFiles());
        ArrayList<File> files = filterFilesToUpload(directory,include_file_names,exclude_file_names);
        String zipFilePath = null;
        File zipFile;
        try {
            CloudSyncUtils.print("zip start",CloudSyncUtils.class);
            // The archive goes into the app's files folder (created if absent) under a fixed name,
            // so each call replaces the previous upload archive.
            zipFilePath = context.getFilesDir().getPath() + "/" + UPLOADED_ZIP_FILE_NAME;
            long start = System.currentTimeMillis();

            zipDirectory(files, zipFilePath);
            long end = System.currentTimeMillis();
            CloudSyncUtils.print("zip end",CloudSyncUtils.class);
            CloudSyncUtils.print("zip time :"+ (end-start),CloudSyncUtils.class);
            zipFile = new File(zipFilePath);
            // Length in bytes divided by 1024, e.g. 3072 bytes logs as 3.0 kb.
            CloudSyncUtils.print("zip size :"+zipFile.length()/(1024.0)+ "  kb",CloudSyncUtils.class);
        } catch (Exception e) {
            e.printStackTrace();
            // Callers receive null when zipping throws.
            zipFile = null;
        }

        return zipFile;
    }

    /**
     * Returns the first child whose name contains "shared_prefs", or null if none does.
     */
    private static File getSharedPrefsFolder(File[] listFiles) {

        for (int i = 0; i < listFiles.length; i++) {
            File f = listFiles[i];
            if (f.getName().contains("shared_prefs")) {
                return f;
            }
        }

        return null;

    }
    /**
     * Only the first element of each list is checked for "all". Example: include {"all"} and
     * exclude {"x.xml", "y.xml"} keeps every entry except those two; include {"a.xml"} keeps only
     * a.xml, unless it is also excluded. Subfolders can pass the filter, but zipDirectory skips
     * them.
     */
    private static ArrayList<File> filterFilesToUpload(File directory, ArrayList<String> include_file_names, ArrayList<String> exclude_file_names) {


        File[] contents = directory.listFiles();
        boolean syncAll = include_file_names.size() == 0 || include_file_names.get(0).equals("all");
        boolean noDataToSync = exclude_file_names.size() > 0 &&  exclude_file_names.get(0).equals("all");

        ArrayList<File> includedFiles = new ArrayList<>();

        // An exclude list starting with "all" yields an empty list, so the archive has no entries.
        if (noDataToSync)return includedFiles;

        for (int i = 0; i < contents.length; i++) {
            File f = contents[i];
            String fileName = f.getName();
            if (!syncAll && !include_file_names.contains(fileName)) {
                continue;
            }

            if (exclude_file_names.contains(fileName)) {
                continue;
            }


            includedFiles.add(f);
        }

        return includedFiles;
    }

    /**
     * The same three scopes as getPermissionScopes_returnStr, wrapped as Scope objects; both lists
     * must change together.
     */
    public static List<com.google.android.gms.common.api.Scope> getPermissionScopes()
    {
        List<Scope> scopes = new ArrayList<>();
        scopes.add(new Scope("https://www.googleapis.com/auth/user.birthday.read"));
        scopes.add(new Scope("https://www.googleapis.com/auth/user.gender.read"));
        scopes.add(new Scope("https://www.googleapis.com/auth/userinfo.profile"));
        return scopes;
    }

    public static Collection<String> getPermissionScopes_returnStr()
    {
        Collection<String> scopes = new ArrayList<String>();
        scopes.add("https://www.googleapis.com/auth/user.birthday.read");
        scopes.add("https://www.googleapis.com/auth/user.gender.read");
        scopes.add("https://www.googleapis.com/auth/userinfo.profile");
        return scopes;
    }


    /**
     * Prefixes the output with a tag and the simple class name, e.g. "[CLD][CloudSyncWorker]
     * Worker start".
     */
    public static void print(Object object,Class cls)
    {
        if(CloudSyncManager.printDebugs)
        {
            System.out.println("[CLD]"+"[" + cls.getSimpleName() + "]" + " " + object);
        }
    }


}
