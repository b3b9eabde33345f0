/*
 * Lazily builds and caches a single RestHighLevelClient shared by all callers. getEsClient is the
 * only entry point, and create succeeds at most once.
 */
package kd.ai.gai.core.service.es;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * The one Elasticsearch client of this process for knowledge-base full-text search, built on first
 * use from the system property "elasticsearch.server.gaisearch": comma-separated servers, each
 * "host:port" or "http(s)://host:port", with optional "elasticsearch.server.gaisearch.user" and
 * ".password". Setting that property is also what moves full-text search off the platform vector
 * store (KeywordServiceHelper.enableFTVDB).
 */
public class ESClientFactory {

    private static final Log logger = LogFactory.getLog(ESClientFactory.class);

    public static final String SERVER_KEY = "elasticsearch.server.gaisearch";

    /**
     * volatile makes the fully built client visible to threads that read it outside the lock in
     * getEsClient.
     */
    private static volatile RestHighLevelClient client;

    private ESClientFactory() {
    }

    public static RestHighLevelClient getEsClient() {
        // Double-checked locking: the unlocked read serves the common case, and the second read
        // under the lock stops two threads from both building a client. If create throws, client
        // stays null and the next call tries again.
        RestHighLevelClient c = client;
        if (c == null) {
            synchronized (ESClientFactory.class) {
                c = client;
                if (c == null) {
                    c = create();
                    client = c;
                }
            }
        }
        return c;
    }

    private static RestHighLevelClient create() {
        String servers = System.getProperty(SERVER_KEY);
        // A missing or empty property fails every call with a KDBizException; no client is cached.
        if (StringUtils.isEmpty(servers)) {
            logger.error("【RAG】elasticsearch server is not configured, property: " + SERVER_KEY);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "elasticsearch server is not configured"));
        }
        List<HttpHost> hosts = new ArrayList<>();
        for (String server : servers.split(",")) {
            String s = server.trim();
            if (!s.isEmpty()) {
                hosts.add(HttpHost.create(s.contains("://") ? s : "http://" + s));
            }
        }
        RestClientBuilder builder = RestClient.builder(hosts.toArray(new HttpHost[0]));
        String user = System.getProperty(SERVER_KEY + ".user");
        // Basic credentials are attached only when a user is set. The password defaults to empty,
        // and AuthScope.ANY applies the credentials to every configured host.
        if (StringUtils.isNotEmpty(user)) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(user, System.getProperty(SERVER_KEY + ".password", "")));
            builder.setHttpClientConfigCallback(http -> http.setDefaultCredentialsProvider(credentials));
        }
        logger.info("【RAG】elasticsearch client connect to " + servers);
        return new RestHighLevelClient(builder);
    }
}
