/*
 * Runs as a background task that copies rows of a table knowledge repository's source business
 * object into gai_table_repo records. execute first validates the parameters and loads the
 * repository. It then reads the source rows in one of two ways: through a serialized filter in
 * pages of 10000, or through batches of primary keys named in the task parameters. Either way,
 * each DataSet goes to saveDataFromDataSet, which builds one record per row and passes them to
 * batchSaveData in groups of 1000. batchSaveData turns rows whose source id already exists in the
 * same repository into updates. The shared result map collects count, dealCount, success and
 * error, but it is only sent back through feedbackCustomdata when the task ends with success or
 * failure.
 */
package kd.ai.gai.core.repo.exp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 表格知识库导入业务数据为知识数据后台任务。
 */
public class ImportTableRepoDataTask extends AbstractTask {
	private final static Log logger = LogFactory.getLog(ImportTableRepoDataTask.class);
	private long structRepoId;
	private StructRepo structRepo;
	/**
	 * Read from the isAutoImportBySchedule parameter. Only when it is true does a new record carry
	 * the source row's modifytime in autosrcmodifytime.
	 */
	private boolean isAutoImportBySchedule; 
	/**
	 * Holds the keys count, dealCount, success and error. setAllCount and success(int) only change
	 * this map locally. The caller sees the values only when success() or fail() feeds the whole
	 * map back.
	 */
	private Map<String, Object> result = new HashMap<>(2);
	/**
	 * Cached organization, loaded by getCreateOrg on the first row and reused for every later row
	 * of this task instance.
	 */
	private DynamicObject createOrg;
	private void fail(String message) {
		result.put("error", message);
		result.put("success", "false");
		this.feedbackCustomdata(result);
	}

	/**
	 * Sends the whole map, so the last count and dealCount travel with the success flag.
	 */
	private void success() {
		result.put("success", "true");
		this.feedbackCustomdata(result);
	}
	
	/**
	 * 设置任务导入数据总数。
	 * @param count
	 */
	private void setAllCount(int count) {
		result.put("count", count);
	}
	
	/**
	 * 设置任务已完成的导入数据数量。如果需要中断续导，需要使用该方法设置。
	 * @param dealCount
	 */
	private void success(int dealCount) {
		result.put("dealCount", dealCount);
	}
	
	/**
	 * 返回当前已处理的数量。必须先前调用过success(int dealCount)。
	 * @return
	 */
	private int getDealCount() {
		// success(int) stores an Integer, which is read back through toString. Before any save,
		// the default of 0 is returned.
		return Integer.parseInt(result.getOrDefault("dealCount", 0).toString());
	}
	
