/*
 * Builds a member's quota figures by scanning a text block for each Integer field's name and
 * parsing the number after it. The constructor runs this parse at once, so a new Member is already
 * filled. Fields whose names are absent stay null, and toString prints every declared field, the
 * id included, one per line.
 */
package zalvoza.fogbow.client.model;

import java.lang.reflect.Field;

public class Member {
	private String id;
	/**
	 * Each Integer field is filled only from a line of the quota text that names it; the field
	 * names double as the keys searched for.
	 */
	private Integer cpuIdle;
	private Integer cpuInUse;
	private Integer memIdle;
	private Integer memInUse;
	private Integer instancesIdle;
	private Integer instancesInUse;
	
	/**
	 * Only IllegalAccessException is caught here; a null quota text or a non-numeric value still
	 * propagates out of the constructor.
	 */
	public Member(String id, String quotas) {
		this.id = id;
		try {
			this.parseQuotas(quotas);
		} catch (IllegalAccessException e) {
			System.err.println("Error building member: " + id);
			e.printStackTrace();
		}
	}
	
	// Fills each Integer field from a "<fieldName><separator><value>" line of the quota text; the
	// String id is not read from it.
	private void parseQuotas(String memberQuota) throws IllegalAccessException {
		for(Field field : this.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			// For "cpuIdle=4\nmemIdle=2048", cpuIdle is found at index 0, its value starts at 0 +
			// 7 + 1 = 8, and the newline at 9 gives "4".
			Integer memberIndex = memberQuota.indexOf(field.getName());
			// The type check keeps the String id from being parsed even when its name appears in
			// the text.
			if(memberIndex != -1 && field.getType() == Integer.class) {
				Integer newLineIndex = memberQuota.indexOf("\n", memberIndex);
				String fieldValue = newLineIndex != -1 
						? memberQuota.substring(memberIndex + field.getName().length() + 1, newLineIndex) 
						: memberQuota.substring(memberIndex + field.getName().length() + 1);
				// Integer.valueOf throws NumberFormatException on anything but a plain integer,
				// such as surrounding spaces or a trailing carriage return.
				field.set(this, Integer.valueOf(fieldValue));
			}
		}
	}
	public Integer getInstancesInUse() {
		return instancesInUse;
	}
	public void setInstancesInUse(Integer instancesInUse) {
		this.instancesInUse = instancesInUse;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Integer getCpuIdle() {
		return cpuIdle;
	}
	public void setCpuIdle(Integer cpuIdle) {
		this.cpuIdle = cpuIdle;
	}
	public Integer getCpuInUse() {
		return cpuInUse;
	}
	public void setCpuInUse(Integer cpuInUse) {
		this.cpuInUse = cpuInUse;
	}
	public Integer getMemIdle() {
		return memIdle;
	}
	public void setMemIdle(Integer memIdle) {
		this.memIdle = memIdle;
	}
	public Integer getMemInUse() {
		return memInUse;
	}
	public void setMemInUse(Integer memInUse) {
		this.memInUse = memInUse;
	}
	public Integer getInstancesIdle() {
		return instancesIdle;
	}
	public void setInstancesIdle(Integer instancesIdle) {
		this.instancesIdle = instancesIdle;
	}
	@Override
	public String toString() {
		StringBuilder obj = new StringBuilder();
		// Declared fields include id, so it is printed alongside the quotas; a null field prints
		// as "null".
		for (Field field : this.getClass().getDeclaredFields()) {
			try {
				obj.append(field.getName() + ": " + field.get(this) + "\n");
			} catch (IllegalAccessException e) {
				obj.append(field.getName() + ": Not accessible");
				e.printStackTrace();
			}
		}
		return obj.toString();
	}
}
