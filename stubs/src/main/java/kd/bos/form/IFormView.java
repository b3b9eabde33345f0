// Stand-in for the host platform interface kd.bos.form.IFormView: one open page of the client,
// with its show parameter, model, controls, page cache and the views around it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The control with this key, typed as the caller expects; null when the page has none. */
    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    /** The main (portal) view of the client this page belongs to; null when there is none. */
    IFormView getMainView();

    IFormView getParentView();

    /** Another open page of the same client by page id, without running its plugins. */
    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    /** An error message with its detail text. */
    void showErrMessage(String message, String detail);

    /** Sends the actions queued on the given view to the client through this view. */
    void sendFormAction(IFormView view);
}
