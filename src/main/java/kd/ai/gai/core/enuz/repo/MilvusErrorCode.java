/*
 * Maps integer error codes onto enum constants, each carrying a localized message looked up
 * through a resource key. Callers turn a raw int into a constant with forNumber, or straight into
 * display text with getValueTranslation. Both scan the same cached array of constants and differ
 * only in what they return when no code matches.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Codes are unique but not contiguous: 6 is absent, 100 and 1000 stand apart, and the negative
 * codes -1 to -6 come last. Add new constants with an unused value.
 */
public enum MilvusErrorCode {
    Success(0, new MultiLangEnumBridge("成功", "MilvusErrorCode_0", "ai-gai-core")),
    UnexpectedError(1, new MultiLangEnumBridge("未知错误", "MilvusErrorCode_1", "ai-gai-core")),
    ConnectFailed(2, new MultiLangEnumBridge("连接失败", "MilvusErrorCode_2", "ai-gai-core")),
    PermissionDenied(3, new MultiLangEnumBridge("没有权限", "MilvusErrorCode_3", "ai-gai-core")),
    CollectionNotExists(4, new MultiLangEnumBridge("集合不存在", "MilvusErrorCode_4", "ai-gai-core")),
    IllegalArgument(5, new MultiLangEnumBridge("非法的参数", "MilvusErrorCode_5", "ai-gai-core")),
    /**
     * From here on the resource key suffix no longer tracks the code (value 7 uses key suffix 6),
     * so never derive a key from a value or the reverse.
     */
    IllegalDimension(7, new MultiLangEnumBridge("非法的维度", "MilvusErrorCode_6", "ai-gai-core")),
    IllegalIndexType(8, new MultiLangEnumBridge("非法的索引类型", "MilvusErrorCode_7", "ai-gai-core")),
    IllegalCollectionName(9, new MultiLangEnumBridge("非法的集合名称", "MilvusErrorCode_8", "ai-gai-core")),
    IllegalTOPK(10, new MultiLangEnumBridge("非法的TopK值", "MilvusErrorCode_9", "ai-gai-core")),
    IllegalRowRecord(11, new MultiLangEnumBridge("非法的行记录", "MilvusErrorCode_10", "ai-gai-core")),
    IllegalVectorID(12, new MultiLangEnumBridge("非法的向量ID", "MilvusErrorCode_11", "ai-gai-core")),
    IllegalSearchResult(13, new MultiLangEnumBridge("非法的搜索结果", "MilvusErrorCode_12", "ai-gai-core")),
    FileNotFound(14, new MultiLangEnumBridge("文件未找到", "MilvusErrorCode_13", "ai-gai-core")),
    MetaFailed(15, new MultiLangEnumBridge("元数据操作失败", "MilvusErrorCode_14", "ai-gai-core")),
    CacheFailed(16, new MultiLangEnumBridge("缓存失败", "MilvusErrorCode_15", "ai-gai-core")),
    CannotCreateFolder(17, new MultiLangEnumBridge("无法创建文件夹", "MilvusErrorCode_16", "ai-gai-core")),
    CannotCreateFile(18, new MultiLangEnumBridge("无法创建文件", "MilvusErrorCode_17", "ai-gai-core")),
    CannotDeleteFolder(19, new MultiLangEnumBridge("无法删除文件夹", "MilvusErrorCode_18", "ai-gai-core")),
    CannotDeleteFile(20, new MultiLangEnumBridge("无法删除文件", "MilvusErrorCode_19", "ai-gai-core")),
    BuildIndexError(21, new MultiLangEnumBridge("索引构建错误", "MilvusErrorCode_20", "ai-gai-core")),
    IllegalNLIST(22, new MultiLangEnumBridge("非法NLIST值", "MilvusErrorCode_21", "ai-gai-core")),
    IllegalMetricType(23, new MultiLangEnumBridge("非法度量类型", "MilvusErrorCode_22", "ai-gai-core")),
    OutOfMemory(24, new MultiLangEnumBridge("内存不足", "MilvusErrorCode_23", "ai-gai-core")),
    IndexNotExist(25, new MultiLangEnumBridge("索引不存在", "MilvusErrorCode_24", "ai-gai-core")),
    EmptyCollection(26, new MultiLangEnumBridge("空集合", "MilvusErrorCode_25", "ai-gai-core")),
    UpdateImportTaskFailure(27, new MultiLangEnumBridge("更新导入任务失败", "MilvusErrorCode_26", "ai-gai-core")),
    CollectionNameNotFound(28, new MultiLangEnumBridge("集合名称未找到", "MilvusErrorCode_27", "ai-gai-core")),
    CreateCredentialFailure(29, new MultiLangEnumBridge("创建凭据失败", "MilvusErrorCode_28", "ai-gai-core")),
    UpdateCredentialFailure(30, new MultiLangEnumBridge("更新凭据失败", "MilvusErrorCode_29", "ai-gai-core")),
    DeleteCredentialFailure(31, new MultiLangEnumBridge("删除凭据失败", "MilvusErrorCode_30", "ai-gai-core")),
    GetCredentialFailure(32, new MultiLangEnumBridge("获取凭据失败", "MilvusErrorCode_31", "ai-gai-core")),
    ListCredUsersFailure(33, new MultiLangEnumBridge("列出凭据用户失败", "MilvusErrorCode_32", "ai-gai-core")),
    GetUserFailure(34, new MultiLangEnumBridge("获取用户失败", "MilvusErrorCode_33", "ai-gai-core")),
    CreateRoleFailure(35, new MultiLangEnumBridge("创建角色失败", "MilvusErrorCode_34", "ai-gai-core")),
    DropRoleFailure(36, new MultiLangEnumBridge("删除角色失败", "MilvusErrorCode_35", "ai-gai-core")),
    OperateUserRoleFailure(37, new MultiLangEnumBridge("操作用户角色失败", "MilvusErrorCode_36", "ai-gai-core")),
    SelectRoleFailure(38, new MultiLangEnumBridge("选择角色失败", "MilvusErrorCode_37", "ai-gai-core")),
    SelectUserFailure(39, new MultiLangEnumBridge("选择用户失败", "MilvusErrorCode_38", "ai-gai-core")),
    SelectResourceFailure(40, new MultiLangEnumBridge("选择资源失败", "MilvusErrorCode_39", "ai-gai-core")),
    OperatePrivilegeFailure(41, new MultiLangEnumBridge("操作权限失败", "MilvusErrorCode_40", "ai-gai-core")),
    SelectGrantFailure(42, new MultiLangEnumBridge("选择授予权限失败", "MilvusErrorCode_41", "ai-gai-core")),
    RefreshPolicyInfoCacheFailure(43, new MultiLangEnumBridge("刷新策略信息缓存失败", "MilvusErrorCode_42", "ai-gai-core")),
    ListPolicyFailure(44, new MultiLangEnumBridge("列出策略失败", "MilvusErrorCode_43", "ai-gai-core")),
    NotShardLeader(45, new MultiLangEnumBridge("非分片领导者", "MilvusErrorCode_44", "ai-gai-core")),
    NoReplicaAvailable(46, new MultiLangEnumBridge("无可用副本", "MilvusErrorCode_45", "ai-gai-core")),
    SegmentNotFound(47, new MultiLangEnumBridge("分段未找到", "MilvusErrorCode_46", "ai-gai-core")),
    ForceDeny(48, new MultiLangEnumBridge("强制拒绝", "MilvusErrorCode_47", "ai-gai-core")),
    RateLimit(49, new MultiLangEnumBridge("速率限制", "MilvusErrorCode_48", "ai-gai-core")),
    NodeIDNotMatch(50, new MultiLangEnumBridge("节点ID不匹配", "MilvusErrorCode_49", "ai-gai-core")),
    UpsertAutoIDTrue(51, new MultiLangEnumBridge("AutoID为true时Upsert", "MilvusErrorCode_50", "ai-gai-core")),
    InsufficientMemoryToLoad(52, new MultiLangEnumBridge("加载内存不足", "MilvusErrorCode_51", "ai-gai-core")),
    MemoryQuotaExhausted(53, new MultiLangEnumBridge("内存配额耗尽", "MilvusErrorCode_52", "ai-gai-core")),
    DiskQuotaExhausted(54, new MultiLangEnumBridge("磁盘配额耗尽", "MilvusErrorCode_53", "ai-gai-core")),
    TimeTickLongDelay(55, new MultiLangEnumBridge("时间戳延迟过长", "MilvusErrorCode_54", "ai-gai-core")),
    NotReadyServe(56, new MultiLangEnumBridge("未准备好提供服务", "MilvusErrorCode_55", "ai-gai-core")),
    NotReadyCoordActivating(57, new MultiLangEnumBridge("协调者未激活", "MilvusErrorCode_56", "ai-gai-core")),
    NotFoundTSafer(58, new MultiLangEnumBridge("未找到TSafer", "MilvusErrorCode_57", "ai-gai-core")),
    DataCoordNA(100, new MultiLangEnumBridge("数据协调器不可用", "MilvusErrorCode_58", "ai-gai-core")),
    DDRequestRace(1000, new MultiLangEnumBridge("请求竞争", "MilvusErrorCode_59", "ai-gai-core")),
    RpcError(-1, new MultiLangEnumBridge("Rpc错误", "MilvusErrorCode_60", "ai-gai-core")),
    ClientNotConnected(-2, new MultiLangEnumBridge("客户端未连接", "MilvusErrorCode_61", "ai-gai-core")),
    /**
     * Unknown reuses key MilvusErrorCode_1, the same key as UnexpectedError, so both show
     * identical text. It is also the constant forNumber falls back to.
     */
    Unknown(-3, new MultiLangEnumBridge("未知错误", "MilvusErrorCode_1", "ai-gai-core")),
    VersionMismatch(-4, new MultiLangEnumBridge("版本不匹配", "MilvusErrorCode_62", "ai-gai-core")),
    ParamError(-5, new MultiLangEnumBridge("参数错误", "MilvusErrorCode_63", "ai-gai-core")),
    IllegalResponse(-6, new MultiLangEnumBridge("非法响应", "MilvusErrorCode_64", "ai-gai-core"));
    /**
     * Must stay unique across constants, because both lookups return the first constant whose
     * value matches.
     */
    private final int value;
    /**
     * Holds default text, resource key and resource group; the text is resolved only when
     * requested.
     */
    private final MultiLangEnumBridge translation;

