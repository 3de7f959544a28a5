// Stand-in for the AI platform's RAG repository service (cloud "ai", app "gai", GaiRagService). A repo is a
// gai_repo_info record (name, desc, indexmethod, type, useorg, status); its files live in memory here, each parsed
// to text when added (FileService stand-in + FileParseFactory). File status: "C" parsed, "D" failed (no file or
// unreadable). Repo status: "C" (success) unless it has files and all of them failed, then "D" (failure).
// Answers are maps {status, errMsg, data}, as the callers read them; syncCallUseDynamicRepo reads text().
package kd.bos.stub.ai.gai;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiRagService {
    private static final Log log = LogFactory.getLog(GaiRagService.class);
    private static final Map<Long, List<Map<String, Object>>> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong FILE_IDS = new AtomicLong(System.currentTimeMillis());

    public Map<String, Object> createRepo(String json) {
        JSONObject req = JSONObject.parseObject(json);
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
        repo.set("name", req.getString("name"));
        repo.set("desc", req.getString("desc"));
        repo.set("indexmethod", req.getString("indexMethod"));
        repo.set("type", req.getString("type"));
        repo.set("useorg", req.getLongValue("useOrg"));
        repo.set("status", "A");
        repo = SaveServiceHelper.save(new DynamicObject[]{repo})[0];
        long repoId = repo.getLong("id");
        FILES.put(repoId, new ArrayList<>());
        addFiles(repoId, req.getJSONArray("fileInfos"));
        return ok(repoId);
    }

    public Map<String, Object> queryRepoInfo(Object repoId) {
        DynamicObject repo = repo(repoId);
        if (repo == null) {
            return fail("repo not exists: " + repoId);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", repo.getLong("id"));
        data.put("name", repo.getString("name"));
        data.put("indexMethod", repo.getString("indexmethod"));
        data.put("status", repo.getString("status"));
        return ok(data);
    }

    public Map<String, Object> queryRepoFilesInfo(Object repoId) {
        List<Map<String, Object>> files = FILES.get(id(repoId));
        if (files == null) {
            return fail("repo not exists: " + repoId);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> f : files) {
            Map<String, Object> d = new LinkedHashMap<>(f);
            d.remove("text");
            data.add(d);
        }
        return ok(data);
    }

    public Map<String, Object> addRepoFiles(String json) {
        JSONObject req = JSONObject.parseObject(json);
        long repoId = req.getLongValue("repoId");
        if (!FILES.containsKey(repoId)) {
            return fail("repo not exists: " + repoId);
        }
        return ok(addFiles(repoId, req.getJSONArray("fileInfos")));
    }

    public Map<String, Object> deleteRepoFiles(String json) {
        JSONObject req = JSONObject.parseObject(json);
        long repoId = req.getLongValue("repoId");
        List<Map<String, Object>> files = FILES.get(repoId);
        if (files == null) {
            return fail("repo not exists: " + repoId);
        }
        Collection<Object> ids = new ArrayList<>();
        for (Object id : req.getJSONArray("fileIds")) {
            ids.add(id(id));
        }
        int before = files.size();
        files.removeIf(f -> ids.contains(f.get("fileId")));
        updateStatus(repoId);
        return ok(before - files.size());
    }

    public Map<String, Object> deleteRepoById(Object repoId) {
        long id = id(repoId);
        FILES.remove(id);
        return ok(DeleteServiceHelper.delete("gai_repo_info", new QFilter[]{new QFilter("id", "=", id)}));
    }

    public Map<String, Object> queryIndexMethod() {
        List<Map<String, Object>> data = new ArrayList<>();
        for (EmbeddingModel m : EmbeddingModel.values()) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("number", m.name());
            d.put("name", m.getDisplayName());
            data.add(d);
        }
        return ok(data);
    }

    /** The parsed text of the repos' files, one file after the other. */
    static String text(Collection<?> repoIds) {
        // In this stub all the parsed text of every file is joined in repo and file order, with no
        // embedding or relevance search, whereas a RAG service retrieves only the passages that
        // match the query.
        StringBuilder sb = new StringBuilder();
        for (Object repoId : repoIds) {
            for (Map<String, Object> f : FILES.getOrDefault(id(repoId), new ArrayList<>())) {
                if (f.get("text") != null) {
                    sb.append(f.get("fileName")).append(":\n").append(f.get("text")).append('\n');
                }
            }
        }
        return sb.toString();
    }

    private static List<Long> addFiles(long repoId, JSONArray infos) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; infos != null && i < infos.size(); i++) {
            JSONObject info = infos.getJSONObject(i);
            Map<String, Object> f = new LinkedHashMap<>();
            long fileId = FILE_IDS.incrementAndGet();
            f.put("fileId", fileId);
            f.put("fileName", info.getString("fileName"));
            f.put("fileType", info.getString("fileType"));
            f.put("filePath", info.getString("filePath"));
            f.put("fileSize", info.get("fileSize"));
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(info.getString("filePath"))) {
                f.put("text", FileParseFactory.getParser(info.getString("fileType"), "").parse(in, info.getString("filePath")));
                f.put("fileStatus", "C");
            } catch (Exception e) {
                log.warn("GaiRagService: cannot parse " + info.getString("filePath") + ": " + e);
                f.put("fileStatus", "D");
            }
            FILES.get(repoId).add(f);
            ids.add(fileId);
        }
        updateStatus(repoId);
        return ids;
    }

    private static void updateStatus(long repoId) {
        List<Map<String, Object>> files = FILES.get(repoId);
        boolean allFailed = !files.isEmpty() && files.stream().allMatch(f -> "D".equals(f.get("fileStatus")));
        DynamicObject repo = repo(repoId);
        if (repo != null) {
            repo.set("status", allFailed ? "D" : "C");
            SaveServiceHelper.save(new DynamicObject[]{repo});
        }
    }

    private static DynamicObject repo(Object repoId) {
        return BusinessDataServiceHelper.loadSingle("gai_repo_info", new QFilter[]{new QFilter("id", "=", id(repoId))});
    }

    private static long id(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o));
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new HashMap<>();
        m.put("status", true);
        m.put("errCode", "0");
        m.put("errMsg", "");
        m.put("data", data);
        return m;
    }

    static Map<String, Object> fail(String msg) {
        Map<String, Object> m = new HashMap<>();
        m.put("status", false);
        m.put("errCode", "1");
        m.put("errMsg", msg);
        return m;
    }
}
