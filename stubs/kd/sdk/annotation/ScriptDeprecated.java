// Platform stand-in for kd.sdk.annotation.ScriptDeprecated.
package kd.sdk.annotation;

public @interface ScriptDeprecated {
}
