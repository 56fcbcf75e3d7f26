// Platform stand-in for kd.bos.form.SignCallbackLisenter: receives the client's sign reply.
package kd.bos.form;

public interface SignCallbackLisenter {
}
