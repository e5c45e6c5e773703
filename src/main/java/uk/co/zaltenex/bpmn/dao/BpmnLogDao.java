package uk.co.zaltenex.bpmn.dao;

import java.util.List;

import javax.annotation.Resource;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import uk.co.zaltenex.bpmn.context.BPMNContextHolder;
import uk.co.zaltenex.bpmn.domain.BPMNLog;

/**
 * Utility class to interact with BPMN logs.
 *
 */
@Repository
public class BpmnLogDao {
	@Resource BPMNContextHolder	mBPMNContextHolder;
	
	/** Finds the latest log by the message FK. Will create a new one if none is found. */
	public BPMNLog getOrCreateLog(Long aBpmnMessagePK) {
		Session session = mBPMNContextHolder.getSessionFactory().getCurrentSession();		
		// The highest pk is taken as the latest log for the message.
		List<BPMNLog> logs = session.createCriteria(BPMNLog.class)
				.add(Restrictions.eq("bpmnMessageFk", aBpmnMessagePK))
				.addOrder(Order.desc("pk"))
				.setMaxResults(1)
				.list();
		if(logs.isEmpty()) { 
			BPMNLog log = new BPMNLog();
			// The new log is not saved here. The caller must pass it to saveOrUpdate to persist
			// it.
			log.setBpmnMessageFk(aBpmnMessagePK);
			return log;
		}
		return logs.get(0);
	}

	/** Gets a log by FK */
	public BPMNLog getByBpmnMessageFk(Long aBpmnMessageFk) {
		Session session = mBPMNContextHolder.getSessionFactory().getCurrentSession();		
		// The limit of one keeps uniqueResult from failing on several logs. Returns null if none
		// exist.
		return (BPMNLog) session.createCriteria(BPMNLog.class).add(Restrictions.eq("bpmnMessageFk", aBpmnMessageFk))
				.addOrder(Order.desc("pk"))
				.setMaxResults(1)
				.uniqueResult();
	}
	
	/** Saves or updates a bpmn log */
	public void saveOrUpdate(BPMNLog aBPMNLog) {
		mBPMNContextHolder.getSessionFactory().getCurrentSession().saveOrUpdate(aBPMNLog);
	}
}
