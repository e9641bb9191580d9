/*
 * Callback whose single method signals that the user should receive a reward.
 */
package com.taltavik.DynamicPanels;

public interface CustomAdEventListener {
  public void onRewardUserEvent();

}
