// Platform stand-in for kd.bos.facade.entity.IEntityLifecycleFacade: the hooks of an entity operation's lifecycle.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IEntityLifecycleFacade {

    FacadeResult afterPreparePropertysFirst(Map<String, Object> params);

    FacadeResult afterPreparePropertys(Map<String, Object> params);

    FacadeResult callOperation(Map<String, Object> params);

    FacadeResult doExecute(Map<String, Object> params);
}
