/*
 * Static entry points each create one fresh definition and wrap it in a typed builder. Every
 * builder method writes straight into that definition and returns the builder, and build hands
 * back the same instance. The generic self type lets shared settings such as asOutput or required
 * keep the concrete builder type, so kind-specific calls like format or property can follow them
 * in one chain. The typed array shortcuts create their element definition themselves under one
 * shared element name, while array and objectArray take an element definition built elsewhere.
 */
package kd.ai.gai.core.flow.param.builder;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * Fluent construction of parameter definitions, for example
 * {@code ParamDefinitionBuilder.string("name").description("...").asOutput().makePublic().build()}.
 * Each call applies at once to the definition being built, in call order, so a direction or
 * visibility set on an object or array after its properties or item reaches them too. Unless set,
 * a definition is BOTH, PUBLIC and DYNAMIC.
 */
public class ParamDefinitionBuilder {

    /** Name of the element definition of the typed array shortcuts. */
    private static final String ITEM_NAME = "item";

    private ParamDefinitionBuilder() {
    }

    public static BasicParamBuilder string(String name) {
        return new BasicParamBuilder(new BasicParamDefinition(name, ParamType.STRING));
    }

    public static BasicParamBuilder integer(String name) {
        return new BasicParamBuilder(new BasicParamDefinition(name, ParamType.INTEGER));
    }

    public static BasicParamBuilder ffloat(String name) {
        return new BasicParamBuilder(new BasicParamDefinition(name, ParamType.FLOAT));
    }

    public static BasicParamBuilder bool(String name) {
        return new BasicParamBuilder(new BasicParamDefinition(name, ParamType.BOOLEAN));
    }

    public static BasicParamBuilder date(String name) {
        return new BasicParamBuilder(new BasicParamDefinition(name, ParamType.DATE));
    }

    /** A date kept as text in a pattern (yyyy-MM-dd HH:mm:ss until format is called). */
    public static FormatDateParamBuilder formatDate(String name) {
        // Passing null instead of a pattern is what leaves the default in force. A later call to
        // format replaces it on the same definition.
        return new FormatDateParamBuilder(new FormatDateParamDefinition(name, null));
    }

    public static ObjectParamBuilder object(String name) {
        return new ObjectParamBuilder(new ObjectParamDefinition(name));
    }

    /** An array whose elements follow itemDefinition. */
    public static ArrayParamBuilder array(String name, ParamDefinition itemDefinition) {
        return new ArrayParamBuilder(new ArrayParamDefinition(name, itemDefinition));
    }

    public static ArrayParamBuilder objectArray(String name, ObjectParamDefinition itemDefinition) {
        // This overload only narrows the accepted item type; the definition is built exactly as by
        // array.
        return array(name, itemDefinition);
    }

    public static ArrayParamBuilder stringArray(String name) {
        // Each call makes a new element definition, so two arrays built this way never share one
        // item instance.
        return array(name, new BasicParamDefinition(ITEM_NAME, ParamType.STRING));
    }

    public static ArrayParamBuilder integerArray(String name) {
        return array(name, new BasicParamDefinition(ITEM_NAME, ParamType.INTEGER));
    }

    public static ArrayParamBuilder floatArray(String name) {
        return array(name, new BasicParamDefinition(ITEM_NAME, ParamType.FLOAT));
    }

    public static ArrayParamBuilder booleanArray(String name) {
        return array(name, new BasicParamDefinition(ITEM_NAME, ParamType.BOOLEAN));
    }

    public static ArrayParamBuilder dateArray(String name) {
        return array(name, new BasicParamDefinition(ITEM_NAME, ParamType.DATE));
    }

    /**
     * Settings shared by every kind of definition.
     *
     * @param <D> the definition built
     * @param <B> the builder itself, so chains keep their type
     */
    public abstract static class AbstractParamBuilder<D extends ParamDefinition, B extends AbstractParamBuilder<D, B>> {

