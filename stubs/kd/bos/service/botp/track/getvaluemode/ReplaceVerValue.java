// Platform stand-in for kd.bos.service.botp.track.getvaluemode.ReplaceVerValue: a value-replacing hook of formula functions (nothing to implement).
package kd.bos.service.botp.track.getvaluemode;

public interface ReplaceVerValue {
}
