/*
 * Tests the user certificate list plugin: importing, linking, relinking and unlinking
 * certificates, showing the linked user, deleting after confirmation, and the linked-user column
 * uname being filled, sorted and filtered. setUp creates the admin as current user, a second user
 * of type 100 and a third of type 2. Helpers build a list view with given rows selected. They then
 * run an operation, simulate the user picker closing with a chosen user, or press the show-user
 * toolbar button. Links are read back as "certid-userid" strings, and list pages as "number=uname"
 * strings.
 */
package kd.bos.designer.ca;

import static kd.bos.ca.example.SecurityExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 用户证书列表：导入、关联、解绑、查看、删除证书，关联用户列的填充、排序与过滤
 */
class UserCredentialsListPluginTest {

    private long admin, zhang, li;

    @BeforeEach
    void setUp() {
        reset();
        admin = user("admin", "管理员", "131", "a@x.cn", 100);
        zhang = user("zhangsan", "张三", "132", "z@x.cn", 100);
        li = user("lisi", "李四", "133", "l@x.cn", 2);
        RequestContext.get().setCurrUserId(admin);
    }

    /**
     * Saves an enabled certificate whose name is "CN=" plus uid, and returns its primary key.
     */
    private static long cert(String serial, String uid) {
        return (Long) save(CERT, "number", serial, "uid", uid, "certname", "CN=" + uid, "enable", "1").getPkValue();
    }

    private static void link(long cert, long user) {
        save(RELATION, "certid", cert, "userid", user);
    }

    private static List<String> links() {
        return ORM.query(RELATION).stream().map(r -> r.get("certid") + "-" + r.get("userid")).collect(Collectors.toList());
    }

    private static FormView op(String operateKey, Object... selected) {
        FormView view = listView(selected);
        listPlugin(view).afterDoOperation(operation(view, operateKey));
        return view;
    }

    /**
     * Simulates the user picker closing on one selected certificate, with the chosen user's id and
     * name.
     */
    private static FormView pick(long cert, long user, String name) {
        FormView view = listView(cert);
        listPlugin(view).closedCallBack(picked(view, user, name));
        return view;
    }

    private static FormView showUser(Object... selected) {
        FormView view = listView(selected);
        listPlugin(view).itemClick(new ItemClickEvent(view.getControl("toolbarap"), "bar_showuser"));
        return view;
    }

    /**
     * Reads one page with no filters, in the given order, or the default order when orderBy is
     * null.
     */
    private static List<String> sorted(String orderBy) {
        return page(listProvider(listView()), new ArrayList<>(), orderBy);
    }

    /**
     * The plugin's setFilter may rewrite the list in place, and the same list is then used to read
     * the page.
     */
    private static List<String> filtered(QFilter filter) {
        List<QFilter> filters = new ArrayList<>(List.of(filter));
        listPlugin(listView()).setFilter(new SetFilterEvent(filters));
        return page(listProvider(listView()), filters, null);
    }

