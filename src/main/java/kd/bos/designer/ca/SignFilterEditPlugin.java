/*
 * Drives a dialog where the user builds a filter condition over a form's fields and returns it to
 * the opening page. Before binding, the form number from the custom parameters selects the entity
 * metadata. Its filter fields, minus sub-entry and multi-select basedata fields, load into the
 * filter grid. For non-internal users, columns whose entity is in a fixed set are also dropped.
 * After binding, any saved JSON condition is restored and compiled into a readable description. On
 * OK the condition is checked, compiled and passed back as JSON. A rule rejects conditions whose
 * fields span more than one entry entity.
 */
package kd.bos.designer.ca;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ca.util.FilterFieldUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISubEntryType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.IUserService;
import kd.bos.service.ITimeService;
import kd.bos.service.ServiceFactory;

public class SignFilterEditPlugin extends AbstractFormPlugin {
    /**
     * 过滤条件控件标识
     */
    private static final String KEY_FILTER_GRID = "filtergridap";

    /**
     * Custom parameter key carrying the target form number; it is read both when columns are
     * loaded and when the condition is compiled.
     */
    private static final String FORM_ID = "formid";
    private static final IUserService userService = (IUserService) ServiceFactory.getService(IUserService.class);
    /**
     * Entity numbers whose fields are removed from the filter columns for users that isInnerUser
     * rejects; matched against each column's "entityId".
     */
    private static final Set<String> HIDE_FIELD_SET = new HashSet<>(2);

    static {
        HIDE_FIELD_SET.add("bd_supplier");
        HIDE_FIELD_SET.add("bd_bizpartner");
        HIDE_FIELD_SET.add("bos_user");
        HIDE_FIELD_SET.add("bos_org");
        HIDE_FIELD_SET.add("bd_customer");
        HIDE_FIELD_SET.add("bos_adminorg_structure");
        HIDE_FIELD_SET.add("srm_supplier");
        HIDE_FIELD_SET.add("perm_pswstrategy");
        HIDE_FIELD_SET.add("srm_imporvebillno");
        HIDE_FIELD_SET.add("pbd_certificationapplyno");
        HIDE_FIELD_SET.add("srm_aptitudebillno");
        HIDE_FIELD_SET.add("pds_tplconfig");
        HIDE_FIELD_SET.add("pur_bizperson");
        HIDE_FIELD_SET.add("bos_user_contacttype");
        HIDE_FIELD_SET.add("scp_bizperson");
        HIDE_FIELD_SET.add("pur_supuser");
        HIDE_FIELD_SET.add("bd_operatorgroup");
        HIDE_FIELD_SET.add("src_projectf7");
        HIDE_FIELD_SET.add("src_supplier");
        HIDE_FIELD_SET.add("pds_purdepart");
    }

