/*
 * Calls the library as its users do and prints what each call gave back.
 * Run with: mvn -q -B compile gplus:execute@example
 */
import cache.Configuration
import dynamic.DynamicClassLoader
import dynamic.DynamicPromoClassLoader
import engine.interpreter.PromotionConditionBaseInterpreter
import engine.interpreter.PromotionInterpreter

// Every later call goes through this one shared instance, so promotions, condition bases and
// classesForMap accumulate across the whole script.
DynamicClassLoader dcl = DynamicClassLoader.instance

dcl.addPromotionToClassLoader('class P1 { static int discount(int price) { price.intdiv(10) } }', new PromotionInterpreter('1'), 'A')
dcl.addPromotionToClassLoader('class P2 { static int discount(int price) { 5 } }', new PromotionInterpreter('2'), 'A')
// Identification '1' was already added under key 'A', so this call only adds key 'B'; the test
// helper expects a repeated identification not to be compiled again.
dcl.addPromotionToClassLoader('class P1 { static int discount(int price) { price.intdiv(10) } }', new PromotionInterpreter('1'), 'B')
println "promotions loaded: ${dcl.promotionsLoaded}, classesForMap: ${dcl.classesForMap}"

dcl.addConditionBaseToClassLoader('class PBC1 { static boolean applies(int price) { price > 50 } }', new PromotionConditionBaseInterpreter('1'), 'A')
println "condition bases loaded: ${dcl.conditionBaseLoaded}"

// MapA refers to PBC1 and P1 by name, so they must be loaded first; pay(200) gives 200 > 50,
// discount 200.intdiv(10) = 20, result 180.
Class mapClass = dcl.addMapToClassLoader('class MapA { int pay(int price) { PBC1.applies(price) ? price - P1.discount(price) : price } }', 'A', 'A')
println "${mapClass.name}.pay(200) = ${mapClass.getDeclaredConstructor().newInstance().pay(200)}"

File sources = new File('target/example/sources')
sources.mkdirs()
// With cleanPrevious set, each written source replaces the file's content instead of being
// appended to it, as the test on sources checks.
dcl.generateSources = true
dcl.cleanPrevious = true
dcl.sourcesPath = sources.path
dcl.addPromotionToClassLoader('class P3 {}', new PromotionInterpreter('3'), 'A')
dcl.addMapToClassLoader('class MapB { }', 'B', 'B')
println "sources written: ${sources.list().sort()}"

// Compiled mode also stores each new source under compiledDirectory, and the test expects the
// promotion and the map to be listed under their last argument, here 'C'.
Configuration.compiled = true
Configuration.compiledDirectory = 'target/example/compiled'
dcl.addPromotionToClassLoader('class P4 {}', new PromotionInterpreter('4'), 'C')
dcl.addMapToClassLoader('class MapC { }', 'C1', 'C')
println "classesForMap in compiled mode: ${dcl.classesForMap}"

// The promoClassLoader is built over dcl.loader, so P2 is found through it; each initLoader call
// replaces it.
DynamicPromoClassLoader.instance.initLoader(dcl.loader)
println "through promoClassLoader: ${DynamicPromoClassLoader.promoClassLoader.loadClass('P2').name}"

try {
    dcl.addPromotionToClassLoader('class P5 { int broken( }', new PromotionInterpreter('5'), 'A')
} catch (Exception ex) {
    // Index 1 skips the compile error message's first line and prints the line after it.
    println "P5 did not compile: ${ex.message.readLines()[1]}"
}
