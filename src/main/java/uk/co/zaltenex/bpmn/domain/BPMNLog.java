package uk.co.zaltenex.bpmn.domain;

import java.nio.charset.StandardCharsets;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * The task log of a message's process, kept as UTF-8 JSON bytes. Mapped by field, so the field
 * names are the property names the criteria use.
 */
@Entity
public class BPMNLog {
	@Id @GeneratedValue
	Long pk;
	Long bpmnMessageFk;
	@Lob
	byte[] content;

	public void setBpmnMessageFk(Long aBpmnMessageFk) {
		bpmnMessageFk = aBpmnMessageFk;
	}

	public void setContentFromString(String aContent) {
		content = aContent.getBytes(StandardCharsets.UTF_8);
	}

	public String getContentAsString() {
		return new String(content, StandardCharsets.UTF_8);
	}
}
