/*
 * Backs a list of user certificates: it imports certificates into bd_usercredentials, links and
 * unlinks them to users through the bd_userandcertrelation table, and shows, sorts and filters
 * each certificate's linked user name. The list never stores that name; it is filled in memory by
 * RelationUserListProvider for each page. setFilter turns any uname condition into a condition on
 * certificate ids. Toolbar operations run through afterDoOperation, and the dialogs they open
 * report back through confirmCallBack and closedCallBack. Linking checks, against the cert's uid,
 * the user fields chosen by the ca_relatevalidate parameter using the strategies in
 * validateStrategies, and it allows one certificate per user and one user per certificate.
 */
package kd.bos.designer.ca;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.svc.ca.CAModule;

/**
 * 用户证书列表插件
 */
public class UserCredentialsListPlugin extends AbstractListPlugin {

    private final static String BAR_IMPORT = "bar_import";
    private final static String BAR_RELATION = "bar_relation";
    private final static String BAR_SHOW_USER = "bar_showuser";
    private final static String BAR_UNRELATION = "bar_unrelation";
    private final static String BAR_DELETE = "bar_delete";
    private final static String BILL_LIST_STAP = "billlistap";
    private final static String BOS_USER = "bos_user";
    private final static String USER_ID = "userid";
    private final static String CERT_ID = "certid";
    private final static String PUBLICKEY = "publickey";
    private final static String NUMBER = "number";
    private final static String BEGIN = "begin";
    private final static String END = "end";
    private final static String NAME = "name";
    private final static String ISSUER = "issue";
    private final static String ENABLE = "enable";
    private final static String STATUS = "status";
    private final static String CERT_NAME = "certname";
    private final static String UNAME = "uname";
    /**
     * Field key of the creation time that importCert stamps on a new certificate. It is kept in
     * upper case as written.
     */
    private final static String CREATE_TIME = "CREATETIME";
    private final static String UID = "uid";
    private final static String BD_USER_CREDENTIALS = "bd_usercredentials";
    private final static String BD_USERANDCERT_RELATION = "bd_userandcertrelation";
    private final static String BD_RELATION_USER = "bd_relationuser";
    /**
     * Matched as a substring of the list's order-by expression in RelationUserListProvider.getData
     * to spot sorting on the in-memory uname column.
     */
    private final static String USERNAME_DESC = UNAME + " desc";
    private final static String USERNAME_ASC = UNAME + " asc";

    /**
     * Values of the ca_relatevalidate system parameter: "0" turns the check off in relateValidate,
     * and "1" to "5" are the keys of validateStrategies.
     */
    private final static String VALIDATE_FLAG_0 = "0";
    private final static String VALIDATE_FLAG_1 = "1";
    private final static String VALIDATE_FLAG_2 = "2";
    private final static String VALIDATE_FLAG_3 = "3";
    private final static String VALIDATE_FLAG_4 = "4";
    private final static String VALIDATE_FLAG_5 = "5";
    /**
     * Holds the same string as NUMBER but names a field of bos_user, while NUMBER is used for
     * certificate and metadata fields.
     */
    private final static String USER_NUMBER = "number";
    private final static String USER_NAME = "name";
    private final static String USER_PHONE = "phone";
    private final static String USER_EMAIL = "email";

    /**
     * Filled once per plugin instance by the instance initializer below with the keys "1" to "5".
     * "0" is never put in, because relateValidate returns before it looks this map up.
     */
    private final Map<String, ValidateStrategy> validateStrategies = new HashMap<>(5);

    /**
     * Returns true when the bos_user record with this id matches the certificate's uid. On a
     * mismatch each strategy shows the error notification itself, so the caller only has to stop.
     */
    private interface ValidateStrategy {
        boolean validate(UserCredentialsListPlugin plugin, Long userId, String uid);
    }

