/*
 * Drives a set of timed text messages: the add methods build MessageDynamicPanel entries, update
 * advances every entry by one fixed step of about 16.67 ms and removes expired ones, and paint
 * draws what remains with each entry's font. Messages in the main list scroll by their step on
 * every update or, when lerp is set, slide vertically for a set distance and then fade out over
 * their remaining lifetime. Entries in scalingMessageDynamicPanelList stay in place, grow toward
 * their original scale during their first second and shrink during their last.
 */
package com.taltavik.DynamicPanels.ui;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;

public class MessageQueueDynamicPanel {
    private static final float ALPHA_LERP_FACTOR = 4.0f;
    boolean blockDeallocation = false;
    /**
     * Main list of scrolling or lerping messages; each is removed once its lifetime reaches zero.
     */
    public ArrayList<MessageDynamicPanel> MessageDynamicPanelList = new ArrayList<MessageDynamicPanel>();
    /**
     * Messages animated by scale instead of position; paint draws them at full alpha.
     */
    ArrayList<MessageDynamicPanel> scalingMessageDynamicPanelList = new ArrayList<>();
    private boolean showPallete;

    public static void _deallocateStatic() {
    }

    /**
     * After this both lists are null, so no add, paint or update call may follow it.
     */
    public void _deallocateClass() {
        if (blockDeallocation)
            return;
        // Makes a nested call return at once instead of clearing the lists again while this one
        // runs.
        blockDeallocation = true;
        if (MessageDynamicPanelList != null) {
            for (int iter = 0; iter < MessageDynamicPanelList.size(); ++iter) {
                if (MessageDynamicPanelList.elementAt(iter) != null) {
                    MessageDynamicPanelList.elementAt(iter)._deallocateClass();
                }
            }
            MessageDynamicPanelList.removeAllElements();
        }
        MessageDynamicPanelList = null;

        if (scalingMessageDynamicPanelList != null) {
            for (int iter = 0; iter < scalingMessageDynamicPanelList.size(); ++iter) {
                if (scalingMessageDynamicPanelList.elementAt(iter) != null) {
                    scalingMessageDynamicPanelList.elementAt(iter)._deallocateClass();
                }
            }
            scalingMessageDynamicPanelList.removeAllElements();
        }
        scalingMessageDynamicPanelList = null;
        blockDeallocation = false;
    }


    /**
     * White tint at scale 1 with no font; paint stops at such an entry until its font is set.
     */
    public void addMessageDynamicPanel(String message, int delayInMilliSeconds, Point centerPosition, Point scrollSpeedInPixel) {
        MessageDynamicPanel MessageDynamicPanel = new MessageDynamicPanel(message, delayInMilliSeconds, centerPosition, scrollSpeedInPixel, 255, 255, 255, 1f);
        MessageDynamicPanelList.addElement(MessageDynamicPanel);
    }

    public void addMessageDynamicPanel(String message, int delayInMilliSeconds, Point centerPosition, Point scrollSpeedInPixel, int tintColorR, int tintColorG, int tintColorB, float scale) {
        MessageDynamicPanel MessageDynamicPanel = new MessageDynamicPanel(message, delayInMilliSeconds, centerPosition, scrollSpeedInPixel, tintColorR, tintColorG, tintColorB, scale);
        MessageDynamicPanelList.addElement(MessageDynamicPanel);
    }

    /**
     * The only add method that sets a font.
     */
    public void addMessageDynamicPanel(GameFont font, String message, int delayInMilliSeconds, Point centerPosition, Point scrollSpeedInPixel, int tintColorR, int tintColorG, int tintColorB, float scale, boolean lerp, float lerpDistance,boolean showPallete) {
        MessageDynamicPanel MessageDynamicPanel = new MessageDynamicPanel(message, delayInMilliSeconds, centerPosition, scrollSpeedInPixel, tintColorR, tintColorG, tintColorB, scale,lerp,lerpDistance);
        MessageDynamicPanel.showPallete = showPallete;
        MessageDynamicPanel.font = font;
        MessageDynamicPanelList.addElement(MessageDynamicPanel);
    }


