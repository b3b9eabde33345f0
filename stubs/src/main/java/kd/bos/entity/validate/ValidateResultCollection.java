// Stand-in for the host platform class kd.bos.entity.validate.ValidateResultCollection.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the checks of an operation.
 */
public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return results;
    }

    public void addValidateError(ValidateResult result) {
        results.add(result);
    }
}
