/*
 * Extends the OCCI HTTP client with calls against a text/occi endpoint. It lists flavor and image
 * template mixins from the server model and matches against them, fetches a member's quota text,
 * and deletes computes. It also creates a compute and then polls it in the background until the
 * compute reports an SSH public address. Both constructors call connect(), which copies the
 * connection and target host that getResponseBody and describe need, so connect() must have run
 * before any request. createInstance checks its mixins against getModel(), posts the resource
 * through create(), and hands a polling Callable to a one-off executor; the returned Future yields
 * the Instance and fires the listener.
 */
package zalvoza.fogbow.client;

import zalvoza.fogbow.client.model.Instance;
import zalvoza.fogbow.client.model.Member;

import cz.cesnet.cloud.occi.Collection;
import cz.cesnet.cloud.occi.api.Authentication;
import cz.cesnet.cloud.occi.api.EntityBuilder;
import cz.cesnet.cloud.occi.api.exception.CommunicationException;
import cz.cesnet.cloud.occi.api.exception.EntityBuildingException;
import cz.cesnet.cloud.occi.api.http.HTTPClient;
import cz.cesnet.cloud.occi.api.http.HTTPConnection;
import cz.cesnet.cloud.occi.api.http.HTTPHelper;
import cz.cesnet.cloud.occi.api.http.auth.HTTPAuthentication;
import cz.cesnet.cloud.occi.core.Entity;
import cz.cesnet.cloud.occi.core.Mixin;
import cz.cesnet.cloud.occi.core.Resource;
import cz.cesnet.cloud.occi.exception.AmbiguousIdentifierException;
import cz.cesnet.cloud.occi.exception.InvalidAttributeException;
import cz.cesnet.cloud.occi.exception.InvalidAttributeValueException;
import cz.cesnet.cloud.occi.exception.ParsingException;
import cz.cesnet.cloud.occi.parser.CollectionType;
import cz.cesnet.cloud.occi.parser.TextParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.sun.net.httpserver.Headers;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcciClient extends HTTPClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(OcciClient.class);
	
	
	// Attributes
	
	public static final String USER_DATA_MIXIN_TERM = "user_data";
	/**
	 * These are terms of server mixins. user_data and public_key are looked up by term alone in
	 * validateMixin. os_tpl and resource_tpl are the terms that image and flavor mixins relate to,
	 * used by findImage, findFlavor and the list methods.
	 */
	public static final String PUBLIC_KEY_MIXIN_TERM = "public_key";
	public static final String IMAGE_MIXIN_RELATED_TERM = "os_tpl";
	public static final String FLAVOR_MIXIN_RELATED_TERM = "resource_tpl";
	
	/**
	 * A caller builds a Mixin from one of the template schemes below and a term, as the examples
	 * do. findFlavor or findImage must then find an equal mixin in the model, or createInstance
	 * fails.
	 */
	public static final String FLAVOR_SMALL_TERM = "m1-small";
	public static final String FLAVOR_MEDIUM_TERM = "m1-medium";
	public static final String FLAVOR_LARGE_TERM = "m1-large";

	public static final String FOGBOW_FLAVOR_SMALL_TERM = "fogbow_small";
	public static final String FOGBOW_FLAVOR_MEDIUM_TERM = "fogbow_medium";
	public static final String FOGBOW_FLAVOR_LARGE_TERM = "fogbow_large";
	
	/**
	 * The user-data attribute has the same name as its mixin; createInstance sets it to the Base64
	 * text of the raw bytes.
	 */
	public static final String USER_DATA_ATTRIBUTE = USER_DATA_MIXIN_TERM;
	/**
	 * These are set together with the public_key mixin, and the key name is always the fixed value
	 * below.
	 */
	public static final String PUBLIC_KEY_DATA_ATTRIBUTE = "org.openstack.credentials.publickey.data";
	public static final String PUBLIC_KEY_NAME_ATTRIBUTE = "org.openstack.credentials.publickey.name";
	public static final String PUBLIC_KEY_NAME_ATTRIBUTE_VALUE = "fogbow";
	
	
	// Template schemes
	
	public static final String FLAVOR_TEMPLATE_SCHEME = "http://schemas.openstack.org/template/resource#";
	public static final String IMAGE_TEMPLATE_SCHEME = "http://schemas.openstack.org/template/os#";
	public static final String FOGBOW_FLAVOR_TEMPLATE_SCHEME = "http://schemas.fogbowcloud.org/template/resource#";
	public static final String FOGBOW_IMAGE_TEMPLATE_SCHEME = "http://schemas.fogbowcloud.org/template/os#";
	
	// Connection parameters
	
	private Integer retryThreshold = 10000;
	/**
	 * Together with retryThreshold above (the pause in milliseconds), this bounds the poll: the
	 * defaults give 60 attempts 10 s apart, about 600 s.
	 */
	private Integer maxRetries = 60;
	
	// The base client keeps these private; connect() takes them from the authentication.
	private HTTPConnection connection;
	private HttpHost target;
	
	/**
	 * Uses the default polling limits; connect() runs last, so connection and target are set
	 * before the object is returned.
	 */
	public OcciClient(URI endpoint, Authentication authentication) throws CommunicationException {
		super(endpoint, authentication, "text/occi", false);
		connect();
	}
	
	/**
	 * Takes caller-chosen limits: maxRetries polls, retryThreshold milliseconds apart. Neither may
	 * be null, because the poll loop unboxes both.
	 */
	public OcciClient(URI endpoint, Authentication authentication, Integer maxRetries , Integer retryThreshold) throws CommunicationException {
		super(endpoint, authentication, "text/occi", false);
		this.maxRetries = maxRetries;
		this.retryThreshold = retryThreshold;
		connect();
	}
	
	/**
	 * Runs the base connect first and then reads connection and target from the authentication.
	 * Because of the cast, the authentication passed in must be an HTTPAuthentication, or a
	 * ClassCastException follows.
	 */
	@Override
	public void connect() throws CommunicationException {
		super.connect();
		HTTPAuthentication httpAuthentication = (HTTPAuthentication) getAuthentication();
		connection = httpAuthentication.getConnection();
		target = httpAuthentication.getTarget();
	}
	
	/**
	 * Describes the resource at location, asking for the given media type, which must carry the
	 * resource in the reply body (text/plain). The client's own media type is left as it is.
	 */
	public List<Entity> describe(URI location, String mediaType) throws CommunicationException {
		// Starts from the connection's headers, then replaces Accept for this request only.
		HttpGet request = HTTPHelper.prepareGet(location, connection.getHeaders());
		request.setHeader(HttpHeaders.ACCEPT, mediaType);
		try {
			// Expects status 200 and parses the body as a resource collection with an empty header
			// set. A ParsingException surfaces as a CommunicationException.
			Collection collection = new TextParser().parseCollection(mediaType, getResponseBody(request, 200),
					new Headers(), CollectionType.RESOURCE);
			return new ArrayList<Entity>(collection.getResources());
		} catch (ParsingException e) {
			throw new CommunicationException(e);
		}
	}
	
	/**
	 * Returns the quota reply as raw text wrapped in a Member, unparsed. For example, memberId m1
	 * gives the relative path /member/m1/quota, sent to the connected target.
	 */
	public Member getMember(String memberId) throws CommunicationException {
		
		String quotas = getResponseBody(HTTPHelper.prepareGet("/member/"+memberId+"/quota",
				connection.getHeaders()), 200);
		
		return new Member(memberId, quotas); 
	}

	/**
	 * Sends the request to target using the connection's client and context, passes status as the
	 * expected code, and returns the whole body. The body is read before try-with-resources closes
	 * the response, and I/O errors become CommunicationException.
	 */
	private String getResponseBody(HttpRequest request, int status) throws CommunicationException {
		try {
			System.out.println("Running request: " + request);
			System.out.println("Headers: ");
			try (CloseableHttpResponse response = HTTPHelper.runRequest(request,
					target,
					connection.getClient(),
					connection.getContext(),
					status)) {
				String responseBody = EntityUtils.toString(response.getEntity());
				System.out.println("Reponse code: " + status);
				for (Header header : response.getAllHeaders()) {
					System.out.println(header.getName() + ": " + header.getValue() + "\t");
				}
				System.out.println("Response body: \n\t" + responseBody);
				return responseBody;
			}
		} catch (IOException ex) {
			throw new CommunicationException(ex);
		}
	}
	
	/**
	 * Validation and creation errors are thrown from this call. Polling failures reach the caller
	 * only through Future.get, wrapped in an ExecutionException.
	 */
	public Future<Instance> createInstance(Mixin flavor, Mixin image, byte[] userData, String publicKey,
			onInstanceCreateListener callback) throws InvalidAttributeException, EntityBuildingException, CommunicationException, 
			InvalidAttributeValueException, AmbiguousIdentifierException {

		for (int i=0;i<10;i++) System.out.println("\n");
		
		EntityBuilder eb = new EntityBuilder(getModel());
		
		Resource compute = eb.getResource("compute");
		// findFlavor swaps the caller's mixin for the equal one held by the model, or gives null.
		// validateFlavor rejects that null, so the compute gets the model's own instance.
		compute.addMixin(validateFlavor(findFlavor(flavor)));
		compute.addMixin(validateImage(findImage(image)));
		
		if (userData != null) {
			compute.addMixin(validateMixin(USER_DATA_MIXIN_TERM));
			// This is Base64 of the raw bytes; for example, the bytes of "hi" become "aGk=".
			compute.addAttribute(USER_DATA_ATTRIBUTE, new String(Base64.encodeBase64(userData)));
		}

		if (publicKey != null) {
			compute.addMixin(validateMixin(PUBLIC_KEY_MIXIN_TERM));
			compute.addAttribute(PUBLIC_KEY_DATA_ATTRIBUTE, publicKey);
			compute.addAttribute(PUBLIC_KEY_NAME_ATTRIBUTE, PUBLIC_KEY_NAME_ATTRIBUTE_VALUE);
		}
		
		// create() posts the compute and returns the location that the poll below describes.
		final URI location = create(compute);
		
		System.out.println("Created compute instance at location: '" + location + "'.");
		
		Callable<Instance> pollInstanceState = new Callable<Instance>() {
			@Override
			public Instance call() throws CommunicationException, InterruptedException {
				System.out.println("Waiting for ssh address...");
				for (int i=0;i<maxRetries;i++) {
					try {
						// The first entity of the reply is taken as the compute.
						Entity occiEntity = describe(location, "text/plain").get(0);
						// The listener runs on this poll thread before the Future completes, so a
						// RuntimeException thrown by it fails the Future.
						if(occiEntity.getValue(Instance.ORG_FOGBOWCLOUD_REQUEST_SSH_PUBLIC_ADDRESS) != null){
							Instance created = new Instance(location, occiEntity);
							callback.onInstanceCreate(created);
							return created;
						}else{
							System.out.println("Attempt "+i+" without success");
						}
					} catch (CommunicationException e) {
						System.out.println("Attempt "+i+" without success");
						e.printStackTrace();
					}
					// The pause follows every attempt without an address, failed requests too. An
					// interrupt, as Future.cancel(true) sends, ends the poll.
					Thread.sleep(retryThreshold);
				}
				// retryThreshold is in milliseconds
				throw new CommunicationException("Instance " + location + " exceeded creation timeout of " 
						+ retryThreshold * maxRetries / 1000 + " seconds.");
			}
		};
		
		// Each call gets its own single-thread executor, so polls for several instances run side
		// by side. It is shut down at once: the submitted poll still runs, then its thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Instance> instance = executor.submit(pollInstanceState);
		executor.shutdown();
		return instance;
	}

	/**
	 * A false result from delete() is only printed; it does not throw.
	 */
	public void deleteInstance(URI location) throws CommunicationException {
		
		System.out.println("Deleting compute " + location);
		
		boolean status = delete(location);
		
		if (status) {
			System.out.println("Deleted: OK");
		} else {
			System.out.println("Deleted: FAIL");
		}
	}

	/**
	 * Returns the model's mixins related to os_tpl, printing each one first.
	 */
	public List<Mixin> listImages() throws AmbiguousIdentifierException {

		System.out.println("Listing available os template mixins...");
		List<Mixin> mixins = getModel().findRelatedMixins(IMAGE_MIXIN_RELATED_TERM);

		for (Mixin mixin : mixins) {
			System.out.println(mixin.toString());
		}
		return mixins;
	}

	/**
	 * Works like listImages, but for mixins related to resource_tpl.
	 */
	public List<Mixin> listFlavors() throws AmbiguousIdentifierException {

		System.out.println("Listing available resource template mixins...");
		List<Mixin> mixins = getModel().findRelatedMixins(FLAVOR_MIXIN_RELATED_TERM);

		for (Mixin mixin : mixins) {
			System.out.println(mixin.toString());
		}
		return mixins;
	}

	/**
	 * Does a linear search by equals and returns the model's own instance, or null when nothing
	 * matches, null input included.
	 */
	public Mixin findImage(Mixin image) throws AmbiguousIdentifierException {
		List<Mixin> mixins = getModel().findRelatedMixins(IMAGE_MIXIN_RELATED_TERM);
		for (Mixin mixin : mixins) {
			if (mixin.equals(image)) {
				return mixin;
			}
		}
		return null;
	}

	public Mixin findFlavor(Mixin flavor) throws AmbiguousIdentifierException {
		List<Mixin> mixins = getModel().findRelatedMixins(FLAVOR_MIXIN_RELATED_TERM);
		for (Mixin mixin : mixins) {
			if (mixin.equals(flavor)) {
				return mixin;
			}
		}
		return null;
	}

	/**
	 * Returns the argument when the model holds an equal image and throws
	 * InvalidAttributeException otherwise. An ambiguous lookup is printed and rethrown as the same
	 * exception type.
	 */
	private Mixin validateImage(Mixin mixin) throws InvalidAttributeException {
		try {
			if (mixin == null) {
				throw new InvalidAttributeException("Image mixin "
						+ mixin + " cannot be null");
			}
			Mixin image = findImage(mixin);
			if (image == null) {
				throw new InvalidAttributeException("Image mixin " + mixin
						+ " not found");
			}
			return mixin;
		} catch (AmbiguousIdentifierException e) {
			e.printStackTrace();
			throw new InvalidAttributeException("Error validating mixin "
					+ mixin + ": " + e.getLocalizedMessage());
		}
	}

	/**
	 * Does the same checks as validateImage, against flavor mixins.
	 */
	private Mixin validateFlavor(Mixin mixin) throws InvalidAttributeException {
		try {
			if (mixin == null) {
				throw new InvalidAttributeException("Flavor mixin "
						+ mixin + " cannot be null");
			}
			Mixin flavor = findFlavor(mixin);
			if (flavor == null) {
				throw new InvalidAttributeException("Flavor mixin "
						+ mixin + " not found");
			}
			return mixin;
		} catch (AmbiguousIdentifierException e) {
			e.printStackTrace();
			throw new InvalidAttributeException("Error validating mixin "
					+ mixin + ": " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Looks up the mixin by term alone (for example user_data) and turns a miss or an ambiguous
	 * lookup into InvalidAttributeException.
	 */
	private Mixin validateMixin(String term) throws InvalidAttributeException {

		Mixin mixin = null;

		try {
			mixin = getModel().findMixin(term);

			if (mixin == null) {
				throw new InvalidAttributeException("Mixin " + term
						+ " not found");
			}
			return mixin;
		} catch (AmbiguousIdentifierException e) {
			e.printStackTrace();
			throw new InvalidAttributeException("Error validating mixin "
					+ term + ": " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Passed to createInstance. It is called once, on the polling thread, when an address first
	 * appears, and not at all if polling gives up.
	 */
	public interface onInstanceCreateListener {
		
		void onInstanceCreate(Instance instance);
	}
}
