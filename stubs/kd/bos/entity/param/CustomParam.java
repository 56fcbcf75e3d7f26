// Platform stand-in for kd.bos.entity.param.CustomParam: the key of the custom parameters to load.
package kd.bos.entity.param;

public class CustomParam {
}
