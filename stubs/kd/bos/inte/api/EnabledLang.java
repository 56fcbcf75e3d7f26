// Platform stand-in for kd.bos.inte.api.EnabledLang: an enabled language.
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;

    private final Boolean isDefault;

    public EnabledLang(String number, Boolean isDefault) {
        this.number = number;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }
}
