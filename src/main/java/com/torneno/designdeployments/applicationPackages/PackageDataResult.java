/*
 * Immutable summary of one deployment package, built through the nested builder. The builder's
 * setters return the builder, so calls can be chained. build hands the builder to the private
 * constructor, which copies every field once, so later changes to the builder do not reach results
 * already built. One builder can therefore produce several results.
 */
package com.torneno.designdeployments.applicationPackages;

public final class PackageDataResult {

	private final String uuid;
	private final String name;
	private final String description;
	/**
	 * The counts are boxed and may be null, which ApplicationPackagesObserver produces when a
	 * count lookup has no entry for the package.
	 */
	private final Long objectCount;
	private final String projMgmtUrl;
	private final Long dbScriptCount;
	private final Long pluginCount;
	/**
	 * Primitive, so it is false unless the builder set it.
	 */
	private final boolean hasCustomizationFile;
	/**
	 * Timestamps are kept as preformatted strings rather than date types, and this class never
	 * checks their format.
	 */
	private final String createdTimestamp;
	private final String lastModifiedTimestamp;
	private final String dataSourceUuid;

	/**
	 * Reachable only through PackageDataResultBuilder.build; it reads the builder through its
	 * getters rather than its fields.
	 */
	private PackageDataResult(PackageDataResultBuilder packageDataResultBuilder) {
		this.uuid = packageDataResultBuilder.getUuid();
		this.name = packageDataResultBuilder.getName();
		this.description = packageDataResultBuilder.getDescription();
		this.objectCount = packageDataResultBuilder.getObjectCount();
		this.projMgmtUrl = packageDataResultBuilder.getProjMgmtUrl();
		this.dbScriptCount = packageDataResultBuilder.getDbScriptCount();
		this.pluginCount = packageDataResultBuilder.getPluginCount();
		this.hasCustomizationFile = packageDataResultBuilder.getHasCustomizationFile();
		this.createdTimestamp = packageDataResultBuilder.getCreatedTimestamp();
		this.lastModifiedTimestamp = packageDataResultBuilder.getLastModifiedTimestamp();
		this.dataSourceUuid = packageDataResultBuilder.getDataSourceUuid();
	}

	public String getUuid() { return uuid; }

	public String getName() { return name; }

	public String getDescription() { return description; }

	public Long getObjectCount() { return objectCount; }

	public String getProjMgmtUrl() { return projMgmtUrl; }

	public Long getDbScriptCount() { return dbScriptCount; }

	public Long getPluginCount() { return pluginCount; }

	public boolean getHasCustomizationFile() { return hasCustomizationFile; }

	public String getCreatedTimestamp() { return createdTimestamp; }

	public String getLastModifiedTimestamp() { return lastModifiedTimestamp; }

	public String getDataSourceUuid() { return dataSourceUuid; }

	/**
	 * Mutable and unsynchronized; any field left unset stays null in the built result, or false
	 * for the customization flag.
	 */
	public static class PackageDataResultBuilder {
		private String uuid;
		private String name;
		private String description;
		private Long objectCount;
		private String projMgmtUrl;
		private Long dbScriptCount;
		private Long pluginCount;
		private boolean hasCustomizationFile;
		private String createdTimestamp;
		private String lastModifiedTimestamp;
		private String dataSourceUuid;

		public String getUuid() {
			return uuid;
		}

		public PackageDataResultBuilder setUuid(String uuid) {
			this.uuid = uuid;
			return this;
		}

		public String getName() {
			return name;
		}

		public PackageDataResultBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public String getDescription() {
			return description;
		}

		public PackageDataResultBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Long getObjectCount() {
			return objectCount;
		}

		public PackageDataResultBuilder setObjectCount(Long objectCount) {
			this.objectCount = objectCount;
			return this;
		}

		public String getProjMgmtUrl() {
			return projMgmtUrl;
		}

		public PackageDataResultBuilder setProjMgmtUrl(String projMgmtUrl) {
			this.projMgmtUrl = projMgmtUrl;
			return this;
		}

		public Long getDbScriptCount() {
			return dbScriptCount;
		}

		public PackageDataResultBuilder setDbScriptCount(Long dbScriptCount) {
			this.dbScriptCount = dbScriptCount;
			return this;
		}

		public Long getPluginCount() {
			return pluginCount;
		}

		public PackageDataResultBuilder setPluginCount(Long pluginCount) {
			this.pluginCount = pluginCount;
			return this;
		}

		public boolean getHasCustomizationFile() {
			return hasCustomizationFile;
		}

		public PackageDataResultBuilder setHasCustomizationFile(boolean hasCustomizationFile) {
			this.hasCustomizationFile = hasCustomizationFile;
			return this;
		}

		public String getCreatedTimestamp() { return createdTimestamp; }

		/**
		 * The timestamp setters accept any string as given; ApplicationPackagesObserver passes
		 * Instant.toString output.
		 */
		public PackageDataResultBuilder setCreatedTimestamp(String createdTimestamp) {
			this.createdTimestamp = createdTimestamp;
			return this;
		}

		public String getLastModifiedTimestamp() { return lastModifiedTimestamp; }

		public PackageDataResultBuilder setLastModifiedTimestamp(String lastModifiedTimestamp) {
			this.lastModifiedTimestamp = lastModifiedTimestamp;
			return this;
		}

		public String getDataSourceUuid() { return dataSourceUuid; }

		public PackageDataResultBuilder setDataSourceUuid(String dataSourceUuid) {
			this.dataSourceUuid = dataSourceUuid;
			return this;
		}


		/**
		 * Each call creates a new instance from the builder's current values, so calling it twice
		 * gives two separate objects with the same contents.
		 */
		public PackageDataResult build() {
			return new PackageDataResult(this);
		}
	}
}
