/*
 * Creates JGroups channels from XML stack templates on the classpath. The template is chosen by
 * the configured transport (UDP, TCP or TCP NIO) and the ProtocolStackType. Placeholders for bind
 * address, multicast address, start port and initial hosts are filled from cluster configuration
 * and persisted nodes. Each channel built here gets MachineMarker addresses and a listener that
 * records it in CHANNEL_MAP once it connects. That map drives shutdown, getChannel and the view
 * checks, which compare every other channel's view with the core channel's. A channel is therefore
 * visible to them only after connect has been called on it.
 */
package com.fr.cluster.engine.core.jchannel;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.member.persistence.ClusterDBPersistence;
import com.fr.general.IOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.Channel;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.TimeoutException;
import com.fr.third.jgroups.jmx.JmxConfigurator;
import com.fr.third.jgroups.stack.AddressGenerator;
import com.fr.third.jgroups.stack.Protocol;
import com.fr.third.jgroups.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Channel工厂类。
 */
public abstract class JChannelFactory {
    private static final String MBEAN_DOMAIN = "JGroups";
    /**
     * Placeholder keys, written as ${KEY} inside the templates and substituted by render.
     */
    private static final String M_CAST_ADDRESS = "MCAST_ADDR";
    private static final String BIND_ADDR = "BIND_ADDR";
    private static final String INITIAL_HOSTS = "INITIAL_HOSTS";
    private static final String START_PORT = "START_PORT";
    /**
     * Each directory holds one template per ProtocolStackType, named by getConfigPath, e.g.
     * core.xml.
     */
    private static final String UDP_PATH = "/com/fr/cluster/engine/core/jchannel/protocol/udp";
    private static final String TCP_PATH = "/com/fr/cluster/engine/core/jchannel/protocol/tcp";
    private static final String TCP_NIO_PATH = "/com/fr/cluster/engine/core/jchannel/protocol/tcp_nio";

    /**
     * Maps channel cluster name to connected channel; a later channel connecting with the same
     * name replaces the earlier entry, and only shutdown empties it.
     */
    private static final Map<String, JChannel> CHANNEL_MAP = new ConcurrentHashMap<String, JChannel>();

    private JChannelFactory() {

    }

