/*
 * Tests the sign filter dialog. On opening it restores the filter columns, the entity number, the
 * saved condition, the name and the generated description. OK returns the name, condition and grid
 * id and then closes, while Cancel only closes. OK refuses a condition that spans two entries or
 * cannot be compiled, and leaves the dialog open. Columns that reference entities such as customer
 * depend on the current user's type.
 */
package kd.bos.designer.ca;

import static kd.bos.ca.example.SecurityExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;

/**
 * 签名过滤条件对话框：列、名称与条件的恢复，确定与取消
 */
class SignFilterEditPluginTest {

    /**
     * Two rows, amount ≥ 100 and entryentity.qty > 5. Its JSON must come back unchanged from the
     * grid, so it also serves as the expected value.
     */
    private static final String CONDITION =
        SerializationUtils.toJsonString(condition(row("amount", "ge", "100"), row("entryentity.qty", "gt", "5")));

    @BeforeEach
    void setUp() {
        reset();
        registerBill();
        RequestContext.get().setCurrUserId(user("admin", "管理员", "1", "a@example.com", 100));
    }

    /**
     * Returns the fieldName of each filter grid column, in grid order.
     */
    private static List<Object> columns(FormView view) {
        return view.<FilterGrid>getControl("filtergridap").getFilterColumns().stream().map(c -> c.get("fieldName"))
            .collect(Collectors.toList());
    }

    private static void click(SignFilterEditPlugin plugin, String key) {
        plugin.click(new EventObject(new Control(key)));
    }

    @Test
    void opensWithColumnsForTheUserNameAndSavedCondition() {
        FormView view = signFilterView(CONDITION);
        signFilterPlugin(view);
        FilterGrid grid = view.getControl("filtergridap");
        // The admin has type 100, so the customer column is listed among the bill and entry
        // fields.
        assertEquals(List.of("billno", "amount", "name", "customer", "entryentity.qty", "entryentity.price"), columns(view));
        assertEquals(BILL, grid.getEntityNumber());
        assertEquals(CONDITION, SerializationUtils.toJsonString(grid.getValue()));
        assertEquals("大额单据", view.getModel().getValue("name"));
        assertEquals("金额 大于或等于 100 并且 分录.数量 大于 5", view.getModel().getValue("description"));
        // Only the description field is pushed to the client through updateView.
        assertEquals(List.of("description"), view.getRecords("updateView"));
        // 用户类型为 300 时也是内部用户；其他类型隐藏引用客户等实体的列
        RequestContext.get().setCurrUserId(user("ops", "运维", "2", "o@x.cn", 300));
        signFilterPlugin(view = signFilterView(""));
        assertTrue(columns(view).contains("customer"));
        RequestContext.get().setCurrUserId(user("ext", "外部", "3", "e@x.cn", 2));
        signFilterPlugin(view = signFilterView(""));
        // For other user types only customer is dropped, and the remaining columns keep their
        // order.
        assertEquals(List.of("billno", "amount", "name", "entryentity.qty", "entryentity.price"), columns(view));
    }

    @Test
    void okReturnsConditionAndCancelCloses() {
        FormView view = signFilterView(CONDITION);
        click(signFilterPlugin(view), "btnok");
        // The returned map holds exactly the name, the condition JSON and the grid id.
        assertEquals(List.of(Map.of("name", "大额单据", "condition", CONDITION, "dataGridId", "grid1")),
            view.getRecords("returnData"));
        assertEquals(1, view.getRecords("close").size());
        view = signFilterView(CONDITION);
        click(signFilterPlugin(view), "btncancel");
        assertEquals(1, view.getRecords("close").size());
        // Cancel closes without returning any data.
        assertTrue(view.getRecords("returnData").isEmpty());
    }

    /** 字段来自两个单据体：提示；条件无法编译（比较方式或字段未知）：报错；对话框都不关闭 */
    @Test
    void okRefusesTwoEntriesAndConditionsThatDoNotCompile() {
        FormView view = signFilterView("");
        SignFilterEditPlugin plugin = signFilterPlugin(view);
        // The grid state is edited directly, as the user would change the condition before
        // pressing OK.
        FilterGrid.FilterGridState state = view.<FilterGrid>getControl("filtergridap").getFilterGridState();
        // qty belongs to entryentity and note to subentryentity, so the condition spans two
        // entries and only a tip is shown.
        FilterCondition twoEntries = condition(row("entryentity.qty", "gt", "5"), row("subentryentity.note", "like", "急"));
        state.setFilterCondition(twoEntries);
        click(plugin, "btnok");
        assertEquals(List.of("不允许设置包含多个单据体的字段，请重新设置条件后再保存。"), view.getRecords("tip"));
        // between with one value cannot be compiled, so the error names the unknown comparison.
        state.setFilterCondition(condition(row("amount", "between", "1")));
        click(plugin, "btnok");
        assertEquals(List.of("过滤条件中的比较方式（between）不存在。"), view.getRecords("error"));
        // Neither refusal returns data or closes the dialog.
        assertTrue(view.getRecords("returnData").isEmpty());
        assertTrue(view.getRecords("close").isEmpty());
    }
}
