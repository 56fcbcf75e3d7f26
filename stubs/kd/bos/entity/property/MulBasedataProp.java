// Platform stand-in for kd.bos.entity.property.MulBasedataProp: a multi-select basedata field.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {

    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
