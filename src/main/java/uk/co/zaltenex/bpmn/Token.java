package uk.co.zaltenex.bpmn;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import uk.co.zaltenex.bpmn.domain.BPMNMessage;
import uk.co.zaltenex.bpmn.exception.BPMNException;

/**
 * A payload for BPMN to utilise within the process.
 * 
 * This can be utilised by putting values here in the process tasks using JUEL.
 * 
 * This token may be set persistent such that it will be saved across several clock cycles or non-persistent such that it has a lifetime of only the current clock cycle.
 */
public final class Token {
	/*
	 * Internal class to represent a persistent variable on a token.
	 */
	final class PersistentVariable {
		/**
		 * The class name is kept so the JSON can be parsed back into the same raw class.
		 */
		String type;
		String json;
		/**
		 * Transient, so only type and JSON are serialised. It is rebuilt from the JSON on first
		 * read.
		 */
		transient Object object;
	}

	/**
	 * BPMN variables used. These will be protected and stored away from regular variables.
	 */
	public enum CONST {
		BPMN_CURRENT_PAYLOAD,
		BPMN_CURRENT_HEADERS,
		BPMN_TOKEN,
		
		BPMN_LOG_WRITTEN,
		BPMN_TASK_LOG,
		
		BPMN_MESSAGE,
		BPMN_MESSAGE_PK,
		BPMN_MESSAGE_CLASS,
		
		BPMN_PROCESS_INSTANCE_ID,
		BPMN_PROCESS_DEF_ID
	}
	
	private static final Gson GSON = new Gson();
	
	Map<String, PersistentVariable>	mPersistentVariables = new HashMap<>();
	/**
	 * Excluded from serialisation, so these values last only while this token instance lives.
	 */
	transient Map<String,Object>	mNonPersistentVariables = new HashMap<>();
	
	/**
	 * Sets a persistent variable for this token object.
	 * @param aVariableName : The name. Utilised in JUEL and other options such as gateway values.
	 * @param aObject : The value.
	 */
	public Token setPersistentVariable(Enum aVariableName, Object aObject) {
		// aObject must not be null, because getClass is called on it.
		PersistentVariable pvar = new PersistentVariable();
		pvar.object = aObject;
		pvar.type = aObject.getClass().getTypeName();
		// The JSON is taken now, so later changes to a mutable value are not stored unless it is
		// set again.
		pvar.json = GSON.toJson(pvar.object);
		mPersistentVariables.put(aVariableName.name(), pvar);
		return this;
	}
	
	/**
	 * Sets a non-persistent variable for this token. It will be lost after the current process cycle.
	 */
	public Token setNonPersistentVariable(Enum aVariableName, Object aObject) {
		mNonPersistentVariables.put(aVariableName.name(), aObject);
		return this;
	}
	
	/**
	 * Gets a persistent variable on this token.
	 */
	public <T> T getPersistentVariable(Enum aVariableName) {
		return getPersistentVariable(aVariableName.name());
	}
	
	@SuppressWarnings("unchecked")
	private <T> T getPersistentVariable(String aVariableName) {
		PersistentVariable pvar = mPersistentVariables.get(aVariableName);
		if(pvar == null) return null;
		// Lazily rebuild the object from its JSON after the token has been deserialised
		if(pvar.object == null) {
			try {
				// Only the raw class is known, so generic contents come back as Gson's defaults,
				// e.g. numbers inside a List become Double.
				Class<?> clazz = Class.forName(pvar.type);
				pvar.object = GSON.fromJson(pvar.json, clazz);
			} catch (ClassNotFoundException aEx) {
				// Wrapped so callers need not handle a checked exception when a stored class can
				// no longer be loaded.
				throw new BPMNException(aEx);
			}
		}

		return (T) pvar.object; 
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getNonPersistentVariable(Enum aVariableName) {
		return (T) mNonPersistentVariables.get(aVariableName.name());
	}

	/**
	 * HTTP proxy specific. Will set the payload of the current request.
	 */
	public void setCurrentPayload(byte[] aBytes) {
		mNonPersistentVariables.put(CONST.BPMN_CURRENT_PAYLOAD.name(), aBytes);
	}
	
	public byte[] getCurrentPayload() {
		return (byte[]) mNonPersistentVariables.get(CONST.BPMN_CURRENT_PAYLOAD.name());
	}
	
	/**
	 * HTTP proxy specific. Will set all headers.
	 */
	public void setCurrentHeaders(Map<String,Object> aHeaders) {
		mNonPersistentVariables.put(CONST.BPMN_CURRENT_HEADERS.name(), aHeaders);
	}
	
	@SuppressWarnings("unchecked")
	public Map<String,Object> getCurrentHeaders() {
		return (Map<String, Object>) mNonPersistentVariables.get(CONST.BPMN_CURRENT_HEADERS.name());
	}
	
	/**
	 * HTTP proxy specific. Will get a single header within the map.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCurrentHeader(String aName) {
		// Headers must have been set first. Otherwise the map is null and this throws
		// NullPointerException.
		return (T) ((Map<String,Object>) mNonPersistentVariables.get(CONST.BPMN_CURRENT_HEADERS.name())).get(aName);
	}
	
	/**
	 * Will get a persistent variable from the token.
	 */
	public Object getPersistentVar(String aName) {
		return getPersistentVariable(aName);
	}

	/**
	 * Will get a non persistent variable from the token.
	 */
	public Object getNonPersistentVar(String aName) {
		return mNonPersistentVariables.get(aName);
	}

	public void setBPMNMessage(BPMNMessage aBPMNMessage) {
		// The pk must not be null. Only the pk and class name persist.
		setPersistentVariable(CONST.BPMN_MESSAGE_PK, aBPMNMessage.getPk());
		setPersistentVariable(CONST.BPMN_MESSAGE_CLASS, aBPMNMessage.getClass().getCanonicalName());
		// The message object itself is non-persistent, so getBPMNMessage returns null once the
		// token is rebuilt, until it is set again.
		setNonPersistentVariable(CONST.BPMN_MESSAGE, aBPMNMessage);
	}

	public BPMNMessage getBPMNMessage() {
		return (BPMNMessage) mNonPersistentVariables.get(CONST.BPMN_MESSAGE.name());
	}
}
