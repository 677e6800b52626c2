package jes.pub.runtime;

/**
 * 数据库类型. toString() gives the lower-case name, which also prefixes database-specific rule ids
 * (e.g. "oracle.XXX").
 */
public enum DBType {
	mysql, oracle, db2, sqlserver
}
