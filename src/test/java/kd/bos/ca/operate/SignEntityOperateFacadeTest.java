/*
 * Drives SignEntityOperateFacade through an operation: adding field keys before data is loaded,
 * saving a sign record once the client's reply arrives, and verifying on the scheme's verify
 * operation. setUp makes a user with enabled certificate SN001 the current user and saves a scheme
 * for org 100. The scheme signs billno and amount on submit, verifies on audit, and filters on
 * amount and entryentity.qty. The two bills are B001 with amount 500 and B002 with amount 50.
 */
package kd.bos.ca.operate;

import static kd.bos.ca.example.SecurityExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.service.operation.EntityOperateService;

/**
 * 操作生命周期中的签名：字段准备、保存签名记录、验签
 */
class SignEntityOperateFacadeTest {

    private BillEntityType billType;

    private DynamicObject[] bills;

    private long zhang;

    @BeforeEach
    void setUp() {
        reset();
        billType = registerBill();
        zhang = user("zhangsan", "张三", "1", "z@example.com", 100);
        save(RELATION, "certid", save(CERT, "number", "SN001", "enable", "1").getPkValue(), "userid", zhang);
        RequestContext.get().setCurrUserId(zhang);
        save("sign_scheme", "formnumber", BILL, "org", 100L, "signfield", "[{\"Id\":\"billno\"},{\"Id\":\"amount\"}]",
            "signoperate", "[{\"OpCode\":\"submit\"}]", "verifyoperate", "audit", "filtercondition",
            SerializationUtils.toJsonString(condition(row("amount", "ge", "100"), row("entryentity.qty", "gt", "5"))));
        bills = new DynamicObject[] {bill("B001", 500, 8), bill("B002", 50, 10)};
    }

    /**
     * The key list starts with "id" and is returned after the facade has added to it in place.
     */
    private static List<String> prepare(SignEntityOperateFacade facade, MainEntityType type, OperateOption option) {
        List<String> keys = new ArrayList<>(List.of("id"));
        facade.afterPreparePropertysFirst(params("formId", BILL, "orgId", 100L, "option", option,
            "billEntityType", type, "fieldKeys", keys));
        return keys;
    }

    /**
     * Arguments come as name/value pairs, so an odd count would index past the end.
     */
    private static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }

    private void sign(SignEntityOperateFacade facade, OperateOption option, DynamicObject bill) {
        facade.callOperation(params("option", option, "billEntityType", billType, "objs", new DynamicObject[] {bill}));
    }

    /**
     * Stands for the client's reply. Both flags are true, and signData is a JSON object keyed by
     * the bill's primary key.
     */
    private OperateOption reply(DynamicObject bill) {
        return option("sign", "true", "signCallbackFlag", "true", "signData", "{\"" + bill.getPkValue() + "\":\"c2ln\"}");
    }

    @Test
    void preparesFieldsSavesSignInfoAndVerifies() {
        SignEntityOperateFacade facade = new SignEntityOperateFacade();
        List<String> keys = prepare(facade, billType, option());
        // Compared as a set, so order does not matter: the scheme's signed fields plus the fields
        // its filter uses.
        assertEquals(Set.of("id", "billno", "amount", "entryentity.qty"), new TreeSet<>(keys));
        // Without signCallbackFlag, no record is saved yet.
        sign(facade, option("sign", "true"), bills[0]);
        assertTrue(ORM.query("ca_signinfo").isEmpty());
        sign(facade, reply(bills[0]), bills[0]);
        List<DynamicObject> records = ORM.query("ca_signinfo");
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        // The cleartext holds the signed fields as text in scheme order. The serial number comes
        // from the current user's certificate.
        assertEquals(List.of(BILL, bills[0].getPkValue(), "{\"billno\":\"B001\",\"amount\":\"500\"}", "c2ln", "SN001", zhang),
            Stream.of("formid", "billid", "cleartext", "signdata", "serialnumber", "userid").map(record::get).collect(Collectors.toList()));
        // Code 3 with success means the unchanged, just-signed bill passed verification.
        assertEquals("3 success=true message=null", verify(facade, bills[0]));
    }

    /** signCallbackFlag 为 true 时不加被签字段但加条件字段；非单据实体不加被签字段；签名记录的字段不重复加入 */
    @Test
    void addsFieldKeysByCallbackFlagEntityTypeAndSignRecords() {
        // With signCallbackFlag true, only the filter fields are added and the signed fields are
        // left out.
        assertEquals(List.of("id", "amount", "entryentity.qty"),
            prepare(new SignEntityOperateFacade(), billType, option("signCallbackFlag", "true")));
        // A plain MainEntityType, not a bill entity type, gets no keys beyond "id".
        assertEquals(List.of("id"), prepare(new SignEntityOperateFacade(), new MainEntityType(BILL, "演示"), option()));
        // A stored record signing billno and name. billno is already present from the scheme and
        // must not be added twice, while name must be added once.
        save("ca_signinfo", "formid", BILL, "billid", bills[0].getPkValue(), "signfield", "[{\"Id\":\"billno\"},{\"Id\":\"name\"}]");
        SignEntityOperateFacade facade = new SignEntityOperateFacade();
        List<String> keys = prepare(facade, billType, option());
        facade.afterPreparePropertys(params("ids", new Object[] {bills[0].getPkValue()}, "fieldKeys", keys,
            "owner", new EntityOperateService(option())));
        assertEquals(1, Collections.frequency(keys, "billno"));
        assertEquals(1, Collections.frequency(keys, "name"));
    }

    /** 3：已签名且未改动，或不是方案的验章操作；6：未签名或签名后改动；再次签名替换原记录 */
    @Test
    void verifiesSignedBillsOnTheSchemesVerifyOperation() {
        SignEntityOperateFacade facade = new SignEntityOperateFacade();
        sign(facade, reply(bills[0]), bills[0]);
        // Changing a signed field after signing makes verification fail with code 6 and the bill's
        // message.
        bills[0].set("amount", 600);
        assertEquals("6 success=false message=单据（" + bills[0].getPkValue() + "）未签名或签名后数据已被修改，验签不通过。",
            verify(facade, bills[0]));
        // Signing again replaces the old record, so only one record remains and the new amount is
        // what verification compares against.
        sign(facade, reply(bills[0]), bills[0]);
        assertEquals(1, ORM.query("ca_signinfo").size());
        assertTrue(verify(facade, bills[0]).startsWith("3 "));
        // The second bill was never signed, so it fails.
        assertTrue(verify(facade, bills[1]).startsWith("6 "));
        OperationResult result = new OperationResult();
        // submit is not the scheme's verify operation, so the check is skipped: code 3, and the
        // result stays successful.
        assertEquals(3, facade.doExecute(params("operationKey", "submit", "mainEntityType", billType, "operationResult", result,
            "option", option(), "dataEntities", new DynamicObject[] {bills[1]})).getCode());
        assertTrue(result.isSuccess());
    }
}
