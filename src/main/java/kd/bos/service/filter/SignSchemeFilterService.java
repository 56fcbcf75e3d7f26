/*
 * Filters business documents by the filter condition of a signing scheme before signing or sign
 * verification. Each entry point fetches the scheme's FilterBuilder for a form id through
 * SignService and uses only the first built filter script. When that script is non-blank and the
 * entity is a bill type, each document is evaluated in memory by a CAFormulaExecutor.
 * buildDataInDB instead runs the condition as a database query limited to the documents' primary
 * keys. getFilterFields lists the fields the formula reads, and every path returns its input
 * unchanged when no condition applies.
 */
package kd.bos.service.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.function.FunctionManage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.service.botp.track.getvaluemode.FieldVariable;

/**
 * <p>方案信息过滤</p>
 */
public class SignSchemeFilterService {
	private static Log log = LogFactory.getLog(SignSchemeFilterService.class);

	private static final String SCHEME_ENTITY = "sign_scheme";

	private static final String FILTERCONDITION = "filtercondition";

	/**
	 * 单据级签署方案过滤
	 * 
	 * @param entityType
	 * @param opKey
	 * @param successObjs
	 * @return
	 */
	public static DynamicObject[] getDataBySignFilter(MainEntityType entityType, String opKey, DynamicObject[] successObjs) {
		// 参数校验
		if (successObjs == null || successObjs.length == 0) {
			// A null or empty array is handed back as is, so callers still need to handle null.
			return successObjs;
		}

		DynamicObjectCollection cols = new DynamicObjectCollection();
		// The array is wrapped in a collection because getOpSignResult takes a
		// DynamicObjectCollection.
		cols.addAll(Arrays.asList(successObjs));
		String formId = entityType.getName();
		//查询签署验签（单据级）
		Map<String, Boolean> signResult = SignService.getOpSignResult(formId, opKey, cols);
		// Auto-unboxing throws NullPointerException if the map lacks the "sign" or "verifySign"
		// key.
		boolean sign = signResult.get("sign");
		boolean verifySign = signResult.get("verifySign");
		//判断是否签署验签方案
		if (sign || verifySign) {
			// Scheme filtering runs only when the operation needs signing or verification;
			// otherwise every document passes through.
			FilterBuilder filterBuilder = SignService.getSignSchemeFilter(formId);
			//获取过滤表达式
			if (filterBuilder == null) {
				return successObjs;
			}
			String[] filterScripts = filterBuilder.buildFilterScript();
			// Only the first generated script is used as the filter expression.
			String gridFilterString = filterScripts[0];

			//如果配置了过滤条件，则对当前所操作的单据列表进行过滤
			if (StringUtils.isNotBlank(gridFilterString) && entityType instanceof BillEntityType) {
				//公式解析
				FunctionManage func = FunctionManage.get();
				List<DynamicObject> filterCols = new ArrayList<>(10);
				CAFormulaExecutor formulaExecute = new CAFormulaExecutor((BillEntityType) entityType, gridFilterString, func);

				for (DynamicObject obj : successObjs) {
					// Matching documents keep their input order; for example, with three documents
					// where only the second matches, a one-element array is returned.
					boolean isMatch = buildEntryDataInMemory(obj, formulaExecute, filterBuilder);
					if (isMatch) {
						filterCols.add(obj);
					}
				}

				return filterCols.toArray(new DynamicObject[filterCols.size()]);
			}
		}
		// A blank condition or a non-bill entity returns the original array itself, not a copy.
		return successObjs;
	}
	
	/**
	 * 在内存对数据进行匹配处理,filterBuilder的gridFilterString表达式配置中使用了分录级别的字段的情况，
	 * 该方法获取匹配上的主单分录级别处理
	 * @param dynamicObject
	 * @param formulaExecute
	 * @param filterBuilder
	 * @return
	 */
	private static boolean buildEntryDataInMemory(DynamicObject dynamicObject, 
			CAFormulaExecutor formulaExecute, FilterBuilder filterBuilder){
		// 匹配成功的dy，处理完成过滤表达式成为与单据级相同的表达式，那么需要内存里面计算数据，处理dy，
		return formulaExecute.executeEntry(dynamicObject, filterBuilder);
	}
	
