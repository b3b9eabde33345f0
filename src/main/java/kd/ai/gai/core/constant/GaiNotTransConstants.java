package kd.ai.gai.core.constant;

/**
 * 无需翻译的常量
 */
public class GaiNotTransConstants {

    /** 判断用户新增编辑时的状态名称是否符合规则（当前状态跟已失效、已废弃共存）
     */
    public final static String REGEX_MATCH_STATUS = "^.*(\\(|\uFF08)(封存|废弃|已废弃|已失效)(\\)|\uFF09)";

}
