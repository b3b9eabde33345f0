/*
 * Base type for model request parameters. Subclasses supply style presets through setLlmStyle and
 * per-style setting descriptions through getDefaultTypeParam, while this class carries stream
 * options, an unserialized input token count and the localized labels.
 */
package kd.ai.gai.core.domain.llm.base;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.ai.gai.core.domain.llm.ModelParamLang;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * prompt请求参数
 */
public abstract class LlmParam {

    protected abstract void setLlmStyle(LlmStyle type, String llmParamJson);

    /**
     * Serializable holder for stream options; include_usage starts as true.
     */
    public static class Options implements Serializable {
        private Boolean include_usage = true;

        public Boolean getInclude_usage() {
            return include_usage;

        }

        public void setInclude_usage(Boolean include_usage) {
            this.include_usage = include_usage;
        }
    }

    /**
     * Stays null until setStream_options is called.
     */
    private Options stream_options;

    public Options getStream_options() {
        return stream_options;
    }

    public void setStream_options(Options stream_options) {
        this.stream_options = stream_options;
    }

    @JSONField(serialize = false)
    private int inPutToken;

    public int getInPutToken() {
        return inPutToken;
    }

    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    public abstract JSONObject getDefaultTypeParam(LlmStyle type);

    /**
     * Key name that subclasses put into their setting descriptions; subclasses may override it.
     */
    public String maxTokensKey() {
        return "max_tokens";
    }

    /**
     * Excluded from JSON; supplies the text labels that subclasses read in getDefaultTypeParam.
     */
    @JSONField(serialize = false)
    protected ModelParamLang modelParamLang = new ModelParamLang();
}
