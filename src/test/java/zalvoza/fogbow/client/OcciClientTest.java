/*
 * Runs OcciClient against an OcciStandIn server that is started on a free loopback port before
 * each test and stopped after it. setUp writes a token file of several lines. The server and the
 * client's XAuthTokenAuthentication both join and trim that file, so they arrive at the same
 * token. Each test then drives the shared client through connecting, listing mixins, reading
 * quota, and creating, polling and deleting compute resources. It checks the results against what
 * the server computes and stores in memory.
 */
package zalvoza.fogbow.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zalvoza.fogbow.client.authentication.XAuthTokenAuthentication;
import zalvoza.fogbow.client.model.Instance;
import zalvoza.fogbow.client.model.Member;

import cz.cesnet.cloud.occi.api.exception.CommunicationException;
import cz.cesnet.cloud.occi.core.Entity;
import cz.cesnet.cloud.occi.core.Mixin;
import cz.cesnet.cloud.occi.exception.InvalidAttributeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OcciStandIn;

/**
 * Runs each job of OcciClient against the OCCI stand-in on a free loopback port.
 */
public class OcciClientTest {

	/**
	 * The server answers quota only for this id, so any other member gets a 404.
	 */
	private static final String MEMBER_ID = "member01.example";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private OcciStandIn standIn;
	private URI endpoint;
	private String tokenFile;
	private OcciClient client;

