// Platform stand-in for kd.bos.lang.Lang: the languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
