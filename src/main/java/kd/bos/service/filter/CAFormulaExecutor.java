/*
 * Compiles one Excel-style formula against a bill type and evaluates it for a given bill.
 * Construction parses the formula, collects the user-defined functions it calls and resolves each
 * variable's first path segment against the bill type, throwing a business exception when parsing
 * fails or a field is missing. execute fills one value map from the bill header, while
 * executeEntry builds one map per row of the first entry named by a filter and returns true when
 * any row gives true. Both paths share one CAExpressionContext and overwrite its entity and
 * replace function on every call, and function instances are created against that same context.
 */
package kd.bos.service.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ca.util.FilterFieldUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.getvaluemode.FieldVariable;
import kd.bos.service.botp.track.getvaluemode.ReplaceVerValue;

/**
 * 公式解析计算类
 */
public class CAFormulaExecutor implements IFormulaMode {

    private static Log log = LogFactory.getLog(CAFormulaExecutor.class);

    // 公式计算上下文信息
    protected BillEntityType mainType;
    /**
     * Formula text as given; expr, vars and funcs are all derived from it once, in the
     * constructor.
     */
    protected String formula;
    protected Expr expr;
    /**
     * One entry per variable in the formula, in the order the engine extracted them.
     */
    protected List<FieldVariable> vars = new ArrayList<FieldVariable>();
    protected FunctionManage funcLib;
    /**
     * Names of functions found in the parsed expression; only those also in funcLib become
     * instances at run time.
     */
    protected Set<String> funcs = new HashSet<String>();
    /**
     * Single context reused by every evaluation on this instance.
     */
    protected CAExpressionContext expContext;

    public CAFormulaExecutor(BillEntityType mainType, String formula, FunctionManage funcLib) {
        this.mainType = mainType;
        this.formula = formula;
        this.funcLib = funcLib;
        this.expContext = new CAExpressionContext();
        // Runs last, after mainType, formula and funcLib are set, since it reads all three.
        compileFormula();
    }

    public String getFormula() {
        return formula;
    }

    @Override
    public List<FieldVariable> getVars() {
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }

    /**
     * 执行公式，返回结果
     *
     * @param dataEntity
     * @return
     */
    @Override
    public Object execute(DynamicObject dataEntity) {
        // An empty anonymous ReplaceVerValue is passed, so only its inherited behaviour applies.
        return this.execute(dataEntity, new ReplaceVerValue() {
        });
    }


    @Override
    public Object execute(DynamicObject dataEntity, ReplaceVerValue replaceFunc) {
        // The entity must be set before getVarValues, which reads from the context.
        expContext.setDataEntity(dataEntity);
        expContext.setReplaceFunc(replaceFunc);
        //准备环境变量
        Map<String, Object> ctx = this.getVarValues(expContext);
        // Null is passed to the engine when the formula uses no user-defined functions.
        BOSUDFunction[] funcInstances = this.createUDFunctions(expContext);
        return FormulaEngine.execExcelFormula(this.expr, ctx, funcInstances);
    }

