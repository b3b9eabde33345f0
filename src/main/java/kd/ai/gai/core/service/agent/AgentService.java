/*
 * Reads agent records of the gai_agent form through the platform's business data helpers and turns
 * them into Agent and AgentSample transfer objects, for single lookups, id lists and keyset-paged
 * listings. getAgent and getAgentPage load full records and hand them to trans2Agent. When asked
 * for detail, trans2Agent batch-loads referenced tools and prompts and copies repo and process
 * references. The list and page methods build QFilter conditions from the enable flag, an id set,
 * an app binding, a name search and a paging cursor, load a lighter field set and map each row
 * through trans2AgentSample. Both mapping paths pass stored picture paths through
 * assemblyPictureWebUrl, which appends the current account id; getAgentSamplePage also uploads
 * preset pictures and saves them back before mapping.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.domain.dto.agent.OpenApi;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.domain.dto.agent.VarParam;
import kd.ai.gai.core.domain.vo.AicreatorConfig;
import kd.ai.gai.core.domain.vo.InputTemplateVar;
import kd.ai.gai.core.domain.vo.ResourceVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.GaiAssPictureHelper;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only static methods and a logger, so calls share no state beyond what the platform loaders
 * and cache hold.
 */
public class AgentService {
	private static final Log log = LogFactory.getLog(AgentService.class);

	/**
	 * 获取助手信息
	 * 
	 * @param id
	 * @param needDetail 是否需要详细信息
	 * @return
	 */
	public static Agent getAgent(long id, boolean needDetail) {

		// Any load failure is logged and turned into null, so callers get the same result for a
		// failed load as for an unknown id.
		DynamicObject agentDo = null;
		try {
			agentDo = BusinessDataServiceHelper.loadSingle(id, GaiFormIdEnum.GAI_AGENT.getId());
		} catch (Exception e) {
			log.error("getAgent error.", e.getMessage());
			return null;
		}

		if (agentDo == null) {
			return null;
		}

		// The default model configuration is fetched here and passed in, so trans2Agent can fill
		// llm and style when the record leaves them empty.
		AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");

		return trans2Agent(agentDo, needDetail, aiccAgentConfig);
	}

	/**
	 * Returns 0 for a blank number or when no row matches, so 0 serves as the not-found id.
	 */
	public static long getAgentIdByNumber(String number) {
		if (StringUtils.isBlank(number)) {
			return 0L;
		}
		// Matches the number exactly; only id, number and name are selected because only the key
		// is used.
		QFilter[] filters = new QFilter[] { new QFilter("number", "=", number) };
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("gai_agent", "id,number,name",
				filters);
		if (objs == null || objs.isEmpty()) {
			return 0L;
		}
		// The keys of the cache map are primary keys, so the first key is taken as the id; if
		// several rows share the number, only one of them is returned.
		return (Long) objs.keySet().iterator().next();
	}

