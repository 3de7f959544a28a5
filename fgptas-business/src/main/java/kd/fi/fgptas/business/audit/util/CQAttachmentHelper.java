/*
 * Parses attachment text through a document parser reached by reflection, and uploads attachment
 * bytes to the attachment file service. parseFileContent looks the parser up by file type, sets a
 * split type chosen from the extension by getSplitTypeByExtention, turns OCR off, then parses the
 * stream. uploadAttachmentFile skips forbidden extensions and otherwise stores the bytes under a
 * path from getKnlFileUploadPath, which needs a request context that carries a tenant and an
 * account. Both upload methods share the static file service and its forbidden-extension list.
 */
package kd.fi.fgptas.business.audit.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class CQAttachmentHelper {
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * The list comes from the file service and is extended in place by the static block below.
     */
    private static final List<String> forbiddenExtensions = fileService.getForbiddenExtensions();// 获取禁止上传的文件类型列表

    // 增加禁止上传的文件类型
    static {
        forbiddenExtensions.add("java");
        forbiddenExtensions.add("ts");
    }

    /**
     * 系统分类
     */
    private final static String SYSTEM_TYPE = "fi-fgptas-business";
    private static final Log logger = LogFactory.getLog(CQAttachmentHelper.class);

    public static String parseFileContent(String fileType, InputStream in, String url, String entityNumber,
                                          boolean isQAKnl) {
        // A blank type returns an empty string without loading any parser.
        if (StringUtils.isBlank(fileType)) {
            return "";
        }

        String content = null;
        try {
            // 通过反射获取文档解析器并调用解析方法
            Class<?> clazz = Class.forName("kd.bos.gptas.kmbase.parser.FileParseFactory");
            java.lang.reflect.Method getParser = clazz.getMethod("getParser", String.class, String.class);
            // A blank entityNumber is passed as an empty string rather than null.
            Object parser = getParser.invoke(null, fileType, StringUtils.isBlank(entityNumber) ? "" : entityNumber);
            Class<?> parserClass = parser.getClass();
            java.lang.reflect.Method setSplitType = parserClass.getMethod("setSplitType", String.class);
            // For example, "xlsx" with isQAKnl true sets the split type to "qa", and with false
            // sets it to "excel".
            setSplitType.invoke(parser, getSplitTypeByExtention(fileType, isQAKnl));

            try {
                // 设置不启用OCR
                java.lang.reflect.Method setEnableOCR = parserClass.getMethod("setEnableOCR", boolean.class);
                setEnableOCR.invoke(parser, false); // 设置为不使用OCR
            } catch (Exception e) {
                logger.info("设置不启用OCR异常");
            }

            java.lang.reflect.Method parse = null;
            try {
                parse = parserClass.getMethod("parse", InputStream.class, String.class, ParseListener.class);
                // The listener never asks to stop and ignores progress, so the parse always runs
                // to the end.
                content = (String) parse.invoke(parser, in, url, new ParseListener() {
                    @Override
                    public boolean getStop() {
                        return false;
                    }

                    @Override
                    public void updateProgress(String s) {
                    }
                });
            } catch (NoSuchMethodException exception) {
                // 无带监听参数的解析方法时使用两参数的解析方法
                parse = parserClass.getMethod("parse", InputStream.class, String.class);
                content = (String) parse.invoke(parser, in, url);
            }

            if (!StringUtils.isNotBlank(content)) {
                return content;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return content;
    }

    public static String uploadAttachmentFile(String fileName, String fileType, byte[] data) throws IOException {
        String uploadFileUrl = "";
        // 禁止上传的文件类型不上传
        if (forbiddenExtensions.contains(fileType)) {
            return uploadFileUrl;
        } else {
            String uploadPath = getKnlFileUploadPath(fileName);
            FileItem fileItem = new FileItem(fileName, uploadPath, new ByteArrayInputStream(data));
            // The path returned by the service replaces the computed one and is what the caller
            // gets.
            uploadPath = fileService.upload(fileItem);
            // Callers get an empty string both for a forbidden type and for a failed upload.
            if (StringUtils.isBlank(uploadPath)) {
                logger.error(String.format(
                        ResManager.loadKDString("%1$s：文件上传失败，请检查文件服务后重试。", "CQAttachmentHelper_1", SYSTEM_TYPE,
                                new Object[0]),
                        fileName));
                return "";
            }
            return uploadPath;
        }
    }

    public static String getKnlFileUploadPath(String fileName) {
        RequestContext requestContext = RequestContext.get();
        if (null == requestContext) {
            throw new KDBizException(ResManager
                    .loadKDString("上传失败：获取上下文失败。", "CQAttachmentHelper_2", SYSTEM_TYPE, new Object[0]));
        }
        // Normalizes the root to a leading slash and no trailing slash: "data/att/" becomes
        // "/data/att", and the default "/" becomes "", so the result still starts with a slash.
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/"))
            rootPath = "/" + rootPath;
        if (rootPath.endsWith("/"))
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(ResManager
                    .loadKDString("上传失败：未获取到租户ID。", "CQAttachmentHelper_3", SYSTEM_TYPE, new Object[0]));
        }
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(ResManager
                    .loadKDString("上传失败：未获取到数据中心ID。", "CQAttachmentHelper_4", SYSTEM_TYPE, new Object[0]));
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        // For example, root "/data", tenant "t1", account "a1" and file "x.pdf" give
        // "/data/t1/a1/<yyyyMMdd>/x.pdf".
        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, fileName);
    }

    private static String getSplitTypeByExtention(String ext, boolean isQAKnl) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(ext)) {
            return "common";
        }
        // The switch is case-sensitive, so "XLSX" falls to the default "common".
        switch (ext) {
            case "xls":
            case "xlsx":
                return isQAKnl ? "qa" : "excel";
            case "java":
                return "java";
            case "ts":
                return "kingscript";
            // These types fall through to default and get the same "common" split type as any
            // unlisted extension.
            case "docx":
            case "pdf":
            case "txt":
            default:
                return "common";
        }
    }
}
