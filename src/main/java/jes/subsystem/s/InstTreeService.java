/*
 * Builds the signed-in user's institution subtree for display. It reads every row from
 * InstMapper.selectInstTree and indexes names by id and child lists by parent id. It then walks
 * down from the institution of the thread's Login breadth first, adding each node to a TreeModel
 * under its parent.
 */
package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 机构树.
 */
@Service
public class InstTreeService {

	@Autowired
	private InstMapper instMapper;

	/**
	 * The signed-in user's institution with every institution below it, as a tree whose root is
	 * the user's institution. Empty when nobody is signed in or the institution is unknown.
	 */
	public TreeModel makeAuthorityTree(String ssId) {
		TreeModel tree = new TreeModel();
		Login login = LoginManager.getLogin();
		if (login == null || login.getInstId() == null) {
			return tree;
		}
		Map<String, String> names = new HashMap<String, String>();
		// Rows without PARENT_ID are only named; they never appear as anyone's child.
		Map<String, List<String>> childrenByParent = new HashMap<String, List<String>>();
		for (Map<String, String> row : instMapper.selectInstTree()) {
			String instId = row.get("INST_ID");
			names.put(instId, row.get("INST_NAME"));
			String parentId = row.get("PARENT_ID");
			if (parentId != null) {
				List<String> children = childrenByParent.get(parentId);
				if (children == null) {
					children = new ArrayList<String>();
					childrenByParent.put(parentId, children);
				}
				children.add(instId);
			}
		}
		String rootId = login.getInstId();
		// A Login whose institution id is not in the table gets the empty tree rather than a lone
		// nameless root.
		if (!names.containsKey(rootId)) {
			return tree;
		}
		// parents are added before their children, so addNode finds each parent
		List<String[]> pending = new ArrayList<String[]>();
		// Each entry pairs an institution id with its parent id; the root's null parent makes
		// addNode put it at the top level.
		pending.add(new String[] { rootId, null });
		Set<String> added = new HashSet<String>();
		// pending grows inside the loop, so the index loop works through it as a queue.
		for (int i = 0; i < pending.size(); i++) {
			String instId = pending.get(i)[0];
			// Skips an id that is already placed, so a cycle in parent ids or a repeated row ends
			// the walk instead of looping.
			if (!added.add(instId)) {
				continue;
			}
			TreeNodeModel node = new TreeNodeModel();
			node.setId(instId);
			node.setText(StringUtil.idNameText(instId, names.get(instId)));
			node.setIconCls("star-full-icon");
			tree.addNode(node, pending.get(i)[1]);
			List<String> children = childrenByParent.get(instId);
			if (children != null) {
				for (String childId : children) {
					pending.add(new String[] { childId, instId });
				}
			}
		}
		return tree;
	}
}
