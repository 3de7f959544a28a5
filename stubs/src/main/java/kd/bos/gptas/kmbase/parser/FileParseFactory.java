// Stand-in for the Kingdee Cosmic platform's knowledge-management (gptas KM) document parsers, which the app reaches
// by reflection: getParser(fileType, entity) gives a parser that turns a file into text. pdf: the text layer
// (PDFBox); docx / xlsx: the document's text runs / shared strings; any other type: the bytes as UTF-8 text.
package kd.bos.gptas.kmbase.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import kd.bos.stub.http.LoopbackServer;

public class FileParseFactory {

    public static FileParser getParser(String fileType, String entityNumber) {
        return new FileParser(fileType == null ? "" : fileType.toLowerCase());
    }

    public static class FileParser {
        private final String fileType;
        private String splitType = "common";
        private boolean enableOCR;

        FileParser(String fileType) {
            this.fileType = fileType;
        }

        public void setSplitType(String splitType) {
            this.splitType = splitType;
        }

        public void setEnableOCR(boolean enableOCR) {
            this.enableOCR = enableOCR;
        }

        public String parse(InputStream in, String fileId) throws IOException {
            if (in == null) {
                throw new IOException("no content for " + fileId);
            }
            byte[] bytes = LoopbackServer.readAll(in);
            switch (fileType) {
                case "pdf":
                    try (PDDocument pdf = PDDocument.load(bytes)) {
                        return new PDFTextStripper().getText(pdf);
                    }
                case "docx":
                    return zipText(bytes, "word/document.xml", "</w:p>");
                case "xlsx":
                    return zipText(bytes, "xl/sharedStrings.xml", "</si>");
                default:
                    return new String(bytes, StandardCharsets.UTF_8);
            }
        }

        /** The text of one XML part of an OOXML file: a line per paragraph end mark, tags dropped. */
        private static String zipText(byte[] bytes, String part, String lineEnd) throws IOException {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (part.equals(e.getName())) {
                        String xml = new String(LoopbackServer.readAll(zip), StandardCharsets.UTF_8);
                        return xml.replace(lineEnd, "\n").replaceAll("<[^>]+>", "").replace("&lt;", "<")
                                .replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
                    }
                }
            }
            throw new IOException("not a ." + part + " file");
        }
    }
}
