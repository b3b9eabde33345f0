/*
 * Plain bean for one user chat turn.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Message;

/**
 * One user turn in a chat, handled by ChatHandler. skillId 0 means the user picked no skill and
 * the assistant routes the input itself. inParaMap carries the front end's extra parameters
 * (for example asTool, needReply, enableReportEdit, or values answering an ask-user node).
 */
public class ChatMessage extends Message {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset skill reads as 0, which is the no-skill case.
     */
    private long skillId;
    /**
     * The kind of the chosen skill, as an enum constant; null when never set.
     */
    private Skill.Type skillType;
    private String userInput;
    /**
     * A free-form string map: this class neither fixes nor checks its keys.
     */
    private Map<String, String> inParaMap;

    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }

    public Skill.Type getSkillType() {
        return skillType;
    }

    public void setSkillType(Skill.Type skillType) {
        this.skillType = skillType;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Map<String, String> getInParaMap() {
        return inParaMap;
    }

    public void setInParaMap(Map<String, String> inParaMap) {
        this.inParaMap = inParaMap;
    }
}
