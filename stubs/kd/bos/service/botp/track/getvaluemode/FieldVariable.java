// Platform stand-in for kd.bos.service.botp.track.getvaluemode.FieldVariable: a variable of a formula and the field it names.
package kd.bos.service.botp.track.getvaluemode;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldVariable {

    private final String var;

    /**
     * @param keyItems 变量按 . 拆分的各段
     * @param property 第一段对应的字段
     */
    public FieldVariable(String var, String[] keyItems, IDataEntityProperty property) {
        this.var = var;
    }

    public String getVar() {
        return var;
    }
}
