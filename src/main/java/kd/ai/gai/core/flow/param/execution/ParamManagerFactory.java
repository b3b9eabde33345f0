/*
 * Every caller gets the one shared VariableManager as its IParamManager, and the private
 * constructor leaves the static method as the only way in.
 */
package kd.ai.gai.core.flow.param.execution;

/**
 * Gives the manager that reads and writes node parameter values at run time.
 */
public class ParamManagerFactory {

    private static final IParamManager VARIABLE_MANAGER = new VariableManager();

    private ParamManagerFactory() {
    }

    /** The variable-based manager; it keeps no state, so one instance serves every caller. */
    public static IParamManager createParamManager() {
        return VARIABLE_MANAGER;
    }
}
