package matrix.db;

import com.calnera.jdl.bosAttrLiteSt;
import com.calnera.jdl.bosObjectCloneInfoSt;

import java.io.Serializable;

/**
 * The CloneParameters class is used to determine whether or not the cloned object has files
 * attached to it and attributes copied at the time of creation of a copy(clone) of a business object.
 */

public final class CloneParameters implements Serializable
{
    /**
     * The held values reach the server only through getBosObjectCloneInfoSt and
     * getBosAttrLiteStList.
     */
    private String     _newname;
    private String     _newrev;
    private String     _newvault;
    private boolean    _copyFiles = false;
    private boolean    _copyHistory = false;
    private boolean    _keepLogicalId = false;
    private String     _owner;
    private String     _organization;
    private String     _project;
    private String     _storeOverride;
    private String     _physicalId;
    private String     _logicalId;
    private String     _majorId;
    private String     _versionId;
    /**
     * Under the no-argument constructor the ints stay 0, the booleans false and the string fields
     * null.
     */
    private int        _majorOrder = 0;
    private int        _minorOrder = 0;
    private boolean    _copyPaths = false;
    /**
     * Null after the no-argument constructor. Every other constructor chain ends in the full
     * constructor with a list that is not null unless the caller passes null. getBosAttrLiteStList
     * treats null as no attributes.
     */
    private AttributeList _attributeList;
    /**
     * No constructor takes these two flags. They start false and change only through their
     * setters.
     */
    private boolean    _keepUpdatestamp = false;
    private boolean    _keepReserved = false;

/**
 * Creates a new instance of the CloneParameters object.
 * Method copyFiles defaults to false.
 * Attributes are not be copied by default.
 */

    public CloneParameters()
    {
    }

/**
 * Creates a new instance of the CloneParameters object.
 * In creating a CloneParameters object using this constructor, you can specify
 * the major Id, the version Id, the number of the Major version
 * and the number Minor version. The object is not copied with paths by default.
 * @param newname          A String that is the name of the clone.
 * @param newrev           A String that is the revision of the clone.
 * @param newvault         A String that is the name of the Vault to which the object is cloned.
 * @param copyFiles        A Boolean which indicates whether or not to copy the object along
 *                         with its files.
 * @param copyHistory      A Boolean which indicates whether or not to copy the object along
 *                         with its history.
 * @param keepLogicalId    Indicates whether or not the cloned object should have the same
 *                         logical Id as the original object.
 * @param organization     A String that is the name of the organization to which the clone will be
 *                         associated. Defaults to current operating organization.
 * @param project          A String that is the name of the project to which the clone will be
 *                         associated. Defaults to current operating project.
 * @param storeOverride    A String that is the name of a store where the files
 *                         should be stored.
 * @param majorId          A String that is the identification of the major version.
 * @param versionId        A String that is the beginning of the version sequence.
 * @param majorOrder       An int that is the number of the major version.
 * @param minorOrder       An int that is the number of the minor version.
 */

    public CloneParameters(String newname,
                           String newrev,
                           String newvault,
                           boolean copyFiles,
                           boolean copyHistory,
                           boolean keepLogicalId,
                           String organization,
                           String project,
                           String storeOverride,
                           String majorId,
                           String versionId,
                           int majorOrder,
                           int minorOrder)
    {
        // Delegates with copyPaths false.
        this(newname,
             newrev,
             newvault,
             copyFiles,
             copyHistory,
             keepLogicalId,
             organization,
             project,
             storeOverride,
             majorId,
             versionId,
             majorOrder,
             minorOrder,
             false);

    }

/**
 * Creates a new instance of the CloneParameters object.
 * In creating a CloneParameters object using this constructor, you can specify
 * the major Id, the version Id, the number of the Major version
 * and the number Minor version and also specify whether the object is to be copied with paths or not.
 * @param newname          A String that is the name of the clone.
 * @param newrev           A String that is the revision of the clone.
 * @param newvault         A String that is the name of the Vault to which the object is cloned.
 * @param copyFiles        A Boolean which indicates whether or not to copy the object along with its files.
 * @param copyHistory      A Boolean which indicates whether or not to copy the object along with its history.
 * @param keepLogicalId    Indicates whether or not the cloned object should have the same logical Id as the original object.
 * @param organization     A String that is the name of the organization to which the clone will be
 *                         associated. Defaults to current operating organization.
 * @param project          A String that is the name of the project to which the clone will be
 *                         associated. Defaults to current operating project.
 * @param storeOverride    A String that is the name of a store where the files
 *                         should be stored.
 * @param majorId          A String that is the identification of the major version.
 * @param versionId        A String that is the beginning of the version sequence.
 * @param majorOrder       An int that is the number of the major version.
 * @param minorOrder       An int that is the number of the minor version.
 * @param copyPaths        A Boolean that indicates whether or not to store the file with paths.
 */

