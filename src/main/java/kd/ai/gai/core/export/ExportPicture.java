/*
 * Copies the image of agents, tools, process templates and assistant configs into the
 * gai_picturelib picture library as base64 rows. For the given type and ids it loads the records
 * and picks the image field. It then deletes the library rows that share that type and source ids.
 * Each non-empty image is converted through PictureAvatarService, and every successful conversion
 * is saved as one row tagged with the type and the source id.
 */
package kd.ai.gai.core.export;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ExportPicture implements ExportImagePlugin {

	@Override
	public void export(String dataType,Object[] billIds) {
		//GPT助手gai_gpt_assistant_config，智能体gai_agent，工具：gai_tool，流程模板gai_process_template
		if(StringUtils.isEmpty(dataType)) {
			return;
		}
		if(billIds==null||billIds.length==0) {
			return;
		}
		// Metadata and records are fetched before the type check below, so the load runs for any
		// non-empty type and non-empty id array.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(dataType);
		DynamicObject[] loadEntityObject = BusinessDataServiceHelper.load(billIds, (DynamicObjectType) mainEntityType);
		String avatarfield = "picture";//图片字段名称
		// gai_process_template keeps its image in avatar, while the other three listed types use
		// picture; any other type returns before anything is deleted or saved.
		switch (dataType) {
		case "gai_agent":break;
		case "gai_process_template":
			avatarfield = "avatar";
			break;
		case "gai_tool":break;
		case "gai_gpt_assistant_config":break;
		default:return ;
		}
		// Ids are turned into strings, so 1001L becomes "1001", which is how srcid is also written
		// when rows are saved.
		String[] billIdStrs = new String[billIds.length];
		for(int i=0;i<billIds.length;i++) {
			billIdStrs[i]=String.valueOf(billIds[i]);
		}
		// 先删除图片库中已有的同源图片
		DeleteServiceHelper.delete("gai_picturelib",
				new QFilter[]{new QFilter("type", "=", dataType), new QFilter("srcid", "in", billIdStrs)});
		MainEntityType careenType = EntityMetadataCache.getDataEntityType("gai_picturelib");
		
		List<DynamicObject> savelist = new ArrayList<>(16);
		// A record yields a library row only when both its image field and its base64 conversion
		// are non-empty; its old rows have already been removed either way.
		for (DynamicObject dynamicObject : loadEntityObject) {
			String avatar = dynamicObject.getString(avatarfield);
			if(StringUtils.isNotEmpty(avatar)) {
				String base64 =PictureAvatarService.ImageToBase64(avatar);
				if(StringUtils.isNotEmpty(base64)) {
					DynamicObject careerObj = new DynamicObject(careenType);
					careerObj.set("type", dataType);
					careerObj.set("picture_tag", base64);
					careerObj.set("srcid", String.valueOf(dynamicObject.getPkValue()));
					savelist.add(careerObj);
				}
			}
		}
		SaveServiceHelper.save(savelist.toArray(new DynamicObject[0]));
	}

}
