// Platform stand-in for kd.bos.entity.property.BasedataProp: a field that references a basedata entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
