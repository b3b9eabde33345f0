/*
 * Builds the Milvus client lazily from system properties and hands the same instance to every
 * caller. getClient publishes the client through a volatile field with double-checked locking.
 * create reads the server property as a URI or as a host with an optional port, then adds
 * credentials and a database when they are set.
 */
package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;

import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * The one Milvus client of this process, built on first use from system properties:
 * "milvus.server.gai" (host:port, or an http(s) uri), optionally "milvus.server.gai.user",
 * "milvus.server.gai.password" and "milvus.server.gai.database". The Milvus path is used unless
 * the tenant switch ai.vdb.enable is "true".
 */
public class MilvusClientFactory {

    private static final Log logger = LogFactory.getLog(MilvusClientFactory.class);

    public static final String SERVER_KEY = "milvus.server.gai";

    private static volatile MilvusServiceClient client;

    private MilvusClientFactory() {
    }

    public static MilvusServiceClient getClient() {
        // Reads the volatile field once into a local. If create throws, the field stays null and
        // the next call tries again.
        MilvusServiceClient c = client;
        if (c == null) {
            synchronized (MilvusClientFactory.class) {
                c = client;
                if (c == null) {
                    c = create();
                    client = c;
                }
            }
        }
        return c;
    }

    private static MilvusServiceClient create() {
        String server = System.getProperty(SERVER_KEY);
        if (StringUtils.isEmpty(server)) {
            logger.error("【RAG】milvus server is not configured, property: " + SERVER_KEY);
            // A missing property fails every call with a business error until the property is set.
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_MILVUES_INIT_ERR));
        }
        ConnectParam.Builder builder = ConnectParam.newBuilder().withConnectTimeout(10, TimeUnit.SECONDS);
        server = server.trim();
        if (server.startsWith("http://") || server.startsWith("https://")) {
            builder.withUri(server);
        } else {
            // The last colon splits host and port: "db1:19530" gives host "db1" and port 19530. A
            // port that is not a number throws NumberFormatException.
            int colon = server.lastIndexOf(':');
            if (colon > 0) {
                builder.withHost(server.substring(0, colon)).withPort(Integer.parseInt(server.substring(colon + 1).trim()));
            } else {
                // Without a colon only the host is set, and the builder's default port applies.
                builder.withHost(server);
            }
        }
        String user = System.getProperty(SERVER_KEY + ".user");
        if (StringUtils.isNotEmpty(user)) {
            // A user without a password property is sent with an empty password.
            builder.withAuthorization(user, System.getProperty(SERVER_KEY + ".password", ""));
        }
        String database = System.getProperty(SERVER_KEY + ".database");
        if (StringUtils.isNotEmpty(database)) {
            builder.withDatabaseName(database);
        }
        logger.info("【RAG】milvus client connect to " + server);
        return new MilvusServiceClient(builder.build());
    }
}
