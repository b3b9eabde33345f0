/*
 * Decides whether the current user may use one business object of the generative AI app (a prompt,
 * process, agent, assistant, knowledge base or tool). It returns a LicenseResult, or throws
 * KDBizException from the checkLic entry points. getUseBizIds and both checkLic overloads go
 * through checkLicData. checkLicData applies a built-in whitelist, reads the object's control list
 * of license groups (falling back to the latest configuration through reflection) and checks the
 * user against those groups. If no groups are bound, it steps through runtime/Agent, AI_GAI, 5.0
 * product and gray checks. Two thread-local maps memoize group checks during one call and are
 * cleared in those entry points' finally blocks. A shared distributed cache keeps access tokens
 * and license group names for one hour.
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.LicenseResult;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.BLG;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.util.AccessTokenUtils;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Agent 平台许可检查
 */
public class GPTLicenseHelper {

    /**
     * Logger used for every check step, so the outcome of each branch can be followed in the logs.
     */
    private static final Log logger = LogFactory.getLog(GPTLicenseHelper.class);
    /**
     * One distributed cache holds two kinds of entries, ERP access tokens and license group names,
     * kept apart by the two key prefixes below; every put in this class sets a one-hour expiry.
     */
    private static final DistributeSessionlessCache tokenCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    /**
     * Per-thread memo of LicenseServiceHelper.checkGroup keyed by group number; withInitial builds
     * a fresh empty map on the first get after a remove.
     */
    private static final ThreadLocal<Map<String, LicenseCheckResult>> CHECK_GROUP_CACHE = ThreadLocal.withInitial(HashMap::new);
    /**
     * Per-thread memo of LicenseServiceHelper.checkUserInGroup keyed as "userId_groupId", so
     * different users or groups never share an entry.
     */
    private static final ThreadLocal<Map<String, LicenseCheckResult>> CHECK_USER_IN_GROUP_CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * Prefix for cached license group names; the group id is appended, e.g. group 606 gives
     * "gai_lic_group_606".
     */
    private static final String LIC_GROUP_CACHE_PREFIX = "gai_lic_group_";
    /**
     * Prefix for cached ERP access tokens; account id and user id are appended, joined by an
     * underscore.
     */
    private static final String ERP_ACCESS_TOKEN_CACHE_PREFIX = "gai_erp_access_token_";


    /**
     * 应用app上下文 ID  Gai
     */
    public static final String GAI_APP_ID = "3ACHGCGWU9MJ";

    /**
     * 知识问答智能价块 业务单据编码
     */
    public static final String REPO_CODE = "ai_gai_reporag";

    /**
     * 执行精灵，业务单据编码
     */
    public static final String PROCESS_CODE = "gai_process";

    /**
     * 智能提示词，业务单据编码
     */
    public static final String PROMPT_CODE = "gai_prompt";


    /**
     * AI 智能体 业务单据编码
     */
    public static final String AGENT_CODE = "gai_agent";

    /**
     * 助手，业务单据编码
     */
    public static final String ASSISTANT_CODE = "gai_assistant";

    /**
     * 工具，业务单据编码
     */
    public static final String TOOL_CODE = "gai_tool";

    /**
     * 智能运行时，许可分组ID
     */
    public static final long AI_GAIR_GROUP_ID = 2026183729222894592L;

    /**
     * 智能运行时，许可分组编码
     */
    public static final String AI_GAIR_GROUP_NUM = "AI_GAIR";

    /**
     * Agent运行时许可分组ID
     */
    public static final long AI_AGENT_GROUP_ID = 2241514566800492544L;

    /**
     * AI生成平台许可ID
     */
    public static final long AI_GAID_GROUP_ID = 606L;

    /**
     * Agent运行时，许可分组编码
     */
    public static final String AI_AGENT_GROUP_NUM = "AI_AGENT";

    /**
     * 主提示词 ID
     */
    public static final long MAIN_PROMPT_ID = 2002989110637102080L;

    /**
     * 灰度许可 助手类名
     */
    private static final String GRAY_SERVIC_CLASSNAME = "kd.bos.servicehelper.license.LicenseGrayServiceHelper";

    /**
     * 许可 助手类名
     */
    private static final String LICENSE_CONFIG_CLASSNAME = "kd.bos.license.util.LicenseConfigUtil";


    /**
     * 内置提示词ID白名单
     */
    private static final List<Long> PROMPT_ID_LIST = Arrays.asList(
            2108085560353502208L,
            2108086076261305344L,
            2291361004375792640L,
            2291362785310814208L,
            2291362970850057216L,
            2292214585555438592L,
            2002989110637102080L
    );


    /**
     * 检查业务对象是否有权限【agent 平台许可】
     *
     * @param bizObjCode 业务对象编码
     * @param bizIds     业务ID集合
     * @return 可用业务ID集合
     */
    public static Set<Long> getUseBizIds(String bizObjCode, Set<Long> bizIds) {
        // The finally block clears the thread-local memos even when a check throws; inside the
        // loop the memos are shared, so each tenant-level group is checked at most once for the
        // whole id set.
        try {
            // The version is only used in log messages here.
            String version = LicenseServiceHelper.getProductVersion(); // 当前许可
            logger.info("【Agent 平台许可】许可版本：{},业务单据编码：{},数据IDs:{}", version,
                    bizObjCode, JsonUtil.toJson(bizIds));
            // A TreeSet returns the usable ids in ascending numeric order.
            Set<Long> useBizIds = new TreeSet<>();
            for (Long bizId : bizIds) {
                // checkLicData reports most problems as a failed result instead of throwing, so an
                // id without a license is simply left out of the returned set.
                LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
                if (licenseResult.isHasLicense()) {
                    useBizIds.add(bizId);
                }
            }
            logger.info("【Agent 平台许可】,许可版本：{},业务单据编码：{},过滤后可用清单数据：{}。", version,
                    bizObjCode, JsonUtil.toJson(useBizIds));
            return useBizIds;
        } finally {
            // Required so memoized results from this call are not reused by a later request
            // handled on the same pooled thread.
            clearCheckGroupCache();
        }
    }

