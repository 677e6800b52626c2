package jes.pub.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 校验函数标注：标在 jes.dis.mvel.function 包中类的 public static 方法上，方法名即规则编号(RULE_ID)。
 * usage 为调用该函数的 MVEL 表达式，变量为数据行的列值及当前列值 value，结果为 VerifyResult。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JesFunction {

	/** 调用函数的 MVEL 表达式，如 notNull(value) */
	String usage();
}
