// Stand-in of the host platform: a form view; nothing of it is used here.
package kd.bos.form;

public interface IFormView {
}
