// Platform stand-in for kd.bos.entity.BillEntityType: the main entity of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String displayName) {
        super(name, displayName);
    }
}
