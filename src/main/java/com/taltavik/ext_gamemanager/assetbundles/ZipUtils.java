package com.taltavik.ext_gamemanager.assetbundles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a bundle's working folder into its archive. Entries are named by their path relative to
 * the source folder ("maps/World1/Level2/map.tmx"), which is the layout unzip restores under
 * assets_bundles_extracted.
 */
public class ZipUtils {
    private final String sourceFolder;
    private final String outputZipFile;

    public ZipUtils(String sourceFolder, String outputZipFile) {
        this.sourceFolder = sourceFolder;
        this.outputZipFile = outputZipFile;
    }

    /**
     * True when the path contains an entry of AssetsBundleManager's exclude list. Paths are
     * matched by contains, as the bundle paths are, so "assets/maps/a.png" and "maps/a.png" give
     * the same answer.
     */
    public static boolean shouldExcludeFile(String path) {
        String[] excludeList = AssetsBundleManager.excludeList;
        for (int i = 0; i < excludeList.length; i++) {
            if (path.contains(excludeList[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every file under the source folder, except excluded ones, into the archive. An
     * existing archive is replaced.
     */
    public void generate() throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputZipFile));
        try {
            addFolder(zos, new File(sourceFolder), "");
        } finally {
            zos.close();
        }
    }

    private void addFolder(ZipOutputStream zos, File folder, String entryPrefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[4096];
        for (File file : files) {
            String entryName = entryPrefix + file.getName();
            if (file.isDirectory()) {
                addFolder(zos, file, entryName + "/");
                continue;
            }
            if (shouldExcludeFile(file.getPath())) {
                continue;
            }
            zos.putNextEntry(new ZipEntry(entryName));
            FileInputStream fis = new FileInputStream(file);
            try {
                int count;
                while ((count = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, count);
                }
            } finally {
                fis.close();
            }
            zos.closeEntry();
        }
    }
}
