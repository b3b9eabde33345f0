/*
 * Holds an agent's full configuration as a mutable, serializable bean: identity and display
 * fields, model settings, and lists of questions, repos, tools, prompts, processes and open APIs.
 * Every accessor reads or writes one field with no validation. List setters store the caller's
 * list itself, so edits made through a getter's result show up in this object. Two boxed fields,
 * assistantId and rememberCount, are read back through primitive getters, so those getters unbox
 * on every read.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

public class Agent implements Serializable
{
	private Long assistantId;
	
	private Long agentId;
	
	private String number;
	
	private String name;
	
	private String description;

	private String picture;

	private String bgColor;
	
	private String agentName;
	
	private String version;
	
	private String prologue;
	
	private String llm;
	
	private String llmNumber;
	
	private String llmStyle;
	
	private String roleMode;
	
	private String type;
	
	/**
	 * Starts at 0 so getRememberCount can unbox it even when no setter has run; storing null
	 * through the Integer setter takes that guarantee away.
	 */
	private Integer rememberCount = 0;
	
	private String roleDescTag;
	
	private String enable;
	
	private List<Question> questionList;
	
	private List<Repo> repoList;
	
	private List<Tool> toolList;
	
	private List<Prompt> promptList;
	
	private List<Process> processList;
	
	private List<OpenApi> openApiList;
	
	private String modifierName;
	
	private String modifyTime;
	
	private int repoAutoCall;
	
	/**
	 * Tri-state: getSupport returns null until setSupport is called, unlike the primitive int
	 * fields nearby, which default to 0.
	 */
	private Boolean isSupport;

	private int maxNumber;

	private String resources;

	/**
	 * Primitive longs, so both report-generation ids read as 0 rather than null when never set.
	 */
	private long reportGenAgentId;
	private long reportGenProcessId;

    public Boolean getSupport() {
        return isSupport;
    }

    public void setSupport(Boolean support) {
        isSupport = support;
    }


	public int getMaxNumber() {
		return maxNumber;
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    /**
     * One of two setAssistantId overloads: an argument of static type Long picks this one and can
     * store null, while a primitive long picks the overload below.
     */
    public void setAssistantId(Long assistantId)
	{
		this.assistantId = assistantId;
	}

	/**
	 * Picked over the int overload when the argument is an Integer; null is accepted here but
	 * makes getRememberCount throw on unboxing.
	 */
	public void setRememberCount(Integer rememberCount)
	{
		this.rememberCount = rememberCount;
	}

	public void setAssistantId(long assistantId)
	{
		this.assistantId = assistantId;
	}

	/**
	 * Unboxes the Long field, so this throws NullPointerException if assistantId was never set or
	 * was set to null through the Long overload.
	 */
	public long getAssistantId()
	{
		return assistantId;
	}
	
	public void setNumber(String number)
	{
		this.number = number;
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription() 
	{
		return description;
	}
	
	public void setDescription(String description) 
	{
		this.description = description;
	}
	
	public String getPicture() 
	{
		return picture;
	}
	
	public void setPicture(String picture) 
	{
		this.picture = picture;
	}
	
	public void setAgentName(String agentName)
	{
		this.agentName = agentName;
	}
	
	public String getAgentName()
	{
		return agentName;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public void setPrologue(String prologue)
	{
		this.prologue = prologue;
	}
	
	public String getPrologue()
	{
		return prologue;
	}
	
	public void setLlm(String llm)
	{
		this.llm = llm;
	}
	
	public String getLlm()
	{
		return llm;
	}

	public void setLlmStyle(String llmStyle)
	{
		this.llmStyle = llmStyle;
	}
	
	public String getLlmStyle()
	{
		return llmStyle;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return type;
	}

	public void setRememberCount(int rememberCount)
	{
		this.rememberCount = rememberCount;
	}
	
	/**
	 * Unboxes rememberCount; a fresh object returns 0 because of the field's initial value.
	 */
	public int getRememberCount()
	{
		return rememberCount;
	}
	
	public void setRoleDescTag(String roleDescTag)
	{
		this.roleDescTag = roleDescTag;
	}
	
	public String getRoleDescTag()
	{
		return roleDescTag;
	}
	
	public void setEnable(String enable)
	{
		this.enable = enable;
	}
	
	public String getEnable()
	{
		return enable;
	}
	
	/**
	 * Stores the given list itself, not a copy; later edits to that list, by the caller or through
	 * getQuestionList, change this agent's questions, and the other list setters behave the same
	 * way.
	 */
	public void setQuestionList(List<Question> questionList)
	{
		this.questionList = questionList;
	}
	
	public List<Question> getQuestionList()
	{
		return questionList;
	}
	
	public void setRepoList(List<Repo> repoList)
	{
		this.repoList = repoList;
	}
	
	public List<Repo> getRepoList()
	{
		return repoList;
	}
	
	public void setToolList(List<Tool> toolList)
	{
		this.toolList = toolList;
	}
	
	public List<Tool> getToolList()
	{
		return toolList;
	}

	public void setPromptList(List<Prompt> promptList)
	{
		this.promptList = promptList;
	}
	
	public List<Prompt> getPromptList()
	{
		return promptList;
	}
	
	public void setProcessList(List<Process> processList)
	{
		this.processList = processList;
	}
	
	public List<Process> getProcessList()
	{
		return processList;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getModifierName() {
		return modifierName;
	}

	public void setModifierName(String modifierName) {
		this.modifierName = modifierName;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

	public String getRoleMode() {
		return roleMode;
	}

	public void setRoleMode(String roleMode) {
		this.roleMode = roleMode;
	}

	public String getLlmNumber() {
		return llmNumber;
	}

	public void setLlmNumber(String llmNumber) {
		this.llmNumber = llmNumber;
	}

	/**
	 * Any int is accepted without a range check; reads 0 unless set.
	 */
	public int getRepoAutoCall() {
		return repoAutoCall;
	}

	public void setRepoAutoCall(int repoAutoCall) {
		this.repoAutoCall = repoAutoCall;
	}

    public List<OpenApi> getOpenApiList() {
        return openApiList;
    }

    public void setOpenApiList(List openApiList) {
        this.openApiList = openApiList;
    }

	public long getReportGenProcessId() {
		return reportGenProcessId;
	}

	public void setReportGenProcessId(long reportGenProcessId) {
		this.reportGenProcessId = reportGenProcessId;
	}

	public long getReportGenAgentId() {
		return reportGenAgentId;
	}

	public void setReportGenAgentId(long reportGenAgentId) {
		this.reportGenAgentId = reportGenAgentId;
	}
}
