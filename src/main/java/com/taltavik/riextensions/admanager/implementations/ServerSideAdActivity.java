/*
 * Full-screen activity that displays a server-side ad through an AdView, built from intent extras
 * plus the bitmap held in ServersideAd.cacheImage. A back press finishes it and asks the view to
 * return to the game.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taltavik.riextensions.utilities.Debug;

import java.lang.reflect.Method;

public class ServerSideAdActivity extends Activity {

    AdView adView = null;



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // adView stays null only if onCreate failed before building the view.
        if (adView != null) {
            adView.returnToGame();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        useImmersiveMode();

        context = this;
        String text = (String) getIntent().getSerializableExtra("text");
        String clickUrl = (String) getIntent().getSerializableExtra("clickUrl");
        String beacons[] = (String[]) (getIntent().getSerializableExtra("beacons"));
        String spot = (String) (getIntent().getSerializableExtra("spot"));
        // Unboxing the Float throws if the cacheTimeInSeconds extra is missing.
        float cacheTimeInSeconds = (Float) (getIntent().getSerializableExtra("cacheTimeInSeconds"));

        // The image comes from a static field rather than the intent, so it must be set before
        // this activity starts.
        Bitmap image = ServersideAd.cacheImage;


        adView = new AdView(this, text, clickUrl, beacons, image,spot,cacheTimeInSeconds);
        setContentView(adView);
    }

    public void useImmersiveMode() {
        View v = getWindow().getDecorView();
        try {
            // The method is looked up by reflection; any failure is logged and the window keeps
            // its flags unchanged.
            Class<?> vClass = Class.forName("android.view.View");
            Method m = vClass.getMethod("setSystemUiVisibility", new Class[]{int.class});
            if (m != null) {
                m.invoke(v, 5894);
            }
        } catch (Exception e) {

            Debug.print("Can't set immersive mode");
        }
    }

    /**
     * Set to this activity in onCreate.
     */
    Context context;
}
