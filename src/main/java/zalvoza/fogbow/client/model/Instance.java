/*
 * Holds one compute instance's details as plain strings, and optionally the mixins and attribute
 * values used to describe it. The entity constructor copies the OCCI compute and core attributes,
 * and three extra request attributes, straight into the string fields without converting them. The
 * mixin and user-data or public-key fields are left for callers to fill through setters.
 */
package zalvoza.fogbow.client.model;

import cz.cesnet.cloud.occi.core.Entity;
import cz.cesnet.cloud.occi.core.Mixin;

import java.net.URI;

public class Instance {
	/**
	 * These three attribute keys are read by the entity constructor; they are public so other code
	 * can name the same attributes.
	 */
	public static final String ORG_FOGBOWCLOUD_REQUEST_SSH_USERNAME = "org.fogbowcloud.request.ssh-username";
	public static final String ORG_FOGBOWCLOUD_REQUEST_EXTRA_PORTS = "org.fogbowcloud.request.extra-ports";
	public static final String ORG_FOGBOWCLOUD_REQUEST_SSH_PUBLIC_ADDRESS = "org.fogbowcloud.request.ssh-public-address";
	/**
	 * Comes from the constructor argument, not from the entity's attributes, so it can differ from
	 * the id read below.
	 */
	private URI location;
	private String architecture;
	private String cores;
	private String hostname;
	private String memory;
	private String speed;
	private String state;
	private String id;
	private String sshPublicAddress;
	private String sshUserName;
	private String extraPorts;
	/**
	 * None of the mixin or user-data and public-key attribute fields are touched by the entity
	 * constructor; they stay null until their setters are called.
	 */
	private Mixin flavorMixin;
	private Mixin imageMixin;
	private Mixin userDataMixin;
	private String userDataAttribute;
	private Mixin publicKeyMixin;
	private String publicKeyDataAttribute;
	private String publicKeyNameAttribute;
	
	/**
	 * Leaves every field null, so callers must fill the instance through the setters.
	 */
	public Instance(){}
	/**
	 * The entity is dereferenced on every line, so it must not be null; each value is stored as
	 * the string the entity returns, so numeric attributes such as cores or memory are not parsed
	 * or checked here.
	 */
	public Instance(URI location, Entity instance){
		this.location = location;
		setArchitecture(instance.getValue("occi.compute.architecture"));
		setCores(instance.getValue("occi.compute.cores"));
		setHostname(instance.getValue("occi.compute.hostname"));
		setMemory(instance.getValue("occi.compute.memory"));
		setSpeed(instance.getValue("occi.compute.speed"));
		setState(instance.getValue("occi.compute.state"));
		setId(instance.getValue("occi.core.id"));
		// The extra ports are kept as one unparsed string.
		setExtraPorts(instance.getValue(ORG_FOGBOWCLOUD_REQUEST_EXTRA_PORTS));
		setSshPublicAddress(instance.getValue(ORG_FOGBOWCLOUD_REQUEST_SSH_PUBLIC_ADDRESS));
		setSshUserName(instance.getValue(ORG_FOGBOWCLOUD_REQUEST_SSH_USERNAME));
		
	}
	public Mixin getFlavorMixin() {
		return flavorMixin;
	}
	public void setFlavorMixin(Mixin flavorMixin) {
		this.flavorMixin = flavorMixin;
	}
	public Mixin getImageMixin() {
		return imageMixin;
	}
	public void setImageMixin(Mixin imageMixin) {
		this.imageMixin = imageMixin;
	}
	public Mixin getUserDataMixin() {
		return userDataMixin;
	}
	public void setUserDataMixin(Mixin userDataMixin) {
		this.userDataMixin = userDataMixin;
	}
	public String getUserDataAttribute() {
		return userDataAttribute;
	}
	public void setUserDataAttribute(String userDataAttribute) {
		this.userDataAttribute = userDataAttribute;
	}
	public Mixin getPublicKeyMixin() {
		return publicKeyMixin;
	}
	public void setPublicKeyMixin(Mixin publicKeyMixin) {
		this.publicKeyMixin = publicKeyMixin;
	}
	public String getPublicKeyDataAttribute() {
		return publicKeyDataAttribute;
	}
	public void setPublicKeyDataAttribute(String publicKeyDataAttribute) {
		this.publicKeyDataAttribute = publicKeyDataAttribute;
	}
	public String getPublicKeyNameAttribute() {
		return publicKeyNameAttribute;
	}
	public void setPublicKeyNameAttribute(String publicKeyNameAttribute) {
		this.publicKeyNameAttribute = publicKeyNameAttribute;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getMemory() {
		return memory;
	}
	public void setMemory(String memory) {
		this.memory = memory;
	}
	public String getCores() {
		return cores;
	}
	public void setCores(String cores) {
		this.cores = cores;
	}
	public String getSshUserName() {
		return sshUserName;
	}
	public void setSshUserName(String sshUserName) {
		this.sshUserName = sshUserName;
	}
	public String getSshPublicAddress() {
		return sshPublicAddress;
	}
	public void setSshPublicAddress(String sshPublicAddress) {
		this.sshPublicAddress = sshPublicAddress;
	}
	/**
	 * Returns the URI given to the constructor or to setLocation, independent of the id attribute.
	 */
	public URI getLocation() {
		return location;
	}
	public void setLocation(URI location) {
		this.location = location;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public String getSpeed() {
		return speed;
	}
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getExtraPorts() {
		return extraPorts;
	}
	public void setExtraPorts(String extraPorts) {
		this.extraPorts = extraPorts;
	}
	public String getArchitecture() {
		return architecture;
	}
	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}
	


}