	/*
	 * 任务实现入口。
	 * @see
	 * kd.bos.schedule.executor.AbstractTask#execute(kd.bos.context.RequestContext,
	 * java.util.Map)
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		//校验参数
		verifyParams(map);
		//校验是否是自动导入知识的定时任务
		isAutoImportBySchedule =(boolean) map.getOrDefault("isAutoImportBySchedule", false);
		// verifyParams runs before this try, so a failed parameter check throws without writing an
		// error into the result map. The isAutoImportBySchedule value must be a Boolean if
		// present, because it is cast directly.
		try {
			String entityNumber = structRepo.getSourceBizObjectNumber();
			ILocaleString name = structRepo.getSourceBizObjectName();
			feedbackProgress(1,
					String.format(
							ResManager.loadKDString("正在查询待导入的[%s]数据", "ImportTableRepoDataTask_0", "ai-gai-core"),
							name.getLocaleValue()),
					null);
			//有过滤条件时按条件导入，否则按id导入
			if (map.containsKey("bizObjectFilterString")) {
				importDataByFilter(entityNumber, map);
			} else {
				importDataByPKIDS(entityNumber, map);
			}
			this.success();
		} catch (KDException kdEx) {
			// A platform exception keeps its own error-code message and is rethrown unchanged.
			this.fail(kdEx.getErrorCode().getMessage());
			throw kdEx;
		} catch (Exception ex) {
			logger.error("导入数据发生异常。", ex);
			// Uses toString when the exception message is empty, so the stored error is not blank.
			String sMessage = String.format(
					ResManager.loadKDString("导入数据发生异常:%s", "ImportTableRepoDataTask_1", "ai-gai-core"),
					StringUtils.isEmpty(ex.getMessage()) == true ? ex.toString() : ex.getMessage());
			this.fail(sMessage);
			throw new KDException(new ErrorCode("gai.TableRepo.importTableData", sMessage), ex);
		} finally {
			// Runs on both success and failure, so DataSets left open by an interrupted batch are
			// released.
			Algo.closeAllDataSet();
		}
	}

	/**
	 * Expects selectedCount and batchKeys, a comma-separated list of parameter names. Each named
	 * parameter holds a comma-separated list of numeric ids for one batch. For example, batchKeys
	 * "b1,b2" with b1 "11,12" and b2 "13" gives 2 batches of 2 and 1 ids.
	 */
	private void importDataByPKIDS(String entityNumber, Map<String, Object> map) {
		int count = Integer.parseInt(map.getOrDefault("selectedCount", "0").toString());
		String[] batchKeys = map.getOrDefault("batchKeys", "").toString().split(",");
		
		feedbackProgress(2,
				String.format(
						ResManager.loadKDString("待导入[%1$s]条数据，分%2$s批处理。", "ImportTableRepoDataTask_2",
								"ai-gai-core"),
						count, batchKeys.length),
				null);
		// Returns before setAllCount, so the result map gets no count in this case.
		if (count <= 0) {
			feedbackProgress(100,
					ResManager.loadKDString("待导入0条数据，无需处理。", "ImportTableRepoDataTask_3", "ai-gai-core"),
					null);
			return;
		}
		setAllCount(count);
		int dealCount = 0;
		
		int pageSize =0;
		
		List<StructRepoField> repoFieldList = structRepo.getFields();
		//构造查源物数据的sql。
		StringBuilder sbSelectFields = new StringBuilder();
		// The id always comes first and is not repeated. For mapped source keys name and amount,
		// the list becomes "id,name,amount,modifytime" after the trailing comma is removed.
		sbSelectFields.append(String.format("%s,", FIELD_ID));
		for (StructRepoField field : repoFieldList) {
			if (StringUtils.isNotEmpty(field.getSourceFieldKey()) && !field.getSourceFieldKey().equals(FIELD_ID)) {
				sbSelectFields.append(String.format("%s,", field.getSourceFieldKey()));
			}
		}
		// modifytime is always selected because the query sorts on it, and scheduled imports copy
		// it into each record.
		if (sbSelectFields.indexOf(FIELD_MODIFY_TIME) < 0) {
			sbSelectFields.append(String.format("%s,", FIELD_MODIFY_TIME));
		}
		sbSelectFields.deleteCharAt(sbSelectFields.length() - 1);
		ORM queryOrm = ORM.create();
		for (int i = 1;i<=batchKeys.length;i++) {
			// Picks up the total that the previous batch saved through success(int), so progress
			// continues across batches.
			dealCount = getDealCount();
			this.checkIsStop();
			// 反馈进度
			feedbackProgress(i, count, dealCount);
			String pkIdsString = map.getOrDefault(batchKeys[i-1], "").toString();
			String[] pkIds = pkIdsString.split(",");
			List<Long> pkIdList = new ArrayList<>(pkIds.length);
			for (String pkId:pkIds) {
				// A non-numeric id throws here and ends the task through the generic exception
				// path.
				pkIdList.add(Long.parseLong(pkId));
			}			
			QFilter[] qFilters = {new QFilter(FIELD_ID, "in", pkIdList)};
			DataSet dataSet = queryOrm.queryDataSet(
					String.format("AlgoKey_%s_%s", this.getClass().getName(), "queryData"), entityNumber,
					sbSelectFields.toString(), qFilters,
					String.format("%s asc", FIELD_MODIFY_TIME));
			// pageSize only sizes the HashMap in saveDataFromDataSet.
			pageSize = pkIds.length;
			saveDataFromDataSet(dataSet, i, count, dealCount, pageSize);
		}
	}
	
