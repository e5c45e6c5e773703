package uk.co.zaltenex.bpmn.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The last failure recorded for a message. Mapped by field, so the field names are the property
 * names the criteria use and the keys Gson writes into the history JSON.
 */
@Entity
public class BPMNError {
	@Id @GeneratedValue
	Long pk;
	Long BPMNMessageFk;
	@Column(length = 4000)
	String error;

	public void setBPMNMessageFk(Long aBPMNMessageFk) {
		BPMNMessageFk = aBPMNMessageFk;
	}

	public String getError() {
		return error;
	}

	public void setError(String aError) {
		error = aError;
	}
}