    {
        // 策略 1 根据 number 校验.
        ValidateStrategy numberValidateStrategy = (plugin, userId, uid) -> {
            // Loads just the user's number and accepts only an exact, case-sensitive match with
            // uid. A missing user fails too.
            DynamicObject userInfo = QueryServiceHelper.queryOne(BOS_USER, "id," + USER_NUMBER,
                new QFilter[] {new QFilter("id", QCP.equals, userId)});

            if (userInfo != null && StringUtils.equals(uid, userInfo.getString(USER_NUMBER))) {
                return true;
            }

            plugin.getView().showErrorNotification(ResManager.loadKDString("证书用户信息与关联用户不一致，关联绑定失败。",
                "UserCredentialsListPlugin_21", CAModule.getModuleName()));

            return false;
        };

        validateStrategies.put(VALIDATE_FLAG_1, numberValidateStrategy);

        // 策略 2 根据 name 校验.
        ValidateStrategy nameValidateStrategy = (plugin, userId, uid) -> {
            // A dedicated ORM instance is used so multi-language loading can be turned on; the
            // name field then comes back as an ILocaleString and not a plain string.
            ORM orm = ORM.create();

            // 需要加载多语字段.
            orm.hint().setLoadMultiLang(true);

            DynamicObject userInfo = orm.queryOne(BOS_USER, "id," + USER_NAME,
                new QFilter[] {new QFilter("id", QCP.equals, userId)});

            // Compares against the tenant's default enabled language and falls back to zh_CN when
            // no enabled language is marked as default.
            String lang = InteServiceHelper.getEnabledLang().stream().filter(EnabledLang::getIsDefault)
                    .map(EnabledLang::getNumber).findFirst().orElseGet(Lang.zh_CN::toString);

            ILocaleString name;

            // The name is read in that one language only, so a uid that matches the user's name in
            // some other language is rejected.
            if (userInfo != null && ((name = userInfo.getLocaleString(USER_NAME)) == null
                || StringUtils.equals(uid, name.get(lang)))) {
                return true;
            }

            plugin.getView().showErrorNotification(ResManager.loadKDString("证书用户信息与关联用户不一致，关联绑定失败。",
                "UserCredentialsListPlugin_21", CAModule.getModuleName()));

            return false;
        };

        validateStrategies.put(VALIDATE_FLAG_2, nameValidateStrategy);

        // 策略 3 (name + number)
        ValidateStrategy numberAndNameValidateStrategy = (plugin, userId, uid) -> {
            ORM orm = ORM.create();

            // 需要加载多语字段.
            orm.hint().setLoadMultiLang(true);

            // Loads both the number and the multi-language name, because uid must equal the two
            // joined with no separator. For example, number "1001" and a default-language name
            // "Ops" require uid "1001Ops".
            DynamicObject userInfo = orm.queryOne(BOS_USER, "id," + USER_NUMBER + "," + USER_NAME,
                new QFilter[] {new QFilter("id", QCP.equals, userId)});

            String lang = InteServiceHelper.getEnabledLang().stream().filter(EnabledLang::getIsDefault)
                .map(EnabledLang::getNumber).findFirst().orElseGet(Lang.zh_CN::toString);

            ILocaleString name;

            if (userInfo != null && ((name = userInfo.getLocaleString(USER_NAME)) == null
                || StringUtils.equals(uid, userInfo.getString(USER_NUMBER) + name.get(lang)))) {
                return true;
            }

            plugin.getView().showErrorNotification(ResManager.loadKDString("证书用户信息与关联用户不一致，关联绑定失败。",
                "UserCredentialsListPlugin_21", CAModule.getModuleName()));

            return false;
        };

        validateStrategies.put(VALIDATE_FLAG_3, numberAndNameValidateStrategy);

        // 策略 4 根据 phone 校验.
        ValidateStrategy phoneValidateStrategy = (plugin, userId, uid) -> {
            // Same as the number strategy, but uid is compared with the user's phone field.
            DynamicObject userInfo = QueryServiceHelper.queryOne(BOS_USER, "id," + USER_PHONE,
                new QFilter[] {new QFilter("id", QCP.equals, userId)});

            if (userInfo != null && StringUtils.equals(uid, userInfo.getString(USER_PHONE))) {
                return true;
            }

            plugin.getView().showErrorNotification(ResManager.loadKDString("证书用户信息与关联用户不一致，关联绑定失败。",
                "UserCredentialsListPlugin_21", CAModule.getModuleName()));

            return false;
        };

        validateStrategies.put(VALIDATE_FLAG_4, phoneValidateStrategy);

        // 策略 5 根据 email 校验
        ValidateStrategy emailValidateStrategy = (plugin, userId, uid) -> {
            // Same as the number strategy, but uid is compared with the user's email field.
            DynamicObject userInfo = QueryServiceHelper.queryOne(BOS_USER, "id," + USER_EMAIL,
                new QFilter[] {new QFilter("id", QCP.equals, userId)});

            if (userInfo != null && StringUtils.equals(uid, userInfo.getString(USER_EMAIL))) {
                return true;
            }

            plugin.getView().showErrorNotification(ResManager.loadKDString("证书用户信息与关联用户不一致，关联绑定失败。",
                "UserCredentialsListPlugin_21", CAModule.getModuleName()));

            return false;
        };

        validateStrategies.put(VALIDATE_FLAG_5, emailValidateStrategy);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Rewrites every list filter so that conditions on the virtual uname column become conditions
     * on certificate ids, and the event's filter list is then replaced as a whole. With no filters
     * the call returns right after the base implementation.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters;
        // 处理关联账号筛选.
        if (CollectionUtils.isEmpty(filters = e.getQFilters())) {
            return;
        }

        // Collects the converted root filters. They are swapped into the event only after all of
        // them are built, so the loop never changes the list it iterates.
        List<QFilter> inFilterList = new ArrayList<>(5);
        for (QFilter filter : filters) {
            // Runs before the copy is taken, so the extra OR condition it adds travels with the
            // filter into the copy and the nest handling below.
            dealUserNameEmpty(filter);
            // The root is converted on a copy, and each nest of the original filter is then
            // converted on its own and attached to that copy with its original and/or operator.
            QFilter inFilter = transFilter(filter.__copy(false));
            inFilterList.add(inFilter);
            List<QFilter.QFilterNest> nests;
            if ((nests = filter.getNests(true)) != null) {
                for (QFilter.QFilterNest nest : nests) {
                    transFilterNest(inFilter, nest);
                }
            }
        }

        // The event's list is cleared and refilled in place rather than replaced, so whoever holds
        // that list sees the converted filters.
        e.getQFilters().clear();
        e.getQFilters().addAll(inFilterList);
    }

