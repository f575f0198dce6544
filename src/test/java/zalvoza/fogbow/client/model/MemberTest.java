/*
 * Checks that Member turns a quota text of key=value lines into Integer fields, including a last
 * line with no newline.
 */
package zalvoza.fogbow.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MemberTest {

	@Test
	public void parsesTheLastLineWithoutNewlineAndLeavesAnAbsentFieldNull() {
		Member member = new Member("member", "id=member\ncpuIdle=3\nmemInUse=256\ninstancesInUse=2");
		assertEquals("member", member.getId());
		assertEquals(Integer.valueOf(3), member.getCpuIdle());
		assertEquals(Integer.valueOf(256), member.getMemInUse());
		assertEquals(Integer.valueOf(2), member.getInstancesInUse());
		// cpuInUse is missing from the text, so its getter must return null rather than 0.
		assertNull(member.getCpuInUse());
	}

	@Test(expected = NumberFormatException.class)
	public void refusesANonNumericValue() {
		// A value that is not a number must fail parsing, not be skipped.
		new Member("member", "cpuIdle=many\n");
	}
}
