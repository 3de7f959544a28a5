// Stand-in for the Kingdee Cosmic platform's host/shell: loads seed data, starts the loopback stand-in server, sets the
// request context to a seed user, then runs commands one per line from a script file or standard input and prints what
// the views showed (FormHost.drain()) or what the call returned (JSON). Usage: ConsoleHost <seedDir|-> [script|-].
// Seed folder: <entity>.json = an array of records (field: value; basedata by pk; mul-basedata as an array of pks;
// entries as arrays of rows; "${stub}" is replaced by the loopback server's url); files/** is copied into the FileService
// folder at the same path, a files/**/x.pdf.txt becoming the PDF x.pdf whose text layer holds its lines (a line "---"
// starts a new page; Chinese lines in STSong-Light), a files/**/x.pdf.scan the scanned PDF x.pdf: per page an image carrying the page's lines in its
// /Metadata stream (what the OCR stand-in reads, kd.bos.stub.ocr.DocumentText), a page "-" an image without text. Commands (README "Start"): open, set, click, item, op, confirm, return, event, row, tree, search,
// f7, select, close, call, run, wait, sleep, prop, save, show, user, seed; "#" lines are printed as they are.
package kd.bos.stub.host;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.form.FormHost;
import kd.bos.stub.http.LoopbackServer;
import kd.bos.threads.ThreadPool;

public class ConsoleHost {
    private final FormHost host = new FormHost();
    private final PrintStream out;

    public ConsoleHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        try {
            start(args, out);
        } catch (Throwable e) {
            // the loopback server's thread would keep the JVM (and mvn exec:java) running: say why and end
            out.println("! " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void start(String[] args, PrintStream out) throws Exception {
        System.getProperties().putIfAbsent("fgptas.stub.filesRoot", Files.createTempDirectory("fgptas-files").toString());
        LoopbackServer.start();
        System.getProperties().putIfAbsent("ai.repeated_expense_service.url", LoopbackServer.url() + "/idi");
        ConsoleHost console = new ConsoleHost(out);
        if (args.length > 0 && !"-".equals(args[0])) {
            console.seed(Paths.get(args[0]));
        }
        List<DynamicObject> users = DataStore.loadAll("bos_user");
        console.user(users.isEmpty() ? "1" : users.get(0).getString("id"));
        InputStream in = args.length > 1 && !"-".equals(args[1]) ? new FileInputStream(args[1]) : System.in;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                console.execute(line.trim());
            }
        }
        out.flush();
    }

