/*
 * Callback contract through which the outcome of each processed knowledge data row is delivered.
 */
package kd.ai.gai.core.search;

import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;

/**
 * Receives the processing result of knowledge data rows.
 */
public interface IKnowledgeStatusService {

    void dataStatusCallBack(KnoDataStatusParam param);
}
