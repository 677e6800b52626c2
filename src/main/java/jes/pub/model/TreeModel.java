package jes.pub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree as JSON: {"children":[root nodes]}, each node {id, text, iconCls, children[...]}.
 */
public class TreeModel {

	private final List<TreeNodeModel> children = new ArrayList<TreeNodeModel>();
	/** Every node added so far, by id, so that later nodes can name it as their parent. */
	private final Map<String, TreeNodeModel> nodesById = new HashMap<String, TreeNodeModel>();

	public List<TreeNodeModel> getChildren() {
		return children;
	}

	/**
	 * Puts the node under the node with id parentId; at the root when parentId is null or no node
	 * has that id.
	 */
	public void addNode(TreeNodeModel node, String parentId) {
		TreeNodeModel parent = parentId == null ? null : nodesById.get(parentId);
		if (parent == null) {
			children.add(node);
		} else {
			parent.getChildren().add(node);
		}
		List<TreeNodeModel> pending = new ArrayList<TreeNodeModel>();
		pending.add(node);
		while (!pending.isEmpty()) {
			TreeNodeModel n = pending.remove(pending.size() - 1);
			if (n.getId() != null) {
				nodesById.put(n.getId(), n);
			}
			pending.addAll(n.getChildren());
		}
	}
}