    /**
     * 上下文需要许可检查时，检查业务对象许可
     *
     * @param context   上下文
     * @param bizObjCode 业务单据编码
     * @param bizId 单据ID
     */
    public static void checkLicWithContext(Context context, String bizObjCode, Long bizId) {
        // A null context, or one that says no license check is needed, returns without any license
        // or privacy check.
        if (Objects.isNull(context) || !Context.needCheckLicense(context)) {
            return;
        }
        // Delegates to the context-aware overload, which also runs the privacy check with this
        // context.
        checkLic(bizObjCode, bizId, context);
    }

    /**
     * 检查业务对象是否有权限【agent 平台许可】
     *
     * @param bizObjCode 业务对象编码
     * @param bizId      业务ID
     */
    @Deprecated
    public static boolean checkLic(String bizObjCode, Long bizId) {
        try {
            // checkLicData never returns null in the shown code; the null test only guards the
            // following dereference.
            LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
            if (Objects.nonNull(licenseResult) && !licenseResult.isHasLicense()) {
                // Converts a failed result into an exception carrying the same error code; the
                // catch below logs it and rethrows it unchanged.
                throw new KDBizException(licenseResult.getErrorCode());
            }
            logger.info("【Agent 平台许可】隐私协议相关签署检查-开始", bizObjCode, bizId);
            //隐私协议相关签署检查
            GptPrivacyHelper.checkCurrUserPrivacy();
            logger.info("【Agent 平台许可】隐私协议相关签署检查-结束", bizObjCode, bizId);
            // True is returned only when both the license check and the privacy agreement check
            // pass; every other outcome leaves by an exception.
            return true;
        } catch (Exception e) {
            logger.error("【Agent 平台许可】检查异常，业务单据编码:{},数据ID:{},errMsg:{}", bizObjCode, bizId, e.getMessage(), e);
            // Rethrown as is, so callers receive the original KDBizException and its error code.
            throw e;
        } finally {
            // Clears the per-thread memos whether the check succeeded or threw.
            clearCheckGroupCache();
        }
    }

    /**
     * 检查业务对象是否有权限【agent 平台许可】
     *
     * @param bizObjCode 业务对象编码
     * @param bizId      业务ID
     */
    public static boolean checkLic(String bizObjCode, Long bizId, Context context) {
        // Same flow as the deprecated overload, except that the privacy agreement check receives
        // the caller's context.
        try {
            LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
            if (Objects.nonNull(licenseResult) && !licenseResult.isHasLicense()) {
                throw new KDBizException(licenseResult.getErrorCode());
            }
            logger.info("【Agent 平台许可】隐私协议相关签署检查-开始", bizObjCode, bizId);
            // 隐私协议相关签署检查
            GptPrivacyHelper.checkCurrUserPrivacy(context);
            logger.info("【Agent 平台许可】隐私协议相关签署检查-结束", bizObjCode, bizId);
            // Reached only when the user holds the license and has passed the privacy check.
            return true;
        } catch (Exception e) {
            logger.error("【Agent 平台许可】检查异常，业务单据编码:{},数据ID:{},errMsg:{}", bizObjCode, bizId, e.getMessage(), e);
            // The original exception propagates after logging, so the caller sees the license or
            // privacy error code.
            throw e;
        } finally {
            clearCheckGroupCache();
        }
    }

    /**
     * 单据是否在单据白名单中
     *
     * @param bizObjCode 单据编码
     * @param bizId      单据ID
     * @return true-在白名单中，false-不在白名单中
     */
    public static boolean checkWhiteList(String bizObjCode, Long bizId) {
        //内置提示词(白名单)
        if (GPTLicenseHelper.PROMPT_CODE.equalsIgnoreCase(bizObjCode) && isPromptInWhitelist(bizId)) {
            // Prompt codes are compared case-insensitively, so "GAI_PROMPT" with a listed id also
            // passes; any other code falls through to the built-in assistant test, which accepts
            // only gai_assistant with id 10000.
            return true;
        }
        //通用助手(内置助手)
        return GPTLicenseHelper.ASSISTANT_CODE.equalsIgnoreCase(bizObjCode) && 10000L == bizId;
    }


