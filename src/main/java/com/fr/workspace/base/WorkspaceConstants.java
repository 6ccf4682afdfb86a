/*
 * Holds shared string constants: request field names, path segments for remote design controllers,
 * a namespace and log record name, and keys read from remote responses.
 */
package com.fr.workspace.base;

public class WorkspaceConstants {

	/*
     * 前端 用户名
     */
    public static final String USERNAME = "username";
	/*
     * 前端 密码
     */
    public static final String PASSWORD = "password";

	public static final String TOKEN = "token";
	
	public static final String ID = "id";

    /**
     * Each path segment below starts with a slash, so it can be appended to this prefix directly,
     * e.g. "/remote/design" + "/token" gives "/remote/design/token".
     */
    public static final String CONTROLLER_PREFIX = "/remote/design";

    public static final String CONTROLLER_TOKEN = "/token";

	public static final String CONTROLLER_VERSION = "/version";

	public static final String VT = "/vt";

	public static final String CONTROLLER_CHANNEL = "/channel";
	public static final String CONTROLLER_NETTY_PORT = "/netty";
	public static final String CONTROLLER_SOCKETIO_PORT = "/socketio";

	public static final String WS_NAMESPACE = "/workspace";
	public static final String WS_LOGRECORD = "remote log record";

	public static final String CONFIG_MODIFY = "config_modify";
	/**
	 * 远程请求中常用字段
	 */
	public static final String RESPONSE_DATA = "data";
	public static final String RESPONSE_ERROR_CODE = "errorCode";

	public static final String NOT_SUPPORT_VT = "11100016";
}
