/*
 * Singleton that resolves service URLs by kind, using plugin SiteTransformers first and otherwise
 * a key-to-URL map fetched from remote config endpoints. Construction starts an asynchronous fetch
 * on a single-thread executor. Each later lookup made while nothing has loaded starts another
 * fetch, with at most one task pending under TAG and failed attempts counted up to TRY_LIMIT.
 * loadConfig tries each source URL in order, posting environment and local account details, and on
 * the first non-blank response it replaces the map, sets loadSuccess and shuts the executor down.
 * Until then, lookups return null or the caller's default.
 */
package com.fr.general;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.general.http.HttpToolbox;
import com.fr.invoke.Reflect;
import com.fr.invoke.ReflectException;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.CodeUtils;
import com.fr.stable.CommonUtils;
import com.fr.stable.ProductConstants;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.fun.SiteTransformer;
import com.fr.stable.os.AbstractOperatingSystem;
import com.fr.stable.os.OperatingSystem;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;
import com.fr.third.javax.annotation.Nullable;
import com.fr.third.org.apache.commons.lang3.time.StopWatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import sun.security.action.GetPropertyAction;

public class CloudCenter extends SiteCenter {
    private static final AbstractOperatingSystem os = OperatingSystem.getOperatingSystem();
    /**
     * Holds the pending fetch task under TAG; its presence blocks any second fetch from being
     * queued.
     */
    private ConcurrentHashMap<String, FutureTask<Boolean>> fetchSiteData =
            new ConcurrentHashMap<String, FutureTask<Boolean>>(1);

    /**
     * One thread, so fetches run one at a time; it is shut down after a successful load or once
     * retries reach the limit.
     */
    private ExecutorService es = com.fr.module.ModuleContext.getExecutor().newSingleThreadExecutor(new NamedThreadFactory("CloudCenter"));
    private static final String TAG = "SiteCenter";
    private static final String[] SITE_SOURCE = {
            "https://cloud.vendor.example/config",
            "https://cloud.vendor.example:8443/config"
    };
    private static final CloudCenter INSTANCE = new CloudCenter();

    /**
     * Starts empty, so lookups before a successful load return null; on load it is replaced with a
     * new map rather than changed in place.
     */
    private Map<String, String> map = new HashMap<String, String>(0);

    /**
     * Volatile so lookup threads see the success that the executor thread records.
     */
    private volatile boolean loadSuccess = false;

    private static final int TRY_LIMIT = 5;

    /**
     * Counts loadConfig runs that failed on every URL; when it reaches TRY_LIMIT, fetch stops
     * submitting.
     */
    private AtomicInteger retry = new AtomicInteger(0);

    private StopWatch watch = new StopWatch();

    /**
     * 获得实例
     *
     * @return 实例
     */
    public static CloudCenter getInstance() {
        return INSTANCE;
    }

    private CloudCenter() {
        prepare();
    }

    private void prepare() {
        if (this.loadSuccess) {
            return;
        }
        fetch();
    }

