/*
 * Watches for system dialog close broadcasts and turns their reason into home-key or recent-apps
 * callbacks. setOnHomePressedListener must run before startWatch, because startWatch only
 * registers once the inner receiver exists, and isWatching keeps it from registering twice. A
 * home-key press sets the paused flag and keeps watching, while recent apps also unregisters the
 * receiver until startWatch runs again.
 */
package com.taltavik.riextensions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/** 
* 监听按下Home键的广播接受者 
*  
* 
*/  
public class HomeWatcher {  
    static final String TAG = "hg";  
    private Context mContext;  
    private IntentFilter mFilter;  
    private OnHomePressedListener mListener;  
    private InnerRecevier mRecevier;  

    private boolean isWatching;

    public boolean isPausedFromHomeOrRecent() {
        return isPauseFromHomeOrRecent;
    }

    public void setPausedFromHomeOrRecent(boolean pausedFromHomeOrRecent) {
        isPauseFromHomeOrRecent = pausedFromHomeOrRecent;
    }

    /**
     * Set by the receiver when home or recent apps is seen and cleared by startWatch; callers may
     * also set it directly.
     */
    private boolean isPauseFromHomeOrRecent;

    // 构造函数  
    public HomeWatcher(Context context){  
        mContext = context;  
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  
    }  
  
    // 设置监听  
    public void setOnHomePressedListener(OnHomePressedListener listener){  
        mListener = listener;  
        mRecevier = new InnerRecevier();  
    }  
      
    // 开始监听，注册广播  
    public void startWatch(){  
        // Starting clears the paused flag, so a flag set before a restart does not carry over.
        if(mRecevier != null && !isWatching){
            isWatching = true;
            mContext.registerReceiver(mRecevier, mFilter);
            setPausedFromHomeOrRecent(false);
        }  
    }  
  
    // 停止监听，注销广播  
    public void stopWatch() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // repeated stops land in this catch.
        try{
            if(mRecevier != null){
                isWatching = false;
                mContext.unregisterReceiver(mRecevier);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    // 广播接受者  
    class InnerRecevier extends BroadcastReceiver{  
        final String SYSTEM_DIALOG_REASON_KEY = "reason";  
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";  
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";  
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";  
  


        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts without a reason, and reasons other than homekey and recentapps, are
                // only logged or ignored.
                if (reason != null) {
                    Log.e(TAG, "action:" + action + ",reason:" + reason);

                    if (mListener != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            // 短按Home键  
                            mListener.onHomePressed();

                            isPauseFromHomeOrRecent = true;
                        }
                        else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                            // 长按Home键或者activity切换键  
                            mListener.onRecentAppsPressed();

                            isPauseFromHomeOrRecent = true;

                            // Stopping here resets isWatching, so a later startWatch can register
                            // again.
                            stopWatch();

                        }
                    }
                }
            }
        }  
    }

}
