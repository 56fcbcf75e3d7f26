// Platform stand-in for kd.bos.form.MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
