/*
 * Tests the DynamicClassLoader singleton through its add methods and public fields, along with
 * Configuration and the static DynamicPromoClassLoader.promoClassLoader. The instance and these
 * static values persist between tests, so reset restores them before each one. The promotion and
 * condition-base tests share checkCompiledOnce, which takes the matching add call as a closure
 * together with the set that should record identifications.
 */
package dynamic

import cache.Configuration

import engine.interpreter.PromotionConditionBaseInterpreter
import engine.interpreter.PromotionInterpreter

import org.codehaus.groovy.control.MultipleCompilationErrorsException
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class DynamicClassLoaderTest {

    DynamicClassLoader dcl = DynamicClassLoader.instance

    @TempDir
    File dir

    // Without this reset, classes, identifications and flags left by one test would change the
    // results of the next.
    @BeforeEach
    void reset() {
        dcl.loader = new GroovyClassLoader()
        dcl.promotionsLoaded = new HashSet<>()
        dcl.conditionBaseLoaded = new HashSet<>()
        dcl.classesForMap = [:]
        dcl.generateSources = false
        dcl.cleanPrevious = false
        Configuration.compiled = false
        Configuration.compiledDirectory = 'compiled'
        DynamicPromoClassLoader.promoClassLoader = null
    }

    @Test
    void promotionIsCompiledOncePerIdentification() {
        checkCompiledOnce('P', dcl.promotionsLoaded) { String source, String id, String keyMap ->
            dcl.addPromotionToClassLoader(source, new PromotionInterpreter(id), keyMap)
        }
    }

    @Test
    void conditionBaseIsCompiledOncePerIdentification() {
        checkCompiledOnce('PBC', dcl.conditionBaseLoaded) { String source, String id, String keyMap ->
            dcl.addConditionBaseToClassLoader(source, new PromotionConditionBaseInterpreter(id), keyMap)
        }
    }

    private void checkCompiledOnce(String prefix, Set<String> loaded, Closure add) {
        add("class ${prefix}1 {}", '1', 'A')
        assertEquals("${prefix}1".toString(), dcl.loader.loadClass("${prefix}1").name)
        // The broken source does not throw because identification '1' is already loaded; the next
        // assertion expects only key B, holding the class name, and no entry for A.
        add("class ${prefix}1 { broken", '1', 'B')
        assertEquals([B: ["${prefix}1".toString()] as Set], dcl.classesForMap)

        // A failed compile must not mark '2' as loaded, otherwise the valid retry would be skipped
        // and loaded would not end up as {'1', '2'}.
        assertThrows(MultipleCompilationErrorsException) { add("class ${prefix}2 {", '2', 'A') }
        add("class ${prefix}2 {}", '2', 'A')
        assertEquals(['1', '2'] as Set, loaded)
    }

    @Test
    void mapIsCompiledOnEveryCallAndUsesLoadedPromotions() {
        dcl.addPromotionToClassLoader('class P1 { static int value() { 7 } }', new PromotionInterpreter('1'), 'A')
        String map = 'class MapA { int run() { P1.value() * 2 } }'
        Class first = dcl.addMapToClassLoader(map, 'A', 'A')
        // A map is compiled again on each call, so the two calls return distinct Class objects;
        // run gives 7 * 2 = 14.
        assertNotSame(first, dcl.addMapToClassLoader(map, 'A', 'A'))
        assertEquals(14, first.getDeclaredConstructor().newInstance().run())
    }

    @Test
    void sourcesAreWrittenAppendedOrReplaced() {
        dcl.generateSources = true
        dcl.sourcesPath = dir.path
        File source = new File(dir, 'MapA.groovy')
        dcl.addMapToClassLoader('class MapA {}', 'A', 'A')
        dcl.addMapToClassLoader('class MapA {}', 'A', 'A')
        // Without cleanPrevious, the second write appends, so the file holds the source twice.
        assertEquals('class MapA {}class MapA {}', source.text)
        dcl.cleanPrevious = true
        dcl.addMapToClassLoader('class MapA {}', 'A', 'A')
        assertEquals('class MapA {}', source.text)
    }

    @Test
    void compiledModeStoresSourcesAndListsThem() {
        Configuration.compiled = true
        Configuration.compiledDirectory = new File(dir, 'compiled').path
        dcl.addPromotionToClassLoader('class P1 {}', new PromotionInterpreter('1'), 'A')
        dcl.addMapToClassLoader('class MapA1 {}', 'A1', 'A')
        assertEquals('class P1 {}', new File(Configuration.compiledDirectory, 'P1.groovy').text)
        // Both classes are listed under the last argument 'A', not under the map identification
        // 'A1'.
        assertEquals([A: ['P1', 'MapA1'] as Set], dcl.classesForMap)

        // A plain file as compiledDirectory makes storing fail, yet P2 still loads and key 'B'
        // gets no entry.
        File plainFile = new File(dir, 'file')
        plainFile.text = ''
        Configuration.compiledDirectory = plainFile.path
        dcl.addPromotionToClassLoader('class P2 {}', new PromotionInterpreter('2'), 'B')
        assertEquals('P2', dcl.loader.loadClass('P2').name)
        assertFalse(dcl.classesForMap.containsKey('B'))
    }

    @Test
    void promoClassLoaderLoadsFromTheSharedLoader() {
        dcl.addPromotionToClassLoader('class P1 {}', new PromotionInterpreter('1'), 'A')
        DynamicPromoClassLoader.instance.initLoader(dcl.loader)
        PromoClassLoader first = DynamicPromoClassLoader.promoClassLoader
        // The same Class object is returned because the promo loader reaches P1 through
        // dcl.loader.
        assertSame(dcl.loader.loadClass('P1'), first.loadClass('P1'))
        DynamicPromoClassLoader.instance.initLoader(dcl.loader)
        assertNotSame(first, DynamicPromoClassLoader.promoClassLoader)
    }

}
