/*
 * Contract for modules that upload a file, handle the finished upload, and supply their URL.
 */
package com.taltavik.riextensions.analytics.analyticsri;

public interface RIAnalyticsUploadModuleAbstract
{
    public void upload(boolean forceUpload, String filePath);
    public void onDataUploaded(String filePaths, boolean deleteFiles);
    public String getURL();
}
