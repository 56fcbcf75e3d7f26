// Platform stand-in for kd.bos.dataentity.entity.OrmLocaleValue: a multi-language text; toString gives the default language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class OrmLocaleValue implements ILocaleString {

    private final Map<String, String> items = new LinkedHashMap<>();

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String defaultText) {
        items.put(Lang.zh_CN.toString(), defaultText);
    }

    public void setItem(String lang, String text) {
        items.put(lang, text);
    }

    @Override
    public String get(String lang) {
        return items.get(lang);
    }

    /**
     * 当前语言的文本
     */
    public String getLocaleValue() {
        String text = items.get(RequestContext.get().getLang().toString());
        return text == null ? toString() : text;
    }

    @Override
    public String toString() {
        String text = items.get(Lang.zh_CN.toString());
        return text == null ? "" : text;
    }
}