    // Cached values array
    private static final MilvusErrorCode[] VALUES = values();

    MilvusErrorCode(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.translation = bridge;
    }

    public int getValue() {
        return value;
    }

    /**
     * Resolves the text through the bridge on every call instead of storing a resolved string when
     * the constant is built.
     */
    public String getTranslation() {
        return translation.loadKDString();
    }

    // Find MilvusErrorCode by number, Unknown if none matches
    public static MilvusErrorCode forNumber(int value) {
        // Use cached VALUES
        for (MilvusErrorCode milvusErrorCode : VALUES) {
            // Linear scan over the 66 constants. Because values are unique, the first match is the
            // only match.
            if (milvusErrorCode.getValue() == value) {
                return milvusErrorCode;
            }
        }
        // For example, forNumber(6) finds nothing and returns Unknown, whose own value is -3, so
        // the caller can no longer see that the input was 6. forNumber(-3) returns the same
        // constant.
        return Unknown;
    }

    // Static method to get translation by value
    public static String getValueTranslation(int value) {
        // Same scan as forNumber, but it returns the translated text instead of the constant.
        for (MilvusErrorCode milvusErrorCode : VALUES) {
            if (milvusErrorCode.getValue() == value) {
                return milvusErrorCode.getTranslation();
            }
        }
        // Unmatched codes get their own message (key MilvusErrorCode_65) rather than Unknown's
        // text. getValueTranslation(6) yields this message, while getValueTranslation(-3) yields
        // Unknown's translation.
        return ResManager.loadKDString("未知的错误码", "MilvusErrorCode_65", "ai-gai-core");
    }
}
