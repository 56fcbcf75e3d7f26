/*
 * Holds one signing scheme: the form it applies to, its owning organisation, the signed fields,
 * the signing operations and the verify operation. It is mapped to the t_bd_signscheme table in
 * the basedata route. Columns come from getters that carry SimplePropertyAttribute: id, form
 * number, org, sign field, sign operate, verify operate and biz app id. Sign fields and signing
 * operations are held as JSON strings. The field description is rebuilt from the sign-field JSON
 * whenever it is read.
 */
package kd.bos.entity.ca;

import java.sql.Types;
import java.util.List;
import java.util.Map;

import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 签名方案信息。
 */
@SdkPublic()
@DataEntityTypeAttribute(tableName = SignScheme.T_BD_SIGNSCHEME, dbRouteKey = "basedata")
public class SignScheme {
    /**
     * 签名方案表名。
     */
    @SdkInternal()
    public static final String T_BD_SIGNSCHEME = "t_bd_signscheme";
    /**
     * 主键id。
     */
    private long id;
    /**
     * 单据标识。
     */
    private String formNumber;
    /**
     * 单据名称。
     */
    private String formName;
    /**
     * 单据所在业务应用。
     */
    private String formBizAppId;
    /**
     * 签名方案所属组织。
     */
    private long org;
    /**
     * 被签字段。存储字段列表的JSON字符串。
     */
    private String signField;
    /**
     * 签章操作。存储签章操作列表的JSON字符串。
     */
    private String signOperate;
    /**
     * 验章操作。
     */
    private String verifyOperate;
    /**
     * 被签字段描述。多个使用逗号分隔。
     */
    private String signFieldDesc;
    /**
     * 签章操作描述。
     */
    private String signOperateDesc;
    /**
     * 验章操作描述。
     */
    private String verifyOperateDesc;
    /**
     * 业务应用id。
     */
    private String bizAppId;

    @ScriptDeprecated()
    public SignScheme() {
    }

    /**
     * Serialises the signing operation list to JSON so the object keeps only the string form
     * stored in FSIGNOPERATE; id, bizAppId and formBizAppId stay unset.
     */
    @ScriptDeprecated()
    public SignScheme(String formNumber, String formName, long org, String signField, List<Map<String, Object>> signOperates, String verifyOperate) {
        this.formNumber = formNumber;
        this.formName = formName;
        this.org = org;
        this.signField = signField;
        this.signOperate = SerializationUtils.toJsonString(signOperates);
        this.verifyOperate = verifyOperate;
    }

    /**
     * @Deprecated :此方法已废弃，请使用SignScheme(String formNumber, String formName, long org, String signField, List<Map<String, Object>> signOperates, String verifyOperate)
     */
    @Deprecated
    @ScriptDeprecated()
    public SignScheme(String formNumber, String formName, long org, String signField, String signOperate, String verifyOperate) {
        // Turns the string into an operation list through SignService, then delegates, so the
        // stored value is the re-serialised JSON of that list rather than the input text.
        this(formNumber, formName, org, signField, SignService.getSignOperates(signOperate), verifyOperate);
    }

    /**
     * 主键
     *
     * @return 主键
     */
    @SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    /**
     * 设置主键
     *
     * @param id 主键
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * 单据标识。
     *
     * @return 单据标识
     */
    @SimplePropertyAttribute(alias = "FFORMNUMBER", dbType = Types.VARCHAR)
    public String getFormNumber() {
        return formNumber;
    }

    /**
     * 设置单据标识。
     *
     * @param formNumber 单据标识
     */
    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    /**
     * 单据名称。
     *
     * @return 单据名称
     */
    public String getFormName() {
        return formName;
    }

    /**
     * 设置单据名称。
     *
     * @param formName 单据名称
     */
    public void setFormName(String formName) {
        this.formName = formName;
    }

    /**
     * 单据所在业务应用。
     *
     * @return 业务应用id
     */
    @ScriptDeprecated()
    public String getFormBizAppId() {
        return this.formBizAppId;
    }

    /**
     * 单据所在业务应用。
     *
     * @param formBizAppId 业务应用id
     */
    @ScriptDeprecated()
    public void setFormBizAppId(String formBizAppId) {
        this.formBizAppId = formBizAppId;
    }

    /**
     * 签名方案所属组织。
     *
     * @return 组织id
     */
    @ScriptDeprecated()
    @SimplePropertyAttribute(alias = "FOrgID", dbType = Types.BIGINT)
    public long getOrg() {
        return org;
    }

