/*
 * Forwards every HTTP request to a servlet class that is looked up by name at runtime. The class
 * is resolved once and kept in a static field, but a new instance is created on every request. If
 * the class cannot be found or instantiated, the client gets a 501 error with a fixed message.
 */
package kd.bos.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NoCodeServletProxy extends HttpServlet {
    private static Log log = LogFactory.getLog(NoCodeServletProxy.class);
    private static Class<?> noCodeServletImpCls = null;

    public NoCodeServletProxy() {
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HttpServlet inst = getNoCodeServletImpInstance();
        if (inst == null) {
            String msg = "no_code_not_deployed";
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, msg);
        } else {
            inst.service(req, resp);
        }

    }

    private static HttpServlet getNoCodeServletImpInstance() {
        // A failed lookup leaves the field null, so the next request tries Class.forName again;
        // the message is logged at info level.
        if (noCodeServletImpCls == null) {
            try {
                noCodeServletImpCls = Class.forName("kd.bos.nocode.restapi.servlet.NoCodeServlet");
            } catch (ClassNotFoundException e) {
                log.info(e.getMessage());
            }
        }

        if (noCodeServletImpCls == null) {
            return null;
        } else {
            try {
                // A fresh servlet instance is created on every call.
                return (HttpServlet)noCodeServletImpCls.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                log.error(e);
                return null;
            }
        }
    }
}
