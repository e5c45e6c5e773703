package uk.co.zaltenex.bpmn.conf;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Exposes the Activiti engine services as beans.
 */
@Configuration
public class BPMNFrameworkConf {
	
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