    /**
     * agent 平台许可权限处理
     *
     * @param bizObjCode 业务单据编码【知识问答智能价块 、AI 智能体】
     * @param bizId      单据对象的值 ID
     * @return 许可检查结果
     */
    private static LicenseResult checkLicData(String bizObjCode, Long bizId) {
        //是否在白名单中，跳过控制清单检查
        boolean isWhiteList = checkWhiteList(bizObjCode, bizId);
        // Whitelisted objects skip everything below, including the version lookup, control-list
        // query and the start and end logs.
        if (isWhiteList) {
            return LicenseResult.ok();
        }
        try {
            String version = LicenseServiceHelper.getProductVersion(); // 当前许可
            logger.info("【Agent 平台许可】检查开始，许可版本：{},业务单据编码：{},数据ID:{}", version, bizObjCode, bizId);
            // An empty object code returns a LIC_PARAMS_ERR failure instead of throwing, so batch
            // callers just drop the id.
            if (StringUtils.isEmpty(bizObjCode)) {
                String message = ResManager.loadKDString("参数【业务单据编码】异常", "GPTLicenseHelper_0",
                        "ai-gai-core");
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR, message);
                return LicenseResult.fail(errorCode);
            }
            // Only the knowledge-base code may omit the id, because buildBizObjID ignores the id
            // for it; e.g. gai_agent with id 0 fails here, while ai_gai_reporag with a null id
            // continues.
            if (!REPO_CODE.equalsIgnoreCase(bizObjCode) && (bizId == null || bizId == 0)) {
                String message = ResManager.loadKDString("参数【单据数据ID】异常", "GPTLicenseHelper_1",
                        "ai-gai-core");
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR, message);
                return LicenseResult.fail(errorCode);
            }
            // For example gai_agent with id 123 gives "gai_agent-123", and the knowledge base
            // gives just "ai_gai_reporag".
            String bizObjID = buildBizObjID(bizObjCode, bizId);
            // The user checked in every later step is the user of the current request.
            long currUserId = RequestContext.get().getCurrUserId(); //当前用户
            // The control list is looked up under the app id plus the object key built above.
            LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(GAI_APP_ID, bizObjID);
            // Only groups bound for the current product version are read first.
            Set<Long> useAppGroupIds = licenseGroupCtrl.getCurVersionGroups(); //控制清单绑定【当前版】许可分组IDS
            logger.info("【Agent 平台许可】当前许可版本：{},业务单据编码：{},数据ID:{}，控制清单绑定许可分组IDS:{}", version,
                    bizObjCode, bizId, JsonUtil.toJson(useAppGroupIds));
            int useSize = useAppGroupIds.size();
            // An empty current-version list triggers a second lookup of the latest license
            // configuration before treating the object as unbound.
            if (useSize == 0) {
                try {
                    logger.info("【Agent 平台许可】查询最新版本许可控制清单开始,业务单据编码：{},数据ID:{}", bizObjCode, bizId);
                    // The configuration utility is reached by class name through reflection; if no
                    // instance is returned, the lookup is skipped and the list stays empty.
                    Object licenseGroupCtrlService = TypesContainer.getOrRegisterSingletonInstance(LICENSE_CONFIG_CLASSNAME);
                    if (licenseGroupCtrlService != null) {
                        Method checkLicenseGroup = licenseGroupCtrlService.getClass().getMethod("getLatestLicenseConfig", String.class);
                        // App id and object key are joined without a separator to form the
                        // configuration key.
                        String key = GAI_APP_ID + bizObjID;
                        // The result is a semicolon-separated list of group ids, each optionally
                        // followed by an underscore and a module, which getLatestLicenseGroupCtrl
                        // parses.
                        String licenseGroupResult = (String) checkLicenseGroup.invoke(licenseGroupCtrlService, key);
                        logger.info("查询最新分组结果：{}", licenseGroupResult);
                        licenseGroupCtrl = getLatestLicenseGroupCtrl(licenseGroupResult);
                        // From here on the latest-version groups, not the current-version ones,
                        // are the bound list.
                        useAppGroupIds = licenseGroupCtrl.getLatestVersionGroups(); //控制清单绑定【最新版】许可分组IDS
                        useSize = useAppGroupIds.size();
                        logger.info("【Agent 平台许可】查询最新版本许可控制清单结束,业务单据编码：{},数据ID:{}，控制清单绑定许可分组IDS:{}",
                                bizObjCode, bizId, JsonUtil.toJson(useAppGroupIds));
                    }
                } catch (Exception error) {
                    logger.error("【Agent 平台许可】查询最新版本许可控制清单异常，业务单据编码:{},bizId:{},errMsg:{}", bizObjCode, bizId, error.getMessage());
                    // Any failure in the reflective lookup or in parsing its result resets the
                    // size to zero, so the object is treated as having no control list.
                    useSize = 0;
                }
            }

