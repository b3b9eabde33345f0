/*
 * Extends an array-block action with a Single/Batch mode and three parameter groups keyed by the
 * string constants below: batch inputs, batch outputs, and inner parameters derived from the batch
 * inputs. The inherited input and output lists are filtered so batch-group entries do not appear
 * in them. These filtered views, the batch lists and the mode flag are kept out of fastjson
 * serialization. Whenever parameter references are compiled, through either compile override, the
 * superclass step runs first and saveBatchInnerParams then rebuilds the inner group from the
 * current batch inputs.
 */
package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.util.List;

import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;

import org.apache.commons.collections4.CollectionUtils;

public abstract class BatchAction extends ArrayBlockAction {

    /**
     * Group keys passed to getParamByGroup, addParam and clearGroupParams; changing a value
     * changes which stored parameters each group finds.
     */
    public static final String BATCH_INPUT_GROUP = "BATCH_INPUT_GROUP";
    public static final String BATCH_OUTPUT_GROUP = "BATCH_OUTPUT_GROUP";
    public static final String BATCH_INNER_GROUP = "BATCH_INNER_GROUP";

    public static final String BATCH_PARAM_OUTPUT_LIST = "outputList";

    /**
     * Defaults of 3 and 100 apply until a setter runs; nothing in this class reads either value.
     */
    private int parallelLimit = 3;
    private int batchLimit = 100;
    /**
     * Stored as the enum constant's name rather than the enum, so isEnableBatch compares strings;
     * it must not be null, because isEnableBatch calls equals on it.
     */
    private String mode = Mode.Single.name();


    public int getParallelLimit() {
        return parallelLimit;
    }

    public void setParallelLimit(int parallelLimit) {
        this.parallelLimit = parallelLimit;
    }

    public int getBatchLimit() {
        return batchLimit;
    }

    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }

    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getBatchInputParams(){
        return getParamByGroup(BATCH_INPUT_GROUP);
    }

    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getBatchOutputParams(){
        return getParamByGroup(BATCH_OUTPUT_GROUP);
    }

    @Override
    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getInputParams() {
        // removeAll drops every element equal to a batch input, so batch inputs are reported only
        // through getBatchInputParams.
        List<ParamDefinition> inputParams = super.getInputParams();
        List<ParamDefinition> batchInputParams = getBatchInputParams();
        inputParams.removeAll(batchInputParams);
        return inputParams;
    }

    @Override
    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getOutputParams(){
        // Same filtering as getInputParams, applied to outputs against the batch output group.
        List<ParamDefinition> outputParams = super.getOutputParams();
        List<ParamDefinition> batchOutputParams = getBatchOutputParams();
        outputParams.removeAll(batchOutputParams);
        return outputParams;
    }

    @Transient
    @JSONField(serialize = false)
    public boolean isEnableBatch(){
        return this.mode.equals(Mode.Batch.name());
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public enum Mode {
        Single,
        Batch,
    }

    @Override
    public void compileParamReference(Flow flow) {
        // The superclass step runs first, so the inner group is derived from the batch inputs as
        // they stand after reference compilation.
        super.compileParamReference(flow);
        saveBatchInnerParams();
    }

    /**
     * Rebuilds BATCH_INNER_GROUP from scratch; clearing first keeps repeated compiles from adding
     * duplicates. For each array-typed batch input, the item definition is re-created under the
     * array-item name, marked DYNAMIC and given the array-item display name; non-array inputs add
     * nothing. For example, two array inputs and one plain input yield two item params plus one
     * index param, three entries in all.
     */
    public void saveBatchInnerParams() {
        clearGroupParams(BATCH_INNER_GROUP);
        List<ParamDefinition> paramDefinitions = getBatchInputParams();
        if (CollectionUtils.isNotEmpty(paramDefinitions)) {
            for (ParamDefinition paramDefinition : paramDefinitions) {
                if (paramDefinition instanceof ArrayParamDefinition) {
                    ParamDefinition itemDefinition = ((ArrayParamDefinition) paramDefinition).getItemDefinition();
                    // 改个名字
                    itemDefinition = ParamReferenceHelper.cloneDefinition(VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition) paramDefinition), itemDefinition);
                    itemDefinition.setSource(ParamSource.DYNAMIC);
                    itemDefinition.setDisplayName(VariableBuilderFactory.getArrayItemParamDisplayName((ArrayParamDefinition) paramDefinition));
                    addParam(BATCH_INNER_GROUP, itemDefinition);
                }
            }
            // The integer index param is added once per rebuild whenever the batch input list is
            // non-empty, even if none of the inputs is an array; a null or empty list leaves the
            // group empty.
            BasicParamDefinition indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName())
                    .asInput().makePrivate().build();
            indexDefinition.setSource(ParamSource.DYNAMIC);
            addParam(BATCH_INNER_GROUP,indexDefinition);
        }
    }

    @Override
    protected String getInputArrayGroupKey() {
        return BATCH_INPUT_GROUP;
    }

    @Override
    public void compileArrayParamReference(Flow flow) {
        // Same order as compileParamReference: references first, then the inner group is rebuilt.
        super.compileArrayParamReference(flow);
        saveBatchInnerParams();
    }
}
