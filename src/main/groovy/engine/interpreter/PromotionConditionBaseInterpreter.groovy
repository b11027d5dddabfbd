/*
 * Handed to DynamicClassLoader, which only asks it for the identification that names the class.
 */
package engine.interpreter

class PromotionConditionBaseInterpreter {

    private final String identification

    PromotionConditionBaseInterpreter(String identification) {
        this.identification = identification
    }

    String identification() {
        identification
    }

}
