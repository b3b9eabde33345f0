/*
 * Builds the option card for a question to the user from three parts: a config that says how
 * choices are made, the options and the action buttons. The options and actions lists start as
 * empty ArrayLists, so a card made with the no-arg constructor can take items at once, while
 * config starts null and must be set. Each of the three nested public classes has a no-arg
 * constructor and setters, like the outer class.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 追问节点的选项卡片：选择方式配置、可选项及操作按钮。It is pushed to the client inside "cards"
 * and kept in the flow's interrupt data (parsed back with fastjson), so every part is a plain bean.
 */
public class AskUserOptionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The config starts null, so readers should treat a missing config as unset rather than assume
     * a select mode.
     */
    private OptionConfig config;
    /**
     * Passing null to setOptions replaces this empty list, after which getOptions returns null;
     * the same holds for actions.
     */
    private List<Option> options = new ArrayList<>();
    private List<Action> actions = new ArrayList<>();

    public AskUserOptionVO() {
    }

    public OptionConfig getConfig() {
        return config;
    }

    public void setConfig(OptionConfig config) {
        this.config = config;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    /**
     * 选择方式：selectMode 为 single（单选）或 multi（多选）；submitOnChange 表示选中即提交。
     */
    public static class OptionConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The select mode is free text; values other than single or multi are not rejected here.
         */
        private String selectMode;
        /**
         * This flag is false by default, so choices wait for a button press unless it is set true.
         */
        private boolean submitOnChange;

        public OptionConfig() {
        }

        public String getSelectMode() {
            return selectMode;
        }

        public void setSelectMode(String selectMode) {
            this.selectMode = selectMode;
        }

        public boolean isSubmitOnChange() {
            return submitOnChange;
        }

        public void setSubmitOnChange(boolean submitOnChange) {
            this.submitOnChange = submitOnChange;
        }
    }

    /**
     * 一个选项：提交的值与显示的文字。
     */
    public static class Option implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The value is what gets submitted and the label is only shown, so the value is what tells
         * two options apart.
         */
        private String value;
        private String label;

        public Option() {
        }

        public Option(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * 操作按钮：动作 id（如 confirm）、按钮样式（如 primary）与文字。
     */
    public static class Action implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The action id names what the button does, type names its style and label its text; none
         * of them is checked here.
         */
        private String actionId;
        private String type;
        private String label;

        public Action() {
        }

        public String getActionId() {
            return actionId;
        }

        public void setActionId(String actionId) {
            this.actionId = actionId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
