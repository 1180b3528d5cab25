package app

import model.LayoutNode

object TreeDiff {

    /**
     * Pure function — takes two lists of layout nodes, returns patches.
     * No state, no side effects.
     *
     * @return Triple of (nodesToAdd, nodesToRemove, nodesToUpdate)
     */
    fun diff(
        oldItems: List<LayoutNode>,
        newItems: List<LayoutNode>
    ): Triple<List<LayoutNode>, List<LayoutNode>, List<Pair<LayoutNode, LayoutNode>>> {

        // Patches come out in reverse order, since the table is walked from the end of both lists
        // back to the start.
        val toAdd = mutableListOf<LayoutNode>()
        val toRemove = mutableListOf<LayoutNode>()
        val toUpdate = mutableListOf<Pair<LayoutNode, LayoutNode>>()

        // Paired by node id, which stays the same for a view across snapshots
        val oldIds = oldItems.map { it.nodeId }
        val newIds = newItems.map { it.nodeId }

        // LCS table — finds longest common subsequence of IDs
        val m = oldIds.size
        val n = newIds.size
        // Row and column 0 stay zero, so lcs[i][j] is the LCS length of the first i old IDs and
        // first j new IDs. Example: old [a,b,c], new [a,c] gives lcs[3][2] = 2.
        val lcs = Array(m + 1) { IntArray(n + 1) }

        for (i in 0 until m) {
            for (j in 0 until n) {
                lcs[i + 1][j + 1] = if (oldIds[i] == newIds[j])
                    lcs[i][j] + 1
                else
                    maxOf(lcs[i][j + 1], lcs[i + 1][j])
            }
        }

        // Walk the LCS table to build the patch
        var i = m
        var j = n

        // Each step lowers i, j or both, so the loop ends after at most m + n steps.
        while (i > 0 || j > 0) {
            when {
                // Node exists in both; update it if its content changed
                i > 0 && j > 0 && oldIds[i - 1] == newIds[j - 1] -> {
                    val oldNode = oldItems[i - 1]
                    val newNode = newItems[j - 1]
                    if (oldNode.content != newNode.content) {
                        // The update pair is only recorded when content differs; children are
                        // diffed even when it is equal.
                        toUpdate.add(oldItems[i - 1] to newItems[j - 1])
                    }
                    // Recurse into children without removing the parent
                    val childDiff = diff(
                        oldItems[i - 1].children ?: emptyList(),
                        newItems[j - 1].children ?: emptyList()
                    )
                    toAdd.addAll(childDiff.first)
                    toRemove.addAll(childDiff.second)
                    toUpdate.addAll(childDiff.third)
                    i--
                    j--
                }
                // Add this node and its entire subtree
                j > 0 && (i == 0 || lcs[i][j - 1] >= lcs[i - 1][j]) -> {
                    toAdd.addAll(flatten(newItems[j - 1]))
                    j--
                }
                // Remove this node and its entire subtree
                else -> {
                    toRemove.addAll(flatten(oldItems[i - 1]))
                    i--
                }
            }
        }

        return Triple(toAdd, toRemove, toUpdate)
    }

    // Returns the node followed by all of its descendants
    fun flatten(root: LayoutNode): List<LayoutNode> {
        // Pre-order: the root comes before its subtree, and a null children list gives just the
        // root.
        val result = mutableListOf<LayoutNode>(root)
        root.children?.forEach { child -> result.addAll(flatten(child)) }
        return result
    }
}
