// Platform stand-in for kd.bos.form.MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
