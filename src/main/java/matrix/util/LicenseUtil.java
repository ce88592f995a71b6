package matrix.util;

import com.calnera.jdl.bosLicenseInfoSt;
import com.calnera.jdl.bosLicenseSt;
import com.calnera.jdl.bosLicenseUsageSt;
import com.calnera.jdl.bosNamedUserLicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Utility methods to access and manage the named user licenses of a user account.
 * All calls are delegated to the <code>bosNamedUserLicense</code> allocated for the context session;
 * any failure is rethrown as a <code>MatrixException</code>.
 */
public final class LicenseUtil {
	/** the license name of usage */
	public static final String USAGE_LICENSE_NAME	   = "licname";
	/** the user who use the license */
	public static final String USAGE_USER_NAME		   = "username";
	/** the ACID name */
	public static final String USAGE_ACID_NAME		   = "acidname";
	/** the customer ID */
	public static final String USAGE_CUSTOMER_ID	   = "customerid";
	/** the date the license is granted to the user */
	public static final String USAGE_GRANT_DATE		   = "grantdate";
	/** the license expire date */
	public static final String USAGE_EXPIRE_DATE	   = "expiredate";
	/** the casual hours of the license */
	public static final String USAGE_CASUAL_HOUR	   = "casualhour";

	/** the license name */
	public static final String INFO_LICENSE_NAME	= "licname";
	/** the total amount of license */
	public static final String INFO_TOTAL_COUNT		= "total";
	/** the license in use */
	public static final String INFO_IN_USE_COUNT	= "inuse";
	/** the license expire date */
	public static final String INFO_EXPIRE_DATE		= "expiredate";
	/** the casual hours of the license */
	public static final String INFO_CASUAL_HOUR		= "casualhour";

	/** the casual hour value that marks a full license */
	public static final int FULL_LICENSE_CASUAL_HOUR = 0;

	/** the default instance name */
	public static final String NON_ONLINE_INSTANCE = "";
	/** a filter mask for legacy commercial licenses */
	public static final int MASK_LEGACY_COMMERCIAL = 1;
	/** a filter mask for user experience licenses */
	public static final int MASK_USEREXPERIENCE = 2;
	/** a filter mask for app licenses */
	public static final int MASK_APP = 4;
	/** a filter mask for technical licenses */
	public static final int MASK_TECHNICAL = 8;
	/** a filter mask for token licenses */
	public static final int MASK_TOKEN = 16;
	/** a filter mask for any license */
	public static final int MASK_ANY = 128;

	/**
	 * Get all full licenses assigned to the context user, using the non-online instance name.
	 *
	 * @param context the context for the request
	 * @param latest passed through to the license API
	 * @return an array of the full license names
	 * @throws MatrixException if the operation fails
	 * @see #getLicenses(Context, String, boolean)
	 */
	public static String[] getLicenses(Context context, boolean latest) throws MatrixException {
		// NON_ONLINE_INSTANCE fills the product position here.
		return getLicenses(context, NON_ONLINE_INSTANCE, latest);
	}

	/**
	 * Get all full licenses (licenses without casual hours) assigned to the context user.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
	 * @param latest passed through to the license API
	 * @return an array of the full license names
	 * @throws MatrixException if the operation fails
	 */
	public static String[] getLicenses(Context context, String product, boolean latest) throws MatrixException {
		try {
            bosNamedUserLicense license = getNamedUserLicense(context);
            bosLicenseSt[] assignedList = license.getAssignedProducts(context.getSession(), context.getUser(), product, latest);

			// Only entries whose licHour equals FULL_LICENSE_CASUAL_HOUR are kept.
			// getCasualLicenses makes the same API call and keeps the rest, so each assigned
			// license lands in exactly one of the two results.
			return extractFullLicenses(assignedList);
        } catch (Exception error) {
            // Only the text of the failure is kept, not its cause or stack trace. A
            // MatrixException from getNamedUserLicense is caught here and wrapped again, so its
            // text appears nested inside the new message.
            throw new MatrixException(error.toString());
        }
	}

	/**
	 * Get all full app licenses assigned to the context user.
	 *
	 * @param context the context for the request
	 * @param latest passed through to the license API
	 * @return an array of the full license names
	 * @throws MatrixException if the operation fails
	 */
	public static String[] getAssignedApps(Context context, boolean latest) throws MatrixException {
		try {
			bosNamedUserLicense license = getNamedUserLicense(context);
			// The product argument is fixed to an empty string here; callers of this method cannot
			// choose it.
			bosLicenseSt[] assignedList = license.getAssignedApps(context.getSession(), context.getUser(), "", latest);

			return extractFullLicenses(assignedList);
		} catch (Exception error) {
			throw new MatrixException(error.toString());
		}
	}

