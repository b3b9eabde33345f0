/*
 * Serializable description of a skill shown to users: ids, display texts, picture, colour, source,
 * its kind (PROCESS or AGENT), and attached settings such as resource limits, suggested asks and
 * an input config. The two argument constructors both set the kind to PROCESS, while the no-arg
 * constructor leaves it null. Equality and hashing use only the id, so hash-based sets and maps
 * keep one skill per id. getTypeByName maps text to a Type without regard to case.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.SkillSrcEnum;

public class Skill implements Serializable {
    private int order;
    private String id;
    private String name;

    private String prologue;

    private String inputTips;

    private String number;

    private String serviceDes;

    private String picture;

    /**
     * Null after the no-arg constructor until setType is called; both argument constructors set
     * PROCESS.
     */
    private Type type;

    private String bgColor;

    private SkillSrcEnum skillSrc;

    private boolean supportDs;

    /**
     * The accessors isInputGuide and setInputGuide give the bean property name inputGuide.
     */
    private boolean isInputGuide;

    public boolean isInputGuide() {
        return isInputGuide;
    }

    public void setInputGuide(boolean inputGuide) {
        isInputGuide = inputGuide;
    }

    public enum Type {
        PROCESS,
        AGENT
    }
    private List<SuggestedAskData> suggestedAsks;

    private ResourceVO resourceVO;
    /**
     * Service descriptions keyed by language; the second constructor reads the "GLang" entry into
     * serviceDes.
     */
    private Map<String, String> serviceDescML;
    private String assistantJumpUrl;
    private String defaultLang;

    private String agentType;

    private AicreatorConfig aicreatorConfig;


    public String getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(String defaultLang) {
        this.defaultLang = defaultLang;
    }

    public Skill() {
    }

    /**
     * serviceDes is stored as given, and serviceDescML stays null.
     */
    public Skill(String id, String number, String name, String prologue, String serviceDes, String picture) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.prologue = prologue;
        this.serviceDes = serviceDes;
        this.type = Type.PROCESS;
        this.picture = picture;
    }

    /**
     * The map must not be null, since getOrDefault is called on it; for example, {"GLang": "Sales
     * help"} sets serviceDes to "Sales help", and a map without "GLang" sets it to "".
     */
    public Skill(String id, String number, String name, String prologue, Map<String, String> serviceDescML, String picture) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.prologue = prologue;
        this.serviceDes = serviceDescML.getOrDefault("GLang", "");
        this.serviceDescML = serviceDescML;
        this.type = Type.PROCESS;
        this.picture = picture;
    }

    public ResourceVO getResourceVO() {
        return resourceVO;
    }

    public void setResourceVO(ResourceVO resourceVO) {
        this.resourceVO = resourceVO;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }

    public List<SuggestedAskData> getSuggestedAsks() {
        return suggestedAsks;
    }

    public void setSuggestedAsks(List<SuggestedAskData> suggestedAsks) {
        this.suggestedAsks = suggestedAsks;
    }

    /**
     * Two skills are equal when their ids match, whatever their other fields hold; this matches
     * hashCode, which also uses only the id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        return ((Skill)obj).getId().equals(this.id);
    }


    /**
     * Changing the id of a skill already stored in a hash-based set or map moves it to a different
     * bucket, so later lookups will miss it.
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * Compares constant names without case, so "agent" gives AGENT and "Process" gives PROCESS;
     * null or unknown text returns null.
     */
    public static Type getTypeByName(String name) {
        for (Type e : Type.values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public SkillSrcEnum getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(SkillSrcEnum skillSrc) {
        this.skillSrc = skillSrc;
    }

    public boolean isSupportDs() {
        return supportDs;
    }

    public void setSupportDs(boolean supportDs) {
        this.supportDs = supportDs;
    }

    public String getInputTips() {
        return inputTips;
    }

    public void setInputTips(String inputTips) {
        this.inputTips = inputTips;
    }

    public Map<String, String> getServiceDescML() {
        return serviceDescML;
    }

    public void setServiceDescML(Map<String, String> serviceDescML) {
        this.serviceDescML = serviceDescML;
    }

    public String getAssistantJumpUrl() {
        return assistantJumpUrl;
    }

    public void setAssistantJumpUrl(String assistantJumpUrl) {
        this.assistantJumpUrl = assistantJumpUrl;
    }

    public AicreatorConfig getAicreatorConfig() {
        return aicreatorConfig;
    }

    public void setAicreatorConfig(AicreatorConfig aicreatorConfig) {
        this.aicreatorConfig = aicreatorConfig;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }
}