    /** Runs one command line and prints what it gave. */
    public void execute(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("#")) {
            out.println(line);
            return;
        }
        out.println("> " + line);
        Object result;
        try {
            result = run(line);
        } catch (Throwable e) {
            Throwable t = e;
            while (t.getCause() != null && (t.getMessage() == null || t instanceof java.lang.reflect.InvocationTargetException)) t = t.getCause();
            result = null;
            host.drain().forEach(out::println);
            out.println("! " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        host.drain().forEach(out::println);
        if (result != null) out.println("= " + json(result));
    }

    private Object run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.split("\\s+", 3);
        switch (w[0]) {
            case "open": {
                boolean hasPk = a.length > 1 && !a[1].startsWith("{");
                String params = hasPk ? (a.length > 2 ? a[2] : null) : (a.length > 1 ? rest.substring(a[0].length()).trim() : null);
                host.open(a[0], hasPk && !"-".equals(a[1]) ? pk(a[1]) : null, params == null ? null : JSON.parseObject(params));
                return null;
            }
            case "set": {
                String[] kv = rest.split("\\s+", 2);
                int bracket = kv[0].indexOf('[');
                String key = bracket < 0 ? kv[0] : kv[0].substring(0, bracket);
                int row = bracket < 0 ? -1 : Integer.parseInt(kv[0].substring(bracket + 1, kv[0].length() - 1));
                host.setValue(key, kv.length > 1 ? value(kv[1]) : null, row);
                return null;
            }
            case "click": host.click(rest); return null;
            case "item": host.itemClick(rest); return null;
            case "op": host.doOperation(a[0], a.length > 1 ? a[1] : null); return null;
            case "confirm": host.answerConfirm(!rest.matches("(?i)no|cancel|false")); return null;
            case "return": host.returnFromChild(!rest.isEmpty() ? value(rest)
                    : host.current().getSelectedRows().isEmpty() ? null : host.current().getSelectedRows()); return null;
            case "event": host.customEvent(a[0], a.length > 1 ? a[1] : null, a.length > 2 ? a[2] : null); return null;
            case "row": host.entryRowClick(a[0], Integer.parseInt(a[1])); return null;
            case "tree": host.treeNodeClick(a[0], a[1]); return null;
            case "search": host.search(a[0], a.length > 1 ? rest.substring(a[0].length()).trim() : ""); return null;
            case "f7": {
                int bracket = rest.indexOf('[');
                host.f7(bracket < 0 ? rest : rest.substring(0, bracket), bracket < 0 ? -1 : Integer.parseInt(rest.substring(bracket + 1, rest.length() - 1)));
                return null;
            }
            case "select": host.selectRows(Stream.of(rest.split("\\s+")).map(ConsoleHost::pk).toArray()); return null;
            case "close": host.close(); return null;
            case "call": return call(a[0], a[1], a.length > 2 ? JSON.parseArray(a[2]) : new JSONArray());
            case "run": return runClass(a[0], a.length > 1 ? JSON.parseObject(rest.substring(a[0].length()).trim()) : new JSONObject());
            case "wait": return waitIdle(rest.isEmpty() ? 60 : Long.parseLong(rest));
            case "sleep": Thread.sleep(Long.parseLong(rest) * 1000); return null;
            case "prop": System.setProperty(a[0], rest.substring(a[0].length()).trim()); return null;
            case "save": {
                Object json = JSON.parse(rest.substring(a[0].length()).trim());
                List<Object> ids = new ArrayList<>();
                for (Object rec : json instanceof JSONArray ? (JSONArray) json : java.util.Collections.singletonList(json)) {
                    ids.add(save(a[0], (JSONObject) rec).getPkValue());
                }
                return ids;
            }
            case "show": return show(a[0], a.length > 1 ? JSON.parseObject(rest.substring(a[0].length()).trim()) : null);
            case "delete": {
                List<Object> ids = new ArrayList<>();
                for (Object rec : show(a[0], a.length > 1 ? JSON.parseObject(rest.substring(a[0].length()).trim()) : null)) {
                    ids.add(((DynamicObject) rec).getPkValue());
                }
                DeleteServiceHelper.delete(a[0], new QFilter[]{new QFilter("id", "in", ids)});
                return ids;
            }
            case "user": user(rest); return null;
            case "seed": seed(Paths.get(rest)); return null;
            default: throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** A service: "Name" is fi/fgptas through ServiceFactory, "cloud.app.Name" another cloud's service; a longer
     *  dotted name is a class whose public static method is called, the JSON arguments cast to its parameter types. */
    private Object call(String service, String method, JSONArray args) throws Exception {
        if (service.split("\\.").length > 3) {
            for (java.lang.reflect.Method m : Class.forName(service).getMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != args.size()) continue;
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) values[i] = TypeUtils.cast(args.get(i), m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                Object result = m.invoke(null, values);
                return m.getReturnType() == void.class ? "done" : result;
            }
            throw new NoSuchMethodException(service + "." + method + " with " + args.size() + " argument(s)");
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) values[i] = longs(args.get(i));
        String[] parts = service.split("\\.");
        return parts.length == 3 ? DispatchServiceHelper.invokeBizService(parts[0], parts[1], parts[2], method, values)
                : DispatchServiceHelper.invokeBizService("fi", "fgptas", service, method, values);
    }

    private static Object longs(Object v) {
        if (v instanceof Integer) return ((Integer) v).longValue();
        if (v instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            ((JSONArray) v).forEach(x -> copy.add(longs(x)));
            return copy;
        }
        return v;
    }

    /** A schedule task, a skill's data puller or a Runnable, made with its no-argument constructor. */
    private Object runClass(String className, JSONObject params) throws Exception {
        Object job = Class.forName(className).newInstance();
        if (job instanceof AbstractTask) {
            ((AbstractTask) job).execute(RequestContext.get(), params);
            return "done";
        }
        if (job instanceof ISkillRunnable) {
            Date start = params.containsKey("start") ? params.getDate("start") : new Date(0L);
            Date end = params.containsKey("end") ? params.getDate("end") : new Date();
            return ((ISkillRunnable) job).pullData(new SkillRunContext(params.getString("skill"), start, end));
        }
        ((Runnable) job).run();
        return "done";
    }

    /** Waits until the started progress bars stop and the thread pools are idle, at most the given seconds. */
    private String waitIdle(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            boolean barsDone = host.waitProgress(Math.max(0L, end - System.currentTimeMillis()));
            if (barsDone && ThreadPool.pending() == 0) return "idle";
            if (System.currentTimeMillis() > end) return "still busy after " + seconds + "s";
            Thread.sleep(200);
        }
    }

