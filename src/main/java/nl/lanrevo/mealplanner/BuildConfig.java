package nl.lanrevo.mealplanner;

/**
 * 自动生成的配置信息类
 * Automatically generated file. DO NOT MODIFY
 *
 * This class contains constant properties and indicators specific to various build types that can
 * be provided by the build system.
 */
public final class BuildConfig {
	/**是否是调试状态,为true 代表正在调试阶段
	 */
	public static final boolean DEBUG = false;
}
