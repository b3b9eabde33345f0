/*
 * Serializable entity holding a prompt definition: its id, name, number, using organisation and
 * description, scene and style flags, the model and style to call, knowledge-base and chunk ids,
 * the prompt text, encryption data and the input and output variable lists. It is a plain holder
 * with accessors only. Nothing validates values, and setters keep the caller's list and Date
 * references as given. promptType starts at -1, while every other field starts at the Java
 * default.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * 提示词实体对象
 */
public class Prompt implements Serializable {

    /**
     * Fixed so Java serialisation keeps accepting instances serialised earlier; changing it makes
     * those fail to deserialise.
     */
    private static final long serialVersionUID = -2474331610527736961L;

    private long id; // 对应得到提示词实体id
    private String name; // 提示词名称
    private String number; // 提示词编码
    private String useorg; //使用组织
    private String desc; //简介
    //场景设定
    private int remembercount; //提示词的记忆次
    private boolean currency; //日常通用
    private boolean dev_assistant; //开发助手
    private boolean business_assistant; //业务助手
    private boolean creativity; //创造性
    private boolean balance; //平衡性
    private boolean precision; //精确性
    private String serviceNumber; // 服务编码
    private LLM llm; //调用模型
    private LlmStyle llmStyle; //风格
    private String customStyle; //自定义风格值
    private List<Long> repoIds;  // 知识库
    /**
     * Stored and returned as the same mutable Date reference.
     */
    private Date createTime;
    private boolean isEncrypt; // 是否加密
    /**
     * Plain prompt text; the encrypted form sits in the separate encrypt field.
     */
    private String prompt;
    /**
     * Boxed, so null means never set, which differs from false.
     */
    private Boolean reference; // 是否引用来源
    private String encrypt; // 加密内容

    /**
     * Sets only the id; every other field keeps its default, including promptType at -1.
     */
    public Prompt(long id) {
        this.id = id;
    }

    /**
     * Leaves id at 0 until setId is called.
     */
    public Prompt() {
    }

    /**
     * Stays -1 until set, so an untyped prompt can be told apart from type 0.
     */
    private int promptType = -1; // 提示词类型
    /**
     * These lists are null until set; nothing here creates empty ones.
     */
    private List<PromptInVar> promptInVarList;
    private List<PromptOutVar> promptOutVarList;
    private List<Long> chunkIdList;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }


    public void setPromptInVarList(List<PromptInVar> promptInVarList) {
        this.promptInVarList = promptInVarList;
    }

    public List<PromptInVar> getPromptInVarList() {
        return promptInVarList;
    }

    public List<PromptOutVar> getPromptOutVarList() {
        return promptOutVarList;
    }

    public void setPromptOutVarList(List<PromptOutVar> promptOutVarList) {
        this.promptOutVarList = promptOutVarList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUseorg() {
        return useorg;
    }

    public void setUseorg(String useorg) {
        this.useorg = useorg;
    }

    public LlmStyle getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isCurrency() {
        return currency;
    }

    public void setCurrency(boolean currency) {
        this.currency = currency;
    }

    public boolean isDev_assistant() {
        return dev_assistant;
    }

    public void setDev_assistant(boolean dev_assistant) {
        this.dev_assistant = dev_assistant;
    }

    public boolean isBusiness_assistant() {
        return business_assistant;
    }

    public void setBusiness_assistant(boolean business_assistant) {
        this.business_assistant = business_assistant;
    }

    public boolean isCreativity() {
        return creativity;
    }

    public void setCreativity(boolean creativity) {
        this.creativity = creativity;
    }

    public boolean isBalance() {
        return balance;
    }

    public void setBalance(boolean balance) {
        this.balance = balance;
    }

    public boolean isPrecision() {
        return precision;
    }

    public void setPrecision(boolean precision) {
        this.precision = precision;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public int getRemembercount() {
        return remembercount;
    }

    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }

    public List<Long> getChunkIdList() {
        return chunkIdList;
    }

    public void setChunkIdList(List<Long> chunkIdList) {
        this.chunkIdList = chunkIdList;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Reads the boolean isEncrypt field. The encrypted text has its own accessors,
     * getEncryptContent and setEncryptContent, so the two never meet under one property name.
     */
    public boolean isEncrypt() {
        return isEncrypt;
    }

    /**
     * Changes only the flag and leaves the encrypted text alone.
     */
    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public Boolean getReference() {
        return reference;
    }

    public void setReference(Boolean reference) {
        this.reference = reference;
    }

    public int getPromptType() {
        return promptType;
    }

    public void setPromptType(int promptType) {
        this.promptType = promptType;
    }


    public String getCustomStyle() {
        return customStyle;
    }

    public void setCustomStyle(String customStyle) {
        this.customStyle = customStyle;
    }

    /**
     * Returns the encrypt string field, not the boolean flag reported by isEncrypt.
     */
    public String getEncryptContent() {
        return encrypt;
    }

    public void setEncryptContent(String encrypt) {
        this.encrypt = encrypt;
    }
}
