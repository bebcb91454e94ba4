package com.lordetor.android.adapter;

/**
 * One account of an organisation chart: its level in the tree, its node number (numbered top
 * down) and whether it has accounts below it. The chart is shown whole, so a node's parent number
 * and expanded state are not kept.
 */
public class TreeNode {

    private final String id;
    private final String name;
    final int level;
    final int nodeId;
    final boolean hasChildren;

    public TreeNode(String id, String name, int level, int nodeId, int parentNodeId, boolean hasChildren, boolean expanded) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.nodeId = nodeId;
        this.hasChildren = hasChildren;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