    @Override
    public void initialize() {
        addClickListeners("btnok");
        addClickListeners("btncancel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The dialog can open without a form number; the grid then gets no columns or entity
        // number, but the name is still bound below.
        Object entityNumber = this.getView().getFormShowParameter().getCustomParams().get(FORM_ID);
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber.toString());
            // 过滤可用字段
            List<Map<String, Object>> cols = getFilterColumns(entityType, false);
            // Must run after the columns are built, since it filters the column maps by their
            // "entityId" entry.
            cols = hideFieldWhenExtUser(cols);
            FilterGrid filterGrid = this.getView().getControl(KEY_FILTER_GRID);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber.toString());
        }

        Object name = this.getView().getFormShowParameter().getCustomParams().get("name");
        this.getModel().setValue("name", name);
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTER_GRID);
        // The grid is filled here rather than in beforeBindData so the columns set there are
        // already present when the saved condition is applied.
        FilterCondition filterCondition = loadFilter();
        if (filterCondition == null)
            return;

        filterGrid.SetValue(filterCondition);

        Object formId = this.getView().getFormShowParameter().getCustomParams().get(FORM_ID);
        if (!ObjectUtils.isEmpty(formId)) {
            MainEntityType dataType = EntityMetadataCache.getDataEntityType((String) formId);
            // Compiles the restored condition only to produce its display text; a failed build is
            // shown as a notification, and whatever filter string the builder holds is still
            // written to the description.
            FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, false);
            filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
            filterBuilder.setUserService(this.getView().getService(kd.bos.service.IUserService.class));
            try {
                filterBuilder.buildFilter(false);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            this.getModel().setValue("description", filterBuilder.getFilterString());
            this.getView().updateView("description");
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // The control key is lowercased so any casing of btnok or btncancel matches the lowercase
        // case labels.
        switch (key.toLowerCase(Locale.getDefault())) {
            case "btnok":
                FilterCondition filterCondition = getFilter();
                Object formId = this.getView().getFormShowParameter().getCustomParams().get(FORM_ID);
                // 主实体类型；未指定单据时没有可选字段，不编译过滤条件
                MainEntityType dataType = ObjectUtils.isEmpty(formId) ? null
                        : EntityMetadataCache.getDataEntityType((String) formId);
                // 编译过滤表达式
                FilterBuilder filterBuilder = dataType == null ? null
                        : new FilterBuilder(dataType, filterCondition, false);
                if (filterCondition != null && filterBuilder != null) {
                    List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                    // 判断字段是否来自多个单据体
                    if (isDifferentEntityField(dataType, filterBuilder, filterRows)) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "不允许设置包含多个单据体的字段，请重新设置条件后再保存。",
                                "SignFilterEditPlugin_1", "bos-ca"));
                        return;
                    }

                }
                try {
                    // A build failure also keeps the dialog open and returns nothing to the
                    // parent, so with a form number only compilable conditions are saved.
                    if (filterBuilder != null) {
                        filterBuilder.buildFilter(false);
                    }
                } catch (Exception ex) {
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                }
                String filter = "";
                // With no condition the parent receives an empty string rather than JSON.
                if (filterCondition != null) {
                    filter = SerializationUtils.toJsonString(filterCondition);
                }
                Map<String, Object> para = new HashMap<String, Object>(16);
                para.put("name", this.getModel().getValue("name"));
                para.put("condition", filter);
                // The grid id is echoed back unchanged from the show parameters so the parent can
                // tell which of its grids the result belongs to.
                para.put("dataGridId", this.getView().getFormShowParameter().getCustomParam("dataGridId"));

                this.getView().returnDataToParent(para);
                this.getView().close();
                break;
            case "btncancel":
                this.getView().close();
                break;

        }
    }

    /**
     * 判断是否存在多个实体
     *
     * @param mainEntityType 主实体类型
     * @param filterBuilder  过滤条件构建器
     * @param filterRows     过滤字段详情类列表
     * @return true：多个实体
     */
    private boolean isDifferentEntityField(MainEntityType mainEntityType, FilterBuilder filterBuilder,
                                           List<SimpleFilterRow> filterRows) {
        // Gathers the keys of entry entities that the rows touch, through their own field or
        // through a field used as the compared value, and reports true once more than one distinct
        // key appears. For example, a row on an entry "e1" plus a row comparing to a field of
        // entry "e2" gives the set {e1, e2}, size 2, so true. Fields of the main entity itself are
        // never counted.
        FilterObject filterObject = filterBuilder.getFilterObject();
        Map<String, FilterField> allFilterFields = filterObject.getAllFilterFields();
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        Set<String> fieldCompareTypeIds = FilterFieldUtil.getFieldCompareTypeIds(filterObject);
        Set<String> entityKeys = new HashSet<>(16);
        for (SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
            // 字段值是其他字段（比较类型是字段的情况）
            if (fieldCompareTypeIds.contains(compareType)) {
                List<FilterValue> value = filterRow.getValue();
                for (FilterValue filterValue : value) {
                    String fieldValue = filterValue.getValue().toString();
                    String entityKey =
                            FilterFieldUtil.getEntityKeyFromMainEntity(mainEntityType, fieldValue);
                    // Keys equal to the main entity name, or empty, are skipped so header fields
                    // never count as a second entity.
                    if (!StringUtils.isEmpty(entityKey) && !entityKey.equals(mainEntityType.getName())) {
                        entityKeys.add(entityKey);
                    }
                    if (entityKeys.size() > 1) {
                        return true;
                    }
                }
            }
            String fieldName = filterRow.getFieldName();
            FilterField filterField = allFilterFields.get(fieldName);
            String fieldEntityKey = filterField.getEntityKey();
            EntityType entityType = allEntities.get(fieldEntityKey);

            // 如果是单据体字段，则比较单据体key是否一样
            if (entityType instanceof EntryType) {
                entityKeys.add(fieldEntityKey);
                if (entityKeys.size() > 1) {
                    return true;
                }
            }

        }
        return false;
    }

    private List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType, boolean isOnlyMainEntityField) {
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        MainEntityType mainType = (MainEntityType) dataEntityType;
        Map<String, EntityType> allEntities = mainType.getAllEntities();

        // Keys of entities that are sub-entries, used below to drop fields nested under them.
        Set<String> subEntryKeySet = allEntities.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof ISubEntryType)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // 获取过滤字段
        List<FilterField> filterFields = getFilterFields(mainType, isOnlyMainEntityField);
        for (FilterField filterField : filterFields) {
            // 子单据体字段及多选基础资料字段不加入
            String entityKey = filterField.getEntityKey();
            // Multi-select basedata fields are requested in getFilterFields but discarded here, so
            // they never reach the grid.
            if (subEntryKeySet.contains(entityKey) || filterField.getSrcFieldProp() instanceof MulBasedataProp) {
                continue;
            }

            Map<String, Object> filterColumn = filterField.createFilterColumn();
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }

    /**
     * 获取过滤字段
     *
     * @param dataEntityType        动态对象类型，可能是主实体或是单据体
     * @param isOnlyMainEntityField 是否只取主实体字段
     * @return 过滤字段
     */
    private List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean isOnlyMainEntityField) {
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(dataEntityType);
        // Turns off product-compatible mode, limits to main-entity fields when asked, and includes
        // multi-select basedata fields.
        getFilterFieldsParameter.setbCompatibleProductMode(false);
        getFilterFieldsParameter.setOnlyMainEntityField(isOnlyMainEntityField);
        getFilterFieldsParameter.setNeedMulBasedataField(true);
        return EntityTypeUtil.getFilterFields(getFilterFieldsParameter);
    }

    /**
     * 非内部用户时，隐藏所属实体在隐藏列表中的字段
     *
     * @param cols 过滤列
     * @return 处理后的过滤列
     */
    private List<Map<String, Object>> hideFieldWhenExtUser(List<Map<String, Object>> cols) {
        // Internal users see every column; for others a new list is built and the input list is
        // left unchanged.
        if (this.isInnerUser()) {
            return cols;
        } else {
            List<Map<String, Object>> newCols = new ArrayList<Map<String, Object>>(10);
            for (Map<String, Object> colMap : cols) {
                // A column with no "entityId" becomes the string "null", which is not in the set,
                // so it is kept.
                String entityId = String.valueOf(colMap.get("entityId"));
                if (!HIDE_FIELD_SET.contains(entityId)) {
                    newCols.add(colMap);
                }
            }
            return newCols;
        }
    }

    /**
     * 是否是内部人员
     *
     * @return true：是，否则不是
     */
    private boolean isInnerUser() {
        List<Long> userId = new ArrayList<>(1);
        long currUserId = RequestContext.get().getCurrUserId();
        userId.add(currUserId);
        // Queries the user service for the current user's base type using a one-element id list.
        Map<Long, Integer> userBaseTypeByIds = userService.getUserBaseTypeByIds(userId);
        Integer type = userBaseTypeByIds.get(currUserId);
        // Compared as strings so a missing type ("null") yields false and the user is treated as
        // external.
        return "100".equals(String.valueOf(type)) || "300".equals(String.valueOf(type));
    }

    private FilterCondition getFilter() {
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTER_GRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // Reads the condition from the grid's current state, which reflects the user's edits; it
        // may be null.
        return filterGridState.getFilterCondition();
    }

    private FilterCondition loadFilter() {
        Object condition = this.getView().getFormShowParameter().getCustomParams().get("condition");
        // Blank or absent "condition" means nothing to restore, and afterBindData then leaves the
        // grid and description untouched.
        if (StringUtils.isNotBlank(condition)) {
            return SerializationUtils.fromJsonString(condition.toString(), FilterCondition.class);
        }
        return null;
    }

}