    /**
     * 关联用户账号不等于, 为空时显示空
     */
    private void dealUserNameEmpty(QFilter rootFilter) {
        // A negative match on uname ("!=" or "not like") would leave out certificates with no
        // linked user, because their uname is empty. ORing in "id not in all linked certificate
        // ids" keeps those rows visible.
        if (rootFilter != null && UNAME.equals(rootFilter.getProperty())
                && ("not like".equals(rootFilter.getCP()) || "!=".equals(rootFilter.getCP()))) {
            rootFilter.or(new QFilter("id", "not in", getAllCertIdInRelation()));
        }
    }

    /**
     * 将页面上例如 (uname,not like,%aa%) 关联到 uname 之前做个转换得到证书id
     */
    private QFilter transFilter(QFilter filter) {
        // A condition on uname from the normal filter panel becomes a name condition on bos_user,
        // which relationTransfer then turns into "id in matching certificate ids".
        if (UNAME.equals(filter.getProperty())) {
            return relationTransfer(normalSearchReplace(filter));
        }
        // Property "1" with a value holding "#" is how the quick search sends its "fields#text"
        // value; other conditions pass through unchanged.
        if ("1".equals(filter.getProperty()) && filter.getValue() != null) {
            String value = filter.getValue().toString();
            if (value.contains("#")) {
                return ftLikeProcess(filter, value);
            }
        }
        return filter;
    }

    /**
     * Applies the same conversion as transFilter to one nested condition, then attaches the result
     * to the converted root with the nest's operator through nestWithRoot.
     */
    private void transFilterNest(QFilter root, QFilter.QFilterNest nest) {
        QFilter filter = nest.getFilter();
        String op = nest.getOp();
        if (UNAME.equals(filter.getProperty())) {
            nestWithRoot(root, relationTransfer(normalSearchReplace(filter)), op);
        } else if ("1".equals(filter.getProperty()) && filter.getValue() != null) {
            String value = filter.getValue().toString();
            if (value.contains("#")) {
                nestWithRoot(root, ftLikeProcess(filter, value), op);
            } else {
                nestWithRoot(root, filter, op);
            }
        } else {
            nestWithRoot(root, filter, op);
        }
    }

    /**
     * 模糊查询下， name字段处理
     * 如果字段包含 uname，则最终转成证书id的查询条件并将条件取并集
     * 例如： uname,number#123 则返回 (id,in,x) or (number,like,%123%)
     * 否则返回原始条件
     */
    private QFilter ftLikeProcess(QFilter filter, String value) {
        // Splits "fields#text" into its field list and search text and builds one condition for
        // each field, all ORed onto the first. For "uname,number#123": uname gives "name#123",
        // which relationTransfer makes "id in certIds"; number gives a copy with value
        // "number#123"; the result is (id in certIds) or (number like 123).
        String[] filterValues = value.split("#");
        String[] filterFields = filterValues[0].split(",");
        QFilter firstFilter = null;
        for (String filterField : filterFields) {
            // Always takes the last "#" segment as the search text, so the text is cut if it holds
            // a "#" itself.
            String newValue = filterField + "#" + filterValues[filterValues.length - 1];
            QFilter processFilter;
            if (UNAME.equals(filterField)) {
                // Only uname needs the detour through bos_user and the relation table; every other
                // field is searched directly on the certificate.
                processFilter = relationTransfer(fastSearchReplace(filter, newValue));
            } else {
                processFilter = filter.__copy(true);
                processFilter.__setValue(newValue);
            }
            if (firstFilter == null) {
                firstFilter = processFilter;
            } else {
                firstFilter.or(processFilter);
            }
        }
        return firstFilter;
    }

    /**
     * Attaches a filter to root with "or" or "and" unless an equal condition (same compare
     * operator, property and value, per qfEquals) is already the root or one of its nests. This
     * stops one condition from being added twice when a nest already carries it. An operator other
     * than and/or adds nothing.
     */
    private void nestWithRoot(QFilter root, QFilter filter, String op) {

        boolean contains = root.getNests(true).stream().map(QFilter.QFilterNest::getFilter)
            .anyMatch(nestFilter -> qfEquals(filter, nestFilter)) || qfEquals(root, filter);
        if (!contains) {
            if ("or".equalsIgnoreCase(op)) {
                root.or(filter);
            } else if ("and".equalsIgnoreCase(op)) {
                root.and(filter);
            }
        }
    }

