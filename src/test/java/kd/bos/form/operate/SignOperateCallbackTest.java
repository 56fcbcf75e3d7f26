/*
 * Tests how SignOperateCallback.sign handles a batch of bills. setUp binds the certificate SN001
 * to the current user and saves a sign scheme for BILL. When sign refuses a batch, it puts a
 * message on the OperationResult and makes no client call. When it accepts, it records one
 * "clientMethod" call on the view. That call carries a per-bill Base64 SHA-256 text, the
 * certificate's serial and issuer, and a clearPin flag. callback() must set the operate key before
 * sign runs, and each test builds its callbacks on the view that setUp leaves.
 */
package kd.bos.form.operate;

import static kd.bos.ca.example.SecurityExample.*;
import static kd.bos.form.operate.SignOperateCallback.FORM_ID;
import static kd.bos.form.operate.SignOperateCallback.OPERATE_KEY;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 批量签名回调：拒绝的情形、clearPin 的来源、调用客户端签名
 */
class SignOperateCallbackTest {

    private DynamicObject[] bills;

    /**
     * The certificate bound to the current user. refusesBatchesItCannotSign disables it through
     * this reference.
     */
    private DynamicObject cert;

    /**
     * Receives the client-call records and the page cache that sign writes. clearPin swaps in a
     * new view, so each clearPin call reads only its own record.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        reset();
        registerBill();
        long zhang = user("zhangsan", "张三", "1", "z@example.com", 100);
        cert = save(CERT, "number", "SN001", "issue", "Demo Root CA", "enable", "1");
        save(RELATION, "certid", cert.getPkValue(), "userid", zhang);
        // sign looks up the certificate relation for this user. Switching to lisi, who has no
        // relation, gives "当前用户没有绑定证书！".
        RequestContext.get().setCurrUserId(zhang);
        // submit carries ClearPin false and audit carries ClearPin true.
        // takesClearPinFromSchemeElseVariableElseTrue depends on these two values.
        save("sign_scheme", "formnumber", BILL, "org", 100L, "signfield", "[{\"Id\":\"billno\"}]", "verifyoperate", "audit",
            "signoperate", "[{\"OpCode\":\"submit\",\"ClearPin\":false},{\"OpCode\":\"audit\",\"ClearPin\":true}]");
        bills = new DynamicObject[] {bill("B001", 500, 8), bill("B002", 50, 10)};
        view = new FormView(new FormShowParameter());
    }

    /**
     * Reads the variables as name/value pairs, two at a time, so an odd count throws at
     * variables[i + 1]. For example, (FORM_ID, BILL, OPERATE_KEY, "submit") sets two option
     * variables. The operate key is always "submit", whatever the OPERATE_KEY variable holds.
     */
    private SignOperateCallback callback(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        SignOperateCallback callback = new SignOperateCallback(view, new SignCallbackLisenter() {
        }, option, ClientCallback.SignClientType.Standard, "cb1");
        callback.setOperateKey("submit");
        return callback;
    }

    /**
     * Element 0 of the first record is the client method name, element 1 is the argument map and
     * element 2 is the listener. This throws if sign made no client call.
     */
    private Object[] clientCall() {
        return (Object[]) view.getRecords("clientMethod").get(0);
    }

    /**
     * A new view is needed so that clientCall reads this call's record and not one left by an
     * earlier clearPin call in the same test.
     */
    private Object clearPin(String... variables) {
        view = new FormView(new FormShowParameter());
        callback(variables).sign(signResult(bills[0]));
        return ((Map<?, ?>) clientCall()[1]).get("clearPin");
    }

