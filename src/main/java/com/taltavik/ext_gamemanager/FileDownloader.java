/*
 * Downloads one remote file as several byte ranges fetched on parallel threads, then joins the
 * range files into the target handle. downloadFile sizes the ranges, builds DownloadPart objects
 * into partArrayList, may start a progress monitor, starts one thread per part, and polls each
 * part's status and progress until all succeed or one fails. The monitor threads and the waiting
 * loop read the same part list and threadCount, so downloadFile must build them before
 * showProgressBar(bundleName, isBackground) can do anything. The static isShowingProgressBar flag
 * stops a second monitor from starting until hideProgressBar clears it.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.ui.dialogbox.implementations.AndroidProgressDialogBox;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.util.Map;

public class FileDownloader {

    /**
     * Replaced with a new list on every downloadFile call, and null before the first call, which
     * the public showProgressBar checks for.
     */
    public ArrayList<DownloadPart> partArrayList;
    /**
     * usePOST and postParams are copied onto each DownloadPart as it is built, so reassigning them
     * after downloadFile has built its parts does not affect that download.
     */
    public boolean usePOST;
    public Map<String,String> postParams;
    /**
     * Upper bound set by the constructor. downloadFile may lower it for a small file, and the
     * lowered value stays for later calls on this instance.
     */
    public int threadCount = 1;
    /**
     * Sum of each part's progress divided by threadCount, refreshed by the waiting loop in
     * downloadFile and read through getTotalProgress.
     */
    private int totalProgress;
    /**
     * Smallest range a part is given when the file is split: 500 * 1024 = 512,000 bytes.
     */
    final long MIN_DOWNLOAD_PART_SIZE = 500 * 1024; //500kb


    public FileDownloader(int maxThreadCount)
    {
        this.threadCount = (int)GameManagerUtility.clamp(1, 10, maxThreadCount); //Limit the threads to be between 1 and 10
        this.postParams = null;
    }


    /**
     * Logs a downloadShown event with the bundle name and both flags. It is called only when a
     * progress monitor is about to start.
     */
    private void analytics(final String bundleName, boolean isBackground, boolean isForegroundToBackground) {
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("isForegroundToBackground", isForegroundToBackground);
        params.put("bundle", bundleName);
        params.put("isBackground", isBackground);

        AnalyticsManager.logExtensionEvent("downloadShown", params, false);

    }

    /**
     * Static, so it is shared by every FileDownloader. While one instance shows a monitor,
     * showProgressBar on any instance returns early until hideProgressBar runs.
     */
    public static boolean  isShowingProgressBar = false;
    /**
     * Does not wait. It starts a monitor thread that stops when the total reaches 99 or any part
     * is failed or canceled, and it returns early for background downloads, when a monitor is
     * already showing, or when the parts already total 99 or more.
     */
    private void showProgressBar(final String bundleName,final boolean isBackground,final ArrayList<DownloadPart> partArrayList,final long fileSize)
    {
        //Don't show progress bar for background downloads
        if(isBackground) return;
        if(isShowingProgressBar){
            return;
        }

        //Find total progress
        int totalProgress = 0;

        // Each part adds its progress divided by threadCount to an int sum. With 3 parts at 50, 60
        // and 70 this gives 16 + 20 + 23 = 59. With 3 parts all at 100 it gives 33 * 3 = 99, not
        // 100, which is why 99 counts as finished.
        for (int i = 0; i < threadCount; i++)
        {
            totalProgress += (partArrayList.elementAt(i).progress / threadCount);
        }

        if(totalProgress >= 99){
            return ;
        }

        // isForegroundToBackground is logged as false here and as true by the public overload.
        analytics(bundleName,isBackground,false);

        // Set before any thread starts, so a second call returns at the check above.
        isShowingProgressBar = true;


        //Show progress dialog
        try
        {
            // The desktop thread only polls the parts once a second until they reach 99 or a
            // failure. It makes no dialog calls.
            if(PlatformService.isDesktop() == true){ //Desktop
                new Thread(
                        new Runnable() {
                            public void run() {

                                try {
                                    boolean done = false;
                                    int totalProgress = 0;
                                    while (!done)
                                    {
                                        boolean hasFailed = false;
                                        totalProgress = 0;
                                        for (int i = 0; i < threadCount; i++)
                                        {
                                            DownloadPart part = partArrayList.elementAt(i);
                                            totalProgress += (part.progress /threadCount);
                                            // STATUS_FAILED and STATUS_CANCELED count as failure in every loop
                                            // here, and either one ends the monitor.
                                            if(part.downloadStatus == DownloadPart.STATUS_CANCELED || part.downloadStatus == DownloadPart.STATUS_FAILED)
                                            {
                                                hasFailed = true;
                                            }
                                        }

                                        if(totalProgress >= 99){
                                            break;
                                        }

                                        //If download has failed
                                        if(hasFailed == true)
                                        {
                                            break;
                                        }

                                        PlatformService.sleepThread(1000);
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                ).start();
            }
            else if(PlatformService.isAndroid()){ //Android
                // The dialog is opened from the calling thread, while later progress values are
                // sent through Utility.runOnUIThread.
                AndroidProgressDialogBox.showProgressBar();
                new Thread(
                        new Runnable() {
                            public void run() {

                                try
                                {
                                    boolean done = false;
                                    int totalProgress = 0;
                                    while (!done)
                                    {
                                        boolean hasFailed = false;
                                        totalProgress = 0;
                                        for (int i = 0; i < threadCount; i++)
                                        {
                                            DownloadPart part = partArrayList.elementAt(i);
                                            totalProgress += (part.progress /threadCount);
                                            if(part.downloadStatus == DownloadPart.STATUS_CANCELED || part.downloadStatus == DownloadPart.STATUS_FAILED) {
                                                hasFailed = true;
                                            }
                                        }
                                        // Copied into a final local so the UI-thread runnable
                                        // captures the value from this pass.
                                        final int prog = totalProgress;
                                        Utility.runOnUIThread(new Runnable() {

                                            public void run() {
                                                AndroidProgressDialogBox.getInstance().setProgress(prog);
                                            }
                                        });
                                        if(ExtensionGDX.isPublishedBuild() == false) System.out.println("[ABM-E][CLD] Setting progress of AAndroid progress dialog "+ totalProgress);

                                        // Leaving the loop at 99 or on failure does not close the
                                        // dialog; hideProgressBar, called from downloadFile, does
                                        // that.
                                        if(totalProgress >= 99){
                                            break;
                                        }

                                        //If download has failed
                                        if(hasFailed == true) {
                                            break;
                                        }


                                        PlatformService.sleepThread(1000);

                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                ).start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until every part reaches STATUS_SUCCESS or any part fails. Returns false
     * on failure or on any exception.
     */
    public boolean downloadFile(final String bundleName,final String file,final FileHandle fileHandleToWrite,final long fileSize,final boolean isBackground) {

        try
        {
            long fileSizeAccurate = fileSize;

            //Define thread count based on file size, min chunk size is MIN_DOWNLOAD_PART_SIZE.

            long whatIfThreadCount = fileSizeAccurate / threadCount;
            // If an even split would give parts smaller than MIN_DOWNLOAD_PART_SIZE, the count
            // drops to the number of whole minimum-size parts. For example, 1,200,000 bytes with
            // threadCount 4 gives 300,000 per part, so threadCount becomes 1,200,000 / 512,000 =
            // 2. Any file under 512,000 bytes gets 1.
            if(whatIfThreadCount< MIN_DOWNLOAD_PART_SIZE)
            {
                threadCount =(int) (fileSizeAccurate / MIN_DOWNLOAD_PART_SIZE);
                if(threadCount == 0)
                {
                    threadCount = 1;
                }
            }

            //Setup file handles
            long fileSizePerPart = (fileSizeAccurate / threadCount);

            partArrayList = new ArrayList<DownloadPart>();

            for (int i = 0; i < threadCount; i++)
            {
                // Ranges are inclusive and back to back, and the last part also takes the
                // remainder of the division. For example, 1,100,001 bytes in 2 parts gives 550,000
                // each, so part 0 covers 0..549,999 and part 1 covers 550,000..1,100,000.
                long offSet  = i * fileSizePerPart;
                long end = (i == threadCount - 1) ? (fileSizeAccurate - 1) : ((offSet + fileSizePerPart) - 1);
                // Each part writes to a local file named after the target path plus .tmp and its
                // index. These files are joined in index order below and then deleted.
                FileHandle tempFileHandle =  Gdx.files.local(fileHandleToWrite.path() + ".tmp" + i);
                DownloadPart part = new DownloadPart(file,tempFileHandle,offSet,end);
                part.usePOST = this.usePOST;
                part.postParams = this.postParams;
                partArrayList.addElement(part);

            }

            // Runs before the part threads start and returns without blocking.
            showProgressBar(bundleName,isBackground,partArrayList,fileSizeAccurate);

            //Download file in parts using resource threads
            for (int i = 0; i < threadCount; i++)
            {
                // Final copy so the runnable can capture this part.
                final DownloadPart part = partArrayList.elementAt(i);
                new Thread(
                        new Runnable() {
                            public void run() {
                                try
                                {

                                    part.download();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception from download is turned into STATUS_FAILED, so
                                    // the waiting loop below sees it and returns false.
                                    part.downloadStatus = DownloadPart.STATUS_FAILED;
                                }
                            }
                        }
                ).start();
            }


            //Wait for parts to complete
            boolean done = false;
            totalProgress = 0;
            while (!done)
            {
                boolean hasFailed = false;
                boolean isComplete = true;

                totalProgress = 0;
                for (int i = 0; i < threadCount; i++)
                {
                    DownloadPart part = partArrayList.elementAt(i);
                    totalProgress += (part.progress / threadCount);
                    // At the first failed or canceled part the scan stops, and the method closes
                    // the dialog and returns false.
                    if(part.downloadStatus == DownloadPart.STATUS_CANCELED || part.downloadStatus == DownloadPart.STATUS_FAILED)
                    {
                        hasFailed = true;

                        break;
                    }

                    // Any part not yet at STATUS_SUCCESS keeps the outer loop going, with a 50 ms
                    // sleep per pass.
                    if(part.downloadStatus != DownloadPart.STATUS_SUCCESS)
                    {
                        isComplete = false;
                    }
                }

                if(hasFailed == true)
                {
                    hideProgressBar(isBackground);
                    return false;
                }

                if(isComplete==true){
                    done = true;
                }

                // Once every part reports success, the part files get roughly 2 seconds to appear
                // before they are joined.
                if(isComplete == true)
                {
                    //Check if every part has finished writing to file
                    long waitTime = 0;
                    final long WRITE_TIMEOUT = 2000; //MAx 2 seconds trying to write files

                    boolean writingComplete = true;

                    while (true)
                    {
                        writingComplete = true;
                        for (int i = 0; i < threadCount; i++)
                        {
                            DownloadPart part = partArrayList.elementAt(i);
                            if(part.fileHandleToWrite.exists()==false)
                            {
                                writingComplete = false;
                            }
                        }

                        if(writingComplete == true)
                        {
                            break;
                        }

                        // waitTime grows by 16 for each 16 ms sleep, so the check gives up once it
                        // passes 2000. The join below then runs anyway, and a read that throws
                        // ends in the outer catch, which returns false.
                        if(waitTime > WRITE_TIMEOUT)
                        {
                            //Some thread has hung up and writing has not completed even after timeout
                            break;
                        }

                        waitTime += 16;
                        PlatformService.sleepThread(16);
                    }

                    //Write to file and delete parts
                    for (int i = 0; i < threadCount; i++)
                    {
                        DownloadPart part = partArrayList.elementAt(i);
                        // Part 0 overwrites any existing target and each later part is appended,
                        // so joining in index order rebuilds the byte ranges in file order.
                        if (i == 0)
                        {
                            fileHandleToWrite.write(part.fileHandleToWrite.read(), false);// write file
                        }
                        else
                        {
                            fileHandleToWrite.write(part.fileHandleToWrite.read(), true);// append to file

                        }

                        part.fileHandleToWrite.delete(); //Delete the part file


                    }
                }
                else
                {
                    PlatformService.sleepThread(50);
                }
            }
            // Reached only after the join, once done is set. On Android the dialog is closed and
            // the method returns true.
            hideProgressBar(isBackground);

            if(ExtensionGDX.isPublishedBuild() == false) System.out.println("[ABM-E][CLD] File successfully downloaded: "+file);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            hideProgressBar(isBackground);
            return false;
        }
    }


    /**
     * Returns the sum from the latest polling pass of downloadFile, or 0 before any download.
     */
    public int getTotalProgress(){
        return totalProgress;
    }

    /**
     * Starts the same monitor for a download that downloadFile has already set up. It reads the
     * field partArrayList, hence the null and empty checks, and logs isForegroundToBackground as
     * true.
     */
    public void showProgressBar(final String bundleName, final boolean isBackground){

        if(isBackground) return; //Don't show progress bar for background download

        if(partArrayList == null) return;
        if(partArrayList.size() == 0) return; //Chec for array list is populated
        if(isShowingProgressBar){
            return;
        }

        //Find total progress
        int totalProgress = 0;

        for (int i = 0; i < threadCount; i++)
        {
            totalProgress += (partArrayList.elementAt(i).progress / threadCount);
        }

        if(totalProgress >= 99){
            return ;
        }

        analytics(bundleName,isBackground,true);

        isShowingProgressBar = true;


        //Show progress dialog
        try
        {
            if(PlatformService.isDesktop() == true){ //Desktop
                new Thread(
                        new Runnable() {
                            public void run() {

                                try {
                                    boolean done = false;
                                    int totalProgress = 0;
                                    while (!done)
                                    {
                                        boolean hasFailed = false;
                                        totalProgress = 0;
                                        for (int i = 0; i < threadCount; i++)
                                        {
                                            DownloadPart part = partArrayList.elementAt(i);
                                            totalProgress += (part.progress /threadCount);
                                            if(part.downloadStatus == DownloadPart.STATUS_CANCELED || part.downloadStatus == DownloadPart.STATUS_FAILED)
                                            {
                                                hasFailed = true;
                                            }
                                        }

                                        if(totalProgress >= 99){
                                            break;
                                        }

                                        //If download has failed
                                        if(hasFailed == true)
                                        {
                                            break;
                                        }

                                        PlatformService.sleepThread(1000);
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                ).start();
            }
            else if(PlatformService.isAndroid()){ //Android
                AndroidProgressDialogBox.showProgressBar();
                new Thread(
                        new Runnable() {
                            public void run() {

                                try
                                {
                                    boolean done = false;
                                    int totalProgress = 0;
                                    while (!done)
                                    {
                                        boolean hasFailed = false;
                                        totalProgress = 0;
                                        for (int i = 0; i < threadCount; i++)
                                        {
                                            DownloadPart part = partArrayList.elementAt(i);
                                            totalProgress += (part.progress /threadCount);
                                            if(part.downloadStatus == DownloadPart.STATUS_CANCELED || part.downloadStatus == DownloadPart.STATUS_FAILED) {
                                                hasFailed = true;
                                            }
                                        }
                                        final int prog = totalProgress;
                                        Utility.runOnUIThread(new Runnable() {

                                            public void run() {
                                                AndroidProgressDialogBox.getInstance().setProgress(prog);
                                            }
                                        });
                                        Debug.print("Setting progress of AAndroid progress dialog "+ totalProgress);

                                        if(totalProgress >= 99){
                                            break;
                                        }

                                        //If download has failed
                                        if(hasFailed == true) {
                                            break;
                                        }


                                        PlatformService.sleepThread(1000);

                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                ).start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared flag so a later showProgressBar can start a monitor again, and on Android
     * closes the dialog on the UI thread. On desktop only the flag changes. Background calls
     * return first and leave the flag as it is.
     */
    public void hideProgressBar(final boolean isBackground){
        if(isBackground) return; //Don't show progress bar/disturb user for background download

        isShowingProgressBar = false;
        if(PlatformService.isDesktop() == false)
        {
            if(PlatformService.isAndroid() == true)
            {
                if(ExtensionGDX.isPublishedBuild() == false) System.out.println("[ABM-E][CLD] Hiding progress bar");
                Utility.runOnUIThread(new Thread(new Runnable() {
                    public void run() {
                        AndroidProgressDialogBox.hideProgressBar();
                    }
                }));
            }
        }
    }



}
