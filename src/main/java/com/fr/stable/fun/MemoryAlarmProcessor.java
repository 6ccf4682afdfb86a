/*
 * Declares a processor with two hooks: one takes any number of criticality arguments, and the
 * other checks the session against a servlet request and response. EMPTY is a do-nothing
 * implementation that can be used where no real processor is supplied.
 */
package com.fr.stable.fun;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface MemoryAlarmProcessor {
    String MARK_STRING = "MemoryAlarmProcessor";

    MemoryAlarmProcessor EMPTY = new MemoryAlarmProcessor() {
        @Override
        public void interruptIfConditionMet(Object... criticality) {
            //do nothing
        }

        @Override
        public boolean doSessionCheck(HttpServletRequest request, HttpServletResponse response) {
            // The no-op checker always answers false and never touches the request or response.
            return false;
        }
    };

    /**
     * 根据message 执行这个接口的业务 不做异常处理，需要函数自己 catch
     */
    void interruptIfConditionMet(Object... criticality);

    /**
     * 查询当前session实例是否已经达到预定的数量，并且阻止后续操作
     * @param request httprequest
     * @param response httpresp
     */
    boolean doSessionCheck(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
