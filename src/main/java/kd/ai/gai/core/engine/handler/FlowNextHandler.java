/*
 * Every path out of next ends in one of three ways: a RUNNING result for a waiting node, endFlow
 * through EndFlowHandler, or flowError through FlowErrorHandler, which itself ends the flow. Node
 * handlers are reached only through HandlerFactory, with a message built here from the node
 * definition and the cached outputs of earlier nodes, so a node's inputs are fixed when it starts.
 * Condition tests and input resolution read the same per-node string maps, so a callback must
 * store its output before it calls next.
 */
package kd.ai.gai.core.engine.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * The legacy flow stepper (used while AgentServiceService.isNewFlowEngine() is false; the new
 * engine is flow.runtime.FlowEngine). A legacy flow is the designer's graph (engine.flow.Flow):
 * a start node, actions joined by transfers, an end node. Node results live in the session
 * cache as string maps per node (FlowCacheData.get/setFlowNodeData); a node's inputs are its
 * constant variables plus the VarMappers that name another node's output.
 * <p>
 * next() goes on from a finished node: it follows the node's transfers (the first conditional
 * transfer whose condition holds, else the first transfer without condition), runs the node it
 * reaches through that node type's handler and carries on until a node waits for a callback
 * (model answer, user reply, front-end action), the end node is reached, or a node fails. A
 * callback stores the node's output and calls next() again from that node.
 */
public class FlowNextHandler implements IMessageHandler<FlowNextMessage> {

    private static final Log log = LogFactory.getLog(FlowNextHandler.class);

    /**
     * Upper bound on nodes run in one go, so a flow whose conditions loop forever ends with an
     * error instead of hanging the thread.
     */
    private static final int MAX_STEPS = 500;

    @Override
    public Result process(Context context, FlowNextMessage message) {
        // Runs synchronously in the caller's thread; the message only says which node to go on
        // from.
        return next(context, message.getFlowId(), message.getNodeId());
    }

    /**
     * Runs the flow on from the finished node nodeId. Returns the result of the node that now
     * waits (callback set), the end result (status END), or the error result after the flow was
     * failed.
     */
    public static Result next(Context context, long flowId, int nodeId) {
        // current is the node whose outgoing transfers are read next, and it moves forward only
        // after a node finishes without waiting.
        String chatSessionId = context.getChatSessionId();
        int current = nodeId;
        // Each turn of the loop runs at most one node, so step counts nodes run in this call; a
        // later call after a callback starts again from zero.
        for (int step = 0; step < MAX_STEPS; step++) {
            // The stop check comes before any cache read, so a stopped flow runs no further node
            // even while its instance is still cached.
            if (StopStreamHandler.isStopped(chatSessionId, flowId)) {
                // The stop request has already ended the flow.
                log.info("flow {} is stopped, no further node runs.", flowId);
                Result stopped = new Result(Errors.OK);
                stopped.setStatus(Result.Status.END);
                return stopped;
            }
            // The instance is read again on every step, so a flow removed from the cache while
            // nodes run is noticed at the next step.
            Flow flow = FlowCacheData.getFlowById(chatSessionId, flowId);
            if (flow == null) {
                log.error("flow instance {} not found in session {}", flowId, chatSessionId);
                PushMsgService.pushWaitingDone(context);
                Result missing = new Result(Errors.flowInstanceNotExisted(flowId));
                missing.setStatus(Result.Status.END);
                return missing;
            }
            Action nextAction;
            try {
                // findNextAction throws for a DECIMAL condition whose left value is not a number;
                // that becomes a flow error at the node being left, not at any target node.
                nextAction = findNextAction(chatSessionId, flow, flow.findActionById(current));
            } catch (Exception e) {
                log.error("flow {} cannot go on from node {}", flowId, current, e);
                return flowError(context, flowId, current, toErrorCode(e, null));
            }
            // A node with no way out ends the flow normally, the same as reaching the End node.
            if (nextAction == null || nextAction instanceof End) {
                return endFlow(context, flowId, false, null);
            }

            Result result;
            try {
                // Exceptions from building the message or from the node's handler fail the flow
                // under this node's name, unless they carry a business error code of their own.
                result = runAction(context, flow, nextAction);
            } catch (Exception e) {
                log.error("flow {} node {} failed", flowId, nextAction.getId(), e);
                return flowError(context, flowId, nextAction.getId(), toErrorCode(e, nextAction.getName()));
            }
            // A handler that returns nothing counts as a node that finished without waiting, so
            // the loop goes straight on.
            if (result == null) {
                result = new Result(Errors.OK);
            }
            ErrorCode errorCode = result.getErrorCode();
            // FAKE_OK is checked before the general error test, because its code differs from OK
            // and would otherwise fail the flow.
            if (errorCode != null && Errors.FAKE_OK.getCode().equals(errorCode.getCode())) {
                // The trust layer refused the input: no model task runs, so no callback comes.
                // The refusal text is shown and the flow ends normally.
                String text = result.getData() != null ? result.getData().get("llmValue") : null;
                PushMsgService.pushFakeOk(context, errorCode.getCode(),
                        StringUtils.isNotEmpty(text) ? text : errorCode.getMessage());
                return endFlow(context, flowId, false, null);
            }
            // Any code other than OK fails the flow at this node, even when the handler also set
            // callback.
            if (errorCode != null && !Errors.OK.getCode().equals(errorCode.getCode())) {
                return flowError(context, flowId, nextAction.getId(), errorCode);
            }
            // A waiting node returns at once; its callback later calls next with this node's id,
            // so the flow resumes at this node's transfers.
            if (result.isCallback()) {
                result.setStatus(Result.Status.RUNNING);
                return result;
            }
            // Only a node that finished without waiting becomes the new starting point.
            current = nextAction.getId();
        }
        // Reached only after MAX_STEPS nodes ran with none waiting and no end; the error names the
        // last finished node.
        return flowError(context, flowId, current,
                Errors.flowRunError("more than " + MAX_STEPS + " nodes ran in one step; the flow may loop"));
    }

