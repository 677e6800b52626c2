package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.subsystem.dao.DictionaryMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * 数据字典. Entries are maps with the keys key, value, v1 and v2, read case-insensitively (so "V1"
 * finds v1). Every call reads jes_dictionary afresh and returns new maps and lists that the caller
 * may change.
 */
@Service
public class DictionaryService {

	@Autowired
	private DictionaryMapper dictionaryMapper;

	/**
	 * The entries of one dictionary type, keyed by dictionary key, in dictionary order.
	 */
	public Map<String, Map<String, String>> getDictMapFromCache(String dictType) {
		Map<String, Map<String, String>> dict = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, String> entry : getDictListFromCache(dictType)) {
			dict.put(entry.get("key"), entry);
		}
		return dict;
	}

	/**
	 * The entries of one dictionary type in dictionary order (the order column, then the key).
	 */
	public List<Map<String, String>> getDictListFromCache(String dictType) {
		if (dictType == null) {
			// no type means no dictionary; an absent condition would select every type
			return new ArrayList<Map<String, String>>();
		}
		Map<String, String> cond = new HashMap<String, String>();
		cond.put("f.DICT_TYPE:eq", dictType);
		List<Map<String, String>> rows = dictionaryMapper.getDictinarysByCondition(cond);
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>(rows.size());
		for (Map<String, String> row : rows) {
			Map<String, String> entry = new LinkedCaseInsensitiveMap<String>();
			entry.put("key", row.get("key"));
			entry.put("value", row.get("value"));
			entry.put("v1", row.get("v1"));
			entry.put("v2", row.get("v2"));
			entries.add(entry);
		}
		return entries;
	}
}
