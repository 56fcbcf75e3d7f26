// Platform stand-in for kd.bos.servicehelper.inte.InteServiceHelper: the enabled languages (zh_CN default unless the host sets others).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {

    private static List<EnabledLang> enabledLangs = Collections.singletonList(new EnabledLang("zh_CN", true));

    public static List<EnabledLang> getEnabledLang() {
        return new ArrayList<>(enabledLangs);
    }

    public static void setEnabledLang(List<EnabledLang> langs) {
        enabledLangs = langs;
    }
}