        /**
         * The one definition this builder edits. It is created by the entry point and never
         * replaced, so every call in a chain acts on it.
         */
        protected final D definition;

        protected AbstractParamBuilder(D definition) {
            this.definition = definition;
        }

        /**
         * The unchecked cast holds because each concrete builder names itself as B, e.g.
         * BasicParamBuilder extends AbstractParamBuilder<BasicParamDefinition, BasicParamBuilder>.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public B asInput() {
            return direction(ParamDirection.INPUT);
        }

        public B asOutput() {
            return direction(ParamDirection.OUTPUT);
        }

        public B asBoth() {
            return direction(ParamDirection.BOTH);
        }

        /**
         * asInput, asOutput and asBoth all end here, so the last direction call in a chain wins.
         */
        public B direction(ParamDirection direction) {
            definition.setDirection(direction);
            return self();
        }

        public B makePublic() {
            definition.setVisibility(ParamVisibility.PUBLIC);
            return self();
        }

        public B makePrivate() {
            definition.setVisibility(ParamVisibility.PRIVATE);
            return self();
        }

        public B description(String description) {
            definition.setDescription(description);
            return self();
        }

        public B displayName(String displayName) {
            definition.setDisplayName(displayName);
            return self();
        }

        /**
         * Shorthand for required(true); a later required(false) in the chain undoes it.
         */
        public B required() {
            return required(true);
        }

        public B required(boolean required) {
            definition.setRequired(required);
            return self();
        }

        /** Makes the definition a constant holding the value (converted to its type). */
        public B constant(Object value) {
            // The value is handed straight to the definition; this builder does no conversion of
            // its own.
            definition.setConstantValue(value);
            return self();
        }

        /** Makes the definition a reference to the path, e.g. "12.output.items[0].name". */
        public B reference(String referencePath) {
            // The text form and the NodeParamPath overload set the same reference path on the
            // definition, and ParamPathBuilder can produce either form.
            definition.setReferencePath(referencePath);
            return self();
        }

        public B reference(NodeParamPath referencePath) {
            definition.setReferencePath(referencePath);
            return self();
        }

        /**
         * Returns the live definition, not a copy, so builder calls made after build still change
         * what was returned.
         */
        public D build() {
            return definition;
        }
    }

    public static class BasicParamBuilder extends AbstractParamBuilder<BasicParamDefinition, BasicParamBuilder> {
        BasicParamBuilder(BasicParamDefinition definition) {
            super(definition);
        }
    }

    public static class FormatDateParamBuilder extends AbstractParamBuilder<FormatDateParamDefinition, FormatDateParamBuilder> {
        FormatDateParamBuilder(FormatDateParamDefinition definition) {
            super(definition);
        }

        /** The text pattern of the date, a SimpleDateFormat pattern such as "yyyy-MM-dd". */
        public FormatDateParamBuilder format(String format) {
            // Returns this directly, since the concrete type is already FormatDateParamBuilder. It
            // can therefore sit before or after the shared settings in a chain.
            definition.setFormat(format);
            return this;
        }
    }

    public static class ObjectParamBuilder extends AbstractParamBuilder<ObjectParamDefinition, ObjectParamBuilder> {
        ObjectParamBuilder(ObjectParamDefinition definition) {
            super(definition);
        }

        /** Adds a property of the object. */
        public ObjectParamBuilder property(ParamDefinition property) {
            // Properties are appended in call order. A property passed here can itself come from
            // another builder's build, which nests objects.
            definition.addProperty(property);
            return this;
        }
    }

    public static class ArrayParamBuilder extends AbstractParamBuilder<ArrayParamDefinition, ArrayParamBuilder> {
        /**
         * Adds nothing to the shared settings, because the item definition is fixed when the entry
         * point creates the array.
         */
        ArrayParamBuilder(ArrayParamDefinition definition) {
            super(definition);
        }
    }
}
