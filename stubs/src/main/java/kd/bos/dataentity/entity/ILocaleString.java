// Stand-in for the host platform interface kd.bos.dataentity.entity.ILocaleString.
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text in several languages: language number (zh_CN, en_US, GLang...) -> text.
 */
public interface ILocaleString extends Map<String, String> {
    /** The text of the current language, falling back to the general and default ones. */
    String getLocaleValue();

    void setItem(String lang, String value);
}
