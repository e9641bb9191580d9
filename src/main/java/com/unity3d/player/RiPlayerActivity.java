package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDogListener;
import com.github.anrwatchdog.EventLogger;
import com.github.anrwatchdog.EventLoggerEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.AnalyticsClientImpl;
import com.taltavik.riextensions.AudioFocusListener;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.HomeWatcher;
import com.taltavik.riextensions.OnHomePressedListener;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsHelper;
import com.taltavik.riextensions.privacy.ConsentListener;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;
import com.taltavik.unityrecorder.Recorder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class RiPlayerActivity extends UnityPlayerActivity implements ANRWatchDogListener, AudioManager.OnAudioFocusChangeListener,AudioFocusListener, ConsentListener {


    private HomeWatcher mHomeWatcher;
    public RelativeLayout parentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences settings = getSharedPreferences("com.taltavik.deadtownzombie3d.v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("coinCount", 888888888);
        editor.commit();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        com.unity.xt.i.r(this);
        super.onCreate(savedInstanceState);

        //add a RelativeLayout for unity to extensions. This layout will be passed to Unity
        parentLayout = new RelativeLayout(this);

        //remove UnityPlayer's view from any existing parent if already added to one
        if (mUnityPlayer != null && mUnityPlayer.getParent() != null) {
            ((ViewGroup) mUnityPlayer.getParent()).removeView(mUnityPlayer);
        }

        //add UnityPlayer to the RelativeLayout
        parentLayout.addView(mUnityPlayer);

        // set RelativeLayout as main view
        setContentView(parentLayout);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        UnityWrapper.setLayoutAndContextObjects(parentLayout, this,this);
        PlatformService.setIsUnityGame(true);

        ExtensionManager.onCreate(this);
        ExtensionManager.setAnrWatchDogListener(this);
        RIAnalyticsHelper.setHelperClient(new AnalyticsClientImpl(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExtensionManager.setConsentListener(RiPlayerActivity.this);
                try {
                    mHomeWatcher = new HomeWatcher(RiPlayerActivity.this);
                    mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
                        @Override
                        public void onHomePressed() {
                            UnityWrapper.onHomePressed();
                        }
                        @Override
                        public void onRecentAppsPressed() {
                            UnityWrapper.onRecentAppsPressed();
                        }
                    });
                    mHomeWatcher.startWatch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    private boolean isDisplayOn() {
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        boolean screenOn = false;
        for (Display display : dm.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                screenOn = true;
            }
        }
        return screenOn;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Media controller buttons
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            UnityWrapper.sendMediaInput(keyCode + "_1");
        }

        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            UnityWrapper.sendMediaInput(keyCode + "_0");
        }
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExtensionManager.onExit(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ExtensionManager.onPause(this);
        UnityWrapper.setFocus(isDisplayOn() + ":false"  + ":" + (mHomeWatcher != null && mHomeWatcher.isPausedFromHomeOrRecent()));
        try {
            if (mHomeWatcher != null) {
                mHomeWatcher.setPausedFromHomeOrRecent(false);
                mHomeWatcher.stopWatch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ExtensionManager.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ExtensionManager.onFocusChanged(hasFocus);
        Recorder.onFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExtensionManager.onResume(this);
        UnityWrapper.setFocus(isDisplayOn() + ":true"  + ":" + false);
        try {
            if (mHomeWatcher != null) {
                mHomeWatcher.startWatch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ExtensionManager.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ExtensionManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ExtensionManager.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ExtensionManager.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ExtensionManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ExtensionManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onANRDetected(ANRError anrError) {

        if(AppInitializeConfig.getInstance().getAnrKill_time()!=-1) {
            if(AppInitializeConfig.getInstance().isLogCrashFromStorage()) {
                Utility.saveData("anrCrashed" ,AppInitializeConfig.getInstance().getAnrKill_time()+"");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(AppInitializeConfig.getInstance().isAllowLoggingBeforeDeath()) {
                DictionaryKeyValue param = new DictionaryKeyValue();
                param.put("report_time",AppInitializeConfig.getInstance().getAnr_report_time());
                param.put("crash_time",AppInitializeConfig.getInstance().getAnrKill_time());
                AnalyticsManager.logEvent("anrCrashConfirmed",param,false);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onANRIntercepted(long duration) {

        StringBuilder threadDumps=new StringBuilder();
        Map<Thread,StackTraceElement[]> threadMaps=Thread.getAllStackTraces();
        Set<Thread> threadSet= threadMaps.keySet();
        StringBuilder filteredDumps=new StringBuilder();
        String dumpFilters=AppInitializeConfig.getInstance().getThreadDumpFilters();
        String[] filters= dumpFilters.split(",");
        boolean allowAllDumps =  dumpFilters.equals("*");

        for (Thread thread:threadSet)
        {

            StringBuilder temp=new StringBuilder();
            StackTraceElement[] stackTrace = threadMaps.get(thread);
            temp.append("tname:").append(thread.getName()).append(" tid:").append(thread.getId())
                    .append(" state:").append(thread.getState())
                    .append(" Group:").append((thread.getThreadGroup()!=null?thread.getThreadGroup().getName():"null")).append("\n");
            if(stackTrace != null)
            {
                for (int i=0;i<stackTrace.length;i++) temp.append(stackTrace[i].toString()).append("\n");
            }
            temp.append("--------------------------------------------------------\n");
            String tempString=temp.toString().toLowerCase();
            if(tempString.contains("GLThread".toLowerCase()) || Looper.getMainLooper().getThread().getId()==thread.getId())
                threadDumps.append(temp);
            if(allowAllDumps)
                filteredDumps.append(temp);
            else{
                for (String s:filters)
                {
                    if(tempString.contains(s.toLowerCase())) {
                        filteredDumps.append(temp);
                        break;
                    }
                }
            }
        }
        System.out.println(filteredDumps);
        String protocol=AppInitializeConfig.getInstance().getReportFilters().toLowerCase();
        boolean allowAllProtocols =  protocol.equals("*");
        String error ="";
        try {
            ByteArrayOutputStream compressedDumps = new ByteArrayOutputStream();
            GZIPOutputStream gZip = new GZIPOutputStream(compressedDumps);
            gZip.write(filteredDumps.toString().getBytes(StandardCharsets.UTF_8));
            gZip.close();
            error = Base64.encodeToString(compressedDumps.toByteArray(),Base64.DEFAULT);
        }catch (Exception e)
        {
            if(e.getMessage()!=null)
                error=e.getMessage();
            e.printStackTrace();

        }
        if(protocol.contains("firebase") || allowAllProtocols) {
            try {

                ArrayList<EventLoggerEvent> lastEvents=EventLogger.c();
                FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
                int recorded=0;
                for (int i = lastEvents.size()-1; i >=0 && recorded<64; i--,recorded++) {
                    EventLoggerEvent eventLoggerEvent=lastEvents.elementAt(i);
                    String key=eventLoggerEvent.b;
                    String val=eventLoggerEvent.toString();
                    crashlytics.setCustomKey(""+key,""+val);
                }
                crashlytics.log(error);
                if (AppInitializeConfig.getInstance().getAnrKill_time() == -1) {
                    DictionaryKeyValue param = new DictionaryKeyValue();
                    param.put("report_time",AppInitializeConfig.getInstance().getAnr_report_time());
                    AnalyticsManager.logEvent("anrDetected",param,false);
                    crashlytics.recordException(new Throwable("App Not Responding for " + duration + " seconds @" + threadDumps));
                } else {
                    DictionaryKeyValue param = new DictionaryKeyValue();
                    param.put("report_time",AppInitializeConfig.getInstance().getAnr_report_time());
                    param.put("crash_time",AppInitializeConfig.getInstance().getAnrKill_time());
                    AnalyticsManager.logEvent("anrDetectedForCrash",param,false);
                    crashlytics.recordException(new Throwable("App Not Responding for " + duration + " seconds Killing in " + AppInitializeConfig.getInstance().getAnrKill_time() + "seconds @" + threadDumps));
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
        if(protocol.contains("flurry") || allowAllProtocols){
        }
        if(protocol.contains("ri") || allowAllProtocols){
        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try{
            System.out.println("<<AUDIO>> Focus "+focusChange);
            if (focusChange == -1) {
                UnityWrapper.setFocus(isDisplayOn() + ":false");
            }
        } catch (Throwable throwable1) {
            throwable1.printStackTrace();
        }


    }

    @Override
    public void onAudioFocusRequestResult(int focusChange) {
        if (focusChange == 1 ) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityWrapper.setFocus(isDisplayOn() + ":true");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void recreate() {
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
        finish();
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onPositiveConsent() {
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
    }

    @Override
    public void onDeclinedConsent() {

    }
}