    /**
     * Template read errors are logged and rethrown unchecked; build errors are already wrapped by
     * JChannelBuilder.
     */
    public static JChannel build(ProtocolStackType protocolStackType) {
        try {
            return build(getChannelConfig(protocolStackType));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public static JChannel build(InputStream inputStream) {
        return build(JChannelBuilder.create(inputStream)
                .setAddressGenerator(new AddressGenerator() {
                    @Override
                    public Address generateAddress() {
                        // Every generated address is a new MachineMarker carrying the current
                        // machine ID and fresh random UUID bytes.
                        return new MachineMarker();
                    }
                }));
    }

    public static JChannel build(Protocol[] protocols) {
        try {
            return build(JChannelBuilder.create(protocols)
                    .setAddressGenerator(new AddressGenerator() {
                        @Override
                        public Address generateAddress() {
                            return new MachineMarker();
                        }
                    }));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private static JChannel build(JChannelBuilder jChannelBuilder) {
        JChannel jChannel = jChannelBuilder.build();
        // Only channelConnected is overridden, so disconnecting or closing a channel merely logs
        // and leaves its map entry in place until shutdown.
        jChannel.addChannelListener(new BaseChannelListener() {
            @Override
            public void channelConnected(Channel channel) {
                // The cast holds because the listener is attached only to the JChannel just built.
                CHANNEL_MAP.put(channel.getClusterName(), (JChannel) channel);
            }
        });
        return jChannel;
    }

    public static void registerChannelMBean(JChannel jChannel) {
        try {
            // JMX registration errors are logged and swallowed, so a failed registration never
            // stops channel setup.
            JmxConfigurator.registerChannel(jChannel, Util.getMBeanServer(), MBEAN_DOMAIN, jChannel.getClusterName(), true);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    public static void unregisterChannelMBean(JChannel jChannel) {
        try {
            JmxConfigurator.unregisterChannel(jChannel, Util.getMBeanServer(), MBEAN_DOMAIN, jChannel.getClusterName());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    public static void shutdown() {
        // Closes every recorded channel, then clears the map so getChannel returns null
        // afterwards.
        for (JChannel jChannel : CHANNEL_MAP.values()) {
            destroyChannel(jChannel);
        }
        CHANNEL_MAP.clear();
    }

    public static void destroyChannel(JChannel jChannel) {
        if (jChannel != null) {
            jChannel.close();
        }
    }

    private static InputStream getChannelConfig(ProtocolStackType protocolStackType) throws IOException {
        // Any protocol other than UDP and TCP_NIO falls through to the plain TCP templates.
        switch (FineClusterConfig.getInstance().getProtocol()) {
            case UDP:
                return getUDPConfig(protocolStackType);
            case TCP_NIO:
                return getTCPConfig(protocolStackType, true);
            default:
                return getTCPConfig(protocolStackType, false);
        }
    }

    private static InputStream getTCPConfig(ProtocolStackType protocolStackType, boolean isNio) throws UnsupportedEncodingException {
        Map<String, String> properties = new HashMap<String, String>();

        // The same start port feeds START_PORT and the suffix of every initial host, e.g. 7800
        // gives entries like host[7800].
        properties.put(START_PORT, String.valueOf(FineClusterConfig.getInstance().getJChannelStartPort(protocolStackType)));
        properties.put(INITIAL_HOSTS, collectInitialHosts(FineClusterConfig.getInstance().getJChannelStartPort(protocolStackType)));
        properties.put(BIND_ADDR, getBindAddress());
        // E.g. TCP_NIO with FILE_SYNC selects file_sync.xml under the tcp_nio directory.
        String config = StableUtils.pathJoin(isNio ? TCP_NIO_PATH : TCP_PATH, protocolStackType.getConfigPath());

        return new ByteArrayInputStream(render(config, properties).getBytes());
    }

    /**
     * Uses the persisted current node's IP only when it is one of this machine's addresses;
     * otherwise it returns the NIC selection strategy's string form.
     */
    private static String getBindAddress() {
        ClusterNode currentNode = ClusterDBPersistence.getInstance().getCurrent();

        // 当前节点或其IP不可用时，使用网卡选择策略作为后备。
        if (null == currentNode) {
            return FineClusterConfig.getInstance().getNCSelectionStrategy().toString();
        }

        String ip = currentNode.getIP();
        if (StringUtils.isEmpty(ip)) {
            ip = FineClusterConfig.getInstance().getNCSelectionStrategy().toString();
        } else if (!ClusterEngineUtils.getAllAddresses().contains(ip)) {
            ip = FineClusterConfig.getInstance().getNCSelectionStrategy().toString();
        }
        return ip;
    }

    /**
     * Builds a comma-separated list of ip[port] entries from all persisted nodes, skipping blank
     * IPs. The HashSet drops duplicates, so two nodes with one IP yield a single entry, and it
     * leaves the order unspecified.
     */
    private static String collectInitialHosts(int port) {
        ClusterNode[] all = ClusterDBPersistence.getInstance().getAll();
        Set<String> set = new HashSet<String>();

        String portString = "[" + port + "]";

        for (ClusterNode aClusterNode : all) {
            String ip = aClusterNode.getIP();
            if (StringUtils.isNotBlank(ip)) {
                set.add(ip + portString);
            }
        }

        return StringUtils.join(",", set.toArray(new String[0]));
    }

    private static InputStream getUDPConfig(ProtocolStackType protocolStackType) throws UnsupportedEncodingException {
        Map<String, String> properties = new HashMap<String, String>();
        // UDP templates receive only the multicast and bind addresses; no port or host list is
        // substituted.
        properties.put(M_CAST_ADDRESS, FineClusterConfig.getInstance().getMCastAddress());
        properties.put(BIND_ADDR, getBindAddress());
        String config = StableUtils.pathJoin(UDP_PATH, protocolStackType.getConfigPath());

        return new ByteArrayInputStream(render(config, properties).getBytes());
    }

    /**
     * Reads the template as UTF-8 from the classpath. Blank content gives an empty string and a
     * null map returns the text unchanged.
     */
    private static String render(String config, Map<String, String> properties) throws UnsupportedEncodingException {
        String content = IOUtils.inputStream2String(IOUtils.getResourceAsStream(config, JChannelFactory.class), "UTF-8");

        if (StringUtils.isBlank(content)) {
            return "";
        }
        if (properties == null) {
            return content;
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // Replaces every occurrence of ${KEY}; placeholders with no map entry stay in the text
            // literally.
            content = content.replaceAll("\\$\\{" + entry.getKey() + "\\}", entry.getValue());
        }
        return content;
    }

    /**
     * 判断集群中所有Channel的View是否都一样。
     * @return true表示现有的所有Channel的View是一致的，false表示只要有一个Channel的View和核心Channel的View不一样，
     * 那就是false。
     */
    public static boolean allChannelViewSame() {
        // With no connected core channel nothing is compared and the result is true.
        JChannel coreChannel = CHANNEL_MAP.get(ProtocolStackType.CORE.getName());
        if (coreChannel != null) {
            List<String> idList = getAllCoreChannelAddressId();

            for (Map.Entry<String, JChannel> channelEntry : CHANNEL_MAP.entrySet()) {
                if (!ProtocolStackType.CORE.getName().equals(channelEntry.getKey())) {
                    // A mismatch in any single non-core channel ends the check with false.
                    if (!allViewAddressEqual(idList, channelEntry.getValue().getView().getMembers())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 获取核心通道的View ID列表
     * @return 核心通道的View ID列表
     */
    private static List<String> getAllCoreChannelAddressId() {
        JChannel coreChannel = CHANNEL_MAP.get(ProtocolStackType.CORE.getName());
        List<String> idList = new ArrayList<>();
        if (coreChannel != null) {
            for (Address address : coreChannel.getView().getMembers()) {
                // Membership is compared by the ID that ClusterEngineUtils derives from each
                // address, not by Address equality.
                idList.add(ClusterEngineUtils.getIDFromAddress(address));
            }
        }
        return idList;
    }

    /**
     * 判断当前Channel的View成员是否与核心Channel的View成员一致
     * @param idList 核心Channel的View的成员列表
     * @param addressList 判断Channel的View成员列表
     * @return 如果两者数量相同且判断Channel的成员都在核心Channel中，那么返回true;否则返回false。
     */
    private static boolean allViewAddressEqual(List<String> idList, List<Address> addressList) {
        // Sizes must match and each member's ID must appear in the core list. Duplicates are not
        // counted, so core IDs [A,B] against [A,A] pass.
        if (idList.size() == addressList.size()) {
            for (Address address : addressList) {
                if (!idList.contains(ClusterEngineUtils.getIDFromAddress(address))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * 等待直到所有的Channel都有一个相同的视图，如果给定时间内，不能达到，那么将抛出一个异常
     * @param timeout 最长等待时间(毫秒)，需要大于0
     * @param interval 两次检查之间的间隔(毫秒)，需要小于timeout
     * @exception TimeoutException 超时范围内所有频道不具有相同的视图时抛出
     */
    public static void waitUntilAllChannelsHaveSameView(long timeout, long interval) throws TimeoutException {
        // Slot 0 is reserved for the core channel, which is the reference view in JChannelUtils.
        // Other channels fill slots from 1 in map order, or from 0 while no core channel is
        // registered.
        JChannel[] jChannels = new JChannel[CHANNEL_MAP.size()];

        int i = CHANNEL_MAP.containsKey(ProtocolStackType.CORE.getName()) ? 1 : 0;
        for (Map.Entry<String, JChannel> channelEntry : CHANNEL_MAP.entrySet()) {
            // core channel排在第0个，作为比较视图的基准。
            if (channelEntry.getKey().equals(ProtocolStackType.CORE.getName())) {
                jChannels[0] = channelEntry.getValue();
            } else {
                jChannels[i] = channelEntry.getValue();
                i++;
            }
        }

        // An empty map yields a zero-length array, which JChannelUtils accepts after its argument
        // check without waiting.
        JChannelUtils.waitUntilChannelsHaveSameView(timeout, interval, jChannels);
    }

    public static JChannel getChannel(ProtocolStackType protocolStackType) {
        // Returns null until a channel of this type has connected. The key embeds the current
        // cluster ID, so entries stored under a different ID are not found.
        return CHANNEL_MAP.get(protocolStackType.getName());
    }

}
