// Platform stand-in for kd.bos.dataentity.entity.DataEntityTypeAttribute.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataEntityTypeAttribute {

    String tableName() default "";

    String dbRouteKey() default "";
}
