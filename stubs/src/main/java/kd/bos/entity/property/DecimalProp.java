// Stand-in for the host platform class kd.bos.entity.property.DecimalProp.
package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * A decimal field (BigDecimal values, stored with 10 decimals, read back without trailing zeros).
 */
public class DecimalProp extends FieldProp {

    public DecimalProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v
                : String.valueOf(v).trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v).trim());
        d = d.stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0) : d;
    }

    @Override
    public String getSqlType() {
        return "DECIMAL(38,10)";
    }
}
