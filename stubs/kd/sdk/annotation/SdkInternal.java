// Platform stand-in for kd.sdk.annotation.SdkInternal.
package kd.sdk.annotation;

public @interface SdkInternal {
}
