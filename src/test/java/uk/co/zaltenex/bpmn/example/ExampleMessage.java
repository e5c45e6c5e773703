package uk.co.zaltenex.bpmn.example;

import javax.persistence.Entity;

import uk.co.zaltenex.bpmn.domain.BPMNMessage;

/**
 * The application's message entity.
 */
@Entity
public class ExampleMessage extends BPMNMessage {
}
