/*
 * Picks the parser for a repository configuration. Fixed-length and identifier strategies select
 * by source type, while the customize strategy always gets the one custom-chunk parser, whatever
 * the source type; any other strategy is rejected. Parser instances are created once in a lazily
 * loaded holder and reused by every call.
 */
package kd.ai.gai.core.rag.parser;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.ai.gai.core.rag.RepoConfig;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 文件解析器工厂类
 */
public class FileParserFactory {

    private FileParserFactory() {
    }

    /**
     * A source type with no entry in the length map yields null rather than an exception.
     */
    public static AbstractParser getService(RepoConfig config) {
        RepoChunkStrategy splitType = config.getRepoChunkOperateConfig().getRepoChunkStrategy();
        RepoSourceType repoSourceType = config.getRepoSourceType();
        if (RepoChunkStrategy.BASE_FIXED_LENGTH == splitType || RepoChunkStrategy.IDENTIFIER == splitType) {
            return Holder.SPLIT_SERVICE_lENGTH_MAP.get(repoSourceType);
        } else if (RepoChunkStrategy.CUSTOMIZE == splitType) {
            // This map is keyed by strategy, so CUSTOMIZE is its only key.
            return Holder.SPLIT_SERVICE_CUSTOMIZE_MAP.get(splitType);
        } else {
            throw new KDBizException(ResManager.loadKDString("不支持的文件解析类型",
                    "FileParserFactory_0",
                    "ai-gai-core",
                    new Object[0]));
        }
    }

    /**
     * The holder's static maps are built on the first lookup that touches the holder, not when the
     * factory class loads.
     */
    private static class Holder {


        private static final Map<RepoSourceType, AbstractParser> SPLIT_SERVICE_lENGTH_MAP = new EnumMap<>(RepoSourceType.class);

        private static final Map<RepoChunkStrategy, AbstractParser> SPLIT_SERVICE_CUSTOMIZE_MAP;

        static {
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_TEXT, new TextSimpleBaseParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_PDF, new PdfBaseParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_PDF_NON_ANALYSIS, new PdfNonAnalysisParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_COMMUNITY, new JsonCommunityBaseParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.GEN_CODE, new JsonKdCodeBaseParser());
            // QA_DOC and QA_DOCX each get their own DocParser instance, and both run the same
            // code.
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_DOC, new DocParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_DOCX, new DocParser());

            SPLIT_SERVICE_CUSTOMIZE_MAP = new EnumMap<>(RepoChunkStrategy.class);
            SPLIT_SERVICE_CUSTOMIZE_MAP.put(RepoChunkStrategy.CUSTOMIZE, new TextCustomizeChunkParser());
        }

    }
}
