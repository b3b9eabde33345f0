/*
 * Moves a file knowledge base's chunk data in and out in two parts: chunk rows of the
 * gai_text_chunk entity, and the vectors kept for those chunks in a vector store. Both export
 * queries take a 1-based startNum and a pageSize for one repo, and report back the 0-based offset
 * they used. Imports replace by id. Chunk rows are deleted and saved again inside one database
 * transaction, and the full-text index is rewritten when the repo enables it. Vectors are deleted
 * and inserted again, and the vectors held before are put back when the insert fails.
 * MilvusService.enableVDB() picks the vector store path on every call, and the repo's LLM and
 * metric type pick the collection.
 */
package kd.ai.gai.core.repo.helper;

import io.milvus.grpc.MutationResult;
import io.milvus.grpc.QueryResults;
import io.milvus.param.R;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.response.QueryResultsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusBaseDao;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoExportChunkDataParam;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.service.VDBService;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.objects.CollectionData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiFileRepoDataServiceHelper {
	private static final Log logger = LogFactory.getLog(GaiFileRepoDataServiceHelper.class);
	private static final int batchSiz = 1000;

	/**
	 * Reads one page of a repo's chunk rows, ordered by id, and pairs it with the count of all
	 * chunks in that repo. The null, pageSize and startNum checks run first, so a bad request
	 * throws before any query is made.
	 */
	public static QueryDataResult<List<FileRepoChunkExportData>> queryExportChunkData(FileRepoExportChunkDataParam exportDataParam) {
		// 文档型知识库-分块数据导出-数据查询
		logger.info("【文档型知识库】分块数据导出-数据查询参数：{}", JsonUtil.toJson(exportDataParam));
		Long repoId = exportDataParam.getRepoId();
		Long pageSize = exportDataParam.getPageSize();
		Long startNum = exportDataParam.getStartNum();
		if(repoId==null){
			throw new RuntimeException(ResManager.loadKDString("分块数据导出-数据查询参数，repoId不为空，请检查","GaiFileRepoDataServiceHelper_0","ai-gai-core"));
		}
		if(pageSize<1){
			throw new RuntimeException(ResManager.loadKDString("分块数据导出-数据查询参数，pageSize>0，请检查","GaiFileRepoDataServiceHelper_1","ai-gai-core"));
		}

		if(startNum<1){
			throw new RuntimeException(ResManager.loadKDString("分块数据导出-数据查询参数，startNum>0，请检查","GaiFileRepoDataServiceHelper_2","ai-gai-core"));
		}
		// startNum is a 1-based row position, not a page number, so it becomes a row offset:
		// startNum=1 with pageSize=50 reads rows 0 to 49, and startNum=51 reads from row 50 on.
		startNum=startNum-1;

		// These names serve three purposes: the entity query columns, the select run over the
		// dataset, and the getters in the loop below. A column renamed in one place must be
		// renamed in all three.
		String selectFields = "id"
				+ "," + "repoid"
				+ "," + "fileid"
				+ "," + "pageid"
				+ "," + "order"
				+ "," + "content_tag"
				+ "," + "title"
				+ "," + "url"
				+ "," + "source"
				+ "," + "businessId"
				+ "," + "status"
				+ "," + "code_content_tag"
				+ "," + "strigtotal";
		StringBuilder querySql =  new StringBuilder("select ").append(selectFields);

		// Base dataset holding every chunk of the repo, before any paging is applied.
		DataSet dataSet=QueryServiceHelper.queryDataSet( GaiFileRepoDataServiceHelper.class.getName(),
				"gai_text_chunk", selectFields, new QFilter[] { new QFilter("repoid","=",repoId) }, "id");
		// limit(offset, count) cuts out the page, orderBy keeps the page order stable by id, and
		// querySql then runs over that reduced dataset.
		dataSet=dataSet.limit(startNum.intValue(),pageSize.intValue()).orderBy(new String[]{"id"}).executeSql(querySql.toString());
		List<FileRepoChunkExportData> dataList = new ArrayList<>();
		Iterator<Row> iterator = dataSet.iterator();

		while (iterator.hasNext()){
			Row rowData = iterator.next();
			Long id=rowData.getLong("id");
			rowData.getLong("repoId");
			Long fileid = rowData.getLong("fileid");
			Integer pageid = rowData.getInteger("pageid");
			Integer order = rowData.getInteger("order");
			String  content= rowData.getString("content_tag");
			String title = rowData.getString("title");
			String url = rowData.getString("url");
			String source = rowData.getString("source");
			Long businessId = rowData.getLong("businessId");
			String status = rowData.getString("status");
			String code_content = rowData.getString("code_content_tag");
			Long strigtotal = rowData.getLong("strigtotal");
			// The repo id passed in comes from the request, which every row matches because of the
			// repoid filter.
			FileRepoChunkExportData exportData=new FileRepoChunkExportData(id,fileid
					,repoId,pageid,order,content
					,title,url,source,businessId
					,status,strigtotal , code_content);
			dataList.add(exportData);
		}
		dataSet.close();
		QueryDataResult<List<FileRepoChunkExportData>> queryDataResult=new QueryDataResult<>();
		// A second query with the same filter and no limit, so the total counts the whole repo and
		// not just this page: with 230 chunks and pageSize 100, every page reports a total of 230.
		DataSet dataSetCount=QueryServiceHelper.queryDataSet( GaiFileRepoDataServiceHelper.class.getName(),
				"gai_text_chunk", selectFields, new QFilter[] { new QFilter("repoid","=",repoId) }, "id");
		int tatal = dataSetCount.count("id", false);
		dataSetCount.close();
		queryDataResult.setTotalNum(Long.parseLong(String.valueOf(tatal)));
		queryDataResult.setPageSize(pageSize);
		// The value reported is the 0-based offset, one less than the startNum the caller sent.
		queryDataResult.setStartNum(startNum);
		queryDataResult.setData(dataList);
		logger.info("【文档型知识库】导出数据查询 结果：{}",JsonUtil.toJson(queryDataResult));
		return queryDataResult;
	}

	/**
	 * Writes exported chunk rows back under their own ids, first removing any rows and index
	 * entries with those ids. A null or empty list throws before anything is touched.
	 */
	public static boolean importChunkData(List<FileRepoChunkExportData> chunkExportDataList) {
		// 【文档型知识库】块数据导入 开始
		logger.info("【文档型知识库】块数据导入 开始 - 待处理数据总数：{}", chunkExportDataList!=null ? chunkExportDataList.size() : 0 );
		if(null == chunkExportDataList || chunkExportDataList.isEmpty()){
			throw new RuntimeException(ResManager.loadKDString("块数据导入失败，待导入的数据为空，请检查","GaiFileRepoDataServiceHelper_3","ai-gai-core"));
		}
		// The ids of every incoming chunk are deleted first, so an import over existing data
		// replaces rows instead of colliding on id.
		Long[] chunkIds = chunkExportDataList.stream().map(FileRepoChunkExportData::getChunkId).collect(Collectors.toList()).toArray(new Long[0]);
		// The first element's repo decides whether full-text indexing runs and which repo the
		// index delete targets, so one call is expected to carry chunks of a single repo.
		long repoId = chunkExportDataList.get(0).getRepoId();
		RepoVO repoInfo = RepoService.queryRepoMainInfo(repoId);
		Boolean enbaleFT = repoInfo.getEnbaleFT();

		MainEntityType chunkEntryType = EntityMetadataCache.getDataEntityType("gai_text_chunk");
		// Deletion happens before any write. If the full-text save or the save below throws, the
		// transaction is rolled back and these rows are kept.
		TXHandle txHandle = TX.required();
		// Order inside the transaction: database delete, then the full-text delete and re-save,
		// then the database save.
		try {
		DeleteServiceHelper.delete(chunkEntryType, chunkIds);
		if( enbaleFT){
			//删除ES数据
			RepoFulltextDeleteParam deleteParam=new RepoFulltextDeleteParam(repoId,null,chunkIds);
			long fulltextDel = RepoFulltextServiceHelper.getInstance().deleteByQuery(deleteParam);
			logger.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},chunkIds:{}",fulltextDel,repoId,chunkIds);
			// Each chunk's content is indexed again under its repo, file and chunk id.
			List<RepoFulltextData> ftdatas = chunkExportDataList.stream().map(o -> new RepoFulltextData(o.getRepoId(), o.getFileId(), o.getChunkId(), o.getContent())).collect(Collectors.toList());
			boolean save = RepoFulltextServiceHelper.getInstance().batchSave(ftdatas);
			// Throwing here stays inside the try, so the catch below rolls back the row deletes
			// already made.
			if( !save ){
				//失败
				throw new RuntimeException(ResManager.loadKDString("分块数据导入-ES全文索引写入失败，请检查ES服务是否正常","GaiFileRepoDataServiceHelper_4","ai-gai-core"));
			}
		}
		//插入数据库
		DynamicObject[] objects = new DynamicObject[chunkExportDataList.size()];
		// Each new object is given its exported id explicitly, so saved rows keep the ids that
		// other stores use to refer to them.
		for (int i = 0; i < chunkExportDataList.size(); i++) {
			FileRepoChunkExportData chunk = chunkExportDataList.get(i);
			DynamicObject dObj=BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");

			dObj.set("id", chunk.getChunkId());
			dObj.set("repoid", chunk.getRepoId());
			dObj.set("fileid", chunk.getFileId());
			dObj.set("pageid", chunk.getPageId());
			dObj.set("order", chunk.getOrder());
			dObj.set("source", chunk.getSource());
			dObj.set("businessId", chunk.getBusinessid());
			dObj.set("title", chunk.getTitle());
			dObj.set("url", chunk.getUrl());
			dObj.set("status", chunk.getStatus());
			dObj.set("content_tag", chunk.getContent());
			dObj.set("code_content_tag", chunk.getCodeContent());
			dObj.set("strigtotal", chunk.getStrigtotal());
			objects[i]=dObj;
		}
		SaveServiceHelper.save(objects);
		} catch (Throwable e) {
			// Any failure, including an Error, marks the transaction for rollback and is rethrown
			// unchanged; the finally block closes the handle on both paths.
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}

		logger.info("【文档型知识库】块数据导入 完成 - repoId:【{}】 处理数据总数：{}", repoId ,chunkExportDataList.size());
		return true;
	}

	/**
	 * Output fields for vector-store queries, used by the export and by the import snapshot. The
	 * id is read through the collection's id metadata, so it is not listed here.
	 */
	private static final String[] selectFields = new String[]{"repoId","vector"};
	/**
	 * Reads one page of a repo's vectors from whichever vector store is enabled. The result holds
	 * three parallel lists, and the same index across them describes the same chunk.
	 */
	public static QueryDataResult<FileRepoVectorExportData> queryExportVectorData(FileRepoExportVectorDataParam exportDataParam) {
		// 文档型知识库-分块数据导出-数据查询
		logger.info("【文档型知识库】分块向量数据导出-数据查询参数：{}", JsonUtil.toJson(exportDataParam));
		Long repoId = exportDataParam.getRepoId();
		Long pageSize = exportDataParam.getPageSize();
		Long startNum = exportDataParam.getStartNum();
		if(repoId==null){
			throw new RuntimeException(ResManager.loadKDString("分块数据导出-数据查询参数，repoId不为空，请检查","GaiFileRepoDataServiceHelper_0","ai-gai-core"));
		}
		if(pageSize<1){
			throw new RuntimeException(ResManager.loadKDString("分块数据导出-数据查询参数，pageSize>0，请检查","GaiFileRepoDataServiceHelper_1","ai-gai-core"));
		}

		if(startNum<1){
			throw new RuntimeException(ResManager.loadKDString("分块数据导出-数据查询参数，startNum>0，请检查","GaiFileRepoDataServiceHelper_2","ai-gai-core"));
		}
		// Same conversion as the chunk export: startNum=1 becomes offset 0.
		startNum=startNum-1;

		// Output columns for the Milvus query only; the other store path uses selectFields.
		List<String> search_output_fields = new ArrayList<>();
		search_output_fields.add("id");
		search_output_fields.add("repoId");
		search_output_fields.add("vector");
		RepoVO repoInfo = RepoService.getRepoInfo(repoId);
		VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
		LLM llm = repoInfo.getLlm();

		FileRepoVectorExportData chunkExportData = new FileRepoVectorExportData();
		QueryDataResult<FileRepoVectorExportData> queryDataResult = new QueryDataResult<>();
		Long total=0L;
		// true uses the VDBService store API; false queries a Milvus collection directly through
		// its client.
		if (MilvusService.enableVDB()) {
			logger.info("queryExportVectorData vdb type gai-vdb");
            VDBService store = VDBServiceManager.getStore(llm, vectorMetricType);
			String collectionName = store.getCollectionName();

			// Parameters are collection, offset, limit and output fields, so the page is the same
			// window the Milvus branch asks for through withOffset and withLimit.
			QueryParameters queryParameters = new QueryParameters(collectionName, startNum.intValue(), pageSize.intValue(), selectFields);
			queryParameters.setFilter(Filter.equal("repoId", repoId));

			CollectionData collectionData = store.query(queryParameters);

			List<Long> ids = new ArrayList<>(collectionData.size());
			List<Long> repoIds = new ArrayList<>(collectionData.size());
			List<List<Float>> vectors = new ArrayList<>(collectionData.size());
			for (int i = 0; i < collectionData.size(); i++) {
				Long rowId = null;
				Long rowRepoId = null;
				List<Float> rowVector = null;
				try {
					Object idObj = null;
					// The id comes from the declared id field when the metadata has one, and
					// otherwise from an "_id" column if present.
					if (collectionData.getMeta().getIdField() != null) {
						idObj = collectionData.getId(i);
					} else if (collectionData.getMeta().contains("_id")) {
						idObj = collectionData.getValue(i, "_id");
					}
					if (idObj != null) {
						// Numeric string ids are parsed, and any other string falls back to its
						// hash code: "42" gives 42, while "abc" gives "abc".hashCode().
						if (idObj instanceof String) {
							try {
								rowId = Long.parseLong((String) idObj);
							} catch (NumberFormatException e) {
								rowId = (long) idObj.hashCode();
							}
						} else if (idObj instanceof Number) {
							rowId = ((Number) idObj).longValue();
						}
					}
				} catch (Exception e) {
					logger.debug("Unable to get ID for row {}: {}", i, e.getMessage());
				}
				// Each field is read in its own try, so one failure leaves only that value null
				// and is logged at debug level.
				try {
					if (collectionData.getMeta().contains("repoId")) {
						Object knowledgeIdObj = collectionData.getValue(i, "repoId");
						if (knowledgeIdObj instanceof Number) {
							rowRepoId = ((Number) knowledgeIdObj).longValue();
						}
					}
				} catch (Exception e) {
					logger.debug("Unable to get knowledgeId for row {}: {}", i, e.getMessage());
				}
				try {
					if (collectionData.getMeta().contains("vector")) {
						float[] vectorObj = (float[]) collectionData.getValue(i, "vector");
						List<Float> vector = new ArrayList<>(vectorObj.length);
						for (float v : vectorObj) {
							vector.add(v);
						}
						rowVector = vector;
					}
				} catch (Exception e) {
					logger.debug("Unable to get knowledgeId for row {}: {}", i, e.getMessage());
				}
				// A row is kept only when its id, repo id and vector were all read, which keeps
				// the three lists the same length.
				if (rowId != null && rowRepoId != null && rowVector != null) {
					ids.add(rowId);
					repoIds.add(rowRepoId);
					vectors.add(rowVector);
				}
				// The same list objects are set on every pass, so after the loop they hold all the
				// kept rows. With zero rows these setters never run.
				chunkExportData.setChunkIds(ids);
				chunkExportData.setRepoIds(repoIds);
				chunkExportData.setVectors(vectors);
			}
			logger.info("bos-vdb search result {}", JsonUtil.toJson(chunkExportData));

			queryDataResult.setData(chunkExportData);
			queryDataResult.setStartNum(startNum);
			queryDataResult.setTotalNum(total);
			queryDataResult.setPageSize(pageSize);
		} else {
			// Milvus boolean filter on the repo: repoId 7 gives "repoId == 7".
			StringBuilder exprBuilder = new StringBuilder();
			exprBuilder.append("repoId == ").append(repoId);
			MilvusBaseDao milvusService = MilvusService.getExecutor(llm, vectorMetricType);
			String collectionName = milvusService.getCollectionName();
			QueryParam queryParam = QueryParam.newBuilder()
					.withCollectionName(collectionName)
					.withExpr(exprBuilder.toString())
					.withOutFields(search_output_fields)
					.withLimit(pageSize)
					.withOffset(startNum)
					.build();
			R<QueryResults> queryResults = milvusService.getClient().query(queryParam);
			// Status 0 means success. On any other status the query fails with an error.
			if (queryResults.getStatus() == 0) {
				QueryResults data = queryResults.getData();
				QueryResultsWrapper resultsWrapper = new QueryResultsWrapper(data);

				// Field data comes back untyped and is cast to the collection's column types:
				// int64 ids, int64 repo ids and float vectors.
				List<Long> ids = (List<Long>) resultsWrapper.getFieldWrapper("id").getFieldData();
				List<Long> repoIds = (List<Long>) resultsWrapper.getFieldWrapper("repoId").getFieldData();
				List<List<Float>> vectors = (List<List<Float>>) resultsWrapper.getFieldWrapper("vector").getFieldData();

				chunkExportData.setChunkIds(ids);
				chunkExportData.setRepoIds(repoIds);
				chunkExportData.setVectors(vectors);
				logger.info("milvus search result {}", JsonUtil.toJson(chunkExportData));
			} else {
				// Any non-zero status turns into a KDBizException carrying the Milvus message, and
				// no partial data is returned.
				throw new KDBizException("milvus query err:" + queryResults.getMessage());
			}
			queryDataResult.setData(chunkExportData);
			queryDataResult.setStartNum(startNum);
			queryDataResult.setTotalNum(total);
			queryDataResult.setPageSize(pageSize);
		}

		return queryDataResult;
	}

	/**
	 * Replaces the vectors for a set of chunk ids with the ones supplied. Each chunk is paired by
	 * list index with its repo id and vector, and the repo is taken from the first repo id.
	 */
	public static boolean importVectorData(FileRepoVectorExportData vectorExportData) {
		// 分块数据导入-数据完整性校验
		if(vectorExportData == null){
			throw new RuntimeException(ResManager.loadKDString("分块数据导入-数据不为空，请检查","GaiFileRepoDataServiceHelper_5","ai-gai-core"));
		}
		List<Long> repoIds = vectorExportData.getRepoIds();
		// The first repo id decides the repo, its model and metric type, and so the target
		// collection for every vector in the call.
		Long repoId = repoIds.get(0);
		List<Long> chunkIds = vectorExportData.getChunkIds();
		List<List<Float>> vectors = vectorExportData.getVectors();

		if(chunkIds == null || chunkIds.isEmpty()){
			throw new RuntimeException(ResManager.loadKDString("分块数据导入-分块IDS不为空，请检查","GaiFileRepoDataServiceHelper_6","ai-gai-core"));
		}
		if( vectors == null || vectors.isEmpty()){
			throw new RuntimeException(ResManager.loadKDString("分块数据导入-分块向量值不为空，请检查","GaiFileRepoDataServiceHelper_7","ai-gai-core"));
		}

		if(repoId==null){
			throw new RuntimeException(ResManager.loadKDString("分块数据导出-数据查询参数，repoId不为空，请检查","GaiFileRepoDataServiceHelper_0","ai-gai-core"));
		}
		RepoVO repoInfo = RepoService.queryRepoMainInfo(repoId);
		LLM llm = repoInfo.getLlm();
		VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();

		if (MilvusService.enableVDB()) {
			logger.info("batch vdb data import bos-vdb");
			VDBService store = VDBServiceManager.getStore(llm, vectorMetricType);
			// The vectors stored for these chunks now, put back if the insert below is refused.
			QueryParameters storedQuery = new QueryParameters(store.getCollectionName(), 0, chunkIds.size(), selectFields);
			// Ids are passed as strings to the in-filter. The limit equals the number of ids, so
			// one page holds one stored row per requested id.
			storedQuery.setFilter(Filter.in1("id", chunkIds.stream().map(String::valueOf).toArray()));
			CollectionData stored = store.query(storedQuery);
			List<Chunk> storedChunks = new ArrayList<>(stored.size());
			for (int i = 0; i < stored.size(); i++) {
				float[] storedVector = (float[]) stored.getValue(i, "vector");
				List<Float> vector = new ArrayList<>(storedVector.length);
				for (float v : storedVector) {
					vector.add(v);
				}
				// The snapshot keeps each stored row's id, repo id and vector, ready to insert
				// again if the new insert fails.
				storedChunks.add(new Chunk(Long.valueOf(String.valueOf(stored.getId(i))), ((Number) stored.getValue(i, "repoId")).longValue(), vector));
			}
			// Existing vectors with these ids are removed first, so re-importing does not leave
			// duplicate ids. If the insert that follows fails, the old vectors are stored again.
			boolean del = store.delByIdList(chunkIds);
			// A failed delete throws before any insert, so the store still holds its previous
			// vectors.
			if (!del) {
				logger.error("向量库删除数据失败，请检查服务是否运行正常");
				throw new RuntimeException(ResManager.loadKDString("向量库删除数据失败，请检查服务是否运行正常", "GaiFileRepoDataServiceHelper_8", "ai-gai-core"));
			}
			List<Chunk> chunkMilvesList = new ArrayList<>(chunkIds.size());
			// Index i of chunkIds, repoIds and vectors forms one chunk: ids [5, 9] with vectors
			// [a, b] give (5, a) and (9, b). repoIds and vectors must each be at least as long as
			// chunkIds.
			for (int i = 0; i < chunkIds.size(); i++) {
				Chunk chunk = new Chunk(chunkIds.get(i), repoIds.get(i), vectors.get(i));
				chunkMilvesList.add(chunk);
			}
			try {
				store.bachInsert(chunkMilvesList);
			} catch (RuntimeException e) {
				store.bachInsert(storedChunks);
				throw e;
			}
		} else {
			logger.info("batch vdb data import gai-vdb");
			MilvusBaseDao milvusService = MilvusService.getExecutor(llm, vectorMetricType);
			// The snapshot query expression is built from the list's toString, so ids 5 and 9 give
			// "id in [5, 9]", which Milvus reads as an id list.
			String collectionName = milvusService.getCollectionName();
			// The vectors stored for these chunks now, put back if the insert below is rejected.
			R<QueryResults> stored = milvusService.getClient().query(QueryParam.newBuilder().withCollectionName(collectionName)
					.withExpr("id in " + chunkIds).withOutFields(Arrays.asList("id", "repoId", "vector")).build());
			boolean del = milvusService.delByIdList(chunkIds);
			if (!del) {
				logger.error("向量库删除数据失败，请检查服务是否运行正常");
				throw new RuntimeException(ResManager.loadKDString("向量库删除数据失败，请检查服务是否运行正常","GaiFileRepoDataServiceHelper_8","ai-gai-core"));
			}
			// Milvus inserts column by column: each Field holds one column for all rows, and all
			// three columns must be the same length.
			List<InsertParam.Field> fieldList = new ArrayList<>();
			fieldList.add(new InsertParam.Field("id", chunkIds));
			fieldList.add(new InsertParam.Field("repoId", repoIds));
			fieldList.add(new InsertParam.Field("vector", vectors));
			InsertParam insertParam = InsertParam.newBuilder().withCollectionName(collectionName).withFields(fieldList).build();
			R<MutationResult> insertResult = MilvusClientFactory.getClient().insert(insertParam);
			logger.info("milvus batch data import {}", insertResult);
			// Status 0 is success; any other status restores the snapshot and then throws.
			if (insertResult.getStatus() != 0) {
				// The snapshot is put back only if its query succeeded and found rows. Otherwise
				// the ids are simply left deleted before the exception is thrown.
				QueryResultsWrapper storedWrapper = stored.getStatus() == 0 ? new QueryResultsWrapper(stored.getData()) : null;
				if (storedWrapper != null && storedWrapper.getRowCount() > 0) {
					List<InsertParam.Field> storedFields = new ArrayList<>();
					for (String field : new String[]{"id", "repoId", "vector"}) {
						storedFields.add(new InsertParam.Field(field, storedWrapper.getFieldWrapper(field).getFieldData()));
					}
					MilvusClientFactory.getClient().insert(InsertParam.newBuilder().withCollectionName(collectionName).withFields(storedFields).build());
				}
				throw new KDBizException("milvus batch import err:" + insertResult.getMessage());
			}
		}

		// Reaching this line means the delete and the insert both succeeded; every failure path
		// throws instead of returning false.
		return true;
	}
}
