/*
 * Describes a loop node and, each time its parameter references are compiled, rebuilds the
 * parameters visible inside each iteration. Both compile methods first let ArrayBlockAction
 * compile the node, then call buildInnerParams, which reads the compiled array inputs in
 * LOOP_ARR_GROUP. From them it fills LOOP_ARR_INNER_GROUP with one dynamic item parameter per
 * array input plus one integer index parameter. Ordinary inputs come from LOOP_VAR_GROUP. The
 * deprecated list fields are only stored and returned here, and the rebuild never reads them.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 循环节点配置对象。
 */
public class LoopAction extends ArrayBlockAction{
	//数组分组。
	public static final String LOOP_ARR_GROUP = "LOOP_ARR_GROUP";

	/**
	 * Group key that getInputParamGroup reports, so the node's ordinary inputs are kept apart from
	 * the arrays it iterates over.
	 */
	public static final String LOOP_VAR_GROUP = "LOOP_VAR_GROUP";

	//内部数组元素与索引。
	public static final String LOOP_ARR_INNER_GROUP = "LOOP_ARR_INNER_GROUP";

	//内部循环变量
	@Deprecated
	private List<Var>      varList;
	/**
	 * loopVarList, loopParamMap, outputVars and outParamMap, like varList, are plain holders:
	 * nothing in this class reads them while compiling.
	 */
	@Deprecated
	private List<Var>       loopVarList;
	@Deprecated
	private List<VarMapper> loopParamMap;
	// 输出参数列表
	@Deprecated
	private List<Var>       outputVars;
	@Deprecated
	private List<VarMapper> outParamMap;

	@Override
	public String getInputParamGroup(){
		return LOOP_VAR_GROUP;
	}
	public List<Var> getVarList(){
		return varList;
	}

	public void setVarList(List<Var> varList){
		this.varList = varList;
	}

	public List<Var> getLoopVarList(){
		return loopVarList;
	}

	public void setLoopVarList(List<Var> loopVarList){
		this.loopVarList = loopVarList;
	}

	public List<VarMapper> getLoopParamMap(){
		return loopParamMap;
	}

	public void setLoopParamMap(List<VarMapper> loopParamMap){
		this.loopParamMap = loopParamMap;
	}

	public List<Var> getOutputVars(){
		return outputVars;
	}
	public void setOutputVars(List<Var> outputVars){
		this.outputVars = outputVars;
	}
	public List<VarMapper> getOutParamMap(){
		return outParamMap;
	}
	public void setOutParamMap(List<VarMapper> outParamMap){
		this.outParamMap = outParamMap;
	}

	/**
	 * ArrayBlockAction uses this key for the array inputs, and buildInnerParams reads the same
	 * group, so both must name the same group.
	 */
	@Override
	protected String getInputArrayGroupKey(){
		return LOOP_ARR_GROUP;
	}

	@Override
	public void compileParamReference(Flow flow){
		// The superclass call must come first, so that LOOP_ARR_GROUP holds freshly compiled
		// definitions before the inner parameters are derived from them.
		super.compileParamReference(flow);
		buildInnerParams();
	}

	@Override
	public void compileArrayParamReference(Flow flow){
		super.compileArrayParamReference(flow);
		buildInnerParams();
	}

	/**
	 * The group is cleared and rebuilt, so repeated compiles never pile up duplicates. Example:
	 * two array inputs give two item parameters plus one index, three entries in all. With no
	 * array inputs the group stays empty and no index is added.
	 */
	private void buildInnerParams(){
		//清理掉历史的输入参数
		clearGroupParams(LOOP_ARR_INNER_GROUP);
		List<ParamDefinition> loopArrParamDefinitions = getParamByGroup(LOOP_ARR_GROUP);
		if(CollectionUtils.isNotEmpty(loopArrParamDefinitions)){//循环输入作为动态节点
			for(ParamDefinition loopArrParamDef : loopArrParamDefinitions){
				// Definitions in the group that are not arrays get no item parameter, but they
				// still make the list non-empty, so the index parameter is still added.
				if(loopArrParamDef instanceof ArrayParamDefinition){
					ParamDefinition itemDefinition = ((ArrayParamDefinition)loopArrParamDef).getItemDefinition();

					// The stored item definition is the one returned by cloneDefinition under the
					// name VariableBuilderFactory derives from the array parameter, not the
					// array's own item definition object.
					itemDefinition = ParamReferenceHelper.cloneDefinition(VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition)loopArrParamDef), itemDefinition);
					itemDefinition.setSource(ParamSource.DYNAMIC);
					itemDefinition.setDisplayName(VariableBuilderFactory.getArrayItemParamDisplayName((ArrayParamDefinition)loopArrParamDef));
					addParam(LOOP_ARR_INNER_GROUP, itemDefinition);
				}
			}
			// One index parameter is added once, after the loop, so all arrays share a single
			// index. It is built as an integer input marked private.
			BasicParamDefinition
					indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName()).asInput().makePrivate().build();
			indexDefinition.setSource(ParamSource.DYNAMIC);
			addParam(LOOP_ARR_INNER_GROUP, indexDefinition);
		}
	}
}