            LicenseResult licenseResult;
            // Default outcome; every branch below either replaces it or returns early.
            licenseResult = LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
            // Branch for objects bound to at least one license group.
            if (useSize > 0) { //有绑定控制清单
                boolean use = false;
                List<String> groupNumList = new ArrayList<>();
                for (Long groupId : useAppGroupIds) {
                    // Group numbers are collected for the trial check below; ids with no known
                    // number are left out, so this list can be shorter than the group list.
                    String groupNum = (String) LicenseGroupUtil.getAllGroupIdAndNumber().get(groupId);
                    if (groupNum != null) {
                        groupNumList.add(groupNum);
                    }
                    // Not memoized and never stops early: every bound group is checked, and
                    // holding any one of them is enough.
                    LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, groupId);
                    Boolean hasLicense = licenseCheckResult.getHasLicense();
                    if (hasLicense) {
                        use = true;
                    }
                }
                if (use) {
                    return LicenseResult.ok();
                }
                // 无许可时，检查指定分组是否在用户中心试用
                for (String groupNum : groupNumList) {
                    logger.info("groupNum:" + groupNum);
                    // Only the AI_CRA, AI_8D and AI_8D_Pro groups (case-insensitive) can grant
                    // access through a user-center trial; all other groups are skipped.
                    if (!"AI_CRA".equalsIgnoreCase(groupNum) && !"AI_8D".equalsIgnoreCase(groupNum)
                            && !"AI_8D_Pro".equalsIgnoreCase(groupNum)) {
                        continue;
                    }
                    // The first trial group reported as in trial grants access; a false or failed
                    // query moves on to the next group.
                    boolean isTrial = getIqaCheck(groupNum);
                    if (isTrial) {
                        return LicenseResult.ok();
                    }
                }
                // 拼接缺少的许可名称提示
                int count = 1;
                // Set once a non-last group with a non-empty name was appended, which enables the
                // "one of them" suffix.
                boolean hasNoMultiLicence = false;
                StringBuilder msg = new StringBuilder();
                for (Long groupId : useAppGroupIds) {
                    // The name lookup throws KDBizException when the group record is missing; the
                    // outer catch turns that into a failed result with the same code.
                    String licName = getLicNameById(groupId);
                    if (isGeneralAssistant(bizObjCode, bizId)) {
                        logger.info("【Agent 平台许可】调用通用助手无许可，重置“{}”文案为空", licName);
                        licName = "";
                    }
                    // The last group is appended without a separator; e.g. groups named A and B
                    // give "A、B" followed by the localized "one of them" text, while a single
                    // group gives just "A".
                    if (count == useSize) {
                        msg.append(licName);
                        if (useSize > 1 && hasNoMultiLicence) {
                            String message = ResManager.loadKDString("其中一个", "GPTLicenseHelper_2", "ai-gai-core");
                            msg.append(message);
                        }
                    } else if (StringUtils.isNotEmpty(licName)) {
                        // Separator added only after non-empty names, so a blank name never leaves
                        // a dangling "、".
                        msg.append(licName).append('、');
                        hasNoMultiLicence = true;
                    }
                    count++;
                }
                // The joined names become the extra message of LIC_ASSISTANT_ERR.
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR, msg.toString());
                return LicenseResult.fail(errorCode);
            } else {
                //控制清单为空
                LicenseCheckResult gairLicense = checkGroupCached(AI_GAIR_GROUP_NUM); //是否购买智能运行时
                // Both tenant-level checks are memoized per thread, so a batch of ids checks each
                // group number only once.
                LicenseCheckResult agentLicense = checkGroupCached(AI_AGENT_GROUP_NUM);  //是否购买Agent
                // Buying either the runtime or the Agent group sends the check to the per-user 7.0
                // rules.
                if (gairLicense.getHasLicense() || agentLicense.getHasLicense()) { //购买过智能运行时或Agent
                    logger.info("【Agent 平台许可】存在AI运行时许可");
                    licenseResult = checkLicByV7(bizObjCode, bizId);
                } else {
                    //判断是否购买过智能生成平台
                    logger.info("【Agent 平台许可】无AI运行时许可，检查是否有Agent 平台许可");
                    // Without runtime or Agent groups, the AI_GAI group decides whether the 6.0
                    // per-object rules apply.
                    LicenseCheckResult gaidLicense = checkGroupCached("AI_GAI");
                    if (gaidLicense.getHasLicense()) { //未购买过智能运行时,检验是否购买过智能生成平台
                        logger.info("【Agent 平台许可】存在Agent 平台许可");
                        licenseResult = checkLicByV6(bizObjCode, bizId);
                    } else {
                        logger.info("【Agent 平台许可】无Agent 平台许可，检查是否为白名单用户");
                        // Last tenant-level fallback: the built-in 5.0 product codes.
                        licenseResult = checkLicByV5(); //检查是否是内部白名单用户
                        if (!licenseResult.isHasLicense()) {
                            logger.info("【Agent 平台许可】无白名单用户，检查是否为灰度用户");
                            //检查是否为灰度用户
                            try {
                                // The gray license service is also reached by class name through
                                // reflection, and skipped when no instance is returned.
                                Object licenseGrayService = TypesContainer.getOrRegisterSingletonInstance(GRAY_SERVIC_CLASSNAME);
                                if (licenseGrayService != null) {
                                    Method checkGrayLicense = licenseGrayService.getClass().getMethod("checkGrayLicense", String.class);
                                    LicenseCheckResult licenseCheckResult = (LicenseCheckResult) checkGrayLicense.invoke(licenseGrayService, bizObjCode);
                                    // Only an explicit "no license" gray result replaces the
                                    // outcome with the generic error; any other gray result leaves
                                    // the 5.0 result as it was.
                                    if (licenseCheckResult != null && !licenseCheckResult.getHasLicense()) {
                                        logger.info("【Agent 平台许可】非灰度用户,无许可权限");
                                        licenseResult = LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
                                    }
                                }
                            } catch (Exception error) {
                                logger.error("【Agent 平台许可】检查异常，业务单据编码:{},bizId:{},errMsg:{}", bizObjCode, bizId, error.getMessage());
                                // A reflective failure returns the generic failure at once,
                                // skipping the closing log line.
                                return LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
                            }
                        }
                    }
                }
            }

            logger.info("【Agent 平台许可】检查结束，许可版本：{},业务单据编码：{},数据ID:{}，结果：{}",
                    version, bizObjCode, bizId, JsonUtil.toJson(licenseResult));
            // Returns the outcome chosen by whichever branch ran.
            return licenseResult;
        } catch (Exception e) {
            logger.error("【Agent 平台许可】检查异常，业务单据编码:{},bizId:{},errMsg:{}", bizObjCode,
                    bizId, e.getMessage(), e);
            // A KDBizException keeps its own error code (for example from the name lookup or the
            // 7.0 check); every other exception becomes NO_GPT_LICENSE_ERR, so nothing thrown
            // inside this try leaves the method.
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                return LicenseResult.fail(errorCode);
            }
            return LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
        }
    }

    /**
     * 查询用户中心中许可分组是否试用
     *
     * @return
     */
    public static Boolean getIqaCheck(String groupNumber) {
        // Uses the tenant, account and user of the current request.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        //用户中心session 获取地址
        String igaConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", tenantId);

        //判空
        if (StringUtils.isEmpty(igaConfig)) {
            // Without the user-center configuration no request is made and no trial is assumed.
            logger.info("缺少用户中心变量bos_svc_iga_config_info");
            return false;
        }
        // Only the first comma-separated value is used as the base address; the path is appended
        // directly, so the configured base is expected to end with a slash.
        String baseUrl = igaConfig.split(",")[0];
        String accountId = RequestContext.get().getAccountId();
        // The trial endpoint is addressed by account id and group number.
        String pathAfter = String.format("kapi/v3/secm/iga/licensetrial/%s/%s",accountId,groupNumber);

        //拼出用户中心的试用查询地址
        String realTokenUrl = baseUrl + pathAfter;
        logger.info("[debugx]用户中心试用url：{}", realTokenUrl);
        long userId = rc.getCurrUserId();
        // 从缓存获取token
        String cacheKey = ERP_ACCESS_TOKEN_CACHE_PREFIX + accountId + "_" + userId;
        // Tokens are cached per account and user for one hour, so repeated trial checks reuse one
        // token.
        String accessToken = tokenCache.get(cacheKey);
        //token缺失，获取token
        if (accessToken == null) {
            // When no token can be obtained, the method returns false and nothing is cached.
            accessToken = AccessTokenUtils.getERPAccessToken(baseUrl);
            if (accessToken == null) {
                return false;
            }
            // 缓存token，过期时间设置为1小时
            tokenCache.put(cacheKey, accessToken, 1, TimeUnit.HOURS);
            logger.info("缓存ERP AccessToken, cacheKey:{}", cacheKey);
        } else {
            logger.info("命中ERP AccessToken缓存, cacheKey:{}", cacheKey);
        }
        Map<String,String> headers = new HashMap<>();
        // The token travels in a header named accessToken rather than in an Authorization header.
        headers.put("accessToken",accessToken);
        headers.put("Content-Type", "application/json");
        String result = null;
        try {
            // Three retries means up to four attempts; if all of them fail, the error is logged
            // and the result stays null, which yields false.
            result = sendHttpGetWithRetry(realTokenUrl, headers, 3);
        } catch (IOException e) {
            logger.error("用户中心是否试用请求异常：{}", e.getMessage());
        }
        //解析返回值，获取是否试用
        Boolean isTrial = false;
        // Only a successful body is parsed; its boolean "data" field is the trial flag.
        if (result != null) {
            JSONObject resultObj = JSON.parseObject(result);
            isTrial = resultObj.getBoolean("data");
        }
        return isTrial;
    }

    /**
     * 发送HTTP GET请求（带重试机制）
     *
     * @param url        请求地址
     * @param headers    请求头（可选）
     * @param maxRetries 最大重试次数
     * @return 返回响应内容
     * @throws IOException 网络请求异常
     */
    public static String sendHttpGetWithRetry(String url, Map<String, String> headers, int maxRetries) throws IOException {
        // 配置请求超时参数（单位：毫秒）
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(5000)       // 连接超时 5秒
                .setSocketTimeout(10000)       // 读取超时 10秒
                .setConnectionRequestTimeout(5000) // 从连接池获取连接超时
                .build();

        // One client serves every attempt and is closed when the method returns or throws.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // Holds the last attempt's error as the cause of the final exception; with a negative
            // maxRetries no attempt runs and the cause is null.
            IOException lastException = null;

            // 重试逻辑
            for (int attempt = 0; attempt <= maxRetries; attempt++) {
                // A new request is built per attempt and gets the same timeouts and headers.
                HttpGet httpGet = new HttpGet(url);
                httpGet.setConfig(requestConfig);

                // 添加请求头
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        httpGet.setHeader(header.getKey(), header.getValue());
                    }
                }

                // Each response is closed after its attempt, whether it succeeded or not.
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    HttpEntity entity = response.getEntity();
                    int statusCode = response.getStatusLine().getStatusCode();

                    if (statusCode == 200) { // HTTP状态码200表示成功
                        // Only status 200 counts as success, and the body is decoded as UTF-8.
                        return EntityUtils.toString(entity, "UTF-8");
                    } else {
                        // Other status codes become an IOException so they follow the same retry
                        // path as network errors.
                        throw new IOException(ResManager.loadKDString("HTTP请求失败，状态码: %1$s",
                                "GPTLicenseHelper_7", "ai-gai-core", statusCode));
                    }

                } catch (IOException e) {
                    lastException = e;
                    // No pause follows the final attempt; with maxRetries 3 the pauses are 1, 2
                    // and 3 seconds, at most 6 seconds in total.
                    if (attempt < maxRetries) {
                        logger.info("请求失败，正在进行第 {} 次重试...", (attempt + 1));
                        try {
                            // 线性退避
                            Thread.sleep(1000 * (attempt + 1));
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and stops retrying at once, wrapping the
                            // interruption in an IOException.
                            Thread.currentThread().interrupt();
                            throw new IOException(ResManager.loadKDString("请求被中断", "GPTLicenseHelper_8",
                                    "ai-gai-core"), ie);
                        }
                    }
                }
            }

            // 所有重试均失败
            throw new IOException(ResManager.loadKDString("请求失败，已达到最大重试次数: %1$s", "GPTLicenseHelper_9",
                    "ai-gai-core", maxRetries), lastException);
        }
    }

    /**
     * 获取最新分组列表
     *
     * @param groupIdModuleStr 分组模块
     * @return
     */
    public static LicenseGroupCtrl getLatestLicenseGroupCtrl(String groupIdModuleStr) {
        // An empty input returns an empty control object, so the caller sees zero groups.
        LicenseGroupCtrl licenseGroupCtrl = new LicenseGroupCtrl();
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(groupIdModuleStr))
            return licenseGroupCtrl;
        // For example "123_m1;456" gives groups 123 and 456 and the module m1.
        String[] groupIdModules = groupIdModuleStr.split(";");

        String groupId = null;
        String module = null;
        for (String groupIdModule : groupIdModules) {
            // The module is reset for each item so one item's module is not carried over to the
            // next.
            module = null;
            if (groupIdModule != null && groupIdModule.contains("_")) {
                // Splits at the first underscore only, so "12_a_b" gives group 12 and module
                // "a_b".
                groupId = groupIdModule.substring(0, groupIdModule.indexOf("_"));
                module = groupIdModule.substring(groupIdModule.indexOf("_") + 1);
            } else
                groupId = groupIdModule;
            // A non-numeric group id throws NumberFormatException; in checkLicData the fallback
            // lookup catches it and treats the object as unbound.
            if (groupId != null)
                licenseGroupCtrl.getLatestVersionGroups().add(Long.parseLong(groupId));
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(module))
                licenseGroupCtrl.getModules().add(module);

        }
        return licenseGroupCtrl;
    }

    /**
     * 校验是不是通用助手
     *
     * @param bizObjCode 业务对象编码
     * @param bizId      业务ID
     * @return
     */
    private static boolean isGeneralAssistant(String bizObjCode, long bizId) {
        // Same test as the built-in assistant rule in checkWhiteList, but it takes a primitive id.
        return GPTLicenseHelper.ASSISTANT_CODE.equalsIgnoreCase(bizObjCode) && 10000 == bizId;
    }


    /**
     * 7.0 版本
     * 检查智能运行时、Agent 许可
     *
     * @param bizObjCode 业务单据编码【知识问答智能价块 、AI 智能体】
     * @param bizId      IQA 结构数据ID
     */
    private static LicenseResult checkLicByV7(String bizObjCode, Long bizId) {
        // Whitelisted prompts pass the 7.0 check without any per-user group check.
        if (PROMPT_CODE.equalsIgnoreCase(bizObjCode) && isPromptInWhitelist(bizId)) {
            return new LicenseResult(true);
        }
        // Every other object, whatever its code, is decided by the per-user runtime and Agent
        // groups.
        return checkLicByV7AI();
    }

    /**
     * 检验提示词是否在白名单中
     * @param bizId
     * @return
     */
    public static boolean isPromptInWhitelist(Long bizId) {
        // 直接使用List.contains()方法检查
        if (PROMPT_ID_LIST.contains(bizId)) {
            return true;
        }
        return false;
    }

    @NotNull
    private static LicenseResult checkLicByV7AI() {
        // Group membership is checked for the user of the current request.
        long currUserId = RequestContext.get().getCurrUserId(); //执行人ID
        //先判断智能运行时许可，再判断Agent平台许可
        LicenseCheckResult licenseCheckResult = checkUserInGroupCached(currUserId, AI_GAIR_GROUP_ID);
        LicenseResult licenseResult = null;
        if (Objects.nonNull(licenseCheckResult)) { //存在智能运行时分组检查结果
            Boolean hasLicense = licenseCheckResult.getHasLicense();
            licenseResult = new LicenseResult(hasLicense);
            if (!hasLicense) {
                // A negative result names the runtime group in the error, in case the Agent check
                // below finds nothing better.
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR, getLicNameById(AI_GAIR_GROUP_ID));
                licenseResult.setErrorCode(errorCode);
            }
        }

        // A null or negative runtime result falls through to the Agent group.
        if (Objects.nonNull(licenseResult) && licenseResult.isHasLicense()) {
            return licenseResult;
        }
        licenseCheckResult = checkUserInGroupCached(currUserId, AI_AGENT_GROUP_ID);
        // When present, the Agent result replaces any runtime result, so a user lacking both sees
        // the Agent group's name.
        if (Objects.nonNull(licenseCheckResult)) { //存在Agent平台分组检查结果
            Boolean hasLicense = licenseCheckResult.getHasLicense();
            licenseResult = new LicenseResult(hasLicense);
            if (!hasLicense) {
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR, getLicNameById(AI_AGENT_GROUP_ID));
                licenseResult.setErrorCode(errorCode);
            }
        } else {
            String message = ResManager.loadKDString("Agent 平台运行时许可，控制清单不存在", "GPTLicenseHelper_3",
                    "ai-gai-core");
            ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR, message);
            // A missing Agent result is thrown; checkLicData's catch turns it into a failure with
            // this LIC_PARAMS_ERR code.
            throw new KDBizException(errorCode);
        }
        return licenseResult;
    }


    /**
     * 6.0 版本
     * 按业务单据类型检查许可分组
     *
     * @param bizObjCode 业务单据编码【知识问答智能价块 、AI 智能体】
     * @param bizId      IQA  结构数据ID
     */
    private static LicenseResult checkLicByV6(String bizObjCode, Long bizId) {
        // The 6.0 rules are chosen by object code, compared case-insensitively.
        if (PROMPT_CODE.equalsIgnoreCase(bizObjCode)) { // 提示词
            return usePromptByV6(bizId);
        } else if (PROCESS_CODE.equalsIgnoreCase(bizObjCode)) { // 执行精灵
            return useProcessByV6(bizId);
        } else if (REPO_CODE.equalsIgnoreCase(bizObjCode) || GaiFormIdEnum.GAI_AGENT.getId().equalsIgnoreCase(bizObjCode)) { // 知识问答-智能插件 & Agent
            // Knowledge base and Agent objects need any one of the BLG license groups.
            return checkBLGByV6();
        }
        // Codes not listed above (for example tools or assistants) are allowed under the 6.0
        // rules.
        return LicenseResult.ok();
    }

    /**
     * 判断用户是否有任一BLG许可分组
     *
     * @return
     */
    @Nullable
    private static LicenseResult checkBLGByV6() {
        boolean use = false;
        long currUserId = RequestContext.get().getCurrUserId(); //执行人ID
        // Stops at the first BLG group the user holds; the enum order sets the order of checks.
        for (BLG blg : BLG.values()) {
            long groupId = blg.getGroupId();
            use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, groupId);
            if (use) {
                logger.info("【Agent 平台许可】用户存在【{}-{}】分组", blg.getName(), groupId);
                break;
            }
        }
        // No matching group gives the generic no-license error.
        if (!use) {
            LicenseResult licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
            return licenseResult;
        } else {
            return new LicenseResult(true);
        }
    }

    /**
     * 5.0 版本
     * 指定产品编码的 5.0 版本内置许可
     *
     * @return
     */
    private static LicenseResult checkLicByV5() {
        // A missing softwareCode entry is treated as an empty string, so it never matches.
        Map<String, String> info = LicenseServiceHelper.getProductInfo();
        //当前版本-softwareCode
        String softwareCode = info.get("softwareCode") == null ? "" : info.get("softwareCode");
        //产品版本-5.0
        String version = LicenseServiceHelper.getProductVersion();
        // Passes only when the version is exactly "5.0" and the software code is one of the three
        // listed values.
        if ("5.0".equals(version) && ("22CBDC6A72E84A23".equals(softwareCode)
                || "EA18D8E1CD665E25".equals(softwareCode)
                || "A3D1CB95A3E8967F".equals(softwareCode))
        ) {
            return new LicenseResult(true);
        }
        // Any other product gets the generic no-license error.
        LicenseResult licenseResult = new LicenseResult(false);
        licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
        return licenseResult;
    }

    /**
     * 业务单据，业务ID，组装一起
     *
     * @param bizObjCode 业务单据
     * @param bizId      业务ID
     * @return String
     */
    private static String buildBizObjID(String bizObjCode, Long bizId) {
        // All knowledge-base ids share one control-list key, so they are licensed together.
        if (REPO_CODE.equalsIgnoreCase(bizObjCode)) { // 知识问答 知识库
            return REPO_CODE;
        } else {
            // Other objects are keyed per record as code-hyphen-id.
            return String.format("%s-%s", bizObjCode, bizId);
        }
    }

    /**
     * 根据许可ID查询许可名称
     *
     * @param groupId 许可分组
     * @return String
     */
    private static String getLicNameById(long groupId) {
        logger.info("【Agent 平台许可】查询对应许可名称-开始，groupId:{}", groupId);
        // The prefix keeps group names apart from access tokens in the shared cache.
        String licCacheKey = LIC_GROUP_CACHE_PREFIX + groupId;
        String cachedName = tokenCache.get(licCacheKey);
        // Names are served from the cache for up to one hour, so a renamed group shows its old
        // name until the entry expires.
        if (cachedName != null) {
            logger.info("【Agent 平台许可】命中许可名称缓存，groupId:{},name:{}", groupId, cachedName);
            return cachedName;
        }
        // 未命中缓存，查询数据库
        DynamicObject lic = BusinessDataServiceHelper.loadSingle(groupId, "lic_group");
        if (Objects.nonNull(lic)) {
            ILocaleString localeName = lic.getLocaleString("name");
            String name = localeName.getLocaleValue();
            // A group without a name in the current locale is described by its number instead.
            if (name == null) {
                String number = lic.getString("number");
                name = ResManager.loadKDString("编码为%1$s", "GPTLicenseHelper_4", "ai-gai-core", number);
            }
            // 缓存查询结果，设置过期时间1小时
            tokenCache.put(licCacheKey, name, 1, TimeUnit.HOURS);
            logger.info("【Agent 平台许可】查询对应许可名称-结束，groupId:{},name:{}", groupId, name);
            return name;
        } else {
            String message = ResManager.loadKDString("许可分组ID:%s 不存在", "GPTLicenseHelper_5", "ai-gai-core");
            ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR, String.format(message, groupId));
            // A missing group record is an error, not an empty name.
            throw new KDBizException(errorCode);
        }
    }


    /**
     * 提示词已绑定许可分组【gai_prompt：blgids】
     *
     * @param promptId IQA  结构数据ID
     * @return LicenseResult
     */
    private static LicenseResult usePromptByV6(long promptId) {
        // Reads only the comma-separated blgids field of the prompt.
        DynamicObject prompt = QueryServiceHelper.queryOne(PROMPT_CODE, "blgids", new QFilter[]{new QFilter("id", "=", promptId)});
        LicenseResult licenseResult;
        if (Objects.nonNull(prompt)) {
            String blgids = prompt.getString("blgids");
            logger.info("lic check data,promptId:{},blgids:{}", promptId, blgids);
            licenseResult = checkBlgids(blgids);
        } else {
            // A prompt that does not exist fails with PRAMPT_NO_EXIET_ERROR instead of a license
            // error.
            licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.PRAMPT_NO_EXIET_ERROR));
        }
        return licenseResult;

    }

    /**
     * 执行精灵已绑定许可分组 【gai_process：blgids】
     *
     * @param processId IQA  结构数据ID
     * @return
     */
    private static LicenseResult useProcessByV6(long processId) {
        // Same rule as for prompts, applied to the process's blgids field.
        DynamicObject process = QueryServiceHelper.queryOne(PROCESS_CODE, "blgids", new QFilter[]{new QFilter("id", "=", processId)});
        LicenseResult licenseResult;
        if (Objects.nonNull(process)) {
            String blgids = process.getString("blgids");
            logger.info("lic check data,processId:{},blgids:{}", processId, blgids);
            licenseResult = checkBlgids(blgids);
        } else {
            licenseResult = new LicenseResult(false);
            // A process that does not exist fails with PROCESS_NO_EXIET_ERR.
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.PROCESS_NO_EXIET_ERR));
        }
        return licenseResult;
    }

    /**
     * 判断许可清单权限 blgids
     *
     * @param blgids 许可分组ID，逗号分隔
     * @return
     */
    @NotNull
    private static LicenseResult checkBlgids(String blgids) {
        boolean use = false;
        // The groups are checked for the user of the current request.
        long currUserId = RequestContext.get().getCurrUserId(); //执行人ID

        LicenseResult licenseResult = new LicenseResult(use);
        // An empty binding falls back to the BLG.GAI group instead of denying access.
        if (StringUtils.isNotEmpty(blgids)) {
            String[] ids = blgids.split(",");
            for (String id : ids) {
                try {
                    long groupId = Long.parseLong(id);
                    // Ids no longer defined in BLG are skipped, so an object bound only to removed
                    // groups is denied.
                    if (!BLG.exists(groupId)) { //跳过已经移除的BLG
                        continue;
                    }
                    use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, groupId);
                    // Holding any one bound group is enough, so the loop stops at the first match.
                    if (use) {
                        break;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric id fails with LIC_BIND_DATA_ERR; checkLicData turns this into
                    // a failed result with that code.
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.LIC_BIND_DATA_ERR));
                }
            }
        } else {
            // An unbound object requires the BLG.GAI group.
            use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, BLG.GAI.getGroupId());
        }
        if (use) {
            licenseResult.setHasLicense(true);
        } else {
            // 拼接提示
            boolean multiple = false;
            // Builds the bracketed list of required group names for the error message.
            StringBuilder msgbuild = new StringBuilder();
            msgbuild.append('【');
            if (StringUtils.isNotEmpty(blgids)) {
                String[] ids = blgids.split(",");
                int size = ids.length;
                if (size > 1) {
                    multiple = true;
                }
                // 拼接名称
                for (int i = 0; i < size - 1; i++) {
                    long groupId = Long.parseLong(ids[i]);
                    BLG blg = BLG.parse(groupId);
                    if (Objects.nonNull(blg)) {
                        // Binding the PRO group adds the "any of" suffix even when it is the only
                        // id.
                        if (BLG.PRO.getGroupId() == groupId) {
                            multiple = true;
                        }
                        msgbuild.append(blg.getName()).append(',');
                    }
                }
                //最后一个
                long groupId = Long.parseLong(ids[size - 1]);
                if (BLG.PRO.getGroupId() == groupId) {
                    multiple = true;
                }
                BLG blg = BLG.parse(groupId);
                if (Objects.nonNull(blg)) {
                    msgbuild.append(blg.getName());
                }
            } else {
                msgbuild.append(BLG.GAI.getName());
            }
            msgbuild.append('】');
            if (multiple) {
                String message = ResManager.loadKDString("中任一", "GPTLicenseHelper_6", "ai-gai-core");
                msgbuild.append(message);
            }
            // The bracketed list is formatted into LIC_ASSISTANT_ERR's message template.
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.LIC_ASSISTANT_ERR.getCode(), String.format(GaiErrorCode.LIC_ASSISTANT_ERR.getMsg(),
                    msgbuild.toString()));
            licenseResult.setHasLicense(false);
            licenseResult.setErrorCode(errorCode);
        }
        return licenseResult;
    }

    /**
     * LicenseServiceHelper.checkGroup
     * @param groupNum
     * @return
     */
    private static LicenseCheckResult checkGroupCached(String groupNum) {
        // Computes the tenant-level check once per group number for each thread until the cache is
        // cleared.
        return CHECK_GROUP_CACHE.get().computeIfAbsent(groupNum, LicenseServiceHelper::checkGroup);
    }

    /**
     * LicenseServiceHelper.checkUserInGroup
     * @param userId
     * @param groupId
     * @return
     */
    private static LicenseCheckResult checkUserInGroupCached(long userId, long groupId) {
        // Keys combine user and group, e.g. user 5 and group 606 give "5_606".
        String cacheKey = userId + "_" + groupId;
        return CHECK_USER_IN_GROUP_CACHE.get().computeIfAbsent(cacheKey, k -> LicenseServiceHelper.checkUserInGroup(userId, groupId));
    }

    /**
     * 清空缓存
     */
    public static void clearCheckGroupCache() {
        // remove drops each thread's map so the next get starts empty; without it, pooled threads
        // could reuse stale license results in later requests.
        CHECK_GROUP_CACHE.remove();
        CHECK_USER_IN_GROUP_CACHE.remove();
    }
}
