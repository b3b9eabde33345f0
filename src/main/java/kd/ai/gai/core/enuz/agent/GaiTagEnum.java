/*
 * Lists twelve lowercase tag names; valueOf accepts only that exact lowercase spelling.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * GAI自定义标签的枚举类型
 */
public enum GaiTagEnum {
    gaiimg,

    gaiimgurl,

    gaifile,

    gaiurl,

    gaiiframe,

    gairepodoc,

    gaiform,

    gaitag,

    gaimsgconfig,

    gaireferenceurl,

    gaiind,

    gaicharts
}
