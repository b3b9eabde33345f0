/*
 * Runs the document-repository and KM scenarios and checks creation, chunking, embedding, every
 * search mode, export and import, and deletion. One test edits the scenario JSON before running it
 * to swap the rerank model. Another drives SentenceSplitter directly and reads the stored chunks
 * back by file id. The statuses and names helpers project result lists onto file status and file
 * name.
 */
package kd.ai.gai.core.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.rag.split.SentenceSplitter;
import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.vdb.VDBManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/** Document repositories and knowledge-app retrieval (examples/knowledge-docrepo.json, knowledge-km.json). */
class KnowledgeJobsTest {

    @SuppressWarnings("unchecked")
    @Test
    void documentRepositoryIsChunkedEmbeddedSearchedAndDeleted() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/knowledge-docrepo.json");
        // A repository with an empty name is refused before anything is created.
        assertTrue(r.result("emptyName") instanceof KDBizException);
        long repoId = ((RepoDataInfo) r.result("create")).getId();

        GaiRepoData created = (GaiRepoData) r.result("createdInfo");
        assertEquals("C", created.getStatus());
        assertEquals(1.0f, created.getProcess());
        // The chunk list can hold rows of other repositories, so only those of the created
        // repository are counted.
        List<DynamicObject> chunks = ((List<DynamicObject>) r.result("chunks")).stream()
                .filter(c -> c.getLong("repoid") == repoId).collect(Collectors.toList());
        assertEquals(4, chunks.size());
        // Each chunk must be completed ("C") and carry a non-empty taskid.
        assertTrue(chunks.stream().allMatch(c -> "C".equals(c.getString("status")) && !c.getString("taskid").isEmpty()));
        assertEquals(Arrays.asList("C", "C", "C"), statuses(r.result("repoFiles")));
        // A .docx ends in the Aspose licence error (no key exists): its file fails.
        assertEquals(Arrays.asList("D"), statuses(r.result("docxFiles")));

        // The two nearest hits are returned, with energy.txt ranked first.
        assertEquals(2, names(r.result("vectorTop2")).size());
        assertEquals("energy.txt", names(r.result("vectorTop2")).get(0));
        assertEquals(Arrays.asList("energy.txt"), names(r.result("vectorThreshold")));
        assertEquals(Arrays.asList("energy.txt"), names(r.result("keyword")));
        // The PDF's second page is a chunk of its own that keeps its page; chunk numbers go on over the file.
        GaiRepoSearchData tides = ((List<GaiRepoSearchData>) r.result("tides")).get(0);
        assertEquals(2, tides.getPage());
        assertEquals(2, tides.getOrder());
        List<GaiRepoSearchData> hybrid = (List<GaiRepoSearchData>) r.result("hybrid");
        assertEquals(2, hybrid.size());
        // The top hybrid hit scores exactly 1.0.
        assertEquals(1.0f, hybrid.get(0).getSimilarity());
        assertEquals(2, ((List<?>) r.result("vectorRerank")).size());
        assertTrue(((KDBizException) r.result("searchRefused")).getMessage().contains("许可"));
        // Search parameters are checked before any store is read.
        assertTrue(((Throwable) r.result("topKZero")).getMessage().contains("TopK值为[1,100]"));
        assertTrue(((Throwable) r.result("hybridNoRerank")).getMessage().contains("混合检索必须开启Reranker"));
        assertTrue(((Throwable) r.result("badSearchType")).getMessage().contains("不支持的检索模式：fuzzy"));
        assertTrue(((Throwable) r.result("inputTooLong")).getMessage().contains("1000字符以内"));
        assertTrue(JSON.toJSONString(r.result("retrieval")).contains("Wind turbines"));

        // Export page by page (startNum is 1-based), then import the chunks and vectors back.
        QueryDataResult<List<FileRepoChunkExportData>> page1 = (QueryDataResult<List<FileRepoChunkExportData>>) r.result("exportChunks1");
        // Four chunks in pages of two give two rows on each page and a total of 4.
        assertEquals(2, page1.getData().size());
        assertEquals(4L, page1.getTotalNum());
        assertEquals(2, ((QueryDataResult<List<FileRepoChunkExportData>>) r.result("exportChunks2")).getData().size());
        assertEquals(4, ((QueryDataResult<FileRepoVectorExportData>) r.result("exportVectors")).getData().getVectors().size());
        assertEquals(Boolean.TRUE, r.result("importChunks"));
        assertEquals(Boolean.TRUE, r.result("importVectors"));
        assertEquals(Arrays.asList("heat.md"), names(r.result("searchAfterImport")));
        // Vectors of another dimension are refused, and the stored ones stay.
        assertEquals(Arrays.asList("heat.md"), names(r.result("vectorAfterRefusedImport")));

