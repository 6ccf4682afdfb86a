package com.fr.stable.version;

import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;
import com.fr.general.CommonIOUtils;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.AssistUtils;
import com.fr.stable.ProductConstants;

import java.io.InputStream;

/**
 * 产品版本信息
 */
public class ProductVersion extends UniqueKey {

    /**
     * Name used when a create overload takes no name. It is read once per call through the holder.
     */
    private static final Conf<String> DEFAULT_NAME = Holders.simple("unnamed");

    private Conf<String> nameLocaleKey;
    private Conf<String> version;
    private Conf<String> jarTime;
    private Conf<String> level;
    private Conf<String> name;

    /**
     * create ProductVersion
     *
     * @param resourcePath     resource whose content is used as the jar time
     * @param nameLocaleKey    name locale key
     * @return product version, or null on failure
     */
    public static ProductVersion create(String nameLocaleKey, String resourcePath) {
        return create(nameLocaleKey, ProductConstants.VERSION, ProductConstants.LEVEL, resourcePath);
    }

    /**
     * create ProductVersion
     *
     * @param version          the version of the product
     * @param resourcePath     resource whose content is used as the jar time
     * @param nameLocaleKey    name locale key
     * @return product version, or null on failure
     */
    public static ProductVersion create(String nameLocaleKey, String version, String resourcePath) {
        return create(nameLocaleKey, version, ProductConstants.LEVEL, resourcePath);
    }

    /**
     * create ProductVersion
     *
     * @param version          the version of the product
     * @param resourcePath     resource whose content is used as the jar time
     * @param level            level
     * @param nameLocaleKey    name locale key
     * @return product version, or null on failure
     */
    public static ProductVersion create(String nameLocaleKey, String version, String level, String resourcePath) {
        return create(nameLocaleKey, DEFAULT_NAME.get(), version, level, resourcePath);
    }

    /**
     * create ProductVersion
     *
     * @param name             product name
     * @param version          the version of the product
     * @param resourcePath     resource whose content is used as the jar time
     * @param level            level
     * @param nameLocaleKey    name locale key
     * @return product version, or null on failure
     */
    public static ProductVersion create(String nameLocaleKey, String name, String version, String level, String resourcePath) {
        try {
            // A missing resource is not an error: jarTime becomes the localized no-build text
            // instead of the resource content.
            InputStream in = ProductVersion.class.getClassLoader().getResourceAsStream(resourcePath);
            return new ProductVersion(
                    nameLocaleKey,
                    name,
                    version,
                    level,
                    in == null ? InterProviderFactory.getProvider().getLocText("Fine-Core_Basic_About_No_Build") : CommonIOUtils.inputStream2String(in)
            );
        } catch (Exception e) {
            // Any failure, such as a read error or an exception from the locale provider, is only
            // logged. Callers of every create overload must handle a null result.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return null;
    }


    /**
     * Every holder starts as an empty string, so a ProductVersion never holds a null holder. The
     * private constructor depends on this.
     */
    public ProductVersion() {
        this.nameLocaleKey = Holders.simple("");
        this.version = Holders.simple("");
        this.jarTime = Holders.simple("");
        this.level = Holders.simple("");
        this.name = Holders.simple("");
    }

    private ProductVersion(String nameLocaleKey, String name, String version, String level, String jarTime) {
        // Must run first: set() below writes into the holders that this() creates, and they would
        // be null without it.
        this();
        this.nameLocaleKey.set(nameLocaleKey);
        this.name.set(name);
        this.version.set(version);
        this.level.set(level);
        this.jarTime.set(jarTime);
    }


    /**
     * get nameLocaleKey
     *
     * @return product name locale key
     */
    public String getNameLocaleKey() {
        return nameLocaleKey.get();
    }

    /**
     * get name
     *
     * @return product name
     */
    public String getName() {
        return name.get();
    }

    /**
     * get version
     *
     * @return product version
     */
    public String getVersion() {
        return version.get();
    }

    /**
     * get level
     *
     * @return level
     */
    public String getLevel() {
        return level.get();
    }

    /**
     * get jarTime
     *
     * @return jar file build time
     */
    public String getJarTime() {
        return jarTime.get();
    }

    /**
     * All five values take part. The method is final so subclasses cannot loosen equality.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof ProductVersion
                && AssistUtils.equals(this.nameLocaleKey.get(), ((ProductVersion) obj).nameLocaleKey.get())
                && AssistUtils.equals(this.name.get(), ((ProductVersion) obj).name.get())
                && AssistUtils.equals(this.version.get(), ((ProductVersion) obj).version.get())
                && AssistUtils.equals(this.level.get(), ((ProductVersion) obj).level.get())
                && AssistUtils.equals(this.jarTime.get(), ((ProductVersion) obj).jarTime.get())
                ;
    }

    @Override
    public int hashCode() {
        // Only two of the five values are hashed. This stays consistent with equals, because equal
        // objects always match on both. Versions that differ only in version, level or jarTime
        // share a hash.
        return AssistUtils.hashCode(this.nameLocaleKey.get(), this.name.get());
    }
}