    private void user(String userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        RequestContext ctx = new RequestContext();
        ctx.setUserId(userId);
        ctx.setUserName(user == null ? userId : user.getString("name"));
        ctx.setTenantId("fgptas");
        ctx.setAccountId("example");
        ctx.setTraceId(UUID.randomUUID().toString().replace("-", ""));
        ctx.setGlobalSessionId("console-" + userId);
        RequestContext.set(ctx);
    }

    // ---- seed data ----

    public void seed(Path dir) throws IOException {
        Path files = dir.resolve("files");
        if (Files.isDirectory(files)) {
            List<Path> all;
            try (Stream<Path> s = Files.walk(files)) {
                all = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            FileService fs = FileServiceFactory.getAttachmentFileService();
            for (Path f : all) {
                String path = "/" + files.relativize(f).toString().replace('\\', '/');
                byte[] content = Files.readAllBytes(f);
                if (path.endsWith(".pdf.txt") || path.endsWith(".pdf.scan")) {
                    boolean scan = path.endsWith(".scan");
                    path = path.substring(0, path.lastIndexOf('.'));
                    content = pdf(new String(content, StandardCharsets.UTF_8), scan);
                }
                fs.upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(content)));
            }
        }
        List<Path> entities;
        try (Stream<Path> s = Files.list(dir)) {
            entities = s.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        for (Path p : entities) {
            String entity = p.getFileName().toString().replaceFirst("\\.json$", "");
            String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace("${stub}", LoopbackServer.url());
            for (Object rec : JSON.parseArray(text)) {
                JSONObject r = (JSONObject) rec;
                if ("bos_attachment".equals(entity)) attachment(r);
                save(entity, r);
            }
        }
    }

    /** An attachment row takes its extension and size from its file when the seed leaves them out. */
    private static void attachment(JSONObject r) throws IOException {
        String name = r.getString("fattachmentname");
        if (!r.containsKey("fextname") && name != null) r.put("fextname", name.substring(name.lastIndexOf('.') + 1));
        Path file = FileService.root().resolve(r.getString("ffileid").replaceFirst("^/+", ""));
        if (!r.containsKey("fattachmentsize") && Files.isRegularFile(file)) r.put("fattachmentsize", Files.size(file));
    }

