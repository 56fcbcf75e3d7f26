/*
 * Runs after an upgrade SQL file and copies permission item grants for three forms through
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Each mapping row holds five values: the form
 * id, a fixed item id, the same form id again, a per-row item id, and a Long array with one
 * PermHelperConst entry id. A single StringBuilder collects the helper's log text and is emptied
 * between forms, so each info line covers one form. The forms are processed in order, and any
 * exception stops the remaining ones.
 */
package kd.bos.ca.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 数字认证模块权限升级实现类
 */
public class CaPermissionUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(CaPermissionUpgradeServiceImpl.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The level is set to warning before any work starts. Nothing in this method changes it
		// afterwards.
		result.setEl("warning");
		try {
			String formId = "bd_usercredentials";
			List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
					{formId,"47150e89000000ac",formId,"3A9TI9IWBB/L",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"4MJTD7VHPZW7",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"4MJT=P7S2GDJ",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"4MJTFWVYAR31",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
			});
			// This builder is shared by all three forms. Calling setLength(0) before each later
			// call keeps the previous form's text out of the next log line.
			StringBuilder builder = new StringBuilder();
			PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList , builder);
			logger.info("表单formId={}权限升级完成，日志：{}", formId, builder.toString());

			// Both formId and the list variable are reused. Each block therefore builds its rows
			// with the form id assigned just above it.
			formId = "ca_schemes";
			oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
					{formId,"47150e89000000ac",formId,"47156aff000000ac",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"4715a0df000000ac",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"4715e1f1000000ac",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"44VNOPSJGB1L",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"44VNIYD7DN9+",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
			});
			builder.setLength(0);
			PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList , builder);
			logger.info("表单formId={}权限升级完成，日志：{}", formId, builder.toString());

			formId = "ca_config_provider";
			oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
					{formId,"47150e89000000ac",formId,"4715a0df000000ac",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"47156aff000000ac",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
					{formId,"47150e89000000ac",formId,"4715e1f1000000ac",new Long[] {PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
			});
			builder.setLength(0);
			PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList , builder);
			logger.info("表单formId={}权限升级完成，日志：{}", formId, builder.toString());
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			logger.error("表单权限升级完成出错", e);
		}
		return result;
	}
}
