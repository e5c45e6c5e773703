package uk.co.zaltenex.bpmn.context;

import com.google.gson.Gson;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import uk.co.zaltenex.bpmn.exception.BPMNExceptionHandler;

/**
 * Lazy spring context. Used to pull beans ad-hoc using config for a given named bean at start up.
 *
 */
@Component
public final class BPMNContextHolder {
	@Resource
	ApplicationContext mApplicationContext;

	/**
	 * The empty default makes each name optional. A blank name means lookup by type, which needs
	 * exactly one bean of that type.
	 */
	@Value("${bpmn.sessionFactory:}")
	String mSessionFactoryName;
	
	@Value("${bpmn.transactionTemplate:}")
	String mTransactionTemplateName;
	
	@Value("${bpmn.transactionManager:}")
	String mPlatformTransactionManagerName;
	
	@Value("${bpmn.taskExecutor:}")
	String mTaskExecutorName;
	
	/**
	 * Optional. If no handler bean exists, getBPMNExceptionHandler builds a default one.
	 */
	@Autowired(required = false)
	volatile BPMNExceptionHandler mBPMNExceptionHandler;
	
	/**
	 * One shared Gson instance. Gson can be used from several threads.
	 */
	Gson mGson = new Gson(); 

	/**
	 * Filled on first call rather than at startup, then reused for all later calls.
	 */
	SessionFactory mLazySessionFactory;
	TransactionTemplate mLazyTransactionTemplate;
	PlatformTransactionManager mLazyPlatformTransactionManager;
	TaskExecutor mLazyTaskExecutor;
	
	/** 
	 * The main data source used for queries and writing and reading process variables.
	 */
	public SessionFactory getSessionFactory() {
		if(mLazySessionFactory == null) {
			if(StringUtils.isBlank(mSessionFactoryName)) {
				// Spring throws here if there is no SessionFactory bean or more than one. Set
				// bpmn.sessionFactory to pick one by name.
				mLazySessionFactory = mApplicationContext.getBean(SessionFactory.class);
			} else {
				mLazySessionFactory = mApplicationContext.getBean(mSessionFactoryName, SessionFactory.class);
			}
		}
		return mLazySessionFactory;
	}

	public TransactionTemplate getTransactionTemplate() {
		if(mLazyTransactionTemplate == null) {
			if(StringUtils.isBlank(mTransactionTemplateName)) {
				mLazyTransactionTemplate = mApplicationContext.getBean(TransactionTemplate.class);
			} else {
				mLazyTransactionTemplate = mApplicationContext.getBean(mTransactionTemplateName, TransactionTemplate.class);
			}
		}
		return mLazyTransactionTemplate;
	}

	/**
	 * Used to commit a saved process variable in a thread safe way without transaction collisions. Try and use the transaction template method rather than trying this.
	 */
	public PlatformTransactionManager getPlatformTransactionManager() {
		if(mLazyPlatformTransactionManager == null) {
			if(StringUtils.isBlank(mPlatformTransactionManagerName)) {
				mLazyPlatformTransactionManager = mApplicationContext.getBean(PlatformTransactionManager.class);
			} else {
				mLazyPlatformTransactionManager = mApplicationContext.getBean(mPlatformTransactionManagerName, PlatformTransactionManager.class);
			}
		}
		return mLazyPlatformTransactionManager;
	}
	
	/**
	 * Some tasks are asynchronous and will have tasks run on separate threads. These will need a task executor.
	 */
	public TaskExecutor getTaskExecutor() {
		if(mLazyTaskExecutor == null) {
			if(StringUtils.isBlank(mTaskExecutorName)) {
				mLazyTaskExecutor = mApplicationContext.getBean(TaskExecutor.class);
			} else {
				mLazyTaskExecutor = mApplicationContext.getBean(mTaskExecutorName, TaskExecutor.class);
			}
		}
		return mLazyTaskExecutor;
	}		
	
	/**
	 * For internal use by BPMN framework
	 */
	public BPMNExceptionHandler getBPMNExceptionHandler() {
		if(mBPMNExceptionHandler == null) {
			synchronized(this) {
				if(mBPMNExceptionHandler == null) {
					BPMNExceptionHandler handler = new BPMNExceptionHandler();
					// The handler gets this holder so it resolves the same configured beans.
					handler.setBpmnContextHolder(this);
					mBPMNExceptionHandler = handler;
				}
			}
		}
		return mBPMNExceptionHandler;
	}	
	
	/**
	 * Gets the token GSON object
	 */
	public Gson getGson() {
		return mGson;
	}
}
