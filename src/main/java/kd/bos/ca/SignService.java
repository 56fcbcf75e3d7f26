/*
 * Reads the signing setup of the module from its stored data. Sign schemes are rows of sign_scheme
 * (formnumber, org, signfield, signoperate, verifyoperate, bizappid, filtercondition); a user's
 * certificate is the bd_usercredentials row linked to the user through bd_userandcertrelation. A
 * form without a scheme gives null or false answers, and a user without a certificate gives a
 * CertInfo without a serial number.
 */
package kd.bos.ca;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 签名服务：签名方案、用户证书及签章验章判断
 */
public class SignService {

    private static final String SCHEME_ENTITY = "sign_scheme";

    private static final String FILTERCONDITION = "filtercondition";

    private static final String OP_CODE = "OpCode";

    /**
     * 将旧的文本形式（逗号分隔的操作标识）转为签章操作列表
     *
     * @param signOperate 逗号分隔的操作标识
     * @return 签章操作列表，每项含 OpCode
     */
    public static List<Map<String, Object>> getSignOperates(String signOperate) {
        List<Map<String, Object>> signOperates = new ArrayList<>();
        if (StringUtils.isBlank(signOperate)) {
            return signOperates;
        }
        for (String opCode : signOperate.split(",")) {
            if (StringUtils.isNotBlank(opCode)) {
                Map<String, Object> operate = new HashMap<>(2);
                operate.put(OP_CODE, opCode.trim());
                signOperates.add(operate);
            }
        }
        return signOperates;
    }

    /**
     * 获取单据的签名方案
     *
     * @param formId 单据标识
     * @return 签名方案，无方案时为 null
     */
    public static SignScheme getSignScheme(String formId) {
        DynamicObject row = loadScheme(formId);
        if (row == null) {
            return null;
        }
        SignScheme scheme = new SignScheme();
        scheme.setId(row.getLong("id"));
        scheme.setFormNumber(row.getString("formnumber"));
        scheme.setOrg(row.getLong("org"));
        scheme.setSignField(row.getString("signfield"));
        scheme.setSignOperate(row.getString("signoperate"));
        scheme.setVerifyOperate(row.getString("verifyoperate"));
        scheme.setBizAppId(row.getString("bizappid"));
        return scheme;
    }

    /**
     * 获取用户关联的证书
     *
     * @param userId 用户id
     * @return 证书信息，用户未关联证书时序列号为空
     */
    public static CertInfo getCertInfo(String userId) {
        CertInfo info = new CertInfo();
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("bd_userandcertrelation", "certid",
            new QFilter[] {new QFilter("userid", QCP.equals, Long.parseLong(userId))});
        DynamicObject cert = relation == null ? null
            : BusinessDataServiceHelper.loadSingle(relation.get("certid"), "bd_usercredentials");
        if (cert == null) {
            return info;
        }
        info.setSerialNumber(cert.getString("number"));
        info.setPublicKey(cert.getString("publickey"));
        info.setCertName(cert.getString("certname"));
        // The list stores the validity as epoch milliseconds.
        info.setBegin(new Date(cert.getLong("begin")));
        info.setEnd(new Date(cert.getLong("end")));
        info.setIssuer(cert.getString("name"));
        info.setCertIssuer(cert.getString("issue"));
        info.setUid(cert.getString("uid"));
        info.setEnable("1".equals(cert.getString("enable")) ? 1 : 0);
        return info;
    }

    /**
     * 判断操作是否需要签章、验章
     *
     * @param formId 单据标识
     * @param opKey  操作标识
     * @param docs   操作的单据
     * @return sign：是签章操作；verifySign：是验章操作
     */
    public static Map<String, Boolean> getOpSignResult(String formId, String opKey, DynamicObjectCollection docs) {
        Map<String, Boolean> result = new HashMap<>(2);
        SignScheme scheme = getSignScheme(formId);
        boolean sign = false;
        if (scheme != null && StringUtils.isNotBlank(scheme.getSignOperate())) {
            List<Map<String, Object>> signOperates = SerializationUtils.fromJsonString(scheme.getSignOperate(), List.class);
            sign = signOperates.stream().anyMatch(operate -> StringUtils.equals(opKey, String.valueOf(operate.get(OP_CODE))));
        }
        result.put("sign", sign);
        result.put("verifySign", scheme != null && StringUtils.equals(opKey, scheme.getVerifyOperate()));
        return result;
    }

    /**
     * 获取签名方案的过滤条件，按过滤条件界面的方式编译
     *
     * @param formId 单据标识
     * @return 过滤条件构建器，无方案或无条件时为 null
     */
    public static FilterBuilder getSignSchemeFilter(String formId) {
        DynamicObject row = loadScheme(formId);
        if (row == null || StringUtils.isBlank(row.get(FILTERCONDITION))) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(row.getString(FILTERCONDITION), FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(formId), condition, false);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    private static DynamicObject loadScheme(String formId) {
        return BusinessDataServiceHelper.loadSingleFromCache(SCHEME_ENTITY,
            new QFilter[] {new QFilter("formnumber", QCP.equals, formId)});
    }
}
