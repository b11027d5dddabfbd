/*
 * Compiles generated Groovy source text for promotions, condition bases and maps into classes, all
 * through one shared GroovyClassLoader. Promotions and condition bases are compiled at most once
 * per identification, tracked in two sets. A repeat call only records the class name under the map
 * key. Before compiling, the source may be written to the sources folder when generateSources is
 * set. It is also saved to the configured compiled directory in compiled mode, which records the
 * name in classesForMap. Compile failures log the full source and rethrow.
 */
package dynamic

import cache.Configuration

import engine.interpreter.PromotionConditionBaseInterpreter
import engine.interpreter.PromotionInterpreter

import groovy.lang.Singleton

import java.nio.file.Files
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Singleton responsable de cargar dinamicamente clases Groovy
 */

@Singleton
class DynamicClassLoader {

    /**
     * Every parseClass call in this class goes through this single loader instance.
     */
    GroovyClassLoader loader = new GroovyClassLoader()
    /**
     * Set de promociones ya cargadas a traves del Loader
     */
    Set<String> promotionsLoaded = new HashSet<>()

    /**
     * Set de Condiciones Base de las promociones ya cargadas a traves del Loader
     */
    Set<String> conditionBaseLoaded = new HashSet<>()

    /**
     * Map key to the set of class file names (prefixed P, PBC or Map) tied to that map. It is
     * filled by storeScript and by repeat promotion or condition base loads.
     */
    Map<String, Set<String>> classesForMap = [:]

    /**
     * variable que indica si se generan los fuentes de las Clases
     */
    boolean generateSources = false
    /**
     * When set, generateSource deletes any existing file first; otherwise new source is appended
     * after the old content.
     */
    boolean cleanPrevious = false

    /**
     * Relative path with backslash separators, resolved against the process working directory.
     */
    String sourcesPath = 'src\\main\\groovy\\maps\\'

    private static final transient Logger log =
            Logger.getLogger(DynamicClassLoader.name)

    // todo esto esta mas o menos repetido tres veces

