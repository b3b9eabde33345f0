/*
 * Turns expression text into a transition guard. The text is compiled once into a cached Script,
 * either early by compile at flow build time or else on the first test. Each test then evaluates
 * it with the execution's variables exposed as script globals.
 */
package kd.ai.gai.flow.flow.core.plugin.ext;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

import org.mozilla.javascript.Context;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.script.Script;

/**
 * A condition written as a script expression over the variables in scope, which are read by name
 * (or id) from the execution, for example {@code "!loopBreakFlag"} or {@code "count > 3"}. The
 * result counts by JavaScript truthiness.
 */
public class ScriptCondition implements Condition {

    private final String expression;
    private volatile Script script;

    public ScriptCondition(String expression) {
        // Rejects null and whitespace-only text at construction instead of failing later when the
        // script is compiled.
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("condition expression is empty");
        }
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public void compile(VariableScope scope) {
        script();
    }

    @Override
    public boolean test(Execution e) {
        Object result = script().eval(new ExecutionVariables(e));
        // Context.toBoolean applies JS truthiness: 0, an empty string, null and NaN give false,
        // while any other object, even an empty map, gives true.
        return Context.toBoolean(result);
    }

    private Script script() {
        Script compiled = script;
        if (compiled == null) {
            // The opening parenthesis sits on the return line because a line break right after
            // return would make it return undefined; the newline before the closing parenthesis
            // keeps a trailing // comment in the expression from swallowing it.
            compiled = Script.compile("return (\n" + expression + "\n);", "condition");
            script = compiled;
        }
        return compiled;
    }

    @Override
    public String toString() {
        return expression;
    }

    /** The variables in scope of an execution, looked up one by one. */
    private static final class ExecutionVariables extends AbstractMap<String, Object> {
        private final Execution execution;

        ExecutionVariables(Execution execution) {
            this.execution = execution;
        }

        @Override
        public boolean containsKey(Object key) {
            return key instanceof String && execution.contains((String) key);
        }

        @Override
        public Object get(Object key) {
            return key instanceof String ? execution.get((String) key) : null;
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            // Empty because Script's MapScope looks names up only through containsKey and get;
            // iterating or sizing this map shows no variables.
            return Collections.emptySet();
        }
    }
}
