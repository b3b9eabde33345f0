/*
 * Fixed catalogue of invoice fields, each with a lowercase key, a value type and a multilingual
 * label. Header fields such as invoice number, date, buyer and seller details and totals are typed
 * "String", and the goods-line fields near the end are typed "array". getDescription resolves the
 * label text, and getCodeByDescription reverses that, turning a label back into its key.
 */
package kd.ai.gai.core.domain.dto.vision;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum PresetTransformEnum {
    /**
     * Each label holds its Chinese default text, a resource key numbered by position and the
     * resource project name, from which MultiLangEnumBridge loads the text.
     */
    FPMC("fpmc", "String", new MultiLangEnumBridge("发票名称", "PresetTransformEnum_0", "ai-gai-core")),
    FPDM("fpdm", "String", new MultiLangEnumBridge("发票代码", "PresetTransformEnum_1", "ai-gai-core")),
    FPHM("fphm", "String", new MultiLangEnumBridge("发票号码", "PresetTransformEnum_2", "ai-gai-core")),
    KPRQ("kprq", "String", new MultiLangEnumBridge("发票日期", "PresetTransformEnum_3", "ai-gai-core")),
    FPJE("fpje", "String", new MultiLangEnumBridge("合计金额", "PresetTransformEnum_4", "ai-gai-core")),
    JYM("jym", "String", new MultiLangEnumBridge("校验码", "PresetTransformEnum_5", "ai-gai-core")),
    INVOICE_TYPE("invoiceType", "String", new MultiLangEnumBridge("发票类型，01：增值税专用发票；04：增值税普通发票；10：增值税电子普通发票", "PresetTransformEnum_6", "ai-gai-core")),
    SEAL_FLAG("sealFlag", "String", new MultiLangEnumBridge("是否有印章 1:有 ；0:无", "PresetTransformEnum_7", "ai-gai-core")),
    GMFMC("gmfmc", "String", new MultiLangEnumBridge("购方名称", "PresetTransformEnum_8", "ai-gai-core")),
    GFNSRSBH("gfnsrsbh", "String", new MultiLangEnumBridge("购方纳税人识别号", "PresetTransformEnum_9", "ai-gai-core")),
    GMFDZDH("gmfdzdh", "String", new MultiLangEnumBridge("购方地址及电话", "PresetTransformEnum_10", "ai-gai-core")),
    GMFKHHZH("gmfkhhzh", "String", new MultiLangEnumBridge("购方开户行及账号", "PresetTransformEnum_11", "ai-gai-core")),
    XSFMC("xsfmc", "String", new MultiLangEnumBridge("销售方名称", "PresetTransformEnum_12", "ai-gai-core")),
    XSFNSRSBH("xsfnsrsbh", "String", new MultiLangEnumBridge("销售方纳税人识别号", "PresetTransformEnum_13", "ai-gai-core")),
    /**
     * The constant name and its key differ here, so code that stores or compares keys must use
     * "xsfdzjdh" rather than the constant name.
     */
    XSFDTZJ("xsfdzjdh", "String", new MultiLangEnumBridge("销售方地址及电话", "PresetTransformEnum_14", "ai-gai-core")),
    XSFKKHHJZH("xsfkhhjzh", "String", new MultiLangEnumBridge("销售方开户行及账号", "PresetTransformEnum_15", "ai-gai-core")),
    FPSE("fpse", "String", new MultiLangEnumBridge("合计税额", "PresetTransformEnum_16", "ai-gai-core")),
    JSHJDX("jshjdx", "String", new MultiLangEnumBridge("价税合计（大写）", "PresetTransformEnum_17", "ai-gai-core")),
    JSHJXX("jshjxx", "String", new MultiLangEnumBridge("价税合计（小写）", "PresetTransformEnum_18", "ai-gai-core")),
    /**
     * This entry and the five after it are typed "array" rather than "String".
     */
    HWMC("hwmc", "array", new MultiLangEnumBridge("货物名称", "PresetTransformEnum_19", "ai-gai-core")),
    GGXH("ggxh", "array", new MultiLangEnumBridge("规格型号", "PresetTransformEnum_20", "ai-gai-core")),
    DW("dw", "array", new MultiLangEnumBridge("单位", "PresetTransformEnum_21", "ai-gai-core")),
    SL("sl", "array", new MultiLangEnumBridge("数量", "PresetTransformEnum_22", "ai-gai-core")),
    DJ("dj", "array", new MultiLangEnumBridge("单价", "PresetTransformEnum_23", "ai-gai-core")),
    SLV("slv", "array", new MultiLangEnumBridge("税率", "PresetTransformEnum_24", "ai-gai-core"));

    private final String code;
    private final String type;
    private final MultiLangEnumBridge description;

    PresetTransformEnum(String code, String type, MultiLangEnumBridge value) {
        this.code = code;
        this.type = type;
        this.description = value;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    /**
     * Loads the label on each call instead of caching it, so the text can follow the active
     * language.
     */
    public String getDescription() {
        return this.description.loadKDString();
    }

    /**
     * Compares the argument exactly against each label as loaded at call time, in declaration
     * order, and returns the first match's key. It returns null when nothing matches, which
     * includes a null argument.
     */
    public static String getCodeByDescription(String description) {
        for (PresetTransformEnum value : PresetTransformEnum.values()) {
            if (value.getDescription().equals(description)) {
                return value.getCode();
            }
        }
        return null;
    }
}
