/*
 * Holds the items of a structured search as plain strings, each one JSON text; the list is stored
 * and returned by reference and stays null until setItems is called.
 */
package kd.ai.gai.core.repo.result;

import java.util.List;

/**
 * Output of a structured knowledge-base search in a flow: one JSON text per row (table repos) or
 * per node with its children (level repos).
 */
public class StructuredRepoResult extends RepoSearchResult<String> {

    private List<String> items;

    @Override
    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
}