    public CloneParameters(String newname,
                           String newrev,
                           String newvault,
                           boolean copyFiles,
                           boolean copyHistory,
                           boolean keepLogicalId,
                           String organization,
                           String project,
                           String storeOverride,
                           String majorId,
                           String versionId,
                           int majorOrder,
                           int minorOrder,
                           boolean copyPaths)
    {
        // Delegates with the physical and logical ids set to empty strings.
        this(newname,
             newrev,
             newvault,
             copyFiles,
             copyHistory,
             keepLogicalId,
             organization,
             project,
             storeOverride,
             "",
             "",
             majorId,
             versionId,
             majorOrder,
             minorOrder,
             copyPaths);
    }

/**
 * Creates a new instance of the CloneParameters object.
 * In creating a CloneParameters object using this constructor, you can specify the physical Id, logical Id,
 * the major Id, the version Id, the number of the Major version
 * and the number Minor version and also specify whether the object is to be copied with paths or not.
 * An empty attribute list is used.
 * @param newname          A String that is the name of the clone.
 * @param newrev           A String that is the revision of the clone.
 * @param newvault         A String that is the name of the Vault to which the object is cloned.
 * @param copyFiles        A Boolean which indicates whether or not to copy the object along
 *                         with its files.
 * @param copyHistory      A Boolean which indicates whether or not to copy the object along
 *                         with its history.
 * @param keepLogicalId    Indicates whether or not the cloned object should have the same
 *                         logical Id as the original object.
 * @param organization     A String that is the name of the organization to which the clone will be
 *                         associated. Defaults to current operating organization.
 * @param project          A String that is the name of the project to which the clone will be
 *                         associated. Defaults to current operating project.
 * @param storeOverride    A String that is the name of a store where the files
 *                         should be stored.
 * @param physicalId       A String that holds a unique benign physical id.
 * @param logicalId        A String that holds a unique benign logical id.
 * @param majorId          A String that is the identification of the major version.
 * @param versionId        A String that is the beginning of the version sequence.
 * @param majorOrder       An int that is the number of the major version.
 * @param minorOrder       An int that is the number of the minor version.
 * @param copyPaths        A Boolean that indicates whether or not to store the file with paths.
 */

    public CloneParameters(String newname,
                           String newrev,
                           String newvault,
                           boolean copyFiles,
                           boolean copyHistory,
                           boolean keepLogicalId,
                           String organization,
                           String project,
                           String storeOverride,
                           String physicalId,
                           String logicalId,
                           String majorId,
                           String versionId,
                           int majorOrder,
                           int minorOrder,
                           boolean copyPaths)
    {
        // The owner defaults to an empty string and the attribute list to a new empty one, so this
        // chain always leaves _attributeList non-null.
        this(newname,
             newrev,
             newvault,
             copyFiles,
             copyHistory,
             keepLogicalId,
             "",
             organization,
             project,
             storeOverride,
             physicalId,
             logicalId,
             majorId,
             versionId,
             majorOrder,
             minorOrder,
             copyPaths,
             new AttributeList());
    }

/**
 * Creates a new instance of the CloneParameters object.
 * In creating a CloneParameters object using this constructor, you can specify the physical Id,
 * logical Id, the major Id, the version Id, the number of the Major version
 * and the number Minor version and also specify whether the object is to be copied with paths or not.
 * @param newname          A String that is the name of the clone.
 * @param newrev           A String that is the revision of the clone.
 * @param newvault         A String that is the name of the Vault to which the object is cloned.
 * @param copyFiles        A Boolean which indicates whether or not to copy the object along
 *                         with its files.
 * @param copyHistory      A Boolean which indicates whether or not to copy the object along
 *                         with its history.
 * @param keepLogicalId    Indicates whether or not the cloned object should have the same
 *                         logical Id as the original object.
 * @param owner            A String that is the name of an owner of the clone that has different from the connected user.
 * @param organization     A String that is the name of the organization to which the clone will be
 *                         associated. Defaults to current operating organization.
 * @param project          A String that is the name of the project to which the clone will be
 *                         associated. Defaults to current operating project.
 * @param storeOverride    A String that is the name of a store where the files
 *                         should be stored.
 * @param physicalId       A String that holds a unique benign physical id.
 * @param logicalId        A String that holds a unique benign logical id.
 * @param majorId          A String that is the identification of the major version.
 * @param versionId        A String that is the beginning of the version sequence.
 * @param majorOrder       An int that is the number of the major version.
 * @param minorOrder       An int that is the number of the minor version.
 * @param copyPaths        A Boolean that indicates whether or not to store the file with paths.
 * @param attributeList    An AttributeList (not necessarily empty) of attributes to be cloned.
 *                         Note: Attributes are only copied if they are defined on both objects.
 */

