// Platform stand-in for kd.bos.dataentity.entity.SimplePropertyAttribute.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SimplePropertyAttribute {

    boolean isPrimaryKey() default false;

    String alias() default "";

    int dbType() default 0;
}
