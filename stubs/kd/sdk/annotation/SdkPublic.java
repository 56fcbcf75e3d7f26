// Platform stand-in for kd.sdk.annotation.SdkPublic.
package kd.sdk.annotation;

public @interface SdkPublic {
}
