// Stand-in for the Kingdee Cosmic platform's knowledge-space vector search (gptas), which the app reaches by
// reflection: create(model) then search(entityNumbers, knowledgeIds, ignored, query, top). The knowledge records
// are rows of the given KM entities; their parsed text is the field inputcontent_tag. The text is cut into chunks
// (paragraphs up to 300 characters) and each chunk is scored by term overlap with the query (latin words and
// Chinese character pairs): the share of the query's terms found in it. Answers the best `top` chunks scoring above
// zero, as the app's own kd.bos.gptas.api.vector.VectorResult(Chunk) objects (built by reflection: stubs can't see them).
package kd.bos.gptas.api;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VectorService {
    private static final Pattern TERM = Pattern.compile("[\\p{IsLatin}\\d]+|[\\p{IsHan}]+");
    private final EmbeddingModel model;

    private VectorService(EmbeddingModel model) {
        this.model = model;
    }

    public static VectorService create(EmbeddingModel model) {
        return new VectorService(model);
    }

    public List<Object> search(List<String> entityNumbers, List<Long> ids, List<?> filters, String query, int top)
            throws ReflectiveOperationException {
        Set<String> q = terms(query);
        List<Object[]> scored = new ArrayList<>();
        for (String entity : entityNumbers) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,inputcontent_tag",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                int seq = 0;
                for (String chunk : chunks(row.getString("inputcontent_tag"))) {
                    Set<String> t = terms(chunk);
                    long found = q.stream().filter(t::contains).count();
                    if (found > 0) {
                        scored.add(new Object[]{(double) found / q.size(), entity, row.getLong("id"), seq, chunk});
                    }
                    seq++;
                }
            }
        }
        scored.sort((a, b) -> Double.compare((Double) b[0], (Double) a[0]));
        Class<?> chunkClass = Class.forName("kd.bos.gptas.api.vector.Chunk");
        Constructor<?> newChunk = chunkClass.getConstructor(Long.class, String.class, Long.class, String.class);
        Constructor<?> newResult = Class.forName("kd.bos.gptas.api.vector.VectorResult").getConstructor(chunkClass);
        List<Object> results = new ArrayList<>();
        for (Object[] s : scored.subList(0, Math.min(top, scored.size()))) {
            long kmId = (Long) s[2];
            Object chunk = newChunk.newInstance(kmId * 10000 + (Integer) s[3], s[1], kmId, s[4]);
            chunkClass.getMethod("setChunkSeq", int.class).invoke(chunk, s[3]);
            results.add(newResult.newInstance(chunk));
        }
        return results;
    }

    private static List<String> chunks(String text) {
        List<String> chunks = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String line : (text == null ? "" : text).split("\\r?\\n")) {
            if (line.trim().isEmpty() || cur.length() + line.length() > 300) {
                if (cur.length() > 0) {
                    chunks.add(cur.toString().trim());
                }
                cur.setLength(0);
            }
            cur.append(line).append('\n');
        }
        if (cur.toString().trim().length() > 0) {
            chunks.add(cur.toString().trim());
        }
        return chunks;
    }

    private static Set<String> terms(String text) {
        Set<String> terms = new HashSet<>();
        Matcher m = TERM.matcher(text == null ? "" : text.toLowerCase());
        while (m.find()) {
            String t = m.group();
            if (!Character.isIdeographic(t.codePointAt(0)) || t.length() == 1) {
                terms.add(t);
            } else {
                for (int i = 0; i + 2 <= t.length(); i++) {
                    terms.add(t.substring(i, i + 2));
                }
            }
        }
        return terms;
    }
}
