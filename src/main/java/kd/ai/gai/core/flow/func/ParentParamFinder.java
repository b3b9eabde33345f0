/*
 * Provides a functional lookup, usable as a lambda, that resolves a reference's node id and
 * parameter name to a definition, or to empty when nothing matches.
 */
package kd.ai.gai.core.flow.func;

import java.util.Optional;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * Finds the definition of a parameter a reference points at: the parameter paramName of node
 * nodeId, as visible from the referring node.
 */
@FunctionalInterface
public interface ParentParamFinder {

    Optional<ParamDefinition> findParentParam(String nodeId, String paramName);
}
