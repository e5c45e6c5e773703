package uk.co.zaltenex.bpmn.exception;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

import uk.co.zaltenex.bpmn.Token;
import uk.co.zaltenex.bpmn.context.BPMNContextHolder;
import uk.co.zaltenex.bpmn.domain.BPMNError;

/**
 * Records a failure of start, resume or a job as the BPMNError of the token's message. An
 * application may declare its own bean of this type instead.
 */
public class BPMNExceptionHandler {
	@Resource
	BPMNContextHolder mBPMNContextHolder;

	public void setBpmnContextHolder(BPMNContextHolder aBPMNContextHolder) {
		mBPMNContextHolder = aBPMNContextHolder;
	}

	/**
	 * Runs in a transaction of its own, so the error stays although the failed work rolled back.
	 * A later failure of the same message updates its one error row.
	 */
	public void handleException(Token aToken, Exception aException) {
		Long messagePk = aToken.getPersistentVariable(Token.CONST.BPMN_MESSAGE_PK);
		mBPMNContextHolder.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(final TransactionStatus aTransactionStatus) {
				Session session = mBPMNContextHolder.getSessionFactory().getCurrentSession();
				BPMNError bpmnError = (BPMNError) session.createCriteria(BPMNError.class)
						.add(Restrictions.eq("BPMNMessageFk", messagePk))
						.uniqueResult();
				if (bpmnError == null) {
					bpmnError = new BPMNError();
					bpmnError.setBPMNMessageFk(messagePk);
				}
				bpmnError.setError(StringUtils.abbreviate(ExceptionUtils.getRootCauseMessage(aException), 4000));
				session.saveOrUpdate(bpmnError);
			}
		});
	}
}
