/*
 * The start of the module: it plays the platform's part. It sets the request context, registers a
 * small bill type, saves users, certificates, bills and a sign scheme in the stand-in's store, then
 * starts each job the way the platform would (creating the module's plugins and services, giving
 * plugins their view, firing their events in order) and prints what came back. Each job also meets
 * one harmless mistake that its code checks for. The public helpers are the host's part that the
 * tests share.
 */
package kd.bos.ca.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ca.SignService;
import kd.bos.ca.operate.SignEntityOperateFacade;
import kd.bos.ca.upgrade.CaPermissionUpgradeServiceImpl;
import kd.bos.ca.warn.CredentialsEarlyWarnReceiver;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.ca.SignFilterEditPlugin;
import kd.bos.designer.ca.UserCredentialsListPlugin;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.facade.FacadeResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.filter.CAFormulaExecutor;
import kd.bos.service.filter.SignSchemeFilterService;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.ca.SignCommandParam;
import kd.bos.servicehelper.ca.SignCommandResult;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 示例：扮演平台，启动模块的各项作业并打印结果
 */
public class SecurityExample {

    /**
     * Form id of the demo bill, used by registerBill and bill and as the formnumber of the saved
     * sign scheme, so scheme lookups in SignService find that scheme by this id.
     */
    public static final String BILL = "demo_bill";

    /**
     * Serves both as the form id of the certificate list page and as the entity whose rows hold
     * the imported certificates; certId looks rows up by their number, which holds the serial
     * number.
     */
    public static final String CERT = "bd_usercredentials";

    /**
     * Entity that links a certificate to a user; SignService.getCertInfo finds a user's
     * certificate through its userid and certid fields.
     */
    public static final String RELATION = "bd_userandcertrelation";

