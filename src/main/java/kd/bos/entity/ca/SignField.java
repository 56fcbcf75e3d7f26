/*
 * One signed field of a signing scheme: the field key held under "Id" in the scheme's sign-field
 * JSON.
 */
package kd.bos.entity.ca;

/**
 * 被签字段。
 */
public class SignField {
    /**
     * 字段标识。
     */
    private String id;

    public SignField() {
    }

    public SignField(String id) {
        this.id = id;
    }

    /**
     * 字段标识。
     *
     * @return 字段标识
     */
    public String getId() {
        return id;
    }

    /**
     * 设置字段标识。
     *
     * @param id 字段标识
     */
    public void setId(String id) {
        this.id = id;
    }
}
