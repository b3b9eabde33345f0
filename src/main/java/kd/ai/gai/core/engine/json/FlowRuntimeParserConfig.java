/*
 * A fastjson ParserConfig whose constructor turns auto-typing off, accepts a fixed list of package
 * prefixes plus ErrorCode, and registers a custom deserializer for ErrorCode.
 */
package kd.ai.gai.core.engine.json;

import com.alibaba.fastjson.parser.ParserConfig;

import kd.ai.gai.core.flow.serialize.deserializer.BosErrorCodeDeserializer;
import kd.bos.exception.ErrorCode;

/**
 * fastjson parser settings for the documents the flow engine writes with class names
 * (SerializerFeature.WriteClassName): runtime documents, resume data, cached callback messages.
 * Auto-typing stays off; only the types named here and those added with addAccept may be
 * rebuilt from an "@type" key. A new config already accepts this module's own classes (messages,
 * callback messages, flow runtime beans such as InterruptInfo and ResumePoint, domain beans kept
 * in flow variables) and the host's ErrorCode, which is read through its own deserializer because
 * it has no setters.
 */
public class FlowRuntimeParserConfig extends ParserConfig {

    /**
     * Package prefixes whose classes may be named in a document. All are this module's own code.
     */
    private static final String[] OWN_PACKAGES = {
            "kd.ai.gai.core.engine.",
            "kd.ai.gai.core.domain.",
            "kd.ai.gai.core.flow.",
            "kd.ai.gai.core.trace.entity.",
            "kd.ai.gai.flow.",
    };

    public FlowRuntimeParserConfig() {
        super();
        // With auto-type off, fastjson rebuilds an "@type" class only if it matches an accept
        // entry.
        setAutoTypeSupport(false);
        // Each prefix ends in ".", so a package whose name only starts the same way is not
        // matched.
        for (String ownPackage : OWN_PACKAGES) {
            addAccept(ownPackage);
        }
        // The full class name accepts exactly this one host class.
        addAccept(ErrorCode.class.getName());
        // Registered on this config only, so other parser configs read ErrorCode their own way.
        putDeserializer(ErrorCode.class, new BosErrorCodeDeserializer());
    }
}