    private boolean loadConfig() {
        watch.reset();
        watch.start();

        // The setting "fr.cloud.site" (comma-separated URLs) replaces the default sources.
        for (String url : System.getProperty("fr.cloud.site", String.join(",", SITE_SOURCE)).split(",")) {
            // The outer catch takes JSON parse failures, so a malformed response moves on to the
            // next URL.
            try {
                String response = null;
                // Request IOExceptions are only logged and leave response null, so the loop tries
                // the next URL.
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The token is the MD5 of the current date formatted as yyyy-MM-dd, so it
                    // changes daily.
                    params.put("token", generateToken());
                    params.put("os", os.getType().getName());
                    params.put("arch", os.getArch().getName());
                    params.put("jdk", CommonUtils.getMajorJavaVersion());
                    params.put("client", Client.parse());
                    //本地账户信息
                    Properties properties = read();
                    // Properties are empty when the passport file is missing, so username and ak
                    // are then sent as empty strings.
                    String name = properties.getProperty("username");
                    params.put("username", name == null ? StringUtils.EMPTY : name);
                    String activation = properties.getProperty("activeKey");
                    params.put("ak", activation == null ? StringUtils.EMPTY : activation);
                    response = HttpToolbox.post(url
                            + "?edition=" + ProductConstants.VERSION
                            + "&build=" + GeneralUtils.readBuildNO()
                            + ProductConstants.BRANCH.toHttpQuery(), params);
                } catch (IOException e) {
                    FineLoggerFactory.getLogger().debug(e.getMessage(), e);
                }
                if (StringUtils.isNotBlank(response)) {
                    // The response must be a JSON object with string values; anything else throws
                    // here and the next URL is tried.
                    map = new ObjectMapper().readValue(response, new TypeReference<Map<String, String>>() {
                    });
                    loadSuccess = true;
                    watch.stop();
                    // No further fetch follows, because acquireUrlByKind only calls fetch while
                    // loadSuccess is false.
                    es.shutdown();
                    FineLoggerFactory.getLogger().info("Load cloud config spend time {} ms", watch.getTime());
                    return true;
                }
            } catch (IOException e) {
                FineLoggerFactory.getLogger().debug("Parser text error:" + e.getMessage(), e);
            }
        }
        // Every URL failed; the calling task then increments retry.
        watch.stop();
        return false;
    }

    @Override
    public String acquireUrlByKind(String kind, String defaultUrl) {
        // A null or empty result from the lookup, for example before the config has loaded, yields
        // defaultUrl.
        String url = acquireUrlByKind(kind);
        if (StringUtils.isEmpty(url)) {
            return defaultUrl;
        }
        return url;
    }

    /**
     * 返回对应服务的地址
     *
     * @param kind 标志的名字
     * @return 标志的地址
     */
    @Override
    @Nullable
    public String acquireUrlByKind(String kind) {
        // Transformers override the fetched map; they come from a HashSet, so when several match,
        // which one wins is not defined.
        for (SiteTransformer transformer : getTransformers()) {
            if (transformer.match(kind)) {
                return transformer.transform(kind);
            }
        }
        // The lookup does not wait for the fetch it starts, so the first calls usually return the
        // current value of the still-empty map.
        if (!loadSuccess) {
            fetch();
        }
        return map.get(kind);
    }

    private void fetch() {
        // Submits only when no task is pending and fewer than TRY_LIMIT loads have failed; after
        // five failures retry is 5 and the next call takes the shutdown branch.
        if (fetchSiteData.get(TAG) == null && retry.get() < TRY_LIMIT) {
            Callable<Boolean> task = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    if (!loadConfig()) {
                        retry.incrementAndGet();
                    }
                    // The task removes itself whether or not the load worked, so a later lookup
                    // can start a new attempt.
                    fetchSiteData.remove(TAG);
                    return true;
                }
            };
            final FutureTask<Boolean> finalConnectionTask = new FutureTask<Boolean>(task);
            // putIfAbsent makes the claim atomic, since two threads can both pass the get() check
            // above.
            if (fetchSiteData.putIfAbsent(TAG, finalConnectionTask) == null) {
                es.submit(new Runnable() {
                    @Override
                    public void run() {
                        finalConnectionTask.run();
                    }
                });
            }
        } else if (retry.get() == TRY_LIMIT) {
            es.shutdown();
        }
    }

    /**
     * Builds a fresh set on each call from the plugin manager's array and the marked objects; the
     * set drops duplicates.
     */
    private Set<SiteTransformer> getTransformers() {
        Set<SiteTransformer> set = new HashSet<SiteTransformer>();
        ExtraClassManagerProvider managerProvider = StableFactory.getExtraClassManager();
        if (managerProvider != null) {
            set.addAll(managerProvider.<SiteTransformer>getArray("SiteTransformer"));
        }
        Collections.addAll(set, StableFactory.getMarkedObjectsFromCollection("SiteTransformer", SiteTransformer.class));
        return set;
    }

    private String generateToken() {
        return CodeUtils.md5Encode(new SimpleDateFormat("yyyy-MM-dd")
                .format(Calendar.getInstance().getTime()), StringUtils.EMPTY, "MD5");
    }

    private Properties read() {
        // The temp directory is read under doPrivileged, and the file sits at
        // market/passport.properties beneath it.
        File tempDir = new File(AccessController.doPrivileged(new GetPropertyAction("java.io.tmpdir")));
        FileInputStream inputStream = null;
        Properties properties = new Properties();
        try {
            inputStream = new FileInputStream(new File(StableUtils.pathJoin(tempDir.getAbsolutePath(), "market", "passport.properties")));
            properties.load(inputStream);
        } catch (IOException ignore) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        return properties;
    }

    private enum Client {
        SERVER("server"), REPORT("report"), DESIGNER("designer"), BI("bi"), UNKNOWN("unknown");

        private String text;

        Client(String text) {
            this.text = text;
        }

        /**
         * Probes for a designer class, then a BI class, then a report class, and the first one
         * found decides; if none is found the result is SERVER, and any other Throwable gives
         * UNKNOWN.
         */
        public static Client parse() {
            try {
                Class aClass = null;
                try {
                    //FR
                    aClass = Reflect.on("com.fr.start.Designer").get();
                } catch (ReflectException ignore) {
                }
                if (aClass != null) {
                    return Client.DESIGNER;
                }
                try {
                    //BI
                    aClass = Reflect.on("com.finebi.web.constant.FineWebConstant").get();
                } catch (ReflectException ignore) {
                }
                if (aClass != null) {
                    return Client.BI;
                }

                try {
                    aClass = Reflect.on("com.fr.report.report.Report").get();
                } catch (ReflectException ignore) {
                }
                if (aClass != null) {
                    return Client.REPORT;
                }

                return Client.SERVER;
            } catch (Throwable e) {
                return Client.UNKNOWN;
            }
        }

        @Override
        public String toString() {
            // Gives the lowercase text rather than the constant name.
            return text;
        }
    }

}
