package com.taltavik.multispine.ri_spine;

/**
 * An AttachmentRI that SkinRI made from a bounding-box attachment, so callers can tell bounding
 * boxes apart with instanceof.
 */
public class BoundingBoxAttachmentRI extends AttachmentRI {

    public BoundingBoxAttachmentRI(com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.attachments.Attachment attachment) {
        super(attachment);
    }

    public BoundingBoxAttachmentRI(com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.attachments.Attachment attachment) {
        super(attachment);
    }

    public BoundingBoxAttachmentRI(com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.attachments.Attachment attachment) {
        super(attachment);
    }

    public BoundingBoxAttachmentRI(com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.attachments.Attachment attachment) {
        super(attachment);
    }
}
