/*
 * Holds directory names, file names, file suffixes and storage or environment labels as public
 * string constants in one holder that cannot be instantiated. Each field is a static final String
 * set from a literal, so Java treats it as a compile-time constant and copies its value into every
 * class that reads it. A changed value here therefore reaches callers only after they are
 * recompiled.
 */
package com.fr.stable.project;

/**
 * 统一存放目录名、文件名等常量
 */
public class ProjectConstants {
	public static final String FORWARD_SLASH = "/";
	public static final String REPORTLETS_NAME = "reportlets";
	public static final String RESULTLETS_NAME = "resultlets";
	public static final String RESOURCES_NAME = "resources";
	public static final String SCHEDULE_NAME = "schedule";
	/**
	 * Holds the same string as DASHBOARDS_NAME, so code comparing against either constant matches
	 * the same name.
	 */
	public static final String BI_REPORT = "dashboards";
	public static final String PLUGINS_NAME = "plugins";
	public static final String LOCALE_NAME = "locale";
	public static final String LIB_NAME = "lib";
    public static final String FINE_DB_NAME = "finedb";
    public static final String LOG_DB_NAME = "logdb";
	public static final String ASSIST_NAME = "assist";
	public static final String ASSETS_NAME = "assets";
	public static final String DASHBOARDS_NAME = "dashboards";
	public static final String CLASSES_NAME = "classes";
	public static final String CHART_MAP="chartmap";
	public static final String CHART_MAP_SVG="chartmapsvg";
	public static final String CHART_MAP_SVG_CUSTOM="user-defined";
	/**
	 * Same value as FINEREPORT_REUSE below, so either name can be used wherever the string is
	 * compared.
	 */
	public static final String REUSE_NAME = "FineReport.Reuse";
	public static final String LOGS_NAME = "logs";
	public static final String WEBAPP_NAME = "webroot";
	public static final String CACHE_FILE_NAME = "cache";

	public static final String EXCEL_TEMP_FILE_NAME = "excel-temp";
	public static final String SUBMIT_ERROR_FILE_NAME = "submit-error-temp";
	public static final String WEBINF_NAME = "WEB-INF";
	public static final String PERFORMANCE_NAME = "performance";

	/**
	 * The suffixes in this group include the leading dot and can be appended to a base name
	 * directly, unlike SVG further down, which has no dot.
	 */
	public static final String TEMP_SUFFIX = ".tmp";
	public static final String CPT_SUFFIX = ".cpt";
	public static final String FRM_SUFFIX = ".frm";
	public static final String XLS_SUFFIX = ".xls";
	public static final String XML_SUFFIX = ".xml";
	public static final String SVG = "svg";


    public static final String DOUBLE_DOT = "..";

	public static final String FILE_SYSTEM = "FileSystem";
	public static final String LOCAL_ENV = "LOCAL_ENV";
	public static final String EHCACHE = "EhCache";
	public static final String FTP = "FTP";
	public static final String SFTP = "SFTP";
	public static final String WAR = "WAR";
	public static final String RTO = "RTO";
	public static final String CACHE_LAYER = "CACHE_LAYER";
	public static final String APPEARANCE="appearance";
	public static final String FINEREPORT_REUSE="FineReport.Reuse";
	public static final String REU="reu";

	public static final String EMBED_DB_DIRECTORY = "embed";

	public static final String RECORD_DIRECTORY = "record";
	public static final String CONFIG_DIRECTORY = "config";
	public static final String LOG4J_FILE = "log4j.properties";
	/**
	 * Private constructor, so the class is used only through its static fields.
	 */
	private ProjectConstants(){}
}
