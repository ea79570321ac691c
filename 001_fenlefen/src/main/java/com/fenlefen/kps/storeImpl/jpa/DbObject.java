/*
 * Maps one stored record to the kps_object table. Each row has a key made of typeId and objectId
 * (bound through the ObjectId id class), up to five nullable index columns, an optimistic-lock
 * version, and a text value. That value sits in a 512-character column or, when longer, in a LOB
 * column. The package-private accessors never touch fields directly: they call static pcGet/pcSet
 * helpers, which use the field as is when no OpenJPA StateManager is attached and otherwise report
 * the read or write to the manager. The remaining pc methods implement OpenJPA's
 * PersistenceCapable contract and address each persistent field by its position in pcFieldNames,
 * from idx0 as 0 to version as 9. Java serialization hooks mark deserialized copies so
 * pcIsDetached can judge them.
 */
package com.fenlefen.kps.storeImpl.jpa;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

/**
 * The named query getDbObject finds a row by both key parts, so callers must bind both :objectId
 * and :typeId.
 */
@javax.persistence.Entity
@javax.persistence.IdClass(ObjectId.class)
@javax.persistence.Table(name = "kps_object")
@javax.persistence.NamedQuery(name = "getDbObject", query = "SELECT o FROM DbObject o WHERE o.objectId = :objectId AND o.typeId = :typeId")
public class DbObject
  implements java.io.Serializable, PersistenceCapable
{

  private static final long serialVersionUID = 1L;

  /**
   * pcIsDetached treats a non-null version as a sign that an unmanaged instance is detached.
   */
  @javax.persistence.Version
  private Long version;

  /**
   * Maximum length of an index value.
   */ 
  private static final int MAX_INDEX_LENGTH = 255;
  
  /**
   * typeId and objectId together form the primary key and line up with the two fields of ObjectId.
   * The 255-character limit is only a column definition; nothing here checks or truncates the
   * strings.
   */
  @javax.persistence.Id
  @javax.persistence.Column(length = MAX_INDEX_LENGTH, nullable = false, unique = false)
  private String typeId;

  @javax.persistence.Id
  @javax.persistence.Column(length = MAX_INDEX_LENGTH, nullable = false, unique = false)
  private String objectId;

  /**
   * These slots are filled from the first five entries of the list given to setIndexValues; unused
   * slots stay null on a new object.
   */
  @javax.persistence.Column(length = MAX_INDEX_LENGTH, nullable = true, unique = false)
  private String idx0;
  @javax.persistence.Column(length = MAX_INDEX_LENGTH, nullable = true, unique = false)
  private String idx1;
  @javax.persistence.Column(length = MAX_INDEX_LENGTH, nullable = true, unique = false)
  private String idx2;
  @javax.persistence.Column(length = MAX_INDEX_LENGTH, nullable = true, unique = false)
  private String idx3;
  @javax.persistence.Column(length = MAX_INDEX_LENGTH, nullable = true, unique = false)
  private String idx4;
  
  /**
   * No-argument constructor used by pcNewInstance and by the static registration; it leaves every
   * field null.
   */
  protected DbObject() {
  }
  
  /**
   * Store a value, using the specified values as the key.
   * 
   * @param typeId The 'type' (or context) to store this object in
   * @param objectId The ID used to reference this object in the context
   * @param indexValues Values to index for faster searching; only the first 5 are used.
   * @param value The value to store
   */
  DbObject(String typeId, String objectId, ArrayList<String> indexValues, String value) {
    // Save the root 'key' values
    this.setTypeId(typeId);
    this.setObjectId(objectId);
    // Save the index values
    this.setIndexValues(indexValues);
    // setValue reads the string's length, so value must not be null. indexValues must not be null
    // either, because setIndexValues reads its size.
    this.setValue(value);   
  }

  /**
   * Each accessor calls the matching pcGet/pcSet helper instead of the field, so an attached
   * StateManager sees every read and write.
   */
  Long getVersion() {
    return pcGetversion(this);
  }
  String getTypeId() {
    return pcGettypeId(this);
  }
  void setTypeId(String typeId) {
    pcSettypeId(this, typeId);
  }
  String getObjectId() {
      return pcGetobjectId(this);
  }
  void setObjectId(String objectId) {
      pcSetobjectId(this, objectId);
  }
  /**
   * Copies only as many entries as the list has, up to five. A list of three sets idx0 to idx2 and
   * leaves idx3 and idx4 as they were, so a shorter list does not clear slots set earlier. Entries
   * past the fifth are ignored, and an empty list changes nothing.
   */
  void setIndexValues(ArrayList<String> indexValues) {
    int nofIndexes = indexValues.size();
    if(nofIndexes > 0) {
      pcSetidx0(this, indexValues.get(0));
    }
    if(nofIndexes > 1) {
      pcSetidx1(this, indexValues.get(1));
    }
    if(nofIndexes > 2) {
      pcSetidx2(this, indexValues.get(2));
    }
    if(nofIndexes > 3) {
      pcSetidx3(this, indexValues.get(3));
    }
    if(nofIndexes > 4) {
      pcSetidx4(this, indexValues.get(4));
    }
  }
  
  // The actual value stored; longer values go to largeValue
  private final static int MAX_VALUE_LENGTH = 512;
  /**
   * setValue keeps at most one of value and largeValue non-null.
   */
  @javax.persistence.Column(length = MAX_VALUE_LENGTH, nullable = true, unique = false)
  private String value;
  
  /**
   * Holds values longer than 512 characters; the field is protected, and so are its pcGet/pcSet
   * helpers.
   */
  @javax.persistence.Lob
  protected String largeValue;
  
  /**
   * Prefers the short column, then the LOB column, and returns null only when both are null; with
   * a manager attached each check is reported to it as a read.
   */
  String getValue() {
    if(pcGetvalue(this) != null) {
      return pcGetvalue(this);
    }
    if(pcGetlargeValue(this) != null) {
      return pcGetlargeValue(this);
    }
    return null;
  }
  /**
   * Picks the column by length: a 512-character string goes into value with largeValue cleared,
   * while a 513-character one goes into largeValue with value cleared. Clearing the other column
   * stops getValue from returning an older value.
   */
  void setValue(String value) {
    if(value.length() > MAX_VALUE_LENGTH) {
      pcSetvalue(this, null);
      pcSetlargeValue(this, value);
    }
    else {
      pcSetvalue(this, value);
      pcSetlargeValue(this, null);
    }
  }

    /**
     * Zero because pcPCSuperclass is null, so a field's absolute number equals its position in
     * pcFieldNames.
     */
    private static int pcInheritedFieldCount = 0;
    private static Class pcPCSuperclass = null;
    /**
     * Set by pcSetversion when no manager is attached and by pcReplaceField for the version;
     * pcIsDetached counts it even when version is null.
     */
    protected transient boolean pcVersionInit;
    /**
     * Transient, so a deserialized copy has no manager and every pc helper then works on the
     * fields directly.
     */
    protected transient StateManager pcStateManager;
    /**
     * Transient as well; readObject puts PersistenceCapable.DESERIALIZED here, and writeObject may
     * clear it after writing.
     */
    private transient Object pcDetachedState;
    /**
     * Field names in index order. pcFieldTypes, pcFieldFlags, pcGetManagedFieldCount and every
     * switch below use the same positions, so a field that is added or moved must be changed
     * consistently in all of them.
     */
    private static String[] pcFieldNames = new String[] { "idx0", "idx1", "idx2", "idx3", "idx4", "largeValue", "objectId", "typeId", "value", "version" };
    /**
     * Nine String entries and then Long, in the same order as pcFieldNames; each Class comes from
     * a lazily filled class$ cache field or from loadClass.
     */
    private static Class[] pcFieldTypes = new Class[] { (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$String != null) ? DbObject.class$java$lang$String : (DbObject.class$java$lang$String = loadClass("java.lang.String")), (DbObject.class$java$lang$Long != null) ? DbObject.class$java$lang$Long : (DbObject.class$java$lang$Long = loadClass("java.lang.Long")) };
    /**
     * One flag byte per field in pcFieldNames order, passed unchanged to PCRegistry.
     */
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 21 };
    /**
     * Class caches that start null and are filled through loadClass the first time a static
     * initializer needs them.
     */
    static Class class$java$lang$String;
    static Class class$java$lang$Long;
    static Class class$com$fenlefen$kps$storeImpl$jpa$DbObject;
    
    /**
     * Pattern for every pcGet helper: with no manager, return the field; otherwise call
     * accessingField with the field's absolute number (0 for idx0) before returning it.
     */
    private static final String pcGetidx0(DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.idx0;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 0);
        return _this.idx0;
    }
    
    /**
     * Pattern for every pcSet helper: with no manager, assign the field. Otherwise pass the old
     * and new values to settingStringField and let the manager store the value, which is how it
     * tracks the change; this branch does not assign the field itself.
     */
    private static final void pcSetidx0(final DbObject _this, final String idx0) {
        if (_this.pcStateManager == null) {
            _this.idx0 = idx0;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 0, _this.idx0, idx0, 0);
        }
    }
    
    private static final String pcGetidx1(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.idx1;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 1);
        return _this.idx1;
    }
    
    private static final void pcSetidx1(final DbObject _this, final String idx1) {
        if (_this.pcStateManager == null) {
            _this.idx1 = idx1;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 1, _this.idx1, idx1, 0);
        }
    }
    
    private static final String pcGetidx2(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.idx2;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 2);
        return _this.idx2;
    }
    
    private static final void pcSetidx2(final DbObject _this, final String idx2) {
        if (_this.pcStateManager == null) {
            _this.idx2 = idx2;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 2, _this.idx2, idx2, 0);
        }
    }
    
    private static final String pcGetidx3(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.idx3;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 3);
        return _this.idx3;
    }
    
    private static final void pcSetidx3(final DbObject _this, final String idx3) {
        if (_this.pcStateManager == null) {
            _this.idx3 = idx3;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 3, _this.idx3, idx3, 0);
        }
    }
    
    private static final String pcGetidx4(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.idx4;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 4);
        return _this.idx4;
    }
    
    private static final void pcSetidx4(final DbObject _this, final String idx4) {
        if (_this.pcStateManager == null) {
            _this.idx4 = idx4;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 4, _this.idx4, idx4, 0);
        }
    }
    
    /**
     * Field number 5.
     */
    protected static final String pcGetlargeValue(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.largeValue;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 5);
        return _this.largeValue;
    }
    
    protected static final void pcSetlargeValue(final DbObject _this, final String largeValue) {
        if (_this.pcStateManager == null) {
            _this.largeValue = largeValue;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 5, _this.largeValue, largeValue, 0);
        }
    }
    
    /**
     * Field number 6; the key-copy methods use the same number for objectId.
     */
    private static final String pcGetobjectId(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.objectId;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 6);
        return _this.objectId;
    }
    
    private static final void pcSetobjectId(final DbObject _this, final String objectId) {
        if (_this.pcStateManager == null) {
            _this.objectId = objectId;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 6, _this.objectId, objectId, 0);
        }
    }
    
    /**
     * Field number 7; the key-copy methods use it for typeId.
     */
    private static final String pcGettypeId(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.typeId;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 7);
        return _this.typeId;
    }
    
    private static final void pcSettypeId(final DbObject _this, final String typeId) {
        if (_this.pcStateManager == null) {
            _this.typeId = typeId;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 7, _this.typeId, typeId, 0);
        }
    }
    
    private static final String pcGetvalue(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.value;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 8);
        return _this.value;
    }
    
    private static final void pcSetvalue(final DbObject _this, final String value) {
        if (_this.pcStateManager == null) {
            _this.value = value;
        }
        else {
            _this.pcStateManager.settingStringField(_this, DbObject.pcInheritedFieldCount + 8, _this.value, value, 0);
        }
    }
    
    /**
     * Field number 9, the only non-String field, so it uses the object-typed manager calls.
     */
    private static final Long pcGetversion(final DbObject _this) {
        if (_this.pcStateManager == null) {
            return _this.version;
        }
        _this.pcStateManager.accessingField(DbObject.pcInheritedFieldCount + 9);
        return _this.version;
    }
    
    /**
     * Only the branch without a manager sets pcVersionInit; with a manager this helper leaves the
     * flag unchanged.
     */
    private static final void pcSetversion(final DbObject _this, final Long version) {
        if (_this.pcStateManager == null) {
            _this.version = version;
            _this.pcVersionInit = true;
        }
        else {
            _this.pcStateManager.settingObjectField(_this, DbObject.pcInheritedFieldCount + 9, _this.version, version, 0);
        }
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing class fails
     * while the static arrays are being built.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    
    /**
     * Makes a fresh instance for the manager: it optionally nulls every field, attaches the
     * manager, then assigns typeId and objectId from the id object, which must wrap an ObjectId.
     */
    public PersistenceCapable pcNewInstance(final StateManager stateManager, final Object o, final boolean b) {
        final DbObject dbObject = new DbObject();
        if (b) {
            dbObject.pcClearFields();
        }
        dbObject.pcStateManager = stateManager;
        dbObject.pcCopyKeyFieldsFromObjectId(o);
        return dbObject;
    }
    
    /**
     * Same as above but with no id, so the key fields stay as the no-argument constructor left
     * them.
     */
    public PersistenceCapable pcNewInstance(final StateManager stateManager, final boolean b) {
        final DbObject dbObject = new DbObject();
        if (b) {
            dbObject.pcClearFields();
        }
        dbObject.pcStateManager = stateManager;
        return dbObject;
    }
    
    /**
     * A fixed number handed to OpenJPA; nothing in this class derives or uses it.
     */
    public int pcGetEnhancementContractVersion() {
        return 1674154;
    }
    
    /**
     * Must equal the ten entries of pcFieldNames.
     */
    protected static int pcGetManagedFieldCount() {
        return 10;
    }
    
    /**
     * Assigns the fields directly without telling any manager.
     */
    protected void pcClearFields() {
        this.idx0 = null;
        this.idx1 = null;
        this.idx2 = null;
        this.idx3 = null;
        this.idx4 = null;
        this.largeValue = null;
        this.objectId = null;
        this.typeId = null;
        this.value = null;
        this.version = null;
    }
    
    /**
     * Takes the value for absolute field n from the manager and stores it straight into the field.
     * Subtracting pcInheritedFieldCount gives the local case, so n=6 sets objectId. Numbers below
     * 0 or above 9 throw IllegalArgumentException. pcStateManager must be attached, since it is
     * dereferenced.
     */
    public void pcReplaceField(final int n) {
        final int n2 = n - DbObject.pcInheritedFieldCount;
        if (n2 < 0) {
            throw new IllegalArgumentException();
        }
        switch (n2) {
            case 0: {
                this.idx0 = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 1: {
                this.idx1 = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 2: {
                this.idx2 = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 3: {
                this.idx3 = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 4: {
                this.idx4 = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 5: {
                this.largeValue = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 6: {
                this.objectId = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 7: {
                this.typeId = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            case 8: {
                this.value = this.pcStateManager.replaceStringField(this, n);
                return;
            }
            // Marks the version as initialized even if the supplied value is null.
            case 9: {
                this.version = (Long)this.pcStateManager.replaceObjectField(this, n);
                this.pcVersionInit = true;
                return;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }
    
    /**
     * Replaces the fields in array order; an invalid number throws after the earlier fields have
     * already been replaced.
     */
    public void pcReplaceFields(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            this.pcReplaceField(array[i]);
        }
    }
    
    /**
     * The reverse of pcReplaceField: hands the manager the raw value of field n without calling
     * accessingField. It uses the same numbering and throws the same IllegalArgumentException
     * outside 0 to 9.
     */
    public void pcProvideField(final int n) {
        final int n2 = n - DbObject.pcInheritedFieldCount;
        if (n2 < 0) {
            throw new IllegalArgumentException();
        }
        switch (n2) {
            case 0: {
                this.pcStateManager.providedStringField(this, n, this.idx0);
                return;
            }
            case 1: {
                this.pcStateManager.providedStringField(this, n, this.idx1);
                return;
            }
            case 2: {
                this.pcStateManager.providedStringField(this, n, this.idx2);
                return;
            }
            case 3: {
                this.pcStateManager.providedStringField(this, n, this.idx3);
                return;
            }
            case 4: {
                this.pcStateManager.providedStringField(this, n, this.idx4);
                return;
            }
            case 5: {
                this.pcStateManager.providedStringField(this, n, this.largeValue);
                return;
            }
            case 6: {
                this.pcStateManager.providedStringField(this, n, this.objectId);
                return;
            }
            case 7: {
                this.pcStateManager.providedStringField(this, n, this.typeId);
                return;
            }
            case 8: {
                this.pcStateManager.providedStringField(this, n, this.value);
                return;
            }
            case 9: {
                this.pcStateManager.providedObjectField(this, n, this.version);
                return;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }
    
    public void pcProvideFields(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            this.pcProvideField(array[i]);
        }
    }
    
    /**
     * Copies one raw field from another DbObject by absolute number without involving any manager;
     * the range rule is the same as in pcReplaceField.
     */
    protected void pcCopyField(final DbObject dbObject, final int n) {
        final int n2 = n - DbObject.pcInheritedFieldCount;
        if (n2 < 0) {
            throw new IllegalArgumentException();
        }
        switch (n2) {
            case 0: {
                this.idx0 = dbObject.idx0;
                return;
            }
            case 1: {
                this.idx1 = dbObject.idx1;
                return;
            }
            case 2: {
                this.idx2 = dbObject.idx2;
                return;
            }
            case 3: {
                this.idx3 = dbObject.idx3;
                return;
            }
            case 4: {
                this.idx4 = dbObject.idx4;
                return;
            }
            case 5: {
                this.largeValue = dbObject.largeValue;
                return;
            }
            case 6: {
                this.objectId = dbObject.objectId;
                return;
            }
            case 7: {
                this.typeId = dbObject.typeId;
                return;
            }
            case 8: {
                this.value = dbObject.value;
                return;
            }
            case 9: {
                this.version = dbObject.version;
                return;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }
    
    /**
     * Both instances must share one non-null manager, otherwise IllegalArgumentException or
     * IllegalStateException is thrown before any field is copied. An argument that is not a
     * DbObject fails the cast with ClassCastException.
     */
    public void pcCopyFields(final Object o, final int[] array) {
        final DbObject dbObject = (DbObject)o;
        if (dbObject.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < array.length; ++i) {
            this.pcCopyField(dbObject, array[i]);
        }
    }
    
    /**
     * This and the status checks below return null or false without a manager and otherwise ask
     * the manager.
     */
    public Object pcGetGenericContext() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext();
    }
    
    public Object pcFetchObjectId() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId();
    }
    
    public boolean pcIsDeleted() {
        return this.pcStateManager != null && this.pcStateManager.isDeleted();
    }
    
    /**
     * RedefinitionHelper.dirtyCheck runs on the manager before isDirty is read, so the answer
     * follows that check.
     */
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        final StateManager pcStateManager = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
    }
    
    public boolean pcIsNew() {
        return this.pcStateManager != null && this.pcStateManager.isNew();
    }
    
    public boolean pcIsPersistent() {
        return this.pcStateManager != null && this.pcStateManager.isPersistent();
    }
    
    public boolean pcIsTransactional() {
        return this.pcStateManager != null && this.pcStateManager.isTransactional();
    }
    
    public boolean pcSerializing() {
        return this.pcStateManager != null && this.pcStateManager.serializing();
    }
    
    /**
     * Does nothing without a manager, so an unmanaged instance is never marked dirty.
     */
    public void pcDirty(final String s) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(s);
    }
    
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }
    
    /**
     * With a manager the version comes from it; otherwise the raw field is returned, which is null
     * on a newly constructed instance.
     */
    public Object pcGetVersion() {
        return (this.pcStateManager == null) ? this.version : this.pcStateManager.getVersion();
    }
    
    /**
     * An attached manager picks the one to keep and returns it from replaceStateManager; only an
     * unmanaged instance takes the argument unchanged.
     */
    public void pcReplaceStateManager(final StateManager stateManager) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        }
        else {
            this.pcStateManager = stateManager;
        }
    }
    
    /**
     * The argument must be an org.apache.openjpa.util.ObjectId whose wrapped id is this package's
     * ObjectId, or the cast throws ClassCastException. This overload fills the key from the
     * supplier's fields 6 and 7, while the next one copies this instance's own fields.
     */
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fieldSupplier, final Object o) {
        final ObjectId objectId = (ObjectId)((org.apache.openjpa.util.ObjectId)o).getId();
        objectId.objectId = fieldSupplier.fetchStringField(DbObject.pcInheritedFieldCount + 6);
        objectId.typeId = fieldSupplier.fetchStringField(DbObject.pcInheritedFieldCount + 7);
    }
    
    public void pcCopyKeyFieldsToObjectId(final Object o) {
        final ObjectId objectId = (ObjectId)((org.apache.openjpa.util.ObjectId)o).getId();
        objectId.objectId = this.objectId;
        objectId.typeId = this.typeId;
    }
    
    /**
     * Pushes objectId and typeId from the id into the consumer as fields 6 and 7. The overload
     * below assigns them straight to this instance, which is the path pcNewInstance uses.
     */
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fieldConsumer, final Object o) {
        final ObjectId objectId = (ObjectId)((org.apache.openjpa.util.ObjectId)o).getId();
        fieldConsumer.storeStringField(DbObject.pcInheritedFieldCount + 6, objectId.objectId);
        fieldConsumer.storeStringField(DbObject.pcInheritedFieldCount + 7, objectId.typeId);
    }
    
    public void pcCopyKeyFieldsFromObjectId(final Object o) {
        final ObjectId objectId = (ObjectId)((org.apache.openjpa.util.ObjectId)o).getId();
        this.objectId = objectId.objectId;
        this.typeId = objectId.typeId;
    }
    
    /**
     * Building an id from a string or another object is not supported for this key class; this
     * overload always throws IllegalArgumentException.
     */
    public Object pcNewObjectIdInstance(final Object o) {
        throw new IllegalArgumentException("The id type \"class com.fenlefen.kps.storeImpl.jpa.ObjectId\" specified by persistent type \"class com.fenlefen.kps.storeImpl.jpa.DbObject\" does not have a public class com.fenlefen.kps.storeImpl.jpa.ObjectId(String) or class com.fenlefen.kps.storeImpl.jpa.ObjectId(Class, String) constructor.");
    }
    
    /**
     * Returns an empty ObjectId tied to DbObject, ready for pcCopyKeyFieldsToObjectId to fill in.
     */
    public Object pcNewObjectIdInstance() {
        return new org.apache.openjpa.util.ObjectId((class$com$fenlefen$kps$storeImpl$jpa$DbObject != null) ? class$com$fenlefen$kps$storeImpl$jpa$DbObject : (class$com$fenlefen$kps$storeImpl$jpa$DbObject = loadClass("com.fenlefen.kps.storeImpl.jpa.DbObject")), new ObjectId());
    }
    static {
        // Registers the names, types and flags, plus a template instance, with PCRegistry during
        // class initialization. Static initializers run in source order, so the arrays above are
        // already filled when this runs.
        PCRegistry.register(DbObject.class$com$fenlefen$kps$storeImpl$jpa$DbObject = ((DbObject.class$com$fenlefen$kps$storeImpl$jpa$DbObject != null) ? DbObject.class$com$fenlefen$kps$storeImpl$jpa$DbObject : (DbObject.class$com$fenlefen$kps$storeImpl$jpa$DbObject = loadClass("com.fenlefen.kps.storeImpl.jpa.DbObject"))), DbObject.pcFieldNames, DbObject.pcFieldTypes, DbObject.pcFieldFlags, DbObject.pcPCSuperclass, "DbObject", new DbObject());
    }

  /**
   * Decides in order. An attached manager answers first. Without one, detached state other than
   * the DESERIALIZED marker means detached, and so does a non-null version or pcVersionInit;
   * otherwise null means undetermined. Example: a DbObject built with the constructor has no
   * manager, no detached state, a null version and the flag false, so it returns null.
   */
  public Boolean pcIsDetached() {
    if (this.pcStateManager != null) {
      if (this.pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    if ((this.pcGetDetachedState() != null) && (this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
      return Boolean.TRUE;
    }
    if (this.version != null) {
      return Boolean.TRUE;
    }
    if (this.pcVersionInit) {
      return Boolean.TRUE;
    }
    return null;
  }

  public Object pcGetDetachedState() {
    return this.pcDetachedState;
  }
  
  public void pcSetDetachedState(Object detchedState) {
    this.pcDetachedState = detchedState;
  }

  /**
   * The serializing flag is read before the fields are written. The detached state on this
   * instance is cleared afterwards only if that flag was true.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    boolean serializing = pcSerializing();
    out.defaultWriteObject();
    if (serializing) {
      pcSetDetachedState(null);
    }
  }

  /**
   * Sets the DESERIALIZED marker before the fields are read; pcDetachedState is transient, so
   * defaultReadObject leaves the marker in place. pcIsDetached then ignores the marker and falls
   * back to the version checks.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    pcSetDetachedState(PersistenceCapable.DESERIALIZED);
    in.defaultReadObject();
  }
  
}
