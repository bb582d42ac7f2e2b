/*
 * Starts the service: main creates a new Token, which writes token.txt, prints it and the path the
 * classes were loaded from, then hands control to Spring Boot. The containerCustomizer bean sets
 * the embedded server's port from Config, using 8080 when the configuration cannot be read.
 */
package talvimex;

import java.io.IOException;
import java.sql.SQLException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.context.annotation.Bean;

@EnableAutoConfiguration
@SpringBootApplication
public class Application {

	public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException {  
		
		// Creating the token before SpringApplication.run means token.txt exists before any
		// request can call readToken.
		System.out.println("[TALVIMEX]\tThis session's TALVIMEX token: " + new Token().toString());
		
		System.out.println(Application.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		
        SpringApplication.run(Application.class, args);
    }
	
	@Bean
    public EmbeddedServletContainerCustomizer containerCustomizer() {
        return new EmbeddedServletContainerCustomizer() {
            @Override
            public void customize(ConfigurableEmbeddedServletContainer container) {
            	try {
					container.setPort(new Config().getServer().getPort());
				} catch (IOException e) {
					System.out.println("Could not read configuration file, setting port to 8080");
					container.setPort(8080);
				}
            }
        };
    }

}
