package jes.pub.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.pub.entity.Inst;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuthorityService;

/**
 * A signed-in user: the user id and the user's institution. Immutable, so one instance may be
 * handed to background threads.
 */
public class Login {

	private final String userId;
	private final String instId;

	public Login(String userId, String instId) {
		this.userId = userId;
		this.instId = instId;
	}

	public String getUserId() {
		return userId;
	}

	public String getInstId() {
		return instId;
	}

	/**
	 * The institutions, keyed by INST_ID and also by INST_NAME (the import finds a bank by the name
	 * written in the file). Where a name equals another institution's id, the id wins. The table is
	 * read on every call, so a changed institution shows at once.
	 */
	public static Map<String, Inst> getCachedBank(InstMapper instMapper) {
		List<Inst> insts = instMapper.selectAllInsts();
		Map<String, Inst> banks = new LinkedHashMap<String, Inst>();
		for (Inst inst : insts) {
			if (inst.getInstName() != null) {
				banks.put(inst.getInstName(), inst);
			}
		}
		for (Inst inst : insts) {
			banks.put(inst.getInstId(), inst);
		}
		return banks;
	}

	/**
	 * The institutions this user may see: the user's own institution and all below it.
	 */
	public Set<String> getInstAuthority(AuthorityService authorityService, String ssId) {
		return authorityService.getSubInstIds(instId);
	}
}
