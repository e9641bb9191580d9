/*
 * Wraps whichever one of four Spine runtime skeletons the given resources provide, and forwards
 * playback, timing, disposal and listener calls to that single instance through matching
 * if/else-if chains that try the 4.1 runtime first, then 3.5, 3.2 and 3.8. It also stands between
 * the runtime skeleton and the caller's listener: it hands itself to the runtime as the listener,
 * so animation callbacks come here first. Events with id 1012 are parsed into an analytics event
 * before being forwarded. The static paint overloads pick the runtime from a SkeletonRI's own
 * per-version fields, not from this object's fields.
 */
package com.taltavik.multispine.ri_spine;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.DynamicPanels.Panel;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.debug.DebugScreenDisplay;
import com.taltavik.multispine.spine_4_1_00.SkeletonResources;
import com.taltavik.multispine.spine_4_1_00.SpineSkeleton;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skeleton;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

public class SpineSkeletonRI implements AnimationEventListener {

    /**
     * Event id that animationEventOfSkeleton treats as an analytics request; the event string is
     * then parsed by logEvent.
     */
    private static final int ANIM_LOG_EVENT_FROM_ANIM_EVENT = 1012;

    /**
     * Created after the runtime field is chosen, with this wrapper passed in, so it can see which
     * runtime is set.
     */
    public SkeletonRI skeleton;

    /**
     * At most one of these four fields is set, because the constructor's else-if chain stops at
     * the first resource set that is not null. Every forwarding method below follows the same
     * order.
     */
    SpineSkeleton spineSkeleton_4_1_00;
    com.taltavik.multispine.spine_3_5_51.SpineSkeleton spineSkeleton_3_5_51;
    com.taltavik.multispine.spine_3_2_01.SpineSkeleton spineSkeleton_3_2_01;
    com.taltavik.multispine.spine_3_8_95.SpineSkeleton spineSkeleton_3_8_95;
    public SkeletonResourcesRI skeletonResourcesRef;

    /**
     * If all four resource fields are null, no runtime skeleton is built. The forwarding methods
     * then do nothing, and getTime and currentAnimation return 0.
     */
    public SpineSkeletonRI(AnimationEventListener listener , SkeletonResourcesRI skeletonResources) {
        this.originalAnimEventListener = listener;
        SkeletonResources skeletonResources_4_1_00 = skeletonResources.skeletonResources_4_1_00;
        if(skeletonResources_4_1_00 != null){ spineSkeleton_4_1_00 = new SpineSkeleton(this, skeletonResources_4_1_00); }
        else if(skeletonResources.skeletonResources_3_5_51 != null){ spineSkeleton_3_5_51 = new com.taltavik.multispine.spine_3_5_51.SpineSkeleton(this, skeletonResources.skeletonResources_3_5_51); }
        else if(skeletonResources.skeletonResources_3_2_01 != null){ spineSkeleton_3_2_01 = new com.taltavik.multispine.spine_3_2_01.SpineSkeleton(this, skeletonResources.skeletonResources_3_2_01); }
        else if(skeletonResources.skeletonResources_3_8_95 != null){ spineSkeleton_3_8_95 = new com.taltavik.multispine.spine_3_8_95.SpineSkeleton(this, skeletonResources.skeletonResources_3_8_95); }
        skeleton = new SkeletonRI(this);
        skeletonResourcesRef = skeletonResources;
    }

