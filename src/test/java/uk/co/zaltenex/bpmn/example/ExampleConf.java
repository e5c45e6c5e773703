/*
 * Wires the beans that the scanned framework needs from its host application. An H2 database feeds
 * a Hibernate session factory that maps both the framework's entities and ExampleMessage. A
 * Hibernate transaction manager and a TransactionTemplate built on it give the transactions used
 * by Example and by BPMNContextHolder, which finds these beans by type. The example definition is
 * deployed through the engine's RepositoryService when the context starts.
 */
package uk.co.zaltenex.bpmn.example;

import java.util.Properties;

import javax.sql.DataSource;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The host application's part: its database (H2 in memory stands in for the application's own),
 * session factory, transactions and process definition, with the framework scanned in.
 */
@Configuration
@ComponentScan("uk.co.zaltenex.bpmn")
public class ExampleConf {

	@Bean
	DataSource dataSource() {
		// DriverManagerDataSource opens a new connection each time. DB_CLOSE_DELAY=-1 keeps the
		// named in-memory database alive between connections until the JVM exits; without it the
		// tables would go when a connection closed.
		return new DriverManagerDataSource("jdbc:h2:mem:bpmn;DB_CLOSE_DELAY=-1", "sa", "");
	}

	/**
	 * Maps the framework's entities beside the application's own message.
	 */
	@Bean
	LocalSessionFactoryBean sessionFactory(DataSource aDataSource) {
		LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
		sessionFactory.setDataSource(aDataSource);
		// Both packages are scanned, so BPMNError, BPMNLog and ExampleMessage become tables.
		// ExampleMessage takes its pk and process columns from the mapped superclass BPMNMessage.
		sessionFactory.setPackagesToScan("uk.co.zaltenex.bpmn.domain", "uk.co.zaltenex.bpmn.example");
		Properties properties = new Properties();
		// "update" creates the missing tables at startup.
		properties.setProperty("hibernate.hbm2ddl.auto", "update");
		sessionFactory.setHibernateProperties(properties);
		return sessionFactory;
	}

	@Bean
	HibernateTransactionManager transactionManager(SessionFactory aSessionFactory) {
		// Spring hands in the SessionFactory that the LocalSessionFactoryBean produces. This
		// manager binds a session to each transaction, which is what getCurrentSession returns.
		return new HibernateTransactionManager(aSessionFactory);
	}

	@Bean
	TransactionTemplate transactionTemplate(PlatformTransactionManager aTransactionManager) {
		return new TransactionTemplate(aTransactionManager);
	}

	@Bean
	Deployment exampleDeployment(RepositoryService aRepositoryService) {
		// The deploy happens while the context is built, so the definition with key "example"
		// exists before any test starts a message.
		return aRepositoryService.createDeployment().addClasspathResource("example.bpmn20.xml").deploy();
	}
}
