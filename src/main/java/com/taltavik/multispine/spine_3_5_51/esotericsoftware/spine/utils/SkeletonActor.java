/*
 * Wraps a Spine skeleton in a scene2d actor. Each act advances the animation state by the frame
 * delta, applies it to the skeleton's pose and recomputes world transforms. Each draw moves the
 * skeleton to the actor's position and renders it with the parent's alpha folded in for that one
 * call. Neither method checks for null, so the renderer, skeleton and state must all be set before
 * the actor is acted or drawn.
 */
package com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.AnimationState;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonRenderer;

/**
 * A scene2d {@link Actor} that displays a Spine skeleton.
 */
public class SkeletonActor extends Actor {
    private SkeletonRenderer renderer;
    private Skeleton skeleton;
    AnimationState state;

    /**
     * Leaves the renderer, skeleton and state null; the three setters must fill them before the
     * first act or draw.
     */
    public SkeletonActor() { }

    public SkeletonActor(SkeletonRenderer renderer, Skeleton skeleton, AnimationState state) {
        this.renderer = renderer;
        this.skeleton = skeleton;
        this.state = state;
    }

    @Override
    public void act (float delta) {
        // The order matters: the state advances its tracks, apply writes the resulting local bone
        // values, and updateWorldTransform turns them into the world positions the renderer draws.
        state.update(delta);
        state.apply(skeleton);
        skeleton.updateWorldTransform();

        super.act(delta);
    }

    @Override
    public void draw (Batch batch, float parentAlpha) {
        Color color = skeleton.getColor();
        float oldAlpha = color.a;
        // Scales the skeleton's own alpha by the parent's, e.g. 0.8 under a parent at 0.5 renders
        // at 0.4; the restore below stops the factor from compounding frame after frame.
        skeleton.getColor().a *= parentAlpha;
        skeleton.setPosition(getX(), getY());

        renderer.draw(batch, skeleton);

        color.a = oldAlpha;
    }

    public AnimationState getAnimationState () {
        return state;
    }

    public SkeletonRenderer getRenderer() {
        return renderer;
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public void setAnimationState (AnimationState state) {
        this.state = state;
    }

    public void setRenderer(SkeletonRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSkeleton(Skeleton skeleton) {
        this.skeleton = skeleton;
    }


}
