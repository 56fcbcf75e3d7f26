// Platform stand-in for kd.bos.form.ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Delete
}