	/**
	 * 按签署方案单据级过滤条件在内存中过滤数据
	 * 
	 * @param entityType
	 * @param successObjs
	 * @param formId
	 * @return
	 */
	public static DynamicObjectCollection getDataBySignFilter(MainEntityType entityType, DynamicObjectCollection successObjs,
			String formId) {
		// Unlike the array overload, this does not check getOpSignResult, so it filters whenever a
		// scheme filter exists; successObjs must be non-null once a non-blank condition applies,
		// because it is iterated.
		FilterBuilder filterBuilder = SignService.getSignSchemeFilter(formId);
		//获取过滤表达式
		if (filterBuilder == null) {
			return successObjs;
		}
		String[] filterScripts = filterBuilder.buildFilterScript();
		String gridFilterString = filterScripts[0];
		
		//如果配置了过滤条件，则对当前所操作的单据列表进行过滤
		if (StringUtils.isNotBlank(gridFilterString) && entityType instanceof BillEntityType) {
			//公式解析
			FunctionManage func = FunctionManage.get();
			CAFormulaExecutor formulaExecute = new CAFormulaExecutor((BillEntityType) entityType, gridFilterString, func);
			DynamicObjectCollection filterCols = new DynamicObjectCollection();

			for (DynamicObject obj : successObjs) {
				boolean isMatch = buildEntryDataInMemory(obj, formulaExecute, filterBuilder);
				if (isMatch) {
					filterCols.add(obj);
				}
			}
			return filterCols;
		}
		return successObjs;
	}
	
	
	/**
	 * 将搜集的字段集合以list返回
	 * @param entityType
	 * @return
	 */
	public static List<String> getFilterFields(MainEntityType entityType) {
		FilterBuilder filterBuilder = SignService.getSignSchemeFilter(entityType.getName());
		List<String> filterFields = new ArrayList<>();
		if (filterBuilder == null) {
			return filterFields;
		}
		// Non-bill entity types get an empty list even when a scheme filter exists.
		if(entityType instanceof BillEntityType) {
			String[] filterScripts = filterBuilder.buildFilterScript();
			String gridFilterString = filterScripts[0];
			
			//如果配置了过滤条件，则对当前所操作的单据列表进行过滤
			if (StringUtils.isNotBlank(gridFilterString)) {
				//公式解析
				FunctionManage func = FunctionManage.get();
				CAFormulaExecutor formulaExecute = new CAFormulaExecutor((BillEntityType) entityType, gridFilterString, func);
				List<FieldVariable> vars = formulaExecute.getVars();
				for (FieldVariable var : vars) {
					// One name per variable, in the order and with any duplicates that getVars
					// returns.
					filterFields.add(var.getVar());
				}
			}
			return filterFields;
		}
		return filterFields;
	}
	
	/**
	 * 根据过滤条件从数据库中获取数据集合，将cols的数据进行过滤，返回符合过滤条件的数据
	 * @param formId
	 * @param cols
	 * @param filterBuilder
	 * @return
	 */
	public static List<DynamicObject> buildDataInDB(String formId, List<DynamicObject> cols, FilterBuilder filterBuilder){
		if(cols == null || cols.isEmpty()) {
			// A null or empty input is returned unchanged and no query runs.
			return cols;
		}
		List<DynamicObject> filterCols = new ArrayList<>();
		
		MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
		// The key field name comes from metadata, so the IN filter matches whatever the entity's
		// primary key is called.
		String pk = dt.getPrimaryKey().getName();
		List<Object> pkIds = new ArrayList<>(cols.size());
		for (DynamicObject col : cols) {
			pkIds.add(col.getPkValue());
		}
		
		List<Object> filterIds = new ArrayList<>();
		// buildFilter must run before getQFilter so the QFilter reflects the scheme condition.
		filterBuilder.buildFilter(true);
		// The key filter keeps the query to the given documents; for example, with ids 1, 2, 3 and
		// a condition matching 1 and 3, only those two come back.
		QFilter[] qFilters = new QFilter[] {filterBuilder.getQFilter(),new QFilter(pk, "in", pkIds)};
		filterIds.addAll(getFilterData(dt, qFilters));
		
		for (DynamicObject col : cols) {
			Object pkId = col.getPkValue();
			// This keeps documents in input order; List.contains is a linear scan for each
			// document.
			if(filterIds.contains(pkId)) {
				filterCols.add(col);
			}
		}
		return filterCols;
	}
	
	/**
	 * 根据条件返回符合条件的数据ID
	 * @param type
	 * @param filters
	 * @return
	 */
	private static List<Object> getFilterData(DynamicObjectType type, QFilter[] filters) {
        List<Object> idList = new ArrayList<>();
        // Only the id column is read, and try-with-resources closes the DataSet even if iteration
        // throws.
        try (DataSet ds = ORM.create().queryDataSet("SignService", type.getName(), "id", filters, null, -1,
                WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> idList.add(row.get(0)));
        }
        return idList;
    }

}
