/*
 * Opens a bill form from an assistant view: it builds a BillShowParameter, chooses the status from
 * pkId and type, sets the form, app and open style, adds the custom parameters and finally asks
 * the view to show the form. One type value drives both the open style and the edit status.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 从助手打开业务单据：有单据主键时查看该单据，否则新增；界面参数（跨页面数据与助手参数）作为自定义参数传给单据。
 */
public final class ShowFormUtil {

    private static final Log log = LogFactory.getLog(ShowFormUtil.class);

    /**
     * Open style "modal": the bill opens as a dialog; any other type opens it in a new tab.
     */
    public static final String TYPE_MODAL = "modal";

    /**
     * Open type "edit": an existing bill opens for editing instead of for viewing.
     */
    public static final String TYPE_EDIT = "edit";

    private ShowFormUtil() {
    }

    /**
     * Opens the bill form formId of app appId from view. With a primary key the bill is shown
     * (for editing when type is "edit"), without one a new bill is started. crossPageData (a
     * JSON object) and gaiParams become custom parameters; "gaiParams" also carries gaiParams
     * as a whole. A blank form id opens nothing.
     */
    public static void openBill(String appId, String formId, String pkId, IFormView view, String crossPageData,
                                Map<String, Object> gaiParams, String type) {
        // With no view or form id there is nothing to open on, so the call only logs and returns.
        if (view == null || StringUtils.isBlank(formId)) {
            log.info("openBill: no view or form id, nothing opened");
            return;
        }
        String billFormId = formId.trim();
        FormShowParameter parameter;
        BillShowParameter billParameter = new BillShowParameter();
        if (StringUtils.isNotBlank(pkId)) {
            billParameter.setPkId(pkId.trim());
            // Only "edit" gives EDIT status, so with a key and type "modal" the bill opens
            // read-only as a dialog, and with "edit" it opens editable in a new tab.
            billParameter.setStatus(TYPE_EDIT.equalsIgnoreCase(type) ? OperationStatus.EDIT : OperationStatus.VIEW);
        } else {
            // Without a primary key type has no effect on status; the form always starts a new
            // bill.
            billParameter.setStatus(OperationStatus.ADDNEW);
        }
        parameter = billParameter;
        parameter.setFormId(billFormId);
        if (StringUtils.isNotBlank(appId)) {
            parameter.setAppId(appId.trim());
        }
        // The same type value decides the open style, so "modal" and "edit" cannot both apply.
        parameter.getOpenStyle().setShowType(TYPE_MODAL.equalsIgnoreCase(type) ? ShowType.Modal : ShowType.NewWindow);
        if (StringUtils.isNotBlank(crossPageData)) {
            try {
                // Each top-level key of the cross-page JSON becomes its own custom parameter.
                JSONObject data = JSON.parseObject(crossPageData);
                if (data != null) {
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        parameter.setCustomParam(entry.getKey(), entry.getValue());
                    }
                }
            } catch (RuntimeException e) {
                // Text that does not parse as a JSON object is passed on whole under the single
                // key "crossPageData".
                parameter.setCustomParam("crossPageData", crossPageData);
            }
        }
        if (gaiParams != null && !gaiParams.isEmpty()) {
            for (Map.Entry<String, Object> entry : gaiParams.entrySet()) {
                // gaiParams are set after the cross-page data, so a shared key keeps the gaiParams
                // value.
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
            // The whole map also goes as JSON text under "gaiParams", set last, so it replaces any
            // entry of that name.
            parameter.setCustomParam("gaiParams", JSON.toJSONString(gaiParams));
        }
        view.showForm(parameter);
    }
}
