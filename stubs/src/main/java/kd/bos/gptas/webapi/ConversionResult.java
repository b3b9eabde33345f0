// Stand-in for the host platform class kd.bos.gptas.webapi.ConversionResult: a bill built from API
// data, with the conversion errors by bill index (0 for the single bill).
package kd.bos.gptas.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ConversionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObject data;
    private final Map<Integer, List<String>> errors = new LinkedHashMap<>();

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    public Map<Integer, List<String>> getErrors() {
        return errors;
    }

    public void addError(int index, String message) {
        errors.computeIfAbsent(index, k -> new ArrayList<>()).add(message);
    }
}
