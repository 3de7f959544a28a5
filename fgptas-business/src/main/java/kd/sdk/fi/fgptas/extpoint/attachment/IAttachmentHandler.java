/*
 * Extension point that classifies an attachment into a type from its info map.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.Map;

/**
 * 附件分类扩展点
 */
public interface IAttachmentHandler {

    AttachmentType clarifyAttachmentType(Map<String, Object> attachInfo);
}
