// Platform stand-in for kd.bos.entity.formula.OutValue: an output parameter holding one value.
package kd.bos.entity.formula;

public class OutValue<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