    /**
     * Dinamicamente carga una promocion en el cargador de clases
     * @param dynamicClass: string generado a partir de los datos de la promocion. Se transforma en Clase
     * @param keyMap: key del mapa al que pertenece la promocion
     */
    void addPromotionToClassLoader(String dynamicClass, PromotionInterpreter promotionInterpreter, String keyMap) {
        try {
            //chequear si ya cargamos esta promocion
            String identification = promotionInterpreter.identification()

            // A repeat skips writing and compiling but still links "P" plus the identification to
            // keyMap, so a promotion shared by two maps appears under both keys.
            if(promotionsLoaded.contains(identification)) {
                //ya fue compilada la promo. No hago nada mas
                log.finest('Es una promocion ya compilada previamente, no se hace nada')
                // podria optimizarse esto...
                addToClassesForMap("P${identification}", keyMap)
                return
            }

            //si no existe la promo hay que compilar
            log.finest('Es una promocion nueva, se compila!')

            if (generateSources) {
               generateSource(dynamicClass, "P${identification}")
            }

            if (Configuration.isCompiled()) {
                // storeScript also adds the name to classesForMap, so in compiled mode a new
                // promotion is associated with keyMap here.
                storeScript(dynamicClass, "P${identification}", keyMap)
            }

            //acá se transforma en Clase y se carga en el Loader
            loader.parseClass(dynamicClass)

            //marco esta promo como ya compilada
            promotionsLoaded.add(identification)

        } catch (Exception ex) {
            // The identification is marked only after parseClass succeeds, so a source that fails
            // to compile is tried again on the next call.
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("error tratando de cargar la promocion:\n" + dynamicClass)
            }
            throw ex

        }
    }

    /**
     * Dinamicamente carga un map en el cargador de clases
     * @param dynamicClass: string generado a partir de los datos del mapa. Se transforma en Clase
     * @param keyMap: key del mapa cargado en el string dynamicClass
     * @return clase del Mapa generada
     */
    Class addMapToClassLoader(String dynamicClass, String keyMap, String baseKeyMap) {
        try {

           if (generateSources) {
               generateSource(dynamicClass, "Map${keyMap}")
           }

            if (Configuration.isCompiled()) {
                // The file is named after keyMap, but it is grouped under baseKeyMap in
                // classesForMap.
                storeScript(dynamicClass, "Map${keyMap}", baseKeyMap)
            }

            // Maps have no loaded set, so every call parses the source again and returns a newly
            // compiled class.
            return loader.parseClass(dynamicClass)

        } catch(Exception ex) {
            if(log.isLoggable(Level.SEVERE)) {
                log.severe("error tratando de cargar el mapa:\n" + dynamicClass)
            }
            throw ex
        }
    }

    /**
     * Returns the result of the << append on the file; the sourcesPath directory is not created
     * here.
     */
    Object generateSource(String dynamicClass, String fileName) {
        File promotionFile = new File(sourcesPath, fileName + ".groovy")
        if (cleanPrevious) {
            Files.deleteIfExists(promotionFile.toPath())
        }
        promotionFile << dynamicClass
    }

    /**
     * Dinamicamente carga una Promocion Condition Base en el cargador de clases
     * @param promotionConditionBaseClass: string generado a partir de los datos de la condicion base. Se transforma en Clase
     * @param keyMap: key del mapa de la promocion que cargo
     */
    void addConditionBaseToClassLoader(String promotionConditionBaseClass, PromotionConditionBaseInterpreter interpreter, String keyMap) {
        try {
            //chequear si ya cargamos esta condicion base
            String identification = interpreter.identification()

            // Same once-only rule as promotions, with the "PBC" prefix, and the identification is
            // marked only after a successful compile.
            if(conditionBaseLoaded.contains(identification)) {
                //ya fue compilada la promo. No hago nada mas
                addToClassesForMap("PBC${identification}", keyMap)
                log.finest('Es una Condicion Base ya compilada previamente, no se hace nada')
                return
            }

            //si no existe la promo hay que compilar
            log.finest('Es una Condicion Base nueva, se compila!')

            if (generateSources) {
                generateSource(promotionConditionBaseClass, "PBC${identification}")
            }

            if (Configuration.isCompiled()) {
                storeScript(promotionConditionBaseClass, "PBC${identification}", keyMap)
            }

            //acá se transforma en Clase y se carga en el Loader
            loader.parseClass(promotionConditionBaseClass)

            //marco esta promo como ya compilada
            conditionBaseLoaded.add(identification)

        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("error tratando de cargar la Condicion base :\n" + promotionConditionBaseClass)
            }
            throw ex
        }
    }


    /**
     * Guarda el script en el directorio de compilados y lo asocia al mapa
     * @param dynamicClass: string generado que se guarda como script
     * @param fileName: nombre del archivo, sin extension
     * @param keyMap: key del mapa al que se asocia el script
     */
    Object storeScript(String dynamicClass, String fileName, String keyMap) {
        // Failures here are logged and swallowed, so loading continues and the name is not added
        // to classesForMap; the method always returns null.
        try {

            File f = new File(Configuration.getCompiledDirectory())
            if(!f.exists()) {
                f.mkdirs()
            }

            File promotionFile = new File(Configuration.getCompiledDirectory(),fileName + ".groovy")
            // write replaces any earlier content of the file, unlike the append in generateSource.
            promotionFile.write(dynamicClass)

            addToClassesForMap(fileName, keyMap)
        } catch(Exception ex) {
            if(log.isLoggable(Level.SEVERE)) {
                log.severe("error tratando de guardar mapa compilado : " + fileName)
            }
        }
        null
    }

    /**
     * Duplicates are absorbed by the set: calling with ('P7', 'A') twice leaves classesForMap['A']
     * holding only 'P7'. Sets are created holding one element, so the else branch only runs the
     * first time a key appears.
     */
    void addToClassesForMap(String identification, String keyMap) {

        Set set = classesForMap.get(keyMap)
        if (set) {
            set.add(identification)
        } else {
            classesForMap.put(keyMap, [identification] as Set )
        }
    }

}
