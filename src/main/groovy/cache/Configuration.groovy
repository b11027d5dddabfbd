/*
 * Settings read by DynamicClassLoader: whether compiled mode is on, and the directory where it
 * stores the sources. Callers set them before loading.
 */
package cache

class Configuration {

    /**
     * When set, every new class source is also stored in compiledDirectory
     */
    static boolean compiled = false

    /**
     * Directory of the stored sources, relative to the process working directory
     */
    static String compiledDirectory = 'compiled'

}
