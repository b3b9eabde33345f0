// Part of the stand-in for the vision app (ai/cvp): its recognition templates (entity cvp_template
// in the store) and the reading of a template's fields out of a file's text and tables.
package kd.ai.cvp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.FileText;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A template (or an extraction plan) is a cvp_template record: number, name, templatetype
 * (preset, custom or ie) and fields, a JSON array of {"key", "name", "type": "text" | "table",
 * "columns": [{"key", "name"}]}. A text field's value is what follows its name (or key) and a
 * colon or spaces on a line of the file's text; a table field's rows are those of the first table
 * of the file whose header row holds most of its column names (or keys).
 */
final class CvpTemplates {
    static final String ENTITY = "cvp_template";

    static final class Template {
        final long id;
        final String number;
        final String name;
        final String type;
        final JSONArray fields;

        Template(DynamicObject row) {
            this.id = row.getLong("id");
            this.number = row.getString("number");
            this.name = row.getString("name");
            String t = row.getString("templatetype");
            this.type = t == null || t.isEmpty() ? "preset" : t;
            String f = row.getString("fields");
            this.fields = f == null || f.trim().isEmpty() ? new JSONArray() : JSON.parseArray(f);
        }
    }

    private CvpTemplates() {
    }

    static Template byNumber(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,number,name,templatetype,fields",
                new QFilter[]{new QFilter("number", "=", number)});
        return rows.length == 0 ? null : new Template(rows[0]);
    }

    static Template byId(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,number,name,templatetype,fields",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id.trim()))});
            return rows.length == 0 ? byNumber(id) : new Template(rows[0]);
        } catch (NumberFormatException e) {
            return byNumber(id);
        }
    }

    /** Field key to value: text for a text field, a list of column-key-to-cell maps for a table. */
    static Map<String, Object> extract(Template t, FileText.Extracted file) {
        Map<String, Object> out = new LinkedHashMap<>();
        String text = file.getText();
        for (int i = 0; i < t.fields.size(); i++) {
            JSONObject f = t.fields.getJSONObject(i);
            String key = f.getString("key");
            if ("table".equalsIgnoreCase(f.getString("type"))) {
                out.put(key, tableRows(f.getJSONArray("columns"), file.getTables()));
            } else {
                String v = labelValue(text, f.getString("name"));
                if (v == null) {
                    v = labelValue(text, key);
                }
                out.put(key, v == null ? "" : v);
            }
        }
        return out;
    }

    /** The header names of a table field's columns (keys, else names). */
    static List<String> columnKeys(JSONArray columns) {
        List<String> out = new ArrayList<>();
        for (int i = 0; columns != null && i < columns.size(); i++) {
            JSONObject c = columns.getJSONObject(i);
            out.add(c.getString("key") != null ? c.getString("key") : c.getString("name"));
        }
        return out;
    }

    static String labelValue(String text, String label) {
        if (label == null || label.trim().isEmpty() || text == null) {
            return null;
        }
        Pattern p = Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(label.trim()) + "[ \\t]*(?:[:：][ \\t]*|[ \\t]+)(.+?)[ \\t]*$");
        Matcher m = p.matcher(text);
        if (m.find()) {
            return m.group(1);
        }
        Pattern inline = Pattern.compile(Pattern.quote(label.trim()) + "[ \\t]*[:：][ \\t]*([^\\n\\r]+)");
        m = inline.matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    private static List<Map<String, String>> tableRows(JSONArray columns, List<List<List<String>>> tables) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (columns == null || columns.isEmpty()) {
            return rows;
        }
        List<List<String>> best = null;
        int[] bestIndex = null;
        int bestHits = 0;
        for (List<List<String>> table : tables) {
            if (table.isEmpty()) {
                continue;
            }
            List<String> header = table.get(0);
            int[] index = new int[columns.size()];
            int hits = 0;
            for (int c = 0; c < columns.size(); c++) {
                JSONObject col = columns.getJSONObject(c);
                index[c] = find(header, col.getString("name"), col.getString("key"));
                if (index[c] >= 0) {
                    hits++;
                }
            }
            if (hits > bestHits && hits * 2 >= columns.size()) {
                best = table;
                bestIndex = index;
                bestHits = hits;
            }
        }
        if (best == null) {
            return rows;
        }
        for (int r = 1; r < best.size(); r++) {
            List<String> cells = best.get(r);
            Map<String, String> row = new LinkedHashMap<>();
            boolean any = false;
            for (int c = 0; c < columns.size(); c++) {
                JSONObject col = columns.getJSONObject(c);
                String key = col.getString("key") != null ? col.getString("key") : col.getString("name");
                String v = bestIndex[c] >= 0 && bestIndex[c] < cells.size() ? cells.get(bestIndex[c]) : "";
                any |= !v.isEmpty();
                row.put(key, v);
            }
            if (any) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static int find(List<String> header, String name, String key) {
        for (int i = 0; i < header.size(); i++) {
            String h = header.get(i).trim().toLowerCase(Locale.ROOT);
            if (name != null && h.equals(name.trim().toLowerCase(Locale.ROOT))
                    || key != null && h.equals(key.trim().toLowerCase(Locale.ROOT))) {
                return i;
            }
        }
        return -1;
    }
}
