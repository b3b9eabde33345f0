package kd.ai.gai.core.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads classpath properties through the thread context class loader and keeps them until reload
 * or clearCache.
 */
public class PropertiesLoader {
    
    /**
     * 默认编码
     */
    private static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * 缓存已加载的Properties
     */
    private static final Map<String, Properties> PROPERTIES_CACHE = new ConcurrentHashMap<>();
    
    /**
     * 获取classpath下的properties文件
     * 
     * @param fileName properties文件名（可以包含子目录，如：i18n/messages_zh_CN.properties）
     * @return Properties对象
     */
    public static Properties load(String fileName) {
        return load(fileName, DEFAULT_CHARSET);
    }
    
    /**
     * 获取classpath下的properties文件
     * 
     * @param fileName properties文件名
     * @param charset 文件编码
     * @return Properties对象
     */
    public static Properties load(String fileName, String charset) {
        // The charset is part of the key, so "a.properties|UTF-8" and "a.properties|GBK" are
        // cached and returned separately.
        String cacheKey = fileName + "|" + charset;
        
        // 检查缓存
        Properties cachedProps = PROPERTIES_CACHE.get(cacheKey);
        // The cached instance is shared, so changes one caller makes to it are seen by every later
        // caller.
        if (cachedProps != null) {
            return cachedProps;
        }
        
        // Lookup and put are not atomic. Two first callers may both read the file, and the later
        // put replaces the earlier entry.
        Properties props = new Properties();
        InputStream inputStream = null;
        InputStreamReader reader = null;
        
        try {
            // 获取当前线程的类加载器
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            
            // 加载资源文件
            inputStream = classLoader.getResourceAsStream(fileName);
            if (inputStream == null) {
                // A missing file is not cached, so each call looks again and throws again.
                throw new RuntimeException("Properties file not found: " + fileName);
            }
            
            // 使用指定的编码读取
            reader = new InputStreamReader(inputStream, charset);
            // An unknown charset name makes the reader constructor throw
            // UnsupportedEncodingException, which the IOException branch wraps.
            props.load(reader);
            
            // 缓存结果
            PROPERTIES_CACHE.put(cacheKey, props);
            
            return props;
            
        } catch (IOException e) {
            throw new RuntimeException("Failed to load properties file: " + fileName, e);
        } finally {
            // 关闭资源
            closeQuietly(reader);
            closeQuietly(inputStream);
        }
    }
    
    /**
     * 获取属性值
     * 
     * @param fileName properties文件名
     * @param key 属性键
     * @return 属性值
     */
    public static String getProperty(String fileName, String key) {
        return getProperty(fileName, key, DEFAULT_CHARSET);
    }
    
    /**
     * 获取属性值
     * 
     * @param fileName properties文件名
     * @param key 属性键
     * @param charset 文件编码
     * @return 属性值
     */
    public static String getProperty(String fileName, String key, String charset) {
        Properties props = load(fileName, charset);
        // Returns null when the key is absent.
        return props.getProperty(key);
    }
    
    /**
     * 获取属性值，如果不存在则返回默认值
     * 
     * @param fileName properties文件名
     * @param key 属性键
     * @param defaultValue 默认值
     * @param charset 文件编码
     * @return 属性值或默认值
     */
    public static String getProperty(String fileName, String key, String defaultValue, String charset) {
        Properties props = load(fileName, charset);
        return props.getProperty(key, defaultValue);
    }
    
    /**
     * 重新加载properties文件（清除缓存）
     * 
     * @param fileName properties文件名
     * @return Properties对象
     */
    public static Properties reload(String fileName) {
        return reload(fileName, DEFAULT_CHARSET);
    }
    
    /**
     * 重新加载properties文件（清除缓存）
     * 
     * @param fileName properties文件名
     * @param charset 文件编码
     * @return Properties对象
     */
    public static Properties reload(String fileName, String charset) {
        String cacheKey = fileName + "|" + charset;
        // If the reload fails, the old entry stays removed and the exception propagates.
        PROPERTIES_CACHE.remove(cacheKey);
        return load(fileName, charset);
    }
    
    /**
     * 清除所有缓存
     */
    public static void clearCache() {
        PROPERTIES_CACHE.clear();
    }
    
    /**
     * 获取缓存中的文件列表
     * 
     * @return 缓存的文件列表
     */
    public static Set<String> getCachedFiles() {
        // Keys have the form "name|charset", and the set is a live view of the cache.
        return PROPERTIES_CACHE.keySet();
    }
    
    /**
     * 安静地关闭资源
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }
}
