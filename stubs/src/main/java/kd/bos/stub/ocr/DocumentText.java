// Stand-in for the OCR vendors' recognition (Baidu, Alibaba): a document carries its own text, read here instead
// of recognised. A PDF's text layer (PDFBox, one text per page), a PNG's tEXt chunks, or a plain text file.
// One `key: value` per line; `type: <ticket type>` starts a ticket (several tickets may share a page);
// `seal: <major text>` adds a seal to the current ticket, `seal_minor: <text>` a minor text to the last seal.
// Other `key: value` lines are the ticket's fields, keys passed through as given (use the vendor's key names);
// a value starting with [ or { is JSON. Layout: ticket k of a page fills the box (0, k*1000)-(1000, (k+1)*1000),
// seal j of a ticket the box (50+j*200, k*1000+50) of 150x150, so coordinate matching puts seals on their ticket.
// A scanned PDF page has no text layer but images: the text is then what its images carry in their /Metadata
// stream (what a scanner's OCR reads off the picture); a scanned page whose images carry none is unreadable.
package kd.bos.stub.ocr;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

public class DocumentText {

    /** Ticket types: the Baidu name, the Alibaba name, the Chinese name; a document may use any of the three. */
    private static final String[][] TYPES = {
            {"vat_invoice", "invoice", "增值税发票"}, {"taxi_receipt", "taxi_ticket", "出租车票"},
            {"train_ticket", "train_ticket", "火车票"}, {"quota_invoice", "quota_invoice", "定额发票"},
            {"air_ticket", "air_itinerary", "飞机行程单"}, {"roll_normal_invoice", "roll_ticket", "卷票"},
            {"printed_invoice", "common_printed_invoice", "机打发票"}, {"bus_ticket", "bus_ship_ticket", "汽车票"},
            {"ferry_ticket", "bus_ship_ticket", "船票"}, {"toll_invoice", "toll_invoice", "过路过桥费发票"},
            {"motor_vehicle_invoice", "car_invoice", "机动车销售发票"},
            {"used_vehicle_invoice", "used_car_invoice", "二手车发票"},
            {"taxi_online_ticket", "online_taxi_itinerary", "网约车行程单"},
            {"shopping_receipt", "shopping_receipt", "购物小票"}};

    public static class Seal {
        public String major;
        public final List<String> minors = new ArrayList<>();
    }

    public static class Ticket {
        public String type;
        public final List<String[]> fields = new ArrayList<>();
        public final List<Seal> seals = new ArrayList<>();
    }

    public static class Page {
        public final List<String> lines = new ArrayList<>();
        public final List<Ticket> tickets = new ArrayList<>();
        public final List<Seal> seals = new ArrayList<>();
        public boolean unreadable;
    }

    /** The vendor's name (0 = Baidu, 1 = Alibaba) of a ticket type; an unknown type is passed through. */
    public static String vendorType(String type, int vendor) {
        for (String[] row : TYPES) {
            if (Arrays.asList(row).contains(type)) {
                return row[vendor];
            }
        }
        return type;
    }

    public static List<Page> read(byte[] doc) throws IOException {
        List<String> texts = new ArrayList<>();
        List<Boolean> unreadable = new ArrayList<>();
        if (doc.length > 4 && new String(doc, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF")) {
            try (PDDocument pdf = PDDocument.load(doc)) {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int p = 1; p <= pdf.getNumberOfPages(); p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    String text = stripper.getText(pdf);
                    PDResources res = pdf.getPage(p - 1).getResources();
                    boolean scanned = text.trim().isEmpty() && res != null && res.getXObjectNames().iterator().hasNext();
                    if (scanned) {
                        StringBuilder carried = new StringBuilder();
                        for (COSName name : res.getXObjectNames()) {
                            PDXObject x = res.getXObject(name);
                            if (x instanceof PDImageXObject && ((PDImageXObject) x).getMetadata() != null) {
                                byte[] carriedText = ((PDImageXObject) x).getMetadata().toByteArray();
                                carried.append(new String(carriedText, StandardCharsets.UTF_8)).append('\n');
                            }
                        }
                        text = carried.toString();
                    }
                    texts.add(text);
                    unreadable.add(scanned && text.trim().isEmpty());
                }
            }
        } else if (doc.length > 8 && (doc[0] & 0xff) == 0x89 && doc[1] == 'P' && doc[2] == 'N' && doc[3] == 'G') {
            texts.add(pngText(doc));
        } else {
            texts.add(new String(doc, StandardCharsets.UTF_8));
        }
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            pages.add(page(texts.get(i)));
            pages.get(i).unreadable = i < unreadable.size() && unreadable.get(i);
        }
        return pages;
    }

    private static String pngText(byte[] doc) throws IOException {
        StringBuilder text = new StringBuilder();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(doc, 8, doc.length - 8));
        while (in.available() > 8) {
            int len = in.readInt();
            byte[] type = new byte[4];
            in.readFully(type);
            byte[] data = new byte[len];
            in.readFully(data);
            in.readInt();
            if ("tEXt".equals(new String(type, StandardCharsets.ISO_8859_1))) {
                int nul = 0;
                while (nul < len && data[nul] != 0) {
                    nul++;
                }
                text.append(new String(data, nul + 1, Math.max(0, len - nul - 1), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return text.toString();
    }

    private static Page page(String text) {
        Page page = new Page();
        Ticket ticket = null;
        Seal seal = null;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            page.lines.add(line);
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if ("type".equals(key)) {
                ticket = new Ticket();
                ticket.type = value;
                page.tickets.add(ticket);
            } else if ("seal".equals(key)) {
                seal = new Seal();
                seal.major = value;
                (ticket == null ? page.seals : ticket.seals).add(seal);
            } else if ("seal_minor".equals(key)) {
                if (seal != null) {
                    seal.minors.add(value);
                }
            } else if (ticket != null) {
                ticket.fields.add(new String[]{key, value});
            }
        }
        if (!page.tickets.isEmpty()) {
            page.tickets.get(0).seals.addAll(0, page.seals);
            page.seals.clear();
        }
        return page;
    }

    /** All seals of a page with their ticket index (seals before the first ticket go with ticket 0). */
    public static List<Object[]> seals(Page page) {
        List<Object[]> all = new ArrayList<>();
        for (int j = 0; j < page.seals.size(); j++) {
            all.add(new Object[]{page.seals.get(j), 0, j});
        }
        for (int k = 0; k < page.tickets.size(); k++) {
            List<Seal> seals = page.tickets.get(k).seals;
            for (int j = 0; j < seals.size(); j++) {
                all.add(new Object[]{seals.get(j), k, j});
            }
        }
        return all;
    }

    /** Box {left, top, width, height} of seal j on ticket k. */
    public static int[] sealBox(int k, int j) {
        return new int[]{50 + j * 200, k * 1000 + 50, 150, 150};
    }

    /** Box {left, top, width, height} of ticket k. */
    public static int[] ticketBox(int k) {
        return new int[]{0, k * 1000, 1000, 1000};
    }
}
