/*
 * Follows the same flow as FogbowUsage against an OpenStack OCCI endpoint, without the member
 * quota step. It connects, prints flavors and images, then requests a small compute and prints its
 * SSH address once polling finds one.
 */
package zalvoza.fogbow.client.example;

import zalvoza.fogbow.client.OcciClient;
import zalvoza.fogbow.client.authentication.XAuthTokenAuthentication;
import zalvoza.fogbow.client.model.Instance;

import cz.cesnet.cloud.occi.api.exception.CommunicationException;
import cz.cesnet.cloud.occi.api.exception.EntityBuildingException;
import cz.cesnet.cloud.occi.core.Mixin;
import cz.cesnet.cloud.occi.exception.AmbiguousIdentifierException;
import cz.cesnet.cloud.occi.exception.InvalidAttributeException;
import cz.cesnet.cloud.occi.exception.InvalidAttributeValueException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class OpenStackUsage {

	public static void main(String args[]) throws CommunicationException, AmbiguousIdentifierException, IOException,
		EntityBuildingException, InvalidAttributeException, InvalidAttributeValueException, URISyntaxException {
		
		XAuthTokenAuthentication authentication = new XAuthTokenAuthentication(System.getProperty("occi.token", "/Users/example-user/Desktop/token"));
		
		OcciClient client = new OcciClient(URI.create(System.getProperty("occi.endpoint", "http://localhost:8787")), authentication);
		
		client.listFlavors();
		client.listImages();
		
		String publicKey = readFile(System.getProperty("occi.publicKey", "/Users/example-user/.ssh/id_rsa.pub"));
		// The term must match an os_tpl mixin the server lists under the OpenStack os scheme, or
		// createInstance throws InvalidAttributeException.
		Mixin image = new Mixin(new URI(OcciClient.IMAGE_TEMPLATE_SCHEME), "1bfd6b4f-dd35-4568-937b-b7168f0568f3");
		Mixin flavor = new Mixin(new URI(OcciClient.FLAVOR_TEMPLATE_SCHEME), OcciClient.FLAVOR_SMALL_TERM);
		
		OcciClient.onInstanceCreateListener runJob = new OcciClient.onInstanceCreateListener() {
			
			@Override
			public void onInstanceCreate(Instance instance) {
				System.out.println("onInstanceCreate");
				System.out.println("SSH Address: " + instance.getSshPublicAddress());
			}
		};
		
		// The returned Future is dropped; output comes only from the listener or from polling
		// messages, and the process stays alive until polling ends.
		client.createInstance(flavor, image, null, publicKey, runJob);
	}
	
	private static String readFile(String certificatePath) throws IOException {
		
		//Read the file from where is located
		try{	
			try (BufferedReader br = new BufferedReader(new FileReader(certificatePath))) {
			    StringBuilder sb = new StringBuilder();
			    String line = br.readLine();

			    while (line != null) {
			        sb.append(line + "\n");
			        line = br.readLine();
			    }
			    // Trim removes the trailing newline added after the last line, so a single-line
			    // key comes back as that line.
			    return sb.toString().trim();
			}
		}catch(IOException e){
			throw e;
		}
		

	}
	
	/**
	 * Adds a console appender to the root logger that passes every level, using the date, level,
	 * logger, class and message pattern.
	 */
	private static void configureLog() {
		ConsoleAppender console = new ConsoleAppender(); //create appender
		//configure the appender
		String PATTERN = "%d [%p|%c|%C{1}] %m%n";
		console.setLayout(new PatternLayout(PATTERN)); 
		console.setThreshold(Level.ALL);
		console.activateOptions();
		//add appender to any Logger (here is root)
		Logger.getRootLogger().addAppender(console);
	}
	
}
