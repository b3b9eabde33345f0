/*
 * Keeps chat history as JSON lists of Record in the session's app cache. save stamps every item
 * with non-empty content with one shared time and appends it to both lists under a distributed
 * lock named after the session, trimming each list to the newest MAX_RECORDS. The readers parse a
 * list back, take either whole recent rounds or the last few records, and map each record to a
 * UserHistoryMessage, putting every role except assistant on the user side.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.EngineCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

/**
 * 对话历史（大模型的上下文记忆），存放在会话的应用缓存中：每个提示词一份，另有整个会话一份。
 * 每条记录一个角色：0 用户、1 助手（可带思考内容）、2 函数调用输入（按用户消息回放）。
 * 读出时按时间从早到晚排列，每条 UserHistoryMessage 只填一个角色（用户填 user，助手填 assistant），
 * 大模型适配器据此交替组装消息。
 */
public final class ChatHistoryService {

    private static final Log log = LogFactory.getLog(ChatHistoryService.class);

    /**
     * At most this many records are kept per prompt and per session; older ones are dropped.
     */
    public static final int MAX_RECORDS = 200;

    private static final String PROMPT_KEY_PREFIX = "chatHistory_prompt_";
    private static final String SESSION_KEY = "chatHistory_session";

    public static final int ROLE_USER = 0;
    public static final int ROLE_ASSISTANT = 1;
    public static final int ROLE_FUNCTION = 2;

    private ChatHistoryService() {
    }

