/*
 * Runs two recorded scenarios through Scenarios.run and checks their outcomes against persisted
 * rows: chat messages in gai_chat_message, runs with their step entries in gai_run, pushes
 * captured by HostRecord, and files stored by the file service. Each test reads a scenario step's
 * value by name through ScenarioRunner.result and casts it to the type that step produced.
 * assertTurn holds the checks shared by every single-turn chat session.
 */
package kd.ai.gai.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.annotations.UrlAnnotation;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Agent chat turns in function-call and ReAct mode (examples/agent-chat.json), chat sessions, files, avatars, the agent catalogue and report-agent in-params (agent-sessions.json). */
class AgentJobsTest {

    @Test
    void modelCallsEachSkillAndTheAnswerIsStreamedAndStoredWithItsRunStep() throws Exception {
        // Each assertTurn call names four things: the scenario step whose Context gives the chat
        // session, the exact final answer, the skill type the single run step must record, and a
        // fragment the step messages must contain.
        ScenarioRunner r = Scenarios.run("examples/agent-chat.json");
        assertTurn(r, "toolSession", "The sum is 5.", "tool", "\"result\":\"5\"");
        assertTurn(r, "promptSession", "Summary ready: A short summary.", "prompt", "A short summary.");
        assertTurn(r, "repoSession", "Refunds take up to 14 days.", "rag", "within 14 days");
        // ReAct mode: the model names the tool in its text, the observation is fed back, then the final answer.
        assertTurn(r, "reactSession", "7 and 8 make 15.", "tool", "\"result\":\"15\"");
        // Each answer's rule asks for the user's question beside the tool's result, so it fires only when the
        // follow-up carries the question; the second turn runs an OpenAPI-document tool after the agent's round trip.
        String wordSid = ((Context) r.result("wordSession")).getChatSessionId();
        // Both turns of this session land in one chat, so its answers are compared as a set and
        // their order does not matter.
        assertEquals(Set.of("There are 5 words.", "6 times 7 is 42."), QueryServiceHelper.query("gai_chat_message",
                "content_tag", new QFilter("chatsessionid", "=", wordSid).and("type", "=", 1L).toArray()).stream()
                .map(m -> m.getString("content_tag")).collect(Collectors.toSet()));
        // Every push recorded during the scenario is serialized to one JSON string, so the markers
        // can be searched for as plain text.
        String pushes = JSON.toJSONString(HostRecord.list("push"));
        assertTrue(pushes.contains("runStepChat") && pushes.contains("streamDone"), pushes);
        // Only react and functioncall have a planner: a by_order agent's turn ends in that error, pushed to the user.
        assertEquals("gai.agent.planner.unsupported", ((Result) r.result("orderTurn")).getErrorCode().getCode());
        assertTrue(pushes.contains("by_order"), pushes);
    }

