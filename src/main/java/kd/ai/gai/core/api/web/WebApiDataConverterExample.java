/*
 * Builds two hand-written bill payloads as nested String-keyed maps, shaped like data sent from a
 * web front end. One payload is a complete bill; the other is a partial update. Each map holds
 * header fields, reference fields as small maps, and the entry rows as a list of maps under
 * "entryentity". The two payloads share the entry row ids, so together they describe an initial
 * bill and a change to it.
 */
package kd.ai.gai.core.api.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Web API调用转换工具测试类
 */
public class WebApiDataConverterExample {

    /**
     * 前端传递的单据数据示例
     * @return 单据数据Map
     */
    public static Map<String, Object> getApiData() {
        // 主单据数据
        Map<String, Object> apiData = new HashMap<>();
        // The primary key is held as a decimal string, not a number.
        apiData.put("id", "2200281217754254336");
        apiData.put("billno", "111");
        apiData.put("billstatus", "A");
        // Time, date and datetime values are all strings; the datetime values separate
        // milliseconds with a colon, as in "19:24:45:674".
        apiData.put("timefield", "00:05:00");
        apiData.put("createtime", "2025-04-24 19:24:45:674");
        apiData.put("datefield", "2025-04-24");
        apiData.put("modifytime", "2025-04-24 19:26:00:786");
        apiData.put("textfield", "aaa");
        // The integer field is sent as the string "100", while the checkbox below is a real
        // Boolean.
        apiData.put("integerfield", "100");
        apiData.put("checkboxfield", true);  // 布尔字段
        // rowNum is a plain Integer, unlike the string-valued numeric fields.
        apiData.put("rowNum", 4);
        
        // 复杂对象字段 - 创建者
        Map<String, Object> creator = new HashMap<>();
        // Each reference map sets importprop to the string "number" next to a "number" key, and
        // the same three keys repeat for modifier, org and the entry modifierfield maps.
        creator.put("importprop", "number");
        creator.put("number", "ID-17299999999");
        creator.put("name", "IERP");
        apiData.put("creator", creator);
        
        // 复杂对象字段 - 修改者
        Map<String, Object> modifier = new HashMap<>();
        modifier.put("importprop", "number");
        modifier.put("number", "ID-17299999999");
        modifier.put("name", "IERP");
        apiData.put("modifier", modifier);
        
        // 基础资料字段
        Map<String, Object> org = new HashMap<>();
        org.put("importprop", "number");
        org.put("number", "00");
        // The organization name comes from ResManager under the key WebApiDataConverterExample_0,
        // so it follows the resource text instead of a literal.
        org.put("name", ResManager.loadKDString("环宇国际集团有限公司", "WebApiDataConverterExample_0", "ai-gai-core", new Object[0]));
        apiData.put("org", org);
        
        // 单据体数据
        List<Map<String, Object>> entryData = new ArrayList<>();
        
        // 单据体行1
        Map<String, Object> entry1 = new HashMap<>();
        // The two entry row ids differ only in the last digit, ending in 824 and 825.
        entry1.put("id", "2200281217754445824");
        entry1.put("entry_textfield", "entry_aaa");
        entry1.put("entry_integerfield", "10");
        entry1.put("entry_checkboxfield", false);  // 布尔字段
        entry1.put("entry_datefield", "2025-04-08");
        entry1.put("entry_timefield", "01:00:04");
        entry1.put("modifydatefield", "2025-04-24 19:26:00:786");
        entry1.put("rowNum", 4);
        
        // 复杂对象字段 - 修改人
        Map<String, Object> modifierfield1 = new HashMap<>();
        modifierfield1.put("importprop", "number");
        modifierfield1.put("number", "ID-17299999999");
        modifierfield1.put("name", "IERP");
        entry1.put("modifierfield", modifierfield1);
        
        // 单据体行2
        Map<String, Object> entry2 = new HashMap<>();
        entry2.put("id", "2200281217754445825");
        entry2.put("entry_textfield", "entry_bbb");
        entry2.put("entry_integerfield", "20");
        entry2.put("entry_checkboxfield", true);  // 布尔字段
        entry2.put("entry_datefield", "2017-06-01");
        entry2.put("entry_timefield", "05:00:00");
        entry2.put("modifydatefield", "2025-04-24 19:26:00:786");
        entry2.put("rowNum", 5);
        
        // 复杂对象字段 - 修改人
        Map<String, Object> modifierfield2 = new HashMap<>();
        modifierfield2.put("importprop", "number");
        modifierfield2.put("number", "ID-17299999999");
        modifierfield2.put("name", "IERP");
        entry2.put("modifierfield", modifierfield2);
        
        // 添加行到单据体
        entryData.add(entry1);
        entryData.add(entry2);
        // The list keeps insertion order, so entry1 comes before entry2 under the "entryentity"
        // key.
        apiData.put("entryentity", entryData);
        
        return apiData;
    }
    
