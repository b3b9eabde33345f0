/*
 * Single-method contract: the caller passes the request description as an APIParam and reads the
 * outcome from the returned BaseResult.
 */
package kd.ai.gai.core.agent.tool.hander;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.trace.entity.BaseResult;

/**
 * 按一种鉴权方式调用工具接口。实现类由 OpenAPIAuthHandlerFactory 按 AuthType 选出，
 * 每次调用都是新实例；结果的 data 中 "output" 为接口返回的原始文本。
 */
public interface IOpenAPIHandler {

    BaseResult call(APIParam params);
}