	/**
	 * Get all casual licenses assigned to the context user, using the non-online instance name.
	 *
	 * @param context the context for the request
	 * @param latest passed through to the license API
	 * @return a Map of the casual license names and their hours
	 * @throws MatrixException if the operation fails
	 * @see #getCasualLicenses(Context, String, boolean)
	 */
	public static Map<String, Integer> getCasualLicenses(Context context, boolean latest) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the product position here.
    	return getCasualLicenses(context, NON_ONLINE_INSTANCE, latest);
    }

    /**
	 * Get all casual licenses (licenses with casual hours) assigned to the context user.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
	 * @param latest passed through to the license API
	 * @return a Map of the casual license names and their hours
	 * @throws MatrixException if the operation fails
	 */
	public static Map<String, Integer> getCasualLicenses(Context context, String product, boolean latest) throws MatrixException {
		try {
            bosNamedUserLicense license = getNamedUserLicense(context);
            bosLicenseSt[] assignedList = license.getAssignedProducts(context.getSession(), context.getUser(), product, latest);

			return extractCasualLicenses(assignedList);
        } catch (Exception error) {
            throw new MatrixException(error.toString());
        }
	}

    /**
     * Gets the authorized products.
     *
     * @param context the context for the request
     * @param latest passed through to the license API
     * @return an array of the product names
     * @throws MatrixException if the operation fails
     * @see #validateProducts(Context, String[])
     */
    public static String[] getAuthorizedProducts(Context context, boolean latest) throws MatrixException {
        try {
            return getNamedUserLicense(context).getAuthorizedProducts(context.getSession(), latest);
        } catch (Exception error) {
            throw new MatrixException(error.toString());
        }
    }

    /**
     * Validates product names.
     *
     * @param context the context for the request
     * @param productNames the names that are checked
     * @return the array returned by the license API
     * @throws MatrixException if the operation fails
     * @see #getAuthorizedProducts(Context, boolean)
     */
    public static String[] validateProducts(Context context, String[] productNames) throws MatrixException {
        try {
            return getNamedUserLicense(context).validateProducts(context.getSession(), productNames);
        } catch (Exception error) {
            throw new MatrixException(error.toString());
        }
    }

	/**
	 * Reserves licenses, using the non-online instance name.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
	 * @param licenses the array of licenses to reserve
     * @param productText the text passed to the license API
     * @throws MatrixException if the operation fails
	 * @see #reserveLicenses(Context, String, String, String[], String)
	 * @see #releaseLicenses(Context, String, String[], String)
	 * @see #isLicenseReleasable(Context, String, String[], String)
	 */
    public static void reserveLicenses(Context context,
    		String product,
            String[] licenses,
            String productText) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the originString position, not product.
    	reserveLicenses(context, product, NON_ONLINE_INSTANCE, licenses, productText);
    }

    /**
	 * Reserves licenses.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
     * @param originString the origin string passed to the license API
	 * @param licenses the array of licenses to reserve
     * @param productText the text passed to the license API
     * @throws MatrixException if the operation fails
	 * @see #releaseLicenses(Context, String, String, String[], String)
	 * @see #isLicenseReleasable(Context, String, String, String[], String)
	 */
    public static void reserveLicenses(Context context,
    		String product,
            String originString,
            String[] licenses,
            String productText) throws MatrixException {
        try {
            getNamedUserLicense(context).reserveLicenses(context.getSession(), product, originString, licenses, productText);
         } catch (Exception error) {
             throw new MatrixException(error.toString());
         }
 	}

    /**
     * Releases reserved licenses, using the non-online instance name.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
	 * @param licenses the array of licenses to release
     * @param productText the text passed to the license API
     * @throws MatrixException if the operation fails
	 * @see #reserveLicenses(Context, String, String[], String)
	 * @see #releaseLicenses(Context, String, String, String[], String)
	 */
    public static void releaseLicenses(Context context,
    		String product,
            String[] licenses,
            String productText) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the originString position, not product.
    	releaseLicenses(context, product, NON_ONLINE_INSTANCE, licenses, productText);
    }

    /**
     * Releases reserved licenses.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
     * @param originString the origin string passed to the license API
	 * @param licenses the array of licenses to release
     * @param productText the text passed to the license API
     * @throws MatrixException if the operation fails
 	 * @see #reserveLicenses(Context, String, String, String[], String)
	 * @see #isLicenseReleasable(Context, String, String, String[], String)
	 */
    public static void releaseLicenses(Context context,
    		String product,
            String originString,
            String[] licenses,
            String productText) throws MatrixException {
        try {
            getNamedUserLicense(context).releaseLicenses(context.getSession(), product, originString, licenses, productText);
         } catch (Exception error) {
             throw new MatrixException(error.toString());
         }
    }

	/**
     * Checks whether reserved licenses can be released, using the non-online instance name.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
	 * @param licenses the array of licenses to check
     * @param productText the text passed to the license API
     * @throws MatrixException if the operation fails
	 * @see #isLicenseReleasable(Context, String, String, String[], String)
	 * @see #releaseLicenses(Context, String, String[], String)
	 */
    public static void isLicenseReleasable(Context context,
    		String product,
            String[] licenses,
            String productText) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the originString position, not product.
    	isLicenseReleasable(context, product, NON_ONLINE_INSTANCE, licenses, productText);
    }

    /**
     * Checks whether reserved licenses can be released.
	 *
	 * @param context the context for the request
	 * @param product the product name passed to the license API
     * @param originString the origin string passed to the license API
	 * @param licenses the array of licenses to check
     * @param productText the text passed to the license API
     * @throws MatrixException if the operation fails
 	 * @see #reserveLicenses(Context, String, String, String[], String)
	 * @see #releaseLicenses(Context, String, String, String[], String)
	 */
    public static void isLicenseReleasable(Context context,
    		String product,
            String originString,
            String[] licenses,
            String productText) throws MatrixException {
        try {
            // Nothing is returned, so the outcome reaches the caller only as a MatrixException on
            // failure.
            getNamedUserLicense(context).isLicenseReleasable(context.getSession(), product, originString, licenses, productText);
        } catch (Exception error) {
            throw new MatrixException(error.toString());
        }
	}

    /**
     * Get license information, using the non-online instance name.
     *
     * @param context the context for the request
     * @param filter the filter passed to the license API
     * @return a list of license informations (Map objects)
     * @throws MatrixException if the operation fails
     * @see #getLicenseInfo(Context, String, String)
     */
    public static java.util.List<Map<String, Object>> getLicenseInfo(Context context,
            String filter) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the product position; filter is passed on unchanged.
    	return getLicenseInfo(context, NON_ONLINE_INSTANCE, filter);
    }

    /**
     * Get license information.
     *
     * @param context the context for the request
     * @param product the product name passed to the license API
     * @param filter the filter passed to the license API
     * @return a list of license informations (Map objects)
     * @throws MatrixException if the operation fails
     */
    public static java.util.List<Map<String, Object>> getLicenseInfo(Context context,
    		String product,
            String filter) throws MatrixException {
        try {
            bosNamedUserLicense license = getNamedUserLicense(context);
            // An empty name array is passed, so only product and filter shape the request.
            bosLicenseInfoSt[] infoList = license.getLicenseInfo(context.getSession(), product, new String[0], filter);

            return convertInfoArray(infoList);
         } catch (Exception error) {
             throw new MatrixException(error.toString());
         }
    }

    /**
     * Get token information, using the non-online instance name.
	 *
	 * @param context the context for the request
	 * @param filter the filter passed to the license API
	 * @return a list of token informations (Map objects)
	 * @throws MatrixException if the operation fails
	 * @see #getTokenInfo(Context, String, String)
	 */
    public static java.util.List<Map<String, Object>> getTokenInfo(Context context,
            String filter) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the product position; filter is passed on unchanged.
    	return getTokenInfo(context, NON_ONLINE_INSTANCE, filter);
    }

    /**
     * Gets token information.
     *
     * @param context the context for the request
     * @param product the product name passed to the license API
     * @param filter the filter passed to the license API
     * @return a list of token informations (Map objects)
     * @throws MatrixException if the operation fails
     */
    public static java.util.List<Map<String, Object>> getTokenInfo(Context context,
    		String product,
            String filter) throws MatrixException {
        try {
            bosNamedUserLicense license = getNamedUserLicense(context);
			// Same request shape as getLicenseInfo; the result uses the same INFO_* keys.
			bosLicenseInfoSt[] infoList = license.getTokenInfo(context.getSession(), product, new String[0], filter);

			return convertInfoArray(infoList);
         } catch (Exception error) {
             throw new MatrixException(error.toString());
         }
    }

    /**
     * Get license usage, using the non-online instance name.
	 *
	 * @param context the context for the request
     * @param product the product name passed to the license API
	 * @param filter the filter passed to the license API
	 * @return a list of license usages (Map objects)
	 * @throws MatrixException if the operation fails
	 * @see #getLicenseUsage(Context, String, String, String)
	 */
    public static java.util.List<Map<String, Object>> getLicenseUsage(Context context,
    		String product,
            String filter) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the client position, which comes before product.
    	return getLicenseUsage(context, NON_ONLINE_INSTANCE, product, filter);
    }

    /**
     * Get license usage.
     *
     * @param context the context for the request
     * @param client the client instance name
     * @param product the product name passed to the license API
     * @param filter the filter passed to the license API
     * @return a list of license usages (Map objects)
     * @throws MatrixException if the operation fails
     * @see #getUserLicenseUsage(Context, String, String, String)
     */
    public static java.util.List<Map<String, Object>> getLicenseUsage(Context context,
    		String client,
    		String product,
            String filter) throws MatrixException {
        try {
            bosNamedUserLicense license = getNamedUserLicense(context);
            // The client argument precedes product in this API call, matching this method's
            // parameter order.
            bosLicenseUsageSt[] infoList = license.getLicenseUsage(context.getSession(), client, product, filter);

            return convertUsageArray(infoList);
         } catch (Exception error) {
             throw new MatrixException(error.toString());
         }
    }

    /**
     * Get the license usage of a user, using the non-online instance name.
     *
     * @param context the context for the request
     * @param user the user name
     * @param filter the filter passed to the license API
     * @return a list of license usages (Map objects)
     * @throws MatrixException if the operation fails
     * @see #getUserLicenseUsage(Context, String, String, String)
     */
    public static java.util.List<Map<String, Object>> getUserLicenseUsage(Context context,
    		String user,
            String filter) throws MatrixException {
    	// NON_ONLINE_INSTANCE fills the client position, which comes after user.
    	return getUserLicenseUsage(context, user, NON_ONLINE_INSTANCE, filter);
    }

    /**
     * Get the license usage of a user.
     *
     * @param context the context for the request
     * @param user the user name
     * @param client the client instance name
     * @param filter the filter passed to the license API
     * @return a list of license usages (Map objects)
     * @throws MatrixException if the operation fails
     * @see #getLicenseUsage(Context, String, String, String)
     */
    public static java.util.List<Map<String, Object>> getUserLicenseUsage(Context context,
    		String user,
    		String client,
            String filter) throws MatrixException {
        try {
            bosNamedUserLicense license = getNamedUserLicense(context);
            bosLicenseUsageSt[] infoList = license.getUserLicenseUsage(context.getSession(), user, client, filter);

            return convertUsageArray(infoList);
         } catch (Exception error) {
             throw new MatrixException(error.toString());
         }
    }

    /**
     * Get the derivative products of the specified product.
     *
     * @param context the context for the request
     * @param product the product name
     * @param type the type mask passed to the license API
     * @return an array of the derived product names
     * @throws MatrixException if the operation fails
     * @see #getIncludedInProducts(Context, String, int)
     */
    public static String[] getDerivativeProducts(Context context,
    		String product,
            int type) throws MatrixException {
        try {
            // The MASK_* constants are single bits (1, 2, 4, 8, 16, 128), so they can be OR-ed.
            // For example, MASK_APP | MASK_TOKEN is 20. The type value reaches the license API
            // unchanged.
            return getNamedUserLicense(context).getDerivativeProducts(context.getSession(), product, type);
        } catch (Exception error) {
            throw new MatrixException(error.toString());
        }
    }

    /**
     * Get the products in which the specified product is included.
     *
     * @param context the context for the request
     * @param product the product name
     * @param type the type mask passed to the license API
     * @return an array of the including product names
     * @throws MatrixException if the operation fails
     * @see #getDerivativeProducts(Context, String, int)
     */
    public static String[] getIncludedInProducts(Context context,
    		String product,
            int type) throws MatrixException {
        try {
            return getNamedUserLicense(context).getIncludedInProducts(context.getSession(), product, type);
        } catch (Exception error) {
            throw new MatrixException(error.toString());
        }
    }

    ////////////////////////////////////////
	// private methods

    /**
     * Allocates the named user license object for the context session.
     */
    private static bosNamedUserLicense getNamedUserLicense(Context context) throws MatrixException {
        try {
            // Every public method asks for the license object again; this class keeps none between
            // calls.
            return context.getInterface().allocNamedUserLicense(context.getSession());
        } catch (Exception error) {
            throw new MatrixException(error.toString());
        }
    }

    private static java.util.List<Map<String, Object>> convertInfoArray(bosLicenseInfoSt[] infoList) {
    	// An empty array gives an empty list; infoList must not be null.
    	java.util.List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(2);
    	Map<String, Object> licInfo;

    	int length = infoList.length;
    	for (int i = 0; i < length; i++) {
    		licInfo = new HashMap<String, Object>(5);
    		// INFO_LICENSE_NAME, INFO_EXPIRE_DATE and INFO_CASUAL_HOUR share their strings with
    		// the matching USAGE_* keys. Those fields can therefore be read from info and usage
    		// maps with the same key.
    		licInfo.put(INFO_LICENSE_NAME, infoList[i].name);
    		licInfo.put(INFO_TOTAL_COUNT, new Integer(infoList[i].totalCount));
    		licInfo.put(INFO_IN_USE_COUNT, new Integer(infoList[i].inuseCount));
    		// expireDate is read as seconds. The 1000L factor keeps the product in long
    		// arithmetic: 1,700,000,000 seconds becomes 1,700,000,000,000 ms, far beyond the int
    		// range.
    		licInfo.put(INFO_EXPIRE_DATE, new Date(1000L * infoList[i].expireDate));
    		licInfo.put(INFO_CASUAL_HOUR, new Integer(infoList[i].casualHour));

    		mapList.add(licInfo);
    	}
    	return mapList;
    }

    private static java.util.List<Map<String, Object>> convertUsageArray(bosLicenseUsageSt[] infoList) {
       	// An empty array gives an empty list; infoList must not be null.
       	java.util.List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(2);
    	Map<String, Object> licInfo;

    	int length = infoList.length;
    	for (int i = 0; i < length; i++) {
    		licInfo = new HashMap<String, Object>(7);
    		licInfo.put(USAGE_LICENSE_NAME, infoList[i].licName);
    		licInfo.put(USAGE_USER_NAME, infoList[i].userName);
    		licInfo.put(USAGE_ACID_NAME, infoList[i].acidName);
    		licInfo.put(USAGE_CUSTOMER_ID, infoList[i].customerId);
    		// Both dates are converted from seconds to milliseconds in long arithmetic, as in
    		// convertInfoArray.
    		licInfo.put(USAGE_GRANT_DATE, new Date(1000L * infoList[i].grantDate));
    		licInfo.put(USAGE_EXPIRE_DATE, new Date(1000L * infoList[i].expireDate));
    		licInfo.put(USAGE_CASUAL_HOUR, new Integer(infoList[i].casualHour));

    		mapList.add(licInfo);
    	}
    	return mapList;
	}

    /**
     * Allocates and fills in an array of the licenses that have no casual hours.
     *
     * @param assignedList the array of bosLicenseSt
     * @return an array of license names
     */
    private static String[] extractFullLicenses(bosLicenseSt[] assignedList) {
    	// The first pass counts matches so the array has exact length. Both passes must test the
    	// same condition, or the fill would overrun or leave null slots. Example: licHour values
    	// 0, 8, 0 give a two-element array.
    	int full = 0;
    	for (bosLicenseSt element : assignedList) {
    		if (element.licHour == FULL_LICENSE_CASUAL_HOUR) {
                ++full;
            }
        }

        String[] tempLicenses = new String[full];
        int j = 0;
    	int length = assignedList.length;
    	for (int i = 0; i < length; ++i) {
    		if (assignedList[i].licHour == FULL_LICENSE_CASUAL_HOUR) {
    			tempLicenses[j++] = assignedList[i].licName;
           }
        }
    	return tempLicenses;
    }

    /**
     * Allocates and fills out a map of casual licenses paired with their hours.
     *
     * @param assignedList the array of bosLicenseSt
     * @return a map of license name/hour pairs
     */
    private static Map<String, Integer> extractCasualLicenses(bosLicenseSt[] assignedList) {
    	// A duplicate licName keeps the hours of its last occurrence. An empty input gives an
    	// empty map.
    	Map<String, Integer> tempLicenses = new HashMap<String, Integer>();
    	int length = assignedList.length;
    	for (int i = 0; i < length; ++i) {
    		if (assignedList[i].licHour != FULL_LICENSE_CASUAL_HOUR) {
        		tempLicenses.put(assignedList[i].licName, assignedList[i].licHour);
    		}
        }
    	return tempLicenses;
    }
}
