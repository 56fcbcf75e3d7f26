/*
 * Holds the outcome of a signing command: the operation result plus the ids of documents that do
 * and do not need CA signing. Every field stays null until its setter is called, so readers must
 * check for null.
 */
package kd.bos.servicehelper.ca;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SignCommandResult implements Serializable {
	
	private OperationResult operationResult;
	
	//需要进行CA签名的单据ID列表
	private List<Object> needPkIds;

	//不需要进行CA签名的单据ID列表
	private List<Object> notNeedPkIds;

	public List<Object> getNeedPkIds() {
		return needPkIds;
	}

	public void setNeedPkIds(List<Object> needPkIds) {
		this.needPkIds = needPkIds;
	}

	public List<Object> getNotNeedPkIds() {
		return notNeedPkIds;
	}

	public void setNotNeedPkIds(List<Object> notNeedPkIds) {
		this.notNeedPkIds = notNeedPkIds;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}
	

}