    /** A PDF whose text layer holds the lines, or (scan) whose page images carry them; a line "---" starts a new page. */
    public static byte[] pdf(String text, boolean scan) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDFont song = null;
            for (String pageText : text.split("(?m)^---\\s*$")) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    if (scan) {
                        PDImageXObject img = LosslessFactory.createFromImage(doc, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
                        if (!"-".equals(pageText.trim())) {
                            img.setMetadata(new PDMetadata(doc, new ByteArrayInputStream(pageText.trim().getBytes(StandardCharsets.UTF_8))));
                        }
                        s.drawImage(img, 0, 0);
                        continue;
                    }
                    s.beginText();
                    s.setFont(PDType1Font.HELVETICA, 11);
                    s.setLeading(15);
                    s.newLineAtOffset(40, 740);
                    for (String line : pageText.trim().split("\\r?\\n")) {
                        try {
                            s.showText(line);
                        } catch (IllegalArgumentException notInHelvetica) {
                            // Chinese: in Adobe's STSong-Light (PDF readers have it; not embedded), codes UTF-16
                            StringBuilder hex = new StringBuilder("<");
                            for (byte b : line.getBytes(StandardCharsets.UTF_16BE)) hex.append(String.format("%02X", b));
                            if (song == null) song = song();
                            s.setFont(song, 11);
                            s.appendRawCommands(hex.append("> Tj\n").toString());
                            s.setFont(PDType1Font.HELVETICA, 11);
                        }
                        s.newLine();
                    }
                    s.endText();
                }
            }
            doc.save(bytes);
        }
        return bytes.toByteArray();
    }

    /** Adobe's Chinese font STSong-Light as a PDF names it without embedding it, its codes UTF-16 (UniGB-UTF16-H). */
    private static PDFont song() throws IOException {
        COSArray box = new COSArray();
        for (int v : new int[]{0, -143, 1000, 857}) box.add(COSInteger.get(v));
        COSDictionary descriptor = new COSDictionary();
        descriptor.setName(COSName.TYPE, "FontDescriptor");
        descriptor.setName(COSName.FONT_NAME, "STSong-Light");
        descriptor.setInt(COSName.FLAGS, 4);
        descriptor.setItem(COSName.FONT_BBOX, box);
        COSDictionary system = new COSDictionary();
        system.setString(COSName.REGISTRY, "Adobe");
        system.setString(COSName.ORDERING, "GB1");
        system.setInt(COSName.SUPPLEMENT, 4);
        COSDictionary cidFont = new COSDictionary();
        cidFont.setName(COSName.TYPE, "Font");
        cidFont.setName(COSName.SUBTYPE, "CIDFontType0");
        cidFont.setName(COSName.BASE_FONT, "STSong-Light");
        cidFont.setItem(COSName.CIDSYSTEMINFO, system);
        cidFont.setItem(COSName.FONT_DESC, descriptor);
        COSArray descendants = new COSArray();
        descendants.add(cidFont);
        COSDictionary font = new COSDictionary();
        font.setName(COSName.TYPE, "Font");
        font.setName(COSName.SUBTYPE, "Type0");
        font.setName(COSName.BASE_FONT, "STSong-Light-UniGB-UTF16-H");
        font.setName(COSName.ENCODING, "UniGB-UTF16-H");
        font.setItem(COSName.DESCENDANT_FONTS, descendants);
        return PDFontFactory.createFont(font);
    }

    /** Saves a record: an existing id updates that record with the given fields, else a new one is made. */
    public static DynamicObject save(String entity, JSONObject values) {
        Object id = values.get("id");
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (obj == null) obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperties().get(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (Object item : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    if (p instanceof MulBasedataProp) row.set("fbasedataid_id", item);
                    else fill(row, (JSONObject) item);
                }
            } else if (p instanceof FieldProp && "date".equals(((FieldProp) p).getFieldType()) && v instanceof String) {
                obj.set(e.getKey(), "now".equals(v) ? new Date() : JSON.parseObject("\"" + v + "\"", Date.class));
            } else if (p instanceof FieldProp && !(p instanceof BasedataProp) && (v instanceof JSONObject || v instanceof JSONArray)
                    && !"multilang".equals(((FieldProp) p).getFieldType())) {
                obj.set(e.getKey(), JSON.toJSONString(v));
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    private static List<Object> show(String entity, JSONObject filter) {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) filter.forEach((k, v) -> filters.add(new QFilter(k, "=", longs(v))));
        List<Object> list = new ArrayList<>();
        for (DynamicObject rec : BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))) list.add(rec);
        return list;
    }

    // ---- printing ----

    private static String json(Object result) {
        return result instanceof String ? (String) result : layout(plain(result), "");
    }

    /** JSON, one member a line where it is longer than 100 characters. */
    private static String layout(Object v, String indent) {
        String compact = JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect);
        if (compact.length() <= 100 || !(v instanceof Map || v instanceof Collection)) return compact;
        String in = indent + "  ";
        StringBuilder sb = new StringBuilder(v instanceof Map ? "{" : "[");
        if (v instanceof Map) {
            ((Map<?, ?>) v).forEach((k, x) -> sb.append(sb.length() > 1 ? ",\n" : "\n").append(in)
                    .append(JSON.toJSONString(String.valueOf(k))).append(": ").append(layout(x, in)));
        } else {
            ((Collection<?>) v).forEach(x -> sb.append(sb.length() > 1 ? ",\n" : "\n").append(in).append(layout(x, in)));
        }
        return sb.append('\n').append(indent).append(v instanceof Map ? '}' : ']').toString();
    }

    /** Records as maps of their non-empty fields (basedata as pk), dates as text, JSON texts as JSON. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                Object value;
                if (p instanceof BasedataProp) value = obj.get(p.getName() + "_id");
                else if (p instanceof MulBasedataProp) value = obj.getDynamicObjectCollection(p.getName()).stream()
                        .map(r -> r.get("fbasedataid_id")).collect(Collectors.toList());
                else value = plain(obj.get(p.getName()));
                boolean zero = value instanceof Number && ((Number) value).doubleValue() == 0 || "0".equals(value) && p instanceof BasedataProp;
                if (value != null && !"".equals(value) && !zero && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    m.put(p.getName(), value);
                }
            }
            return m;
        }
        if (v instanceof LocaleString) return ((LocaleString) v).getLocaleValue();
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        if (v instanceof String && (((String) v).startsWith("{") || ((String) v).startsWith("["))) {
            try {
                return JSON.parse((String) v);
            } catch (RuntimeException e) {
                return v;
            }
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof Collection) return ((Collection<?>) v).stream().map(ConsoleHost::plain).collect(Collectors.toList());
        if (v instanceof Object[]) return plain(java.util.Arrays.asList((Object[]) v));
        if (v == null || v instanceof Number || v instanceof Boolean || v instanceof CharSequence || v instanceof Enum) return v;
        Object j = JSON.toJSON(v);
        return j instanceof Map || j instanceof Collection ? plain(j) : v;
    }

    private static Object pk(String s) {
        return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s;
    }

    /** A typed value: JSON objects and arrays parsed, anything else as text. */
    private static Object value(String s) {
        return s.startsWith("{") || s.startsWith("[") ? JSON.parse(s) : s;
    }
}
