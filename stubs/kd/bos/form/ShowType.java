// Platform stand-in for kd.bos.form.ShowType.
package kd.bos.form;

public enum ShowType {
    Modal
}