    public CloneParameters(String newname,
                           String newrev,
                           String newvault,
                           boolean copyFiles,
                           boolean copyHistory,
                           boolean keepLogicalId,
                           String owner,
                           String organization,
                           String project,
                           String storeOverride,
                           String physicalId,
                           String logicalId,
                           String majorId,
                           String versionId,
                           int majorOrder,
                           int minorOrder,
                           boolean copyPaths,
                           AttributeList attributeList)
    {
        // References are stored as given. The AttributeList is not copied, so later changes
        // through the caller's reference show up in getBosAttrLiteStList.
        _newname        = newname;
        _newrev         = newrev;
        _newvault       = newvault;
        _copyFiles      = copyFiles;
        _copyHistory    = copyHistory;
        _keepLogicalId  = keepLogicalId;
        _owner          = owner;
        _organization   = organization;
        _project        = project;
        _storeOverride  = storeOverride;
        _physicalId     = physicalId;
        _logicalId      = logicalId;
        _majorId        = majorId;
        _versionId      = versionId;
        _majorOrder     = majorOrder;
        _minorOrder     = minorOrder;
        _copyPaths      = copyPaths;
        _attributeList  = attributeList;
    }

/**
 * Sets the name of the clone.
 * @param newname A String that is the name of the clone.
 */

    public void setNewname(String newname)
    {
        _newname = newname;
    }

/**
 * Returns the name of the business object clone that is to be copied.
 * @return A String that is the name of the clone.
 */

    public String getNewname()
    {
        return _newname;
    }

/**
 * Sets the revision of the clone.
 * @param newrev A String that is the revision of the clone.
 */

    public void setNewrev(String newrev)
    {
        _newrev = newrev;
    }

/**
 * Returns the revision of the clone of the <code>CloneParameters</code> object.
 * @return A String that is the revision of the clone.
 */

    public String getNewrev()
    {
        return _newrev;
    }

/**
 * Sets the name of the Vault to which the object is cloned.
 * @param vaultName A String that is the name of the Vault to which the object is cloned.
 */

    public void setNewvault(String vaultName)
    {
        _newvault = vaultName;
    }

/**
 * Returns the name of the Vault to which the object is cloned.
 * @return A String that is the name of the Vault to which the object is cloned.
 */

    public String getNewvault()
    {
        return _newvault;
    }

/**
 * Sets the copyFiles attribute to the given parameter.
 * This method regulates whether the cloned object should also have files attached to it.
 * @param copyFiles        A Boolean which indicates whether or not to copy the object along
 *                         with its files. Sets the copyFiles attribute to the given parameter.
 */

    public void setCopyFiles(boolean copyFiles)
    {
        _copyFiles = copyFiles;
    }

/**
 * Returns the Boolean value that indicates whether files will be copied with the object or not.
 */

    public boolean getCopyFiles()
    {
        return _copyFiles;
    }

/**
 * Sets the copyPaths attribute to the given parameter.
 * This method regulates whether the cloned object should also have files attached to it with paths.
 * @param copyPaths        A boolean which indicates whether or not to copy the object along
 *                         with path of its files.
 */

    public void setCopyPaths(boolean copyPaths)
    {
        _copyPaths = copyPaths;
    }

/**
 * Determines whether the cloned object should also have files copied with path.
 */

    public boolean getCopyPaths()
    {
        return _copyPaths;
    }

/**
 * Sets the copyHistory attribute to the given parameter.
 * This method regulates whether the cloned object should also have its history attached to it.
 * @param copyHistory      A Boolean which indicates whether or not to copy the object along
 *                         with its history. Sets the copyHistory attribute to the given parameter.
 */

