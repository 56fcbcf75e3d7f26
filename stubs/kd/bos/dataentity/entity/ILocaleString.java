// Platform stand-in for kd.bos.dataentity.entity.ILocaleString: a text per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String get(String lang);
}