	/**
	 * dealCount is the number already processed before this DataSet. The updated total leaves the
	 * method only through success(int), which the caller reads back with getDealCount.
	 */
	private void saveDataFromDataSet(DataSet dataSet, int i, int count, int dealCount, int pageSize) {
		List<StructRepoField> repoFieldList = structRepo.getFields();
		//将数据从DataSet中读出，临时存储起来。
		Map<Object, DynamicObject> mapRepoDatas = new HashMap<>(pageSize);
		int curSaveCount = 0;
		while (dataSet.hasNext()) {
			this.checkIsStop();
			Row row = dataSet.next();
			Object rowId = row.get(FIELD_ID);
			// Rows are keyed by source id, so a repeated id keeps only the last row built for it.
			mapRepoDatas.put(rowId, buildNewTableRepoData(row, repoFieldList));
			//处理一次，进度+1
			curSaveCount++;
			this.feedbackProgress(i, count, dealCount +curSaveCount );
			//满1000后，进行一次数据保存。
			if (curSaveCount % 1000 == 0) {
				batchSaveData(mapRepoDatas, repoFieldList);
				// dealCount advances by the rows read, not by the rows the save reported as
				// successful.
				dealCount += curSaveCount;
				this.feedbackProgress(i, count, dealCount);
				//安全退出的续导点记录。
				this.success(dealCount);
				curSaveCount = 0;
				mapRepoDatas.clear();
			}
		}
		// Saves the remainder smaller than 1000 that the loop left in the map.
		if (!mapRepoDatas.isEmpty()) {
			batchSaveData(mapRepoDatas, repoFieldList);
			dealCount += curSaveCount;
			this.feedbackProgress(i, count, dealCount);
			this.success(dealCount);
		}

	}

