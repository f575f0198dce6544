/*
 * Runs one pass against a fogbow endpoint: it connects with a token file and prints the flavors,
 * the images and one member's quota. It then requests a small compute carrying the user's public
 * key, with a listener that prints the SSH address. The system properties occi.token,
 * occi.endpoint and occi.publicKey override the built-in defaults.
 */
package zalvoza.fogbow.client.example;

import zalvoza.fogbow.client.OcciClient;
import zalvoza.fogbow.client.authentication.XAuthTokenAuthentication;
import zalvoza.fogbow.client.model.Instance;
import zalvoza.fogbow.client.model.Member;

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

public class FogbowUsage {	
	
	public final static String EU_BRAZIL_CC_MEMBER_ID = "member01.example";
	
	public static void main(String args[]) throws CommunicationException, AmbiguousIdentifierException, IOException,
		EntityBuildingException, InvalidAttributeException, InvalidAttributeValueException, URISyntaxException {
		
		XAuthTokenAuthentication authentication = new XAuthTokenAuthentication(System.getProperty("occi.token", "/Users/example-user/Downloads/x509up_u900"));
		
		OcciClient client = new OcciClient(URI.create(System.getProperty("occi.endpoint", "http://203.0.113.10:8182")), authentication);

		client.listFlavors();
		client.listImages();
		
		Member euBrazilCC = client.getMember(EU_BRAZIL_CC_MEMBER_ID);
		System.out.println(euBrazilCC);
		
		String publicKey = readFile(System.getProperty("occi.publicKey", "/Users/example-user/.ssh/id_rsa.pub"));
		// The image uses the fogbow os scheme and the flavor uses the OpenStack resource scheme.
		// If the server model has no equal mixin, createInstance throws InvalidAttributeException.
		Mixin image = new Mixin(new URI(OcciClient.FOGBOW_IMAGE_TEMPLATE_SCHEME), "fogbow-ubuntu");
		Mixin flavor = new Mixin(new URI(OcciClient.FLAVOR_TEMPLATE_SCHEME), OcciClient.FLAVOR_SMALL_TERM);
		
		OcciClient.onInstanceCreateListener runJob = new OcciClient.onInstanceCreateListener() {
			
			@Override
			public void onInstanceCreate(Instance instance) {
				System.out.println("onInstanceCreate");
				System.out.println("SSH Address: " + instance.getSshPublicAddress());
			}
		
		};
		
		// main returns without waiting on the Future. The poll runs on the executor's non-daemon
		// thread, so the JVM stays up until the listener has run or polling gives up.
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
			    // Each line gets a newline, then trim drops the final one and any surrounding
			    // whitespace. A one-line key file therefore comes back as that line alone.
			    return sb.toString().trim();
			}
		}catch(IOException e){
			throw e;
		}
		

	}
	
	/**
	 * Sends every level through the root logger to the console, formatted as date, level, logger,
	 * short class name and message.
	 */
	private static void initializeLog4J() {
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