    @Test
    void callsClientSignWithHashedTexts() throws Exception {
        // bos_skip_op_batch is expected to stay on the callback's option but not reach the
        // listener's option variables.
        SignOperateCallback callback = callback(FORM_ID, BILL, OPERATE_KEY, "submit", "bos_skip_op_batch", "true");
        callback.setPlugins("demo.SignPlugin");
        OperationResult opResult = signResult(bills);
        callback.sign(opResult);
        // On success the result's message is not shown.
        assertFalse(opResult.isShowMessage());
        assertEquals("sign", clientCall()[0]);
        Map<?, ?> args = (Map<?, ?>) clientCall()[1];
        // The expected text for B001 is the Base64 of SHA-256 over the UTF-8 bytes of "B001|500".
        // It is keyed by the bill's primary key as a string.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("B001|500".getBytes(StandardCharsets.UTF_8));
        Map<?, ?> signText = (Map<?, ?>) args.get("signText");
        // Two entries, one per bill passed in.
        assertEquals(2, signText.size());
        assertEquals(Base64.getEncoder().encodeToString(digest), signText.get(String.valueOf(bills[0].getPkValue())));
        assertEquals("SN001", args.get("serialNumber"));
        assertEquals("Demo Root CA", args.get("issue"));
        // The scheme's ClearPin for submit is false.
        assertEquals(false, args.get("clearPin"));
        // The clear text is cached in the page cache under "clearText", equal to the result's own
        // clear text.
        assertEquals(opResult.getClearText(), view.getPageCache().get("clearText"));
        ClientCallbackListener listener = (ClientCallbackListener) clientCall()[2];
        // Only formId and operateKey are carried to the listener.
        assertEquals(Map.of(FORM_ID, BILL, OPERATE_KEY, "submit"), listener.getOptionVariables());
        assertEquals("true", callback.getOption().getVariableValue("bos_skip_op_batch"));
        // The first list callback is keyed by the operate key. The plugin given to setPlugins is
        // at index 1 of the listener list.
        assertEquals("submit", listener.getListCallBack().get(0).getKey());
        assertEquals("demo.SignPlugin", listener.getSignCallbackLisenters().get(1));
    }

    /** 超过批量上限（参数或缺省 500）、明文为空、有不可签数据、未绑定证书、证书已禁用：不调用客户端 */
    @Test
    void refusesBatchesItCannotSign() {
        // A limit of 1 with two bills gives the message naming 1.
        SystemParamServiceHelper.setCustomParameter("CA_BATCH_SIGN_MAX_SIZE", "1");
        OperationResult result = callback().sign(signResult(bills));
        assertEquals("批量签名的数据已超过1条，请分批操作。", result.getMessage());
        assertFalse(result.isSuccess());
        // Clearing the parameter brings back the default of 500. The one-bill result with
        // billCount 501 still exceeds it, so the limit is checked against billCount, not the
        // number of bills.
        SystemParamServiceHelper.setCustomParameter("CA_BATCH_SIGN_MAX_SIZE", null);
        result = signResult(bills[0]);
        result.setBillCount(501);
        assertEquals("批量签名的数据已超过500条，请分批操作。", callback().sign(result).getMessage());
        result = new OperationResult();
        // "{}" carries no sign text, which gives "签名信息为空，请检查".
        result.setClearText("{}");
        assertEquals("签名信息为空，请检查", callback().sign(result).getMessage());
        // The hasUnSignData value is passed through unchanged as the failure message.
        result.setClearText("{\"hasUnSignData\":\"单据B002未审核\"}");
        assertEquals("单据B002未审核", callback().sign(result).getMessage());
        assertFalse(result.isSuccess());
        cert.set("enable", "0");
        // The disabled flag is saved before the next sign, so the certificate lookup sees enable
        // "0".
        ORM.save(new DynamicObject[] {cert});
        result = callback().sign(signResult(bills[0]));
        assertEquals("当前用户证书已被禁用！", result.getMessage());
        assertFalse(result.isSuccess());
        RequestContext.get().setCurrUserId(user("lisi", "李四", "2", "l@example.com", 100));
        result = callback().sign(signResult(bills[0]));
        assertEquals("当前用户没有绑定证书！", result.getMessage());
        assertFalse(result.isSuccess());
        // None of the five refusals made a client call.
        assertTrue(view.getRecords("clientMethod").isEmpty());
    }

    /** 方案中该操作的 ClearPin 优先，否则取 clearPin 变量，都没有时为 true */
    @Test
    void takesClearPinFromSchemeElseVariableElseTrue() {
        // Here the scheme's ClearPin false for submit wins over the variable's true.
        assertEquals(false, clearPin(FORM_ID, BILL, OPERATE_KEY, "submit", "clearPin", "true"));
        // The callback's operate key is always submit, yet this call gives true, so the scheme
        // entry is matched by the OPERATE_KEY variable.
        assertEquals(true, clearPin(FORM_ID, BILL, OPERATE_KEY, "audit"));
        // Without FORM_ID no scheme entry is found, so the clearPin variable is used.
        assertEquals(false, clearPin("clearPin", "false"));
        // With neither a scheme entry nor a variable, the result is true.
        assertEquals(true, clearPin());
    }
}
