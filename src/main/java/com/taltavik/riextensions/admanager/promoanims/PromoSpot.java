/*
 * Holds one promo placement (its name, position, ad size, URL, type and the local files it needs)
 * and prepares those files on disk. initializeFiles resolves each configured file into the promo
 * directory: names in the extension mapping are fetched from the server by POST for this spot and
 * saved under a spot-prefixed name, and other files are copied from assets or downloaded only when
 * they are missing. It returns true only when every resolved file exists, and
 * PromoAnimationManager marks the spot initialized only after that.
 */
package com.taltavik.riextensions.admanager.promoanims;

import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;

public class PromoSpot {
  public  boolean isInitialized = false;
  public  String promoUrl = null;
    public int adHeight, adWidth;
    public enum AdType{
        TRANSPARENT_WEB_VIEW,
        SCROLLABLE
    }
    public String spotID, file_id;
    public int positionX, positionY;
    /**
     * Index-aligned with the JSON "files" array passed to initializeFiles.
     */
    File[] files;
    public DictionaryKeyValue fileNameExtensionMapping;
    public AdType adType;

    /**
     * Defaults are the "promoAnim" directory name, an empty extension mapping and the transparent
     * web-view type, so a spot the configuration never names still has usable values.
     */
    public PromoSpot(String spotID, int positionX, int positionY) {
        this.spotID = spotID;
        this.positionX = positionX;
        this.positionY = positionY;
        this.file_id = "promoAnim";
        fileNameExtensionMapping = new DictionaryKeyValue();
        this.adType = AdType.TRANSPARENT_WEB_VIEW;

    }

    private void logSpotMessage(String message){
        Debug.print("<<Promo Spot>> "+message);
    }

    public boolean initializeFiles(JSONArray files, String promoType, DictionaryKeyValue fileNameExtensionMapping) {
        Debug.print("PromoSpot >> initalizeFiles");
        try {
            // When the manager has not yet resolved dirPath, the same "promoAnim" directory is
            // resolved here.
            String directoryPath = PromoAnimationManager.dirPath;
            if (directoryPath == null) {
                directoryPath = PromoAnimationManager.getDirPath("promoAnim");
            }

            File worldsDirectory = new File(directoryPath);
            File worldDirectory = new File(worldsDirectory, file_id);

            this.files = new File[files.length()];

            for (int x = 0; x < files.length(); x++) {
                String fileName = files.getString(x);
                String fileNameOnly1 = fileName.substring(fileName.lastIndexOf('/') + 1);
                String fileNameOnly = fileNameOnly1;


                String filePath = directoryPath + "/" + fileNameOnly;

                boolean fileExistsAdFormat = false;
                if (fileNameExtensionMapping.get(fileNameOnly) != null) {
                    // Mapped files are fetched from the server per spot and stored under a spot-prefixed name
                    String extensionReplacement = fileNameOnly.split("\\.")[1];
                    // For example, "anim.html" mapped to "txt" becomes "anim.txt" and is stored as
                    // "<dir>/menu_anim.txt" for spot "menu". The replacement text is the part
                    // after the first '.'.
                    fileNameOnly = fileNameOnly.replace(extensionReplacement, ""+ fileNameExtensionMapping.get(fileNameOnly));
                    filePath = directoryPath + "/" +  spotID+"_" +fileNameOnly;
                    fileExistsAdFormat = true;


                    String response = Utility.getStringResponseFromServer(fileName, Utility.getParametersAsString(Utility.getRequestParameters(true)) + "&spotID=" + spotID, "POST");

                    File file = new File(filePath);

                    if (!file.getParentFile().isDirectory()) {
                        file.getParentFile().mkdirs();
                    }

                    // A failed download with no earlier copy fails the spot; an earlier copy is kept.
                    if (response == null && !file.exists()) {
                        logSpotMessage("Failed to download file " + fileName);
                        return false;
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // A successful response overwrites any earlier copy. If the write fails the
                    // file is deleted, so the final existence check below returns false.
                    if (response != null) {
                        BufferedWriter writer = null;
                        FileWriter fileWriter = null;

                        try {
                            fileWriter = new FileWriter(file);
                            writer = new BufferedWriter(fileWriter);
                            writer.write(response);
                            writer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                file.delete();
                                if (fileWriter != null)
                                    fileWriter.close();
                                if (writer != null) {
                                    writer.close();
                                }
                            } catch (Exception e1) {
                                e.printStackTrace();
                            }
                        }
                    }
                    this.files[x] = file;

                }

                // Unmapped files are reused when already present and are never refreshed. A path
                // starting with "assets/" is copied from the app's assets, and any other path is
                // downloaded.
                if(!fileExistsAdFormat){
                    File file = new File(filePath);
                    this.files[x] = file;
                    if (!file.exists()) {
                        if (fileName.startsWith("assets/")) {
                            if (!Utility.copyFileFromAssets(fileName, filePath)) {
                                logSpotMessage("Failed to copy file " + fileName);
                                return false;
                            }
                        } else if (!Utility.downloadFileFromServer(fileName, filePath)) {
                            logSpotMessage("Failed to download file " + fileName);
                            return false;
                        }
                    }
                }
            }
            // The result is true only if every resolved file is on disk, which also catches mapped
            // files that were created empty and then deleted.
            for (File file : this.files) {
                if (!file.exists()) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }



    @Override
    public String toString() {
        return "PromoSpot{" +
                "spotID='" + spotID + '\'' +
                ", positionX=" + positionX +
                ", positionY=" + positionY +
                '}';
    }
}
