// Platform stand-in for kd.bos.entity.earlywarn.EarlyWarnContext.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {
}
