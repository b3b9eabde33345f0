/*
 * One rewrite step that receives the entity number and a Filter and returns the Filter to use.
 */
package kd.ai.gai.core.nl2filter;

/**
 * 过滤条件前置处理器：查询前按实体元数据改写条件
 */
public interface IFilterPostProcessor {

    Filter postProcess(String entityNumber, Filter filter);
}