	@SuppressWarnings("unchecked")
	private void importDataByFilter(String entityNumber, Map<String, Object> map) throws Exception {
		String filterString = map.getOrDefault("bizObjectFilterString", "").toString();

		// The parameter is a JSON array of strings, each one a serialized QFilter, and all of them
		// are combined.
		List<String> filterStringList = JSON.parseObject(filterString, new TypeReference<List<String>>() {
        }, new Feature[0]);
		List<QFilter> qFilterList = new ArrayList<>(filterStringList.size());
		filterStringList.forEach(strFilter -> {
			qFilterList.add(QFilter.fromSerializedString(strFilter));
		});
		
		//是否设置定时器修改时间条件
		if(map.containsKey("lastUpdateTime")) {
			Date lastUpdateTime = (Date)map.get("lastUpdateTime");
		    // Scheduled runs add this lower bound so only rows modified since the given time are
		    // imported.
		    qFilterList.add(new QFilter(FIELD_MODIFY_TIME, ">=", lastUpdateTime));
		}
		
		QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
		ORM queryOrm = ORM.create();
		//查询当前条件数据总数
		int count = queryOrm.count(String.format("AlgoKey_%s_%s", this.getClass().getName(), "count"), entityNumber,
				qFilters);
		// Returns before setAllCount, so the result map has no count.
		if (count <= 0) {
			feedbackProgress(100,
					ResManager.loadKDString("查询到0条数据，无需处理。", "ImportTableRepoDataTask_4", "ai-gai-core"),
					null);
			return;
		}
		//设置数据总数
		setAllCount(count);
		//每页大小
		int pageSize = 10000;
		//总页数
		int batchCount = count / pageSize + (count % pageSize > 0 ? 1 : 0);
		// batchCount is count divided by 10000, rounded up; for example, 10001 rows give 1 + 1 = 2
		// batches.
		feedbackProgress(2,
				String.format(
						ResManager.loadKDString("查询到[%1$s]条数据，分%2$s批处理。", "ImportTableRepoDataTask_5",
								"ai-gai-core"),
						count, batchCount),
				null);

		//已处理数量
		int dealCount = 0;
		
		//起始游标
		int fromIndex = 0;

		List<StructRepoField> repoFieldList = structRepo.getFields();
		//构造查源物数据的sql。
		StringBuilder sbSelectFields = new StringBuilder();
		sbSelectFields.append(String.format("%s,", FIELD_ID));
		for (StructRepoField field : repoFieldList) {
			if (StringUtils.isNotEmpty(field.getSourceFieldKey()) && !field.getSourceFieldKey().equals(FIELD_ID)) {
				sbSelectFields.append(String.format("%s,", field.getSourceFieldKey()));
			}
		}
		if (sbSelectFields.indexOf(FIELD_MODIFY_TIME) < 0) {
			sbSelectFields.append(String.format("%s,", FIELD_MODIFY_TIME));
		}
		sbSelectFields.deleteCharAt(sbSelectFields.length() - 1);
		// 循环，每页取出pageSize条数据，写入知识仓库中。
		for (int i = 1; i <= batchCount; i++) {
			this.checkIsStop();
			// Reads the running total written by the previous batch's success(int) calls.
			dealCount = getDealCount();
			// 反馈进度
			this.feedbackProgress(i, count, dealCount);
			// Pages of 10000 rows each. 25000 rows give 3 pages: 0–9999, 10000–19999 and
			// 20000–24999. The modifytime ordering, with id breaking ties, keeps the page boundaries stable.
			DataSet dataSet = queryOrm.queryDataSet(
					String.format("AlgoKey_%s_%s", this.getClass().getName(), "queryData"), entityNumber,
					sbSelectFields.toString(), qFilters,
					String.format("%s asc,%s asc", FIELD_MODIFY_TIME, FIELD_ID), fromIndex, pageSize);
			//保存数据
			saveDataFromDataSet(dataSet, i, count, dealCount, pageSize);
			// fromIndex is 0, 10000 and 20000 for batches 1, 2 and 3.
			fromIndex +=pageSize;
		}
		
	}

	/**
	 * Converts the running total into a whole percentage; 2500 of 10000 gives 25. allCount is
	 * above 0 because both import paths return early when count is 0 or less.
	 */
	private void feedbackProgress(int batchNum, int allCount, int dealcount) {
		String curBatchDesc = String.format(
				ResManager.loadKDString("正在导入第%1$s批数据。%2$s/%3$s", "ImportTableRepoDataTask_6",
						"ai-gai-core"),
				batchNum, dealcount, allCount);
		this.feedbackProgress(dealcount * 100 / allCount, curBatchDesc, null);
	}

	/**
	 * 校验参数完整性
	 * 
	 * @param map
	 */
	private void verifyParams(Map<String, Object> map) {
		this.feedbackProgress(0,
				ResManager.loadKDString("正在校验导入任务的参数", "ImportTableRepoDataTask_7", "ai-gai-core"), null);
		long structRepoPkId = 0;
		// StructRepoID is parsed from its string form, so either a number or a numeric string
		// works. A missing value leaves 0, which is rejected below.
		Object structRepoPkValue = map.getOrDefault("StructRepoID", null);
		if (structRepoPkValue != null) {
			structRepoPkId = Long.parseLong(structRepoPkValue.toString());
		}
		if (structRepoPkId <= 0) {
			throw new KDBizException(ResManager.loadKDString("知识库ID参数不能为空。", "ImportTableRepoDataTask_8", "ai-gai-core"));
		}
		// Stored before the repository is loaded, because batchSaveData and buildNewTableRepoData
		// use the id directly.
		structRepoId = structRepoPkId;
		structRepo = GaiStructRepoHelper.queryStructRepo(structRepoPkId);
		if (!structRepo.getRepoType().equals(RepoConstant.RepoType.TABLE.getType())) {
			throw new KDBizException(
					ResManager.loadKDString("该知识库不是表格知识库，不支持导入。", "ImportTableRepoDataTask_9", "ai-gai-core"));
		}
		if (StringUtils.isEmpty(structRepo.getSourceBizObjectNumber())) {
			throw new KDBizException(ResManager.loadKDString("该知识库未设置来源业务对象，不支持导入。", "ImportTableRepoDataTask_10",
					"ai-gai-core"));
		}
	}