    public void setCopyHistory(boolean copyHistory)
    {
        _copyHistory = copyHistory;
    }

/**
 * Returns the boolean value that determines whether the history list should be copied with the object or not.
 */

    public boolean getCopyHistory()
    {
        return _copyHistory;
    }

/**
 * Sets the keepLogicalId attribute to the given parameter.
 * This method regulates whether the cloned object should have the same logical Id as the original object.
 * @param keepLogicalId        A Boolean which indicates whether or not the cloned object should have the same
 *                             logical Id as the original object. Sets the keepLogicalId attribute to the given parameter.
 */

    public void setKeepLogicalId(boolean keepLogicalId)
    {
        _keepLogicalId = keepLogicalId;
    }

/**
 * Returns the Boolean value of the keepLogicalId attribute.
 */

    public boolean getKeepLogicalId()
    {
        return _keepLogicalId;
    }

/**
 * (Internal) Sets whether or not the reserved information should be cloned.
 * @param keepReserved boolean
 * @exclude
 */

    public void setKeepReserved(boolean keepReserved)
    {
        // Reaches the server only through getBosObjectCloneInfoSt. No constructor sets it, so it
        // stays false until this setter is called.
        _keepReserved = keepReserved;
    }

/**
 * (Internal) Gets whether or not the reserved information should be cloned.
 * @exclude
 */

    public boolean getKeepReserved()
    {
        return _keepReserved;
    }

/**
 * (Internal) Sets whether or not the modified date should be cloned.
 * @param keepUpdatestamp boolean
 * @exclude
 */

    public void setKeepUpdatestamp(boolean keepUpdatestamp)
    {
        // Like keepReserved, this flag is not taken by any constructor and defaults to false.
        _keepUpdatestamp = keepUpdatestamp;
    }

/**
 * (Internal) Gets whether or not the modified date should be cloned.
 * @exclude
 */

    public boolean getKeepUpdatestamp()
    {
        return _keepUpdatestamp;
    }

/**
 * Sets the name of the owner of the clone.
 * @param owner            A String that is the name of the connected user that has different from the logged in user.
 */

    public void setOwner(String owner)
    {
        _owner = owner;
    }

/**
 * Returns the name of the owner of the object that is cloned.
 */

    public String getOwner()
    {
        return _owner;
    }

/**
 * Sets the name of the organization to which the object will be cloned.
 * @param organization     A String that is the name of the organization to which the clone will be
 *                         associated. Defaults to current operating organization.
 */

    public void setOrganization(String organization)
    {
        _organization = organization;
    }

/**
 * Returns the name of the organization to which the clone will be associated.
 */

    public String getOrganization()
    {
        return _organization;
    }

/**
 * Sets the name of the project to which the clone will be associated.
 * @param project
 */

    public void setProject(String project)
    {
        _project = project;
    }

/**
 * Returns the name of the project to which the clone will be associated.
 */

    public String getProject()
    {
        return _project;
    }

/**
 * Sets the name of the store to which the clone will be saved.
 * @param store
 */

    public void setStoreOverride(String store)
    {
        _storeOverride = store;
    }

/**
 * Returns the name of the store to which the clone will be stored.
 */

    public String getStoreOverride()
    {
        return _storeOverride;
    }

/**
 * Sets a uniquely benign physical Id of the associated BusinessObjectProxy.
 * @param physicalId       A String that holds a unique benign physical id.
 */

    public void setPhysicalId(String physicalId)
    {
        _physicalId = physicalId;
    }

/**
 * Returns a uniquely benign physical Id of the associated BusinessObjectProxy.
 *
 * @return A String that holds a unique benign physical id.
 */

    public String getPhysicalId()
    {
        return _physicalId;
    }

/**
 * Allows you to set a uniquely benign logical Id for the BusinessObjectProxy.
 * @param logicalId        A String that holds a unique benign logical id.
 */

    public void setLogicalId(String logicalId)
    {
        _logicalId = logicalId;
    }

/**
 * Returns a uniquely benign logical ID of the BusinessObjectProxy.
 * @return A String that holds a unique benign logical ID.
 */

    public String getLogicalId()
    {
        return _logicalId;
    }

/**
 * Sets the name of the version of the clone.
 * @param versionId        A String that is the name of the version of the object that is cloned.
 */

    public void setVersionId(String versionId)
    {
        _versionId = versionId;
    }

/**
 * Returns the name of the version of the clone.
 */

    public String getVersionId()
    {
        return _versionId;
    }

/**
 * Sets the name of the major version of the clone.
 * @param majorId          A String that is the name of the major version to which
 *                         the object that is cloned is associated.
 */

