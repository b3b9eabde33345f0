// Stand-in for com.aspose.words.NodeCollection (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A snapshot list of nodes.
 */
public class NodeCollection<T extends Node> implements Iterable<T> {

    final List<T> items = new ArrayList<>();

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        // Unlike Aspose.Words, whose node collections are live.
        return new ArrayList<>(items).iterator();
    }
}