    @SuppressWarnings("unchecked")
    @Test
    void sessionsHistoryFeedbackAndCatalogue() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/agent-sessions.json");
        // The expected title is exactly 25 characters long, trailing space included, so any change
        // in how titles are cut or trimmed breaks this check.
        assertEquals("Trip plan for the summer ", ((ChatSessionDTO) r.result("session")).getTitle());
        PageResult<ChatMessageDTO> page1 = (PageResult<ChatMessageDTO>) r.result("page1");
        // The first page holds only the newest message and reports more to come. The second page
        // holds the earlier user question and reports no more.
        assertTrue(page1.getHasMore());
        assertEquals(1, page1.getList().size());
        assertEquals("Paris guide", ((UrlAnnotation) page1.getList().get(0).getAnnotations().get(0)).getUrlname());
        PageResult<ChatMessageDTO> page2 = (PageResult<ChatMessageDTO>) r.result("page2");
        assertEquals("Where should I go?", page2.getList().get(0).getMessage());
        assertEquals(Boolean.FALSE, page2.getHasMore());
        assertEquals("Where should I go?", ((List<ChatSessionDTO>) r.result("sessions")).get(0).getLastUserMessage());
        assertEquals(1, ((PageResult<ChatSessionDTO>) r.result("sessionPage")).getList().size());
        assertEquals(Boolean.TRUE, r.result("cancelled"));
        assertEquals("Go to Paris ", r.result("cleared"));
        // Looking the agent up by its number must resolve to id 1500010.
        assertEquals(1500010L, r.result("agentByNumber"));
        assertTrue(((PageResult<Agent>) r.result("agentPage")).getList().stream().anyMatch(a -> "REPORT_AGENT".equals(a.getNumber())));
        // The licence stand-in refuses every agent, so the licensed list is empty.
        assertTrue(((List<?>) r.result("licensedAgents")).isEmpty());
        // A text put in the temp-file cache is saved as a chat file; its address is signed and reads back the text.
        String url = ((FileInfo) r.result("fileUrl")).getFileUrl();
        assertTrue(url.contains("kd_cs_ticket="), url);
        // Takes the text between 'path=' and the first '&', so for ...?path=/a.txt&kd_cs_ticket=x
        // it yields /a.txt. This works only while path is the first query parameter and another
        // parameter follows it.
        String path = url.substring(url.indexOf("path=") + 5, url.indexOf('&'));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            assertEquals("trip notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // An avatar given as base64 is stored on the image server and reads back as the same base64.
        assertTrue(String.valueOf(r.result("avatar")).endsWith(".png"));
        assertTrue(String.valueOf(r.result("avatarBase64")).endsWith("AAAABJRU5ErkJggg=="));
        // A report-generation agent: its process and its outline tree as the workflow's in-params.
        assertEquals(1500610L, ((Agent) r.result("reportAgent")).getReportGenProcessId());
        Map<String, String> in = (Map<String, String>) r.result("reportParams");
        // The content in-param is a JSON outline. The root's first child is the overview node
        // carrying the requirement, and that node's first child is the Details section.
        JSONObject overview = JSON.parseObject(in.get("content")).getJSONArray("children").getJSONObject(0);
        assertEquals("Summarize the sales", overview.getString("requirement"));
        assertEquals("Details", overview.getJSONArray("children").getJSONObject(0).getString("title"));
    }

    /**
     * Checks one chat turn: exactly one answer row of type 1, and a run with status completed.
     * That run must have exactly one step, of the given skill type and also completed, and the
     * step messages of type 2 must contain the observed fragment.
     */
    private static void assertTurn(ScenarioRunner r, String session, String answer, String skillType, String observed) {
        String sid = ((Context) r.result(session)).getChatSessionId();
        List<String> answers = QueryServiceHelper.query("gai_chat_message", "content_tag",
                new QFilter("chatsessionid", "=", sid).and("type", "=", 1L).toArray()).stream()
                .map(m -> m.getString("content_tag")).collect(Collectors.toList());
        assertEquals(1, answers.size(), answers.toString());
        assertEquals(answer, answers.get(0));
        DynamicObject run = BusinessDataServiceHelper.loadSingle("gai_run", "runstatus,run_step_entry.agentskilltype,run_step_entry.stepstatus",
                new QFilter("chatsessionid", "=", sid).toArray());
        assertEquals("completed", run.getString("runstatus"));
        DynamicObjectCollection steps = run.getDynamicObjectCollection("run_step_entry");
        assertEquals(1, steps.size());
        assertEquals(skillType, steps.get(0).getString("agentskilltype"));
        assertEquals("completed", steps.get(0).getString("stepstatus"));
        String stepMessages = JSON.toJSONString(QueryServiceHelper.query("gai_chat_message", "content_tag",
                new QFilter("chatsessionid", "=", sid).and("type", "=", 2L).toArray()));
        // The step rows are serialized as JSON, so quotes inside a stored JSON text appear
        // escaped. The observed text is therefore tried both with a backslash before each quote
        // and unchanged; for example, "result":"5" is also sought as \"result\":\"5\".
        assertTrue(stepMessages.contains(observed.replace("\"", "\\\"")) || stepMessages.contains(observed), stepMessages);
    }
}
