// Stand-in for the host platform class kd.bos.entity.param.CustomParam: which custom parameters to load.
package kd.bos.entity.param;

import java.util.Set;

public class CustomParam {
    private Set<String> searchKeySet;

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }

    public void setSearchKeySet(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
