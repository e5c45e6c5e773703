package uk.co.zaltenex.bpmn.domain;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * What the application's message entities extend. The framework records on it the process that
 * runs for the message. Mapped by field, so the field names are the property names.
 */
@MappedSuperclass
public abstract class BPMNMessage {
	@Id @GeneratedValue
	Long pk;
	String processInstanceId;
	String processDefId;

	public Long getPk() {
		return pk;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String aProcessInstanceId) {
		processInstanceId = aProcessInstanceId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String aProcessDefId) {
		processDefId = aProcessDefId;
	}
}
