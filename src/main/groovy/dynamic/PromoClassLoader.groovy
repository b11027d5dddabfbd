/*
 * Class loader of the promotions, built by DynamicPromoClassLoader on top of a base loader.
 */
package dynamic

class PromoClassLoader extends GroovyClassLoader {

    PromoClassLoader(ClassLoader parent) {
        super(parent)
    }

}
