/*
 * Checks that BillImageHelper.getBillImageDetail resolves a bill id through task_billimagemap to
 * its image number and lists that number's scan files with download links that work. The test
 * points the stub file store at a temp dir, starts the loopback server and stores one file. It
 * then saves an image-system config aimed at the loopback /fpy endpoint, three scan rows under
 * IMG-7 and the map row for bill 4207, and reads the result map's billImageDetail entry. Two of
 * the three rows are expected back, and the first one's download URL must return the stored bytes.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.http.LoopbackServer;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.fi.fgptas.common.image.BillImageDetail;

class BillImageHelperTest {
    @TempDir
    Path files;

    @Test
    void listsTheFilesOfTheBillsImage() throws IOException {
        System.setProperty("fgptas.stub.filesRoot", files.toString());
        // Sets the port property only when none is set yet, so a value set earlier in the same JVM
        // survives.
        System.getProperties().putIfAbsent("fgptas.stub.port", "0");
        LoopbackServer.start();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        RequestContext.set(ctx);
        // Stored under /img/r.pdf, the same path as f1's filepath, so the download at the end
        // should yield these bytes.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("r.pdf", "/img/r.pdf",
                new ByteArrayInputStream("receipt".getBytes(StandardCharsets.UTF_8))));
        save("imgsys_config", "number", "FPY", "imageurl", LoopbackServer.url() + "/fpy", "clientid", "c",
                "clientsecret", "s", "enable", true);
        save("imgsys_scanfile", "billno", "IMG-7", "fileid", "f1", "filename", "receipt.pdf", "fscantype", 1,
                "uploadmode", 1, "filepath", "/img/r.pdf");
        // This fscantype 0 row is the one absent from the expected list.
        save("imgsys_scanfile", "billno", "IMG-7", "fileid", "f2", "filename", "cover.jpg", "fscantype", 0);
        // With uploadmode 13 this row is expected with fromImageSys false, against true for f1
        // with uploadmode 1.
        save("imgsys_scanfile", "billno", "IMG-7", "fileid", "f3", "filename", "mail.pdf", "fscantype", 2,
                "uploadmode", 13);
        save("task_billimagemap", "billid", "4207", "imagenumber", "IMG-7", "imagestate", "1");

        Map<String, Object> result = BillImageHelper.getBillImageDetail(4207L);

        BillImageDetail detail = (BillImageDetail) result.get("billImageDetail");
        // Expected in save order: f1 first, then f3.
        assertEquals("receipt.pdf/true, mail.pdf/false", detail.getImageDetailList().stream()
                .map(d -> d.getFileName() + "/" + d.isFromImageSys()).collect(Collectors.joining(", ")));
        try (InputStream in = HttpUtil.getInputStreamByHttpUrl(detail.getImageDetailList().get(0).getDownloadUrl())) {
            assertEquals("receipt", new String(LoopbackServer.readAll(in), StandardCharsets.UTF_8));
        }
    }

    /**
     * Saves one row from alternating field-name and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    private static void save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
