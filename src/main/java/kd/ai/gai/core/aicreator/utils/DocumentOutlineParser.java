/*
 * Turns an outline JSON document into a tree of titled nodes and offers read-only walks over that
 * tree. parseOutlineFromJson takes the top-level object's children array as the first-level
 * headings and builds OutlineNode objects recursively through parseNode. The other methods walk
 * the resulting list depth-first, either printing it with indentation, flattening it into a title
 * list or grouping titles by depth. Nothing is cached or shared between calls, so each method
 * works only on the list it is given. main runs the whole path on a sample report outline.
 */
package kd.ai.gai.core.aicreator.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class DocumentOutlineParser {
    
    // 定义树形结构节点类
    public static class OutlineNode {
        private String title;
        private List<OutlineNode> children;
        
        public OutlineNode(String title) {
            this.title = title;
            this.children = new ArrayList<>();
        }
        
        public String getTitle() {
            return title;
        }
        
        public List<OutlineNode> getChildren() {
            return children;
        }
        
        public void addChild(OutlineNode child) {
            children.add(child);
        }
    }
    
    // 解析JSON为树形结构
    public static List<OutlineNode> parseOutlineFromJson(String jsonStr) {
    	List<OutlineNode> rootNodes = new ArrayList<>();
		// A null or empty string yields an empty list; malformed JSON is not caught and propagates
		// out of JSON.parseObject.
		if(StringUtils.isNotEmpty(jsonStr)){
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        
        // 检查是否有children字段
        JSONArray childrenArray = jsonObject.getJSONArray("children");
        if (childrenArray != null && !childrenArray.isEmpty()) {
            // 遍历所有子节点（一级标题）
            for (int i = 0; i < childrenArray.size(); i++) {
                JSONObject childObj = childrenArray.getJSONObject(i);
                OutlineNode node = parseNode(childObj);
                if (node != null) {
                    rootNodes.add(node);
                }
            }
        }
		}
        
        return rootNodes;
    }
    
    // 递归解析节点
    private static OutlineNode parseNode(JSONObject nodeData) {
        // An entry without a title key is dropped together with its whole subtree, while its
        // siblings are still parsed. A title key with a null value still gives a node, whose title
        // is null.
        if (nodeData == null || !nodeData.containsKey("title")) {
            return null;
        }
        
        String title = nodeData.getString("title");
        OutlineNode node = new OutlineNode(title);
        
        // 检查是否有children字段
        if (nodeData.containsKey("children")) {
            JSONArray childrenArray = nodeData.getJSONArray("children");
            if (childrenArray != null && !childrenArray.isEmpty()) {
                for (int i = 0; i < childrenArray.size(); i++) {
                    JSONObject childObj = childrenArray.getJSONObject(i);
                    OutlineNode childNode = parseNode(childObj);
                    if (childNode != null) {
                        node.addChild(childNode);
                    }
                }
            }
        }
        
        return node;
    }
    
    // 打印树形结构
    public static void printOutline(List<OutlineNode> nodes, int indentLevel) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        
        for (OutlineNode node : nodes) {
            // 打印缩进
            for (int i = 0; i < indentLevel; i++) {
                System.out.print("  ");
            }
            
            // 打印标题
            System.out.println(node.getTitle());
            
            // 递归打印子节点
            printOutline(node.getChildren(), indentLevel + 1);
        }
    }
    
    // 获取所有标题的列表
    public static List<String> getAllTitles(List<OutlineNode> nodes) {
        List<String> titles = new ArrayList<>();
        // Titles are appended in pre-order: a heading, then all its descendants, then its next
        // sibling. For the sample this gives 1, 2, 2.1, 2.2, 2.2.1, 2.2.2, 3 and so on.
        collectTitles(nodes, titles);
        return titles;
    }
    
    // 递归收集所有标题
    private static void collectTitles(List<OutlineNode> nodes, List<String> titles) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        
        for (OutlineNode node : nodes) {
            titles.add(node.getTitle());
            collectTitles(node.getChildren(), titles);
        }
    }
    
    // 按层级统计标题
    public static Map<Integer, List<String>> getTitlesByLevel(List<OutlineNode> nodes) {
    	Map<Integer, List<String>> levelMap = new HashMap<>();
        // Levels count from 1 for first-level headings; a depth with no headings gets no key
        // rather than an empty list.
        collectTitlesByLevel(nodes, levelMap, 1);
        return levelMap;
    }
    
    // 递归按层级收集标题
    private static void collectTitlesByLevel(List<OutlineNode> nodes, 
                                             Map<Integer, List<String>> levelMap, 
                                             int currentLevel) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        
        for (OutlineNode node : nodes) {
            // 初始化当前层级的列表
            levelMap.computeIfAbsent(currentLevel, k -> new ArrayList<>()).add(node.getTitle());
            // 递归处理子节点
            collectTitlesByLevel(node.getChildren(), levelMap, currentLevel + 1);
        }
    }
    
    public static void main(String[] args) {

        
        // JSON字符串
        String jsonStr = "{\"language\":\"中文繁体\",\"scene\":\"面向博彩监管部门，解决行业合规风险与监管优化问题的综合分析报告\",\"title\":\"事件綜合分析報告（2025 年中期）\",\"include_summary\":\"是\",\"children\":[{\"title\":\"1. 監管摘要\"},{\"title\":\"2. 事件數據全景\",\"children\":[{\"title\":\"2.1 數據維度概覽\"},{\"title\":\"2.2 監管核心指標統計\",\"children\":[{\"title\":\"2.2.1 系統故障\"},{\"title\":\"2.2.2 禁入場\"}]}]},{\"title\":\"3. 多維度監管分析\",\"children\":[{\"title\":\"3.1 娛樂場合規性分析\"},{\"title\":\"3.2 風險分級\",\"children\":[{\"title\":\"3.2.1 系統故障\"},{\"title\":\"3.2.2 禁入場\"}]},{\"title\":\"3.3 監管畫像\",\"children\":[{\"title\":\"3.3.1 系統故障\"},{\"title\":\"3.3.2 禁入場\"}]}]},{\"title\":\"4. 監管預警與防控\",\"children\":[{\"title\":\"4.1 短期緊急監管預警（1-7 天）\",\"children\":[{\"title\":\"4.1.1 系統故障\"},{\"title\":\"4.1.2 禁入場\"}]},{\"title\":\"4.2 中期重點監管防控（1-3 個月）\",\"children\":[{\"title\":\"4.2.1 系統故障\"},{\"title\":\"4.2.2 禁入場\"}]},{\"title\":\"4.3 長期行業規範引導（3-6 個月）\",\"children\":[{\"title\":\"4.3.1 系統故障\"},{\"title\":\"4.3.2 禁入場\"}]}]},{\"title\":\"5. 監管優化建議\",\"children\":[{\"title\":\"5.1 抽查重點與流程\",\"children\":[{\"title\":\"5.1.1 系統故障\"},{\"title\":\"5.1.2 禁入場\"}]},{\"title\":\"5.2 審批控制措施\",\"children\":[{\"title\":\"5.2.1 系統故障\"},{\"title\":\"5.2.2 禁入場\"}]},{\"title\":\"5.3 娛樂場監管考核機制\",\"children\":[{\"title\":\"5.3.1 系統故障\"},{\"title\":\"5.3.2 禁入場\"}]}]},{\"title\":\"6. 附錄\",\"children\":[{\"title\":\"6.1 監管法規依據\"},{\"title\":\"6.2 相關編碼說明\"}]}]}";
        
        try {
            // 解析JSON为树形结构
            List<OutlineNode> outline = parseOutlineFromJson(jsonStr);
            
            // 打印树形结构
            System.out.println("=== 大纲结构 ===");
            System.out.println("================");
            printOutline(outline, 0);
            System.out.println();
            
            // 获取所有标题
            List<String> allTitles = getAllTitles(outline);
            // The sample gives 37 titles: 6 at level 1, 13 at level 2 and 18 at level 3.
            System.out.println("=== 所有标题 (" + allTitles.size() + "个) ===");
            System.out.println("================");
            for (String title : allTitles) {
                System.out.println(title);
            }
            System.out.println();
            
            // 按层级统计
            Map<Integer, List<String>> titlesByLevel = getTitlesByLevel(outline);
            System.out.println("=== 按层级统计 ===");
            System.out.println("================");
            for (Map.Entry<Integer, List<String>> entry : titlesByLevel.entrySet()) {
                System.out.println("第 " + entry.getKey() + " 级 (" + entry.getValue().size() + "个):");
                for (String title : entry.getValue()) {
                    System.out.println("  - " + title);
                }
                System.out.println();
            }
            
            // 特定查询：包含"系統故障"的章节
            System.out.println("=== 包含'系統故障'的章节 ===");
            System.out.println("================");
            List<String> systemFaultTitles = new ArrayList<>();
            // The keyword comes through ResManager.loadKDString, so matching uses whatever text
            // that lookup returns. With the literal as given, nine level-3 titles under sections 2
            // to 5 match.
            findTitlesContaining(allTitles,
                    ResManager.loadKDString("系統故障",
                            "DocumentOutlineParser_auto_1", "ai-gai-core",new Object[0]),
                    systemFaultTitles);   
           for (String title : systemFaultTitles) {
                System.out.println(title);
            }
            System.out.println();
            
            // 特定查询：包含"禁入場"的章节
            System.out.println("=== 包含'禁入場'的章节 ===");
            System.out.println("================");
            List<String> entryBanTitles = new ArrayList<>();
            findTitlesContaining(allTitles,
                    ResManager.loadKDString("禁入場",
                            "DocumentOutlineParser_auto_2", "ai-gai-core",new Object[0]),
                    entryBanTitles);
            for (String title : entryBanTitles) {
                System.out.println(title);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 辅助方法：查找包含特定关键词的标题
	private static void findTitlesContaining(List<String> allTitles, String keyword, List<String> result) {
        // Matching is a case-sensitive substring test over the flattened list. Matches are
        // appended to result in list order, and anything already in result is kept.
        for (String title : allTitles) {
            if (title.contains(keyword)) {
                result.add(title);
            }
        }
    }
}
