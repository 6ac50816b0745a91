package de.eq3.cbcs.util.core;

/**
 * Settings of a service, read from the JVM's system properties (<code>-Dname=value</code>).
 */
public class ServiceProperties {

    /** disable default constructor */
    private ServiceProperties() {
    }

    /**
     * Returns a setting.
     *
     * @param key          name of the setting
     * @param defaultValue value when the setting is unset
     * @return the value of the setting, else the default
     */
    public static String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Returns a setting.
     *
     * @param key name of the setting
     * @return the value of the setting, null when unset
     */
    public static String get(String key) {
        return System.getProperty(key);
    }
}
