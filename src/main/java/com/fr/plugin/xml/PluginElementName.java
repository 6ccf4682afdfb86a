package com.fr.plugin.xml;

/**
 * Plugin element name
 */
public enum PluginElementName {
    /**
     * Plugin id
     */
    Id("id"),
    /**
     * Plugin name
     */
    Name("name"),
    /**
     * Plugin version
     */
    Version("version"),
    /**
     * Plugin environment version
     */
    EnvVersion("env-version"),
    /**
     * Plugin application version
     */
    AppVersion("app-version"),
    /**
     * Plugin jar time
     */
    RequiredJarTime("jartime"),
    /**
     * Plugin md5 key
     */
    MD5Key("md5-key"),
    /**
     * Plugin price
     */
    Price("price"),
    /**
     * Plugin vendor
     */
    Vendor("vendor"),
    /**
     * Plugin description
     */
    Description("description"),
    /**
     * Plugin change nodes
     */
    ChangeNodes("change-nodes"),
    /**
     * Plugin active
     */
    Active("active"),
    /**
     * Plugin hidden
     */
    Hidden("hidden"),
    /**
     * Plugin function recorder classes
     */
    FunctionRecorder("function-recorder"),

    /**
     * Plugin extra analyse
     */
    ExtraAnalyse("extra-analyse"),
    /**
     * Plugin extra core
     */
    ExtraCore("extra-core"),
    /**
     * Plugin extra decision
     */
    ExtraDecision("extra-decision"),
    /**
     * Plugin extra designer
     */
    ExtraDesign("extra-designer"),
    /**
     * Plugin extra report
     */
    ExtraReport("extra-report"),
    /**
     * Plugin extra form
     */
    ExtraForm("extra-form"),
    /**
     * Plugin extra platform
     */
    ExtraPlatform("extra-platform"),
    /**
     * Plugin extra chart type
     */
    ExtraChartType("extra-chart"),
    /**
     * Plugin extra chart design
     */
    ExtraChartDesign("extra-chart-designer"),
    /**
     * Plugin extra schedule
     */
    ExtraSchedule("extra-schedule"),
    /**
     * Plugin extra mobile
     */
    ExtraMobile("extra-mobile"),
    /**
     * Plugin Lifecycle Monitor
     */
    LifecycleMonitor("lifecycle-monitor"),

    /**
     * Plugin attributes
     */
    Attributes("attributes"),
    /**
     * Plugin embed file when install plugin
     */
    EmbFiles("move-after-install"),
    /**
     * Plugin dependence
     */
    Dependence("dependence"),

    /**
     * prefer packages
     */
    PreferPackages("prefer-packages"),
    /**
     * prefer package
     */
    PreferPackage("prefer-package"),
    /**
     * main package
     */
    MainPackage("main-package");


    private final String tagName;

    PluginElementName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Returns the XML tag name, not the constant name. For example, EmbFiles prints as
     * "move-after-install".
     */
    @Override
    public String toString() {
        return tagName;
    }

    /**
     * 转换
     */
    public static PluginElementName convert(String tagName) {
        // Matching is a linear, exact and case-sensitive scan over tag names. For example,
        // "env-version" gives EnvVersion, while Enum.valueOf would need "EnvVersion".
        for (PluginElementName pe : values()) {
            if (pe.tagName.equals(tagName)) {
                return pe;
            }
        }

        // Unknown tag names and null both end here, because equals(null) is false for every
        // constant.
        return null;
    }

    /**
     * 判断元素名是否匹配
     */
    public boolean match(PluginXmlElement pe) {
        // An unrecognised element name converts to null, so it never matches any constant.
        return convert(pe.getName()) == this;
    }
}
