package jes.pub.model;

/**
 * A tree node with one extra grid column, c1.
 */
public class TreeGridNodeModel extends TreeNodeModel {

	private String c1;

	public String getC1() {
		return c1;
	}

	public void setC1(String c1) {
		this.c1 = c1;
	}
}
