/*
 * Marker base with no fields; it gives the knowledge base request types one shared Serializable
 * parent.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;

/**
 * 知识库（RAG）微服务请求参数的基类：子类的请求在部分产品版本下需要知识库许可。
 */
public abstract class AbsRagParams implements Serializable {

    private static final long serialVersionUID = 1L;
}