    /**
     * Appends the items to the history of the prompt (promptId 0 for text outside a prompt) and
     * to the history of the whole session. Items with empty content are skipped.
     */
    public static void save(String chatSessionId, long promptId, List<ChatItem> chatItems) {
        if (StringUtils.isEmpty(chatSessionId) || chatItems == null || chatItems.isEmpty()) {
            return;
        }
        // The time is taken once before the loop, so every item of one call gets the same
        // timestamp.
        String time = KDDateFormatUtils.getDateTimeFormat().format(KDDateUtils.now());
        List<Record> records = new ArrayList<>(chatItems.size());
        for (ChatItem item : chatItems) {
            if (item == null || StringUtils.isEmpty(item.getContent())) {
                continue;
            }
            records.add(new Record(item.getRole(), item.getContent(), item.getThink(), time));
        }
        if (records.isEmpty()) {
            return;
        }
        // Both keys are read, extended and written back inside one lock. This stops two saves in
        // the same session from reading the same old list and overwriting each other's records.
        IAppCache cache = EngineCache.getAppCache(chatSessionId);
        DLock lock = lockOf(chatSessionId);
        lock.lock();
        try {
            append(cache, PROMPT_KEY_PREFIX + promptId, records);
            append(cache, SESSION_KEY, records);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * The last rememberCount rounds of the prompt's history in this session, oldest first; a count
     * of 0 or less gives no history.
     */
    public static List<UserHistoryMessage> getPromptHistory(String chatSessionId, int rememberCount, long promptId) {
        if (StringUtils.isEmpty(chatSessionId) || rememberCount <= 0) {
            return new ArrayList<>(0);
        }
        List<Record> records = read(EngineCache.getAppCache(chatSessionId), PROMPT_KEY_PREFIX + promptId);
        List<Record> kept = lastRounds(records, rememberCount);
        List<UserHistoryMessage> result = new ArrayList<>(kept.size());
        for (Record record : kept) {
            result.add(toMessage(record));
        }
        return result;
    }

    /**
     * The last count records of the whole session, oldest first.
     */
    public static UserHistoryMessage[] getByChatSessionId(int count, String chatSessionId) {
        if (StringUtils.isEmpty(chatSessionId) || count <= 0) {
            return new UserHistoryMessage[0];
        }
        List<Record> records = read(EngineCache.getAppCache(chatSessionId), SESSION_KEY);
        // Example: with 5 records and count 3, from is 2 and records 2 to 4 are returned; with
        // count 10, from is 0 and all 5 are returned.
        int from = Math.max(0, records.size() - count);
        List<Record> kept = records.subList(from, records.size());
        UserHistoryMessage[] result = new UserHistoryMessage[kept.size()];
        for (int i = 0; i < kept.size(); i++) {
            result[i] = toMessage(kept.get(i));
        }
        return result;
    }

    /**
     * Roles other than ROLE_ASSISTANT, including ROLE_FUNCTION, land in the user slot. The
     * record's time is passed along in both cases.
     */
    private static UserHistoryMessage toMessage(Record record) {
        if (record.getRole() == ROLE_ASSISTANT) {
            return new UserHistoryMessage(null, record.getContent(), record.getTime());
        }
        return new UserHistoryMessage(record.getContent(), null, record.getTime());
    }

    /**
     * Walks back from the newest record and keeps whole rounds: a round is a user record and the
     * records after it up to the next user record (an answer, or the assistant's function calls and
     * the functions' results, the last round still open while its functions run). Only a round that
     * ends with an assistant record is kept, so that the roles alternate up to the current input; a
     * question left without an answer is passed over.
     */
    private static List<Record> lastRounds(List<Record> records, int rounds) {
        List<Record> kept = new ArrayList<>();
        int end = records.size();
        int taken = 0;
        // Example with roles U A U U A at indexes 0 to 4 and rounds 2. At i=3 the slice 3..4 ends
        // with A, so it is kept and end becomes 3. At i=2 the slice is just U, so it is passed
        // over and end becomes 2. At i=0 the slice 0..1 ends with A, giving U A U A. Records
        // before the first user record are never kept.
        for (int i = records.size() - 1; i >= 0 && taken < rounds; i--) {
            if (records.get(i).getRole() != ROLE_USER) {
                continue;
            }
            // end - 1 is the last record of the current round, so a round ending in a function
            // record is skipped as well.
            if (records.get(end - 1).getRole() == ROLE_ASSISTANT) {
                kept.addAll(0, records.subList(i, end));
                taken++;
            }
            end = i;
        }
        return kept;
    }

    private static void append(IAppCache cache, String key, List<Record> records) {
        List<Record> list = read(cache, key);
        list.addAll(records);
        // Trimming drops the oldest records. For example, with 195 stored and 10 appended, records
        // 0 to 4 of the 205 are dropped. The copy detaches the kept part from the longer list
        // before it is serialised.
        if (list.size() > MAX_RECORDS) {
            list = new ArrayList<>(list.subList(list.size() - MAX_RECORDS, list.size()));
        }
        cache.put(key, JSON.toJSONString(list));
    }

    private static List<Record> read(IAppCache cache, String key) {
        // A missing or empty entry yields a new empty list. Unreadable JSON is logged and treated
        // as empty, so the next append replaces it.
        String json = cache.get(key, String.class);
        if (StringUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            List<Record> list = JSON.parseArray(json, Record.class);
            // Wrapped in a new ArrayList so callers can always add to the result or take sublists
            // of it.
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        } catch (RuntimeException e) {
            log.error("chat history unreadable, key " + key, e);
            return new ArrayList<>();
        }
    }

    private static DLock lockOf(String chatSessionId) {
        return DLock.create("gai-chat-history-" + chatSessionId);
    }

    /**
     * One stored history record.
     */
    public static class Record {
        /**
         * Holds the ChatItem role as given; the readers compare it only with ROLE_USER and
         * ROLE_ASSISTANT. The no-argument constructor and the setters are what JSON.parseArray
         * uses to rebuild records from the stored JSON.
         */
        private int role;
        private String content;
        private String think;
        /**
         * A string formatted with KDDateFormatUtils, not a date object, so it is stored and
         * returned as text.
         */
        private String time;

        public Record() {
        }

        public Record(int role, String content, String think, String time) {
            this.role = role;
            this.content = content;
            this.think = think;
            this.time = time;
        }

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getThink() {
            return think;
        }

        public void setThink(String think) {
            this.think = think;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }
}