    /**
     * 前端传递的修改单据数据示例
     * 模拟各种修改场景：
     * - 修改单据体已有行
     * - 新增单据体行
     *
     * @return 修改后的单据数据Map
     */
    public static Map<String, Object> getModifyApiData() {
        // The update map has no header "id"; it carries only the changed header fields plus the
        // org reference.
        Map<String, Object> apiData = new HashMap<>();
        
        // 修改部分主单据字段（不修改id，因为这是主键）
        apiData.put("billno", "111-Updated"); // 修改单据编号
        apiData.put("textfield", "aaa-Modified"); // 修改文本字段
        apiData.put("checkboxfield", false); // 修改复选框字段
        
        // 基础资料字段示例
        Map<String, Object> org = new HashMap<>();
        org.put("importprop", "number");
        org.put("number", "00"); // 保持同一个组织编码
        // This org map has no "name" key, unlike the one in getApiData.
        apiData.put("org", org);
        
        // 单据体数据 - 演示各种单据体操作场景
        List<Map<String, Object>> entryData = new ArrayList<>();
        
        // 场景1: 修改已有的单据体行 - 需要提供ID
        Map<String, Object> entry1 = new HashMap<>();
        // Reuses the first row id from getApiData, so this map describes a change to that row.
        entry1.put("id", "2200281217754445824"); // 已存在的行ID
        entry1.put("entry_textfield", "entry_aaa-Modified"); // 修改文本字段
        entry1.put("entry_integerfield", "15"); // 修改整数字段
        
        // 场景2: 修改已有的单据体行 - 另一行
        Map<String, Object> entry2 = new HashMap<>();
        // Reuses the second row id and sets only two of that row's fields.
        entry2.put("id", "2200281217754445825"); // 已存在的行ID
        entry2.put("entry_textfield", "entry_bbb-Modified");
        entry2.put("entry_datefield", "2023-01-15");
        
        // 场景3: 新增单据体行 - 不提供ID
        Map<String, Object> entry3 = new HashMap<>();
        // This row has no "id", which is what marks it as a new row among the three.
        entry3.put("entry_textfield", "entry_ccc-New"); // 新增的行
        entry3.put("entry_integerfield", "30");
        entry3.put("entry_checkboxfield", true);
        entry3.put("entry_datefield", "2023-05-20");
        entry3.put("entry_timefield", "08:30:00");
        Map<String, Object> modifierfield3 = new HashMap<>();
        modifierfield3.put("importprop", "number");
        modifierfield3.put("number", "ID-17299999999");
        modifierfield3.put("name", "IERP");
        entry3.put("modifierfield", modifierfield3);
        
        // 添加行到单据体
        entryData.add(entry1);
        entryData.add(entry2);
        entryData.add(entry3);
        // The update list holds three rows: two that carry existing ids and one without an id.
        apiData.put("entryentity", entryData);
        
        return apiData;
    }
}
