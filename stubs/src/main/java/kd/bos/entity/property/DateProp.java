// Stand-in for the host platform class kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

/**
 * A date field (a DateTimeProp whose values the forms show without time).
 */
public class DateProp extends DateTimeProp {

    public DateProp(String name, String alias) {
        super(name, alias);
    }
}
