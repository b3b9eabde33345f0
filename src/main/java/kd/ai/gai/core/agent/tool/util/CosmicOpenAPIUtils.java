/*
 * Turns an OpenAPI definition stored as an openapi_apilist record into a CosmicOpenAPIInfo that
 * holds the url, the headers and nested request and response parameter trees.
 * parserCosmicOpenAPIInfo first calls checkIsSupportCosmicOperationOpenAPI, which loads the record
 * and rejects it by platform version and by operation. It then branches on the service type:
 * operation, script and servlet APIs build trees from the record's body and response entry rows,
 * while custom APIs copy the model returned by CustomApiUtil. Entry rows point by pid to a parent
 * row id and are walked from pid "0". Fixed wrapper fields such as data, pageSize, errorCode or
 * rows are added around them, and setParamLevel renumbers nesting depth.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceResult;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 描述：苍穹已知OpenAPI解析工具类
 */
public class CosmicOpenAPIUtils {
    private static final Log logger = LogFactory.getLog(CosmicOpenAPIUtils.class);
    /**
     * Major version assumed when the platform reports an empty version string; at 6 it is above
     * the limit of 5 that restricts service types.
     */
    private static final int DEFAULT_COSMIC_VER = 6;
    /**
     * Header names dropped from operation, script and servlet header lists; matching uses
     * List.contains, so it is case-sensitive and a header named "content-type" would be kept.
     */
    private static final List<String> COMMON_HEADERS = Arrays.asList("accesstoken", "Content-Type", "Idempotency-Key");