    /**
     * The result is true as soon as one row set evaluates to Boolean true; non-Boolean results
     * count as no match, and an empty row list gives false.
     */
    public Boolean executeEntry(DynamicObject dataEntity, FilterBuilder filterBuilder) {
        expContext.setDataEntity(dataEntity);
        expContext.setReplaceFunc(new ReplaceVerValue() {
        });
        // Also changes the context's data entity while it runs; rowEntities gets the entity of each
        // value map, in the same order.
        List<DynamicObject> rowEntities = new ArrayList<>(10);
        List<Map<String, Object>> ctxList = this.getEntryVarValues(expContext, filterBuilder, rowEntities);
        BOSUDFunction[] funcInstances = this.createUDFunctions(expContext);
        Iterator<DynamicObject> rowIterator = rowEntities.iterator();
        for (Map<String, Object> ctx : ctxList) {
            // The functions share the context, so they read the row being evaluated.
            expContext.setDataEntity(rowIterator.next());
            Object value = FormulaEngine.execExcelFormula(this.expr, ctx, funcInstances);
            if (value instanceof Boolean) {
                if ((Boolean) value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty entryKey means no entry was found; then one value map is built from the header
     * entity alone.
     */
    private List<Map<String, Object>> getEntryVarValues(CAExpressionContext expContext, FilterBuilder filterBuilder,
                                                        List<DynamicObject> rowEntities) {
        // 按第一个涉及的分录展开，每行分录生成一组变量值
        FilterObject filterObject = filterBuilder.getFilterObject();
        // Field key to owning entity key, built from the filter's fields and from custom compare
        // values.
        Map<String, FilterField> allFilterFields = filterObject.getAllFilterFields();
        Map<String, EntityType> allEntities = this.mainType.getAllEntities();
        DynamicObject dataEntity = expContext.getDataEntity();
        String entryKey = "";
        DynamicObjectCollection entryDataEntityCol = null;
        Map<String, String> allFieldEntityMap = buildAllFieldMap(allFilterFields, filterObject);
        // The map is a HashMap, so when several entries are referenced, which one counts as first
        // depends on its iteration order.
        for (String fieldEntityKey : allFieldEntityMap.values()) {
            EntityType entityType = allEntities.get(fieldEntityKey);
            if (entityType instanceof EntryType) {
                // 找到第一个分录实体
                entryKey = fieldEntityKey;
                entryDataEntityCol = (DynamicObjectCollection) dataEntity.get(entryKey);
                break;
            }
        }
        // 返回值
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        List<FieldVariable> vars = this.getVars();
        // A missing entry collection falls back to the header; an existing but empty collection
        // builds no maps, so executeEntry then returns false.
        if (entryDataEntityCol == null) {
            // 无分录 过滤条件使用主实体
            buildResultList(expContext, allFieldEntityMap, dataEntity,
                entryKey, vars, resultList, null);
            rowEntities.add(dataEntity);
            return resultList;
        }
        // One value map per entry row, in collection order.
        for (DynamicObject entryDataEntity : entryDataEntityCol) {
            buildResultList(expContext, allFieldEntityMap, dataEntity,
                entryKey, vars, resultList, entryDataEntity);
            rowEntities.add(entryDataEntity);
        }
        return resultList;
    }

    private Map<String, String> buildAllFieldMap(Map<String, FilterField> allFilterFields, FilterObject filterObject) {
        // 组装字段对应的实体Key
        Map<String, String> resultMap = new HashMap<>(allFilterFields.size());
        // Each filter field is first mapped to the entity key it reports.
        for (Map.Entry<String, FilterField> entry : allFilterFields.entrySet()) {
            FilterField filterField = entry.getValue();
            String fieldEntityKey = filterField.getEntityKey();
            resultMap.put(entry.getKey(), fieldEntityKey);
        }
        // 比较类型(自定义类型)
        Set<String> fieldCompareTypeIds = FilterFieldUtil.getFieldCompareTypeIds(filterObject);
        // For rows whose compare type is custom, the compared values are themselves field keys;
        // each is mapped to its entity via the main type and overrides any earlier mapping.
        List<FilterRow> filterRows = filterObject.getFilterRows();
        // 比较值(自定义类型)
        for (FilterRow filterRow : filterRows) {
            if (!fieldCompareTypeIds.contains(filterRow.getCompareType().getId())) {
                continue;
            }
            for (String fieldKey : filterRow.getValue()) {
                String entityKeyFromMainEntity = FilterFieldUtil.getEntityKeyFromMainEntity(this.mainType, fieldKey);
                resultMap.put(fieldKey, entityKeyFromMainEntity);
            }
        }
        return resultMap;
    }

    private void buildResultList(CAExpressionContext expContext, Map<String, String> allFieldEntityMap,
                                 DynamicObject dataEntity, String entryKey, List<FieldVariable> vars,
                                 List<Map<String, Object>> resultList, DynamicObject entryDataEntity) {

        // Result keys are the formula's original variable names, even when the entry prefix is
        // removed for lookup.
        Map<String, Object> resultMap = new HashMap<>(16);
        for (FieldVariable var : vars) {
            String varFieldKey = var.getVar();
            String[] varKeyAry = varFieldKey.split("\\.");
            // Example: with entryKey "entryentity", the variable "entryentity.qty" is looked up as
            // "qty"; "billno" has one segment and stays as it is.
            if (varKeyAry.length > 1 && entryKey.equals(varKeyAry[0])) {
                // 去掉分录Key
                varFieldKey = Arrays.stream(varKeyAry).skip(1).collect(Collectors.joining("."));
            }
            // The map is keyed by the full filter field name, such as "entryentity.qty".
            String varFieldEntityKey = allFieldEntityMap.get(var.getVar());
            OutValue<Object> value = new OutValue<>();
            // A field owned by the chosen entry is read from the current row, anything else from
            // the header. When no entry was found, entryKey is "" and fields not in the map give
            // null, so they are read from the header.
            if (entryKey.equals(varFieldEntityKey)) {
                expContext.setDataEntity(entryDataEntity);
            } else {
                expContext.setDataEntity(dataEntity);
            }
            // The boolean result is ignored here; a failed lookup leaves the OutValue at its
            // initial value.
            expContext.tryGetValue(varFieldKey, value);
            Object item = value.get();
            if (item instanceof String) {
                item = ((String) item).trim();
            }
            // String values are trimmed before storage, matching getVarValues.
            resultMap.put(var.getVar(), item);
        }
        resultList.add(resultMap);
    }

    /**
     * 解析公式，获取相关信息
     */
    protected final void compileFormula() {

        // Variables are extracted before parsing; any Throwable from extraction, parsing or the
        // function visitor is wrapped in a business exception holding the formula and the cause
        // message.
        String[] varStrings;
        try {
            //提前 提取变量
            varStrings = FormulaEngine.extractVariables(formula);
            this.expr = FormulaEngine.parseFormula(this.formula);
            // 找出内置的函数
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            // The visitor walks the parsed tree and collects the names of the user-defined
            // functions it calls.
            expr.accept(funVisitor);
            funcs.addAll(funVisitor.getFuncNames());
        } catch (Throwable exp) {
            String message = String.format(ResManager.loadKDString("%1$s \r\n表达式解析出错：%2$s。",
                "CAFormulaExecutor_0", "bos-ca"),
                this.formula, exp.getMessage());
            throw new KDBizException(exp, BosErrorCode.expressionParseFailed, message);
        }
        // 找出公式涉及的字段，及关联关系
        for (String varString : varStrings) {
            // Example: "entryentity.qty" splits into ["entryentity", "qty"]; only the first
            // segment is resolved against the bill type.
            String[] keyItems = StringUtils.split(varString, ".");
            FieldVariable var = buildVarMode(varString, keyItems);
            vars.add(var);
        }
    }

    /**
     * Resolves the first path segment by property lookup, then by the bill type's own property
     * map; when both fail it throws, naming the bill's display name and the variable.
     */
    protected FieldVariable buildVarMode(String varString, String[] keyItems) {
        // 构造变量元素
        FieldVariable var = null;
        // 字段路径
        IDataEntityProperty property = mainType.findProperty(keyItems[0]);
        // 主单据第一级字段
        if (property == null && mainType.getProperties().containsKey(keyItems[0])) {
            property = mainType.getProperties().get(keyItems[0]);
        }
        if (property != null) {
            var = new FieldVariable(varString, keyItems, property);
        } else {
            throw new KDBizException(String
                .format(ResManager.loadKDString("在单据(%1$s)上找不到字段(%2$s)",
                        "CAFormulaExecutor_1", "bos-ca"), this.mainType.getDisplayName().toString(),
                    varString));
        }
        return var;
    }

    /**
     * Builds the engine's variable map for the whole bill from the context's entity; every
     * variable gets a key.
     */
    protected Map<String, Object> getVarValues(CAExpressionContext expContext) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        for (FieldVariable var : this.getVars()) {
            OutValue<Object> value = new OutValue<Object>();
            // A failed lookup, such as having no data entity, stores null so the engine still sees
            // the variable.
            if (!expContext.tryGetValue(var.getVar(), value)) {
                //取不到值时变量默认空值
                ctx.put(var.getVar(), null);
                continue;
            }
            Object item = value.get();
            // Surrounding spaces are removed, so " A01 " compares equal to "A01" in the formula.
            if (item instanceof String) {
                item = ((String) item).trim();
            }
            ctx.put(var.getVar(), item);
        }
        return ctx;
    }

    /**
     * Returns null when no functions were found, otherwise one instance per name known to funcLib;
     * unknown names are skipped.
     */
    private BOSUDFunction[] createUDFunctions(CAExpressionContext expContext) {
        if (getFuncs().isEmpty()) {
            return null;
        } else {
            List<BOSUDFunction> instances = new ArrayList<>();
            for (String funcName : getFuncs()) {
                // Each instance comes from getInstance on the registered function, passing the
                // shared context.
                if (this.funcLib.getFuncMap().containsKey(funcName)) {
                    BOSUDFunction instance = ((BOSUDFunction) this.funcLib.getFuncMap().get(funcName))
                        .getInstance(expContext);
                    instances.add(instance);
                }
            }
            return instances.toArray(new BOSUDFunction[instances.size()]);
        }
    }

}
