// Platform stand-in for kd.bos.service.operation.EntityOperateService: the running operation and its option.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;

public class EntityOperateService {

    private final OperateOption option;

    public EntityOperateService(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