	@Before
	public void setUp() throws Exception {
		// A token file of several lines, as a proxy certificate is.
		tokenFile = tokenFile("part-one\npart-two\n");
		// Port 0 makes the server pick a free port, which getPort then reads back to build the
		// endpoint.
		standIn = new OcciStandIn(0, tokenFile, MEMBER_ID);
		endpoint = URI.create("http://127.0.0.1:" + standIn.getPort());
		client = new OcciClient(endpoint, new XAuthTokenAuthentication(tokenFile), 4, 10);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/**
	 * Each call makes a new file in the per-test folder, so a good token and a bad one can both
	 * exist in the same test.
	 */
	private String tokenFile(String content) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	private Mixin mixin(String scheme, String term) {
		return new Mixin(URI.create(scheme), term);
	}

	private Mixin smallFlavor() {
		return mixin(OcciClient.FLAVOR_TEMPLATE_SCHEME, OcciClient.FLAVOR_SMALL_TERM);
	}

	private Mixin fogbowImage() {
		return mixin(OcciClient.FOGBOW_IMAGE_TEMPLATE_SCHEME, "fogbow-ubuntu");
	}

	private OcciClient.onInstanceCreateListener recordInto(final AtomicReference<Instance> notified) {
		return new OcciClient.onInstanceCreateListener() {
			@Override
			public void onInstanceCreate(Instance instance) {
				notified.set(instance);
			}
		};
	}

	@Test
	public void connectsWithTheTokenAndRefusesAWrongOrMissingOne() throws Exception {
		assertNotNull(new OcciClient(endpoint, new XAuthTokenAuthentication(tokenFile)).getModel());
		// The wrong token gets a 401 from the server. The missing file makes authenticate throw
		// AuthenticationException. The test expects both to reach the caller as a
		// CommunicationException.
		String[] badTokens = { tokenFile("wrong"), folder.getRoot() + "/missing" };
		for (String badToken : badTokens) {
			try {
				new OcciClient(endpoint, new XAuthTokenAuthentication(badToken), 4, 10);
				fail("connected with " + badToken);
			} catch (CommunicationException expected) {
			}
		}
	}

	@Test
	public void listsAndFindsFlavorsAndImages() throws Exception {
		List<Mixin> flavors = client.listFlavors();
		List<Mixin> images = client.listImages();
		// These counts depend on the flavors and images in stubs/occi-model.txt, which the server
		// serves as its model.
		assertEquals(6, flavors.size());
		assertEquals(2, images.size());
		assertTrue(flavors.contains(mixin(OcciClient.FOGBOW_FLAVOR_TEMPLATE_SCHEME, OcciClient.FOGBOW_FLAVOR_LARGE_TERM)));

		Mixin found = client.findFlavor(smallFlavor());
		// assertSame requires findFlavor to return the very instance in the list, not just an
		// equal mixin.
		assertSame(flavors.get(flavors.indexOf(smallFlavor())), found);
		assertSame(images.get(images.indexOf(fogbowImage())), client.findImage(fogbowImage()));
		// The right term under another scheme is another mixin.
		assertNull(client.findImage(mixin(OcciClient.IMAGE_TEMPLATE_SCHEME, "fogbow-ubuntu")));
		assertNull(client.findFlavor(fogbowImage()));
	}

	@Test
	public void readsAMembersQuotaAndRefusesAnUnknownMember() throws Exception {
		Member member = client.getMember(MEMBER_ID);
		// With no resources stored the quota is cpuIdle = 8 - 0 = 8 and memIdle = 8192 - 0 * 1024
		// = 8192.
		assertEquals(Integer.valueOf(8), member.getCpuIdle());
		assertEquals(Integer.valueOf(0), member.getInstancesInUse());
		assertTrue(member.toString().contains("memIdle: 8192"));
		try {
			client.getMember("another.member");
			fail("an unknown member was read");
		} catch (CommunicationException expected) {
		}
	}

	@Test
	public void createsAnInstanceAndWaitsForItsSshAddress() throws Exception {
		AtomicReference<Instance> notified = new AtomicReference<>();
		Future<Instance> future = client.createInstance(smallFlavor(), fogbowImage(), "hi".getBytes("UTF-8"),
				"ssh-rsa AAAA user@host", recordInto(notified));
		// The server reports a resource inactive on its first describe and active, with an SSH
		// address, from the second. So an active result here means the client polled at least
		// twice.
		Instance instance = future.get();
		assertSame(instance, notified.get());
		assertTrue(instance.getSshPublicAddress().startsWith("127.0.0.1:"));
		assertEquals("active", instance.getState());
		// The small flavor maps to 1 core in the server, and each core comes with 1024 MB.
		assertEquals("1", instance.getCores());
		assertEquals("1024", instance.getMemory());
		assertEquals("fogbow", instance.getSshUserName());
		assertEquals("{}", instance.getExtraPorts());
		assertNotNull(instance.getId());
		assertNotNull(instance.getHostname());
		assertNotNull(instance.getArchitecture());
		assertNotNull(instance.getSpeed());
		assertEquals(Integer.valueOf(1), client.getMember(MEMBER_ID).getInstancesInUse());

		// What the client sent, as the server keeps it.
		Entity sent = client.describe(instance.getLocation(), "text/plain").get(0);
		// The user data bytes arrive base64-encoded, so "hi" is stored as "aGk=".
		assertEquals("aGk=", sent.getValue(OcciClient.USER_DATA_ATTRIBUTE));
		assertEquals("ssh-rsa AAAA user@host", sent.getValue(OcciClient.PUBLIC_KEY_DATA_ATTRIBUTE));
		assertEquals("fogbow", sent.getValue(OcciClient.PUBLIC_KEY_NAME_ATTRIBUTE));
		assertNotNull(sent.getMixin("http://schemas.openstack.org/compute/instance#user_data"));
		assertNotNull(sent.getMixin("http://schemas.openstack.org/instance/credentials#public_key"));
	}

	@Test
	public void refusesAnUnknownFlavorOrImageBeforeCreatingAnything() throws Exception {
		// m1-huge is not among the flavors listed from the model, so neither pair should reach a
		// create.
		Mixin unknown = mixin(OcciClient.FLAVOR_TEMPLATE_SCHEME, "m1-huge");
		Mixin[][] pairs = { { unknown, fogbowImage() }, { smallFlavor(), unknown } };
		for (Mixin[] pair : pairs) {
			try {
				client.createInstance(pair[0], pair[1], null, null, null);
				fail("created with " + pair[0] + " and " + pair[1]);
			} catch (InvalidAttributeException expected) {
			}
		}
		// Zero instances in use shows that neither call stored a resource on the server.
		assertEquals(Integer.valueOf(0), client.getMember(MEMBER_ID).getInstancesInUse());
	}

	@Test
	public void failsThePollAfterItsRetriesWithoutCallingTheListener() throws Exception {
		// With 1 instead of 4, the poll is expected to give up before the server's second
		// describe, which is the first to report the resource active.
		OcciClient impatient = new OcciClient(endpoint, new XAuthTokenAuthentication(tokenFile), 1, 10);
		AtomicReference<Instance> notified = new AtomicReference<>();
		Future<Instance> future = impatient.createInstance(smallFlavor(), fogbowImage(), null, null,
				recordInto(notified));
		try {
			future.get();
			fail("the poll did not time out");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof CommunicationException);
			assertTrue(e.getCause().getMessage().contains("exceeded creation timeout"));
		}
		// The listener is called only when the instance comes back; a timed-out poll leaves it
		// unset.
		assertNull(notified.get());

		// Polls that fail because the server is gone wait between attempts too.
		OcciClient patient = new OcciClient(endpoint, new XAuthTokenAuthentication(tokenFile), 3, 200);
		long start = System.nanoTime();
		future = patient.createInstance(smallFlavor(), fogbowImage(), null, null, recordInto(notified));
		// The server is stopped right after createInstance returns, so the later polls have
		// nothing to reach.
		standIn.stop();
		try {
			future.get();
			fail("the poll did not time out");
		} catch (ExecutionException e) {
			// Three attempts 200 ms apart must take at least 3 × 200 = 600 ms, which is
			// 600_000_000 ns.
			assertTrue(System.nanoTime() - start >= 600_000_000L);
		}
	}

	@Test
	public void deletesAnInstanceAndReportsASecondDeleteAsFailed() throws Exception {
		Instance instance = client.createInstance(smallFlavor(), fogbowImage(), null, null,
				recordInto(new AtomicReference<Instance>())).get();
		client.deleteInstance(instance.getLocation());
		// Quota counts only the resources the server still holds, so the count is back to 0 after
		// the delete.
		assertEquals(Integer.valueOf(0), client.getMember(MEMBER_ID).getInstancesInUse());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// A failed delete shows only in printed output, so System.out is captured here and
		// restored in finally so that later output still appears.
		System.setOut(new PrintStream(printed, true));
		try {
			// The server no longer has this id, so the second DELETE gets a 404.
			client.deleteInstance(instance.getLocation());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Deleted: FAIL"));
	}
}
