package com.selnotia.ss.pivot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The runs of a pivot axis by their key, so that a run built again for the same items is found
 * instead of added twice.
 */
public class NodeCache {
    private final HashMap<Long, ArrayList<CellNode>> nodes = new HashMap<Long, ArrayList<CellNode>>();

    public void put(CellNode node) {
        Long key = Long.valueOf(node.getOrder());
        ArrayList<CellNode> list = nodes.get(key);
        if (list == null) {
            list = new ArrayList<CellNode>(1);
            nodes.put(key, list);
        }
        list.add(node);
    }

    public void clear() {
        nodes.clear();
    }

    /**
     * The run with the key, span, type and total kind whose cells are the items given; null when
     * there is none.
     */
    public CellNode find(long key, int span, short type, boolean total, CellNode.CellList items) {
        ArrayList<CellNode> list = nodes.get(Long.valueOf(key));
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            CellNode node = list.get(i);
            if (node.getType() != type || node.getSpan() != span || node.getRank() != CellNode.rankOf(type, total)
                    || node.getCellCount() != items.size()) {
                continue;
            }
            int position = 0;
            while (position < items.size() && node.getCell(position) == items.fieldAt(position)) {
                position++;
            }
            if (position == items.size()) {
                return node;
            }
        }
        return null;
    }
}
