/*
 * Drives the promo web view for Unity on top of PromoAnimationManager. init rebuilds the
 * singleton, registers it as the promo event listener, computes screen-to-design scale factors,
 * reports device metrics to Unity and then initializes PromoAdView. loadPromo selects a spot
 * through onSpotChanged and loads transparent web-view spots, and onPromoAdViewLoaded tells Unity
 * when the loaded URL matches that spot. showPromo, hidePromoAd and unhidePromoAd change the view
 * and start a thread that checks its state every 100 ms for up to 5 s. That thread sends the Unity
 * callback once the expected state appears.
 */
package com.taltavik.riextensions;

import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.admanager.promoanims.PromoSpot;
import com.taltavik.riextensions.ui.webView.implementations.PromoAdView;
import com.taltavik.riextensions.utilities.Utility;

public class PromoAdClient extends PromoAnimationManager
{
    /**
     * Creates the shared instance on first use; init clears it so a fresh one is built.
     */
    public static PromoAdClient getInstance()
    {
        if (instance == null)
        {
            instance = new PromoAdClient();
        }
        return instance;
    }

    public static PromoAdClient instance;

    public static void init(int DESIGN_WIDTH, int DESIGN_HEIGHT)
    {
        // Clearing the instance makes getInstance build a new object, so every init replaces the
        // listener and the scale factors.
        instance = null;
        setPromoAdEventListener(getInstance());

        try
        {
            // Scale factors map design units to screen pixels; e.g. a 1080 px wide screen with a
            // design width of 720 gives 1.5.
            getInstance().SCALE_FACTOR_HEIGHT = (float)Utility.getScreenHeight() / (float)DESIGN_HEIGHT ;
            getInstance().SCALE_FACTOR_WIDTH = (float)Utility.getScreenWidth() / (float)DESIGN_WIDTH;
            UnityWrapper.onDeviceMetricsSent(Utility.getScreenWidth(), Utility.getScreenHeight(),getInstance().SCALE_FACTOR_WIDTH, getInstance().SCALE_FACTOR_HEIGHT)  ;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs even if the metrics step above threw.
        PromoAdView.init();
    }

    /**
     * Set only in init and zero before it, so positions and sizes computed earlier would be zero.
     */
    private float SCALE_FACTOR_WIDTH;
    private float SCALE_FACTOR_HEIGHT;

    @Override
    public void onPromoWebViewAction(PromoWebViewAction action, Object obj)
    {
    }

    public void clickPromo()
    {
       onPromoClicked();
    }

    @Override
    public void onPromoAdViewLoaded(String url)
    {
        // spot and currentSpot are inherited; a null spot means no promo is selected.
        if (spot == null)
            return;

        // The URL is compared ignoring case; loads of any other URL are ignored.
        if (url.equalsIgnoreCase(spot.promoUrl))
        {
            UnityWrapper.onPromoAdLoaded(currentSpot);
            UnityWrapper.onSendPromoUrl(currentSpot,spot.promoUrl);
        }
    }

    public void closePromoAd()
    {
        PromoAdView.instance.closeAd();
    }

    public void hidePromoAd()
    {
        if(PromoAdView.instance == null)
            return;

        PromoAdView.instance.hide();

        // Checks 50 times at 100 ms intervals. If the view is neither HIDDEN nor LOADED within 5
        // s, Unity never gets onPromoAdHidden.
        Runnable nRunnableOnSuccess = () -> {
            int maxWaitTime = 5000;

            while (maxWaitTime > 0)
            {
                maxWaitTime -= 100;
                Utility.sleepThread(100);

                if (PromoAdView.instance.currentState == PromoAdView.State.HIDDEN ||
                        PromoAdView.instance.currentState == PromoAdView.State.LOADED)
                {
                    UnityWrapper.onPromoAdHidden();
                    break;
                }

            }
        };

        new Thread(nRunnableOnSuccess).start();
    }

    public void loadPromo(int spotID)
    {
        // Asking for the current spot again does nothing, so a loaded spot is not reloaded.
        if(currentSpot == spotID)
        {
            return;
        }

        // -1 means no spot: hide the promo
        if(spotID == -1)
        {
            currentSpot = -1;
            if(PromoAdView.instance == null)
            {
                return;
            }
            PromoAdView.instance.closeAd();
            return;
        }

        // The parent resolves the spot. If it leaves currentSpot at -1 or spot null, the open ad
        // is closed.
        PromoAnimationManager.onSpotChanged(spotID);

        if(currentSpot == -1 || spot == null)
        {
            if(PromoAdView.instance == null)
            {
                return;
            }
            PromoAdView.instance.closeAd();
            currentSpot = -1;
            return;
        }

        try
        {
          // Only TRANSPARENT_WEB_VIEW spots load a view; other types keep the spot selected
          // without one.
          if(spot.adType == PromoSpot.AdType.TRANSPARENT_WEB_VIEW)
          {
              loadPromoView(spot.spotID, spot.promoUrl, this);
          }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showPromo(int spotID)
    {
        // Only acts for the spot that is currently loaded.
        if(currentSpot != spotID)
        {
            return;
        }

        float positionX = spot.positionX* SCALE_FACTOR_WIDTH;
        // Y is flipped for Unity; e.g. a 1920 px screen, positionY 100 and scale 1.5 give 1920 -
        // 150 = 1770. updatePromoView later receives the unflipped 150.
        float positionY = Utility.getScreenHeight() - spot.positionY* SCALE_FACTOR_HEIGHT;
        float width = spot.adWidth * SCALE_FACTOR_WIDTH;
        float height = spot.adHeight * SCALE_FACTOR_HEIGHT;

        showPromoView(width,height);

        // Waits for SHOWING or DISMISSED before reporting. updatePromoView runs after the loop
        // whether or not that state was reached.
        Runnable nRunnableOnSuccess = () -> {
            int maxWaitTime = 5000;

            while (maxWaitTime > 0)
            {
                maxWaitTime -= 100;
                Utility.sleepThread(100);

                if (PromoAdView.instance.currentState == PromoAdView.State.SHOWING ||
                        PromoAdView.instance.currentState == PromoAdView.State.DISMISSED)
                {
                    UnityWrapper.onPromoAdShown(currentSpot, positionX, positionY, width, height);
                    break;
                }
            }
            updatePromoView(spot.positionX * SCALE_FACTOR_WIDTH, spot.positionY * SCALE_FACTOR_HEIGHT);
        };

        new Thread(nRunnableOnSuccess).start();
    }

    public void unhidePromoAd()
    {
       // Unity gets onPromoAdUnhidden only if the view reaches SHOWING within 5 s.
       PromoAdView.instance.unhide();
        Runnable nRunnableOnSuccess = () -> {
            int maxWaitTime = 5000;

            while (maxWaitTime > 0)
            {
                maxWaitTime -= 100;
                Utility.sleepThread(100);

                if (PromoAdView.instance.currentState == PromoAdView.State.SHOWING)
                {
                    UnityWrapper.onPromoAdUnhidden(currentSpot);
                    break;
                }

            }
        };

        new Thread(nRunnableOnSuccess).start();
    }
}
