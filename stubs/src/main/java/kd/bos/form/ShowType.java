// Stand-in for the host platform enum kd.bos.form.ShowType: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal,
    NewWindow
}
