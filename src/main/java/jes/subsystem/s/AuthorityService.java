package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.subsystem.dao.InstMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 机构权限: which institutions a signed-in user may see.
 */
@Service
public class AuthorityService {

	@Autowired
	private InstMapper instMapper;

	/**
	 * The institution and every institution below it (children, their children, ...), the
	 * institution itself first.
	 */
	public Set<String> getSubInstIds(String instId) {
		Map<String, List<String>> childrenByParent = new HashMap<String, List<String>>();
		for (Map<String, String> row : instMapper.selectInstTree()) {
			String parentId = row.get("PARENT_ID");
			if (parentId == null) {
				continue;
			}
			List<String> children = childrenByParent.get(parentId);
			if (children == null) {
				children = new ArrayList<String>();
				childrenByParent.put(parentId, children);
			}
			children.add(row.get("INST_ID"));
		}
		Set<String> instIds = new LinkedHashSet<String>();
		if (instId == null) {
			return instIds;
		}
		List<String> pending = new ArrayList<String>();
		pending.add(instId);
		// breadth first; the set also stops a loop in badly kept parent ids
		for (int i = 0; i < pending.size(); i++) {
			String id = pending.get(i);
			if (instIds.add(id) && childrenByParent.containsKey(id)) {
				pending.addAll(childrenByParent.get(id));
			}
		}
		return instIds;
	}
}
