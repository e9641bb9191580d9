package com.taltavik.multispine.ri_spine;

/**
 * Wraps a skin attachment from one of the four bundled Spine runtimes.
 */
public class AttachmentRI {
    /**
     * Each constructor sets one of these and leaves the others null. getName() tests them in the
     * order 4.1, 3.5, 3.2, 3.8, as BoneRI does.
     */
    com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.attachments.Attachment attachment_4_1_00;
    com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.attachments.Attachment attachment_3_5_51;
    com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.attachments.Attachment attachment_3_2_01;
    com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.attachments.Attachment attachment_3_8_95;

    public AttachmentRI(com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.attachments.Attachment attachment) {
        this.attachment_4_1_00 = attachment;
    }

    public AttachmentRI(com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.attachments.Attachment attachment) {
        this.attachment_3_5_51 = attachment;
    }

    public AttachmentRI(com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.attachments.Attachment attachment) {
        this.attachment_3_2_01 = attachment;
    }

    public AttachmentRI(com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.attachments.Attachment attachment) {
        this.attachment_3_8_95 = attachment;
    }

    /**
     * Null when no attachment is held.
     */
    public String getName() {
        if (attachment_4_1_00 != null) {
            return attachment_4_1_00.getName();
        } else if (attachment_3_5_51 != null) {
            return attachment_3_5_51.getName();
        } else if (attachment_3_2_01 != null) {
            return attachment_3_2_01.getName();
        } else if (attachment_3_8_95 != null) {
            return attachment_3_8_95.getName();
        } else {
            return null;
        }
    }
}
