/*
 * Carries a lighter, display-oriented view of an agent in which every id is a String, plus
 * resource and creator config objects. Accessors are plain field reads and writes except
 * getModifyTimeV, which derives a display time from modifyTime whenever that is present.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.vo.AicreatorConfig;
import kd.ai.gai.core.domain.vo.ResourceVO;
import kd.ai.gai.core.util.DateUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;

public class AgentSample implements Serializable
{
    /**
     * Held as a String here, while Agent holds its ids as Long.
     */
    private String agentId;
	
	private String assistantId;
	
	private String number;
	
	private String name;
	
	private String description;
	
	private String picture;
	
	private String bgColor;

	private String prologue;

	private String inputTips;

	/**
	 * Exposed as the bean property inputGuide through isInputGuide and setInputGuide; defaults to
	 * false.
	 */
	private boolean isInputGuide;
	
	private String type;

	private String modifyTime;

	/**
	 * Fallback display time, returned only when modifyTime is empty.
	 */
	private String modifyTimeV;
	
	private List<Question> questionList;

	private ResourceVO resourceVO;

	private AicreatorConfig aicreatorConfig;

	public ResourceVO getResourceVO() {
		return resourceVO;
	}

	public void setResourceVO(ResourceVO resourceVO) {
		this.resourceVO = resourceVO;
	}

	public void setAssistantId(String assistantId)
	{
		this.assistantId = assistantId;
	}
	
	public String getAssistantId() 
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
	
	public String getPrologue()
	{
		return prologue;
	}
	
	public void setPrologue(String prologue)
	{
		this.prologue = prologue;
	}
	
	public String getType() 
	{
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
	}
	
	public List<Question> getQuestionList() 
	{
		return questionList;
	}

	public void setQuestionList(List<Question> questionList) 
	{
		this.questionList = questionList;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	/**
	 * Recomputed on every call: a non-empty modifyTime is parsed with KDDateUtils.parseDateTime
	 * and formatted with DateUtils.formatShow, and the stored modifyTimeV is ignored. Only when
	 * modifyTime is empty does the value from setModifyTimeV come back, so if both are set the
	 * setter's value is never seen.
	 */
	public String getModifyTimeV() {
	    if(StringUtils.isNotEmpty(getModifyTime())){
	       return DateUtils.formatShow(KDDateUtils.parseDateTime(getModifyTime()));
        }
		return modifyTimeV;
	}

	/**
	 * Has a visible effect only while modifyTime is empty; see getModifyTimeV.
	 */
	public void setModifyTimeV(String modifyTimeV) {
		this.modifyTimeV = modifyTimeV;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getInputTips() {
		return inputTips;
	}

	public void setInputTips(String inputTips) {
		this.inputTips = inputTips;
	}

	public boolean isInputGuide() {
		return isInputGuide;
	}

	public void setInputGuide(boolean inputGuide) {
		isInputGuide = inputGuide;
	}

	public AicreatorConfig getAicreatorConfig() {
		return aicreatorConfig;
	}

	public void setAicreatorConfig(AicreatorConfig aicreatorConfig) {
		this.aicreatorConfig = aicreatorConfig;
	}
}
