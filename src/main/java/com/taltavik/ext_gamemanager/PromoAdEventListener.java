/*
 * Callbacks for a promo ad view that has loaded and for actions raised from a promo web view.
 */
package com.taltavik.ext_gamemanager;

import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;

public interface PromoAdEventListener {
    void onPromoAdViewLoaded(String element);
    void onPromoWebViewAction(PromoAnimationManager.PromoWebViewAction action, Object param);
}