    /**
     * Goes on after a model answer for the node the message names (LLM and knowledge-answer nodes
     * of a legacy flow). The node's output has been stored by the caller.
     */
    public static Result callBack(LLMParsedMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        // The callback message carries no context, so the context is looked up in the session
        // cache.
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            log.error("no context for chat session {}, flow {} cannot go on", chatSessionId, callbackMessage.getFlowId());
            return new Result(Errors.getFlowContextIsNull(chatSessionId));
        }
        // Anything that escapes next fails the flow at the calling node instead of propagating to
        // the model callback's caller.
        try {
            return next(context, callbackMessage.getFlowId(), callbackMessage.getNodeId());
        } catch (Exception e) {
            log.error("flow {} failed after the callback of node {}", callbackMessage.getFlowId(), callbackMessage.getNodeId(), e);
            return flowError(context, callbackMessage.getFlowId(), callbackMessage.getNodeId(), toErrorCode(e, null));
        }
    }

    /**
     * Ends the flow instance through EndFlowHandler (result cached for waiters, runtime and caches
     * cleared, waiting indicator closed). With isError the error code is the flow's result. A
     * flow id of 0 or an instance no longer cached only closes the waiting indicator.
     */
    public static Result endFlow(Context context, long flowId, boolean isError, ErrorCode errorCode) {
        // An error end without a code gets an empty flow-run error, so the end message always
        // carries a code; a normal end passes errorCode as given, which is usually null.
        EndFlowMessage endFlowMessage = new EndFlowMessage(context.getChatSessionId(), flowId, isError,
                isError && errorCode == null ? Errors.flowRunError("") : errorCode);
        Result result = HandlerFactory.runHandler(context, endFlowMessage);
        // If EndFlowHandler returns nothing, the result is rebuilt from the same code the message
        // carried.
        if (result == null) {
            result = new Result(isError ? endFlowMessage.getErrorCode() : Errors.OK);
        }
        // Status END is set here whatever EndFlowHandler returned, so callers of next can tell
        // that the flow is over.
        result.setStatus(Result.Status.END);
        return result;
    }

    /**
     * Fails the flow through FlowErrorHandler (error shown, flow ended with the error).
     */
    static Result flowError(Context context, long flowId, int nodeId, ErrorCode errorCode) {
        FlowErrorMessage message = new FlowErrorMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flowId);
        message.setNodeId(nodeId);
        message.setErrorCode(errorCode);
        // The result FlowErrorHandler builds is returned unchanged, and next hands it straight
        // back to its caller.
        return HandlerFactory.runHandler(context, message);
    }

    /**
     * A KDBizException with a non-empty code keeps that code but takes the exception's own message
     * as text. Any other exception, or one with an empty code, becomes a node error when nodeName
     * is given and a flow-run error otherwise.
     */
    private static ErrorCode toErrorCode(Exception e, String nodeName) {
        if (e instanceof KDBizException && ((KDBizException) e).getErrorCode() != null
                && StringUtils.isNotEmpty(((KDBizException) e).getErrorCode().getCode())) {
            ErrorCode code = ((KDBizException) e).getErrorCode();
            return new ErrorCode(code.getCode(), e.getMessage());
        }
        if (nodeName != null) {
            return Errors.nodeExecuteError(nodeName, e.getMessage());
        }
        return Errors.flowRunError(e.getMessage());
    }

    // ------------------------------------------------------------------ graph

    /**
     * The node the flow goes to after from: the first transfer whose condition holds; failing
     * that the first transfer without a condition; null when from has no way out.
     */
    static Action findNextAction(String chatSessionId, Flow flow, Action from) {
        // A null or empty out list yields null, which next treats as the end of the flow.
        List<Integer> outList = from.getTransferOutList();
        if (outList == null || outList.isEmpty()) {
            return null;
        }
        // Only the first unconditional transfer is kept as the fallback; any later unconditional
        // transfer is never taken.
        Transfer fallback = null;
        for (Integer transferId : outList) {
            Transfer transfer = flow.findTransferById(transferId);
            Condition condition = transfer.getCondition();
            // A condition with no rows counts as no condition, so its transfer is a fallback
            // candidate rather than an always-true test.
            if (condition == null || condition.getConditionRows() == null || condition.getConditionRows().isEmpty()) {
                if (fallback == null) {
                    fallback = transfer;
                }
                continue;
            }
            // Conditional transfers are tried in out-list order and the first that holds wins,
            // even when an unconditional transfer comes earlier in the list.
            if (test(chatSessionId, flow.getId(), condition)) {
                return flow.findActionById(transfer.getToNodeId());
            }
        }
        // Example: transfers [a with no condition, b with x > 5] go to a's target when x = 3 and
        // to b's target when x = 7.
        return fallback == null ? null : flow.findActionById(fallback.getToNodeId());
    }

    /**
     * A condition holds when all rows (AND, the default) or any row (OR) hold.
     */
    static boolean test(String chatSessionId, long flowId, Condition condition) {
        // Any relation other than OR, including null, is treated as AND.
        boolean any = condition.getRelation() == Condition.RelationType.OR;
        for (Condition.Row row : condition.getConditionRows()) {
            boolean holds = testRow(chatSessionId, flowId, row);
            // OR stops at the first row that holds and AND at the first row that fails, so later
            // rows are not read.
            if (any && holds) {
                return true;
            }
            if (!any && !holds) {
                return false;
            }
        }
        // Getting here means no row decided the result: under AND every row held (true), under OR
        // none held (false).
        return !any;
    }

    private static boolean testRow(String chatSessionId, long flowId, Condition.Row row) {
        // The left side is always a node output.
        String left = nodeValue(chatSessionId, flowId, row.getLeftNodeId(), row.getLeftVarName());
        // A row without an operator compares for equality.
        Condition.Operator operator = row.getOperator() == null ? Condition.Operator.EQ : row.getOperator();
        // ISNULL and ISNOTNULL decide on the left value alone, and an empty string counts as null.
        if (operator == Condition.Operator.ISNULL) {
            return StringUtils.isEmpty(left);
        }
        if (operator == Condition.Operator.ISNOTNULL) {
            return StringUtils.isNotEmpty(left);
        }
        // The right side is another node's output for PARAM rows and the row's literal text for
        // every other value type.
        String right = row.getValueType() == Condition.ValueType.PARAM
                ? nodeValue(chatSessionId, flowId, row.getRightNodeId(), row.getRightVarName())
                : row.getText();
        // Both sides are tried as numbers whatever the value type, so TEXT rows holding numeric
        // text still compare as numbers.
        BigDecimal leftNumber = toNumber(left);
        if (row.getValueType() == Condition.ValueType.DECIMAL && leftNumber == null) {
            // A number condition on a value that is not a number fails, as on the new engine.
            throw new IllegalArgumentException("The value of the node parameter is not a number, outputName: "
                    + row.getLeftVarName() + ", value: " + left);
        }
        BigDecimal rightNumber = toNumber(right);
        int compared;
        // Example: left "10" and right "9" compare as numbers, so 10 > 9, where a string compare
        // would put "10" first; "1.0" EQ "1" holds because BigDecimal.compareTo ignores scale.
        if (leftNumber != null && rightNumber != null) {
            compared = leftNumber.compareTo(rightNumber);
        } else if (operator == Condition.Operator.EQ || operator == Condition.Operator.NE) {
            compared = StringUtils.equals(left, right) ? 0 : 1;
        } else if (left == null || right == null) {
            // An order between a missing value and anything else does not hold.
            return false;
        } else {
            // Otherwise ordering falls back to String.compareTo, which is case-sensitive and goes
            // by character code.
            compared = left.compareTo(right);
        }
        switch (operator) {
            case EQ:
                return compared == 0;
            case NE:
                return compared != 0;
            case GT:
                return compared > 0;
            case GET:
                return compared >= 0;
            case LT:
                return compared < 0;
            case LET:
                return compared <= 0;
            // Any other operator value makes the row fail.
            default:
                return false;
        }
    }

    private static BigDecimal toNumber(String text) {
        // Blank text is not a number, so an empty output never takes part in a numeric comparison.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // The text is trimmed first so padded numbers such as " 42 " still parse; BigDecimal
            // also accepts exponent forms such as "1e3".
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String nodeValue(String chatSessionId, long flowId, int nodeId, String varName) {
        // A null variable name yields null, which callers treat as a missing value.
        if (varName == null) {
            return null;
        }
        // Reads the named node's cached output map; a variable the map lacks reads as null.
        return FlowCacheData.getFlowNodeData(chatSessionId, flowId, nodeId).get(varName);
    }

    /**
     * The values a node gets: its constant input variables first, then each mapping from another
     * node's output (a mapping wins over a constant of the same name).
     */
    static Map<String, String> resolveInputs(String chatSessionId, long flowId, List<Var> varList, List<VarMapper> inParamMap) {
        // Insertion order keeps constants in list order, and a mapped value that replaces a
        // constant keeps that constant's position.
        Map<String, String> inputs = new LinkedHashMap<>();
        if (varList != null) {
            for (Var var : varList) {
                // Only input variables with a name and a non-null value count; an empty string
                // value is kept.
                if (var != null && var.isInput() && var.getName() != null && var.getValue() != null) {
                    inputs.put(var.getName(), var.getValue());
                }
            }
        }
        if (inParamMap != null) {
            for (VarMapper mapper : inParamMap) {
                if (mapper == null || mapper.getInVarName() == null) {
                    continue;
                }
                String value = nodeValue(chatSessionId, flowId, mapper.getOutNodeId(), mapper.getOutVarName());
                // A mapping whose source value is not cached leaves a constant of the same name in
                // place. Example: constant limit = 10 with mapping limit <- 4.max gives 20 when
                // node 4 stored max = 20, and 10 when it stored nothing.
                if (value != null) {
                    inputs.put(mapper.getInVarName(), value);
                }
            }
        }
        return inputs;
    }

    /**
     * Value of a single dedicated mapper, such as user input or repository list; null when the
     * node defines none.
     */
    private static String mappedValue(String chatSessionId, long flowId, VarMapper mapper) {
        if (mapper == null) {
            return null;
        }
        return nodeValue(chatSessionId, flowId, mapper.getOutNodeId(), mapper.getOutVarName());
    }

    // ------------------------------------------------------------------ nodes

    /**
     * Runs one node through the handler of its message type.
     */
    static Result runAction(Context context, Flow flow, Action action) {
        // Only these six node types run here; any other Action type throws, and next turns that
        // into a node error for this node.
        String chatSessionId = context.getChatSessionId();
        long flowId = flow.getId();
        Message message;
        if (action instanceof LLMAction) {
            message = buildLLMActionMessage(chatSessionId, flowId, (LLMAction) action);
        } else if (action instanceof MessageAction) {
            message = buildMsgNodeMessage(chatSessionId, flowId, (MessageAction) action);
        } else if (action instanceof AskUserAction) {
            message = buildAskUserMessage(chatSessionId, flowId, (AskUserAction) action);
        } else if (action instanceof JavaPluginAction) {
            message = buildJavaActionMessage(context, flowId, (JavaPluginAction) action);
        } else if (action instanceof RepoAction) {
            message = buildRepoMessage(chatSessionId, flowId, (RepoAction) action);
        } else if (action instanceof RepoReplyAction) {
            message = buildRepoReplyMessage(chatSessionId, flowId, (RepoReplyAction) action);
        } else {
            throw new KDBizException(Errors.notSupportActionType(action.getClass().getSimpleName()));
        }
        log.info("legacy flow {} runs node {}({})", flowId, action.getId(), action.getClass().getSimpleName());
        // The handler's result is returned unchanged; next decides from its error code and
        // callback flag whether to go on.
        return HandlerFactory.runHandler(context, message);
    }

    private static LLMActionMessage buildLLMActionMessage(String chatSessionId, long flowId, LLMAction action) {
        LLMActionMessage message = new LLMActionMessage();
        message.setChatSessionId(chatSessionId);
        message.setFlowId(flowId);
        message.setNodeId(action.getId());
        message.setPromptId(action.getLlmPromptId());
        message.setStream(action.isStream());
        message.setMergeLastMessageCard(action.isMergeLastMessageCard());
        // User input and repository ids come from the node's own mappers, and params holds only
        // mapped values, no constants.
        message.setUserInput(mappedValue(chatSessionId, flowId, action.getUserInputMapper()));
        // Repository ids may be written as a comma list or as a JSON array; toIdList reads both.
        message.setRepoIdList(toIdList(mappedValue(chatSessionId, flowId, action.getRepoMapper())));
        message.setParams(resolveInputs(chatSessionId, flowId, null, action.getInParamMap()));
        return message;
    }

    private static MsgNodeMessage buildMsgNodeMessage(String chatSessionId, long flowId, MessageAction action) {
        MsgNodeMessage message = new MsgNodeMessage();
        message.setChatSessionId(chatSessionId);
        message.setFlowId(flowId);
        message.setReplaceLastMessage(action.isReplaceLastMessage());
        message.setMergeLastMessage(action.isMergeLastMessage());
        // Each variable becomes one displayed element, with mapped outputs of earlier nodes
        // filling in the text.
        message.setElementList(toElements(chatSessionId, flowId, action.getVarList(), action.getInParamMap()));
        return message;
    }

    private static AskUserMessage buildAskUserMessage(String chatSessionId, long flowId, AskUserAction action) {
        AskUserMessage message = new AskUserMessage();
        message.setChatSessionId(chatSessionId);
        message.setFlowId(flowId);
        message.setNodeId(action.getId());
        message.setElementList(toElements(chatSessionId, flowId, action.getVarList(), action.getInParamMap()));
        // An empty ask type leaves the message's own default in place.
        if (StringUtils.isNotEmpty(action.getAskUserType())) {
            message.setAskUserType(action.getAskUserType());
        }
        message.setOptionSource(action.getOptionSource());
        message.setAllowMultiSelect(action.isAllowMultiSelect());
        message.setAllowUserInput(action.isAllowUserInput());
        message.setSseAutoClose(action.isSseAutoClose());
        return message;
    }

    /**
     * A message element per variable of the node: its type is the variable's type (a MessageType
     * value), its text the mapped input of that name, else the variable's own value.
     */
    private static List<MsgNodeMessage.MessageElement> toElements(String chatSessionId, long flowId, List<Var> varList,
                                                                  List<VarMapper> inParamMap) {
        List<MsgNodeMessage.MessageElement> elements = new ArrayList<>();
        if (varList == null) {
            return elements;
        }
        // Only mappings are resolved here; a variable's constant value is used below when no
        // mapping of its name produced a value.
        Map<String, String> mapped = resolveInputs(chatSessionId, flowId, null, inParamMap);
        for (Var var : varList) {
            if (var == null) {
                continue;
            }
            MsgNodeMessage.MessageElement element = new MsgNodeMessage.MessageElement();
            // A variable without a type is shown as Text.
            element.setType(StringUtils.isEmpty(var.getType()) ? "Text" : var.getType());
            String value = var.getName() != null && mapped.containsKey(var.getName()) ? mapped.get(var.getName()) : var.getValue();
            // A variable with neither a mapped nor an own value becomes an empty element rather
            // than being dropped, so every non-null variable yields exactly one element.
            element.setValue(value == null ? "" : value);
            elements.add(element);
        }
        return elements;
    }

    private static JavaActionMessage buildJavaActionMessage(Context context, long flowId, JavaPluginAction action) {
        String chatSessionId = context.getChatSessionId();
        JavaActionMessage message = new JavaActionMessage();
        message.setChatSessionId(chatSessionId);
        message.setPageId(context.getBizPageId());
        message.setFlowId(flowId);
        message.setNodeId(action.getId());
        message.setAppId(action.getAppId());
        message.setClassName(action.getServiceName());
        message.setActionName(action.getAction());
        boolean front = false;
        // A non-numeric or missing operation type means a back-end action; a number is looked up
        // in OperationType, and only Client marks a front-end action.
        if (StringUtils.isNumeric(action.getOperationType())) {
            front = OperationType.valueOf(Integer.parseInt(action.getOperationType())) == OperationType.Client;
        }
        message.setFrontOperation(front);
        Map<String, String> params = resolveInputs(chatSessionId, flowId, action.getVarList(), action.getInParamMap());
        // The page ids are put after the resolved inputs, so they override node inputs of the same
        // names.
        params.put("PAGE_ID", context.getBizPageId());
        params.put("ROOT_PAGE_ID", context.getRootPageId());
        message.setParams(params);
        return message;
    }

    private static RepoMessage buildRepoMessage(String chatSessionId, long flowId, RepoAction action) {
        Map<String, String> inputs = resolveInputs(chatSessionId, flowId, action.getVarList(), action.getInParamMap());
        RepoMessage message = new RepoMessage();
        message.setChatSessionId(chatSessionId);
        message.setFlowId(flowId);
        message.setNodeId(action.getId());
        message.setRepoType(action.getRepoType());
        // A resolved input named query, whether constant or mapped, takes precedence over the
        // node's stored query.
        message.setQuery(inputs.containsKey("query") ? inputs.get("query") : action.getQuery());
        RetrievalConfig retrievalConfig = action.getRetrievalConfig();
        // Without retrieval settings those fields stay unset on the message.
        if (retrievalConfig != null) {
            message.setSimilarity(retrievalConfig.getSimilarity());
            message.setTopK(retrievalConfig.getTopK());
            message.setRequestType(retrievalConfig.getMode());
            message.setRerankModelNumber(retrievalConfig.getRerankModelNumber());
        }
        // Only the dynamic type reads repository ids from another node's output; every other type
        // uses the ids stored on the node.
        if ("dynamic".equals(action.getRepoType())) {
            message.setRepoIdList(toIdList(mappedValue(chatSessionId, flowId, action.getRepoMapper())));
        } else {
            message.setRepoIdList(action.getRepoList());
        }
        message.setStructureId(action.getStructureId());
        message.setUniversalIdList(action.getUniversalIdList());
        message.setUniversalRepoConfigs(action.getUniversalRepoConfigs());
        message.setUniversalPriorityMap(action.getUniversalRepoPriorityMap());
        message.setMetaIdList(action.getMetaIdList());
        message.setReRank(action.isReRank());
        return message;
    }

    private static RepoReplyMessage buildRepoReplyMessage(String chatSessionId, long flowId, RepoReplyAction action) {
        Map<String, String> inputs = resolveInputs(chatSessionId, flowId, action.getVarList(), action.getInParamMap());
        RepoReplyConfig source = action.getRepoReplyConfig();
        if (source == null) {
            // A knowledge-answer node without its settings is a definition error, thrown as
            // KDBizException so that toErrorCode keeps its code.
            throw new KDBizException(Errors.flowDefineError(action.getName()));
        }
        // A copy, so the cached flow definition keeps its settings.
        RepoReplyConfig config = new RepoReplyConfig(source.getLlm(), source.getUserPrompt(), source.getSysPrompt(),
                source.isShowMessage(), source.isReference(), source.isEnableChatMsg(), source.getRememberCount());
        config.setSessionVariableName(source.getSessionVariableName());
        // All resolved inputs become prompt variables, and the input named question is the user's
        // question; without that input userInput is null.
        config.setVarMap(new HashMap<>(inputs));
        config.setUserInput(inputs.get("question"));
        RepoReplyMessage message = new RepoReplyMessage();
        message.setChatSessionId(chatSessionId);
        message.setFlowId(flowId);
        message.setNodeId(action.getId());
        message.setRepoReplyConfig(config);
        return message;
    }

    /**
     * Ids written as "1,2,3" or as a JSON list "[1,2,3]"; blank or unreadable parts are skipped.
     */
    private static List<Long> toIdList(String text) {
        List<Long> ids = new ArrayList<>();
        if (StringUtils.isBlank(text)) {
            return ids;
        }
        String plain = text.trim();
        // Example: ["7", 8, x] loses its brackets and splits into "7", 8 and x, which yield 7 and
        // 8.
        if (plain.startsWith("[") && plain.endsWith("]")) {
            plain = plain.substring(1, plain.length() - 1);
        }
        for (String part : plain.split(",")) {
            String id = StringUtils.strip(part.trim(), "\"'");
            // isNumeric accepts digits only, so signs, decimal points and empty parts are skipped.
            if (StringUtils.isNumeric(id)) {
                ids.add(Long.parseLong(id));
            }
        }
        return ids;
    }
}
