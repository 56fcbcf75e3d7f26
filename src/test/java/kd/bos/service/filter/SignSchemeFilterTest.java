/*
 * Tests SignSchemeFilterService, which drops bills that fail the sign scheme's filter condition.
 * The condition needs amount ≥ 100 on the header and at least one entryentity row with qty > 5.
 * Filtering is checked through the overload keyed by operation and the one keyed by entity number,
 * along with the listed filter fields and the DB-based buildDataInDB. CAFormulaExecutor is tested
 * for evaluating and rejecting formulas. setUp stores one scheme with CONDITION, and scheme()
 * replaces it.
 */
package kd.bos.service.filter;

import static kd.bos.ca.example.SecurityExample.*;
import static kd.bos.service.filter.SignSchemeFilterService.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.function.FunctionManage;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;

/**
 * 按签名方案的条件过滤单据，及条件公式的计算
 */
class SignSchemeFilterTest {

    /**
     * The rows are joined: header amount "ge" 100 and entry qty "gt" 5. The condition is stored as
     * JSON in the scheme's filtercondition.
     */
    private static final String CONDITION =
        SerializationUtils.toJsonString(condition(row("amount", "ge", "100"), row("entryentity.qty", "gt", "5")));

    private BillEntityType type;

    private DynamicObject[] bills;

    @BeforeEach
    void setUp() {
        reset();
        type = registerBill();
        scheme(CONDITION);
        // Only B001 is expected to pass the full condition. B001, B003 and B004 pass the header
        // part alone (see buildDataInDB).
        bills = new DynamicObject[] {bill("B001", 500, 3, 8), bill("B002", 50, 10), bill("B003", 800, 1), bill("B004", 900)};
    }

    private static void scheme(String condition) {
        // Deleting first leaves exactly one scheme for BILL.
        ORM.delete("sign_scheme");
        save("sign_scheme", "formnumber", BILL, "org", 100L, "signfield", "[{\"Id\":\"billno\"}]",
            "signoperate", "[{\"OpCode\":\"submit\"}]", "verifyoperate", "audit", "filtercondition", condition);
    }

    private static List<Object> nos(List<DynamicObject> bills) {
        return bills.stream().map(bill -> bill.get("billno")).collect(Collectors.toList());
    }

    /**
     * Filters through the array overload, keyed by operation.
     */
    private List<Object> filtered(String operation) {
        return nos(Arrays.asList(getDataBySignFilter(type, operation, bills)));
    }

    /**
     * Copies the bills into a collection for the overload keyed by entity number.
     */
    private DynamicObjectCollection docs() {
        DynamicObjectCollection docs = new DynamicObjectCollection();
        docs.addAll(Arrays.asList(bills));
        return docs;
    }

    /** 表头满足且任一分录行满足的单据通过；签章与验章操作都过滤 */
    @Test
    void keepsBillsWhoseHeaderAndAnyEntryRowMeetTheCondition() {
        // submit is a sign operation and audit is a verify operation; both are filtered.
        assertEquals(List.of("B001"), filtered("submit"));
        assertEquals(List.of("B001"), filtered("audit"));
        assertEquals(List.of("B001"), nos(getDataBySignFilter(type, docs(), BILL)));
        // The fields are listed in condition order, with the entry field prefixed by its entry
        // name.
        assertEquals(List.of("amount", "entryentity.qty"), getFilterFields(type));
    }

    /** 既不签章也不验章的操作、方案无条件、无方案：全部返回 */
    @Test
    void returnsAllWhenNoConditionApplies() {
        // save neither signs nor verifies, so all four bills come back unfiltered.
        assertEquals(4, getDataBySignFilter(type, "save", bills).length);
        // An empty condition passes everything and yields no filter fields.
        scheme("");
        assertEquals(4, getDataBySignFilter(type, "submit", bills).length);
        assertEquals(4, getDataBySignFilter(type, docs(), BILL).size());
        assertTrue(getFilterFields(type).isEmpty());
        // With no scheme at all, both overloads return every bill.
        ORM.delete("sign_scheme");
        assertEquals(4, getDataBySignFilter(type, "submit", bills).length);
        assertEquals(4, getDataBySignFilter(type, docs(), BILL).size());
    }

    @Test
    void buildDataInDbKeepsStoredBillsMeetingTheHeaderCondition() {
        // B003 and B004 are kept although their entry part fails, so only the header condition is
        // checked here. The second call shows the output follows input order (B004 before B001)
        // and still drops B002. An empty input gives an empty list.
        assertEquals(List.of("B001", "B003", "B004"), nos(buildDataInDB(BILL, Arrays.asList(bills), SignService.getSignSchemeFilter(BILL))));
        assertEquals(List.of("B004", "B001"), nos(buildDataInDB(BILL,
            List.of(bills[3], bills[1], bills[0]), SignService.getSignSchemeFilter(BILL))));
        assertTrue(buildDataInDB(BILL, new ArrayList<>(), SignService.getSignSchemeFilter(BILL)).isEmpty());
    }

    @Test
    void evaluatesFormulaOnBill() {
        // Evaluated on B003, the formula is expected to give 1607.
        CAFormulaExecutor executor = new CAFormulaExecutor(type, "amount * 2 + customer", FunctionManage.get());
        assertEquals(1607, ((Number) executor.execute(bills[2])).intValue());
        // After switching to en_US, the name field gives its English text, so the formula reads
        // the value in the current request language.
        RequestContext.get().setLang(Lang.en_US);
        assertEquals("Bill B003", new CAFormulaExecutor(type, "name", FunctionManage.get()).execute(bills[2]));
    }

    @Test
    void refusesFormulasThatDoNotParseOrNameMissingFields() {
        // Errors surface in the constructor, not in execute. A parse failure message starts with
        // the formula, a CRLF, then the parse error.
        KDBizException e = assertThrows(KDBizException.class, () -> new CAFormulaExecutor(type, "amount >", FunctionManage.get()));
        assertTrue(e.getMessage().startsWith("amount > \r\n表达式解析出错："), e.getMessage());
        // An unknown field is reported with the bill's display name and the field name.
        e = assertThrows(KDBizException.class, () -> new CAFormulaExecutor(type, "price > 1", FunctionManage.get()));
        assertEquals("在单据(演示单据)上找不到字段(price)", e.getMessage());
    }
}
