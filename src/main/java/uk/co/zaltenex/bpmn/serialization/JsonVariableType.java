/*
 * Stores process variables as UTF-8 JSON bytes through the engine's byte-array storage. One shared
 * Gson writes any value and reads it back as the configured target class. Each instance claims
 * null and any value whose class canonical name equals its type name.
 */
package uk.co.zaltenex.bpmn.serialization;

import com.google.gson.Gson;

import org.activiti.engine.impl.variable.ByteArrayType;
import org.activiti.engine.impl.variable.ValueFields;

import uk.co.zaltenex.bpmn.exception.BPMNException;

public final class JsonVariableType extends ByteArrayType {
	static final Gson GSON = new Gson();

	String mTypeName;
	protected Class<?> mTargetClass;

	public JsonVariableType(String aTypeName,Class aTargetClass) {
		this.mTypeName = aTypeName;
		this.mTargetClass = aTargetClass;
	}

	public String getTypeName() {
		return mTypeName;
	}

	public boolean isCachable() {
		return true;
	}

	public Object getValue(ValueFields valueFields) {
		try {
			byte[] bytes = valueFields.getBytes();
			return GSON.fromJson(new String(bytes,"UTF-8"),mTargetClass);
		} catch (Exception aEx) {
			throw new BPMNException("Unable deserialize class: " + getClass().getCanonicalName(),aEx);
		}
	}

	@Override
	public void setValue(Object value,ValueFields valueFields) {
		try {
			String json = GSON.toJson(value);
			// The JSON is encoded to bytes before it is handed to the parent, so the parent stores
			// it like any other byte array.
			super.setValue(json.getBytes("UTF-8"),valueFields);
		} catch (Exception aEx) {
			throw new BPMNException("Unable to serialize class: " + getClass().getCanonicalName(),aEx);
		}
	}

	public boolean isAbleToStore(Object value) {
		if (value==null) return true; 
		return value.getClass().getCanonicalName().equals(mTypeName);
	}



}
