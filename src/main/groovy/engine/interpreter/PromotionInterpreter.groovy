/*
 * Handed to DynamicClassLoader, which only asks it for the identification that names the class.
 */
package engine.interpreter

class PromotionInterpreter {

    private final String identification

    PromotionInterpreter(String identification) {
        this.identification = identification
    }

    String identification() {
        identification
    }

}