    /**
     * Compares only the compare operator, property and value, ignoring nests, which is enough for
     * the duplicate check in nestWithRoot.
     */
    private boolean qfEquals(QFilter filter, QFilter other) {
        return StringUtils.equals(other.getCP(), filter.getCP()) && StringUtils.equals(other.getProperty(),
            filter.getProperty()) && Objects.equals(other.getValue(), filter.getValue());
    }

    /**
     * 普通查询下替换uname为name
     */
    private QFilter normalSearchReplace(QFilter filter) {
        // Renames the property from uname to bos_user's name field so the condition can be run
        // against users.
        return filter.trans(qf -> {
            qf.__setProperty(USER_NAME);
            return qf;
        });
    }

    /**
     * 快速查询下替换 uname为 name
     */
    private QFilter fastSearchReplace(QFilter filter, String value) {
        // Rewrites the field part of a quick-search value, turning "uname#abc" into "name#abc", so
        // the quick-search condition runs against bos_user's name.
        return filter.trans(qf -> {
            String[] split = value.split("#");
            qf.__setValue(split[0].replace(UNAME, USER_NAME) + "#" + split[split.length - 1]);
            return qf;
        });
    }

    /**
     * 将 uname相关条件转成证书id条件
     */
    private QFilter relationTransfer(QFilter userFilter) {
        // An empty-value condition on uname (such as "is empty") means "no linked user", which is
        // every certificate absent from the relation table.
        if (userFilter.getValue() instanceof QEmptyValue) {
            return new QFilter("id", "not in", getAllCertIdInRelation());
        }
        // First resolves the user condition to matching bos_user ids, then to certificate ids
        // through the relation table. If no user matches, the result is "id in" an empty list, so
        // the condition matches no certificate.
        List<Object> userIds = BusinessDataServiceHelper
            .loadFromCache(BOS_USER, "id", userFilter.toArray()).values().stream()
            .map(m -> m.get("id")).collect(Collectors.toList());
        List<Object> certIds = BusinessDataServiceHelper
            .loadFromCache(BD_USERANDCERT_RELATION, CERT_ID,
                new QFilter(USER_ID, QCP.in, userIds).toArray())
            .values().stream().map(m -> m.get(CERT_ID)).collect(Collectors.toList());
        return new QFilter("id", QCP.in, certIds);
    }

    /**
     * 获取所有已关联证书信息
     */
    private List<Object> getAllCertIdInRelation() {
        // Reads the certid of every relation row that has one. Used for the "no linked user" cases
        // in dealUserNameEmpty and relationTransfer.
        return BusinessDataServiceHelper
            .loadFromCache(BD_USERANDCERT_RELATION, CERT_ID,
                new QFilter(CERT_ID, "is not null", null).toArray())
            .values().stream().map(m -> m.get(CERT_ID)).collect(Collectors.toList());
    }

    /**
     * Installs the provider that fills the uname column, which exists on the list but is not
     * stored with the certificate.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 为uname字段添加查询值
        args.setListDataProvider(new RelationUserListProvider());
    }

    /**
     * 列表的表单数据提供者
     */
    static class RelationUserListProvider extends ListDataProvider {

