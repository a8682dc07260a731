package com.lc.ibps.base;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.actuate.autoconfigure.metrics.jdbc.DataSourcePoolMetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 启动类。Each pool's meters are bound where it is made (the IDataSourceDefService); Boot's own
 * binding of the routing dataSource bean would only repeat the default Hikari pool under the name
 * "dataSource", with no active sample before that pool starts.
 */
@SpringBootApplication(exclude = DataSourcePoolMetricsAutoConfiguration.class)
public class Application {

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(Application.class);
		// The data source rules call System.exit while the context starts; a shutdown hook that
		// closes the context would wait for the start to end, and the process would never stop.
		application.setRegisterShutdownHook(false);
		ConfigurableApplicationContext context = application.run(args);
		Runtime.getRuntime().addShutdownHook(new Thread(context::close));
	}
}
