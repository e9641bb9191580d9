/*
 * Holds a skin from one of four Spine runtimes and flattens its attachments into a runtime-neutral
 * Array of AttachmentRI, with bounding boxes wrapped as BoundingBoxAttachmentRI. The 4.1 and 3.8
 * skins are read through their entry lists, while the 3.5 and 3.2 skins are queried slot by slot.
 * That is why only the constructors for those two take a slot count.
 */
package com.taltavik.multispine.ri_spine;

import com.badlogic.gdx.utils.Array;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Skin;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.attachments.Attachment;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.attachments.BoundingBoxAttachment;

public class SkinRI {

    /**
     * Only the field that matches the constructor used is set. getAttachmentArray checks them in
     * the order 4.1, 3.5, 3.2, 3.8.
     */
    Skin skin_3_2_01;
    com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skin skin_4_1_00;
    com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Skin skin_3_5_51;
    com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Skin skin_3_8_95;
    /**
     * Slot count of the 3.5 or 3.2 skeleton data: those runtimes list a skin's attachments per slot.
     */
    int slotCount;

    /**
     * slotCount stays 0 here, and the 4.1 branch never reads it.
     */
    public SkinRI(com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skin skin) {
        this.skin_4_1_00 = skin;
    }

    public SkinRI(com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Skin skin, int slotCount) {
        this.skin_3_5_51 = skin;
        this.slotCount = slotCount;
    }

    public SkinRI(Skin skin, int slotCount) {
        this.skin_3_2_01 = skin;
        this.slotCount = slotCount;
    }

    public SkinRI(com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Skin skin) {
        this.skin_3_8_95 = skin;
    }

    /**
     * Builds a new array on each call, which is empty if no skin field is set.
     */
    public Array<AttachmentRI> getAttachmentArray() {
        Array<AttachmentRI> attachmentArrayRI=new Array<>();
        if(this.skin_4_1_00!=null) {
            Array<com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skin.SkinEntry> attachmentArray = this.skin_4_1_00.getAttachments();
            for (int i = 0; i < attachmentArray.size; i++) {
                Attachment attachment = attachmentArray.get(i).getAttachment();
                if (attachment instanceof BoundingBoxAttachment)
                    attachmentArrayRI.add(new BoundingBoxAttachmentRI(attachment));
                else
                    attachmentArrayRI.add(new AttachmentRI(attachment));
            }
        }
        else if(this.skin_3_5_51!=null) {
            // A raw Array is filled for all slots, and each element is cast to the 3.5 Attachment
            // type below.
            Array attachmentArray = new Array();
            // The same array is passed for every slot, so with slotCount 3 it gathers slots 0, 1
            // and 2 in order. A slotCount of 0 gives an empty result.
            for (int slot = 0; slot < slotCount; slot++) this.skin_3_5_51.findAttachmentsForSlot(slot, attachmentArray);
            for (int i = 0; i < attachmentArray.size; i++) {
                com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.attachments.Attachment attachment = (com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.attachments.Attachment) attachmentArray.get(i);
                if (attachment instanceof com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.attachments.BoundingBoxAttachment)
                    attachmentArrayRI.add(new BoundingBoxAttachmentRI(attachment));
                else
                    attachmentArrayRI.add(new AttachmentRI(attachment));
            }
        }
        else if(this.skin_3_2_01!=null) {
            Array attachmentArray = new Array();
            // This is the same per-slot gathering as the 3.5 branch, using the 3.2 types.
            for (int slot = 0; slot < slotCount; slot++) this.skin_3_2_01.findAttachmentsForSlot(slot, attachmentArray);
            for (int i = 0; i < attachmentArray.size; i++) {
                com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.attachments.Attachment attachment = (com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.attachments.Attachment) attachmentArray.get(i);
                if (attachment instanceof com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.attachments.BoundingBoxAttachment)
                    attachmentArrayRI.add(new BoundingBoxAttachmentRI(attachment));
                else
                    attachmentArrayRI.add(new AttachmentRI(attachment));
            }
        }
       else  if(this.skin_3_8_95!=null) {
            // As in the 4.1 branch, the 3.8 skin's entries are read directly and slotCount is
            // unused.
            Array<com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Skin.SkinEntry> attachmentArray = this.skin_3_8_95.getAttachments();
            for (int i = 0; i < attachmentArray.size; i++) {
                com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.attachments.Attachment attachment = attachmentArray.get(i).getAttachment();
                if (attachment instanceof com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.attachments.BoundingBoxAttachment)
                    attachmentArrayRI.add(new BoundingBoxAttachmentRI(attachment));
                else
                    attachmentArrayRI.add(new AttachmentRI(attachment));
            }
        }
        return attachmentArrayRI;
    }
}
