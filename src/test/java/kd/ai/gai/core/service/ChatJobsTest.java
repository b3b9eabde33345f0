/*
 * Runs the chat-app scenario and checks what it left in the store, the cache and HostRecord's
 * recorded HTTP pushes. It then tests prompt building and usage parsing of several model services
 * directly. The prompt tests share prompt(), which sets a fresh RequestContext and builds a
 * history of two full turns plus the user input q3.
 */
package kd.ai.gai.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.domain.llm.AwsAnthropicClaudeMessagesParam;
import kd.ai.gai.core.domain.llm.AwsClaude2Param;
import kd.ai.gai.core.domain.llm.BaiduLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.llm.AwsAnthropicClaudeMessagesService;
import kd.ai.gai.core.service.llm.AwsClaude2Service;
import kd.ai.gai.core.service.llm.BaiduErnieService;
import kd.ai.gai.core.service.llm.VolcanoAgentService;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The external-app conversation (examples/chat-app.json): assistants, a new session, a chat turn,
 * stop, feedback, the user by phone, a chat on an unknown session and the licence refusal of an
 * assistant that is not built in.
 */
class ChatJobsTest {

    @Test
    void externalAppConversation() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/chat-app.json");
        // The session and trace ids from the scenario tie the later store lookups to this
        // conversation.
        String session = (String) ((Map<?, ?>) r.result("session")).get("sessionId");
        String trace = (String) ((Map<?, ?>) r.result("hello")).get("traceId");

        // no skill passes the licence (skills are licence-gated), so the turn ends in "no skill" pushed back
        String pushes = JSON.toJSONString(HostRecord.list("http"));
        // All recorded pushes are serialized to one string, which also serves as the failure
        // message; stopStream must appear before waitingDone.
        assertTrue(pushes.contains("gaiengine_000017"), pushes);
        assertTrue(pushes.indexOf("\"stopStream\"") < pushes.indexOf("\"waitingDone\""), pushes);