    public void setMajorId(String majorId)
    {
        _majorId = majorId;
    }

/**
 * Returns the name of the major version of the clone.
 */

    public String getMajorId()
    {
        return _majorId;
    }

/**
 * Sets the number of the major version of the clone.
 * @param majorOrder       An int that is the number of the major version to which the clone
 *                         will be associated.
 */

    public void setMajorOrder(int majorOrder)
    {
        _majorOrder = majorOrder;
    }

/**
 * Returns the number of the major version of the object that is cloned.
 */

    public int getMajorOrder()
    {
        return _majorOrder;
    }

/**
 * Sets the number of the minor version of the clone.
 * @param minorOrder       An int that is the number of the minor version to which the object
 *                         that is cloned will be associated.
 */


    public void setMinorOrder(int minorOrder)
    {
        _minorOrder = minorOrder;
    }

/**
 * Returns the number of the minor version of the clone.
 */

    public int getMinorOrder()
    {
        return _minorOrder;
    }

/**
 * Sets the attributes to be cloned.
 * @param attributeList     attributeList contains the attributes to be set as name value pair.
 */

    public void setAttributeList(AttributeList attributeList)
    {
        // Accepts null, which getBosAttrLiteStList turns into an empty array.
        this._attributeList = attributeList;
    }

/**
 * Returns the AttributeList of objects. These are the expected attributes of objects in MX.
 * @see matrix.db.AttributeList
 */

    public AttributeList getAttributeList()
    {
        return _attributeList;
    }

    /**
     * Return the underlying {@link bosObjectCloneInfoSt} for this <code>CloneParameters</code> object.
     * This is internal to matrixone.
     *
     * @return <code>bosObjectCloneInfoSt</code> the internal struct used empower this class
     * @exclude
     */

    public bosObjectCloneInfoSt getBosObjectCloneInfoSt()
    {
        // Arguments are positional and must follow the struct constructor's order. owner comes
        // right after keepLogicalId, and keepUpdatestamp and keepReserved come last. The attribute
        // list is not part of this struct; it is sent through getBosAttrLiteStList.
        return new bosObjectCloneInfoSt(_newname,
                _newrev, _newvault, _copyFiles, _copyHistory, _keepLogicalId,
                _owner, _organization, _project, _storeOverride, _physicalId, _logicalId,
                _majorId, _versionId, _majorOrder, _minorOrder,
                _copyPaths, _keepUpdatestamp, _keepReserved);
    }

    /**
     * Helper method that generates an array of <code>bosAttrLiteSt</code> from this clone parameter object.
     *
     * @return <code>bosAttrLiteSt[]</code> array representing all the attributes in <code>_attributeList</code>
     */

    public bosAttrLiteSt[] getBosAttrLiteStList()
    {
        // With no list there are no attributes: this returns an empty array rather than null.
        if (_attributeList == null) return new bosAttrLiteSt[0];

        // kind is the write position in the result. index stays 0 and is passed unchanged to every
        // entry.
        int kind = 0;
        int index = 0;
        // Sized from size(), so the iterator must yield exactly that many attributes. Otherwise
        // the loop overruns the array or leaves null slots at the end.
        bosAttrLiteSt[] retAttributeList = new bosAttrLiteSt[_attributeList.size()];
        for (AttributeItr attributeItr = new AttributeItr(_attributeList); attributeItr.next(); )
        {
            Attribute attribute = attributeItr.obj();
            // The value list goes through WideString.stringToWide before it is stored in the
            // struct.
            String[] sArray = WideString.stringToWide(attribute.getValueList());

            // Positional arguments whose order must follow the bosAttrLiteSt constructor. The
            // literal 0 and index sit between isHidden and the min/max kinds.
            retAttributeList[kind++] = new bosAttrLiteSt(attribute.getName(),
                                                         attribute.isMultiLine(),
                                                         attribute.hasResetOnClone(),
                                                         attribute.hasResetOnRevision(),
                                                         attribute.getMaxLength(),
                                                         attribute.getValue(),
                                                         sArray,
                                                         attribute.isHidden(),
                                                         0,
                                                         attribute.getMinKind(),
                                                         attribute.getMaxKind(),
                                                         index,
                                                         attribute.isSingleVal(),
                                                         attribute.isMultiVal(),
                                                         attribute.isRangeVal());
        }
        return retAttributeList;
    }
}
