/*
 * Carries the inputs of a signing command: the entity number, the documents, a callback, and two
 * flags that default to true. The three-argument constructor leaves both flags at true. The
 * five-argument one chains to it and then overrides them, and only schemeFilter can be changed
 * later through its setter.
 */
package kd.bos.servicehelper.ca;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.operate.SignOperateCallback;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SignCommandParam implements Serializable {
	
	private String entityNumber;
	
	private SignOperateCallback signOperateCallback;
	
	private DynamicObjectCollection docs;
	
	private boolean clearPin = true;
	
	private boolean schemeFilter = true;
	
	public SignCommandParam(String entityNumber, DynamicObjectCollection docs, SignOperateCallback callback) {
		this.entityNumber = entityNumber;
		this.signOperateCallback = callback;
		this.docs = docs;
	}
	
	public SignCommandParam(String entityNumber, DynamicObjectCollection docs, SignOperateCallback callback,
			boolean clearPin, boolean schemeFilter) {
		// Chaining keeps the three shared fields assigned in one place before the flags are
		// overridden.
		this(entityNumber, docs, callback);
		this.clearPin = clearPin;
		this.schemeFilter = schemeFilter;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public SignOperateCallback getSignOperateCallback() {
		return signOperateCallback;
	}

	public DynamicObjectCollection getDocs() {
		return docs;
	}

	public boolean isClearPin() {
		return clearPin;
	}

	public boolean isSchemeFilter() {
		return schemeFilter;
	}

	public void setSchemeFilter(boolean schemeFilter) {
		this.schemeFilter = schemeFilter;
	}
}
