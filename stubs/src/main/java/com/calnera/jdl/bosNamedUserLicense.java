package com.calnera.jdl;

/**
 * Stand-in for a database kernel interface that the kernel's declarations name, which cannot be had
 * here: a declaration only, the named-user licences of the kernel's licence server.
 */
public interface bosNamedUserLicense {
	bosLicenseSt[] getAssignedProducts(MatrixSession session, String user, String product, boolean latest) throws Exception;

	bosLicenseSt[] getAssignedApps(MatrixSession session, String user, String product, boolean latest) throws Exception;

	String[] getAuthorizedProducts(MatrixSession session, boolean latest) throws Exception;

	String[] validateProducts(MatrixSession session, String[] products) throws Exception;

	void reserveLicenses(MatrixSession session, String product, String origin, String[] licenses, String productText) throws Exception;

	void releaseLicenses(MatrixSession session, String product, String origin, String[] licenses, String productText) throws Exception;

	void isLicenseReleasable(MatrixSession session, String product, String origin, String[] licenses, String productText) throws Exception;

	bosLicenseInfoSt[] getLicenseInfo(MatrixSession session, String product, String[] names, String filter) throws Exception;

	bosLicenseInfoSt[] getTokenInfo(MatrixSession session, String product, String[] names, String filter) throws Exception;

	bosLicenseUsageSt[] getLicenseUsage(MatrixSession session, String client, String product, String filter) throws Exception;

	bosLicenseUsageSt[] getUserLicenseUsage(MatrixSession session, String user, String client, String filter) throws Exception;

	String[] getDerivativeProducts(MatrixSession session, String product, int type) throws Exception;

	String[] getIncludedInProducts(MatrixSession session, String product, int type) throws Exception;
}