    /**
     * Each job reads what earlier jobs left in the store, so the order matters: certificates are
     * imported before users are related to them, relations are saved again before signing, and the
     * sign scheme is saved before any signing, verifying or filtering.
     */
    public static void main(String[] args) {
        reset();
        BillEntityType billType = registerBill();
        // Admin and zhang are saved with usertype 100 and li with usertype 2, so the users picked
        // in the relate step differ in user type.
        long admin = user("admin", "管理员", "13800000001", "admin@example.com", 100);
        long zhang = user("zhangsan", "张三", "13800000002", "zhangsan@example.com", 100);
        long li = user("lisi", "李四", "13800000003", "lisi@example.com", 2);
        // Admin becomes the current user for the list jobs; the signing steps later switch to li
        // and then zhang.
        RequestContext.get().setCurrUserId(admin);

        title("导入证书");
        FormView view = listView();
        Toolbar toolbar = view.getControl("toolbarap");
        toolbar.setCertInfo(certInfo("SN001", "zhangsan"));
        UserCredentialsListPlugin plugin = listPlugin(view);
        // The second import repeats serial number SN001, so the plugin meets a certificate that is
        // already stored.
        plugin.afterDoOperation(operation(view, "donothing_import"));
        plugin.afterDoOperation(operation(view, "donothing_import"));
        // With a null uid, certInfo builds the name "CN=null" because Java string concatenation
        // turns null into "null".
        toolbar.setCertInfo(certInfo("SN002", null));
        plugin.afterDoOperation(operation(view, "donothing_import"));
        print(view);
        ORM.query(CERT).forEach(row -> System.out.println("  " + CERT + " " + row));
        // Both ids are read after the imports so the later steps can select these rows; certId
        // fails with an index error if the serial number was never stored.
        long sn1 = certId("SN001");
        long sn2 = certId("SN002");

        title("关联用户（ca_relatevalidate = 1，按工号校验）");
        // The public parameter is set before the plugin runs, so the relate step sees value 1;
        // reset clears it again.
        SystemParamServiceHelper.setPublicParameter("ca_relatevalidate", "1");
        view = listView(sn1);
        plugin = listPlugin(view);
        plugin.afterDoOperation(operation(view, "donothing_relateuser"));
        // Li is offered first and zhang second, so the plugin's check is exercised on two users of
        // different user type before the result is printed.
        plugin.closedCallBack(picked(view, li, "李四"));
        plugin.closedCallBack(picked(view, zhang, "张三"));
        print(view);
        ORM.query(RELATION).forEach(row -> System.out.println("  " + RELATION + " " + row));
        LogServiceHelper.getLogs().forEach(log -> System.out.println("  " + log));
        // A fresh view selecting SN002 gets only the closed callback and no relate click
        // beforehand.
        view = listView(sn2);
        listPlugin(view).closedCallBack(picked(view, admin, "管理员"));
        print(view);

        title("解除关联");
        view = listView(sn1);
        plugin = listPlugin(view);
        plugin.afterDoOperation(operation(view, "donothing_unrelation"));
        // The second unrelate runs after the first has already removed the link, so the plugin
        // meets a certificate with no relation.
        plugin.afterDoOperation(operation(view, "donothing_unrelation"));
        print(view);
        // Links are saved directly so the later steps start from a known state: SN001 belongs to
        // zhang and SN002 to admin.
        save(RELATION, "certid", sn1, "userid", zhang);
        save(RELATION, "certid", sn2, "userid", admin);

        title("查看关联用户");
        // The first pass selects SN001 and the second passes no primary keys, so the list has no
        // selected row.
        for (Object[] selected : new Object[][] {{sn1}, {}}) {
            view = listView(selected);
            listPlugin(view).itemClick(new ItemClickEvent(toolbar, "bar_showuser"));
            print(view);
        }

        title("关联用户列，按 uname 排序");
        for (String orderBy : new String[] {"uname asc", "uname desc"}) {
            // Each pass builds a new plugin and provider on a fresh view, so no sort order carries
            // over from the previous pass.
            System.out.println("  " + orderBy + ": " + page(listProvider(listView()), new ArrayList<>(), orderBy));
        }

        title("按关联用户过滤");
        // The list is made mutable because the plugin's setFilter may replace or add filters in
        // it; the printed list shows what the plugin left behind.
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("uname", "like", "%张%")));
        listPlugin(listView()).setFilter(new SetFilterEvent(filters));
        System.out.println("  uname like %张%: " + filters + " -> " + page(listProvider(listView()), filters, null));
        // A filter on field "1" with a value of the form "fields#text" is the shape of a quick
        // search over uname and number for the text.
        filters = new ArrayList<>(List.of(new QFilter("1", "like", "uname,number#管理")));
        listPlugin(listView()).setFilter(new SetFilterEvent(filters));
        System.out.println("  快速搜索 uname,number#管理: -> " + page(listProvider(listView()), filters, null));

        title("删除证书");
        view = listView(sn2);
        plugin = listPlugin(view);
        plugin.afterDoOperation(operation(view, "donothing_delete"));
        // Answering Yes to the confirmation delete box completes the delete that the operation on
        // SN002 asked about.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "bar_delete", MessageBoxResult.Yes));
        print(view);
        view = listView();
        // Deleting with no row selected is the harmless mistake of this job.
        listPlugin(view).afterDoOperation(operation(view, "donothing_delete"));
        print(view);
        System.out.println("  剩余证书: " + ORM.query(CERT).stream().map(row -> row.get("number")).collect(Collectors.toList()));

        title("打开签名过滤条件");
        // The condition is stored as JSON text because both the dialog's custom parameter and the
        // sign_scheme filtercondition field take it in that form.
        String condition = SerializationUtils.toJsonString(condition(row("amount", "ge", "100"), row("entryentity.qty", "gt", "5")));
        view = signFilterView(condition);
        SignFilterEditPlugin filterPlugin = signFilterPlugin(view);
        FilterGrid grid = view.getControl("filtergridap");
        System.out.println("  列: " + grid.getFilterColumns().stream().map(col -> col.get("fieldName")).collect(Collectors.toList()));
        System.out.println("  名称: " + view.getModel().getValue("name") + "，描述: " + view.getModel().getValue("description"));

        title("确定、取消过滤条件");
        // The first OK holds an entry row and a sub-entry row; the second holds the header amount
        // row plus an entry row; cancel follows, so all three outcomes are recorded on the page.
        grid.getFilterGridState().setFilterCondition(condition(row("entryentity.qty", "gt", "5"), row("subentryentity.note", "like", "急")));
        filterPlugin.click(new EventObject(new Control("btnok")));
        grid.getFilterGridState().setFilterCondition(condition(row("amount", "ge", "100"), row("entryentity.qty", "gt", "5")));
        filterPlugin.click(new EventObject(new Control("btnok")));
        filterPlugin.click(new EventObject(new Control("btncancel")));
        print(view);

        // The sign operations are stored as a JSON list of OpCode objects, which is the form
        // SignService.getOpSignResult parses, so submit counts as signing and audit as verifying.
        // Org 100 matches the org that reset puts into the request context.
        save("sign_scheme", "formnumber", BILL, "org", 100L, "signfield", "[{\"Id\":\"billno\"},{\"Id\":\"amount\"}]",
            "signoperate", "[{\"OpCode\":\"submit\",\"ClearPin\":false}]", "verifyoperate", "audit", "bizappid", "ca",
            "filtercondition", condition);
        // With the scheme condition amount ge 100 and entry qty gt 5, B001 (500; 3 and 8) meets
        // both rows, B002 (50; 10) meets only the qty row, and B003 (800; 1) meets only the amount
        // row.
        DynamicObject[] bills = {bill("B001", 500, 3, 8), bill("B002", 50, 10), bill("B003", 800, 1)};

        title("批量签名");
        view = new FormView(new FormShowParameter());
        OperateOption option = OperateOption.create();
        option.setVariableValue(SignOperateCallback.FORM_ID, BILL);
        option.setVariableValue(SignOperateCallback.OPERATE_KEY, "submit");
        // Form id and operate key go into the option before the callback is built, and "true" for
        // bos_skip_op_batch is set alongside them.
        option.setVariableValue("bos_skip_op_batch", "true");
        SignOperateCallback callback = new SignOperateCallback(view, new SignCallbackLisenter() {
        }, option, ClientCallback.SignClientType.Standard, "cb1");
        callback.setOperateKey("submit");
        // A maximum of 2 against three bills makes the first sign call hit the batch size limit;
        // the limit is raised to 500 before the next calls.
        SystemParamServiceHelper.setCustomParameter("CA_BATCH_SIGN_MAX_SIZE", "2");
        System.out.println("  3 张单据: " + describe(callback.sign(signResult(bills))));
        SystemParamServiceHelper.setCustomParameter("CA_BATCH_SIGN_MAX_SIZE", "500");
        // The relations saved before this step link only zhang and admin, so li is the user
        // without a linked certificate here.
        RequestContext.get().setCurrUserId(li);
        System.out.println("  未绑定证书的用户: " + describe(callback.sign(signResult(bills[0]))));
        RequestContext.get().setCurrUserId(zhang);
        // Zhang is linked to SN001, so this call has a certificate and signs B001 and B003.
        System.out.println("  2 张单据: " + describe(callback.sign(signResult(bills[0], bills[2]))));
        print(view);

        title("操作生命周期中的签名");
        SignEntityOperateFacade facade = new SignEntityOperateFacade();
        // The keys are wrapped in an ArrayList because List.of gives an immutable list, and the
        // facade is handed this list so it can add the fields it needs; the print shows the
        // result.
        List<String> fieldKeys = new ArrayList<>(List.of("id"));
        facade.afterPreparePropertysFirst(params("formId", BILL, "orgId", 100L, "option", OperateOption.create(),
            "billEntityType", billType, "fieldKeys", fieldKeys));
        // The second prepare call shares the same fieldKeys list with the first, so the keys added
        // earlier are still there.
        facade.afterPreparePropertys(params("ids", new Object[] {bills[0].getPkValue()}, "fieldKeys", fieldKeys,
            "owner", new EntityOperateService(OperateOption.create())));
        System.out.println("  字段: " + fieldKeys);
        OperateOption reply = OperateOption.create();
        // These three variables make up the client's reply: sign and signCallbackFlag mark the
        // call as a returning signature, and signData is a JSON object keyed by B001's primary
        // key.
        reply.setVariableValue("sign", "true");
        reply.setVariableValue("signCallbackFlag", "true");
        reply.setVariableValue("signData", "{\"" + bills[0].getPkValue() + "\":\"c2lnbmF0dXJl\"}");
        facade.callOperation(params("option", reply, "billEntityType", billType, "objs", new DynamicObject[] {bills[0]}));
        ORM.query("ca_signinfo").forEach(row -> System.out.println("  ca_signinfo " + row));
        System.out.println("  验签 B001: " + verify(facade, bills[0]));
        // Amount is one of the scheme's signed fields (billno and amount), so changing it from 500
        // to 600 after signing makes the second verify run on data that differs from what was
        // signed.
        bills[0].set("amount", 600);
        System.out.println("  改动后验签 B001: " + verify(facade, bills[0]));
        // B002 was never part of a signing reply, so it has no stored signature to verify against.
        System.out.println("  验签未签名的 B002: " + verify(facade, bills[1]));

        title("按方案条件过滤单据");
        System.out.println("  submit: " + billNos(SignSchemeFilterService.getDataBySignFilter(billType, "submit", bills)));
        // The scheme signs only on submit and verifies only on audit, so save is neither a sign
        // nor a verify operation for this form.
        System.out.println("  save（既不签章也不验章）: " + billNos(SignSchemeFilterService.getDataBySignFilter(billType, "save", bills)));
        DynamicObjectCollection docs = new DynamicObjectCollection();
        docs.addAll(Arrays.asList(bills));
        System.out.println("  集合: " + billNos(SignSchemeFilterService.getDataBySignFilter(billType, docs, BILL).toArray(new DynamicObject[0])));
        System.out.println("  条件字段: " + SignSchemeFilterService.getFilterFields(billType));
        // The filter comes from SignService.getSignSchemeFilter, which compiles the stored
        // condition; it would be null if the scheme had no filtercondition.
        System.out.println("  按库查询（表头条件）: " + billNos(SignSchemeFilterService.buildDataInDB(BILL, Arrays.asList(bills),
            SignService.getSignSchemeFilter(BILL)).toArray(new DynamicObject[0])));

        title("公式计算");
        // B003 has amount 800 and a customer whose id is 7, which are the values this formula
        // reads.
        CAFormulaExecutor executor = new CAFormulaExecutor(billType, "amount * 2 + customer", FunctionManage.get());
        System.out.println("  amount * 2 + customer = " + executor.execute(bills[2]));
        // The language stays en_US for the rest of the run, so the name formula reads the en_US
        // item "Bill B003".
        RequestContext.get().setLang(Lang.en_US);
        System.out.println("  name (en_US) = " + new CAFormulaExecutor(billType, "name", FunctionManage.get()).execute(bills[2]));
        try {
            // Price belongs to entryentity, not the header. Only the constructor sits in the try,
            // and only a KDBizException is caught and printed; any other exception ends the run.
            new CAFormulaExecutor(billType, "price > 1", FunctionManage.get());
        } catch (KDBizException e) {
            System.out.println("  price > 1: " + e.getMessage());
        }

        title("证书预警接收人");
        // The first call gets every certificate left after the delete job; the second gets an
        // empty array to show the empty case.
        System.out.println("  " + new CredentialsEarlyWarnReceiver().getReceiverIds(new EarlyWarnContext(),
            ORM.query(CERT).toArray(new DynamicObject[0])) + "，空输入: "
            + new CredentialsEarlyWarnReceiver().getReceiverIds(new EarlyWarnContext(), new DynamicObject[0]));

        title("权限升级");
        // The count is read right after the first upgrade because reset is the only place that
        // clears the recorded calls.
        System.out.println("  " + describe(new CaPermissionUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "ca.sql"))
            + "，调用 " + PermissionServiceHelper.getCalls().size() + " 次");
        // The failure is injected only for the second upgrade and cleared right after, so the
        // helper does not keep failing for later callers.
        PermissionServiceHelper.setFailure(new IllegalStateException("权限服务不可用"));
        System.out.println("  " + describe(new CaPermissionUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "ca.sql")));
        PermissionServiceHelper.setFailure(null);

        title("签名方案");
        // The sign operations are given in the older comma text form "submit,audit", not the JSON
        // list stored in sign_scheme.
        SignScheme scheme = new SignScheme(BILL, "演示单据", 100L, "[{\"Id\":\"billno\"},{\"Id\":\"amount\"}]", "submit,audit", "audit");
        System.out.println("  签章操作: " + scheme.getSignOperate() + "，被签字段: " + scheme.getSignFieldDesc());

        title("签名命令参数与结果");
        // The parameter wraps the collection of all three bills and reuses the batch callback
        // built for the signing steps.
        SignCommandParam param = new SignCommandParam(BILL, docs, callback, false, true);
        SignCommandResult result = new SignCommandResult();
        result.setNeedPkIds(List.of(bills[0].getPkValue()));
        System.out.println("  " + param.getEntityNumber() + " " + param.getDocs().size() + " clearPin=" + param.isClearPin()
            + " schemeFilter=" + param.isSchemeFilter() + "，需签名: " + result.getNeedPkIds());
    }

    /**
     * 清空存储、日志及参数，重置请求上下文
     */
    public static void reset() {
        // Clearing the store, logs, permission calls and both parameters lets main and each test
        // start without rows or settings left by an earlier run.
        ORM.clear();
        LogServiceHelper.getLogs().clear();
        PermissionServiceHelper.getCalls().clear();
        SystemParamServiceHelper.setPublicParameter("ca_relatevalidate", null);
        SystemParamServiceHelper.setCustomParameter("CA_BATCH_SIGN_MAX_SIZE", null);
        RequestContext context = new RequestContext();
        // Org 100 is the org that the saved sign scheme and the signing steps use.
        context.setOrgId(100L);
        context.setLoginIP("127.0.0.1");
        context.setClient("web");
        RequestContext.set(context);
    }

    /**
     * 演示单据：表头 billno、amount、name（多语言）、customer（基础资料）、materials（多选基础资料），
     * 分录 entryentity（qty、price）及其子分录 subentryentity（note）
     */
    public static BillEntityType registerBill() {
        // The type must be registered before anything is saved, because save and bill both fetch
        // the entity type from EntityMetadataCache by name.
        BillEntityType type = new BillEntityType(BILL, "演示单据");
        type.addProperty(new FieldProp("billno", "单据编号"));
        type.addProperty(new FieldProp("amount", "金额"));
        type.addProperty(new FieldProp("name", "名称"));
        type.addProperty(new BasedataProp("customer", "客户", "bd_customer"));
        type.addProperty(new MulBasedataProp("materials", "物料", "bd_material"));
        EntryType entry = new EntryType("entryentity", "分录");
        entry.addProperty(new FieldProp("qty", "数量"));
        entry.addProperty(new FieldProp("price", "单价"));
        SubEntryType subEntry = new SubEntryType("subentryentity", "子分录");
        subEntry.addProperty(new FieldProp("note", "备注"));
        // Putting the sub-entry inside entryentity gives the field paths entryentity.qty and
        // subentryentity.note that the filter conditions use.
        entry.addEntry(subEntry);
        type.addEntry(entry);
        EntityMetadataCache.register(type);
        return type;
    }

    /**
     * 保存一行数据，参数为成对的字段名与值
     */
    public static DynamicObject save(String entityName, Object... keyValues) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        // Keys sit at even positions and values at odd ones; an odd-length list fails with an
        // index error on its last key, and a key that is not a String fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    public static long user(String number, String name, String phone, String email, int userType) {
        OrmLocaleValue localeName = new OrmLocaleValue(name);
        // The en_US item is the login number, so with the language set to en_US the user shows as
        // "zhangsan" rather than "张三".
        localeName.setItem("en_US", number);
        // Returns the primary key that the save gave the new row.
        return (Long) save("bos_user", "number", number, "name", localeName, "phone", phone, "email", email,
            "usertype", userType).getPkValue();
    }

    public static CertInfo certInfo(String serialNumber, String uid) {
        CertInfo info = new CertInfo();
        info.setSerialNumber(serialNumber);
        // The public key is derived from the serial number, so each imported certificate gets its
        // own key; the validity window starts at epoch zero.
        info.setPublicKey("MIIB-" + serialNumber);
        info.setCertName("CN=" + uid);
        info.setBegin(new Date(0L));
        info.setEnd(new Date(4102444800000L));
        info.setIssuer("Demo CA");
        info.setCertIssuer("Demo Root CA");
        info.setUid(uid);
        return info;
    }

    public static long certId(String serialNumber) {
        return ORM.query(CERT, new QFilter("number", "=", serialNumber)).get(0).getLong("id");
    }

    /**
     * 证书列表页面：工具栏 toolbarap、列表 billlistap（选中给定的证书）
     */
    public static FormView listView(Object... selectedPks) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CERT);
        parameter.setAppId("ca");
        FormView view = new FormView(parameter);
        view.addControl(new Toolbar("toolbarap"));
        BillList list = new BillList("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Each key becomes one selected row; calling it with no keys leaves the list with no
        // selection.
        Arrays.stream(selectedPks).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        list.setSelectedRows(rows);
        view.addControl(list);
        return view;
    }

    public static UserCredentialsListPlugin listPlugin(FormView view) {
        UserCredentialsListPlugin plugin = new UserCredentialsListPlugin();
        // The view is set before initialize, in the same order the platform follows, so the plugin
        // has its page while it initializes.
        plugin.setView(view);
        plugin.initialize();
        return plugin;
    }

    public static AfterDoOperationEventArgs operation(FormView view, String operateKey) {
        // A new empty OperationResult for each event means no result carries over between
        // operations.
        return new AfterDoOperationEventArgs(view, operateKey, new OperationResult());
    }

    /**
     * 用户选择列表关闭，返回选中的用户
     */
    public static ClosedCallBackEvent picked(FormView view, long userId, String name) {
        ListSelectedRowCollection users = new ListSelectedRowCollection();
        ListSelectedRow user = new ListSelectedRow(userId);
        user.setName(name);
        users.add(user);
        // The key bar_relation identifies this close as the return from the user picker that the
        // relate action opens.
        return new ClosedCallBackEvent(view, "bar_relation", users);
    }

    /**
     * 插件安装的列表数据提供者
     */
    public static ListDataProvider listProvider(FormView view) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        // A new plugin is built on the view for each provider, and the provider is whatever the
        // plugin put into the args.
        listPlugin(view).beforeCreateListDataProvider(args);
        return args.getListDataProvider();
    }

    /**
     * 列表一页的 number=uname
     */
    public static List<String> page(ListDataProvider provider, List<QFilter> filters, String orderBy) {
        provider.setEntityId(CERT);
        provider.setQFilters(filters);
        provider.setOrderByExpr(orderBy);
        // Only the first 20 rows are read; each row prints as number=uname, for example SN001=张三
        // once that link exists.
        return provider.getData(0, 20).stream().map(row -> row.get("number") + "=" + row.get("uname")).collect(Collectors.toList());
    }

    public static SimpleFilterRow row(String fieldName, String compareType, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        // The value list is made mutable, unlike List.of, so code that edits the row's values can
        // do so.
        row.setValue(new ArrayList<>(List.of(new FilterValue(value))));
        return row;
    }

    public static FilterCondition condition(SimpleFilterRow... rows) {
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(new ArrayList<>(Arrays.asList(rows)));
        return condition;
    }

    /**
     * 签名过滤条件对话框：自定义参数 formid、name、condition、dataGridId，控件 filtergridap
     */
    public static FormView signFilterView(String condition) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("formid", BILL);
        parameter.setCustomParam("name", "大额单据");
        parameter.setCustomParam("condition", condition);
        parameter.setCustomParam("dataGridId", "grid1");
        FormView view = new FormView(parameter);
        view.addControl(new FilterGrid("filtergridap"));
        return view;
    }

    /**
     * 按平台的顺序打开对话框：initialize、beforeBindData、afterBindData
     */
    public static SignFilterEditPlugin signFilterPlugin(FormView view) {
        SignFilterEditPlugin plugin = new SignFilterEditPlugin();
        plugin.setView(view);
        plugin.initialize();
        // Binding events fire after initialize and before the test reads the grid or the model, in
        // the platform's order.
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        return plugin;
    }

    /**
     * 保存一张演示单据，分录每行一个数量
     */
    public static DynamicObject bill(String billNo, int amount, int... qtys) {
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(BILL);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int qty : qtys) {
            // Each quantity becomes its own entryentity row, so bill("B001", 500, 3, 8) has two
            // entry rows.
            DynamicObject entry = new DynamicObject(type.getAllEntities().get("entryentity"));
            entry.set("qty", qty);
            entries.add(entry);
        }
        OrmLocaleValue name = new OrmLocaleValue("单据" + billNo);
        name.setItem("en_US", "Bill " + billNo);
        // The customer is an unsaved object carrying only id 7, enough to fill the basedata field.
        DynamicObject customer = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_customer"));
        customer.set("id", 7L);
        return save(BILL, "billno", billNo, "amount", amount, "name", name, "customer", customer, "entryentity", entries);
    }

    /**
     * 待签名的操作结果：单据数及每张单据的明文
     */
    public static OperationResult signResult(DynamicObject... bills) {
        Map<String, Object> clearTexts = new HashMap<>();
        // Keys are the primary keys as strings and each value is billno|amount, for example
        // B001|500.
        Arrays.stream(bills).forEach(bill -> clearTexts.put(String.valueOf(bill.getPkValue()), bill.getString("billno") + "|" + bill.get("amount")));
        OperationResult result = new OperationResult();
        // The bill count equals the number of bills passed in, which is what the batch size check
        // above is exercised against.
        result.setBillCount(bills.length);
        result.setClearText(SerializationUtils.toJsonString(clearTexts));
        return result;
    }

    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Keys and values alternate as in save; a repeated key keeps its last value because
        // HashMap.put replaces it.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * 按方案的验章操作 audit 执行，返回码及结果
     */
    public static String verify(SignEntityOperateFacade facade, DynamicObject bill) {
        OperationResult result = new OperationResult();
        // Audit is the scheme's verify operation, so this call goes down the verify path of the
        // facade.
        FacadeResult facadeResult = facade.doExecute(params("operationKey", "audit", "mainEntityType",
            EntityMetadataCache.getDataEntityType(BILL), "operationResult", result, "option", OperateOption.create(),
            "dataEntities", new DynamicObject[] {bill}));
        return facadeResult.getCode() + " " + describe(result);
    }

    private static List<Object> billNos(DynamicObject[] bills) {
        return Arrays.stream(bills).map(bill -> bill.get("billno")).collect(Collectors.toList());
    }

    /**
     * Accepts only an OperationResult or an UpgradeResult; any other type fails the cast to
     * UpgradeResult.
     */
    private static String describe(Object result) {
        if (result instanceof OperationResult) {
            OperationResult op = (OperationResult) result;
            return "success=" + op.isSuccess() + " message=" + op.getMessage();
        }
        UpgradeResult upgrade = (UpgradeResult) result;
        return "success=" + upgrade.isSuccess() + " error=" + upgrade.getErrorInfo();
    }

    private static void title(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    /**
     * 打印页面记录的通知、确认、打开的表单、客户端调用、返回数据、刷新与关闭
     */
    private static void print(FormView view) {
        // Each record holds a kind at index 0 and its content at index 1, and records print in the
        // order the page stored them.
        for (Object[] record : view.getRecords()) {
            Object content = record[1];
            // Any array content is read at index 2 before the type test, so array contents need at
            // least three items; client calls carry their listener there.
            if (content instanceof Object[] && ((Object[]) content)[2] instanceof ClientCallbackListener) {
                Object[] call = (Object[]) content;
                ClientCallbackListener listener = (ClientCallbackListener) call[2];
                content = call[0] + " " + call[1] + " 监听: 变量=" + listener.getOptionVariables() + " 回调="
                    + listener.getListCallBack().stream().map(ClientCallback::getKey).collect(Collectors.toList())
                    + " 监听者=" + listener.getSignCallbackLisenters().size();
            } else if (content instanceof Object[]) {
                content = Arrays.toString((Object[]) content);
            }
            System.out.println("  [" + record[0] + "] " + (content == null ? "" : content));
        }
    }
}
