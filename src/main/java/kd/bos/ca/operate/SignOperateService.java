/*
 * Does the signing work behind SignEntityOperateFacade. It reads the sign fields of a form's
 * scheme and of the sign records already kept for bills, saves one sign record per bill when the
 * client's signature comes back, and on the scheme's verify operation checks that every bill was
 * signed and that its signed fields still hold the values recorded at signing. Sign records are
 * rows of ca_signinfo: formid, billid, signfield, cleartext, signdata, serialnumber, userid and
 * signtime.
 */
package kd.bos.ca.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.SignField;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.filter.SignSchemeFilterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.ca.CAModule;

/**
 * 签名操作服务
 */
public class SignOperateService {

    /**
     * Entity that holds the sign records. saveSignInfo deletes a bill's old row and then inserts a
     * new one. signVerify reads back only the cleartext column.
     */
    private static final String SIGN_INFO = "ca_signinfo";

    private static final String FORM_ID = "formid";

    private static final String BILL_ID = "billid";

    /**
     * Column name used in both sign_scheme and ca_signinfo. It holds a JSON array of objects whose
     * "Id" entries are field keys, which toSignFields parses.
     */
    private static final String SIGN_FIELD = "signfield";

    /**
     * Holds the JSON of the signed field values at signing time, for example
     * {"billno":"B001","amount":"500"}. signVerify compares it as a Map with the bill's current
     * values.
     */
    private static final String CLEAR_TEXT = "cleartext";

