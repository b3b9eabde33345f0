/*
 * Reads process-template records of the GAI_PROCESS_TEMPLATE form and turns them into FlowTemplate
 * objects. getFlowTemplateList loads a light list of enabled templates ordered by group, while
 * getTemplateById loads one whole record and maps its columns onto a FlowTemplate, returning empty
 * when the record is missing or the load throws. getNodeNumByTemplateId decodes a template's flow
 * and counts its nodes. All methods are static and share no state.
 */
package kd.ai.gai.core.flow.template;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowTemplateFactory {
    private static final Logger log = LoggerFactory.getLogger(FlowTemplateFactory.class);

    public static DynamicObject[] getFlowTemplateList() {
        QFilter enableFilter = new QFilter("enable", "=", String.valueOf(EnableEnum.YES.getKey()));

        // Only the listed fields are selected, so "flow" and the upload settings are not present
        // on these objects; the last argument orders the result by group.
        return BusinessDataServiceHelper.load(
                GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId(),
                "id,name,number,servicedesc,group,ispreset",
                new QFilter[]{enableFilter}, "group");
    }

    public static Optional<FlowTemplate> getTemplateById(Long id) {
        DynamicObject templateDO;
        try {
            templateDO = BusinessDataServiceHelper.loadSingle(id, GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId());
            if (templateDO == null) {
                return Optional.empty();
            }
        } catch (Exception e) {
            // The error is logged and swallowed, so a caller sees the same empty result for a
            // failed load as for a missing record.
            log.error(e.getMessage(), e);

            return Optional.empty();
        }

        String pkValue = String.valueOf(templateDO.getPkValue());
        // BooleanUtils.isTrue below turns a null here into false, as it does for isupload.
        Boolean preset = templateDO.getBoolean("ispreset");
        String name = templateDO.getString("name");
        String desc = templateDO.getString("servicedesc");
        String flow = templateDO.getString("flow");
        String resourceType = templateDO.getString("filetypes");
        // A null stored value falls back to 10; otherwise the value is read as an int, so a stored
        // 5 gives 5.
        int maxUploadNums = templateDO.getString("maxuploadnums") == null ? 10 : templateDO.getInt("maxuploadnums");
        Boolean isUpload = templateDO.getBoolean("isupload");

        // Argument order matters here: filetypes becomes the template's fileTypes and the "flow"
        // column becomes its Base64 content.
        return Optional.of(new FlowTemplate(
                BooleanUtils.isTrue(preset),
                pkValue, name, desc,
                maxUploadNums,
                BooleanUtils.isTrue(isUpload),
                resourceType, flow
        ));
    }

    /**
     * Despite the name, takes the template itself; a null template or a flow that decodes to null
     * gives 0. Start and End add one each when present, then each action adds one except
     * RecommendAction; a flow with start, end and three actions, one of them a RecommendAction,
     * gives 4.
     */
    public static int getNodeNumByTemplateId(FlowTemplate flowTemplate) {

        int nodeNum = 0;
        if (flowTemplate == null) {
            return nodeNum;
        }

        Flow flow = flowTemplate.getFlow();
        if (flow == null) {
            return nodeNum;
        }

        Start start = flow.getStart();
        if (start != null) {
            nodeNum++;
        }

        End end = flow.getEnd();
        if (end != null) {
            nodeNum++;
        }

        List<Action> actions = flow.getActions();
        // With no actions, only the start and end nodes are counted.
        if (CollectionUtils.isEmpty(actions)) {
            return nodeNum;
        }

        // 统计Action数量，RecommendAction不计入
        for (Action action : actions) {
            if (action instanceof RecommendAction) {
                continue;
            }
            nodeNum++;
        }

        return nodeNum;
    }
}
