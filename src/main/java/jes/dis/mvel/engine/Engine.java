/*
 * Registers annotated static methods from the function package as MVEL imports once, when the
 * class loads. It then compiles and runs expressions against a map of variables, caching each
 * compiled expression by its exact text so it is reused on later calls. The import set is fixed at
 * class load, so every expression compiles against the same functions. getFunc exposes the
 * annotation of a registered function, keyed by the method name, which also serves as the rule id.
 */
package jes.dis.mvel.engine;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.pub.annotation.JesFunction;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * MVEL 表达式引擎。jes.dis.mvel.function 包中带 {@link JesFunction} 的 public static 方法
 * 在类加载时登记为校验函数：表达式中可按方法名调用，规则编号与方法名相同。
 */
public class Engine {

	private static final Logger logger = Logger.getLogger(Engine.class);

	private static final String FUNCTION_CLASSES = "classpath*:jes/dis/mvel/function/*.class";

	/** 函数名 -> 方法 */
	private static final Map<String, Object> IMPORTS;

	/** 函数名(规则编号) -> 函数标注 */
	private static final Map<String, JesFunction> FUNCS;

	/** 表达式 -> 编译结果 */
	private static final Map<String, Serializable> COMPILED = new ConcurrentHashMap<String, Serializable>();

	static {
		// The maps are filled as locals and published as unmodifiable views only after the scan.
		// If the scan fails, both fields are still non-null and hold whatever was registered
		// before the error.
		Map<String, Object> imports = new HashMap<String, Object>();
		Map<String, JesFunction> funcs = new HashMap<String, JesFunction>();
		ClassLoader cl = Engine.class.getClassLoader();
		try {
			Resource[] resources = new PathMatchingResourcePatternResolver(cl).getResources(FUNCTION_CLASSES);
			MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(cl);
			for (Resource resource : resources) {
				String className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
				// getMethods returns public methods, inherited ones included. A method whose name
				// was already registered, from another class or as an overload, replaces the
				// earlier entry in both maps.
				for (Method method : ClassUtils.forName(className, cl).getMethods()) {
					JesFunction func = method.getAnnotation(JesFunction.class);
					// Only static methods are registered; annotated instance methods are ignored.
					if (func != null && Modifier.isStatic(method.getModifiers())) {
						imports.put(method.getName(), method);
						funcs.put(method.getName(), func);
					}
				}
			}
		} catch (IOException e) {
			logger.error("校验函数加载失败", e);
		} catch (ClassNotFoundException e) {
			logger.error("校验函数加载失败", e);
		} catch (LinkageError e) {
			logger.error("校验函数加载失败", e);
		}
		IMPORTS = Collections.unmodifiableMap(imports);
		FUNCS = Collections.unmodifiableMap(funcs);
	}

	/**
	 * @return 规则编号对应的校验函数标注，没有该函数时为 null
	 */
	public static JesFunction getFunc(String ruleId) {
		return ruleId == null ? null : FUNCS.get(ruleId);
	}

	public static Object express(String expr, Map<String, Object> vars) {
		return MVEL.executeExpression(compile(expr), vars);
	}

	public static Object express(String expr, Map<String, Object> vars, Class<?> resultType) {
		return MVEL.executeExpression(compile(expr), vars, resultType);
	}

	private static Serializable compile(String expr) {
		// The cache key is the raw text, so the same expression with different whitespace is
		// compiled and cached separately. A null expression throws NullPointerException from the
		// ConcurrentHashMap lookup.
		Serializable compiled = COMPILED.get(expr);
		if (compiled == null) {
			compiled = MVEL.compileExpression(expr, IMPORTS);
			// Concurrent first calls for one expression may each compile it; the later put
			// replaces an equivalent result.
			COMPILED.put(expr, compiled);
		}
		return compiled;
	}
}