        // Deleting a file takes its full-text entries too; deleting the repository empties the stores.
        assertTrue(((List<?>) r.result("keywordAfterDelete")).isEmpty());
        // Besides the scenario's own check, the full-text store is queried directly for the
        // repository id and must return nothing.
        assertTrue(RepoFulltextServiceHelper.getInstance()
                .qurey(new RepoQueryParam(Arrays.asList(repoId), "heat solar wind", 10)).isEmpty());
        // The vector collection must hold no vectors once the repository is deleted.
        assertEquals(0, VDBManager.getDefaultClient().count("gai_repo_chunk_tenant_kn_acct_kn_kingdee_embedding_new_cosine"));
        assertTrue(QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)}).isEmpty());
    }

    @Test
    void teiRerankKeepsTheTokenTotalTheGatewayRecorded() throws Exception {
        JSONObject scenario = Scenarios.read("examples/knowledge-docrepo.json");
        // Switches the rerank service numbered RERANK_KN to SHENGTENG_RERANK before the run; the
        // task row recorded for that model must then show a positive token total.
        scenario.getJSONObject("rows").getJSONArray("aicc_service").stream().map(JSONObject.class::cast)
                .filter(s -> "RERANK_KN".equals(s.getString("number"))).forEach(s -> s.put("llm", "SHENGTENG_RERANK"));
        ScenarioRunner r = Scenarios.run(scenario);
        assertEquals(2, ((List<?>) r.result("vectorRerank")).size());
        DynamicObject task = QueryServiceHelper.queryOne("aicc_task", "totaltokens", new QFilter[]{new QFilter("llm", "=", "SHENGTENG_RERANK")});
        assertTrue(task.getLong("totaltokens") > 0);
    }

    @Test
    void fixedLengthChunksKeepSentencesWithinTheMaximum() {
        // Nine one-digit sentences of 42 characters and three two-digit ones of 43 give 507
        // characters before the run of x's.
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            text.append("Sentence number ").append(i).append(" talks about wind power. ");
        }
        // The 650 characters with no sentence end are cut into 300, 300 and 50, so three of the
        // five chunks come from them and the last is 50 long.
        text.append("x".repeat(650));
        SentenceSplitter splitter = new SentenceSplitter();
        List<Sentence> sentences = splitter.split(1, text.toString(),
                new RepoChunkOperateConfig(RepoChunkEmbeddingRule.KINGDEE_NEW_BASE_SPLIT));
        // Chunks are written under file id 1400901, the second id given to MergeConfig, and are
        // read back by that id in order.
        assertTrue(splitter.mergeToDB(new MergeConfig(1400900L, 1400901L, 1, 300), sentences));

        List<String> chunks = QueryServiceHelper.query("gai_text_chunk", "content", new QFilter[]{new QFilter("fileid", "=", 1400901L)},
                "order").stream().map(c -> c.getString("content")).collect(Collectors.toList());
        // 12 sentences of about 42 characters fill two chunks; the long run is cut at 300.
        assertEquals(5, chunks.size());
        assertTrue(chunks.stream().allMatch(c -> c.length() <= 300));
        assertTrue(chunks.get(0).startsWith("Sentence number 1 talks about wind power. Sentence number 2 "));
        assertEquals(50, chunks.get(4).length());
    }

    @SuppressWarnings("unchecked")
    @Test
    void knowledgeAppRetrievalAndKmSearchAction() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/knowledge-km.json");
        JSONArray top2 = (JSONArray) r.result("kmTop2");
        assertEquals(2, top2.size());
        // The KM search returns two hits, with the Leave entry ranked first.
        assertEquals("Leave", top2.getJSONObject(0).getString("title"));
        assertEquals(1, ((JSONArray) r.result("kmQOnly")).size());
        assertEquals("RERANK", ((JSONArray) r.result("kmRerank")).getJSONObject(0).getString("similarityType"));
        // The threshold given in this call filters out every hit.
        assertTrue(((JSONArray) r.result("kmThreshold")).isEmpty());
        assertEquals(1400502L, ((List<VectorResult>) r.result("kmWithFilter")).get(0).getMetadata().get("knowledgeId"));
        assertEquals(1, ((JSONArray) r.result("nm")).size());
        String local = ((Map<String, String>) r.result("kmLocal")).get("vectorResults");
        // vectorResults holds JSON whose value is a string of JSON array text, so it is parsed
        // twice before the content is read.
        assertTrue(JSON.parseArray(JSON.parseObject(local, String.class)).getJSONObject(0).getString("content").contains("Annual leave"));
        // The remote KM gateway is behind the KM licence, which no tenant holds here.
        assertTrue(((Throwable) r.result("kmRemote")).getMessage().contains("KM NO LICENSE"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> statuses(Object result) {
        // Maps each repository file to its status letter, keeping the order of the result.
        return ((List<GaiRepoFileData>) result).stream().map(GaiRepoFileData::getStatus).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Object result) {
        return ((List<GaiRepoSearchData>) result).stream().map(GaiRepoSearchData::getFileName).collect(Collectors.toList());
    }
}
