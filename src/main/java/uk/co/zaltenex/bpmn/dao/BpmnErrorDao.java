package uk.co.zaltenex.bpmn.dao;

import javax.annotation.Resource;

import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import uk.co.zaltenex.bpmn.context.BPMNContextHolder;
import uk.co.zaltenex.bpmn.domain.BPMNError;

/**
 * Utility class to interact with BPMN errors.
 * 
 */
@Repository
public class BpmnErrorDao {
	@Resource BPMNContextHolder	mBPMNContextHolder;
	
	/** Returns BPMN error by the message FK */
	public BPMNError getByBpmnMessageFk(Long aBpmnMessagePK) {
		// Needs a session bound to the current transaction. Returns null if none match, and throws
		// if more than one error has this message pk.
		return (BPMNError) mBPMNContextHolder.getSessionFactory().getCurrentSession().createCriteria(BPMNError.class)
				.add(Restrictions.eq("BPMNMessageFk", aBpmnMessagePK))
				.uniqueResult();
	}
}
