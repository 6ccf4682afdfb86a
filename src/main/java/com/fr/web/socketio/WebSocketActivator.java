/*
 * Starts the Socket.IO server for this module. It builds a configuration from WebSocketConfig
 * (context, host, request ports, Redis-backed stores in cluster mode, SSL stores), picks the first
 * bindable configured port and publishes the server through SocketIOServerFactory. It then
 * attaches every registered event, connect and disconnect holder to its namespace before starting.
 * Start is asynchronous: a completion listener retries failures every 5 seconds for up to five
 * attempts and releases a latch on success, while startServer blocks on that latch. stop() stops
 * the server and clears the factory reference.
 */
package com.fr.web.socketio;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterTicketKey;
import com.fr.detector.Server;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.extension.Prepare;
import com.fr.network.NetworkUtils;
import com.fr.stable.ArrayUtils;
import com.fr.stable.CommonUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.lifecycle.ErrorType;
import com.fr.stable.lifecycle.LifecycleFatalError;
import com.fr.store.StateServerConfig;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.third.org.redisson.Redisson;
import com.fr.third.org.redisson.api.RedissonClient;
import com.fr.third.org.redisson.config.ClusterServersConfig;
import com.fr.third.org.redisson.config.Config;
import com.fr.third.org.redisson.config.SingleServerConfig;
import com.fr.third.socketio.Configuration;
import com.fr.third.socketio.SocketIOServer;
import com.fr.third.socketio.listener.ClientListeners;
import com.fr.third.socketio.store.RedissonPubSubStore;
import com.fr.third.socketio.store.RedissonStore;
import com.fr.third.socketio.store.Store;
import com.fr.third.socketio.store.pubsub.BaseStoreFactory;
import com.fr.third.socketio.store.pubsub.PubSubStore;
import com.fr.web.WebSocketConfig;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WebSocketActivator extends Activator implements Prepare {

    /**
     * Failed start attempts, counted by the completion listener; startRecurse stops retrying once
     * this reaches 5, and startServer reads it after a synchronous failure.
     */
    private AtomicInteger times = new AtomicInteger(0);

    /**
     * Released once, by the completion listener after a successful start; startServer waits on it
     * for at most 30 seconds.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    @Override
    public void start() {
        com.fr.third.socketio.Configuration configuration = new com.fr.third.socketio.Configuration();

        initSocketConfig(configuration);

        String socketContext = WebSocketConfig.getInstance().getSocketContext();

        if (StringUtils.isNotEmpty(socketContext)) {
            configuration.setContext(socketContext);
        }

        String hostName = WebSocketConfig.getInstance().getHostName();
        if (StringUtils.isNotEmpty(hostName)) {
            configuration.setHostname(hostName);
        }
        configRequestPorts();

        // In a cluster, each node is marked as behind a proxy, and its session stores and pub/sub
        // go through Redis instead of local memory.
        if (ClusterBridge.getConfig().isCluster()) {
            WebSocketConfig.getInstance().setUsingProxy(true);

            configClusterMode(configuration);
        }

        if (WebSocketConfig.getInstance().getProtocol() == WebSocketProtocol.SSL) {

            configSSL(configuration);
        }

        // Example: ports {8888, 8889} with 8888 already bound elsewhere selects 8889. If both are
        // taken, the -1 sentinel aborts startup with a fatal error listing the ports.
        Integer[] port = WebSocketConfig.getInstance().getPort();
        int selectAvailablePort = selectAvailablePort(port);
        if (selectAvailablePort == WebSocketConstants.NO_AVAILABLE_PORT) {
            throw new LifecycleFatalError("Port:" + CommonUtils.join(port, ",") + " is already used, cannot start web socket server!", ErrorType.WEBSOCKET);
        }
        configuration.setPort(selectAvailablePort);

        final SocketIOServer socketIOServer = new SocketIOServer(configuration);
        // Published before listeners are attached and before the start, so stop() can find and
        // stop it.
        SocketIOServerFactory.setSocketIOServer(socketIOServer);

        // add event
        for (EventHolder eventHolder : findMutable(EventKey.KEY)) {
            ClientListeners clientListeners = addNamespace(socketIOServer, eventHolder);
            clientListeners.addEventListener(eventHolder.getEventName(), eventHolder.getDataType(), eventHolder.getDataListener());
        }

        // add connect
        for (ConnectHolder connectHolder : findMutable(ConnectKey.KEY)) {
            ClientListeners clientListeners = addNamespace(socketIOServer, connectHolder);
            clientListeners.addConnectListener(connectHolder.getConnectListener());
        }

        // add disconnect
        for (DisconnectHolder disconnectHolder : findMutable(DisconnectKey.KEY)) {
            ClientListeners clientListeners = addNamespace(socketIOServer, disconnectHolder);
            clientListeners.addDisconnectListener(disconnectHolder.getDisconnectListener());
        }

        // Does not return normally until the start succeeds, or the latch wait ends in a fatal
        // error or an interrupt.
        startServer(socketIOServer, selectAvailablePort);
    }

    private void initSocketConfig(com.fr.third.socketio.Configuration configuration) {
        com.fr.third.socketio.SocketConfig socketConfig = new com.fr.third.socketio.SocketConfig();

        // Address reuse lets a restarted server bind a port whose previous socket is still in
        // TIME_WAIT.
        socketConfig.setReuseAddress(true);

        configuration.setSocketConfig(socketConfig);

        configuration.setRandomSession(WebSocketConfig.getInstance().isRandomSession());
    }

    /**
     * Blocks until the async start has reported success through the latch. An exception thrown
     * synchronously by the first attempt is only logged, because times is still 0 at that point.
     * With no retry armed, the wait then times out and fails fatally.
     */
    private void startServer(final SocketIOServer socketIOServer, final int port) {
        try {
            startRecurse(socketIOServer, port);
        } catch (Exception e) {
            if (times.get() >= 5) {
                throw new LifecycleFatalError("Failed to start websocket server.");
            }
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

        try {
            // Four retry sleeps of 5 seconds fit inside this 30-second window. A timeout fails
            // startup. An interrupt is only logged, and start() then returns normally.
            if (!countDownLatch.await(30, TimeUnit.SECONDS)) {
                throw new LifecycleFatalError("Failed to start websocket server.");
            }
        } catch (InterruptedException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Re-arms itself from the completion listener. Each failure increments times and, while the
     * count is under 5, sleeps 5 seconds on the listener thread and tries again. That gives at
     * most five attempts; after the fifth failure nothing releases the latch.
     */
    private void startRecurse(final SocketIOServer socketIOServer, final int port) {
        socketIOServer.startAsync().addListener(new FutureListener<Void>() {
            @Override
            public void operationComplete(Future<Void> voidFuture) throws Exception {
                if (voidFuture.isSuccess()) {
                    FineLoggerFactory.getLogger().info("WebSocket server started at port:{}", port);
                    WebSocketEnv.setStatus(true);
                    countDownLatch.countDown();
                } else if (times.incrementAndGet() < 5) {
                    FineLoggerFactory.getLogger().error("Failed to start websocket server, we will try again 5 seconds later.");
                    Thread.sleep(5000);
                    startRecurse(socketIOServer, port);
                }
            }
        });
    }

    /**
     * Checks the ports in array order and returns the first one NetworkUtils can bind. An empty
     * array yields NO_AVAILABLE_PORT.
     */
    private int selectAvailablePort(Integer[] port) {
        for (int usePort : port) {
            if (isPortAvailable(usePort)) {
                return usePort;
            }

        }
        return WebSocketConstants.NO_AVAILABLE_PORT;
    }

    private boolean isPortAvailable(int port) {
        return NetworkUtils.bindable(port);
    }

    /**
     * An empty namespace maps to the server itself, which acts as the default listener set;
     * otherwise the listeners go to the server's addNamespace result for that name.
     */
    private ClientListeners addNamespace(final SocketIOServer socketIOServer, NamespaceHolder namespaceHolder) {

        if (StringUtils.isEmpty(namespaceHolder.getNamespace())) {
            return socketIOServer;
        } else {
            return socketIOServer.addNamespace(namespaceHolder.getNamespace());
        }
    }

    /**
     * Each store is configured only when its path is set, and its password and format are set
     * along with it. If the file is missing, readFile logs the error and the configuration
     * receives a null stream.
     */
    private void configSSL(Configuration configuration) {
        String keyStore = WebSocketConfig.getInstance().getKeyStore();
        if (StringUtils.isNotEmpty(keyStore)) {
            configuration.setKeyStorePassword(WebSocketConfig.getInstance().getKeyStorePassword());
            configuration.setKeyStoreFormat(WebSocketConfig.getInstance().getKeyStoreFormat());
            configuration.setKeyStore(readFile(keyStore));
        }

        String trustStore = WebSocketConfig.getInstance().getTrustStore();
        if (StringUtils.isNotEmpty(trustStore)) {
            configuration.setTrustStorePassword(WebSocketConfig.getInstance().getTrustStorePassword());
            configuration.setTrustStoreFormat(WebSocketConfig.getInstance().getTrustStoreFormat());
            configuration.setTrustStore(readFile(trustStore));
        }
    }

    /**
     * Chooses the Redisson topology from the state-server type: node seeds for Redis Cluster, or
     * one address for plain Redis. Any other type throws IllegalArgumentException and aborts
     * start().
     */
    private void configClusterMode(Configuration configuration) {

        Config config = new Config();
        Server server = Server.fromString(StateServerConfig.getInstance().getType());

        if (server == Server.REDIS_CLUSTER) {
            ClusterServersConfig clusterServersConfig = config.useClusterServers();
            String password = StringUtils.EMPTY;

            for (HostAndPort hostAndPort : RedisClusterConfig.getInstance().getServers()) {
                clusterServersConfig.addNodeAddress("redis://" + hostAndPort.getHost() + ":" + hostAndPort.getPort());
                if (StringUtils.isNotEmpty(hostAndPort.getPassword())) {
                    password = hostAndPort.getPassword();
                }
            }
            // 配置了集群密码时以集群密码为准，否则取最后一个设置了密码的节点
            if (StringUtils.isNotEmpty(RedisClusterConfig.getInstance().getPassword())) {
                password = RedisClusterConfig.getInstance().getPassword();
            }
            // isNotBlank also skips a whitespace-only password, which the isNotEmpty checks above
            // would keep, leaving Redisson with no password.
            if (StringUtils.isNotBlank(password)) {
                clusterServersConfig.setPassword(password);
            }
            RedissonClient redissonClient = Redisson.create(config);
            configuration.setStoreFactory(new RedissonStoreFactoryAvatar(redissonClient));

        } else if (server == Server.REDIS) {
            SingleServerConfig singleServerConfig = config.useSingleServer();
            // Single-server mode uses database index 10 and a pool of 5 connections, with all 5
            // kept as the idle minimum.
            singleServerConfig.setAddress("redis://" + RedisConfig.getInstance().getHost() + ":" + RedisConfig.getInstance().getPort()).setDatabase(10)
                    .setConnectionPoolSize(5).setConnectionMinimumIdleSize(5);
            if (StringUtils.isNotBlank(RedisConfig.getInstance().getPassword())) {
                singleServerConfig.setPassword(RedisConfig.getInstance().getPassword());
            }
            RedissonClient redissonClient = Redisson.create(config);
            configuration.setStoreFactory(new RedissonStoreFactoryAvatar(redissonClient));
        } else {
            throw new IllegalArgumentException("Current version does not support type : " + StateServerConfig.getInstance().getType());
        }


    }

    /**
     * Store factory for Socket.IO backed by Redisson. Per-session stores and named maps use the
     * main client. Cross-node messages go through a RedissonPubSubStore keyed by this node's id.
     * On the path start() uses, publish, subscribe and storage all share one client.
     */
    private static class RedissonStoreFactoryAvatar extends BaseStoreFactory {

        private final RedissonClient redisClient;
        private final RedissonClient redisPub;
        private final RedissonClient redisSub;
        private final PubSubStore pubSubStore;

        RedissonStoreFactoryAvatar() {
            this(Redisson.create());
        }

        RedissonStoreFactoryAvatar(RedissonClient redisson) {
            redisClient = redisson;

            redisPub = redisson;
            redisSub = redisson;
            pubSubStore = new RedissonPubSubStore(redisPub, redisSub, getNodeId());
        }

        RedissonStoreFactoryAvatar(Redisson redisson, Redisson redisPublisher, Redisson redisSubscriber) {
            redisClient = redisson;

            redisPub = redisPublisher;
            redisSub = redisSubscriber;
            pubSubStore = new RedissonPubSubStore(redisPub, redisSub, getNodeId());
        }

        @Override
        public Store createStore(UUID sessionId) {
            return new RedissonStore(sessionId, redisClient);
        }

        @Override
        public PubSubStore pubSubStore() {
            return pubSubStore;
        }

        /**
         * Shuts down only the main client; with the single-client constructor that is also the pub
         * and sub client.
         */
        @Override
        public void shutdown() {
            redisClient.shutdown();
        }

        @Override
        public <K, V> Map<K, V> createMap(String name) {
            return redisClient.getMap(name);
        }
    }

    /**
     * When no request-port list is configured, uses the single requestPort as the list.
     */
    private void configRequestPorts() {
        if (ArrayUtils.isEmpty(WebSocketConfig.getInstance().getRequestPorts())) {
            WebSocketConfig.getInstance().setRequestPorts(WebSocketConfig.getInstance().getRequestPort());
        }
    }

    @Override
    public void stop() {
        // Does nothing when no server was published. Clearing the reference lets a later start()
        // publish a fresh server.
        if (SocketIOServerFactory.getSocketIOServer() != null) {
            SocketIOServerFactory.getSocketIOServer().stop();
            SocketIOServerFactory.setSocketIOServer(null);
        }
    }

    /**
     * Opens a key or trust store path. A missing file is logged and null is returned. The stream
     * is handed to the configuration and is not closed here.
     */
    private InputStream readFile(String keystoreFile) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(keystoreFile));
        } catch (FileNotFoundException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

        return inputStream;

    }

    @Override
    public void prepare() {
        // Registers the two cluster tickets from WebSocketToolBox under ClusterTicketKey.
        addMutable(ClusterTicketKey.KEY, new ClusterTicket[]{WebSocketToolBox.getClusterTicket(), WebSocketToolBox.getAsycClusterTicket()});
    }

}
