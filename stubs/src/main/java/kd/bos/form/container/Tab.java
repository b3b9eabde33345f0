// Stand-in for the host platform class kd.bos.form.container.Tab: a tab control whose current
// tab is the page id of the selected page.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public Tab() {
    }

    public Tab(String key) {
        super(key);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}
