// Platform stand-in for kd.bos.entity.function.UDFunctionVisitor: collects the names of the functions a formula calls.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

public class UDFunctionVisitor {

    private final Set<String> funcNames = new LinkedHashSet<>();

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
