/*
 * Builds the Activiti process engine on Spring and publishes four of its services as beans. The
 * engine factory bean goes first, because every service method takes the ProcessEngine that Spring
 * builds from it.
 */
package uk.co.zaltenex.bpmn.conf;

import java.util.Collections;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uk.co.zaltenex.bpmn.Token;
import uk.co.zaltenex.bpmn.context.BPMNContextHolder;
import uk.co.zaltenex.bpmn.serialization.JsonVariableType;
import uk.co.zaltenex.bpmn.service.BPMNEventListener;

/**
 * Exposes the Activiti engine services as beans.
 */
@Configuration
public class BPMNFrameworkConf {

	/**
	 * The engine runs on the application's data source and transaction manager, stores the token
	 * as JSON and tells BPMNEventListener of its events.
	 */
	@Bean @Autowired(required=true)
	ProcessEngineFactoryBean processEngine(DataSource aDataSource, BPMNContextHolder aBPMNContextHolder,
			ApplicationContext aApplicationContext) {
		SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
		configuration.setDataSource(aDataSource);
		// Resolved once, while this bean is created: the bean named by bpmn.transactionManager, or
		// the single PlatformTransactionManager bean when that property is blank.
		configuration.setTransactionManager(aBPMNContextHolder.getPlatformTransactionManager());
		// On start-up the engine creates or updates its own tables in the data source.
		configuration.setDatabaseSchemaUpdate(SpringProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
		// Pre variable types are matched before the engine's default types, so the Token that
		// ServiceTask stores under BPMN_TOKEN is handled by JsonVariableType.
		configuration.setCustomPreVariableTypes(Collections.singletonList(
				new JsonVariableType(Token.class.getCanonicalName(), Token.class)));
		configuration.setEventListeners(Collections.singletonList(new BPMNEventListener(aApplicationContext)));
		// As a Spring FactoryBean, this makes the built ProcessEngine available for injection,
		// rather than the factory itself.
		ProcessEngineFactoryBean processEngine = new ProcessEngineFactoryBean();
		processEngine.setProcessEngineConfiguration(configuration);
		return processEngine;
	}
	
	@Bean @Autowired(required=true)
	RuntimeService mRuntimeService(ProcessEngine aProcessEngine) throws Exception {
		return aProcessEngine.getRuntimeService();
	}
	
	@Bean @Autowired(required=true)
	RepositoryService repositoryService(ProcessEngine aProcessEngine) throws Exception {
		return aProcessEngine.getRepositoryService();
	}
	
	@Bean @Autowired(required=true)
	HistoryService historyService(ProcessEngine aProcessEngine) throws Exception {
		return aProcessEngine.getHistoryService();
	}

	@Bean @Autowired(required=true)
	ManagementService managementService(ProcessEngine aProcessEngine) throws Exception {
		return aProcessEngine.getManagementService();
	}
}
