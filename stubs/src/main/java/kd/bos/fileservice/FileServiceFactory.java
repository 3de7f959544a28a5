// Stand-in for the Kingdee Cosmic platform: the file service factory; the attachment file service keeps its files
// in a local folder, system property fgptas.stub.filesRoot (default ${java.io.tmpdir}/fgptas-files).
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
