// Platform stand-in for kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