    /**
     * 设置签名方案所属组织。
     *
     * @param org 组织id
     */
    @ScriptDeprecated()
    public void setOrg(long org) {
        this.org = org;
    }

    /**
     * 被签字段。存储字段列表的JSON字符串。
     *
     * @return 被签字段
     */
    @SimplePropertyAttribute(alias = "FSIGNFIELD", dbType = Types.VARCHAR)
    public String getSignField() {
        return signField;
    }

    /**
     * 设置被签字段。
     *
     * @param signField 字段列表的JSON字符串
     */
    public void setSignField(String signField) {
        this.signField = signField;
    }

    /**
     * 签章操作。
     * 存储签章操作列表的JSON字符串。
     *
     * @return 签章操作列表
     */
    @SimplePropertyAttribute(alias = "FSIGNOPERATE", dbType = Types.VARCHAR)
    public String getSignOperate() {
        return signOperate;
    }

    /**
     * 设置签章操作。
     *
     * @param signOperate 签章操作列表
     */
    public void setSignOperate(String signOperate) {
        this.signOperate = signOperate;
    }

    /**
     * 验章操作。
     *
     * @return 验章操作
     */
    @SimplePropertyAttribute(alias = "FVERIFYOPERATE", dbType = Types.VARCHAR)
    public String getVerifyOperate() {
        return verifyOperate;
    }

    /**
     * 设置验章操作。
     *
     * @param verifyOperate 验章操作
     */
    public void setVerifyOperate(String verifyOperate) {
        this.verifyOperate = verifyOperate;
    }

    /**
     * 业务应用id。
     *
     * @return 业务应用id
     */
    @SimplePropertyAttribute(alias = "FBIZAPPID", dbType = Types.VARCHAR)
    public String getBizAppId() {
        return bizAppId;
    }

    /**
     * 设置业务应用id。
     *
     * @param bizAppId 业务应用id
     */
    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    /**
     * 被签字段描述。多个使用逗号分隔。
     *
     * @return 被签字段描述
     */
    @ScriptDeprecated()
    public String getSignFieldDesc() {
        // A blank sign field returns an empty string without touching the cached description.
        if (StringUtils.isBlank(signField))
            return "";
        // Parses the JSON list of field maps and joins their "Id" values. For example,
        // [{"Id":"a"},{"Id":"b"}] gives "a,b", and that result overwrites any value set through
        // setSignFieldDesc.
        List<Map<String, Object>> fields = SerializationUtils.fromJsonString(signField, List.class);
        this.signFieldDesc = getListString(fields);
        return this.signFieldDesc;
    }

    /**
     * 设置被签字段描述。多个使用逗号分隔。
     *
     * @param signFieldDesc 被签字段描述
     */
    @ScriptDeprecated()
    public void setSignFieldDesc(String signFieldDesc) {
        this.signFieldDesc = signFieldDesc;
    }

    /**
     * 签章操作描述。
     *
     * @return 签章操作描述
     */
    @ScriptDeprecated()
    public String getSignOperateDesc() {
        // Unlike the field description, this is not derived from signOperate; it returns only what
        // was last set.
        return this.signOperateDesc;
    }

    /**
     * 设置签章操作描述。
     *
     * @param signOperateDesc 签章操作描述
     */
    @ScriptDeprecated()
    public void setSignOperateDesc(String signOperateDesc) {
        this.signOperateDesc = signOperateDesc;
    }

    /**
     * 验章操作描述。
     *
     * @return 验章操作描述
     */
    @ScriptDeprecated()
    public String getVerifyOperateDesc() {
        return this.verifyOperateDesc;
    }

    /**
     * 设置验章操作描述。
     *
     * @param verifyOperateDesc 验章操作描述
     */
    @ScriptDeprecated()
    public void setVerifyOperateDesc(String verifyOperateDesc) {
        this.verifyOperateDesc = verifyOperateDesc;
    }

    @ScriptDeprecated()
    public String getListString(List<Map<String, Object>> fields) {
        // A null list gives an empty string, and an empty list gives one too because the loop
        // never runs.
        if (fields == null)
            return "";
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (Map<String, Object> field : fields) {
            // A map with no "Id" entry appends the text "null", since StringBuilder.append writes
            // null objects that way.
            builder.append(field.get("Id"));

            // The counter places a comma after every element except the last, so there is no
            // trailing separator.
            i += 1;
            if (i < fields.size()) {
                builder.append(',');
            }
        }
        return builder.toString();
    }
}
