/*
 * Classifies an attachment or bill image as picture, text or unsupported from its file extension,
 * and opens PDFs to decide by page count. Bill images supply their name and download URL through
 * ImageDetail and are fetched over HTTP. Other attachments supply name and type directly and are
 * read from the attachment file service.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.fi.fgptas.common.image.ImageDetail;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentType;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentHandler;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 附件类型判断
 *
 */
public class AttachmentHandler implements IAttachmentHandler {

    private static final Log log = LogFactory.getLog(AttachmentHandler.class);

    /**
     * 附件类型判断
     *
     * @return AttachmentType.PICTURE：图片
     *         AttachmentType.TEXT：文本
     *         null：以上类型外的其它类型
     */
    @Override
    public AttachmentType clarifyAttachmentType(Map<String, Object> attachInfo) {
        //1.文本类附件
        Set<String> textTypes = new HashSet<>(Arrays.asList("docx", "xls", "xlsx", "java", "ts", "txt"));
        //2.图片类附件
        Set<String> imageTypes = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "ofd"));

        Boolean isBillImage = (Boolean) attachInfo.get("isBillImage");
        // A missing isBillImage flag counts as false, so the plain attachment path is taken.
        boolean isImage = isBillImage != null && isBillImage;
        String name = "";
        String fileExt = "";
        String downloadUrl = "";
        if (isImage) {
            ImageDetail imageDetail = (ImageDetail) attachInfo.get("imageInfo");
            name = imageDetail.getFileName();
            int subStringIndex = name.lastIndexOf(".");
            // The extension is everything after the last dot; with no dot, lastIndexOf is -1 and
            // the whole name is used, e.g. "scan.PDF" gives "PDF".
            fileExt = name.substring(subStringIndex + 1);
            downloadUrl = imageDetail.getDownloadUrl();

        } else {
            name = attachInfo.get("name") + "";
            // Concatenating with "" turns a missing type into the text "null", which matches
            // neither set, so the method returns null.
            fileExt = attachInfo.get("type") + "";
        }

        boolean imagePdf = false;
        boolean textPdf = false;
        if ("pdf".equalsIgnoreCase(fileExt)) {
            // 判断pdf文件是否是图片类型
            InputStream is = null;
            try{
                if (isImage) {
                    is = HttpUtil.getInputStreamByHttpUrl(downloadUrl);

                } else {
                    is = FileServiceFactory.getAttachmentFileService().getInputStream(attachInfo.get("relativeUrl") + "");
                }

                try (PDDocument pdDocument = PDDocument.load(is)) {
                    // 这里的多页pdf可能多数也是图片
                    int numberOfPdf = pdDocument.getNumberOfPages();
                    // One page makes the PDF a picture and more than one makes it text. Zero pages
                    // or a read failure leave both flags false, and since "pdf" is in neither set
                    // the result is null.
                    imagePdf = numberOfPdf == 1;
                    textPdf = numberOfPdf > 1;

                } catch (IOException e) {
                    log.error("fail to read pdf:[" + name + "]" + e);

                }
            }finally {
                // The stream is closed in finally so it is released even when loading fails.
                if (is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.error("fail to close input stream:[" + name + "]" + e);
                    }
                }
            }
        }

        // The extension is lowercased only here; the PDF test above already ignored case.
        fileExt = fileExt.toLowerCase();
        if (imageTypes.contains(fileExt) || imagePdf) {
            log.info(String.format("附件或影像名称[%s]，文件后缀[%s]，判断为图片类", name, fileExt));
            // 附件或单据类型为jpg、jpeg、png、bmp、ofd都作为影像文件处理
            return AttachmentType.PICTURE;
        } else if (textTypes.contains(fileExt) || textPdf) {
            // 附件或单据类型为docx、xls、xlsx、java、ts、txt都作为文本类文件处理
            log.info(String.format("附件或影像名称[%s]，文件后缀[%s]，判断为文本类", name, fileExt));
            return AttachmentType.TEXT;
        }
        return null;// 其余类型附件暂不处理
    }
}
