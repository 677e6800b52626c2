/*
 * Holds one node's id, label and icon class plus a mutable child list; TreeModel.addNode appends
 * to that list and indexes the node and its descendants by id.
 */
package jes.pub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node as JSON: {id, text, iconCls, children[...]}.
 */
public class TreeNodeModel {

	private String id;
	private String text;
	private String iconCls;
	/**
	 * Final and created empty, so getChildren never returns null and children are added through
	 * the returned list.
	 */
	private final List<TreeNodeModel> children = new ArrayList<TreeNodeModel>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public List<TreeNodeModel> getChildren() {
		return children;
	}
}