    /**
     * 检测当前版本是否支持该OpenAPI
     *
     * @param apiId
     * @return
     */
    public static DynamicObject checkIsSupportCosmicOperationOpenAPI(Long apiId) {
        // Loads the API record by id through the cache; a missing record stops the whole parse
        // with a business exception.
        DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(apiId, "openapi_apilist");
        if (api == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到对应的API信息。",
                    "CosmicOpenAPIUtils_0", "ai-gai-core", new Object[0]));
        }
        // 获取服务类型
        int apiservicetype = api.getInt("apiservicetype");
        // OPERATION
        // CUSTOM
        // SCRIPT
        // SERVLET
        CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
        String version = getCosmicVer();
        logger.info("当前苍穹版本为：" + version);
        int cosmicMainVer = getCosmicMainVer(version);
        // 检查当前版本（大版本小于等于5）是否支持服务类型
        if (cosmicMainVer <= 5 && !CosmicOpenAPIConstant.OpenApiServiceType.getVer5SupportType().contains(type)) {
            throw new KDBizException(ResManager.loadKDString("当前版本暂不支持%s类型的OpenAPI。",
                    "CosmicOpenAPIUtils_1", "ai-gai-core", new Object[]{type}));
        }

        // 是否符合操作类型
        if (type == CosmicOpenAPIConstant.OpenApiServiceType.OPERATION) {
            //获取操作类型
            String operation = api.getString("operation");
            // Operation APIs must name one of nine operations, compared ignoring case; any other
            // operation string, including null, is rejected, so the request and response builders
            // later only see these names.
            if (!(ApiOperationType.DELETE.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.SUBMIT.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.UNSUBMIT.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.AUDIT.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.UNAUDIT.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.ENABLE.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.DISABLE.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.SAVE.getOp().equalsIgnoreCase(operation))) {
                throw new KDBizException(ResManager.loadKDString("暂不支持%1$s操作类型的自定义API。",
                        "CosmicOpenAPIUtils_2", "ai-gai-core", new Object[]{operation}));
            }
        }
        // The loaded record is returned so parserCosmicOpenAPIInfo can read its fields without
        // loading it again.
        return api;
    }

    /**
     * 解析苍穹OpenAPI入参，出参信息
     * @param apiId
     */
    public static CosmicOpenAPIInfo parserCosmicOpenAPIInfo(Long apiId) {
        // Validation runs first, so every branch below works on an existing record whose service
        // type and operation passed the version and operation checks.
        DynamicObject api = checkIsSupportCosmicOperationOpenAPI(apiId);
        CosmicOpenAPIInfo cosmicOpenAPIInfo = new CosmicOpenAPIInfo();
        // 获取服务类型
        int apiservicetype = api.getInt("apiservicetype");
        // This flag decides the shape of the operation response tree in buildOperationRespParam;
        // the script and servlet builders receive it too.
        Boolean withoutStatus = api.getBoolean("isoutparawithoutstatus");

        cosmicOpenAPIInfo.setUrl(api.getString("urlformat"));
        cosmicOpenAPIInfo.setName(api.getString("name"));
        cosmicOpenAPIInfo.setDescription(api.getString("discription"));
        cosmicOpenAPIInfo.setNumber(api.getString("number"));
        // The HTTP method is stored as its numeric code in string form; code 0 is treated as GET
        // on the next line.
        cosmicOpenAPIInfo.setHttpMethod(String.valueOf(api.getInt("httpmethod")));
        // With GET, only a query operation produces request parameters in
        // transformOperationOpenAPIParam; any other GET operation yields an empty request list.
        Boolean isGet = (api.getInt("httpmethod") == 0);

        CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
        // Operation APIs: headers are set only when header rows exist, while request and response
        // are always set, possibly to empty lists.
        if (type == CosmicOpenAPIConstant.OpenApiServiceType.OPERATION) {
            //获取操作类型
            String operation = api.getString("operation");
            // header
            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            if (headerentryentity != null && !headerentryentity.isEmpty()) {
                cosmicOpenAPIInfo.setHeaders(buildOperationOpenAPIHeaders(headerentryentity));
            }
            // request
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
            cosmicOpenAPIInfo.setRequest(transformOperationOpenAPIParam(withoutStatus,
                    "bodyentryentity", operation, isGet, bodyentryentity));

            // response
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            cosmicOpenAPIInfo.setResponse(transformOperationOpenAPIParam(withoutStatus,
                    "respentryentity", operation, isGet, respentryentity));

        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.CUSTOM) {
            // Custom APIs take their model from CustomApiUtil, keyed by the owning app's number
            // plus class and method names, so the app and both names must be present before the
            // lookup.
            String className = api.getString("classname");
            String methodName = api.getString("methodname");
            DynamicObject bizApp = api.getDynamicObject("appid");
            // The owning app is required because its number is part of the lookup key used below.
            if (bizApp == null) {
                throw new KDBizException(ResManager.loadKDString("自定义API所属应用为空，无法解析API信息。",
                        "CosmicOpenAPIUtils_3", "ai-gai-core", new Object[0]));
            }
            // 应用下自定义api接口信息
            if (!StringUtils.isNotEmpty(className) || !StringUtils.isNotEmpty(methodName)) {
                throw new KDBizException(ResManager.loadKDString("自定义API的类名或者方法名为空，无法解析API信息。",
                        "CosmicOpenAPIUtils_4", "ai-gai-core", new Object[0]));
            }

            CustomApiInfo customApiInfo = CustomApiUtil.getCustomApiInfo(bizApp.getString("number"), className, methodName);
            if (customApiInfo == null) {
                throw new KDBizException(ResManager.loadKDString("没有找到对应的API信息。",
                        "CosmicOpenAPIUtils_0", "ai-gai-core", new Object[0]));
            }

            // Request, response and headers are each set only when the custom model has entries,
            // otherwise those fields keep whatever CosmicOpenAPIInfo starts with.
            List<CustomApiParam> request = customApiInfo.getRequest();
            if (CollectionUtils.isNotEmpty(request)) {
                cosmicOpenAPIInfo.setRequest(transformCustomOpenAPIParam(request));
            }

            List<CustomApiParam> response = customApiInfo.getResponse();
            if (CollectionUtils.isNotEmpty(response)) {
                cosmicOpenAPIInfo.setResponse(transformCustomOpenAPIParam(response));
            }

            List<CustomApiHeader> headers = customApiInfo.getHeaders();
            if (CollectionUtils.isNotEmpty(headers)) {
                cosmicOpenAPIInfo.setHeaders(buildCustomOpenAPIHeader(headers));
            }

        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SCRIPT) {
            // header
            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            if (headerentryentity != null && !headerentryentity.isEmpty()) {
                cosmicOpenAPIInfo.setHeaders(buildOperationOpenAPIHeaders(headerentryentity));
            }
            // request
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
            // Script APIs share the header handling of operation APIs; their request is the bare
            // field tree and their response gets only the common envelope, with no
            // operation-specific wrappers.
            cosmicOpenAPIInfo.setRequest(transformScriptOpenAPIParam(withoutStatus, "bodyentryentity", bodyentryentity));

            // response
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            cosmicOpenAPIInfo.setResponse(transformScriptOpenAPIParam(withoutStatus, "respentryentity", respentryentity));

        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SERVLET) {
            // header
            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            if (headerentryentity != null && !headerentryentity.isEmpty()) {
                cosmicOpenAPIInfo.setHeaders(buildOperationOpenAPIHeaders(headerentryentity));
            }
            // request
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
            // Servlet APIs are built exactly like script APIs, through the parallel
            // transformServletOpenAPIParam.
            cosmicOpenAPIInfo.setRequest(transformServletOpenAPIParam(withoutStatus, "bodyentryentity", bodyentryentity));

            // response
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            cosmicOpenAPIInfo.setResponse(transformServletOpenAPIParam(withoutStatus, "respentryentity", respentryentity));
        } else {
            // Any service type outside the four handled ones fails here, including types that
            // passed the version check on newer platforms.
            throw new KDBizException(ResManager.loadKDString("当前版本暂不支持%s类型的OpenAPI。",
                    "CosmicOpenAPIUtils_1", "ai-gai-core", new Object[]{type}));
        }
        return cosmicOpenAPIInfo;
    }

    /**
     * Copies each custom header's name, description and example into a map with keys name, desc
     * and example; unlike the operation variant, no common header is filtered out.
     */
    private static List<Map<String, String>> buildCustomOpenAPIHeader(List<CustomApiHeader> request) {
        return request.stream().map(header -> {
            Map<String, String> map = new HashMap<>();
            map.put("name", header.getName());
            map.put("desc", header.getDesc());
            map.put("example", header.getExample());
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Maps header rows to the same name, desc and example keys, taking the example from
     * headervalue, then removes the names in COMMON_HEADERS while keeping row order.
     */
    private static List<Map<String, String>> buildOperationOpenAPIHeaders(DynamicObjectCollection headerentryentity) {
        return headerentryentity.stream().map(e -> {
            Map<String, String> map = new HashMap<>();
            map.put("name", e.getString("headername"));
            map.put("desc", e.getString("headerdes"));
            map.put("example", e.getString("headervalue"));
            return map;
        }).collect(Collectors.toList()).stream().filter(map -> !COMMON_HEADERS.contains(map.get("name"))).collect(Collectors.toList());
    }

    /**
     * Converts the top-level custom parameters one by one; nested children are handled inside
     * buildCustomOpenAPIParam.
     */
    private static List<CosmicOpenAPIParam> transformCustomOpenAPIParam(List<CustomApiParam> request) {
        return request.stream().map(param -> {
            return buildCustomOpenAPIParam(param);
        }).collect(Collectors.toList());
    }

    /**
     * Copies one custom parameter and, recursively, its children; required becomes "1" or "0", and
     * the level is taken from the source as is rather than recomputed by setParamLevel.
     */
    private static CosmicOpenAPIParam buildCustomOpenAPIParam(CustomApiParam param) {
        CosmicOpenAPIParam cosmicOpenAPIParam = new CosmicOpenAPIParam();
        cosmicOpenAPIParam.setParamName(param.getParamName());
        cosmicOpenAPIParam.setParamType(param.getParamType());
        cosmicOpenAPIParam.setExample(param.getExample());
        cosmicOpenAPIParam.setIsMust(param.isRequired() ? "1" : "0");
        cosmicOpenAPIParam.setDesc(param.getDesc());
        cosmicOpenAPIParam.setLevel(param.getLevel());
        if (CollectionUtils.isNotEmpty(param.getChildList())) {
            buildCustomOpenAPIParam(cosmicOpenAPIParam, param.getChildList());
        }
        return cosmicOpenAPIParam;
    }

    /**
     * Appends a converted copy of each child to the target's child list in source order; together
     * with the single-argument overload this walks the whole tree depth first.
     */
    private static void buildCustomOpenAPIParam(CosmicOpenAPIParam cosmicOpenAPIParam, List<CustomApiParam> child) {
        child.stream().forEach(param -> {
            CosmicOpenAPIParam subParam = buildCustomOpenAPIParam(param);
            cosmicOpenAPIParam.getChildList().add(subParam);
        });
    }

    /**
     * 转换脚本类参数信息
     *
     * @param withoutStatus
     * @param entryKey
     * @param entryentity
     * @return
     */
    private static List<CosmicOpenAPIParam> transformScriptOpenAPIParam(Boolean withoutStatus,
                                                                        String entryKey,
                                                                        DynamicObjectCollection entryentity) {
        // 分组获取参数信息
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = getOpenAPIParamByGroup(entryKey, entryentity);
        // Only response entries get the envelope; request entries are returned as the field tree
        // built from the rows.
        if (StringUtils.equalsIgnoreCase(entryKey, "respentryentity")) {
            List<CosmicOpenAPIParam> results = new ArrayList<>(0);
            // Both branches produce the same list: errorCode, message and status at level 1, then
            // data at level 1 whose children are the entity fields renumbered from level 2.
            if (withoutStatus) {
                // 公共(不输出的统一输出)
                List<CosmicOpenAPIParam> commonResultParams = buildAPIResultParam();
                results.addAll(commonResultParams);
                // data
                CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
                results.add(dataParam);

                // 实体数据(实体字段信息)
                dataParam.getChildList().addAll(cosmicOpenAPIParams);
                // Renumbering is needed because row levels come from the stored entry rows, while
                // under data the top fields must sit at level 2 and each deeper generation one
                // more.
                setParamLevel(dataParam.getLevel() + 1, cosmicOpenAPIParams);
            } else {
                // 公共(不输出的统一输出)
                List<CosmicOpenAPIParam> resultParams = buildAPIResultParam();

                // data
                CosmicOpenAPIParam data = buildOperationResultCommonParam("data");
                // 实体数据(实体字段信息)
                data.getChildList().addAll(cosmicOpenAPIParams);
                setParamLevel(data.getLevel() + 1, cosmicOpenAPIParams);

                results.addAll(resultParams);
                results.add(data);
            }
            return results;
        }
        return cosmicOpenAPIParams;

    }


    /**
     * 转换Servlet类参数信息
     *
     * @param withoutStatus
     * @param entryKey
     * @param entryentity
     * @return
     */
    private static List<CosmicOpenAPIParam> transformServletOpenAPIParam(Boolean withoutStatus,
                                                                         String entryKey,
                                                                         DynamicObjectCollection entryentity) {
        // 分组获取参数信息
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = getOpenAPIParamByGroup(entryKey, entryentity);
        // Same envelope rules as transformScriptOpenAPIParam: response entries get errorCode,
        // message, status and data in that order whatever withoutStatus holds, and request entries
        // are returned unchanged.
        if (StringUtils.equalsIgnoreCase(entryKey, "respentryentity")) {
            List<CosmicOpenAPIParam> results = new ArrayList<>(0);
            if (withoutStatus) {
                // 公共(不输出的统一输出)
                List<CosmicOpenAPIParam> commonResultParams = buildAPIResultParam();
                results.addAll(commonResultParams);
                // data
                CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
                results.add(dataParam);

                // 实体数据(实体字段信息)
                dataParam.getChildList().addAll(cosmicOpenAPIParams);
                setParamLevel(dataParam.getLevel() + 1, cosmicOpenAPIParams);
            } else {
                // 公共(不输出的统一输出)
                List<CosmicOpenAPIParam> resultParams = buildAPIResultParam();

                // data
                CosmicOpenAPIParam data = buildOperationResultCommonParam("data");
                // 实体数据(实体字段信息)
                data.getChildList().addAll(cosmicOpenAPIParams);
                setParamLevel(data.getLevel() + 1, cosmicOpenAPIParams);

                results.addAll(resultParams);
                results.add(data);
            }
            return results;
        }
        return cosmicOpenAPIParams;

    }

    /**
     * 分组获取参数信息
     *
     * @param entryKey
     * @param entryentity
     * @return
     */
    private static List<CosmicOpenAPIParam> getOpenAPIParamByGroup(String entryKey, DynamicObjectCollection entryentity) {
        // Body rows and response rows use different column names, so the key picks
        // paramname/paramtype or respparamname/respparamtype; any key other than bodyentryentity
        // is read as a response entry.
        String paramName = "bodyentryentity".equals(entryKey) ? "paramname" : "respparamname";
        String paramTypeName = "bodyentryentity".equals(entryKey) ? "paramtype" : "respparamtype";

        // Rows with an empty name are dropped before grouping, so they never appear, and rows
        // whose parent is a dropped row cannot be reached either.
        Supplier<Stream<DynamicObject>> supplier = () -> entryentity.stream().filter(it -> StringUtils.isNotEmpty(it.getString(paramName)));

        if (supplier.get() == null) {
            return Collections.emptyList();
        }
        Stream<DynamicObject> stream = supplier.get();
        // Groups rows by parent id in first-seen order, e.g. rows (id 11, pid 0, struct), (id 12,
        // pid 11), (id 13, pid 0) give {"0": [11, 13], "11": [12]}, and 12 ends up as the child of
        // 11. Reading starts at pid "0", so rows whose parent chain does not reach "0" are left
        // out.
        Map<String, List<DynamicObject>> pidMap = stream.collect(Collectors.groupingBy(it -> it.getString("pid"), LinkedHashMap::new, Collectors.toList()));
        return getOperationOpenAPIParam(pidMap, "0", entryKey, paramTypeName);
    }


    /**
     * 转换操作类参数信息
     *
     * @param withoutStatus
     * @param entryKey
     * @param operation
     * @param isGet
     * @param entryentity
     * @return
     */
    private static List<CosmicOpenAPIParam> transformOperationOpenAPIParam(Boolean withoutStatus,
                                                                           String entryKey,
                                                                           String operation,
                                                                           Boolean isGet,
                                                                           DynamicObjectCollection entryentity) {
        // 分组获取参数信息
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = getOpenAPIParamByGroup(entryKey, entryentity);
        // Response rows go to buildOperationRespParam; request rows are wrapped according to the
        // HTTP method and the operation.
        if (StringUtils.equalsIgnoreCase(entryKey, "respentryentity")) {
            return buildOperationRespParam(withoutStatus, operation, cosmicOpenAPIParams);
        } else { // 入参信息
            List<CosmicOpenAPIParam> results = new ArrayList<>(0);
            // get 请求参数是 pageSize，pageNo，data
            if (isGet) { // 查询
                if (ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)) {
                    List<CosmicOpenAPIParam> pageParams = buildOperationPageParam();
                    results.addAll(pageParams);
                    // data 下平铺实体字段
                    CosmicOpenAPIParam queryData = buildQueryOperationRequestDataParam();
                    queryData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(queryData.getLevel() + 1, cosmicOpenAPIParams);
                    results.add(queryData);
                }
            } else { // other 整体是一个json
                // For non-GET methods the body is one JSON: query uses the same page fields
                // followed by data, save wraps the fields in a multi-valued data array, and the
                // delete-like operations wrap them in one data object.
                if (ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)) {
                    // data
                    CosmicOpenAPIParam queryData = buildQueryOperationRequestDataParam();
                    queryData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(queryData.getLevel() + 1, cosmicOpenAPIParams);

                    List<CosmicOpenAPIParam> pageParams = buildOperationPageParam();

                    results.addAll(pageParams);
                    results.add(queryData);
                } else if (ApiOperationType.SAVE.getOp().equalsIgnoreCase(operation)) {
                    // data
                    CosmicOpenAPIParam saveData = buildSaveOperationRequestDataParam();
                    saveData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(saveData.getLevel() + 1, cosmicOpenAPIParams);
                    results.add(saveData);
                } else if (ApiOperationType.DELETE.getOp().equalsIgnoreCase(operation)
                        || ApiOperationType.SUBMIT.getOp().equalsIgnoreCase(operation)
                        || ApiOperationType.UNSUBMIT.getOp().equalsIgnoreCase(operation)
                        || ApiOperationType.AUDIT.getOp().equalsIgnoreCase(operation)
                        || ApiOperationType.UNAUDIT.getOp().equalsIgnoreCase(operation)
                        || ApiOperationType.ENABLE.getOp().equalsIgnoreCase(operation)
                        || ApiOperationType.DISABLE.getOp().equalsIgnoreCase(operation)) {
                    // data
                    CosmicOpenAPIParam deleteData = buildDeleteOperationRequestDataParam();
                    deleteData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(deleteData.getLevel() + 1, cosmicOpenAPIParams);
                    results.add(deleteData);
                }
            }
            // An operation that matches none of the branches yields an empty request list.
            return results;
        }
    }

    /**
     * Sets every parameter in the list to begin and each child list to one more, recursively; e.g.
     * begin 2 puts fields at 2, their children at 3 and grandchildren at 4. The passed objects are
     * changed in place.
     */
    private static void setParamLevel(int begin, List<CosmicOpenAPIParam> cosmicOpenAPIParams) {
        cosmicOpenAPIParams.stream().forEach(param -> {
            param.setLevel(begin);
            if (CollectionUtils.isNotEmpty(param.getChildList())) {
                setParamLevel(begin + 1, param.getChildList());
            }
        });
    }

    /**
     * page条件
     *
     * @return
     */
    private static List<CosmicOpenAPIParam> buildOperationPageParam() {
        // Builds pageSize (example 10) and pageNo (example 1) as optional integer fields at level
        // 1, in that order.
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(2);
        CosmicOpenAPIParam pageSize = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.INTEGER.getType(),
                "pageSize", 1, "1", ResManager.loadKDString("每页条数",
                        "CosmicOpenAPIUtils_5", "ai-gai-core", new Object[0]),
                "10", Boolean.FALSE);
        cosmicOpenAPIParams.add(pageSize);

        CosmicOpenAPIParam pageNo = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.INTEGER.getType(),
                "pageNo", 1, "1", ResManager.loadKDString("页数",
                        "CosmicOpenAPIUtils_6", "ai-gai-core", new Object[0]),
                "1", Boolean.FALSE);
        cosmicOpenAPIParams.add(pageNo);
        return cosmicOpenAPIParams;
    }

    /**
     * 构建公共返回
     *
     * @return
     */
    private static List<CosmicOpenAPIParam> buildAPIResultParam() {
        // Builds new errorCode, message and status objects at level 1 on each call, so separate
        // trees never share them.
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(2);
        // errorCode
        CosmicOpenAPIParam errorCode = buildOperationResultCommonParam("errorCode");
        cosmicOpenAPIParams.add(errorCode);
        // message
        CosmicOpenAPIParam message = buildOperationResultCommonParam("message");
        cosmicOpenAPIParams.add(message);
        // status
        CosmicOpenAPIParam status = buildOperationResultCommonParam("status");
        cosmicOpenAPIParams.add(status);
        return cosmicOpenAPIParams;
    }

    /**
     * 操作类型(查询)为请求参数是一个 传入整个json
     *
     * @return
     */
    private static CosmicOpenAPIParam buildQueryOperationRequestDataParam() {
        // All three data wrappers are level-1 data fields with required "1" and an empty example;
        // the query and delete-like ones are single objects.
        return buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.OBJECT.getType(),
                "data", 1, "1", "data",
                "", Boolean.FALSE);
    }


    /**
     * 操作类型(保存)为请求参数是一个 传入整个json
     *
     * @return
     */
    private static CosmicOpenAPIParam buildSaveOperationRequestDataParam() {
        // Save alone is multi-valued and typed as an object array; paramTypeTransform leaves that
        // type as it is.
        return buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType(),
                "data", 1, "1", "data",
                "", Boolean.TRUE);
    }

    /**
     * 操作类型(删除等)的请求参数 data
     * 用于下面的操作
     * delete, audit, unaudit, submit, unsubmit, enable, disable
     *
     * @return
     */
    private static CosmicOpenAPIParam buildDeleteOperationRequestDataParam() {
        return buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.OBJECT.getType(),
                "data", 1, "1", "data",
                "", Boolean.FALSE);
    }

    /**
     * 操作类型返回参数 非（公共）
     *
     * @param withoutStatus
     * @param operation
     * @param entryParams
     * @return
     */
    private static List<CosmicOpenAPIParam> buildOperationRespParam(Boolean withoutStatus, String operation, List<CosmicOpenAPIParam> entryParams) {
        // With withoutStatus set, the list is errorCode, message, status and data, and data's
        // children come from the operation's own result model. Otherwise the top-level keys come
        // from getOperationResultType, and each key other than data goes through
        // buildOperationResultCommonParam.
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(0);
        if (withoutStatus) {
            // 公共(不输出的统一输出)
            List<CosmicOpenAPIParam> commonResultParams = buildAPIResultParam();
            cosmicOpenAPIParams.addAll(commonResultParams);
            // data
            CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
            cosmicOpenAPIParams.add(dataParam);
            // output 输出模型
            ApiServiceResult result = ApiService.valueOf(operation.toUpperCase()).getResultType();
            Map<String, Object> data = (Map<String, Object>) JsonUtil.toJSON(result);
            // 构建 data 内部属性 rows
            List<CosmicOpenAPIParam> dataSubParams = buildOperationRespDataSubParam(data, dataParam.getLevel() + 1,
                    operation, entryParams);
            dataParam.getChildList().addAll(dataSubParams);
        } else {
            // 输出模型
            Map<String, Object> data = getOperationResultType(operation);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                CosmicOpenAPIParam param = null;
                if (StringUtils.equalsIgnoreCase(key, "data")) {
                    // data
                    CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
                    cosmicOpenAPIParams.add(dataParam);

                    // The value under data is cast to a map, so the model's data must serialize as
                    // an object for this branch to work.
                    Map<String, Object> dataChild = (Map<String, Object>) entry.getValue();
                    // 构建 data 内部属性 rows
                    List<CosmicOpenAPIParam> dataSubParams = buildOperationRespDataSubParam(dataChild, dataParam.getLevel() + 1,
                            operation, entryParams);
                    dataParam.getChildList().addAll(dataSubParams);
                } else {
                    // Keys other than errorCode, message, status or data get an empty
                    // CosmicOpenAPIParam from buildOperationResultCommonParam, and that object is
                    // still added.
                    param = buildOperationResultCommonParam(key);
                    cosmicOpenAPIParams.add(param);
                }
            }
        }
        return cosmicOpenAPIParams;
    }

    /**
     * 构建 data 内部属性
     *
     * @param data
     * @param level
     * @param operation
     * @param entryParams
     * @return
     */
    private static List<CosmicOpenAPIParam> buildOperationRespDataSubParam(Map<String, Object> data, int level, String operation,
                                                                           List<CosmicOpenAPIParam> entryParams) {
        // Only the keys known here become parameters, so data's children follow the key order of
        // the given map and any unlisted key is dropped.
        List<CosmicOpenAPIParam> params = new ArrayList<>(0);
        CosmicOpenAPIParam param = null;
        for (Map.Entry<String, Object> entryChild : data.entrySet()) {
            if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "result")) {
                // result is a multi-valued object array whose example is the model value wrapped
                // in quote characters; its children depend on the operation.
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType(),
                        "result", level, "1", ResManager.loadKDString("返回结果详细信息",
                                "CosmicOpenAPIUtils_7", "ai-gai-core", new Object[0]),
                        "\"" + entryChild.getValue() + "\"", Boolean.TRUE);
                handlerOperationResultParam(param, operation);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "failCount")) {
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "failCount", level, "1", ResManager.loadKDString("操作失败数量",
                                "CosmicOpenAPIUtils_8", "ai-gai-core", new Object[0]),
                        "\"" + "2" + "\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "successCount")) {
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "successCount", level, "1", ResManager.loadKDString("操作成功数量",
                                "CosmicOpenAPIUtils_9", "ai-gai-core", new Object[0]),
                        "\"" + "2" + "\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "pageSize")) {
                // pageSize takes its example from the model value in quotes, e.g. 10 becomes "10"
                // with the quote characters included; pageNo below uses a fixed quoted 2 instead.
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.INTEGER.getType(),
                        "pageSize", level, "1", ResManager.loadKDString("每页条数",
                                "CosmicOpenAPIUtils_5", "ai-gai-core", new Object[0]),
                        "\"" + entryChild.getValue() + "\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "pageNo")) {
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.INTEGER.getType(),
                        "pageNo", level, "1", ResManager.loadKDString("页数",
                                "CosmicOpenAPIUtils_6", "ai-gai-core", new Object[0]),
                        "\"" + "2" + "\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "filter")) {
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "filter", level, "1", ResManager.loadKDString("查询条件",
                                "CosmicOpenAPIUtils_10", "ai-gai-core", new Object[0]),
                        "[enable is not null  AND enable != '' AND enable != ' ']", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "lastPage")) {
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.BOOLEAN.getType(),
                        "lastPage", level, "1", "", "", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "totalCount")) {
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.INTEGER.getType(),
                        "totalCount", level, "1", ResManager.loadKDString("总条数",
                                "CosmicOpenAPIUtils_11", "ai-gai-core", new Object[0]),
                        "20", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "rows")) {
                // rows receives the entity field tree; since rows sits at the given level, the
                // fields are renumbered from level + 1, e.g. data at 1, rows at 2, fields at 3.
                param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType(),
                        "rows", level, "1", ResManager.loadKDString("返回结果详细信息",
                                "CosmicOpenAPIUtils_7", "ai-gai-core", new Object[0]),
                        "", Boolean.TRUE);
                // The entryParams objects themselves become rows' children, so the renumbering on
                // the next line changes them in place.
                param.getChildList().addAll(entryParams);
                setParamLevel(param.getLevel() + 1, entryParams);
                params.add(param);
            }
        }
        return params;
    }

    /**
     * 构建操作结果 result 的下级字段
     *
     * @param resultParam
     * @param operation
     */
    private static void handlerOperationResultParam(CosmicOpenAPIParam resultParam, String operation) {
        // Save results get id, number, type, keys and billStatus; the delete-like operations get
        // errors first, then id, number and billStatus; any other operation, such as query, leaves
        // result without children. Every child sits one level below result.
        List<CosmicOpenAPIParam> params = new ArrayList<>(0);
        // 公共字段
        CosmicOpenAPIParam resultParamChild = null;
        List<String> commonFileds = new ArrayList<>(0);
        if (StringUtils.equalsIgnoreCase(operation, ApiOperationType.SAVE.getOp())) {
            commonFileds = Arrays.asList("id", "number", "type", "keys", "billStatus");
        } else if (StringUtils.equalsIgnoreCase(operation, ApiOperationType.DELETE.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.SUBMIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.UNSUBMIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.UNAUDIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.AUDIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.ENABLE.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.DISABLE.getOp())) {
            commonFileds = Arrays.asList("id", "number", "billStatus");
            resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.ARRAY_STRING.getType(),
                    "errors", resultParam.getLevel() + 1, "1", "",
                    "", Boolean.FALSE);
            params.add(resultParamChild);
        }
        // Names are matched back to types: keys is an object, billStatus a boolean and the rest
        // strings.
        for (String filedName : commonFileds) {
            if (StringUtils.equalsIgnoreCase(filedName, "id")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "id", resultParam.getLevel() + 1, "1", "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "number")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "number", resultParam.getLevel() + 1, "1", "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "type")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "type", resultParam.getLevel() + 1, "1", "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "keys")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.OBJECT.getType(),
                        "keys", resultParam.getLevel() + 1, "1", "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "billStatus")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.BOOLEAN.getType(),
                        "billStatus", resultParam.getLevel() + 1, "1", "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            }
        }
        // 回填下级
        resultParam.getChildList().addAll(params);
    }


    /**
     * 获取操作结果类型 <String,Object>
     * @param operation
     * @return
     */
    private static Map<String, Object> getOperationResultType(String operation) {
        // Unlike the withoutStatus path, the result model is first passed to
        // OpenApiResult.builder().success, and the map is made from the object that call returns,
        // so its top-level keys are whatever that object serializes to.
        ApiServiceResult result = ApiService.valueOf(operation.toUpperCase()).getResultType();
        OpenApiResult openApiResult = OpenApiResult.builder().success(result);
        return (Map<String, Object>) JsonUtil.toJSON(openApiResult);
    }

    /**
     * 构建公共返回结果
     *
     * @param key
     * @return
     */
    private static CosmicOpenAPIParam buildOperationResultCommonParam(String key) {
        // Builds fixed level-1 definitions for errorCode, message, status and data; any other key
        // returns a fresh CosmicOpenAPIParam with no fields set.
        CosmicOpenAPIParam param = new CosmicOpenAPIParam();
        if (StringUtils.equalsIgnoreCase(key, "errorCode")) {
            param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                    "errorCode", 1, "1", ResManager.loadKDString("错误码",
                            "CosmicOpenAPIUtils_12", "ai-gai-core", new Object[0]),
                    ResManager.loadKDString("成功时为0，失败时会返回错误码如400",
                            "CosmicOpenAPIUtils_13", "ai-gai-core", new Object[0]), Boolean.FALSE);
        } else if (StringUtils.equalsIgnoreCase(key, "message")) {
            param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                    "message", 1, "1", ResManager.loadKDString("接口调用错误信息",
                            "CosmicOpenAPIUtils_14", "ai-gai-core", new Object[0]),
                    "true/false", Boolean.FALSE);
        } else if (StringUtils.equalsIgnoreCase(key, "status")) {
            param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.BOOLEAN.getType(),
                    "status", 1, "1", ResManager.loadKDString("接口访问是否成功",
                            "CosmicOpenAPIUtils_15", "ai-gai-core", new Object[0]),
                    ResManager.loadKDString("成功时为空，失败时会返回错误信息如“操作失败”",
                            "CosmicOpenAPIUtils_16", "ai-gai-core", new Object[0]), Boolean.FALSE);
        } else if (StringUtils.equalsIgnoreCase(key, "data")) {
            param = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.OBJECT.getType(),
                    "data", 1, "1", ResManager.loadKDString("结果数据",
                            "CosmicOpenAPIUtils_17", "ai-gai-core", new Object[0]),
                    "{}", Boolean.FALSE);
        }
        return param;
    }


    /**
     * 构建苍穹apiParam
     *
     * @param paramType
     * @param paramName
     * @param level
     * @param isMust
     * @param desc
     * @param example
     * @param isMulValue
     * @return
     */
    private static CosmicOpenAPIParam buildCosmicOpenAPIParam(String paramType, String paramName, int level,
                                                              String isMust, String desc, Object example, Boolean isMulValue) {
        // paramType holds the converted type, while cosmicParamType keeps the platform type as
        // given, so both remain available on the result.
        CosmicOpenAPIParam param = new CosmicOpenAPIParam();
        param.setParamType(paramTypeTransform(paramType, isMulValue));
        param.setCosmicParamType(paramType);
        param.setParamName(paramName);
        param.setLevel(level);
        param.setIsMust(isMust);
        param.setDesc(desc);
        param.setExample(example);
        param.setMulValue(isMulValue);
        return param;
    }


    /**
     * 转换苍穹参数类型
     *
     * @param paramType
     * @return
     */
    private static String paramTypeTransform(String paramType, Boolean isMulValue) {
        // 结构转换
        if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.STRUCT.getType())) {
            // Struct becomes an object array when multi-valued and an object otherwise; isMulValue
            // is unboxed here, so it must be non-null for struct types.
            return isMulValue ? CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType() :
                    CosmicOpenAPIConstant.DataType.OBJECT.getType();
        } else if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.ENTRIES.getType())) {
            // 明细转换
            return CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType();
        } else if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.DECIMAL.getType())) {
            // Decimal maps to float, and date or date-time map to string; boolean is returned in
            // its canonical spelling, flex becomes object, and any other type, including null, is
            // returned unchanged.
            return CosmicOpenAPIConstant.DataType.FLOAT.getType();
        } else if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.DATE_TIME.getType())
                || StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.DATE.getType())) {
            // 日期转String
            return CosmicOpenAPIConstant.DataType.STRING.getType();
        } else if (CosmicOpenAPIConstant.DataType.BOOLEAN.getType().equalsIgnoreCase(paramType)) {
            return CosmicOpenAPIConstant.DataType.BOOLEAN.getType();
        } else if (CosmicOpenAPIConstant.DataType.FLEX.getType().equalsIgnoreCase(paramType)) {
            return CosmicOpenAPIConstant.DataType.OBJECT.getType();
        }
        return paramType;
    }

    /**
     * 转换操作请求，返回类型参数
     *
     * @param pidMap
     * @param operationReqParent
     * @param entryKey
     * @return
     */
    private static List<CosmicOpenAPIParam> getOperationOpenAPIParam(Map<String, List<DynamicObject>> pidMap,
                                                                     String operationReqParent,
                                                                     String entryKey, String dataTypeName) {
        // Returns an empty list when no rows hang under the given parent id, which is what ends
        // the recursion.
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(0);
        if (pidMap == null || pidMap.isEmpty() || !CollectionUtils.isNotEmpty(pidMap.get(operationReqParent))) {
            return cosmicOpenAPIParams;
        }
        List<DynamicObject> child = pidMap.get(operationReqParent);
        Iterator<DynamicObject> iterator = child.iterator();
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            // The raw type is compared to entries and struct with exact case, unlike in
            // paramTypeTransform; only rows of those two types are searched for children, using
            // their own id.
            String dataType = obj.getString(dataTypeName);
            // 构建当前行参数
            CosmicOpenAPIParam cosmicOpenAPIParam = buildOperationOpenAPIParam(entryKey, obj);
            cosmicOpenAPIParams.add(cosmicOpenAPIParam);
            if (CosmicOpenAPIConstant.DataType.ENTRIES.getType().equals(dataType)
                    || CosmicOpenAPIConstant.DataType.STRUCT.getType().equals(dataType)) {
                //明细或结构递归查找下级参数
                List<CosmicOpenAPIParam> entryParams = getOperationOpenAPIParam(pidMap, obj.getString("id"), entryKey, dataTypeName);
                // Children found by recursion are attached in group order; their levels keep the
                // stored row values until a caller runs setParamLevel.
                cosmicOpenAPIParam.getChildList().addAll(entryParams);
            }
        }
        return cosmicOpenAPIParams;
    }

    /**
     * 构建入参或出参字段参数
     *
     * @param dynamicObject
     * @return
     */
    private static CosmicOpenAPIParam buildOperationOpenAPIParam(String entryKey, DynamicObject dynamicObject) {
        // Each attribute is read from the body columns or the response columns, depending on
        // entryKey.
        String paramName = ("bodyentryentity".equals(entryKey)) ? "paramname" : "respparamname";
        String paramType = ("bodyentryentity".equals(entryKey)) ? "paramtype" : "respparamtype";
        String isMust = ("bodyentryentity".equals(entryKey)) ? "must" : "respparammust";
        String example = ("bodyentryentity".equals(entryKey)) ? "example" : "respexample";
        String desc = ("bodyentryentity".equals(entryKey)) ? "bodyparamdes" : "respdes";
        String levelName = ("bodyentryentity".equals(entryKey)) ? "body_level" : "resp_level";
        String isMulValue = ("bodyentryentity".equals(entryKey)) ? "is_req_mul_value" : "is_resp_mul_value";

        String isMustValue = dynamicObject.getString(isMust);
        // The required flag becomes "1" when it equals the platform's yes value or "1", ignoring
        // case, and "0" for everything else, including empty.
        if (StringUtils.equalsIgnoreCase(isMustValue, CosmicOpenAPIConstant.getOpenApiParamMustYes()) || StringUtils.equalsIgnoreCase(isMustValue, "1")) {
            isMustValue = "1";
        } else {
            isMustValue = "0";
        }
        return buildCosmicOpenAPIParam(dynamicObject.getString(paramType),
                dynamicObject.getString(paramName), dynamicObject.getInt(levelName),
                isMustValue, dynamicObject.getString(desc), dynamicObject.getString(example),
                dynamicObject.getBoolean(isMulValue));
    }


    /**
     * 获取苍穹大版本
     *
     * @param version
     * @return
     */
    private static int getCosmicMainVer(String version) {
        // Takes the first dot-separated segment as the major version, e.g. "7.0.1" gives 7; an
        // empty version gives DEFAULT_COSMIC_VER, and a non-numeric first segment makes
        // Integer.parseInt throw NumberFormatException.
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            String firstPart = split[0];
            return Integer.parseInt(firstPart);
        }
        return DEFAULT_COSMIC_VER;
    }

    /**
     * 获取当前苍穹版本
     *
     * @return
     */
    private static String getCosmicVer() {
        // Reads the version recorded for cosmic_bos and trims it to three segments.
        IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
        return removeLastVersion(csVersion.getVersion());
    }

    /**
     * 获取苍穹版本（四段版本号剔除最后一位）
     * 处理格式为【x.y.z】
     *
     * @param version
     * @return
     */
    private static String removeLastVersion(String version) {
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }

    /**
     * 从配置中获取apiID
     *
     * @param configJo
     * @param operationId
     * @return
     */
    public static Long getApiIdByConfig(JSONObject configJo, String operationId) {
        // Returns null when apiList is absent or empty, and again at the end when no entry
        // matches.
        JSONArray apiList = configJo.getJSONArray("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject apiJo = apiList.getJSONObject(i);
            String operaId = apiJo.getString("operationId");
            // The first entry whose operationId equals the given id ignoring case wins; its
            // openApiId string is parsed as a Long, so a non-numeric value throws
            // NumberFormatException.
            if (StringUtils.equalsIgnoreCase(operaId, operationId)) {
                return Long.parseLong(apiJo.getString("openApiId"));
            }
        }
        return null;
    }

}
