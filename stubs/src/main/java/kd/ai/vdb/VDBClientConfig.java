// Stand-in for kd.ai.vdb.VDBClientConfig of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

/**
 * Connection settings of a vector-DB client. This replacement keeps its collections in memory, so
 * type "memory" needs no url or credentials.
 */
public class VDBClientConfig {

    private String type;
    private String name;
    private String url;
    private String user;
    private String password;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