	/**
	 * 批量数据保存。
	 * 
	 * @param mapNewDatas    待保存的新数据
	 * @param repoFieldList  仓库字段配置信息
	 */
	private void batchSaveData(Map<Object, DynamicObject> mapNewDatas, List<StructRepoField> repoFieldList) {
		// 从数据库中查询与新增数据已存在的老数据
		Map<Object, DynamicObject> mapOldDatas = BusinessDataServiceHelper.loadFromCache(TABLE_REPO_NAME,
				new QFilter[] { new QFilter(TABLE_REPO_FILD_SRC_ID, "in", mapNewDatas.keySet().toArray()),
						new QFilter(TABLE_REPO_FILD_STRUCTREPO, "=", structRepoId) });
		// 使用新数据覆盖老数据
		for (Map.Entry<Object, DynamicObject> entry : mapOldDatas.entrySet()) {
			// Only autosrcmodifytime and the mapped field values move onto the loaded record, so
			// its name, status, creator, organization and other common fields keep their stored
			// values.
			DynamicObject oldData = entry.getValue();
			Object srcId = oldData.getLong(TABLE_REPO_FILD_SRC_ID);
			DynamicObject newData = mapNewDatas.get(srcId);
			// Copied only when the new record has one, which happens only in scheduled mode.
			if(newData.get(TABLE_REPO_AUTOSRCMODIFYTIME) !=null) {
				oldData.set(TABLE_REPO_AUTOSRCMODIFYTIME, newData.get(TABLE_REPO_AUTOSRCMODIFYTIME));
			}			
			// 添加仓库字段值，“名字”为字符型，“名字_tag”为样本索引型。
			for (StructRepoField field : repoFieldList) {
				if (StringUtils.isEmpty(field.getSourceFieldKey())) {
					continue;
				}
				String fieldName = field.getFieldName();
				String fieldName_tag = field.getFieldName() + EXP_TAG_FIELD_SUFFIX;
				oldData.set(fieldName, newData.get(fieldName));
				oldData.set(fieldName_tag, newData.get(fieldName_tag));
			}
			// 覆盖老数据
			mapNewDatas.put(srcId, oldData);
		}
		// 存入数据库
		OperationResult result = SaveServiceHelper.saveOperate(TABLE_REPO_NAME, mapNewDatas.values().toArray(new DynamicObject[0]),
				OperateOption.create());
		// A partial failure is only logged. The task goes on to the next group and still counts
		// these rows in dealCount.
		int successCount = result.getSuccessPkIds().size();
		if (result.isSuccess()) {
			logger.info(String.format("成功导入%s条数据", successCount));
		} else {
			logger.info(String.format("成功导入%s条数据,失败%s条数据。", successCount, mapNewDatas.size() - successCount));
			logger.info(String.format("导入失败原因：%s", getOperationResultMessage(result)));
		}

	}