    /**
     * Parses an event string of slash-separated "key-value" pairs into analytics parameters. For
     * example, "eventName-levelUp/coins-$str_total$-0" gives the name levelUp and a coins value
     * looked up by Panel.getGlobalValueForVariable("str_total", "0"). Any exception, such as a
     * part with no "-", is caught, and nothing is logged.
     */
    private void logEvent(String event) {
        try {
            DictionaryKeyValueTyped dictionary = new DictionaryKeyValueTyped();

            String actualEventData = event;
            String[] parts = actualEventData.split("/");

            for(int i = 0; i < parts.length; i++) {
                // Only cols[0] and cols[1] are used as the pair, with cols[2] used as a fallback
                // for str_ variables. A value that itself contains "-" is therefore cut short.
                String[] cols = parts[i].split("-");
                String key = cols[0];
                String value = cols[1];
                // Check for global variables...

                if (value.contains("$") ) {
                    String valueToReplace = "NA";
                    value = value.replace("$","");

                    if (value.contains("str_") && cols.length > 2) {
                        valueToReplace = cols[2].replace("$","");
                    }
                    value = Panel.getGlobalValueForVariable(value, valueToReplace);
                }

                dictionary.put(key, value);
            }

            // The name is removed from the dictionary so that it is not sent again as a parameter.
            // Without an eventName key, nothing is logged.
            String eventName = (String)dictionary.get("eventName");
            dictionary.remove("eventName");

            if (eventName != null) {

                // The analytics call takes the untyped DictionaryKeyValue, so every remaining
                // entry is copied across key by key.
                com.taltavik.riextensions.utilities.DictionaryKeyValue parsedDictionary = new com.taltavik.riextensions.utilities.DictionaryKeyValue();
                Object [] keys = dictionary.getAllKeys();
                for (int i = 0; i < keys.length; i++) {
                    parsedDictionary.put(keys[i], dictionary.get((String)keys[i]));
                }
                // The toast and console output appear only in builds that are not published. The
                // analytics event is sent either way.
                if (!ExtensionGDX.isPublishedBuild()) {
                    DebugScreenDisplay.getInstance().showToast("Logging Event: " + eventName+", Params: "+dictionary.toString(), 6000);
                    System.out.println("LogEvent: " + eventName + "Params: " + dictionary.toString());
                }
                AnalyticsManager.logExtensionEvent(eventName, parsedDictionary, false);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's listener, set in the constructor and replaced by setListener. It may be null,
     * so every callback checks it before forwarding.
     */
    private AnimationEventListener originalAnimEventListener;


    @Override
    public void animationEventOfSkeleton(int id, float timeInTrack, String s) {
        if(id == ANIM_LOG_EVENT_FROM_ANIM_EVENT){
            logEvent(s);
        }
        if (originalAnimEventListener != null)
            originalAnimEventListener.animationEventOfSkeleton(id , timeInTrack , s);
    }

    @Override
    public void animationStateCompleteOfSkeleton(int animIndex) {
        if(originalAnimEventListener != null)
            originalAnimEventListener.animationStateCompleteOfSkeleton(animIndex);
    }

    @Override
    public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {
        if(originalAnimEventListener != null)
            originalAnimEventListener.animationInterruptedOfSkeleton(fromAnimation , toAnimation);
    }

    @Override
    public void animationStateCompleteOfFrameAnim(int animIndex) {
        if(originalAnimEventListener != null)
            originalAnimEventListener.animationStateCompleteOfFrameAnim(animIndex);
    }

    public void deallocate(){

    }

    /**
     * Draws at a given point. The onlyScale flag is passed through to the chosen runtime's paint
     * unchanged.
     */
    public static void paint(final PolygonSpriteBatch pbp, SkeletonRI skeleton , Point point , boolean onlyScale){
        if(skeleton.skeleton_4_1_00 != null){ SpineSkeleton.paint(pbp, skeleton.skeleton_4_1_00 , point ,onlyScale); }
        else if(skeleton.skeleton_3_5_51 != null){ com.taltavik.multispine.spine_3_5_51.SpineSkeleton.paint(pbp, skeleton.skeleton_3_5_51 , point ,onlyScale); }
        else if(skeleton.skeleton_3_2_01 != null){ com.taltavik.multispine.spine_3_2_01.SpineSkeleton.paint(pbp, skeleton.skeleton_3_2_01 , point ,onlyScale); }
        else if(skeleton.skeleton_3_8_95 != null){ com.taltavik.multispine.spine_3_8_95.SpineSkeleton.paint(pbp, skeleton.skeleton_3_8_95 , point ,onlyScale); }
    }

    public static void paint(final PolygonSpriteBatch pbp, SkeletonRI skeleton , Point point){
        if(skeleton.skeleton_4_1_00 != null){ SpineSkeleton.paint(pbp, skeleton.skeleton_4_1_00 , point); }
        else if(skeleton.skeleton_3_5_51 != null){ com.taltavik.multispine.spine_3_5_51.SpineSkeleton.paint(pbp, skeleton.skeleton_3_5_51 , point); }
        else if(skeleton.skeleton_3_2_01 != null){ com.taltavik.multispine.spine_3_2_01.SpineSkeleton.paint(pbp, skeleton.skeleton_3_2_01 , point); }
        else if(skeleton.skeleton_3_8_95 != null){ com.taltavik.multispine.spine_3_8_95.SpineSkeleton.paint(pbp, skeleton.skeleton_3_8_95 , point); }
    }

    /**
     * Only the runtime skeleton that was built is disposed, because the chain stops at the first
     * field that is not null.
     */
    public void dispose(){
        if(spineSkeleton_4_1_00 != null){ spineSkeleton_4_1_00.dispose(); }
        else if(spineSkeleton_3_5_51 != null){ spineSkeleton_3_5_51.dispose(); }
        else if(spineSkeleton_3_2_01 != null){ spineSkeleton_3_2_01.dispose(); }
        else if(spineSkeleton_3_8_95 != null){ spineSkeleton_3_8_95.dispose(); }
    }


    public void clearTracks(){
        if(spineSkeleton_4_1_00 != null){ spineSkeleton_4_1_00.state.clearTracks(); }
        else if(spineSkeleton_3_5_51 != null){ spineSkeleton_3_5_51.state.clearTracks(); }
        else if(spineSkeleton_3_2_01 != null){ (spineSkeleton_3_2_01).state.clearTracks(); }
        else if(spineSkeleton_3_8_95 != null){ spineSkeleton_3_8_95.state.clearTracks(); }
    }

    /**
     * Returns 0 when no runtime skeleton exists, so a 0 here does not show whether a skeleton is
     * present.
     */
    public float getTime(){
        if(spineSkeleton_4_1_00 != null){ return spineSkeleton_4_1_00.getTime(); }
        else if(spineSkeleton_3_5_51 != null){ return spineSkeleton_3_5_51.getTime(); }
        else if(spineSkeleton_3_2_01 != null){ return spineSkeleton_3_2_01.getTime(); }
        else if(spineSkeleton_3_8_95 != null){ return spineSkeleton_3_8_95.getTime(); }
        return 0;
    }

    /**
     * The 3.2 runtime keeps a currentAnimationHash field instead of currentAnimation. For that
     * runtime, this method returns the hash value.
     */
    public int currentAnimation(){
        if(spineSkeleton_4_1_00 != null){ return spineSkeleton_4_1_00.currentAnimation; }
        else if(spineSkeleton_3_5_51 != null){ return spineSkeleton_3_5_51.currentAnimation; }
        else if(spineSkeleton_3_2_01 != null){ return spineSkeleton_3_2_01.currentAnimationHash; }
        else if(spineSkeleton_3_8_95 != null){ return spineSkeleton_3_8_95.currentAnimation; }
        return 0;
    }

    /**
     * Writes the field directly without starting an animation. For the 3.2 runtime, n is stored as
     * the hash field.
     */
    public void directSetCurrentAnimVariable(int n){
        if(spineSkeleton_4_1_00 != null){ spineSkeleton_4_1_00.currentAnimation = n; }
        else if(spineSkeleton_3_5_51 != null){ spineSkeleton_3_5_51.currentAnimation = n; }
        else if(spineSkeleton_3_2_01 != null){ spineSkeleton_3_2_01.currentAnimationHash = n; }
        else if(spineSkeleton_3_8_95 != null){ spineSkeleton_3_8_95.currentAnimation = n; }
    }

    /**
     * The new listener is kept here, and this wrapper, not the listener, is registered with the
     * runtime, so 1012 logging still happens. The 3.2 runtime uses setEventListener for this.
     */
    public void setListener(AnimationEventListener listener) {
        this.originalAnimEventListener = listener;
        if(spineSkeleton_4_1_00 != null){ spineSkeleton_4_1_00.setListener(this); }
        else if(spineSkeleton_3_5_51 != null){ spineSkeleton_3_5_51.setListener(this); }
        else if(spineSkeleton_3_2_01 != null){ spineSkeleton_3_2_01.setEventListener(this); }
        else if(spineSkeleton_3_8_95 != null){ spineSkeleton_3_8_95.setListener(this); }
    }

    /**
     * The index is passed to the chosen runtime unchanged. Checking its range is left to that
     * runtime.
     */
    public void setAnimation(int animIndex,boolean isLoop) {
        if(spineSkeleton_4_1_00 != null){ spineSkeleton_4_1_00.setAnimation(animIndex,isLoop); }
        else if(spineSkeleton_3_5_51 != null){ spineSkeleton_3_5_51.setAnimation(animIndex,isLoop); }
        else if(spineSkeleton_3_2_01 != null){ spineSkeleton_3_2_01.setAnimation(animIndex,isLoop); }
        else if(spineSkeleton_3_8_95 != null){ spineSkeleton_3_8_95.setAnimation(animIndex,isLoop); }
    }

    public void setAnimation(String name, boolean isLoop) {
        if(spineSkeleton_4_1_00 != null){ spineSkeleton_4_1_00.setAnimation(name,isLoop); }
        else if(spineSkeleton_3_5_51 != null){ spineSkeleton_3_5_51.setAnimation(name,isLoop); }
        else if(spineSkeleton_3_2_01 != null){ spineSkeleton_3_2_01.setAnimation(name,isLoop); }
        else if(spineSkeleton_3_8_95 != null){ spineSkeleton_3_8_95.setAnimation(name,isLoop); }
    }

    /**
     * Advances only the runtime skeleton that was built. With none set, the call does nothing.
     */
    public void updateFrame() {
        if(spineSkeleton_4_1_00 != null){ spineSkeleton_4_1_00.updateFrame(); }
        else if(spineSkeleton_3_5_51 != null){ spineSkeleton_3_5_51.updateFrame(); }
        else if(spineSkeleton_3_2_01 != null){ spineSkeleton_3_2_01.updateFrame(); }
        else if(spineSkeleton_3_8_95 != null){ spineSkeleton_3_8_95.updateFrame(); }
    }
    /**
     * This is the only paint overload that also calls ExtensionGDX.recordSkeleton, passing the
     * SkeletonRI's spineSkeletonRI. Recording happens even when none of the four runtime fields is
     * set.
     */
    public static void paint(final PolygonSpriteBatch pbp , SkeletonRI skeleton){
        if(skeleton.skeleton_4_1_00 != null){ SpineSkeleton.paint(pbp, skeleton.skeleton_4_1_00); }
        else if(skeleton.skeleton_3_5_51 != null){ com.taltavik.multispine.spine_3_5_51.SpineSkeleton.paint(pbp , skeleton.skeleton_3_5_51); }
        else if(skeleton.skeleton_3_2_01 != null){ com.taltavik.multispine.spine_3_2_01.SpineSkeleton.paint(pbp , skeleton.skeleton_3_2_01); }
        else if(skeleton.skeleton_3_8_95 != null){ com.taltavik.multispine.spine_3_8_95.SpineSkeleton.paint(pbp , skeleton.skeleton_3_8_95); }
        ExtensionGDX.recordSkeleton(skeleton.spineSkeletonRI);
    }
    /**
     * Like the point-free overload above, but with onlyScale passed through and without the
     * recordSkeleton call.
     */
    public static void paint(final PolygonSpriteBatch pbp ,  SkeletonRI skeleton, boolean onlyScale){
        if(skeleton.skeleton_4_1_00 != null){ SpineSkeleton.paint(pbp , skeleton.skeleton_4_1_00, onlyScale); }
        else if(skeleton.skeleton_3_5_51 != null){ com.taltavik.multispine.spine_3_5_51.SpineSkeleton.paint(pbp , skeleton.skeleton_3_5_51, onlyScale); }
        else if(skeleton.skeleton_3_2_01 != null){ com.taltavik.multispine.spine_3_2_01.SpineSkeleton.paint(pbp , skeleton.skeleton_3_2_01, onlyScale); }
        else if(skeleton.skeleton_3_8_95 != null){ com.taltavik.multispine.spine_3_8_95.SpineSkeleton.paint(pbp , skeleton.skeleton_3_8_95, onlyScale); }
    }

}