	/**
	 * Returns null for a null record. Fields are copied across with defaults for colour, uploads
	 * and model. Start questions are always mapped, while repos, tools, prompts and processes are
	 * filled only when needDetail is true and stay null otherwise.
	 */
	public static Agent trans2Agent(DynamicObject agentDo, boolean needDetail, AiccAgentConfig aiccAgentConfig) {
		Agent agent = null;

		if (agentDo != null) {
			agent = new Agent();

			// The same primary key is set as both the agent id and the assistant id.
			agent.setAgentId((Long) agentDo.getPkValue());
			agent.setAssistantId((Long) agentDo.getPkValue());
			String picture = agentDo.getString("picture");
			picture = assemblyPictureWebUrl(picture);
			agent.setPicture(picture);
			String bgColor = agentDo.getString("bgcolor");
			// An empty bgcolor falls back to a fixed colour value.
			agent.setBgColor(org.apache.commons.lang3.StringUtils.isNotEmpty(bgColor) ? bgColor : "#EAF6FF");
			agent.setNumber(agentDo.getString("number"));
			agent.setName(agentDo.getString("name"));
			agent.setDescription(agentDo.getString("description"));
			agent.setAgentName(agentDo.getString("agentname"));

			agent.setVersion(agentDo.getString("version"));
			agent.setPrologue(agentDo.getString("prologue"));
			agent.setLlm(agentDo.getString("llm"));
			agent.setLlmStyle(agentDo.getString("llmstyle"));
			agent.setRepoAutoCall(agentDo.getInt("repoautocall"));
			String resourceType = agentDo.getString("filetypes");
			// maxuploadnums defaults to 10 when the stored value reads as null; the null test is
			// done on the string form before the number is read.
			int maxuploadnums = agentDo.getString("maxuploadnums") == null ? 10
					: agentDo.getInt("maxuploadnums");
			Boolean isupload = agentDo.getBoolean("isupload");
			Boolean isnew = agentDo.getBoolean("isnew");
			// Records not flagged isnew ignore their stored upload settings: they always allow
			// uploads, with up to 10 files and a fixed JSON array of fifteen document and image
			// extensions.
			if (!isnew) {
				maxuploadnums = 10;
				isupload = true;
				resourceType = "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";
			}

			String type = agentDo.getString("type");
			// Only report-generation agents get the linked report agent id and its process id; for
			// other types these stay unset, and each link is checked for null before its key is
			// read.
			if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(type, AgentTypeEnum.REPORT_GEN.getId())) {
				DynamicObject reportGenAgentDo = agentDo.getDynamicObject("reportgenagent");
				if (reportGenAgentDo != null) {

					agent.setReportGenAgentId((Long) reportGenAgentDo.getPkValue());

					DynamicObject reportGenProcessDo = reportGenAgentDo.getDynamicObject("reportgenprocess");

					if (reportGenProcessDo != null) {
						agent.setReportGenProcessId((Long) reportGenProcessDo.getPkValue());
					}
				}
			}

			ResourceVO resourceVO = new ResourceVO();
			resourceVO.setMaxNumber(maxuploadnums);
			resourceVO.setOtherMaxSzie(150);
			resourceVO.setPicMaxSize(10);
			resourceVO.setSupport(isupload);
			// The agent receives the raw JSON array text of file types, unlike trans2AgentSample,
			// which joins them with commas.
			agent.setResources(resourceType);
			agent.setMaxNumber(maxuploadnums);
			agent.setSupport(isupload);
			// With no model on the record, the default config supplies llm, style and llm number;
			// otherwise the llm number is the llm entry of the service map that AiccService
			// returns for the stored model key.
			if (org.apache.commons.lang3.StringUtils.isEmpty(agent.getLlm())) {
				agent.setLlm(aiccAgentConfig.getLlm());
				agent.setLlmStyle(aiccAgentConfig.getLlmStyle());
				agent.setLlmNumber(aiccAgentConfig.getLlm());
			} else {
				Map<String, Object> service = AiccService.queryLlmAiccService(agentDo.getString("llm"));

				String llm = (String) service.get("llm");
				agent.setLlmNumber(llm);

			}

			agent.setRoleMode(agentDo.getString("rolemode"));
			agent.setType(agentDo.getString("type"));
			agent.setRememberCount(agentDo.getInt("remembercount"));
			String roledesc = agentDo.getString("roledesc_tag");
			// 处理特殊标记
			roledesc = roledesc.replaceAll("#####[\\s\\S]*?#####", "");
			agent.setRoleDescTag(roledesc);
			// enable is a boolean on the record but is exposed as the key strings of EnableEnum.
			agent.setEnable(agentDo.getBoolean("enable") ? EnableEnum.YES.getKeyStr() : EnableEnum.NO.getKeyStr());

			DynamicObject modifierDo = agentDo.getDynamicObject("modifier");
			// A missing modifier gives an empty name instead of null.
			agent.setModifierName(modifierDo == null ? "" : modifierDo.getString("name"));

			// modifytime is formatted with the platform date-time format and left unset when
			// absent.
			if (agentDo.getDate("modifytime") != null) {
				agent.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(agentDo.getDate("modifytime")));
			}

			// All entry collections are read up front, but only the start questions are mapped
			// when needDetail is false.
			DynamicObjectCollection questionDoc = agentDo.getDynamicObjectCollection("gai_agent_start");
			DynamicObjectCollection repoDoc = agentDo.getDynamicObjectCollection("gai_agent_repo");
			DynamicObjectCollection toolDoc = agentDo.getDynamicObjectCollection("gai_agent_tool");
			DynamicObjectCollection promptDoc = agentDo.getDynamicObjectCollection("gai_agent_prompt");
			DynamicObjectCollection processDoc = agentDo.getDynamicObjectCollection("gai_agent_process");

			List<Question> questionList = null;
			List<Repo> repoList = null;
			List<Tool> toolList = null;
			List<Tool> toolLists = null;
			List<Prompt> promptList = null;
			List<kd.ai.gai.core.domain.dto.agent.Process> processList = null;
			List<OpenApi> openApiList = null;

			// Rows with no question, or whose locale value is null, are skipped; the row keys are
			// turned into strings through StrUtils.
			if (questionDoc != null && !questionDoc.isEmpty()) {
				questionList = new ArrayList<Question>(questionDoc.size());

				for (DynamicObject questionDo : questionDoc) {
					if (questionDo.get("question") == null) {
						continue;
					}
					ILocaleString questionLocaleString = questionDo.getLocaleString("question");

					Question question = new Question();
					question.setId(StrUtils.longAsString((Long) questionDo.getPkValue()));
					question.setValue(questionLocaleString.getLocaleValue());

					if (question.getValue() != null) {
						questionList.add(question);
					}
				}
			}

