/*
 * Groups one Ad with finished and timed-out flags.
 */
package com.taltavik.riextensions.admanager;

class Wrapp {
    public boolean isFinished;
    public boolean isTimedOut;
    public Ad ad;
}
