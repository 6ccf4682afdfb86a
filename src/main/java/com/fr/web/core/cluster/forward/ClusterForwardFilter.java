package com.fr.web.core.cluster.forward;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.web.core.cluster.ClusterStatusHelper;
import com.fr.web.core.cluster.HttpClientHandler;
import com.fr.web.core.cluster.pressure.BaseNodePressureView;
import com.fr.web.core.cluster.pressure.ClusterNodePressureView;
import com.fr.web.core.cluster.pressure.NodePressureView;
import com.fr.web.core.cluster.pressure.ValuatedNode;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;

/**
 * In cluster mode, with forwarding enabled, serves a request itself while this node's pressure is
 * below the configured threshold; at or above it, sends the request to the node the configured
 * strategy picks by pressure and copies that node's answer back. It also answers this node's
 * pressure to the other nodes.
 */
public class ClusterForwardFilter implements Filter {

    /**
     * Set on a forwarded request, which the node it reaches then serves itself.
     */
    private static final String DESTINATION = "DestinationNode";

    private final NodePressureView view;

    public ClusterForwardFilter(NodePressureView view) {
        this.view = view;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        if (request.getRequestURI().equals(request.getContextPath() + ClusterNodePressureView.PRESSURE_PATH)) {
            res.setContentType("text/plain");
            res.getWriter().write(String.valueOf(ClusterNodePressureView.measure()));
            return;
        }
        ClusterNode target = choose(request);
        if (target == null) {
            chain.doFilter(req, res);
            return;
        }
        request.setAttribute(DESTINATION, target.getID());
        HttpClientHandler handler = new HttpClientHandler();
        try {
            String prefix = "http://" + target.getIP() + ":" + target.getHttpPort() + ClusterStatusHelper.getServletPath();
            handler.translateHttpResponse(handler.redirect(prefix, request, false), (HttpServletResponse) res);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * The node to forward to; null when this node serves the request.
     */
    private ClusterNode choose(HttpServletRequest request) {
        ClusterForwardConfig config = ClusterForwardConfig.getInstance();
        if (!ClusterBridge.isClusterMode() || !config.isEnable() || request.getHeader(DESTINATION) != null
                || view.getCurrentNodePressure().getPressure() < config.getThreshold()) {
            return null;
        }
        List<ValuatedNode> nodes = view.getNodePressures();
        if (nodes.isEmpty()) {
            return null;
        }
        String id = config.getStrategy().decide(nodes).getNodeID();
        return BaseNodePressureView.CURRENT_NODE_ID.equals(id) ? null : ClusterBridge.getView().getNodeById(id);
    }

    @Override
    public void destroy() {
    }
}