        // The user message row is found by session and USER type. It keeps the input, the chat
        // trace id and the cancelled status.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("gai_chat_message", "id,content_tag,msgstatus,chattraceid",
                new QFilter("chatsessionid", "=", session).and("type", "=", ChatMessageTypeEnum.USER.getId()).toArray());
        assertEquals("hello", user.getString("content_tag"));
        assertEquals(trace, user.getString("chattraceid"));
        assertEquals(RunStepStatusEnum.CANCELLED.getId(), user.getString("msgstatus"));

        // the answer streaming into the session's pull cache stops short, and its model task is stopped
        String task = ((Result) r.result("stream")).getTaskId();
        // The task id is a numeric string that loads the aicc_task row.
        assertEquals("stopped", BusinessDataServiceHelper.loadSingle(Long.parseLong(task), "aicc_task").getString("status"));
        StringBuilder text = new StringBuilder();
        // Cache entries are keyed by task and a sequence that starts at 1. The loop stops at the
        // first missing entry and joins each llmValue in order.
        for (long seq = 1; GaiCache.get(GaiCache.buildOpenApiKey(task, seq)) != null; seq++) {
            text.append(JSON.parseObject(GaiCache.get(GaiCache.buildOpenApiKey(task, seq))).getString("llmValue"));
        }
        // The joined text must be a prefix of the story text, which is 39 characters long; an
        // empty text also passes.
        assertTrue(text.length() < 40 && "Once upon a time there was a long story".startsWith(text.toString()), text.toString());

        // Feedback is found by trace id and keeps the like type, its content and the question it
        // answered.
        DynamicObject feedback = BusinessDataServiceHelper.loadSingle("gai_user_feedback", "id,feedbacktype,content,question",
                new QFilter("chattraceid", "=", trace).toArray());
        assertEquals(UserFeedbackTypeEnum.LIKE.getId(), feedback.getString("feedbacktype"));
        assertEquals("clear answer", feedback.getString("content"));
        assertEquals("hello", feedback.getString("question"));

        // The user looked up by phone resolves to id 100001.
        assertEquals(100001L, ((Map<?, ?>) r.result("user")).get("userId"));
        assertEquals(2, ((List<?>) r.result("assistants")).size());
        // A chat on an unknown session fails with this exact message.
        assertEquals("session过期", ((Throwable) r.result("expired")).getMessage());
        // an assistant other than the built-in one is refused by the licence
        assertEquals("没有AI相关许可，请联系管理员。", ((Throwable) r.result("otherAssistant")).getMessage());
    }

    @Test
    void unknownAssistantIdFindsNoAssistant() throws Exception {
        // The scenario runs only to seed the store. An id that was not seeded returns null from
        // getOne, while getDefault returns Helper.
        Scenarios.run("examples/chat-app.json");
        assertNull(AssistantService.getOne(1100999L));
        assertEquals("Helper", AssistantService.getDefault().getName());
    }

    @Test
    void claudeMessagesKeepBothTurnsOfEachHistoryEntry() {
        // Each history entry becomes a user message and an assistant message, followed by the
        // current input: five messages in order.
        AwsAnthropicClaudeMessagesParam p = (AwsAnthropicClaudeMessagesParam) new AwsAnthropicClaudeMessagesService(99000,
                LLM.AWS_ANTHROPIC_CLAUDE_MESSAGES).buildPrompt(prompt());
        List<String> turns = new ArrayList<>();
        p.getMessages().forEach(m -> turns.add(m.getRole() + ":" + m.getContent().get(0).getText()));
        assertEquals(Arrays.asList("user:q1", "assistant:a1", "user:q2", "assistant:a2", "user:q3"), turns);
    }

    @Test
    void claude2PromptMarksEachHistoryTurn() {
        // Each history turn gets Human and Assistant markers. The system text is joined to the
        // last question with no separator, giving sysq3, and the prompt ends with an open
        // Assistant marker.
        AwsClaude2Param p = (AwsClaude2Param) new AwsClaude2Service(99000, LLM.AWS_CLAUDE2_STREAM).buildPrompt(prompt());
        assertEquals("\n\nHuman:q1\n\nAssistant:a1\n\nHuman:q2\n\nAssistant:a2\n\nHuman:sysq3\n\nAssistant:", p.getPrompt());
    }

    private static PromptBuildParam prompt() {
        // Puts a new RequestContext on the current thread before the parameters are built.
        RequestContext.set(new RequestContext());
        PromptBuildParam param = new PromptBuildParam();
        param.setSystemPromptTemplate("sys");
        param.setUserInput("q3");
        param.setHistory(new ArrayList<>(Arrays.asList(new UserHistoryMessage("q1", "a1", null),
                new UserHistoryMessage("q2", "a2", null))));
        return param;
    }

    @Test
    void volcanoReplyWithUsageOfTwoModelsAddsTheCounts() {
        // The two model_usage entries add up: prompt tokens 10 + 5 = 15 and total tokens 12 + 6 =
        // 18.
        String body = "{\"choices\":[{\"message\":{\"content\":\"hi\"}}],\"bot_usage\":{\"model_usage\":["
                + "{\"prompt_tokens\":10,\"completion_tokens\":2,\"total_tokens\":12},"
                + "{\"prompt_tokens\":5,\"completion_tokens\":1,\"total_tokens\":6}]}}";
        ModelResult result = new VolcanoAgentService(127000, LLM.VOLCANO_AGENT_LLM).getResult(new ModelResultParam(false, body));
        assertEquals(Long.valueOf(15), result.getPromptTokens());
        assertEquals(Long.valueOf(18), result.getTotalTokens());
    }

    @Test
    void ernieKeepsTheUserTurnOfAWholeHistoryTurn() {
        PromptBuildParam param = new PromptBuildParam();
        param.setSystemPromptTemplate("");
        param.setUserInput("and now?");
        List<UserHistoryMessage> history = new ArrayList<>();
        history.add(new UserHistoryMessage("first question", "first answer", null));
        param.setHistory(history);
        // With an empty system template and one history turn, the roles come out as user,
        // assistant, user: the history pair followed by the new input.
        BaiduLlmParam prompt = (BaiduLlmParam) new BaiduErnieService(7000, LLM.BAIDU_ERNIE_TURBO).buildPrompt(param);
        assertEquals(List.of("user", "assistant", "user"),
                prompt.getMessages().stream().map(m -> m.getRole().name()).collect(Collectors.toList()));
    }
}