    public void paint(PolygonSpriteBatch polygonSpriteBatch) {
        for (int iter = 0; iter < MessageDynamicPanelList.size(); iter++) {
            MessageDynamicPanel MessageDynamicPanel = MessageDynamicPanelList.elementAt(iter);
            GameFont font = MessageDynamicPanel.font;
            if (font == null) {
                Debug.print("Warning!!! MessageDynamicPanelFont is not set in MessageDynamicPanelQueue.cs", Debug.WARNING);
                // Returning rather than skipping means no later message in either list is drawn
                // this frame.
                return;
            }

            float stringWidth = font.stringWidth(MessageDynamicPanel.message) * MessageDynamicPanel.scale;
            if (MessageDynamicPanel.startTintAlpha) {
                // Fraction of the fade time already used, 0 when the fade starts and rising to 1;
                // e.g. tintStartDelayTime 500 with 250 ms left gives 0.5 and an alpha of 127.
                float amountToAdd = (float) (MessageDynamicPanel.tintStartDelayTime - MessageDynamicPanel.delayInMilliSeconds) / MessageDynamicPanel.tintStartDelayTime;
                MessageDynamicPanel.currentTintColorA = 255 - (amountToAdd * 255);
            } else {
                MessageDynamicPanel.currentTintColorA = 255;
            }
            // Centres the text horizontally with the scaled string width and vertically by half
            // the font height.
            font.drawString(MessageDynamicPanel.message, polygonSpriteBatch, (int) (MessageDynamicPanel.centerPosition.x - stringWidth / 2), (int) MessageDynamicPanel.centerPosition.y - font.stringHeight() / 2.0f, MessageDynamicPanel.tintColorR, MessageDynamicPanel.tintColorG, MessageDynamicPanel.tintColorB, (int) MessageDynamicPanel.currentTintColorA, MessageDynamicPanel.scale );
        }
        for (int iter = 0; iter < scalingMessageDynamicPanelList.size(); iter++) {
            MessageDynamicPanel MessageDynamicPanel = scalingMessageDynamicPanelList.elementAt(iter);
            GameFont font = MessageDynamicPanel.font;
            if (font == null) {
                Debug.print("Warning!!! MessageDynamicPanelFont is not set in MessageDynamicPanelQueue.cs", Debug.WARNING);
                return;
            }

            float stringWidth = font.stringWidth(MessageDynamicPanel.message) * MessageDynamicPanel.scale;
            // Scaling messages are drawn at their y without the half-height offset used above.
            font.drawString(MessageDynamicPanel.message, polygonSpriteBatch, (int) (MessageDynamicPanel.centerPosition.x - stringWidth / 2), (int) MessageDynamicPanel.centerPosition.y, MessageDynamicPanel.tintColorR, MessageDynamicPanel.tintColorG, MessageDynamicPanel.tintColorB, 255, MessageDynamicPanel.scale);
        }
    }

    public void update() {
        for (int iter = 0; iter < MessageDynamicPanelList.size(); ++iter) {
            MessageDynamicPanel MessageDynamicPanel = MessageDynamicPanelList.elementAt(iter);
            if (MessageDynamicPanel.lerp) {
                // Example: a y step of -2 with lerpDistance 40 moves the message for 20 updates,
                // after which it stays put and the fade begins.
                if (Math.abs(MessageDynamicPanel.centerPosition.y - MessageDynamicPanel.initialCenterPosition.y) < MessageDynamicPanel.lerpDistance) {
                    MessageDynamicPanel.centerPosition.y += MessageDynamicPanel.scrollSpeedInPixel.y;
                } else {
                    if (!MessageDynamicPanel.startTintAlpha){
                        MessageDynamicPanel.startTintAlpha = true;
                        MessageDynamicPanel.tintStartDelayTime = MessageDynamicPanel.delayInMilliSeconds;
                    }
                }
            } else {
                MessageDynamicPanel.centerPosition.x += MessageDynamicPanel.scrollSpeedInPixel.x;
                MessageDynamicPanel.centerPosition.y += MessageDynamicPanel.scrollSpeedInPixel.y;
            }
            // delayInMilliSeconds is an int, so the compound assignment truncates toward zero:
            // 1000 becomes 983, a drop of 17 per step, and a 1000 ms message is removed on its
            // 59th update.
            MessageDynamicPanel.delayInMilliSeconds -= 16.6666666666f;

            if (MessageDynamicPanel.delayInMilliSeconds <= 0) {
                MessageDynamicPanelList.removeElement(MessageDynamicPanel);
                // Stepping back keeps iter on the element that shifted into the removed slot.
                --iter;
            }
        }
        for (int iter = 0; iter < scalingMessageDynamicPanelList.size(); ++iter) {
            MessageDynamicPanel MessageDynamicPanel = scalingMessageDynamicPanelList.elementAt(iter);
            MessageDynamicPanel.delayInMilliSeconds -= 16.6666666666f;
            if (MessageDynamicPanel.delayInMilliSeconds <= 0) {
                scalingMessageDynamicPanelList.removeElement(MessageDynamicPanel);
                --iter;
            } else if (MessageDynamicPanel.delayInMilliSeconds >= MessageDynamicPanel.originalDelayTime - 1000) {

                MessageDynamicPanel.scale = GameManagerUtility.lerp(MessageDynamicPanel.scale, MessageDynamicPanel.originalScale, 0.1f);
            } else if (MessageDynamicPanel.delayInMilliSeconds <= 1000) {
                MessageDynamicPanel.scale = GameManagerUtility.lerpToZero(MessageDynamicPanel.scale, 0.05f);
            }
        }
    }
}
