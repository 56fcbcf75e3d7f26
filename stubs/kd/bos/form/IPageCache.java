// Platform stand-in for kd.bos.form.IPageCache: the page's text cache.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);
}