	/**
	 * 构建表格知识库的新数据。
	 * @param row
	 * @param repoFieldList
	 * @return
	 */
	private DynamicObject buildNewTableRepoData(Row row, List<StructRepoField> repoFieldList) {
		// 初始化数据
		DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(TABLE_REPO_NAME);
		// 设置通用字段
		newData.set(TABLE_REPO_FILD_SRC_ID, row.getLong(FIELD_ID));

		// Only scheduled imports record the source modifytime.
		if(isAutoImportBySchedule) {
			newData.set(TABLE_REPO_AUTOSRCMODIFYTIME, row.getDate(FIELD_MODIFY_TIME));
		}

		newData.set(TABLE_REPO_FILD_NAME,
				ResManager.loadKDString("知识数据", "ImportTableRepoDataTask_11", "ai-gai-core"));
		newData.set(TABLE_REPO_FILD_STRUCTREPO, structRepoId);
		// New records start with the NONE data status and enable set to "1".
		newData.set(TABLE_REPO_FILD_DATA_STATUS, RepoConstant.RepoDataStatus.NONE.getStatus());
		newData.set(TABLE_REPO_FILD_ENABLE, "1");
		newData.set(TABLE_REPO_FILD_CREATOR, RequestContext.get().getCurrUserId());
		newData.set(TABLE_REPO_FILD_MODIFIER, RequestContext.get().getCurrUserId());
		newData.set(TABLE_REPO_FILD_CREATE_ORG, getCreateOrg());
		newData.set(TABLE_REPO_FILD_CTRLSTRATEGY, 5);
		newData.set(TABLE_REPO_FILD_OPERATION, "add");
		// 添加仓库字段值，“名字”为字符型，“名字_tag”为样本索引型。
		for (StructRepoField field : repoFieldList) {
			if (StringUtils.isEmpty(field.getSourceFieldKey())) {
				continue;
			}
			// 字段值统一转换为字符型存储。
			Object objValue = row.get(field.getSourceFieldKey());
			// A null source value leaves both the plain field and its _tag field unset.
			if (objValue == null) {
				continue;
			}
			// The plain field and its _tag field both receive the same string form of the source
			// value.
			newData.set(field.getFieldName(), objValue.toString());
			newData.set(field.getFieldName() + EXP_TAG_FIELD_SUFFIX, objValue.toString());
		}

		return newData;
	}

	private DynamicObject getCreateOrg() {
		if (createOrg == null) {
			// Loads the current request's organization with only its id, name and number.
			createOrg = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org",
					String.format("%s,%s,%s", FIELD_ID, "name", "number"));
		}
		return createOrg;
	}

	/**
	 * 将OperationResult转换为字符串，以便于记录日志。
	 * 
	 * @param opResult
	 * @return
	 */
	public String getOperationResultMessage(OperationResult opResult) {
		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append(opResult.getMessage());
		// Appends each error or validation message on its own line after the overall message.
		List<IOperateInfo> operateInfos = opResult.getAllErrorOrValidateInfo();
		for (IOperateInfo info : operateInfos) {
			sbMessage.append('\n');
			sbMessage.append(info.getMessage());
		}
		return sbMessage.toString();
	}

	private static final String TABLE_REPO_NAME = "gai_table_repo";
	private static final String TABLE_REPO_FILD_NAME = "name";
	private static final String TABLE_REPO_FILD_SRC_ID = "srcid";
	private static final String TABLE_REPO_FILD_ENABLE = "enable";
	private static final String TABLE_REPO_FILD_STRUCTREPO = "structrepo";
	private static final String TABLE_REPO_FILD_CREATOR = "creator";
	private static final String TABLE_REPO_FILD_MODIFIER = "modifier";
	private static final String TABLE_REPO_FILD_DATA_STATUS = "datastatus";
	private static final String TABLE_REPO_FILD_CREATE_ORG = "createorg";
	private static final String TABLE_REPO_FILD_CTRLSTRATEGY = "ctrlstrategy";
	private static final String TABLE_REPO_FILD_OPERATION = "operation";
	private static final String TABLE_REPO_AUTOSRCMODIFYTIME = "autosrcmodifytime";
	/**
	 * id and modifytime are column keys of the source business object, and both are always part of
	 * the selected fields.
	 */
	private static final String FIELD_ID = "id";
	private static final String FIELD_MODIFY_TIME = "modifytime";
	private static final String EXP_TAG_FIELD_SUFFIX = "_tag";

}
