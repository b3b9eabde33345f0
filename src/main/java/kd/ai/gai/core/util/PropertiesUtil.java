/*
 * Reads one key from a UTF-8 properties file on the class path, named by the project name plus
 * ".properties". Each loaded file is kept in a static map, so later lookups skip the class loader.
 */
package kd.ai.gai.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PropertiesUtil {

    public enum ProjectName {
        AI_GAI_CORE("ai-gai-core");

        private String name;

        ProjectName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static Map<String, Properties> maps = new ConcurrentHashMap<>();
    private static final Log logger = LogFactory.getLog(PropertiesUtil.class);

    public static String getValue(Class<?> clazz, String projectName, String key) {
        // For example, "ai-gai-core" becomes "ai-gai-core.properties", which is also the cache
        // key; clazz only supplies the class loader.
        projectName = String.format("%s.properties", projectName);
        if (maps.containsKey(projectName)) {
            return maps.get(projectName).getProperty(key);
        }
        Properties props = new Properties();
        // 使用InPutStream流读取properties文件
        try (InputStream in = clazz.getClassLoader().getResourceAsStream(projectName)) {
            if (Objects.isNull(in)) {
                logger.error("could not found the config file");
                // A missing file returns an empty string and is not cached, so each call retries
                // the lookup; a missing key in a found file returns null instead.
                return "";
            }
            try (InputStreamReader istr = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // 加载输入流
                props.load(istr);
                // An empty file is not cached either and is read again on the next call.
                if (!props.isEmpty()) {
                    maps.put(projectName, props);
                }
            }
        } catch (IOException e) {
            logger.error("load config file error");
            return "";
        }
        return props.getProperty(key);
    }

}
