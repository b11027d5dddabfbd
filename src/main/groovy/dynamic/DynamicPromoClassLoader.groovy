/*
 * Holds one PromoClassLoader in a static field that stays null until initLoader builds it from the
 * given base loader; each call replaces it.
 */
package dynamic

import groovy.lang.Singleton

import java.util.logging.Logger

/**
 * Singleton que mantiene el cargador de clases de promociones
 */
@Singleton
class DynamicPromoClassLoader {

    static PromoClassLoader promoClassLoader = null

    private static final transient Logger log =
            Logger.getLogger(DynamicPromoClassLoader.name)

    void initLoader(ClassLoader baseLoader) {
        promoClassLoader = new PromoClassLoader(baseLoader)
    }

}