    @Test
    void importsCertificateOncePerSerial() {
        FormView view = listView();
        // The toolbar carries the certificate read from the client. Importing it twice must keep a
        // single row.
        view.<Toolbar>getControl("toolbarap").setCertInfo(certInfo("SN001", null));
        UserCredentialsListPlugin plugin = listPlugin(view);
        plugin.afterDoOperation(operation(view, "donothing_import"));
        plugin.afterDoOperation(operation(view, "donothing_import"));
        List<DynamicObject> rows = ORM.query(CERT);
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0).getValues();
        // Creation time and id change from run to run, so they are removed before the rest of the
        // row is compared.
        assertInstanceOf(Date.class, row.remove("CREATETIME"));
        row.remove("id");
        // A null uid is stored as "" while the certificate name becomes "CN=null". New
        // certificates are enabled with status A.
        assertEquals(Map.of("number", "SN001", "publickey", "MIIB-SN001", "certname", "CN=null", "begin", 0L,
            "end", 4102444800000L, "name", "Demo CA", "issue", "Demo Root CA", "enable", "1", "status", "A", "uid", ""), row);
        assertEquals(List.of("证书：SN001已导入。"), view.getRecords("success"));
        assertEquals(List.of("已存在该证书。"), view.getRecords("error"));
        // Only the successful import refreshes the view.
        assertEquals(1, view.getRecords("updateView").size());
    }

    @Test
    void linksPickedUser() {
        // Value 1 checks the certificate uid against the user's number, which this certificate's
        // uid matches.
        SystemParamServiceHelper.setPublicParameter("ca_relatevalidate", "1");
        long sn = cert("SN001", "zhangsan");
        // The link operation opens bos_user as a picker, and its close callback carries the action
        // id bar_relation.
        FormShowParameter picker = (FormShowParameter) op("donothing_relateuser", sn).getRecords("showForm").get(0);
        assertEquals("bos_user", picker.getFormId());
        assertEquals("bar_relation", picker.getCloseCallBack().getActionId());
        FormView view = pick(sn, zhang, "张三");
        assertEquals(List.of("关联成功，该证书已关联：张三。"), view.getRecords("success"));
        assertEquals(List.of(sn + "-" + zhang), links());
        // One log entry records the operation and the linked user's name.
        assertEquals(1, LogServiceHelper.getLogs().size());
        assertTrue(LogServiceHelper.getLogs().toString().contains("op=donothing_relateuser/关联, billNo=张三"));
    }

    /** ca_relatevalidate 1 到 5 按工号、姓名、工号+姓名、手机、邮箱校验 uid；uid 为空时拒绝；0 不校验 */
    @Test
    void checksUidAsTheParameterSays() {
        long noUid = cert("SN000", "");
        // Each case pairs a parameter value with a uid that matches the second user's number,
        // name, number followed by name, phone or email.
        String[][] cases = {{"1", "zhangsan"}, {"2", "张三"}, {"3", "zhangsan张三"}, {"4", "132"}, {"5", "z@x.cn"}};
        for (String[] c : cases) {
            SystemParamServiceHelper.setPublicParameter("ca_relatevalidate", c[0]);
            long sn = cert("SN" + c[0], c[1]);
            // The third user does not match the uid, so linking fails.
            assertEquals(List.of("证书用户信息与关联用户不一致，关联绑定失败。"), pick(sn, li, "李四").getRecords("error"), c[0]);
            assertEquals(1, pick(sn, zhang, "张三").getRecords("success").size(), c[0]);
            // Links are cleared so that the next pick is not refused because the user already has
            // a certificate.
            ORM.delete(RELATION);
            // An empty uid is refused under every checking value from 1 to 5, and nothing is
            // linked.
            assertEquals(List.of("证书用户信息字段为空，关联失败。"), pick(noUid, zhang, "张三").getRecords("error"), c[0]);
            assertTrue(links().isEmpty(), c[0]);
        }
        // Value 0 turns the check off, so even the certificate with no uid links to the third
        // user.
        SystemParamServiceHelper.setPublicParameter("ca_relatevalidate", "0");
        pick(noUid, li, "李四");
        assertEquals(List.of(noUid + "-" + li), links());
    }

    /** 已关联该用户、用户已有证书、多选均拒绝；证书已关联他人时改关联到新用户 */
    @Test
    void refusesOrMovesLinks() {
        long sn1 = cert("SN001", "a");
        long sn2 = cert("SN002", "b");
        // Two selected certificates are refused before any picker opens.
        FormView view = op("donothing_relateuser", sn1, sn2);
        assertEquals(List.of("不能同时关联多张证书。"), view.getRecords("error"));
        assertTrue(view.getRecords("showForm").isEmpty());
        pick(sn1, zhang, "张三");
        // Linking the same pair again is refused, and so is giving the same user a second
        // certificate.
        assertEquals(List.of("已关联过该用户：张三"), pick(sn1, zhang, "张三").getRecords("error"));
        assertEquals(List.of("该用户已经关联证书，一个用户只能拥有一张证书：张三。"), pick(sn2, zhang, "张三").getRecords("error"));
        assertEquals(List.of(sn1 + "-" + zhang), links());
        // Linking an already linked certificate to another user moves the link, so the old link
        // disappears.
        assertEquals(List.of("重新关联用户成功，该证书已关联：李四。"), pick(sn1, li, "李四").getRecords("success"));
        assertEquals(List.of(sn1 + "-" + li), links());
    }

    /** 解绑；未关联时提示、多选时报错，都不删除 */
    @Test
    void unlinksOneLinkedCertificate() {
        long sn1 = cert("SN001", "a");
        long sn2 = cert("SN002", "b");
        link(sn2, zhang);
        // An unlinked certificate only gets a tip, and selecting two gives an error. Neither
        // removes the existing link.
        assertEquals(List.of("未关联用户，无需解绑。"), op("donothing_unrelation", sn1).getRecords("tip"));
        assertEquals(List.of("不能同时解绑多张证书。"), op("donothing_unrelation", sn1, sn2).getRecords("error"));
        assertEquals(1, links().size());
        assertEquals(List.of("解绑成功。"), op("donothing_unrelation", sn2).getRecords("success"));
        assertTrue(links().isEmpty());
    }

    @Test
    void showsLinkedUser() {
        long sn1 = cert("SN001", "zhangsan");
        long sn2 = cert("SN002", "b");
        link(sn1, zhang);
        // Opens bd_relationuser modally, passing the certificate name and the linked user's name.
        FormShowParameter form = (FormShowParameter) showUser(sn1).getRecords("showForm").get(0);
        assertEquals("bd_relationuser", form.getFormId());
        assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
        assertEquals(Map.of("certname", "CN=zhangsan", "name", "张三"), form.getCustomParams());
        assertEquals(List.of("该证书未关联用户。"), showUser(sn2).getRecords("error"));
        // With nothing selected only a tip is shown.
        assertEquals(List.of("未选中数据。"), showUser().getRecords("tip"));
        assertEquals(List.of("不能同时显示多条数据的关联用户。"), showUser(sn1, sn2).getRecords("error"));
    }

    /** 未选中时提示、答否时不删；答是时删除证书及其关联 */
    @Test
    void deletesConfirmedCertificatesAndTheirLinks() {
        // Deleting with nothing selected shows a tip and asks for no confirmation.
        FormView none = op("donothing_delete");
        assertEquals(List.of("未选中数据。"), none.getRecords("tip"));
        assertTrue(none.getRecords("confirm").isEmpty());
        long sn1 = cert("SN001", "a");
        long sn2 = cert("SN002", "b");
        long sn3 = cert("SN003", "c");
        link(sn1, zhang);
        link(sn3, li);
        FormView view = listView(sn1, sn2);
        UserCredentialsListPlugin plugin = listPlugin(view);
        plugin.afterDoOperation(operation(view, "donothing_delete"));
        assertEquals("您确认要删除证书吗？", ((Object[]) view.getRecords("confirm").get(0))[0]);
        // Answering No deletes nothing.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "bar_delete", MessageBoxResult.No));
        assertEquals(3, ORM.query(CERT).size());
        // Answering Yes deletes both selected certificates and the first one's link. The third
        // certificate and its link remain, and the selection is cleared.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "bar_delete", MessageBoxResult.Yes));
        assertEquals(List.of(sn3), ORM.query(CERT).stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals(List.of(sn3 + "-" + li), links());
        assertTrue(view.<BillList>getControl("billlistap").getSelectedRows().isEmpty());
        assertEquals(List.of("证书及其关联信息删除成功。"), view.getRecords("success"));
    }

    @Test
    void fillsAndSortsLinkedUserColumn() {
        link(cert("SN001", "a"), zhang);
        link(cert("SN002", "b"), admin);
        assertEquals(List.of("SN001=张三", "SN002=管理员"), sorted(null));
        // Sorting by uname reverses the two rows between desc and asc.
        assertEquals(List.of("SN002=管理员", "SN001=张三"), sorted("uname desc"));
        assertEquals(List.of("SN001=张三", "SN002=管理员"), sorted("uname asc"));
    }

    /** 页中有未关联用户的证书时，已关联的证书仍按用户名排序 */
    @Test
    void sortsLinkedNamesAroundUnlinkedCertificates() {
        link(cert("SN001", "a"), zhang);
        cert("SN002", "b");
        link(cert("SN003", "c"), admin);
        // The unlinked certificate's position is not asserted; it is removed before the linked
        // rows' order is checked.
        List<String> rows = sorted("uname asc");
        assertTrue(rows.remove("SN002=null"));
        assertEquals(List.of("SN001=张三", "SN003=管理员"), rows);
        rows = sorted("uname desc");
        assertTrue(rows.remove("SN002=null"));
        assertEquals(List.of("SN003=管理员", "SN001=张三"), rows);
    }

    @Test
    void filtersByLinkedUser() {
        link(cert("SN001", "a"), zhang);
        link(cert("SN002", "b"), admin);
        cert("SN003", "c");
        // A like condition on uname matches the linked user's name, and % matches any run of
        // characters.
        assertEquals(List.of("SN001=张三"), filtered(new QFilter("uname", "like", "%张%")));
        // Quick search: the value lists the fields before '#' and the text after it, so a match on
        // either uname or number counts.
        assertEquals(List.of("SN002=管理员"), filtered(new QFilter("1", "like", "uname,number#管理")));
        // A match on number alone also finds a certificate with no linked user.
        assertEquals(List.of("SN003=null"), filtered(new QFilter("1", "like", "uname,number#SN003")));
    }

    /** 等于、不等于与 not like（保留未关联的证书）、为空 */
    @Test
    void turnsOtherUnameConditionsIntoCertificateIds() {
        link(cert("SN001", "a"), zhang);
        link(cert("SN002", "b"), admin);
        cert("SN003", "c");
        // = selects the certificate linked to that user.
        assertEquals(List.of("SN001=张三"), filtered(new QFilter("uname", "=", "张三")));
        // != and not like also keep the certificate with no linked user.
        assertEquals(List.of("SN002=管理员", "SN003=null"), filtered(new QFilter("uname", "!=", "张三")));
        assertEquals(List.of("SN002=管理员", "SN003=null"), filtered(new QFilter("uname", "not like", "%张%")));
        // An empty-value condition selects only certificates with no linked user.
        assertEquals(List.of("SN003=null"), filtered(new QFilter("uname", "=", QEmptyValue.value)));
    }
}
