/*
 * Adds signature handling to an entity operation's lifecycle. Each hook reads its inputs from the
 * params map, passes the work to SignOperateService, and returns a FacadeResult whose success is
 * always true, with a numeric code. afterPreparePropertysFirst must run before
 * afterPreparePropertys, because it stores the entity type and the existScheme flag on the
 * instance, and the later call reads them. Both preparation hooks add sign field ids to the
 * caller's fieldKeys list, unless signCallbackFlag parses as true or the entity is not a
 * BillEntityType.
 */
package kd.bos.ca.operate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.SignField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.service.operation.EntityOperateService;

/**
 * @Description 签名操作
 */
public class SignEntityOperateFacade implements IEntityLifecycleFacade {

    private final SignOperateService signOperateService = new SignOperateService();

    /**
     * Key of an option variable. When its value parses as true, the preparation hooks skip adding
     * sign field ids, and it is one of two conditions for callOperation to save sign info.
     */
    private static final String SIGN_CALLBACK_FLAG = "signCallbackFlag";

    /**
     * Written by afterPreparePropertysFirst. afterPreparePropertys then uses it for the entity
     * name and the BillEntityType check.
     */
    private MainEntityType billEntityType;

    /**
     * Set to true as soon as any scheme sign field is found. The shown code only ever assigns true
     * to it.
     */
    private boolean existScheme;

    @Override
    public FacadeResult doExecute(Map<String, Object> params) {
        FacadeResult result = new FacadeResult();
        String operationKey = (String) params.get("operationKey");
        MainEntityType mainEntityType = (MainEntityType) params.get("mainEntityType");
        OperationResult operationResult = (OperationResult) params.get("operationResult");
        OperateOption option = (OperateOption) params.get("option");
        DynamicObject[] dataEntities = (DynamicObject[]) params.get("dataEntities");
        result.setSuccess(true);
        boolean signVerify = signOperateService.signVerify(operationKey, mainEntityType, operationResult, option, dataEntities);
        // The verification outcome is carried only in the code: 3 when signVerify returns true,
        // and 6 otherwise.
        result.setCode(signVerify ? 3 : 6);
        return result;
    }

    @Override
    public FacadeResult callOperation(Map<String, Object> params) {
        FacadeResult facadeResult = new FacadeResult();
        OperateOption option = (OperateOption) params.get("option");
        // Boolean.parseBoolean gives false for null or for any text other than true (case
        // ignored). Saving happens only when both the sign and signCallbackFlag variables are
        // true.
        if (Boolean.parseBoolean(option.getVariableValue("sign")) && Boolean.parseBoolean(option.getVariables().get(SIGN_CALLBACK_FLAG))) {
            MainEntityType billEntityType = (MainEntityType) params.get("billEntityType");
            DynamicObject[] objs = (DynamicObject[]) params.get("objs");
            signOperateService.saveSignInfo(billEntityType, option, objs);
        }
        facadeResult.setSuccess(true);
        facadeResult.setCode(3);
        return facadeResult;
    }

    @Override
    public FacadeResult afterPreparePropertysFirst(Map<String, Object> params) {
        FacadeResult facadeResult = new FacadeResult();
        String formId = (String) params.get("formId");
        // A missing orgId becomes 0. A present value is cast to long, so it must be a Long.
        long orgId = params.get("orgId") == null ? 0L : (long) params.get("orgId");
        OperateOption option = (OperateOption) params.get("option");
        this.billEntityType = (MainEntityType) params.get("billEntityType");
        List<String> fieldKeys = (List<String>) params.get("fieldKeys");
        List<SignField> fields = signOperateService.getSignField(formId, orgId);
        if (!fields.isEmpty()) {
            existScheme = true;
        }
        // Ids are appended straight into the caller's fieldKeys list with no duplicate check. This
        // means a field already in the list would appear twice.
        if (!fields.isEmpty() && !Boolean.parseBoolean(option.getVariables().get(SIGN_CALLBACK_FLAG)) && this.billEntityType instanceof BillEntityType) {
            for (SignField field : fields) {
                fieldKeys.add(field.getId());
            }
        }
        if (!fields.isEmpty()) {
            // The filter fields are added whenever scheme fields exist. This holds even on the
            // callback path and for entities that are not BillEntityType.
            fieldKeys.addAll(signOperateService.getFilterFields(this.billEntityType));
        }
        facadeResult.setSuccess(true);
        facadeResult.setCode(3);
        return facadeResult;
    }

    @Override
    public FacadeResult afterPreparePropertys(Map<String, Object> params) {
        FacadeResult facadeResult = new FacadeResult();
        // When no scheme was found earlier, this returns at once and touches neither the ids nor
        // fieldKeys.
        if (!existScheme) {
            facadeResult.setSuccess(true);
            facadeResult.setCode(3);
            return facadeResult;
        }
        Object[] ids = (Object[]) params.get("ids");
        List<String> fieldKeys = (List<String>) params.get("fieldKeys");
        EntityOperateService owner = (EntityOperateService) params.get("owner");
        Map<String, String> variables = owner.getOption().getVariables();
        // Looks up sign fields by entity name for the specific ids being prepared. The results add
        // to the per-form, per-org fields added in the earlier hook.
        List<SignField> fields = signOperateService.getSignFieldFromSignTable(billEntityType.getName(), Arrays.asList(ids));
        if (!fields.isEmpty() && !Boolean.parseBoolean(variables.get(SIGN_CALLBACK_FLAG)) && this.billEntityType instanceof BillEntityType) {
            for (SignField field : fields) {
                // The contains check keeps ids that were already added by
                // afterPreparePropertysFirst from being added again.
                if (!fieldKeys.contains(field.getId())) {
                    fieldKeys.add(field.getId());
                }
            }
        }
        facadeResult.setSuccess(true);
        facadeResult.setCode(3);
        return facadeResult;
    }
}