    /**
     * 获取单据在该组织下签名方案的被签字段
     *
     * @param formId 单据标识
     * @param orgId  组织id
     * @return 被签字段，无方案时为空
     */
    public List<SignField> getSignField(String formId, long orgId) {
        // The scheme must match both the form and the org, so a scheme kept for another org is not
        // found here.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("sign_scheme", new QFilter[] {
            new QFilter("formnumber", QCP.equals, formId), new QFilter("org", QCP.equals, orgId)});
        // When no scheme is found, a new empty list is returned instead of null, so callers can
        // add to it or iterate it directly.
        return scheme == null ? new ArrayList<>() : toSignFields(scheme.getString(SIGN_FIELD));
    }

    /**
     * 获取签名方案过滤条件涉及的字段
     *
     * @param mainEntityType 主实体类型
     * @return 字段标识
     */
    public List<String> getFilterFields(MainEntityType mainEntityType) {
        return SignSchemeFilterService.getFilterFields(mainEntityType);
    }

    /**
     * 获取单据签名记录中的被签字段（去重）
     *
     * @param entityName 单据标识
     * @param ids        单据id
     * @return 被签字段
     */
    public List<SignField> getSignFieldFromSignTable(String entityName, List<Object> ids) {
        // A LinkedHashSet keeps the first-seen order and drops repeats across records. For
        // example, records with [billno, amount] and [billno, name] give billno, amount, name.
        Set<String> fieldIds = new LinkedHashSet<>();
        // Reads every sign record of this form whose billid is among ids, then parses each
        // record's own stored sign-field JSON.
        BusinessDataServiceHelper.loadFromCache(SIGN_INFO, new QFilter[] {new QFilter(FORM_ID, QCP.equals, entityName),
            new QFilter(BILL_ID, QCP.in, ids)}).values()
            .forEach(record -> toSignFields(record.getString(SIGN_FIELD)).forEach(field -> fieldIds.add(field.getId())));
        // Each result carries only a field id, rebuilt from the de-duplicated keys.
        return fieldIds.stream().map(SignField::new).collect(Collectors.toList());
    }

    /**
     * 保存签名信息：每张单据一条签名记录，替换该单据原有的记录
     *
     * @param mainEntityType 主实体类型
     * @param option         操作参数，signData 为单据id到签名值的 JSON
     * @param objs           单据
     */
    public void saveSignInfo(MainEntityType mainEntityType, OperateOption option, DynamicObject[] objs) {
        // Unlike getSignField, the scheme here is looked up by the form name alone, with no org.
        SignScheme scheme = SignService.getSignScheme(mainEntityType.getName());
        // Nothing is deleted or saved when there is no scheme or no bills.
        if (scheme == null || objs == null) {
            return;
        }
        List<SignField> fields = toSignFields(scheme.getSignField());
        // signData maps bill id text to that bill's signature value, as returned by the client.
        Map<?, ?> signData = SerializationUtils.fromJsonString(option.getVariableValue("signData"), Map.class);
        // The current user's certificate serial number is read once and stamped on every record of
        // this batch.
        String serialNumber = SignService.getCertInfo(RequestContext.get().getUserId()).getSerialNumber();
        List<DynamicObject> records = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            Object billId = obj.getPkValue();
            // Removing the bill's earlier record first keeps at most one record per bill; signing
            // again replaces the old record instead of adding a second.
            DeleteServiceHelper.delete(SIGN_INFO, billFilters(mainEntityType, billId));
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SIGN_INFO);
            record.set(FORM_ID, mainEntityType.getName());
            record.set(BILL_ID, billId);
            // Stores the scheme's raw sign-field JSON, so getSignFieldFromSignTable later sees the
            // fields that were signed even after the scheme changes.
            record.set(SIGN_FIELD, scheme.getSignField());
            record.set(CLEAR_TEXT, SerializationUtils.toJsonString(getFieldValues(obj, fields)));
            // JSON object keys are text, so the lookup uses String.valueOf(billId). A missing key
            // or a missing signData leaves signdata null.
            record.set("signdata", signData == null ? null : signData.get(String.valueOf(billId)));
            record.set("serialnumber", serialNumber);
            // userid comes from getCurrUserId, while the serial number above was looked up with
            // getUserId.
            record.set("userid", RequestContext.get().getCurrUserId());
            record.set("signtime", new Date());
            records.add(record);
        }
        // All new records are written in one save, after every old record was deleted inside the
        // loop.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 验章：方案的验章操作要求每张单据已签名且被签字段未改动
     *
     * @param operationKey   操作标识
     * @param mainEntityType 主实体类型
     * @param opResult       操作结果，验章不通过时写入失败信息
     * @param option         操作参数
     * @param objs           单据
     * @return 无需验章或全部通过时为 true
     */
    public boolean signVerify(String operationKey, MainEntityType mainEntityType, OperationResult opResult,
                              OperateOption option, DynamicObject[] objs) {
        SignScheme scheme = SignService.getSignScheme(mainEntityType.getName());
        // Operations other than the scheme's verify operation, and forms without a scheme, pass
        // without any check.
        if (scheme == null || !StringUtils.equals(operationKey, scheme.getVerifyOperate())) {
            return true;
        }
        List<SignField> fields = toSignFields(scheme.getSignField());
        List<String> messages = new ArrayList<>();
        for (DynamicObject obj : objs) {
            // Loads only the cleartext column of this bill's record, using the same form and bill
            // filters that saveSignInfo deletes by.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(SIGN_INFO, CLEAR_TEXT,
                billFilters(mainEntityType, obj.getPkValue()));
            // Map.equals ignores key order and compares the string values. If amount changes from
            // 500 to 600, "600" no longer equals the stored "500" and the bill fails, as does a
            // bill with no record.
            if (record == null || !getFieldValues(obj, fields).equals(
                SerializationUtils.fromJsonString(record.getString(CLEAR_TEXT), Map.class))) {
                // One message per failing bill, carrying that bill's primary key, loaded from the
                // module's resources.
                messages.add(String.format(ResManager.loadKDString("单据（%s）未签名或签名后数据已被修改，验签不通过。",
                    "SignOperateService_0", CAModule.getModuleName()), obj.getPkValue()));
            }
        }
        // Every bill matched, so opResult is left as it was.
        if (messages.isEmpty()) {
            return true;
        }
        // On failure, all messages are joined with newlines into one result message, and false
        // tells the caller to stop.
        opResult.setSuccess(false);
        opResult.setMessage(String.join("\n", messages));
        return false;
    }

    /**
     * Selects one bill's records by form name and bill id. Both the delete in saveSignInfo and the
     * load in signVerify rely on it.
     */
    private QFilter[] billFilters(MainEntityType mainEntityType, Object billId) {
        return new QFilter[] {new QFilter(FORM_ID, QCP.equals, mainEntityType.getName()), new QFilter(BILL_ID, QCP.equals, billId)};
    }

    /**
     * 被签字段的当前值，引用对象取其主键
     */
    private Map<String, String> getFieldValues(DynamicObject obj, List<SignField> fields) {
        // Insertion order follows the scheme's field order, which is the order the cleartext JSON
        // is written in.
        Map<String, String> values = new LinkedHashMap<>(fields.size());
        for (SignField field : fields) {
            Object value = obj.get(field.getId());
            // A reference field is reduced to the referenced object's primary key, so only which
            // object is referenced takes part in the comparison.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Values are kept as text, for example 500 becomes "500", so they match the strings
            // parsed back from the stored JSON; a null value stays null.
            values.put(field.getId(), value == null ? null : value.toString());
        }
        return values;
    }

    private List<SignField> toSignFields(String signFieldJson) {
        List<Map<String, Object>> fields = SerializationUtils.fromJsonString(signFieldJson, List.class);
        List<SignField> signFields = new ArrayList<>();
        // A null parse result yields an empty list. An entry without "Id" becomes the field id
        // "null" through String.valueOf.
        if (fields != null) {
            fields.forEach(field -> signFields.add(new SignField(String.valueOf(field.get("Id")))));
        }
        return signFields;
    }
}
