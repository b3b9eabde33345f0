// Part of the host stand-in: an open page for kd.bos.form.IFormView. It holds its show parameter,
// model, controls and page cache; forms it opens become child pages of the same session; what it
// shows the user (forms, messages) is recorded in order in HostRecord.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.runner.HostRecord;

public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final SessionManager session;
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private IDataModel model;
    private IFormView mainView;

    /** Opens a page for this show parameter in the current session. */
    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.session = SessionManager.getCurrent();
        session.addView(this);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /** The page's cache: the same values as every PageCache of this page id. */
    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    @Override
    public IFormView getParentView() {
        return session.getView(showParameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return session.getViewNoPlugin(pageId);
    }

    /** Opens the form as a child page of this one and records it. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        FormView child = new FormView(parameter);
        child.setMainView(mainView != null ? mainView : this);
        HostRecord.record("showForm", parameter);
    }

    @Override
    public void showMessage(String message) {
        HostRecord.record("message", message);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        HostRecord.record("errorMessage", detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void sendFormAction(IFormView view) {
        HostRecord.record("sendFormAction", view == null ? null : view.getPageId());
    }
}