			if (needDetail) {
				if (repoDoc != null && !repoDoc.isEmpty()) {
					repoList = new ArrayList<Repo>(repoDoc.size());

					for (DynamicObject repoDo : repoDoc) {
						// Repo entries with an empty repo reference are dropped; the rest are
						// copied from the referenced record, with its desc field used as the
						// description.
						DynamicObject referRepoDo = repoDo.getDynamicObject("repo");

						if (referRepoDo == null) {
							continue;
						}

						Repo repo = new Repo();
						repo.setId((Long) referRepoDo.getPkValue());
						repo.setNumber(referRepoDo.getString("number"));
						repo.setName(referRepoDo.getString("name"));
						repo.setDescription(referRepoDo.getString("desc"));

						repoList.add(repo);
					}
				}

				if (toolDoc != null && !toolDoc.isEmpty()) {
					toolList = new ArrayList<Tool>(toolDoc.size());
					toolLists = new ArrayList<Tool>(toolDoc.size());
					List<Long> toolIdList = new ArrayList<Long>(toolDoc.size());

					// Entries are sorted in place by seq ascending, and the nested loop below
					// walks the entries in this order, so the tool list follows seq whatever order
					// the batch load returns.
					toolDoc.sort(new Comparator<DynamicObject>() {

						@Override
						public int compare(DynamicObject o1, DynamicObject o2) {
							return o1.getInt("seq") - o2.getInt("seq");
						}

					});

					// Ids of all referenced tools are collected so their full records can be
					// fetched in one load rather than one load per entry.
					for (DynamicObject toolDo : toolDoc) {
						DynamicObject referToolDo = toolDo.getDynamicObject("tool");

						if (referToolDo == null) {
							continue;
						}
						toolIdList.add((Long) referToolDo.getPkValue());
					}

					Long[] toolIdArr = toolIdList.stream().toArray(Long[]::new);
					// The full gai_tool type is used so that tool_type and config_tag are present
					// on each loaded record.
					DynamicObject[] toolDoArr = BusinessDataServiceHelper.load(toolIdArr,
							BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_TOOL.getId())
									.getDynamicObjectType());

					if (toolDoArr != null && toolDoArr.length > 0) {

						// Each sorted entry is matched against every loaded tool by primary key;
						// an entry whose tool is missing from the load yields nothing, and a tool
						// referenced by two entries appears twice.
						for (DynamicObject toolDs : toolDoc) {
							for (DynamicObject toolDo : toolDoArr) {
								if (toolDs.getDynamicObject("tool") != null
										&& toolDs.getDynamicObject("tool").getPkValue().equals(toolDo.getPkValue())) {

									Tool tool = new Tool();
									tool.setId((Long) toolDo.getPkValue());
									tool.setName(toolDo.getString("name"));
									tool.setDescription(toolDo.getString("description"));
									tool.setNumber(toolDo.getString("number"));

									String toolType = toolDo.getString("tool_type");
									tool.setType(toolType);
									// selected_tag comes from the agent's entry row, not from the
									// tool record, so the same tool can carry a different
									// selection per agent.
									tool.setSelected(toolDs.getString("selected_tag"));

									String configTag = toolDo.getString("config_tag");
									// config_tag is shaped by tool type, and a tool whose type
									// matches none of the branches gets no config. For third-party
									// OpenAPI tools only llmSchema is kept, parsed and wrapped as
									// swaggerSchema; an empty llmSchema gives an empty object.
									if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
											ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
										if(org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
										    // llmSchema is read as a string and parsed again, so
										    // {"llmSchema":"{\"a\":1}"} becomes the config
										    // {"swaggerSchema":{"a":1}}.
										    JSONObject configTagJo = JSONObject.parseObject(configTag);
										    String swaggerSchema = configTagJo.getString("llmSchema");
	
										    JSONObject swaggerSchemaJo = new JSONObject();
										    if (org.apache.commons.lang3.StringUtils.isNotEmpty(swaggerSchema)) {
										        swaggerSchemaJo = JSONObject.parseObject(swaggerSchema);
										    }
	
										    JSONObject configJo = new JSONObject();
										    configJo.put("swaggerSchema", swaggerSchemaJo);
	
										    tool.setConfigTag(configJo);
										}
									} else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
											ToolConstant.ToolType.RESTFUL_API.getType())) {
										if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
											JSONObject configTagJo = JSONObject.parseObject(configTag);
											tool.setConfigTag(configTagJo);
										}
									} else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
											ToolConstant.ToolType.MCP_TOOL.getType())) {
										if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
											JSONObject configTagJo = JSONObject.parseObject(configTag);
											tool.setConfigTag(configTagJo);
										}
									} else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
											ToolConstant.ToolType.INTERNAL_MCP.getType())) {
										if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
											JSONObject configTagJo = JSONObject.parseObject(configTag);
											tool.setConfigTag(configTagJo);
										}
									} else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
											ToolConstant.ToolType.COSMIC_ACTION.getType())) {
										
										// Action tools keep only inputParams, outputParams,
										// action, appId and serviceName; other keys in config_tag
										// are dropped, and absent keys are stored as null values.
										if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
											
											JSONObject actionConfig = JSONObject.parseObject(configTag);
											
											JSONObject configJo = new JSONObject();
											//input
											JSONArray inputs = actionConfig.getJSONArray("inputParams");
											//output
											JSONArray outputs = actionConfig.getJSONArray("outputParams");
											
											configJo.put("inputParams", inputs);
											configJo.put("outputParams", outputs);
											configJo.put("action", actionConfig.getString("action"));
											configJo.put("appId", actionConfig.getString("appId"));
											configJo.put("serviceName", actionConfig.getString("serviceName"));
											
											tool.setConfigTag(configJo);
										}
									}

									toolList.add(tool);

								}
							}

						}
					}

					for (int i = 0; i < toolIdArr.length; i++) {
						for (int j = 0; j < toolLists.size(); j++) {
							Tool tool = toolLists.get(j);
							if (toolIdArr[i].longValue() == tool.getId()) {
								toolList.add(tool);
							}
						}
					}

				}

				// Prompts follow the same collect-then-batch-load pattern, but are mapped in the
				// order the load returns them rather than the entry order.
				if (promptDoc != null && !promptDoc.isEmpty()) {
					promptList = new ArrayList<Prompt>(promptDoc.size());
					List<Long> promptIdList = new ArrayList<Long>(promptDoc.size());

					for (DynamicObject promptDo : promptDoc) {
						DynamicObject referPromptlDo = promptDo.getDynamicObject("prompt");

						if (referPromptlDo == null) {
							continue;
						}
						promptIdList.add((Long) referPromptlDo.getPkValue());
					}

					Long[] promptIdArr = promptIdList.stream().toArray(Long[]::new);
					DynamicObject[] promptDoArr = BusinessDataServiceHelper.load(promptIdArr,
							BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId())
									.getDynamicObjectType());

					if (promptDoArr != null && promptDoArr.length > 0) {

						for (DynamicObject promptDo : promptDoArr) {
							Prompt prompt = new Prompt();
							prompt.setId((Long) promptDo.getPkValue());
							prompt.setName(promptDo.getString("name"));
							prompt.setDescription(promptDo.getString("desc"));
							prompt.setNumber(promptDo.getString("number"));

							// Each var_configs row becomes a VarParam with key, name and type; a
							// null collection leaves varParams unset, while an empty one gives an
							// empty list.
							DynamicObjectCollection varConfigDoc = promptDo.getDynamicObjectCollection("var_configs");
							if (varConfigDoc != null) {
								List<VarParam> varParams = new ArrayList<VarParam>(varConfigDoc.size());
								for (DynamicObject varParamDo : varConfigDoc) {
									VarParam varParam = new VarParam();
									varParam.setKey(varParamDo.getString("var"));
									varParam.setName(varParamDo.getString("var_name"));
									varParam.setType(varParamDo.getString("var_type"));
									varParams.add(varParam);
								}
								prompt.setVarParams(varParams);
							}
							promptList.add(prompt);
						}
					}
				}

				// processdo
				if (processDoc != null && !processDoc.isEmpty()) {
					// Process references are read straight from the entry's referenced record with
					// no extra load; servicedesc becomes the description and flow the flow text.
					processList = new ArrayList<kd.ai.gai.core.domain.dto.agent.Process>(processDoc.size());

					for (DynamicObject processDo : processDoc) {
						DynamicObject referProcesslDo = processDo.getDynamicObject("process");
						if (referProcesslDo == null) {
							continue;
						}
						kd.ai.gai.core.domain.dto.agent.Process process = new kd.ai.gai.core.domain.dto.agent.Process();
						process.setId((Long) referProcesslDo.getPkValue());
						process.setName(referProcesslDo.getString("name"));
						process.setNumber(referProcesslDo.getString("number"));
						process.setDescription(referProcesslDo.getString("servicedesc"));
						process.setFflow(referProcesslDo.getString("flow"));
						processList.add(process);
					}
				}
			}

			// The question list is set only when non-empty, while the other lists are set even
			// when they are null.
			if (questionList != null && questionList.size() > 0) {
				agent.setQuestionList(questionList);
			}

			agent.setRepoList(repoList);
			agent.setToolList(toolList);
			agent.setPromptList(promptList);
			agent.setProcessList(processList);
			agent.setOpenApiList(openApiList);
		}

		return agent;
	}

	/**
	 * Builds a map from the string assistant id to a light AgentSample. Duplicate ids are removed
	 * before the in-filter is built, and ids with no record are simply absent from the map.
	 */
	public static Map<String, AgentSample> getAgentMap(List<Long> agentIdList) {
		if (CollectionUtils.isNotEmpty(agentIdList)) {
			agentIdList = agentIdList.stream().distinct().collect(Collectors.toList());
		}
		// The map starts empty, so an id list that matches nothing returns an empty map rather
		// than null.
		Map<String, AgentSample> map = new HashMap<String, AgentSample>(10);
		DynamicObject[] doArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(),
				"id,name,number,description,picture,bgcolor,prologue,type,modifytime",
				new QFilter("id", "in", agentIdList).toArray());
		if (doArr != null && doArr.length > 0) {
			List<AgentSample> agentSampleList = new ArrayList<AgentSample>(doArr.length);
			for (DynamicObject agentDo : doArr) {
				AgentSample agentSample = new AgentSample();
				agentSample.setAssistantId(StrUtils.longAsString((Long) agentDo.getPkValue()));
				agentSample.setNumber(agentDo.getString("number"));
				agentSample.setName(agentDo.getString("name"));
				agentSample.setDescription(agentDo.getString("description"));

				agentSample.setPrologue(agentDo.getString("prologue"));
				agentSample.setType(agentDo.getString("type"));
				// modifytime is copied as its raw string form here, unlike trans2AgentSample,
				// which applies the platform date-time format.
				agentSample.setModifyTime(agentDo.getString("modifytime"));
				String picture = agentDo.getString("picture");

				picture = assemblyPictureWebUrl(picture);

				agentSample.setPicture(picture);
				agentSampleList.add(agentSample);
			}
			// toMap needs unique keys; the keys are primary keys of loaded rows, so each one
			// appears once.
			map = agentSampleList.stream().collect(Collectors.toMap(AgentSample::getAssistantId, obj -> obj));
		}
		return map;
	}

	/**
	 * 图片路径拼接
	 * @param picture
	 * @return
	 */
	public static String assemblyPictureWebUrl(String picture) {
		// A path equal, ignoring case, to the built-in common avatar is prefixed with the domain
		// context URL. Other relative paths either get their host placeholder replaced or are
		// turned into full image URLs, and values starting with http are kept as they are.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(picture)) {
			if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(picture,
					"/kingdee/gai/images/pc/agent/avatar/common_agent.png")) {
				picture = PictureAvatarService.getDomainContextUrl()
						+ "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
			} else if (!picture.startsWith("http")) {
				// A ${host} placeholder takes precedence over the image service lookup.
				if(picture.contains("${host}")) {
					picture = GaiAssPictureHelper.replaceHost(picture);
				}else {
					picture = UrlService.getImageFullUrl(picture);
				}
			}
		}

		if(picture != null && !picture.contains("kdcdc")) {
			// 追加当前账套参数
			RequestContext rc = RequestContext.get();
			picture = String.format("%s%s%s",picture, "?kdcdc=",rc.getAccountId());
		}
		
		return picture;
	}

	/**
	 * When checkBlg is set, licence filtering runs before the query and replaces the id list with
	 * the ids the licence helper returns; the query then keeps enabled agents among those ids.
	 */
	public static List<AgentSample> getAgentListByIdList(List<Long> agentIdList, String appNumber,
			boolean forceShowAllAgent, boolean checkBlg) {
		if (checkBlg) {
			// 按许可过滤助手
			Set<Long> hasLicenceAgentIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(),
					new HashSet<>(agentIdList));
			agentIdList = new ArrayList<>(hasLicenceAgentIdList);
		}
		// The result list is sized from the ids and stays empty when no id remains.
		List<AgentSample> agentSampleList = Lists.newArrayListWithExpectedSize(agentIdList.size());
		if (CollectionUtils.isNotEmpty(agentIdList)) {
		    String selectFields = "id,name,number,description,picture,bgcolor,prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question,fileids,isupload,maxuploadnums,filetypes,isnew,inputtips,isinputguide,reportgenagent";
			QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr()).and("id", "in",
					agentIdList);

			// Unless forceShowAllAgent is set, rows are narrowed by app binding. A known app other
			// than main admits agents bound to that app or to no app. For main, a blank app number
			// or an unknown app number, only unbound agents are admitted.
			if (!forceShowAllAgent) {
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(appNumber)
						&& !org.apache.commons.lang3.StringUtils.equalsIgnoreCase(appNumber, "main")) {
					AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
					if (appInfo != null) {
						String id = appInfo.getId();
						QFilter appFilter = new QFilter("app.fbasedataid", "=", id).or("app.fbasedataid",
								"is null", null);
						// The filter is extended through QFilter.and without keeping its return
						// value, so the built filter object itself carries the app condition.
						filter.and(appFilter);
					} else {
						QFilter appFilter = new QFilter("app.fbasedataid", "is null", null);
						filter.and(appFilter);
					}
				} else {
					QFilter appFilter = new QFilter("app.fbasedataid", "is null", null);
					filter.and(appFilter);
				}
			}

			// Rows come from the platform cache keyed by id and are mapped in the map's iteration
			// order, not in the order of agentIdList.
			Map<Object, DynamicObject> agentDoArr = BusinessDataServiceHelper.loadFromCache(
					GaiFormIdEnum.GAI_AGENT.getId(),
					selectFields, filter.toArray());
			if (agentDoArr != null && !agentDoArr.isEmpty()) {
				for (DynamicObject agentDo : agentDoArr.values()) {
					AgentSample agentSample = trans2AgentSample(agentDo);
					agentSampleList.add(agentSample);
				}
			}
		}
		return agentSampleList;
	}



    //过滤权限
	public static List<AgentSample> getAgentListByIdList(List<Long> agentIdList, boolean checkBlg) {
		// Here licence filtering runs after the query, on the mapped samples, and no app filter is
		// applied; agentIdList.size() is called first, so the list must not be null.
		List<AgentSample> agentSampleList = Lists.newArrayListWithExpectedSize(agentIdList.size());
		if (CollectionUtils.isNotEmpty(agentIdList)) {
		    String selectFields = "id,name,number,description,picture,bgcolor,prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question,isupload,maxuploadnums,filetypes,isnew,inputtips,isinputguide,reportgenagent";
			QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr()).and("id", "in",
					agentIdList);

			Map<Object, DynamicObject> agentDoArr = BusinessDataServiceHelper.loadFromCache(
					GaiFormIdEnum.GAI_AGENT.getId(),
					selectFields, filter.toArray());
			if (agentDoArr != null && agentDoArr.size() > 0) {
				for (DynamicObject agentDo : agentDoArr.values()) {
					AgentSample agentSample = trans2AgentSample(agentDo);
					agentSampleList.add(agentSample);
				}
			}
			// The licence check sits inside the non-empty branch, so it is skipped for an empty id
			// list.
			if (checkBlg) {
				agentSampleList = getAgentListByCheckLic(agentSampleList);
			}
		}
		return agentSampleList;
	}

    //过滤权限
	private static List<AgentSample> getAgentListByCheckLic(List<AgentSample> agentList) {
		Set<Long> agentIdList = agentList.stream().map(agent -> Long.valueOf(agent.getAgentId()))
				.collect(Collectors.toSet());
		Set<Long> hasBlgAgentIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
		log.info("usedAgentIdList: {}", hasBlgAgentIdList.toString());
		return agentList.stream().filter(agent -> hasBlgAgentIdList.contains(Long.valueOf(agent.getAgentId())))
				.collect(Collectors.toList());
	}
	
	
	/**
	 * Builds one page of enabled agents, optionally limited to given ids and a name substring,
	 * ordered newest modification first with id as the tie-breaker.
	 */
	public static PageResult<AgentSample> getAgentSamplePage(PageQuery pageQuery) {
		String searchKey = pageQuery.getSearchKey();
		int pageSize = pageQuery.getPageSize() != null ? pageQuery.getPageSize() : -1;
		// The cursor is the id of the last agent on the previous page; null or a non-positive
		// value starts from the first page.
		Long lastAssistantId = pageQuery.getLasId();
		List<Long> idList = pageQuery.getIdList();

		PageResult<AgentSample> pageResult = new PageResult<AgentSample>();

		QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());

		if (CollectionUtils.isNotEmpty(idList)) {
			qFilter.and("id", "in", idList);
		}

		if (org.apache.commons.lang3.StringUtils.isNotEmpty(searchKey)) {
			// The search key is wrapped in % on both sides for a contains match on name.
			qFilter.and("name", "like", "%" + searchKey + "%");
		}

		// Keyset paging: the next page holds only agents whose modifytime is strictly earlier than
		// the cursor agent's, or equal to it with a smaller id. This works with the
		// "modifytime desc, id desc" order used in the load below.
		if (lastAssistantId != null && lastAssistantId > 0) {
			// 查询最后一条记录的修改时间，用于分页查询
			DynamicObject lastDo = BusinessDataServiceHelper.loadSingle(lastAssistantId,
					GaiFormIdEnum.GAI_AGENT.getId());
			// The cursor agent is reloaded to read its modifytime; for example, a cursor with time
			// T and id 50 lets through rows with a time before T and rows at exactly T with an id
			// below 50.
			Date lastModifyTime = lastDo.getDate("modifytime");
			qFilter.and(new QFilter("modifytime", "<", lastModifyTime)
					.or(new QFilter("modifytime", "=", lastModifyTime).and("id", "<", lastAssistantId)));
		}

		// For pageSize 20 the load asks for 21 rows; -1 is passed through unchanged as the
		// no-limit value.
		int loadPageSize = pageSize == -1 ? pageSize : pageSize + 1;

		List<AgentSample> agentSampleList = new ArrayList<AgentSample>();
		DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(),
				"id,name,number,description,picture,bgcolor,prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question,isupload,maxuploadnums,filetypes,isnew,inputtips,isinputguide,reportgenagent",
				qFilter.toArray(), String.format("%s desc, id desc", "modifytime"), loadPageSize);

		if (agentDoArr != null && agentDoArr.length > 0) {
			for (DynamicObject agentDo : agentDoArr) {
				// Preset pictures are uploaded and saved before each row is mapped.
				checkPictureIfPreset(agentDo);

				AgentSample agentSample = trans2AgentSample(agentDo);
				agentSampleList.add(agentSample);
			}

			// If 21 rows come back for a page of 20, hasMore is set and the extra last row is cut
			// off with subList, which is a view over the loaded list.
			if (pageSize != -1 && agentSampleList.size() > pageSize) {
				pageResult.setHasMore(true);
				agentSampleList = agentSampleList.subList(0, agentSampleList.size() - 1);
			}

			// With no rows the list is never set, so callers get the PageResult's default list and
			// hasMore.
			pageResult.setList(agentSampleList);
		}

		return pageResult;
	}

	/**
	 * Reuses the sample paging for filtering, order and hasMore, then reloads the page's ids as
	 * full records and maps each one with detail through trans2Agent.
	 */
	public static PageResult<Agent> getAgentPage(PageQuery pageQuery) {
		PageResult<Agent> pageResult = new PageResult<Agent>();

		PageResult<AgentSample> agentPageResult = getAgentSamplePage(pageQuery);
		pageResult.setHasMore(agentPageResult.getHasMore());

		List<AgentSample> agentSampleList = agentPageResult.getList();
		List<Agent> agentList = new ArrayList<Agent>();

		if (CollectionUtils.isNotEmpty(agentSampleList)) {
			List<Long> idList = agentSampleList.stream().map(o -> Long.parseLong(o.getAgentId()))
					.collect(Collectors.toList());

			// agentList follows the order of the records returned by this load, not the order of
			// the sample page.
			DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(idList.toArray(),
					BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId()).getDynamicObjectType());

			if (agentDoArr != null && agentDoArr.length > 0) {
				// The default model config is fetched once per page and shared by all agents
				// mapped below.
				AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");

				for (DynamicObject agentDo : agentDoArr) {
					Agent agent = trans2Agent(agentDo, true, aiccAgentConfig);
					agentList.add(agent);
				}
			}
		}

		pageResult.setList(agentList);

		return pageResult;
	}

	/**
	 * 检查图片并上传
	 * 
	 * @param agentDo
	 */
	public static void checkPictureIfPreset(DynamicObject agentDo) {
		// The record is reloaded in full by its key, so the passed object only supplies the id and
		// is not changed by this method.
		agentDo = BusinessDataServiceHelper.loadSingle(agentDo.getPkValue(), GaiFormIdEnum.GAI_AGENT.getId());

		String picture = agentDo.getString("picture");
		String picturePrefix = "/kingdee/";

		// Only non-empty paths starting with /kingdee/ in any case count as preset; such a path is
		// replaced by the value the upload returns and saved at once.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(picture) && org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(picture, picturePrefix)) {
			picture = PictureAvatarService.uploadPresetPicture2ImageServer(picture);
			agentDo.set("picture", picture);
			SaveServiceHelper.save(new DynamicObject[] { agentDo });
		}
	}

	/**
	 * 将gai_agent的单据数据转为助手示例对象
	 * 
	 * @param agentDo 助手对象数据
	 * @return
	 */
	public static AgentSample trans2AgentSample(DynamicObject agentDo) {
		
		// Returns null for a null record; otherwise maps the light field set used by the list
		// loads, including report-generation config, upload settings, picture and start questions.
		AgentSample agentSample = null;
		if (agentDo != null) {
			agentSample = new AgentSample();
			// The primary key is turned into a string once and used as both agentId and
			// assistantId.
			String id = StrUtils.longAsString(((Long)agentDo.getPkValue()));
			agentSample.setAgentId(id);
			agentSample.setAssistantId(id);
			agentSample.setNumber(agentDo.getString("number"));
			agentSample.setName(agentDo.getString("name"));
			agentSample.setDescription(agentDo.getString("description"));
			agentSample.setPrologue(agentDo.getString("prologue"));
			agentSample.setInputTips(agentDo.getString("inputtips"));
			agentSample.setInputGuide(agentDo.getBoolean("isinputguide"));
			String type = agentDo.getString("type");
			agentSample.setType(type);
			// For report-generation agents with a linked report record, an AicreatorConfig is
			// built from the user input type, the input template, an iframe URL, the parsed
			// variable list and the highlight process id.
			if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(type, AgentTypeEnum.REPORT_GEN.getId())) {
				DynamicObject reportGenAgentDo = agentDo.getDynamicObject("reportgenagent");
				if (reportGenAgentDo != null) {

					String varList = reportGenAgentDo.getString("varlist");
					DynamicObject iframeFormIdDo = reportGenAgentDo.getDynamicObject("iframeformid");
					DynamicObject highLightProcessDo = reportGenAgentDo.getDynamicObject("highlightprocess");
					// A missing highlight process gives id 0, which is passed on as the string
					// "0".
					long highLightProcessId = highLightProcessDo == null ? 0L
							: (Long) highLightProcessDo.getPkValue();
					// The iframe URL is the domain context URL plus /?formId= and the linked form
					// number; with no form number the URL is an empty string.
					String iframeFormId = iframeFormIdDo == null ? null : iframeFormIdDo.getString("number");
					// When present, varlist is parsed as a JSON array of InputTemplateVar objects;
					// an empty value gives an empty list.
					AicreatorConfig aicreatorConfig = new AicreatorConfig(
							reportGenAgentDo.getString("userinputtype"),
							reportGenAgentDo.getString("inputtemplate"),
							org.apache.commons.lang3.StringUtils.isNotEmpty(iframeFormId)
									? (PictureAvatarService.getDomainContextUrl() + "/?formId=" + iframeFormId) : "",
							org.apache.commons.lang3.StringUtils.isNotEmpty(varList)
									? JSONArray.parseArray(varList, InputTemplateVar.class)
									: (new ArrayList<InputTemplateVar>(0)),
							String.valueOf(highLightProcessId));
					agentSample.setAicreatorConfig(aicreatorConfig);
				}
			}

			String picture = agentDo.getString("picture");

			String resourceType = agentDo.getString("filetypes");
			// Upload settings follow the same defaults as trans2Agent: 10 files when unset, and
			// for records not flagged isnew, uploads on with 10 files and the fixed extension
			// list.
			int maxuploadnums = agentDo.getString("maxuploadnums") == null ? 10
					: agentDo.getInt("maxuploadnums");
			Boolean isupload = agentDo.getBoolean("isupload");

			Boolean isnew = agentDo.getBoolean("isnew");
			if (!isnew) {
				maxuploadnums = 10;
				isupload = true;
				resourceType = "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";
			}

			// The two size limits are fixed values set on every sample; only the count, the
			// support flag and the resource list vary by record.
			ResourceVO resourceVO = new ResourceVO();
			resourceVO.setMaxNumber(maxuploadnums);
			resourceVO.setOtherMaxSzie(150);
			resourceVO.setPicMaxSize(10);
			resourceVO.setSupport(isupload);

			// The JSON array text is flattened into a comma list; for example ["pdf","png"]
			// becomes "pdf,png".
			if (StringUtils.isNotEmpty(resourceType)) {
				resourceType = JSONArray.parseArray(resourceType).stream().map(Object::toString)
						.collect(Collectors.joining(","));
			}
			resourceVO.setResources(resourceType);
			agentSample.setResourceVO(resourceVO);

			// A null picture is replaced by the avatar PictureAvatarService gives for a null agent
			// name; a non-null one goes through assemblyPictureWebUrl.
			if (picture != null) {
				picture = assemblyPictureWebUrl(picture);
				agentSample.setPicture(picture);
			} else {
				agentSample.setPicture(PictureAvatarService.getPictureByAgentName(null));
			}

			// Unlike trans2Agent, an empty bgcolor is passed on as is, with no default colour.
			agentSample.setBgColor(agentDo.getString("bgcolor"));
			Date modifyTimeDate = agentDo.getDate("modifytime");

			if (modifyTimeDate != null) {
				agentSample.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(modifyTimeDate));
			}

			// Start questions are mapped as in trans2Agent and set only when at least one has a
			// value.
			DynamicObjectCollection questionDoc = agentDo.getDynamicObjectCollection("gai_agent_start");
			List<Question> questionList = null;

			if (questionDoc != null && !questionDoc.isEmpty()) {
				questionList = new ArrayList<Question>();
				for (DynamicObject questionDo : questionDoc) {
					if (questionDo.get("question") == null) {
						continue;
					}
					ILocaleString questionLocaleString = questionDo.getLocaleString("question");
					Question question = new Question();
					question.setId(StrUtils.longAsString((Long) questionDo.getPkValue()));
					question.setValue(questionLocaleString.getLocaleValue());

					if (question.getValue() != null) {
						questionList.add(question);
					}
				}
			}

			if (questionList != null && questionList.size() > 0) {
				agentSample.setQuestionList(questionList);
			}
		}

		return agentSample;
	}

	/**
	 * Looks up a display name by skill type: a process skill reads gai_process and any other type
	 * reads gai_agent; either way null comes back when no record has the id.
	 */
	public static String getAgentName(String skillType, long skillId) {

		if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(skillType, Skill.Type.PROCESS.name())) {

			DynamicObject processDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_PROCESS.getId(), "id,name",
					new QFilter("id", "=", skillId).toArray());
			if (processDo == null) {
				return null;
			}

			ILocaleString name = processDo.getLocaleString("name");
			return name.getLocaleValue();
		}

		// Any skill type other than the process type, null included, falls through to the agent
		// form.
		DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_AGENT.getId(), "id,name",
				new QFilter("id", "=", skillId).toArray());
		// A message answered without a skill (skill id 0) has no agent name.
		if (agentDo == null) {
			return null;
		}
		ILocaleString name = agentDo.getLocaleString("name");
		return name.getLocaleValue();
	}

}
