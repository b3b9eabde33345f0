/*
 * Calls tools on an MCP server over HTTP SSE, driven by a JSON tool config that carries a url and
 * an authtype. Each call parses the config and either appends an API key to the url query or
 * builds auth headers (an API key header, or an access token fetched through
 * CosmicAccessTokenAuthHandler). It then splits the url into a base uri and an endpoint and opens
 * a fresh HttpSseMcpSyncClient to run one initialize plus callTool or listTools exchange. No
 * connection or token is kept between calls. callApi wraps toolsCall and turns its result or any
 * exception into a BaseResult.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.agent.tool.hander.CosmicAccessTokenAuthHandler;
import kd.ai.gai.core.agent.tool.mcp.client.HttpSseMcpSyncClient;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.mcp.SseUrlInfo;
import kd.ai.gai.core.trace.entity.BaseResult;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MCPService extends APIService{

    private static final Log logger = LogFactory.getLog(MCPService.class);
    /**
     * Serializes the CallToolResult into the JSON text returned inside BaseResult.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Returns a new instance on every call; instances hold only the mapper, so nothing is shared
     * between callers.
     */
    public static MCPService getService(){
        return new MCPService();
    }

    @Override
    public BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        return null;
    }

    @Override
    public BaseResult callApi(String toolConfig,BaseAPI api) {
        try {
            logger.info("执行调用MCP工具接口参数:{}", JSONObject.toJSONString(api));
            JSONObject toolParams = api.getToolParams();
            String operationId = api.getOperationId();
            McpSchema.CallToolResult callToolResult = toolsCall(operationId, toolParams,toolConfig);
            return new BaseResult(objectMapper.writeValueAsString(callToolResult));
        }catch (Exception e){
            BaseResult br=BaseResult.fail(e.getMessage());
            br.setData(new JSONObject());
            return br;
        }
    }

    private static String buildUrl(String url,String toolConfig) {
        AuthConfig config=parseAuthConfig(toolConfig);
        JSONObject toolConfigJo= JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())){
            // The cast relies on parseAuthConfig returning an APIKeyAuthConfig whenever authtype
            // is SERVICE.
            APIKeyAuthConfig apiKeyAuthConfig=(APIKeyAuthConfig) config;
            String location=apiKeyAuthConfig.getLocation();
            if (StringUtils.equalsIgnoreCase(location,"query")){
                String decoderApiKeyValue= ToolUtils.decoderToolAuthSecret(apiKeyAuthConfig.getParamValue());
                if (StringUtils.contains(url,"?")){
                    url =String.format("%s&%s=%s",url,apiKeyAuthConfig.getParamName(),decoderApiKeyValue);
                }else {
                    url=String.format("%s?%s=%s",url,apiKeyAuthConfig.getParamName(),decoderApiKeyValue);
                }
            }
        }
        return url;
    }

    @NotNull
    private static Map<String, String> buildAuthHeaders(String toolConfig) {
        Map<String,String> headers=new HashMap<>(1);
        AuthConfig config=parseAuthConfig(toolConfig);
        JSONObject toolConfigJo= JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())){
            APIKeyAuthConfig apiKeyAuthConfig=(APIKeyAuthConfig) config;
            String location=apiKeyAuthConfig.getLocation();
            if (StringUtils.equalsIgnoreCase(location,"header")){
                String decoderApiKeyValue=ToolUtils.decoderToolAuthSecret(apiKeyAuthConfig.getParamValue());
                headers.put(apiKeyAuthConfig.getParamName(),decoderApiKeyValue);
            }
        }else if (StringUtils.equalsIgnoreCase(at, AuthType.COSMIC_ACCESS_TOKEN.getType())){
            CosmicAccessTokenAuthConfig cosmicConfig=(CosmicAccessTokenAuthConfig)config;
            String clientId=cosmicConfig.getClient_id();
            String clientSecret=ToolUtils.decoderToolAuthSecret(cosmicConfig.getClient_secret());
            String accountId=cosmicConfig.getAccountId();
            String username=cosmicConfig.getUsername();
            String tokenUrl=cosmicConfig.getTokenUrl();
            String accessToken=null;
            StringBuilder sb = new StringBuilder();
            //区分获取access_token的版本
            if (tokenUrl.endsWith("api/login.do") || tokenUrl.indexOf("api/login.do")!=-1) {
                logger.info("使用苍穹6.0以下版本的OpenAPI.");
                accessToken=CosmicAccessTokenAuthHandler.getAccessTokenByAppToken(sb,tokenUrl, clientId, clientSecret, accountId, username);
            }else if (tokenUrl.endsWith("oauth2/getToken") || tokenUrl.indexOf("oauth2/getToken")!=-1){
                logger.info("使用苍穹6.0以上版本的OpenAPI.");
                accessToken=CosmicAccessTokenAuthHandler.getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
            }else {
                accessToken=CosmicAccessTokenAuthHandler.getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
            }
            // The token is sent under both header names. An empty or null token leaves the map
            // empty rather than sending a blank header.
            if (StringUtils.isNotEmpty(accessToken)){
                headers.put("access_token",accessToken);
                headers.put("accesstoken",accessToken);
            }
        }
        return headers;
    }

    /**
     * Returns null when the url cannot be parsed, because the reference is then never set.
     * initialize must run before callTool because MCP requires the handshake first. Checked
     * failures inside the callback are wrapped in RuntimeException and reach the caller.
     */
    public McpSchema.CallToolResult toolsCall(String toolName, Map<String,Object> parameters,String toolConfig) {
        logger.info("执行调用MCP工具:{}接口参数:{}", toolName, JSONObject.toJSONString(parameters));
        JSONObject configJo=JSONObject.parseObject(toolConfig);
        String url=configJo.getString("url");
        url = buildUrl(url,toolConfig);
        Map<String,String> headers=buildAuthHeaders(toolConfig);
        // The result is passed out of the lambda through an AtomicReference, because a lambda
        // cannot assign a local variable.
        final AtomicReference<McpSchema.CallToolResult> callToolResult=new AtomicReference<>();
        // The url is parsed after buildUrl, so a query-string API key ends up in the endpoint path
        // passed to the transport.
        SseUrlInfo sseUrlInfo=parseUrl(url);
        if(sseUrlInfo!=null) {
            HttpSseMcpSyncClient httpSseMcpSyncClient=new HttpSseMcpSyncClient();
            httpSseMcpSyncClient.withClient(httpSseMcpSyncClient.createMcpTransport(sseUrlInfo.getBaseUri(),sseUrlInfo.getEndpoint(),headers), mcpSyncClient -> {
                try {
                    mcpSyncClient.initialize();
                    McpSchema.CallToolRequest callToolRequest=new McpSchema.CallToolRequest(toolName,parameters);
                    logger.info("mcp callToolRequest:{}", JSONObject.toJSONString(callToolRequest));
                    McpSchema.CallToolResult result=mcpSyncClient.callTool(callToolRequest);
                    logger.info("mcp cllToolResult:{}", JSONObject.toJSONString(result));
                    callToolResult.set(result);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        return callToolResult.get();
    }

    /**
     * Follows the same url, header and client flow as toolsCall. A null cursor asks listTools for
     * the list from its start. Returns null if the url cannot be parsed.
     */
    public McpSchema.ListToolsResult toolsList(String toolConfig) {
        JSONObject configJo=JSONObject.parseObject(toolConfig);
        String url=configJo.getString("url");
        url = buildUrl(url,toolConfig);
        Map<String,String> headers=buildAuthHeaders(toolConfig);
        final AtomicReference<McpSchema.ListToolsResult> listToolsResult=new AtomicReference<>();
        SseUrlInfo sseUrlInfo=parseUrl(url);
        if(sseUrlInfo!=null) {
            HttpSseMcpSyncClient httpSseMcpSyncClient=new HttpSseMcpSyncClient();
            McpClientTransport mcpClientTransport=httpSseMcpSyncClient.createMcpTransport(sseUrlInfo.getBaseUri(), sseUrlInfo.getEndpoint(),headers);
            httpSseMcpSyncClient.withClient(mcpClientTransport, mcpSyncClient -> {
                try {
                    mcpSyncClient.initialize();
                    listToolsResult.set(mcpSyncClient.listTools(null));
                    logger.info("listToolsResult:{}", new ObjectMapper().writeValueAsString(listToolsResult));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        return listToolsResult.get();
    }

    private SseUrlInfo parseUrl(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            String query = uri.getQuery();
            if (path==null || path.isEmpty()){
                path="/sse";
            }
            if(StringUtils.isNotEmpty(query)){
                path=String.format("%s?%s",path, query);
            }
            String hostWithPort=host;
            // getPort is -1 when the url names no port, so the scheme's default port is left
            // implicit.
            if (port != -1) {
                hostWithPort=hostWithPort+":"+port;
            }
            return new SseUrlInfo(String.format("%s://%s", uri.getScheme(),hostWithPort),path);
        } catch (URISyntaxException e) {
            logger.error("Invalid URL",e);
        }
        return null;
    }

    @Override
    public Map<String,OperationParam> parserOperationParam(String toolConfig,String operationId) {
        return null;
    }

}
