/*
 * Loads operation definitions from the gai_operation entity and turns them into Operation objects
 * carrying input and output variable lists. One lookup goes by record id through a single-record
 * cache load. Another filters preset records by action and returns the first converted one. Both
 * paths funnel through convertFromDynamicObject. It requires a non-blank numeric operation type
 * and maps each input and output entry row to a Var.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.OperationType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationService {

    /**
     * Entity key shared by both loaders and by the metadata lookup in getOperationByAction.
     */
    private static final String ENTITY_OPERATION = "gai_operation";
    private static final String KEY_ID = "id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_SERVICENAME = "servicename";
    private static final String KEY_APP = "app";
    private static final String KEY_APPID = "appid";
    private static final String KEY_ACTION = "action";
    /**
     * Field holding the operation type as text that must parse as an integer code for
     * OperationType.
     */
    private static final String KEY_OPERATION = "operationtype";
    private static final String KEY_ISPRESET = "ispreset";
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_IS_INPUT = "isinput";
    private static final String KEY_INPUT_VALUE = "input_value";
    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";

    /**
     * Returns a new, empty, mutable list on every call.
     */
    public static List<Operation> getOperationList() {
        List<Operation> operationList = new ArrayList<>(10);

        return operationList;
    }

    /**
     * A missing record yields null rather than an exception. A record whose type is blank still
     * throws from the conversion.
     */
    public static Operation getOperationById(long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_OPERATION);
        if (obj == null) {
            return null;
        }

        return convertFromDynamicObject(obj);
    }

    public static Operation getOperationByAction(String action) {
        if (StringUtils.isBlank(action)) {
            return null;
        }

        // Only records whose action equals the argument and whose ispreset flag is "1" are loaded.
        QFilter[] qFilters = new QFilter[] {
            new QFilter(KEY_ACTION, "=", action),
            new QFilter(KEY_ISPRESET, "=", "1")
        };
        Map<Object, DynamicObject> opMap = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType(ENTITY_OPERATION), qFilters);
        List<Operation> list = new ArrayList<>(10);
        // A null or empty result map leaves the list empty, so the method returns null.
        if (opMap != null && opMap.isEmpty() == false) {
            for (Map.Entry<Object, DynamicObject> entry : opMap.entrySet()) {
                list.add(convertFromDynamicObject(entry.getValue()));
            }
        }

        if (list.isEmpty()) {
            return null;
        }

        // Every matching record is converted before one is picked, so a blank type on any match
        // throws even if that match would not be returned. With several matches, the first in the
        // map's iteration order wins.
        return list.get(0);
    }

    private static Operation convertFromDynamicObject(DynamicObject obj) {
        if (obj == null) {
            return null;
        }

        // The app reference is optional; without it the business app id becomes an empty string
        // instead of null.
        DynamicObject app = (DynamicObject) obj.get(KEY_APP);
        String bizAppId = app == null ? "" : app.getString("id");
        String type = obj.getString(KEY_OPERATION);
        String action = obj.getString(KEY_ACTION);
        String number = obj.getString(KEY_NUMBER);
        // The message is formatted with the record's number so the broken operation can be found.
        if (StringUtils.isBlank(type)) {
            throw new KDException(String.format(
                ResManager.loadKDString("操作：%s的操作类型不能为空，请检查操作", "OperationService_0", "ai-gai-core", new Object[0]),
                number));
        }

        // For example, a stored type "2" becomes OperationType.valueOf(2). Non-numeric text throws
        // NumberFormatException from parseInt.
        OperationType operationType = OperationType.valueOf(Integer.parseInt(type));
        Operation operation = new Operation(obj.getLong(KEY_ID), obj.getString(KEY_NUMBER), bizAppId,
                obj.getString(KEY_APPID), obj.getString(KEY_SERVICENAME), operationType, obj.getBoolean(KEY_ISPRESET));

        // 设置action
        operation.setAction(action);

        // 设置入参
        DynamicObjectCollection inputs = obj.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
        // Input variables are set only when the entry collection exists. Each one carries name,
        // type, description, the isinput flag and a value, in row order.
        if (inputs != null) {
            List<Var> inputVarList = new ArrayList<>(10);
            for (DynamicObject input : inputs) {
                Var var = new Var(input.getString(KEY_INPUT_NAME), input.getString(KEY_INPUT_TYPE), input.getString(KEY_INPUT_DESC),
                        input.getBoolean(KEY_IS_INPUT), input.getString(KEY_INPUT_VALUE));
                inputVarList.add(var);
            }

            operation.setInputVarList(inputVarList);
        }

        // 设置出参
        DynamicObjectCollection outputs = obj.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
        if (outputs != null) {
            List<Var> outputVarList = new ArrayList<>(10);
            for (DynamicObject output : outputs) {
                // Output variables carry only name, type and description; they have no value and
                // no input flag.
                Var var = new Var(output.getString(KEY_OUTPUT_NAME), output.getString(KEY_OUTPUT_TYPE), output.getString(KEY_OUTPUT_DESC));
                outputVarList.add(var);
            }

            operation.setOutputVarList(outputVarList);
        }

        return operation;
    }
}
