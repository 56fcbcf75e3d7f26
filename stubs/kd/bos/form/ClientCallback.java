// Platform stand-in for kd.bos.form.ClientCallback: what the client echoes back with its reply.
package kd.bos.form;

import java.util.Map;

public class ClientCallback {

    public enum SignClientType {
        Standard
    }

    private final String key;

    private String clearText;

    private Map<String, String> customParameter;

    private SignClientType type;

    private String callbackId;

    public ClientCallback(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getClearText() {
        return clearText;
    }

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }

    public Map<String, String> getCustomParameter() {
        return customParameter;
    }

    public void setCustomParameter(Map<String, String> customParameter) {
        this.customParameter = customParameter;
    }

    public SignClientType getType() {
        return type;
    }

    public void setType(SignClientType type) {
        this.type = type;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