        /**
         * After the base page query it maps certificate id to user id through the relation table
         * and user id to name through bos_user, then writes the name into uname. Certificates with
         * no relation keep uname unset. For example, cert 10 linked to user 7 named "Ops" gets
         * uname "Ops".
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            List<Long> ids = rows.stream().map(m -> m.getLong("id"))
                .collect(Collectors.toList());
            // Relation rows missing either id are skipped. Collectors.toMap throws if two relation
            // rows share one certid, so it relies on a certificate having at most one relation
            // row.
            Map<Long, Long> relationMap = BusinessDataServiceHelper
                .loadFromCache(BD_USERANDCERT_RELATION, new QFilter[] {new QFilter(CERT_ID, QCP.in, ids)})
                .values().stream()
                .filter(f -> f.get(CERT_ID) != null && f.get(USER_ID) != null)
                .collect(Collectors.toMap(m -> ((Long) m.get(CERT_ID)), m -> ((Long) m.get(USER_ID))));
            // Users with no name are left out of the map, so their certificates show no uname.
            Map<Long, String> userMap = BusinessDataServiceHelper
                .loadFromCache(relationMap.values().toArray(), BOS_USER).values().stream()
                .filter(f -> f.get("id") != null && f.get(USER_NAME) != null).collect(
                    Collectors.toMap(m -> ((Long) m.get("id")), m -> m.get(USER_NAME).toString()));
            rows.forEach(row -> {
                Long userId = relationMap.get(row.getLong("id"));
                if (userId != null) {
                    row.set(UNAME, userMap.get(userId));
                }
            });

            // uname 为内存中填充的值，这里单独处理一遍排序
            if (this.getOrderByExpr() == null) {
                // Without an order-by expression the page keeps the order of the underlying query.
                return rows;
            }

            // The base comparator puts names in descending order, with a missing name after any
            // name, so that rows without a linked user do not break the order.
            Comparator<DynamicObject> nameComparator = (o1, o2) -> {
                String s1 = o1.getString(UNAME);
                String s2 = o2.getString(UNAME);
                if (s1 == null || s2 == null) {
                    return s1 == null ? (s2 == null ? 0 : 1) : -1;
                }
                return s2.compareTo(s1);
            };

            // "uname desc" keeps the descending comparator, and "uname asc" reverses it into
            // ascending order.
            if (this.getOrderByExpr().contains(USERNAME_DESC)) {
                nameComparator = Comparator.nullsLast(nameComparator);
            } else if (this.getOrderByExpr().contains(USERNAME_ASC)) {
                nameComparator = Comparator.nullsLast(nameComparator).reversed();
            }

            // Sorting happens here in memory, so it reorders only the rows of the requested page
            // and not the whole list.
            List<DynamicObject> sortedRows =
                rows.stream().sorted(nameComparator).collect(Collectors.toList());
            // The sorted rows are written back into the same collection so that the collection's
            // type, which the caller receives, stays the same.
            rows.clear();
            rows.addAll(sortedRows);

            return rows;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Handles the toolbar's donothing_* operations only after the operation has succeeded; a null
     * or failed result ends the call without doing anything.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
            return;
        }

        // Delete only asks for confirmation here. The actual removal happens in confirmCallBack
        // once the user answers Yes.
        if ("donothing_delete".equals(operateKey)) {
            doBeforeDelete();
        } else if ("donothing_import".equals(operateKey)) {
            // The certificate that was read is taken from the toolbar control, so importCert needs
            // it passed in.
            Toolbar toolbar = this.getView().getControl("toolbarap");
            importCert(toolbar);
        } else if ("donothing_relateuser".equals(operateKey)) {
            relateUser();
        } else if ("donothing_unrelation".equals(operateKey)) {
            unrelateUser();
        }
    }

    /**
     * Only the show-user button is handled here; all other toolbar items go through operations and
     * afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BAR_SHOW_USER:
                showUser();
                break;
            default:
                break;
        }
    }

    /**
     * 解除关联用户
     */
    private void unrelateUser() {
        // Removes the relation between the one selected certificate and its user. An empty
        // selection does nothing, more than one row gives an error, and a certificate with no
        // relation gives a tip and deletes nothing.
        ListSelectedRowCollection selectRows = getSelectRows();
        if (selectRows == null || selectRows.size() == 0) {
            return;
        }
        if (selectRows.size() > 1) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("不能同时解绑多张证书。", "UserCredentialsListPlugin_17",
                    CAModule.getModuleName()));
        } else {
            // 获取证书信息.
            DynamicObject certMessage = BusinessDataServiceHelper
                .loadSingle(selectRows.get(0).getPrimaryKeyValue(), BD_USER_CREDENTIALS);
            // Reads the relation by certificate id to find the linked user; the certificate and
            // user ids found are then used together as the delete condition.
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION,
                USER_ID, new QFilter[] {new QFilter(CERT_ID, "=",
                    selectRows.get(0).getPrimaryKeyValue())});
            if (userObj != null) {
                long userId = userObj.getLong(USER_ID);

                Object certId = certMessage.getPkValue();
                DeleteServiceHelper.delete(BD_USERANDCERT_RELATION,
                    new QFilter[] {new QFilter(CERT_ID, QCP.equals, certId),
                        new QFilter(USER_ID, QCP.equals, userId)});
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("解绑成功。",
                        "UserCredentialsListPlugin_19", CAModule.getModuleName()));
                // Refreshes the list so that the certificate's uname column, filled by
                // RelationUserListProvider, shows empty.
                this.getView().updateView();
            } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("未关联用户，无需解绑。",
                        "UserCredentialsListPlugin_18", CAModule.getModuleName()));
            }

        }

    }

    /**
     * 删除前的确认框.
     */
    private void doBeforeDelete() {
        // The empty-selection check runs before the confirmation dialog so that the user is never
        // asked to confirm deleting nothing.
        ListSelectedRowCollection selectRows = getSelectRows();
        if (selectRows == null || selectRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中数据。",
                    "UserCredentialsListPlugin_3", CAModule.getModuleName()));
            return;
        }
        // The callback id BAR_DELETE is how confirmCallBack tells this confirmation apart from
        // others.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BAR_DELETE, this);
        this.getView().showConfirm(ResManager.loadKDString("您确认要删除证书吗？",
                "UserCredentialsListPlugin_12", CAModule.getModuleName()), MessageBoxOptions.YesNo,
                ConfirmTypes.Delete, confirmCallBacks);
    }

    /**
     * 弹窗回调。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id is compared ignoring case, and only a Yes answer leads to deleteCert.
        if (StringUtils.equalsIgnoreCase(BAR_DELETE, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                deleteCert();
            }
        }
    }

    /**
     * 导入证书。
     */
    private void importCert(Toolbar bar) {
        // 导入证书
        CertInfo certInfo = bar.getCertInfo();
        // 查询证书是否存在
        DynamicObject usercert = BusinessDataServiceHelper.loadSingle(BD_USER_CREDENTIALS,
            PUBLICKEY, new QFilter[] {new QFilter(NUMBER, QCP.equals, certInfo.getSerialNumber())});

        // Certificates are told apart by serial number, which is stored in the number field; an
        // existing one is reported and nothing is saved.
        if (usercert != null) {
            this.getView().showErrorNotification(ResManager.loadKDString("已存在该证书。",
                "UserCredentialsListPlugin_0", CAModule.getModuleName()));
        } else {
            usercert = BusinessDataServiceHelper.newDynamicObject(BD_USER_CREDENTIALS);
            usercert.set(NUMBER, certInfo.getSerialNumber());
            usercert.set(PUBLICKEY, certInfo.getPublicKey());
            usercert.set(CERT_NAME, certInfo.getCertName());
            // getTime() yields epoch milliseconds, so begin and end are stored as long values and
            // not as Date objects.
            usercert.set(BEGIN, certInfo.getBegin().getTime());
            usercert.set(END, certInfo.getEnd().getTime());
            usercert.set(NAME, certInfo.getIssuer());
            usercert.set(ISSUER, certInfo.getCertIssuer());
            // A new certificate is saved as enabled ("1") with status "A".
            usercert.set(ENABLE, "1");
            usercert.set(STATUS, "A");
            // 证书是否有用户信息(uid)
            String uid = certInfo.getUid();
            // A missing uid is stored as an empty string; if linking validation is turned on,
            // relateValidate later refuses to link such a certificate.
            if (uid == null) {
                uid = "";
            }
            usercert.set(UID, uid);

            usercert.set(CREATE_TIME, new Date());
            SaveServiceHelper.save(new DynamicObject[] {usercert});
            String msg = String.format(ResManager.loadKDString("证书：%s已导入。",
                "UserCredentialsListPlugin_1", CAModule.getModuleName()), certInfo.getSerialNumber());
            // Refreshes the list before the success notification, after the save has finished.
            this.getView().updateView();
            this.getView().showSuccessNotification(msg);
        }
    }

    /**
     * 关联用户。
     */
    private void relateUser() {
        // Requires exactly one selected certificate, then opens the user list. Nothing is linked
        // here; the chosen user comes back through closedCallBack under the action id
        // BAR_RELATION.
        ListSelectedRowCollection selectRows = getSelectRows();
        if (selectRows == null || selectRows.size() == 0) {
            return;
        }
        // 同时关联多个证书
        if (selectRows.size() > 1) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("不能同时关联多张证书。",
                    "UserCredentialsListPlugin_4", CAModule.getModuleName()));
        } else {
            // The false argument to createShowListForm goes with closedCallBack, which only ever
            // reads the first returned row.
            FormShowParameter para = ShowFormHelper.createShowListForm(BOS_USER, false);
            para.setCloseCallBack(new CloseCallBack(this, BAR_RELATION));
            para.setCustomParam("externalUserType", "all");
            this.getView().showForm(para);
        }
    }

    /**
     * （查看关联用户）
     */
    private void showUser() {
        // Shows the user linked to the one selected certificate in the modal form bd_relationuser.
        // Certificates with no relation row get an error notification.
        ListSelectedRowCollection selectRows = getSelectRows();
        if (selectRows == null || selectRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中数据。",
                "UserCredentialsListPlugin_3", CAModule.getModuleName()));
            return;
        }
        if (selectRows.size() > 1) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("不能同时显示多条数据的关联用户。",
                    "UserCredentialsListPlugin_5", CAModule.getModuleName()));
        } else {
            // 获取证书信息.
            DynamicObject certMessage = BusinessDataServiceHelper
                .loadSingle(selectRows.get(0).getPrimaryKeyValue(), BD_USER_CREDENTIALS);
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION,
                USER_ID, new QFilter[] {new QFilter(CERT_ID, QCP.equals,
                    selectRows.get(0).getPrimaryKeyValue())});
            if (userObj != null) {
                // The user's display name is read from the user-info map by its name key and
                // passed to the form with the certificate name as custom parameters.
                String name =
                        (String) UserServiceHelper.getUserInfoByID(userObj.getLong(USER_ID)).get(USER_NAME);
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId(BD_RELATION_USER);
                parameter.setCustomParam(CERT_NAME, certMessage.get(CERT_NAME));
                parameter.setCustomParam(USER_NAME, name);
                this.getView().showForm(parameter);
            } else {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("该证书未关联用户。",
                        "UserCredentialsListPlugin_6", CAModule.getModuleName()));
            }

        }

    }

    /**
     * 删除证书。
     */
    private void deleteCert() {
        // Removes the relation rows first and then the certificates, so no relation row is left
        // pointing at a deleted certificate. It depends on the earlier confirmation having checked
        // that the selection is not empty.
        ListSelectedRowCollection selectRows = getSelectRows();
        Object[] pks = selectRows.getPrimaryKeyValues();
        DeleteServiceHelper.delete(BD_USERANDCERT_RELATION,
            new QFilter[] {new QFilter(CERT_ID, QCP.in, selectRows.getPrimaryKeyValues())});
        MainEntityType met = EntityMetadataCache.getDataEntityType(BD_USER_CREDENTIALS);
        DeleteServiceHelper.delete(met, pks);
        this.getView().updateView();
        BillList billList = this.getView().getControl(BILL_LIST_STAP);
        // The selection is cleared after the refresh so that the deleted rows' keys are not still
        // held as selected.
        billList.clearSelection();
        String msg = ResManager.loadKDString("证书及其关联信息删除成功。",
            "UserCredentialsListPlugin_7", CAModule.getModuleName());
        this.getView().showSuccessNotification(msg);
    }

    /**
     * 获取选中的行.
     */
    private ListSelectedRowCollection getSelectRows() {
        // Every action reads its selection from the list control with key billlistap.
        BillList billList = this.getView().getControl(BILL_LIST_STAP);
        return billList.getSelectedRows();
    }

    /**
     * 弹窗回调。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the user picked in the list opened by relateUser. It runs the validation chosen
        // by ca_relatevalidate, then creates, rejects or rebinds the relation so that a
        // certificate has at most one user and a user at most one certificate.
        super.closedCallBack(closedCallBackEvent);
        if (BAR_RELATION.equals(closedCallBackEvent.getActionId())) {

            // 弹出框返回的数据
            ListSelectedRowCollection returnDatas =
                (ListSelectedRowCollection)closedCallBackEvent.getReturnData();

            // Closing the picker without choosing returns null, and then nothing changes.
            if (returnDatas != null) {

                // 选中的信息
                ListSelectedRowCollection selectRows = getSelectRows();

                // 用户id
                String primaryKey = returnDatas.get(0).getPrimaryKeyValue().toString();
                // Only the first returned user and the first selected certificate are used;
                // relateUser has already made sure that one certificate was selected.
                Long userId = Long.parseLong(primaryKey);

                // 证书id
                Object certPk = selectRows.get(0).getPrimaryKeyValue();

                // 判断证书与用户信息是否一致
                Object relateValidate =
                    SystemParamServiceHelper.loadPublicParameterFromCache("ca_relatevalidate");

                // 默认 0
                String validateFlag = relateValidate == null ? VALIDATE_FLAG_0 : relateValidate.toString();

                // relateValidate shows its own error, so a failed check just ends the callback
                // with nothing saved.
                if (!relateValidate(userId, certPk, validateFlag)) {
                    return;
                }

                String name = returnDatas.get(0).getName();
                MainEntityType met =
                    EntityMetadataCache.getDataEntityType(BD_USERANDCERT_RELATION);
                // Looks up two things: the relation already held by this certificate, if any, and
                // any relation already held by the chosen user. The branches below are chosen from
                // these two results.
                DynamicObject usercert = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION,
                    met.getPrimaryKey().getAlias() + "," + USER_ID + "," + CERT_ID,
                    new QFilter[] {new QFilter(CERT_ID, QCP.equals, certPk)});
                // Only the primary key is loaded, because this lookup just tests whether the user
                // already has a certificate.
                DynamicObject certForUser = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION,
                    met.getPrimaryKey().getAlias(),
                    new QFilter[] {new QFilter(USER_ID, QCP.equals, userId)});
                // 如果这张证书未关联用户，并且这个用户没有关联过证书
                if (usercert == null && certForUser == null) {
                    // 保存到关联用户和证书的中间实体里面
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(BD_USERANDCERT_RELATION);
                    relation.set(USER_ID, userId);
                    Long certId = Long.parseLong(String.valueOf(certPk));
                    relation.set(CERT_ID, certId);

                    // 判断后台数据库证书是否存在
                    certExist(certId);

                    // 保存.
                    SaveServiceHelper.save(new DynamicObject[] {relation});

                    // 关联成功
                    this.getView().updateView();
                    String msg = String.format(ResManager.loadKDString("关联成功，该证书已关联：%s。",
                        "UserCredentialsListPlugin_8", CAModule.getModuleName()), name);
                    this.getView().showSuccessNotification(msg);

                    // 记下日志
                    writeLogInfo("donothing_relateuser",
                            new MultiLangEnumBridge("关联", "UserCredentialsListPlugin_15",
                                CAModule.getModuleName()).getDescription(),
                        name);

                } else {
                    // Tested before the user-has-certificate case because, when this certificate
                    // is already linked to this same user, certForUser is also found; checking in
                    // this order reports "already linked" and not "one certificate per user".
                    if (usercert != null && primaryKey.equals(String.valueOf(usercert.get(USER_ID)))) {
                        // 已关联过该用户
                        this.getView()
                                .showErrorNotification(String.format(ResManager.loadKDString("已关联过该用户：%s",
                                    "UserCredentialsListPlugin_9", CAModule.getModuleName()), name));
                    } else {
                        // The user already holds another certificate, so the link is refused and
                        // nothing is saved.
                        if (certForUser != null) {
                            // 该用户已经关联证书
                            this.getView()
                                    .showErrorNotification(String.format(ResManager.loadKDString(
                                        "该用户已经关联证书，一个用户只能拥有一张证书：%s。",
                                        "UserCredentialsListPlugin_10", CAModule.getModuleName()), name));
                        } else {
                            // 重新绑定关联用户
                            usercert.set(USER_ID, userId);
                            // Rebinding keeps the existing relation row and only moves its user id
                            // to the new user, who held no certificate; unlike a new link, this
                            // path writes no operation log.
                            SaveServiceHelper.save(new DynamicObject[] {usercert});
                            this.getView().updateView();
                            this.getView()
                                    .showSuccessNotification(String.format(ResManager.loadKDString(
                                        "重新关联用户成功，该证书已关联：%s。",
                                        "UserCredentialsListPlugin_11", CAModule.getModuleName()), name));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验证书与用户信息是否对应
     *
     * @return 校验结果
     */
    private boolean relateValidate(Long userId, Object certPk, String validateFlag) {

        // 默认不校验
        if (VALIDATE_FLAG_0.equals(validateFlag)) {
            // With the default flag "0" the certificate is linked without comparing its uid
            // against the user.
            return true;
        }

        // Reads only the certificate's uid. A missing certificate or an empty uid, such as one
        // imported as "" by importCert, stops the link whenever validation is turned on.
        DynamicObject certInfo = QueryServiceHelper.queryOne(BD_USER_CREDENTIALS, "id," + UID,
            new QFilter[] {new QFilter("id", QCP.equals, certPk)});

        String uid;

        if (certInfo == null || StringUtils.isEmpty(uid = certInfo.getString(UID))) {
            this.getView().showErrorNotification(ResManager.loadKDString("证书用户信息字段为空，关联失败。",
                "UserCredentialsListPlugin_20", CAModule.getModuleName()));
            return false;
        }

        // Flags "1" to "5" pick a strategy that compares the uid with the user's number, name,
        // number plus name, phone or email.
        ValidateStrategy strategy = validateStrategies.get(validateFlag);

        if (strategy != null) {
            return strategy.validate(this, userId, uid);
        }

        // A flag with no registered strategy lets the link go ahead without comparing anything.
        return true;
    }

    /**
     * 判断证书是否存在
     */
    private void certExist(Long certId) {
        // Loads only the certificate's primary key to confirm that the certificate still exists
        // before its relation is saved.
        MainEntityType userCredentialType = EntityMetadataCache.getDataEntityType(BD_USER_CREDENTIALS);
        String msg = ResManager.loadKDString("证书不存在，可能已被删除。", "UserCredentialsListPlugin_13", CAModule.getModuleName());
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(certId, BD_USER_CREDENTIALS,
            userCredentialType.getPrimaryKey().getAlias());
        if (obj == null) {
            // Throwing aborts closedCallBack before SaveServiceHelper.save, so no relation is
            // written for a certificate that was deleted after being selected.
            throw new KDBizException(msg);
        }
    }

    /**
     * 记录日志.
     */
    private void writeLogInfo(String opKey, String opName, String keyword) {
        // Writes an operation-log entry for the current request: user, organisation, client IP,
        // client type and the time of the call, with the operation key and display name.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setClientType(RequestContext.get().getClient());
        // The linked user's name is recorded as the log entry's bill number so that it can be
        // searched.
        appLogInfo.setModifyBillNo(keyword);
        appLogInfo.setOpName(opKey, opName);

        // The business app is looked up by the number matching this form's app id; if none is
        // found, the entry is saved without an app id.
        DynamicObject bizApp =
            BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                new QFilter[] {new QFilter(NUMBER, QCP.equals, this.getView().getFormShowParameter().getAppId())});
        if (bizApp != null) {
            appLogInfo.setBizAppID(String.valueOf(bizApp.getPkValue()));
        }
        // The business object is the entity whose number is bd_usercredentials; if it is not
        // found, the entry is saved without an object id.
        DynamicObject bizObj =
            BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                new QFilter[] {new QFilter(NUMBER, QCP.equals, BD_USER_CREDENTIALS)});
        if (bizObj != null) {
            appLogInfo.setBizObjID(String.valueOf(bizObj.getPkValue()));
        }
        LogServiceHelper.addLog(appLogInfo);
    }
}
