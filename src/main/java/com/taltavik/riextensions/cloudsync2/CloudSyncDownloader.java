/*
 * Fetches a cloud sync archive and applies it to shared preferences in two steps that share the
 * local file downloaded_cloud_sync.zip: the fetch step writes the file from the server's JSON
 * description, and the replace step passes it on only if it exists.
 */
package com.taltavik.riextensions.cloudsync2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonValue;
import com.taltavik.ext_gamemanager.FileDownloader;

public class CloudSyncDownloader{

    public static boolean fetchCloudSyncZipFromServer(JsonValue jsonValue){
        FileDownloader downloader = new FileDownloader(1);
        long time = System.currentTimeMillis();
        // The JSON must hold "filesize" and "url"; if either key is missing, JsonValue throws
        // before any download starts.
        int fileSize = jsonValue.getInt("filesize");
        boolean downloaded = downloader.downloadFile(null, jsonValue.getString("url") , Gdx.files.local("downloaded_cloud_sync.zip"),fileSize,true);
        CloudSyncUtils.print("downloaded: "+downloaded,CloudSyncDownloader.class);
        CloudSyncUtils.print("downloadFile time taken : "+(System.currentTimeMillis()-time),CloudSyncDownloader.class);
        return downloaded;
    }
    public static boolean replaceCloudSyncZipFromServer(){
        FileHandle downloadedFile = Gdx.files.local("downloaded_cloud_sync.zip");
        // Without an earlier successful fetch there is no file, so preferences stay unchanged and
        // false is returned.
        if(downloadedFile.exists()){
            CloudSyncUtils.replaceSharedPrefs(downloadedFile.file());
            return true;
        }else{
            return false;
        }
    }
}
